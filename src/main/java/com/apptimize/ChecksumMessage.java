/*
 * Holds one checksum mismatch: the LogTag owner and name it belongs to, the checksum a message
 * carried and the one computed locally.
 */
package com.apptimize;

class ChecksumMessage
{
    final LogTag owner;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMessage(LogTag owner, String name, long msgChecksum, long myChecksum)
    {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }
}
