/*
 * Routes SDK log messages at five levels through two private workers. For each message they
 * decide, by build type, whether it is kept, what tag it carries, whether it goes to LogWriter and
 * whether it reaches android.util.Log. The public wrappers only fix three choices: the level, a
 * system flag that lets the message survive non-debug builds under a fixed tag, and a remote flag
 * that skips LogWriter. A static threshold set by setLogLevel filters Android output in non-debug
 * builds. Variants taking a Throwable may first shrink it to a light copy.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeLog
{

    public ApptimizeLog()
    {
    }

    /**
     * Only consulted in non-debug builds; debug builds send every level to android.util.Log
     * regardless of this threshold.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel level)
    {
        logLevel = level;
    }

    /**
     * Rebuilds the throwable and its cause chain as plain Throwable objects that keep each message
     * but only the topmost stack frame, so a three-deep chain becomes three Throwables of one
     * frame each; the original exception class is not kept.
     */
    private static Throwable copyThrowable(Throwable throwable)
    {
        if(throwable == null)
            return null;
        // Recursion copies the cause first and ends at a null cause.
        Throwable copy = new Throwable(throwable.getMessage(), copyThrowable(throwable.getCause()));
        // An empty trace has no index 0 to copy, so it gets an empty array instead.
        if(throwable.getStackTrace().length == 0)
            copy.setStackTrace(new StackTraceElement[0]);
        else
            copy.setStackTrace(new StackTraceElement[] {
                throwable.getStackTrace()[0]
            });
        return copy;
    }

    /**
     * Non-system: in a non-debug build logImpl returns at once, so this message is written only in
     * debug builds, both to LogWriter and to the Android log.
     */
    public static void debug(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.DEBUG, false, false, s, s1);
    }

    /**
     * Remote variants skip LogWriter, so output goes only to the Android log, and, like other
     * non-system calls, only in debug builds.
     */
    public static void debugRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.DEBUG, false, true, s, s1);
    }

    public static void debugRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, s, s1, throwable);
    }

    /**
     * System variants still run in non-debug builds, where logImpl swaps the caller's tag for a
     * fixed one from messages before writing.
     */
    public static void debugSystem(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.DEBUG, true, false, s, s1);
    }

    public static void debugSystemRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.DEBUG, true, true, s, s1);
    }

    public static void debugWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, s, s1, throwable);
    }

    public static void error(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.ERROR, false, false, s, s1);
    }

    public static void errorRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.ERROR, false, true, s, s1);
    }

    public static void errorRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, s, s1, throwable);
    }

    public static void errorSystem(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.ERROR, true, false, s, s1);
    }

    public static void errorSystemRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.ERROR, true, true, s, s1);
    }

    public static void errorSystemRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, s, s1, throwable);
    }

    public static void errorSystemWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, s, s1, throwable);
    }

    public static void errorWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, s, s1, throwable);
    }

    public static void info(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.INFO, false, false, s, s1);
    }

    public static void infoRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.INFO, false, true, s, s1);
    }

    public static void infoRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, s, s1, throwable);
    }

    public static void infoSystem(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.INFO, true, false, s, s1);
    }

    public static void infoSystemRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.INFO, true, true, s, s1);
    }

    public static void infoSystemWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, s, s1, throwable);
    }

    public static void infoWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, s, s1, throwable);
    }

    public static void verbose(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.VERBOSE, false, false, s, s1);
    }

    public static void verboseSystem(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.VERBOSE, true, false, s, s1);
    }

    public static void verboseSystemRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.VERBOSE, true, true, s, s1);
    }

    public static void warning(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.WARNING, false, false, s, s1);
    }

    public static void warningRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.WARNING, false, true, s, s1);
    }

    public static void warningRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, s, s1, throwable);
    }

    public static void warningSystem(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.WARNING, true, false, s, s1);
    }

    public static void warningSystemRemote(String s, String s1)
    {
        logImpl(ApptimizeOptions.LogLevel.WARNING, true, true, s, s1);
    }

    public static void warningSystemRemoteWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, s, s1, throwable);
    }

    public static void warningSystemWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, s, s1, throwable);
    }

    public static void warningWithThrowable(String s, String s1, Throwable throwable)
    {
        logImplWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, s, s1, throwable);
    }

    /**
     * Steps in order: a non-system message is dropped in non-debug builds. Otherwise it goes to
     * LogWriter unless remote is set, is then checked against the threshold, and is finally sent
     * to the matching android.util.Log method with a level-specific prefix. LogWriter is written
     * before the threshold check, so a message below the threshold still reaches it.
     */
    private static void logImpl(ApptimizeOptions.LogLevel level, boolean system, boolean remote, String s, String s1)
    {
        if(!ApptimizeConfig.debugBuild) {
            // The replaced tag is the one used by both LogWriter and android.util.Log below.
            if(system)
                s = messages[9];
            else
                return;
        }
        if(!remote)
            LogWriter.write(level.getTag(), s, s1, null);
        // A message is cut here when the configured level's ordinal exceeds its own; for example,
        // if the threshold sits two ordinals above the message's level, only LogWriter has seen
        // it.
        if(!ApptimizeConfig.debugBuild && logLevel.ordinal() > level.ordinal())
            return;
        switch(level)
        {
        // A level with no case below gets no Android output, though LogWriter may already have
        // recorded it.
        default:
            break;

        case VERBOSE:
            Log.v(s, (new StringBuilder()).append(messages[6]).append(s1).toString());
            break;

        case DEBUG:
            Log.d(s, (new StringBuilder()).append(messages[10]).append(s1).toString());
            break;

        case INFO:
            Log.i(s, (new StringBuilder()).append(messages[11]).append(s1).toString());
            break;

        case WARNING:
            Log.w(s, (new StringBuilder()).append(messages[8]).append(s1).toString());
            break;

        case ERROR:
            Log.e(s, (new StringBuilder()).append(messages[7]).append(s1).toString());
            break;
        }
    }

    /**
     * Same flow as logImpl, with the throwable passed along and a separate set of tag and prefix
     * slots taken from messages.
     */
    private static void logImplWithThrowable(ApptimizeOptions.LogLevel level, boolean system, boolean remote, String s, String s1, Throwable throwable)
    {
        if(!ApptimizeConfig.debugBuild) {
            if(system)
                s = messages[3];
            else
                return;
        }
        // Trimming applies only in non-debug builds; the light copy, not the caller's throwable,
        // then reaches both LogWriter and android.util.Log.
        if(DiagnosticsFlags.isTrimmingEnabled() && !ApptimizeConfig.debugBuild)
            throwable = copyThrowable(throwable);
        if(!remote)
            LogWriter.write(level.getTag(), s, s1, throwable);
        if(!ApptimizeConfig.debugBuild && logLevel.ordinal() > level.ordinal())
            return;
        switch(level)
        {
        default:
            break;

        case VERBOSE:
            Log.v(s, (new StringBuilder()).append(messages[5]).append(s1).toString(), throwable);
            break;

        case DEBUG:
            Log.d(s, (new StringBuilder()).append(messages[4]).append(s1).toString(), throwable);
            break;

        case INFO:
            Log.i(s, (new StringBuilder()).append(messages[1]).append(s1).toString(), throwable);
            break;

        case WARNING:
            Log.w(s, (new StringBuilder()).append(messages[2]).append(s1).toString(), throwable);
            break;

        case ERROR:
            Log.e(s, (new StringBuilder()).append(messages[0]).append(s1).toString(), throwable);
            break;
        }
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        // Each char is XORed with a key picked by its position modulo 5; for example, index 7
        // gives 7 % 5 = 2 and key 80. Applying the same keys twice returns the input.
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 84;
                break;

            case 1:
                key = 44;
                break;

            case 2:
                key = 80;
                break;

            case 3:
                key = 65;
                break;

            default:
                key = 61;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    public static boolean loggingEnabled = false;
    public static int counter = 0;
    /**
     * Starts at VERBOSE and holds the threshold used only in non-debug builds.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Filled once at class initialization; logImpl and logImplWithThrowable each read fixed slots
     * for tags and per-level prefixes, so the order of entries matters.
     */
    private static final String messages[] = 
    {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    }
;

}
