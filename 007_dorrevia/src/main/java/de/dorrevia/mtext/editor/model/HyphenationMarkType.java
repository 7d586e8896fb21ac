/*
 * Defines two fixed hyphenation mark kinds, each a byte id plus a display name that toString
 * returns. With no equals override, kinds compare by identity, and the private constructor allows
 * only these two.
 */
package de.dorrevia.mtext.editor.model;

public class HyphenationMarkType
{
  byte mValue;
  String mName;
  static final byte HYPHENATION_FORBID_ID = 1;
  static final String HYPHENATION_FORBID_NAME = "<HypForbid/>";
  static final byte HYPHENATION_HINT_ID = 2;
  static final String HYPHENATION_HINT_NAME = "<HypHint/>";

  public static final HyphenationMarkType HYPHENATION_FORBID = new HyphenationMarkType(HYPHENATION_FORBID_ID,
      HYPHENATION_FORBID_NAME);

  public static final HyphenationMarkType HYPHENATION_HINT = new HyphenationMarkType(HYPHENATION_HINT_ID,
      HYPHENATION_HINT_NAME);

  private HyphenationMarkType(byte value, String name)
  {
    mValue = value;
    mName = name;
  }

  byte getValue()
  {
    return mValue;
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
