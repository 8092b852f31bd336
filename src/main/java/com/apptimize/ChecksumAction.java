/*
 * A report map for a checksum mismatch: its name, the process, and the received and local
 * checksums taken from the reporter's message.
 */
package com.apptimize;

import java.util.HashMap;

class ChecksumAction extends HashMap<String, Object>
{
    ChecksumAction(ChecksumMismatchReporter reporter, String processName)
    {
        put("name", reporter.checksumMessage.name);
        put("process", processName);
        put("received", reporter.checksumMessage.msgChecksum);
        put("local", reporter.checksumMessage.myChecksum);
    }
}
