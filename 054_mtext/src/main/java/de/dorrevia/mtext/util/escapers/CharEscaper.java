package de.dorrevia.mtext.util.escapers;

import java.io.IOException;

/**
 * An escaper that replaces single characters. A subclass tells for each character its
 * replacement, or <code>null</code> to keep it.
 *
 */
public abstract class CharEscaper implements Escaper {

  /**
   * @return the replacement of the character, or <code>null</code> if it stays as it is
   */
  protected abstract char[] escape(char c);

  public String escape(String value) {
    StringBuilder result = null;
    int length = value.length();
    for (int i = 0; i < length; i++) {
      char[] replacement = escape(value.charAt(i));
      if (replacement != null) {
        if (result == null) {
          result = new StringBuilder(length + 16).append(value, 0, i);
        }
        result.append(replacement);
      }
      else if (result != null) {
        result.append(value.charAt(i));
      }
    }
    return result == null ? value : result.toString();
  }

  /**
   * @return an appendable that escapes all text appended to it into the given output
   */
  public Appendable escape(final Appendable output) {
    return new Appendable() {
      public Appendable append(CharSequence csq) throws IOException {
        return append(csq, 0, csq.length());
      }

      public Appendable append(CharSequence csq, int start, int end) throws IOException {
        for (int i = start; i < end; i++) {
          append(csq.charAt(i));
        }
        return this;
      }

      public Appendable append(char c) throws IOException {
        char[] replacement = escape(c);
        if (replacement == null) {
          output.append(c);
        }
        else {
          output.append(new String(replacement));
        }
        return this;
      }
    };
  }
}
