/*
 * Encodes bytes as Base64 text. It takes three bytes at a time into 24 bits and emits four 6-bit
 * characters, with '=' for the bytes a short last group lacks.
 */
package unnamed;

// Base64 (the standard alphabet, '=' padding), for CLDC
public final class ByteCodec {
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xFF;
            }

            sb.append(ALPHABET.charAt((bits >> 18) & 63));
            sb.append(ALPHABET.charAt((bits >> 12) & 63));
            // For "Ma", 0x4D and 0x61 give bits 0x4D6100, which encode as T, W and E, then one '='
            // for the missing third byte; empty input gives "".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((bits >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(bits & 63) : '=');
        }

        return sb.toString();
    }
}
