/*
 * General engine failure, with or without a message.
 */
package com.valdara.ekstep.speechengine.sdk;

public class SEException extends Exception {

    SEException() {

    }

    SEException(String msg) {
        super(msg);
    }
}
