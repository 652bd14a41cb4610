/*
 * Loads the native speech library once on class load and exposes its processing call.
 */
package com.valdara.ekstep.speechengine.sdk;

public class Native {

    static {
        System.loadLibrary("valdara-ekstep-speechengine");
    }

    public native static int sseProcess(String lineFilePath, String workDir, String recordingFile, String[] result);
}
