/*
 * Logs a warning about a checksum mismatch, giving the message name, the current process and both
 * the message's and the local checksum. It then tracks a CHECKSUM_MISMATCH event through the
 * owner's dispatcher, with an action built from this reporter and the process name.
 */
package com.apptimize;

class ChecksumMismatchReporter implements Runnable {
    final ChecksumMessage checksumMessage;
    
    /**
     * This is decoded once at class load and used as a String.format template that takes four
     * values in the order passed below.
     */
    private static final String message = decode("");
    
    ChecksumMismatchReporter(ChecksumMessage checksumMessage) {
        this.checksumMessage = checksumMessage;
    }

    @Override
    public void run() {
        String processName = DeviceInfo.getCurrentProcessName(checksumMessage.owner.context);
        
        ApptimizeLog.warning(LogTag.TAG, String.format(message,
                checksumMessage.name,
                processName,
                checksumMessage.msgChecksum,
                checksumMessage.myChecksum));

        checksumMessage.owner.eventDispatcher.trackWithProperties(EventType.CHECKSUM_MISMATCH, new ChecksumAction(this, processName));
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by index modulo 5, so index 7 takes the case-2 key, and the result
            // is interned.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
