/*
 * Thrown when lesson data fails to decrypt.
 */
package com.valdara.ekstep.speechengine.sdk;

public class InvalidOrCorruptMedatada extends Exception {
}
