public final class UrlSigner {
    public static String urlPrefix = null;
    public static long seedHigh = 0L;
    public static int seedMid = 0;
    public static int seedLow = 0;
    private static long seed = SystemUtil.now();

    /**
     * Builds urlPrefix + "=" + a 32-hex-digit id + "&l=" + s + "&s=" + a check string. The check
     * string is keyed by a hash of that id. urlPrefix must be set before calling.
     */
    public static String scoreUrl(int i, String s) {
        String s3 = buildId();
        int k = hashId(s3);
        String s2 = buildCheckString(i, k);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(urlPrefix);
        stringbuffer.append("=");
        stringbuffer.append(s3);
        stringbuffer.append("&l=");
        stringbuffer.append(s);
        stringbuffer.append("&s=");
        stringbuffer.append(s2);

        String s4;
        return s4 = stringbuffer.toString();
    }

    /**
     * Packs up to 16 hex digits into a long. The shift runs after each OR, so the value ends 4
     * bits left of the digits. The result is offset by a constant so it is never zero, then mixed
     * in int arithmetic that may overflow, once per GID value.
     */
    private static int hashId(String s) {
        long l1 = 0L;
        for (int i = 0; i < s.length() && i < 16; i++) {
            int j = "0123456789abcdef".indexOf(s.charAt(i));
            l1 |= j & 0xf;
            l1 <<= 4;
        }

        int k = 0;
        if (k == 0 && (k = (int) l1 + 19760418) == 0) k = 19760418;
        int i1 = k * k * 3 + k;
        int j1 = k * k * 7 + k;
        int k1 = parseGid(urlPrefix);
        for (int l1a = 0; l1a < k1; l1a++) {
            k = i1 * k;
            k += j1;
            k >>= 4;
        }

        return k;
    }

    /**
     * Reads the integer after "GID=" up to the next '&'. Returns 0 when it is absent, so no mixing
     * rounds run. A non-numeric value throws NumberFormatException.
     */
    private static int parseGid(String s) {
        int i = s.indexOf("GID=");
        if (i < 0) return 0;
        i += 4;
        int j;
        if ((j = s.indexOf("&", i)) < 0) j = s.length();
        int k;
        return k = Integer.parseInt(s.substring(i, j));
    }

    /**
     * Output is a two-digit checksum byte followed by hex of x XOR key, with no leading zeros. The
     * byte makes the sum of the four bytes of x XOR key zero mod 256. For example, bytes summing
     * to 0x1F2 give 0x100 - 0xF2 = 0x0E.
     */
    private static String buildCheckString(int x, int key) {
        int i = x ^ key;
        int j = i & 0xff;
        j += i >> 8 & 0xff;
        j += i >> 16 & 0xff;
        j += i >> 24 & 0xff;
        j = 0x100 - (j & 0xff);
        j &= 0xff;
        StringBuffer stringbuffer = new StringBuffer();
        if (Integer.toHexString(j).length() != 2) stringbuffer.append('0');
        stringbuffer.append(Integer.toHexString(j));
        stringbuffer.append(Integer.toHexString(i));
        String s;
        return s = stringbuffer.toString();
    }

    private static String buildId() {
        char ac[] = new char[32];
        writeHex(ac, 0, 16, seedHigh);
        writeHex(ac, 16, 8, seedMid);
        writeHex(ac, 24, 8, seedLow);
        return new String(ac);
    }

    /**
     * Writes the low j nibbles of l, most significant first, as lowercase hex into aChar from
     * index i.
     */
    private static void writeHex(char aChar[], int i, int j, long l) {
        for (int k = j - 1; k >= 0; ) {
            long l1 = l >>> 4 * k;
            int j1 = (int) l1 & 0xf;
            aChar[i++] = "0123456789abcdef".charAt(j1);
            k--;
        }

    }

    public UrlSigner() {
    }

    /**
     * A 48-bit linear congruential step, using the same multiplier and increment as
     * java.util.Random. It returns the top nbits bits, so nbits should be in 1..32.
     */
    public static int nextRandom(int nbits) {
        seed = seed * 0x5deece66dL + 11L;
        seed &= 0xffffffffffffL;
        return (int) (seed >>> 48 - nbits);
    }
}
