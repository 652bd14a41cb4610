/*
 * Signals an engine call made in a state that forbids it.
 */
package com.valdara.ekstep.speechengine.sdk;

public class InvalidStateException extends Exception {
    public InvalidStateException(String msg) {
        super(msg);
    }
}
