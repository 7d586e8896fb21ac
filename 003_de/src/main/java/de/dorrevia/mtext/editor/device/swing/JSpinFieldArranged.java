/*
 * A JSpinField that pads the number it displays with leading zeros up to a set digit count,
 * keeping the text colour it had before the padding.
 */
package de.dorrevia.mtext.editor.device.swing;

import com.toedter.components.JSpinField;

import java.awt.Color;

public class JSpinFieldArranged extends JSpinField {
  private static final long serialVersionUID = -1543013792722155049L;

  protected int digitsNum = 1;

  public JSpinFieldArranged(int digitsNumber) {
    this.digitsNum = digitsNumber;
  }

  @Override
  protected void setValue(int newValue, boolean updateTextField,
      boolean updateScrollbar) {
    super.setValue(newValue, updateTextField, updateScrollbar);
    if (updateTextField) {
      String text = textField.getText();
      // Pads only when this call writes the text and the text is shorter than digitsNum; value 7
      // with digitsNum 3 shows 007.
      if ((text != null) && (text.length() < digitsNum)) {
        text = "00000000" + text;
        text = text.substring(text.length() - digitsNum);
        // The foreground read before setText is written back afterwards, so setting the text
        // leaves the colour unchanged.
        Color color = textField.getForeground();
        textField.setText(text);
        textField.setForeground(color);
      }
    }
  }
}
