/*
 * A checked exception that carries only a message and no cause.
 */
package com.apptimize;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
