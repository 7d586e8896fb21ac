package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.marking.MarkingValueGenerator;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;

/**
 * Holds a marking's test value bytes. Null means none was set, and DEFAULT_VALUE is used instead.
 */
public class TestValue {

  private byte[] mTestValue;

  private static final byte[] DEFAULT_VALUE = "123456789".getBytes();

  private MarkingWrapper mParent = null;

  public TestValue(MarkingWrapper parent, byte[] testValue) {
    this.mParent = parent;
    mTestValue = testValue;
  }

  public TestValue(MarkingWrapper parent) {
    this(parent, null);
  }

  /**
   * Returns the stored array itself, possibly null.
   */
  public byte[] getBytes() {
    return this.mTestValue;
  }

  public byte[] getBytes(MarkingFormat markingFormat) {
    // The test value must have about the length of the marking format, so we use a
    // loop to fill the test value if it is shorter than the marking format length
    byte[] testValue = null;
    int length = markingFormat.getLength();
    // A format length of 0 means the stored value's own length is used, or the default's 9 bytes.
    if (length == 0) {
      length = (this.mTestValue != null) ? this.mTestValue.length : DEFAULT_VALUE.length;
    }

    if (this.mTestValue == null || this.mTestValue.length < length) {
      testValue = new byte[length];
      byte[] exampleValue = (this.mTestValue != null && this.mTestValue.length > 0) ? this.mTestValue : DEFAULT_VALUE;
      // Repeats the source cyclically, so "AB" for length 5 gives "ABABA". An empty stored value
      // also falls back to DEFAULT_VALUE.
      for (int i = 0, j = 0; i < testValue.length; i++, j = (j + 1) % exampleValue.length) {
        testValue[i] = exampleValue[j];
      }
    } else {
      // A value at least as long as the format is kept whole. clone keeps the following steps from
      // touching the stored array.
      testValue = this.mTestValue.clone();
    }

    // In the marking generator the value is created from the marking wrapper
    // (command value + format). So we have to remove all positions from
    // the test value, which are not part of the format to have the same
    // behaviour as in the real marking.
    testValue = MarkingValueGenerator.getMarkingValueAreaForMarkingFormat(testValue, markingFormat);
    if (markingFormat instanceof OutputMarkingFormat) {
      testValue = MarkingValueGenerator.convertStrBinaryToBinary(testValue);
    }

    return testValue;
  }

  public MarkingWrapper getParent() {
    return this.mParent;
  }

  /**
   * Both string conversions use the platform default charset.
   */
  public String getTestValueString() {

    return (this.mTestValue == null) ? ((new String(DEFAULT_VALUE))) : ((new String(this.mTestValue)));
  }

  public String getTestValueString(MarkingFormat markingFormat) {

    return ((new String(getBytes(markingFormat))));
  }
}
