/*
 * Holds the single exception class that callers compare against when deciding on a retry.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

/** The remote failure worth another attempt (API 15 and later). */
final class RemoteErrors
{
    static final Class<?> RETRYABLE = TransactionTooLargeException.class;
}
