/*
 * Signals a lesson line index outside the loaded line count.
 */
package com.valdara.ekstep.speechengine.sdk;

public class LineIndexOutOfBoundException extends Exception {
    public LineIndexOutOfBoundException(String msg) {
        super(msg);
    }
}
