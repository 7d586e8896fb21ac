/*
 * Lists the text antialiasing modes, and each constant returns as a string the name of the
 * matching VALUE_TEXT_ANTIALIAS_* field of java.awt.RenderingHints, so a caller can resolve the
 * hint by name.
 */
package de.dorrevia.mtext.editor.device.java2d;

public enum TextAntialiasingMethod {
  off {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_OFF";
    }
  },
  on {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_ON";
    }
  },
  gasp {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_GASP";
    }
  },
  lcd_hrgb {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_LCD_HRGB";
    }
  },
  lcd_hbgr {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_LCD_HBGR";
    }
  },
  lcd_vrgb {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_LCD_VRGB";
    }
  },
  lcd_vbgr {
    @Override
    public String getAntiAliasingHint() {
      return "VALUE_TEXT_ANTIALIAS_LCD_VBGR";
    }
  };

  /**
   * Abstract, so each constant must supply its own field name, and a new constant will not compile
   * without one.
   */
  abstract public String getAntiAliasingHint();
}
