package de.dorrevia.mtext.util.escapers;

import java.io.IOException;

/**
 * Percent-encodes all characters except letters, digits and the given safe characters, as URIs
 * need it. The encoding is done by the served Guava escaper.
 *
 */
public class PercentEscaper implements Escaper {
  private final com.google.common.net.PercentEscaper mEscaper;

  /**
   * @param safeChars    the characters besides letters and digits that stay unencoded
   * @param plusForSpace <code>true</code> encodes a space as '+', else as "%20"
   */
  public PercentEscaper(String safeChars, boolean plusForSpace) {
    mEscaper = new com.google.common.net.PercentEscaper(safeChars, plusForSpace);
  }

  public String escape(String value) {
    return mEscaper.escape(value);
  }

  /**
   * @return an appendable that escapes all text appended to it into the given output; a high
   *         surrogate waits for its low surrogate
   */
  public Appendable escape(final Appendable output) {
    return new Appendable() {
      private char mHighSurrogate;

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
        if (mHighSurrogate != 0) {
          String pair = new String(new char[] { mHighSurrogate, c });
          mHighSurrogate = 0;
          output.append(mEscaper.escape(pair));
        }
        else if (Character.isHighSurrogate(c)) {
          mHighSurrogate = c;
        }
        else {
          output.append(mEscaper.escape(String.valueOf(c)));
        }
        return this;
      }
    };
  }
}
