package de.dorrevia.mtext.util.escapers;

/**
 * Collects character replacements and builds a {@link CharEscaper} from them. The replacement
 * table is built by the served Guava builder.
 *
 */
public class CharEscaperBuilder {
  private final com.google.common.escape.CharEscaperBuilder mBuilder =
      new com.google.common.escape.CharEscaperBuilder();

  public CharEscaperBuilder addEscape(char c, String replacement) {
    mBuilder.addEscape(c, replacement);
    return this;
  }

  public CharEscaperBuilder addEscapes(char[] chars, String replacement) {
    mBuilder.addEscapes(chars, replacement);
    return this;
  }

  public CharEscaper toEscaper() {
    final char[][] replacements = mBuilder.toArray();
    return new CharEscaper() {
      @Override
      protected char[] escape(char c) {
        return c < replacements.length ? replacements[c] : null;
      }
    };
  }
}
