/*
 * Two fixed constants, PROTECTION_START and PROTECTION_END, each pair a byte id (1 and 2) with a
 * tag-like name that toString returns; the private constructor stops other classes from creating
 * further instances.
 */
package de.dorrevia.mtext.editor.model;

public class ProtectionMarkType {
  byte mValue;
  String mName;

  static final byte PROTECTION_START_ID = (byte) 1;
  static final String PROTECTION_START_NAME = "<ProtectionStart/>";
  static final byte PROTECTION_END_ID = (byte) 2;
  static final String PROTECTION_END_NAME = "<ProtectionEnd/>";

  public static final ProtectionMarkType PROTECTION_START = new ProtectionMarkType(
      PROTECTION_START_ID, PROTECTION_START_NAME);
  public static final ProtectionMarkType PROTECTION_END = new ProtectionMarkType(
      PROTECTION_END_ID, PROTECTION_END_NAME);

  private ProtectionMarkType(byte value, String name) {
    mValue = value;
    mName = name;
  }

  byte getValue() {
    return mValue;
  }

  public String toString() {
    return mName;
  }
}
