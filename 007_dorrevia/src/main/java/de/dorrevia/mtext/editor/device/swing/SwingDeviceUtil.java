/*
 * Converts between the editor's color and cursor values and their AWT counterparts.
 * colorToAwtColor maps negative idents to system colors, with a fixed fallback for the two
 * highlight colors off Windows. It maps idents 1 to 3 to pure red, green and blue, CMYK colors to
 * an FOP ColorExt that carries the CMYK values, and anything else to a plain RGB color.
 * awtColorToColor reverses the system colors through an identity table and otherwise copies RGB.
 * Cursor shapes map both ways through idents and a lookup table, with the default cursor for
 * anything unknown. getColorRGB exposes the color conversion through SystemColorFactory.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.SystemColorFactory;
import de.dorrevia.mtext.runtime.MTextOSClassType;
import de.dorrevia.mtext.runtime.SystemEnvironment;

import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.color.ColorSpace;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.fop.util.ColorExt;
import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;

public class SwingDeviceUtil implements SystemColorFactory {
  public static java.awt.Color colorToAwtColor(Color pColor) {
    if (pColor == null) return null;
    // Idents not listed here fall through to the CMYK or RGB conversion below.
    switch (pColor.getIdent()) {
      case -26: return SystemColor.textInactiveText;
      case -25: return SystemColor.text;
      case -24: return SystemColor.textText;
      case -23: return SystemColor.scrollbar;
      case -22: return SystemColor.desktop;
      case -21: return SystemColor.menuText;
      case -20: return SystemColor.menu;
      case -19: return SystemColor.inactiveCaptionBorder;
      case -18: return SystemColor.inactiveCaptionText;
      case -17: return SystemColor.inactiveCaption;
      case -16: return SystemColor.activeCaptionBorder;
      case -15: return SystemColor.activeCaptionText;
      case -14: return SystemColor.windowBorder;
      case -13: return SystemColor.infoText;
      case -12: return SystemColor.info;
      case -11: return SystemColor.activeCaption;
      case -10: return SystemColor.controlDkShadow;
      case -9: return SystemColor.controlShadow;
      case -8: return SystemColor.controlLtHighlight;
      case -7: return SystemColor.controlText;
      case -6: return SystemColor.controlHighlight;
      case -5: return SystemColor.control;
      case -4:
        // On Windows this is the system highlight text color. Elsewhere it is plain white.
        if (MTextOSClassType.OSType.WINDOWS.equals(SystemEnvironment.getOSType())) {
          return SystemColor.textHighlightText;
        }
        else {
          return java.awt.Color.WHITE;
        }
      case -3: return SystemColor.windowText;
      case -2:
        // On Windows this is the system highlight color. Elsewhere it is a fixed RGB blue.
        if (MTextOSClassType.OSType.WINDOWS.equals(SystemEnvironment.getOSType())) {
          return SystemColor.textHighlight;
        }
        else {
          return new java.awt.Color(51, 153, 255);
        }
      case -1: return SystemColor.window;
      // These three idents return fixed colors whatever r, g and b the value holds.
      case 1: return java.awt.Color.RED;
      case 2: return java.awt.Color.GREEN;
      case 3: return java.awt.Color.BLUE;
    }

    if (pColor instanceof CMYKColor) {
      ColorSpace cmykSpace = DeviceCMYKColorSpace.getInstance();
      CMYKColor cmykColor = (CMYKColor) pColor;
      float[] cmyk = cmykColor.getCMYK();
      float[] rgb = cmykSpace.toRGB(cmyk);
      // Returns the RGB approximation from the CMYK color space together with the CMYK space and
      // the original CMYK components, so the CMYK values travel with the color.
      ColorExt parsedColor = ColorExt.createFromFoRgbIcc(rgb[0], rgb[1], rgb[2], "#CMYK", null, cmykSpace, cmyk);
      return parsedColor;
    }

    return new java.awt.Color(pColor.r(), pColor.g(), pColor.b());
  }

  /**
   * Identity keys matter here: Color.equals compares RGB values, so an ordinary hash map would
   * merge system colors that share an RGB value and would match non-system colors.
   */
  private static final Map AWT_TO_COLOR = new IdentityHashMap();

  static {
    AWT_TO_COLOR.put(SystemColor.activeCaption, Color.ACTIVE_CAPTION);
    AWT_TO_COLOR.put(SystemColor.activeCaptionBorder, Color.ACTIVE_CAPTION_BORDER);
    AWT_TO_COLOR.put(SystemColor.activeCaptionText, Color.ACTIVE_CAPTION_TEXT);
    AWT_TO_COLOR.put(SystemColor.control, Color.CONTROL);
    AWT_TO_COLOR.put(SystemColor.controlDkShadow, Color.CONTROL_DARK_SHADOW);
    AWT_TO_COLOR.put(SystemColor.controlHighlight, Color.CONTROL_HIGHLIGHT);
    AWT_TO_COLOR.put(SystemColor.controlLtHighlight, Color.CONTROL_LIGHT_HIGHLIGHT);
    AWT_TO_COLOR.put(SystemColor.controlShadow, Color.CONTROL_SHADOW);
    AWT_TO_COLOR.put(SystemColor.controlText, Color.CONTROL_TEXT);
    AWT_TO_COLOR.put(SystemColor.desktop, Color.DESKTOP);
    AWT_TO_COLOR.put(SystemColor.inactiveCaption, Color.INACTIVE_CAPTION);
    AWT_TO_COLOR.put(SystemColor.inactiveCaptionBorder, Color.INACTIVE_CAPTION_BORDER);
    AWT_TO_COLOR.put(SystemColor.inactiveCaptionText, Color.INACTIVE_CAPTION_TEXT);
    AWT_TO_COLOR.put(SystemColor.menu, Color.MENU);
    AWT_TO_COLOR.put(SystemColor.menuText, Color.MENU_TEXT);
    AWT_TO_COLOR.put(SystemColor.scrollbar, Color.SCROLLBAR);
    AWT_TO_COLOR.put(SystemColor.textText, Color.TEXT);
    AWT_TO_COLOR.put(SystemColor.text, Color.TEXT_BACKGROUND);
    AWT_TO_COLOR.put(SystemColor.textHighlight, Color.TEXT_BACKGROUND_HIGHLIGHTED);
    AWT_TO_COLOR.put(SystemColor.textHighlightText, Color.TEXT_HIGHLIGHT);
    AWT_TO_COLOR.put(SystemColor.textInactiveText, Color.TEXT_INACTIVE);
    AWT_TO_COLOR.put(SystemColor.info, Color.TOOLTIP_BACKGROUND);
    AWT_TO_COLOR.put(SystemColor.infoText, Color.TOOLTIP_TEXT);
    AWT_TO_COLOR.put(SystemColor.window, Color.WINDOW);
    AWT_TO_COLOR.put(SystemColor.windowBorder, Color.WINDOW_BORDER);
    AWT_TO_COLOR.put(SystemColor.windowText, Color.WINDOW_TEXT);
  }

  public static Color awtColorToColor(java.awt.Color pColor) {
    if (pColor == null) return null;
    // Only a SystemColor instance is looked up. One missing from the table falls through to the
    // RGB copy.
    if (pColor instanceof SystemColor) {
      Color result = (Color) AWT_TO_COLOR.get(pColor);
      if (result != null) return result;
    }
    // Black returns the shared constant rather than a new object.
    if (java.awt.Color.BLACK.equals(pColor)) return Color.BLACK;
    // Any other color becomes a new value from its red, green and blue components, and alpha is
    // dropped.
    return new Color(pColor.getRed(), pColor.getGreen(), pColor.getBlue());
  }

  /**
   * Fills the array in blue, green, red order: red gives {0, 0, 255}. A null color leaves the
   * array untouched.
   */
  public void getColorRGB(Color pColor, int[] pRGB) {
    java.awt.Color awtColor = colorToAwtColor(pColor);
    if (pColor != null) {
      pRGB[2] = awtColor.getRed();
      pRGB[1] = awtColor.getGreen();
      pRGB[0] = awtColor.getBlue();
    }
  }

  public static Cursor cursorShapeToAwtCursor(CursorShape pCursorShape) {
    // Idents 1 to 12 map to predefined AWT cursors. Any other ident falls through to the default
    // cursor.
    switch (pCursorShape.getIdent()) {
      case 1:
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
      case 2:
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
      case 3:
        return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      case 4:
        return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      case 5:
        return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      case 6:
        return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      case 7:
        return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      case 8:
        return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      case 9:
        return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      case 10:
        return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      case 11:
        return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      case 12:
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  }

  private static final HashMap CURSOR_TO_CURSOR_SHAPE = new HashMap();

  static {
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), CursorShape.DEFAULT_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR), CursorShape.TEXT_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), CursorShape.WAIT_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR), CursorShape.SW_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), CursorShape.NW_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR), CursorShape.SE_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), CursorShape.NE_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), CursorShape.N_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), CursorShape.S_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), CursorShape.E_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), CursorShape.W_RESIZE_CURSOR);
    CURSOR_TO_CURSOR_SHAPE.put(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), CursorShape.HAND_CURSOR);
  }

  public static CursorShape awtCursorToCursorShape(Cursor pCursor) {
    // A cursor not in the table, including a custom cursor or null, yields the default shape
    // instead of null.
    CursorShape result = (CursorShape) CURSOR_TO_CURSOR_SHAPE.get(pCursor);
    if (result == null) {
      return CursorShape.DEFAULT_CURSOR;
    }
    else {
      return result;
    }
  }
}
