/*
 * Supplies an AudienceQuery on demand through its single get method.
 */
package com.apptimize;

public interface Provider {
    AudienceQuery get();
}
