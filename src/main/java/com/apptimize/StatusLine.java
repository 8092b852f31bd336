/*
 * Parses a status line into a three-digit code and an optional reason, and formats it back as
 * text. Two prefixes are accepted: after the long one the code starts at offset 9, and after the
 * short one at offset 4. Each malformed case raises a ProtocolException, which sneakyThrow passes
 * on without a checked declaration. Null input yields null.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
    /**
     * Indexes 6 and 0 are the two prefixes, and indexes 1 to 5 are the message prefixes for the
     * ProtocolExceptions.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Prefix after which the status code starts at offset 9.
     */
    private static final String LONG_PREFIX = strings[6];
    /**
     * Prefix after which the status code starts at offset 4.
     */
    private static final String SHORT_PREFIX = strings[0];

    public final int code;
    /**
     * parse never leaves this null: it uses "" when there is no reason text, although the
     * constructor accepts null.
     */
    public final String reason;

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public static StatusLine parse(String statusLine) {
        try {
            int mode = ModeFlags.mode;
            if (statusLine == null) {
                return null;
            }

            int codeStart;
            // The long prefix is tested first, so a line that matches both prefixes takes the
            // offset-9 path.
            if (statusLine.startsWith(LONG_PREFIX)) {
                // Position 8 must be the space before the code; a line shorter than 9 characters
                // is rejected before charAt could go out of range.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(strings[5] + statusLine);
                }
                codeStart = 9;
            } else if (statusLine.startsWith(SHORT_PREFIX)) {
                codeStart = 4;
            } else {
                throw new ProtocolException(strings[2] + statusLine);
            }
            // This check runs only after a prefix has matched, so with a nonzero mode every line
            // fails with the same message as an unknown prefix.
            if (mode != 0) {
                throw new ProtocolException(strings[2] + statusLine);
            }

            // Three code characters must follow the prefix; for example, with codeStart 4 the line
            // needs at least 7 characters.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(strings[1] + statusLine);
            }

            int code;
            try {
                // parseInt accepts a leading sign, so a code field of "+20" parses as 20.
                code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException(strings[3] + statusLine);
            }

            String reason = "";
            if (statusLine.length() > codeStart + 3) {
                // The character after the code must be a space, and the reason is everything after
                // that space; a line that ends in the code plus one space gives reason "".
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(strings[4] + statusLine);
                }
                reason = statusLine.substring(codeStart + 4);
            }

            return new StatusLine(code, reason);
        } catch (ProtocolException e) {
            // Rethrown unchecked, so parse declares no checked exception while callers still
            // receive the original ProtocolException.
            throw sneakyThrow(e);
        }
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(code);
        // Parsed instances never have a null reason, so a line with no reason text prints with a
        // trailing space; for example, code 204 prints as "204 ".
        if (reason != null) {
            result.append(' ').append(reason);
        }
        return result.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        // The key is chosen by position modulo 5, so index 6 uses the second key, 39, and running
        // the pass twice restores the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
