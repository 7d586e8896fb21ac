package de.dorrevia.mtext.tonic.utils.shared.compress;

import java.util.ArrayList;
import java.util.List;

/**
 * Front compression of a list of strings: each string is stored as the length of the prefix it
 * shares with the string before it and the rest. Sorted lists with common prefixes, such as
 * resource names, get much shorter. One entry is written as
 * {@code <prefix length>,<rest length>:<rest>}, so the strings may contain any character.
 */
public final class FrontCompression {

    private FrontCompression() {
    }

    public static String compress(String[] strings) {
        StringBuilder result = new StringBuilder();
        String previous = "";
        for (String string : strings) {
            int prefix = 0;
            int max = Math.min(previous.length(), string.length());
            while (prefix < max && previous.charAt(prefix) == string.charAt(prefix)) {
                prefix++;
            }
            String rest = string.substring(prefix);
            result.append(prefix).append(',').append(rest.length()).append(':').append(rest);
            previous = string;
        }
        return result.toString();
    }

    /**
     * Reverses {@link #compress(String[])}; null or empty text gives no strings.
     *
     * @throws IllegalArgumentException if the text is not in the compressed form
     */
    public static String[] decompress(String compressed) {
        List<String> result = new ArrayList<>();
        if (compressed != null) {
            String previous = "";
            int position = 0;
            try {
                while (position < compressed.length()) {
                    int comma = compressed.indexOf(',', position);
                    int colon = compressed.indexOf(':', comma);
                    int prefix = Integer.parseInt(compressed.substring(position, comma));
                    int length = Integer.parseInt(compressed.substring(comma + 1, colon));
                    String string = previous.substring(0, prefix)
                            + compressed.substring(colon + 1, colon + 1 + length);
                    result.add(string);
                    previous = string;
                    position = colon + 1 + length;
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid front compressed text at " + position, e);
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
