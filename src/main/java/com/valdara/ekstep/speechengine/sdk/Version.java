/*
 * Holds the SDK's release identifiers as public string constants.
 */
package com.valdara.ekstep.speechengine.sdk;

public final class Version {
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_NUMBER = "15";
    public static final String RELEASE_TIMESTAMP = "2015/11/20 17:24";
}
