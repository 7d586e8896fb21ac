package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.model.ByteBuffer;

/**
 * Utilities regarding barcodes.
 *
 */
public class BarcodeUtil {

  /**
   * encode the given string using an escape sequence &lt;Axy&gt; for each non-printable
   * character, where x and y are the hexadecimal digits of the character code.
   *
   * @param text The text to encode
   *
   * @return The encoded text
   */
  public static String encode(String text) {
    ByteBuffer buf = new ByteBuffer(text.length());

    /** start index of the text part not yet copied to the buffer */
    int prev = 0;

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      /* Replace each control character with the escape sequence <Axy> */
      if (c < 32) {

        /* first insert the skipped text part if necessary */
        if (prev < i) {
          buf.append(text.substring(prev, i));
        }

        // The control character itself is never copied; the next literal part starts right after
        // it.
        prev = i + 1;

        StringBuffer word = new StringBuffer();
        word.append("<A");
        // Only codes below 32 reach here, so the high digit is always 0 or 1. toHexString yields
        // lowercase, so a line feed (10) becomes "<A0a>".
        word.append(Integer.toHexString((char)((c & 0xF0) >> 4)));
        word.append(Integer.toHexString((char)(c & 0x0F)));
        word.append(">");
        buf.append(word.toString());
      }
    }

    // Copies the tail after the last control character, or the whole text when none occurred.
    if (prev < text.length()) {
      buf.append(text.substring(prev, text.length()));
    }

    return buf.toString();
  }

}
