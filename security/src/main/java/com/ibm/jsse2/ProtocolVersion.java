/*
 * Represents SSL and TLS versions as a 16-bit code with the major number in the high byte and the
 * minor number in the low byte, with shared constants for codes 2, 0x0300 through 0x0303 and an
 * undefined -1. fromBytes packs two bytes into a code, and fromCode maps it to a shared constant
 * or a new instance; fromName maps a string to a shared constant, and compareTo orders by code.
 * Static fields initialise in textual order, so the block filling STRINGS must stay above the
 * constants that read it.
 */
package com.ibm.jsse2;

// SSL and TLS protocol version identifiers

public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    private static final String[] STRINGS;

    static {
        String[] strings = new String[9];
        strings[0] = decode(unmask(""));
        strings[1] = decode(unmask(""));
        strings[2] = decode(unmask(""));
        strings[3] = decode(unmask(""));
        strings[4] = decode(unmask(""));
        strings[5] = decode(unmask(""));
        strings[6] = decode(unmask(""));
        strings[7] = decode(unmask(""));
        strings[8] = decode(unmask(""));
        STRINGS = strings;
    }

    final static int WORD_MASK = 0xffff;

    final static int NONE = 0;

    /**
     * With code -1 both major and minor come out as the byte 0xFF, since -1 >>> 8 still has all
     * low eight bits set.
     */
    final static ProtocolVersion UNDEFINED = new ProtocolVersion(-1,
            STRINGS[8]);

    /**
     * fromCode never returns this instance or UNDEFINED, so fromBytes(0, 2) builds a separate
     * object with a generated name.
     */
    final static ProtocolVersion SSL_V2 = new ProtocolVersion(2,
            STRINGS[5]);

    final static ProtocolVersion SSL_V3 = new ProtocolVersion(0x0300,
            STRINGS[4]);

    final static ProtocolVersion TLS_V1 = new ProtocolVersion(0x0301,
            STRINGS[3]);

    final static ProtocolVersion TLS_V1_1 = new ProtocolVersion(0x0302,
            STRINGS[7]);

    final static ProtocolVersion TLS_V1_2 = new ProtocolVersion(0x0303,
            STRINGS[6]);

    final static int SSL_V3_CODE = 0x0300;

    final static int TLS_V1_CODE = 0x0301;

    final static int TLS_V1_1_CODE = 0x0302;

    final static int TLS_V1_2_CODE = 0x0303;

    // lowest and highest supported versions

    final static ProtocolVersion MIN_SUPPORTED = SSL_V3;

    final static ProtocolVersion MAX_SUPPORTED = TLS_V1_2;

    // default version range

    final static ProtocolVersion DEFAULT_MIN = TLS_V1;

    final static ProtocolVersion DEFAULT_MAX = TLS_V1_2;

    final static String[] PROTOCOL_NAMES = new String[] {
            STRINGS[2],
            decode(unmask("")) };

    /**
     * The first entry is the same string fromName accepts as an alternative name for SSL_V3.
     */
    final static String[] ALL_NAMES = new String[] {
            STRINGS[2],
            STRINGS[3],
            STRINGS[7],
            STRINGS[6] };

    final static String[] SSL_V3_NAMES = new String[] { STRINGS[4] };
 
    final static String[] SSL_V3_ALIASES = new String[] { STRINGS[4] };

    final static String[] TLS_V1_NAMES = new String[] { STRINGS[3] };

    final static String[] TLS_V1_ALIASES = new String[] { STRINGS[3] };

    final static String[] TLS_V1_1_NAMES = new String[] { STRINGS[7] };

    final static String[] TLS_V1_2_NAMES = new String[] { STRINGS[6] };


    public final int code;

    public final byte major;

    public final byte minor;

    final String name;

    /**
     * major is the high byte and minor the low byte of code; 0x0302 gives 3 and 2.
     */
    private ProtocolVersion(int code, String name) {

        this.code = code;
        this.name = name;
        this.major = (byte) (code >>> 8);
        this.minor = (byte) (code & 0xFF);

    }

    /**
     * The four known codes return the shared instances, so identity comparison works for them; any
     * other code yields a new object on each call, named with STRINGS[0] followed by both bytes as
     * decimals with no separator, so 0x0304 ends in 34.
     */
    private static ProtocolVersion fromCode(int code) {

        if (code == SSL_V3.code) {
            return SSL_V3;
        } else if (code == TLS_V1.code) {
            return TLS_V1;
        } else if (code == TLS_V1_1.code) {
            return TLS_V1_1;
        } else if (code == TLS_V1_2.code) {
            return TLS_V1_2;
        } else {
            String name = STRINGS[0]
                    + ((code >>> 8) & 0xFF) + "" + (code & 0xFF);

            return new ProtocolVersion(code, name);
        }
    }

    public static ProtocolVersion fromBytes(int major, int minor) {

        // Each argument is cut to eight bits first: fromBytes(3, 1) and fromBytes(0x103, 1) both
        // give 0x0301 and so TLS_V1.
        return fromCode(((major & 0xFF) << 8) | (minor & 0xFF));
    }

    /**
     * A null name and any unmatched name both throw IllegalArgumentException, the latter carrying
     * the name as its message.
     */
    static ProtocolVersion fromName(String name) {

        if (name == null) {
            throw new IllegalArgumentException(STRINGS[1]);
        } else if (name.equals(SSL_V3.name) || name.equals(STRINGS[2])) {
            return SSL_V3;
        } else if (name.equals(TLS_V1.name)) {
            return TLS_V1;
        } else if (name.equals(TLS_V1_1.name)) {
            return TLS_V1_1;
        } else if (name.equals(TLS_V1_2.name)) {
            return TLS_V1_2;
        } else {
            throw new IllegalArgumentException(name);
        }
    }

    @Override
    public String toString() {

        return name;
    }

    @Override
    public int compareTo(ProtocolVersion other) {

        // Codes lie between -1 and 0xFFFF, so the difference cannot overflow; TLS_V1_2 against
        // SSL_V3 gives 3, and UNDEFINED sorts below every other version.
        return this.code - other.code;
    }

    // a one-character string carries an extra mask on its character; an empty one stays empty
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        if (length >= 2 || length == 0)
            return chars;
        chars[0] ^= 0x74;
        return chars;
    }

    // xors each character with a five-value repeating key; an empty array gives an empty string
    private static String decode(char[] chars) {
        int pos = 0;
        while (pos < chars.length) {
            int key;
            // The key cycles with position, so position 7 takes the case 2 key and position 5
            // starts the cycle again.
            switch (pos % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        }
        return new String(chars).intern();
    }
}
