/*
 * Turns a username and password into the Base64 text used for an HTTP Basic authorization header.
 * The pair is joined with a colon and converted to bytes. Each group of three bytes becomes four
 * alphabet characters, and a final group of one or two bytes is padded with '=', so the output
 * length is always a multiple of four.
 */
package unnamed;

/**
 * Simple Base64 encoder used when performing basic authentication when
 * downloading images.
 */
public final class Base64Encoder {
    
    /*
     * The base 64 alphabet as per RFC2045.
     */
    private static byte ALPHABET[] = {
        (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
        (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
        (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
        (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z', (byte)'a', (byte)'b',
        (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i',
        (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n', (byte)'o', (byte)'p',
        (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v', (byte)'w',
        (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',	(byte)'8', (byte)'9', (byte)'+',
        (byte)'/'};
    
    /*
     * Prevent instantiation.
     */
    private Base64Encoder() {}
    
    /**
     * Encode the given username and password, returning the base64 encoding.
     * @param username The username
     * @param password The password
     * @return A base 64 representation of the given credentials
     */
    public static String encodeCredentials(String username, String password) {
        // Basic authentication joins the two values with a colon.
        String toEnc = username + ":" + password;
        // Uses the platform default charset.
        byte[] raw = toEnc.getBytes();
        
        /* Resulting data will be roughly 33% bigger. */
        byte[] enc = new byte[((raw.length + 2) / 3) * 4];
        
        // Both cursors advance together: three input bytes are read for every four output
        // characters written.
        int rawBytesProcessed = 0;
        int encBytesProcessed = 0;
        while (rawBytesProcessed < raw.length) {
            int n = raw.length - rawBytesProcessed;
            // n is the number of bytes left; more than two means a full group of three.
            if (n > 2) {
                int b0 = raw[rawBytesProcessed++] & 0xFF;
                int b1 = raw[rawBytesProcessed++] & 0xFF;
                int b2 = raw[rawBytesProcessed++] & 0xFF;
                // For example, "Man" gives b = 0x4D616E, whose 6-bit groups are the indexes 19,
                // 22, 5 and 46.
                int b = (b0 << 16) | (b1 << 8) | b2;
                enc[encBytesProcessed++] = ALPHABET[(b & 0xFC0000) >> 18];
                enc[encBytesProcessed++] = ALPHABET[(b & 0x03F000) >> 12];
                enc[encBytesProcessed++] = ALPHABET[(b & 0x000FC0) >> 6];
                enc[encBytesProcessed++] = ALPHABET[b & 0x00003F];
            }
            else if (n == 2) {
                int b0 = raw[rawBytesProcessed++] & 0xFF;
                int b1 = raw[rawBytesProcessed++] & 0xFF;
                // The missing third byte counts as zero, so the third character carries only two
                // real bits and one '=' pads the group.
                int b = (b0 << 16) | (b1 << 8);
                enc[encBytesProcessed++] = ALPHABET[(b & 0xFC0000) >> 18];
                enc[encBytesProcessed++] = ALPHABET[(b & 0x03F000) >> 12];
                enc[encBytesProcessed++] = ALPHABET[(b & 0x000FC0) >> 6];
                enc[encBytesProcessed++] = '=';
            }
            else {
                // With one byte left, only the top two 6-bit groups are used; the masks discard
                // any sign-extended bits, and two '=' pad the group.
                int b = raw[rawBytesProcessed++] << 16;
                enc[encBytesProcessed++] = ALPHABET[(b & 0xFC0000) >> 18];
                enc[encBytesProcessed++] = ALPHABET[(b & 0x03F000) >> 12];
                enc[encBytesProcessed++] = '=';
                enc[encBytesProcessed++] = '=';
            }
        }
        // Every slot is filled because the array size matches the groups written; for example, 5
        // bytes give 8 characters.
        return new String(enc);
    }
}
