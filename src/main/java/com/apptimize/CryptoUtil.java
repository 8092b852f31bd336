/*
 * Static helpers for bytes and text: draining streams, gzip compression of strings, hex
 * formatting, public-key encryption of text in chunks, a digest of several tag lists,
 * order-independent checksums of nested values, and a serializability check for debug builds. The
 * methods hold no mutable state; the string table built when the class loads supplies the charset,
 * algorithm, format and log message names looked up by index. readAll backs gzipDecompress,
 * cipherBlocks and concatBytes back rsaEncrypt, and toHexString backs digestStrings.
 * checksumValue, checksumMap and updateChecksum call one another to fold collections and maps into
 * one long.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtil {
    private static final String TAG = CryptoUtil.class.getSimpleName();

    private static final String[] _STR = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // Reverses the XOR encoding of the string table
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * @return byte array with contents of stream
     */
    public static byte[] readAll(final InputStream stream)
    {
        // Any failure, checked or not, leaves through sneakyThrow unchanged, so callers see the
        // original IOException even though the signature declares none.
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                final byte[] buf = new byte[4096];
                int r = -1;
                // Copies in 4096-byte chunks until read reports the end of the stream; the stream
                // is closed on both the normal and the failing path.
                while ((r = stream.read(buf)) != -1)
                {
                    baos.write(buf, 0, r);
                }
                stream.close();
                return baos.toByteArray();
            }
            finally
            {
                stream.close();
                baos.close();
            }
        }
        catch (Throwable tr)
        {
            throw sneakyThrow(tr);
        }
    }

    /**
     * @param str string to compress
     * @return the string as a gzipped byte array
     */
    public static byte[] gzipCompress(final String str) throws IOException
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The charset name comes from the table; an unknown name surfaces as
            // UnsupportedEncodingException through sneakyThrow.
            final byte[] content = str.getBytes(_STR[13]);
            final GZIPOutputStream out = new GZIPOutputStream(baos);
            try
            {
                out.write(content);
            }
            finally
            {
                // Closing the gzip stream finishes it and writes the trailer into baos; reading
                // baos before this close would yield an incomplete archive.
                out.close();
                baos.close();
            }
            return baos.toByteArray();
        }
        catch (Throwable tr)
        {
            throw sneakyThrow(tr);
        }
    }

    /**
     * decompress some gzipped data back to a string
     */
    public static String gzipDecompress(final byte[] data) throws IOException
    {
        // readAll drains and closes the gzip stream; a malformed header already fails in the
        // GZIPInputStream constructor with an IOException.
        final GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        final byte[] result = readAll(in);
        return new String(result, _STR[0]);
    }

    /**
     * Formats each byte of the array and joins the results
     */
    public static String toHexString(final byte[] bytes)
    {
        // An empty array yields an empty string; each byte is passed to String.format with the
        // pattern from the table.
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
        {
            builder.append(String.format(_STR[6], b));
        }
        return builder.toString();
    }

    public static final byte[] PUBLIC_KEY = new byte[]{
    };

    public static String rsaEncrypt(String data)
    {
        try
        {
            // The key bytes are parsed as an X.509 encoded public key; any parse, algorithm or
            // cipher failure is caught below.
            final X509EncodedKeySpec ks = new X509EncodedKeySpec(PUBLIC_KEY);
            final KeyFactory kf = KeyFactory.getInstance(_STR[10]);
            PublicKey publicKey = kf.generatePublic(ks);
            Cipher cipher = Cipher.getInstance(_STR[7]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // cipherBlocks encrypts the bytes in chunks and joins the outputs, and the joined
            // bytes are then Base64 encoded.
            byte[] encrypted = cipherBlocks(data.getBytes(_STR[9]), Cipher.ENCRYPT_MODE, cipher);
            return Base64.getEncoder().encodeToString(encrypted);
        }
        catch (GeneralSecurityException e)
        {
            ApptimizeLog.errorSystemWithThrowable(TAG, _STR[8], e);
            return "";
        }
        catch (UnsupportedEncodingException e)
        {
            ApptimizeLog.errorSystemWithThrowable(TAG, _STR[11], e);
            return "";
        }
    }

    /**
     * Feeds data to doFinal in chunks of at most 100 bytes when encrypting or 128 when decrypting,
     * and concatenates each result. Example with 250 bytes while encrypting: at i = 100 and at i =
     * 200 the full 100-byte block is encrypted and a new block is allocated. The last new block
     * has size 250 - 200 = 50, and the doFinal after the loop handles those 50 bytes. Empty input
     * skips the loop and encrypts one empty block.
     */
    private static byte[] cipherBlocks(byte[] data, int opMode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException
    {
        byte[] output = new byte[0];
        int maxBlock = (opMode == Cipher.ENCRYPT_MODE) ? 100 : 128;
        byte[] block = new byte[Math.min(maxBlock, data.length)];
        int i = 0;
        while (i < data.length)
        {
            // A new block starts each time i reaches a nonzero multiple of maxBlock; the previous
            // block is full at that point.
            if ((i > 0) && (i % maxBlock == 0))
            {
                output = concatBytes(output, cipher.doFinal(block));
                int j = maxBlock;
                // The last block is sized to the remaining bytes, so doFinal gets no trailing zero
                // bytes.
                if (i + maxBlock > data.length)
                {
                    j = data.length - i;
                }
                block = new byte[j];
            }
            // i % maxBlock is the position inside the current block.
            block[(i % maxBlock)] = data[i];
            i += 1;
        }
        output = concatBytes(output, cipher.doFinal(block));
        return output;
    }

    /**
     * @return the dest byte array with the src byte array appended to the end
     */
    private static byte[] concatBytes(final byte[] dest, final byte[] src)
    {
        final byte[] result = new byte[dest.length + src.length];
        System.arraycopy(dest, 0, result, 0, dest.length);
        System.arraycopy(src, 0, result, dest.length, src.length);
        return result;
    }

    /**
     * Hashes the union of all four lists: the TreeSet drops duplicates and sorts the strings, so
     * the same set of strings gives the same hex digest whatever list, order or repetition they
     * came in. Null lists are skipped. Encoding or algorithm failures are logged and give an empty
     * string.
     */
    public static String digestStrings(List<String> tags, List<String> enabledTags, List<String> enrolledTags, List<String> validBindings) {
        try {
            SortedSet<String> sortedStrings = new TreeSet<String>();
            if (tags != null) {
                sortedStrings.addAll(tags);
            }
            if (enabledTags != null) {
                sortedStrings.addAll(enabledTags);
            }
            if (enrolledTags != null) {
                sortedStrings.addAll(enrolledTags);
            }
            if (validBindings != null) {
                sortedStrings.addAll(validBindings);
            }

            final MessageDigest digest = MessageDigest.getInstance(_STR[4]);
            for (final String item : sortedStrings) {
                // two zero bytes separate the items
                digest.update((byte) 0);
                digest.update((byte) 0);
                // The separator keeps item boundaries in the hash, so ["ab"] and ["a", "b"] hash
                // differently.
                final byte[] itemBytes = item.getBytes(_STR[2]);
                digest.update(itemBytes);
            }
            final byte[] resultBytes = digest.digest();
            return toHexString(resultBytes);
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLog.errorWithThrowable(TAG, _STR[5], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.errorWithThrowable(TAG, _STR[3], e);
        }
        return "";
    }

    /**
     * Turns a Double or Float with no fractional part into a Long, so that 3.0, 3.0f and 3L all
     * give the text "3" in checksumValue; 3.5 stays a Double and gives "3.5".
     */
    private static Object normalizeNumber(Object o) {
        if (o instanceof Double) {
            double doubleValue = (Double) o;
            if (doubleValue == (long) doubleValue) {
                return (long) doubleValue;
            }
        }

        if (o instanceof Float) {
            float floatValue = (Float) o;
            if (floatValue == (long) floatValue) {
                return (long) floatValue;
            }
        }

        return o;
    }

    /**
     * Collections are folded by XOR of their element checksums, so element order does not change
     * the result; maps go through checksumMap; other values are checksummed from their text. In
     * both nested cases the folded long is fed as eight bytes into a fresh Adler32 before
     * returning.
     */
    public static long checksumValue(Object value) {
        final Adler32 checksum = new Adler32();

        if (value instanceof Collection) {
            long vhash = 0;
            for (Object o : (Collection<?>)value) {
                // Because XOR is used, an element that appears twice cancels itself, and an empty
                // collection folds to 0.
                vhash ^= checksumValue(o);
            }

            updateChecksum(checksum, vhash);
            return checksum.getValue();
        }

        if (value instanceof Map) {
            updateChecksum(checksum, checksumMap((Map<?, ?>)value));
            return checksum.getValue();
        }

        if (value == null) {
            // null is checksummed as the bytes of a fixed table string.
            checksum.update(_STR[12].getBytes());
        }
        else {
            // getBytes without a charset uses the platform default.
            checksum.update(normalizeNumber(value).toString().getBytes());
        }

        return checksum.getValue();
    }

    /**
     * Each entry gets its own Adler32 over the key checksum and then the value checksum, and the
     * per-entry results are XORed. Entry order therefore does not matter, but swapping a key with
     * its value changes the result. An empty map gives 0.
     */
    public static long checksumMap(Map<?, ?> map) {
        long mhash = 0;
        final Adler32 checksum = new Adler32();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(checksum, checksumValue(entry.getKey()));
            updateChecksum(checksum, checksumValue(entry.getValue()));
            mhash ^= checksum.getValue();
            // reset starts the next entry from a fresh checksum, so entries do not chain into one
            // another.
            checksum.reset();
        }

        return mhash;
    }

    public static void updateChecksum(Checksum checksum, long data) {
        // ByteBuffer writes the long big-endian, so the checksum sees its eight bytes from most to
        // least significant.
        byte[] contents = ByteBuffer.allocate(8).putLong(data).array();
        checksum.update(contents, 0, contents.length);
    }

    public static void checkSerializable(Object o) {
        // Only debug builds pay for the trial serialization; in other builds the call does
        // nothing.
        if (ApptimizeConfig.debugBuild)
        {
            try
            {
                // The object is written into a discarded buffer; a NotSerializableException or any
                // other IOException is logged instead of thrown.
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            }
            catch (IOException e)
            {
                ApptimizeLog.errorWithThrowable(TAG, _STR[1], e);
            }
        }
    }

    // Rethrows the original exception unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, so checked exceptions pass through
        // without being wrapped. The RuntimeException return value is never produced; the throw at
        // the call sites only tells the compiler the path ends.
        throw (T) thrown;
    }
}
