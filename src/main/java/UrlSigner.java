/**
 * Builds a score URL from urlPrefix, an id, a language code and a check string, and separately
 * offers a 48-bit pseudo-random generator seeded from the clock. scoreUrl writes the three seed
 * fields as a 32-digit hex id, hashes that id into an int key, XORs the score with the key and
 * prefixes a one-byte checksum, all in hex. urlPrefix and the seed fields are static and must be
 * set before scoreUrl; parseGid reads urlPrefix, so it cannot be null, and the number after GID=
 * sets how many hashing rounds run.
 */
public final class UrlSigner {
    public static String urlPrefix = null;
    public static long seedHigh = 0L;
    public static int seedMid = 0;
    public static int seedLow = 0;
    private static long seed = SystemUtil.now();

    public static String scoreUrl(int score, String language) {
        String id = buildId();
        int key = hashId(id);
        String check = buildCheckString(score, key);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(urlPrefix);
        stringbuffer.append("=");
        stringbuffer.append(id);
        stringbuffer.append("&l=");
        stringbuffer.append(language);
        stringbuffer.append("&s=");
        stringbuffer.append(check);

        return stringbuffer.toString();
    }

    private static int hashId(String id) {
        long bits = 0L;
        // Packs up to 16 hex digits, shifting after each, but only the low 32 bits kept by the
        // cast below matter; a character outside the hex digits gives -1, masked to 15.
        for (int i = 0; i < id.length() && i < 16; i++) {
            int digit = "0123456789abcdef".indexOf(id.charAt(i));
            bits |= digit & 0xf;
            bits <<= 4;
        }

        int hash = 0;
        // hash is 0 here, so the test always passes: the bits get a fixed offset, and the offset
        // alone is used if the sum is 0, so the rounds never start from zero.
        if (hash == 0 && (hash = (int) bits + 19760418) == 0) hash = 19760418;
        int multiplier = hash * hash * 3 + hash;
        int increment = hash * hash * 7 + hash;
        // No GID= in urlPrefix means zero rounds, leaving the offset value as the key.
        int rounds = parseGid(urlPrefix);
        for (int round = 0; round < rounds; round++) {
            hash = multiplier * hash;
            hash += increment;
            hash >>= 4;
        }

        return hash;
    }

    private static int parseGid(String s) {
        int i = s.indexOf("GID=");
        if (i < 0) return 0;
        i += 4;
        int j;
        if ((j = s.indexOf("&", i)) < 0) j = s.length();
        return Integer.parseInt(s.substring(i, j));
    }

    private static String buildCheckString(int x, int key) {
        // Example: if score XOR key is 0x01020304, its bytes sum to 10, 256 - 10 = 246 gives "f6",
        // and the result is "f61020304"; a byte sum ending in 0x00 yields "00".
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
        return stringbuffer.toString();
    }

    private static String buildId() {
        char ac[] = new char[32];
        writeHex(ac, 0, 16, seedHigh);
        writeHex(ac, 16, 8, seedMid);
        writeHex(ac, 24, 8, seedLow);
        return new String(ac);
    }

    private static void writeHex(char aChar[], int i, int j, long l) {
        for (int k = j - 1; k >= 0; ) {
            int digit = (int) (l >>> 4 * k) & 0xf;
            aChar[i++] = "0123456789abcdef".charAt(digit);
            k--;
        }

    }

    public UrlSigner() {
    }

    public static int nextRandom(int nbits) {
        // Keeps the state to 48 bits and returns its top nbits bits.
        seed = seed * 0x5deece66dL + 11L;
        seed &= 0xffffffffffffL;
        return (int) (seed >>> 48 - nbits);
    }
}
