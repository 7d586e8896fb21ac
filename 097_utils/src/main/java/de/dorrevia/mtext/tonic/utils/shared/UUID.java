package de.dorrevia.mtext.tonic.utils.shared;

/**
 * Creates random (version 4) UUID strings in shared (client) code, which cannot use
 * {@code java.util.UUID}.
 */
public final class UUID {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UUID() {
    }

    /**
     * @return a new random UUID such as "3f2b8c1e-9d4a-4b7e-a1c2-5e6f7a8b9c0d"
     */
    public static String uuid() {
        char[] result = new char[36];
        for (int i = 0; i < result.length; i++) {
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                result[i] = '-';
            } else if (i == 14) {
                result[i] = '4';
            } else {
                int random = (int) (Math.random() * 16);
                // the variant bits 10xx
                result[i] = HEX[i == 19 ? (random & 0x3) | 0x8 : random];
            }
        }
        return new String(result);
    }
}
