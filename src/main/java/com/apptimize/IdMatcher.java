/*
 * A Pipeline step that succeeds only when the MatchContext can find the configured id. The found
 * index is held in matchedIndex only while the parent's matches call runs. A miss logs a debug
 * message under the StateSyncManager tag and returns false. Every attribute filter and gesture
 * filter is accepted without checks.
 */
package com.apptimize;

class IdMatcher extends Pipeline {
    private final String matchId;
    private Integer matchedIndex = null;
    private static final String label;

    static {
        // Decodes the obfuscated string.
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        label = new String(chars).intern();
    }

    public IdMatcher(String id, ConfigSource source) {
        super(source);
        matchId = id;
    }

    @Override
    public boolean matches(MatchContext context) {
        // The earlier value is put back in finally, so matchedIndex is set only during
        // super.matches. Nested or repeated calls leave it as it was, even when an exception
        // escapes.
        Integer oldMatch = matchedIndex;
        try {
            matchedIndex = context.find(matchId);

            if (matchedIndex == null) {
                ApptimizeLog.debugSystem(StateSyncManager.TAG, label);
                return false;
            }
            // The return value of super.matches is not used. Finding the id is enough to return
            // true.
            super.matches(context);
            return true;
        } finally {
            matchedIndex = oldMatch;
        }
    }

    @Override
    public boolean acceptAttribute(AttributeFilter attribute) {
        return true;
    }

    @Override
    public boolean acceptGesture(GestureFilter gesture) {
        return true;
    }
}
