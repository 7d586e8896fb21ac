/*
 * Reads single WordprocessingML property values through an XPathHelper and turns them into Java
 * values: tri-state booleans, strings with defaults, AWT colors and table widths in points. Each
 * method takes a helper bound to a context node plus a relative XPath. Each method answers "not
 * set" with null or NaN, so callers can tell it apart from an explicit value. All members are
 * static and keep no state.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.styles;

import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.awt.Color;
import java.util.Objects;

public class DocxPropertiesUtils {

  private DocxPropertiesUtils() {
  }

  /**
   * Tri-state result: null when the element is absent, true when it is present without w:val (a
   * bare toggle such as a bold flag), otherwise w:val parsed by OpenXMLUtils.parseBoolean.
   */
  public static Boolean evaluateBooleanProperty(XPathHelper xPathHelper, String xPath) {
    if (xPathHelper.evaluateElement(xPath) == null) {
      return null;
    }
    String valueStr = xPathHelper.evaluateString(xPath + "/@w:val");
    if (valueStr.isEmpty()) {
      return true;
    }
    return OpenXMLUtils.parseBoolean(valueStr);
  }

  /**
   * Null only when the element is absent; a present element with an empty or missing w:val yields
   * defaultValue, otherwise the raw w:val text.
   */
  public static String evaluateStringPropertyWithDefault(XPathHelper xPathHelper, String xPath, String defaultValue) {
    if (xPathHelper.evaluateElement(xPath) == null) {
      return null;
    }
    String valueStr = xPathHelper.evaluateString(xPath + "/@w:val");
    if (valueStr.isEmpty()) {
      return defaultValue;
    }
    return valueStr;
  }

  /**
   * Here xPath addresses the value itself, not its element. Empty yields null and "auto" yields
   * the caller's autoColor. Otherwise the text is parsed as hex RGB, e.g. "FF0000" becomes
   * 0xFF0000, opaque red; non-hex text makes Integer.parseInt throw NumberFormatException.
   */
  public static Color evaluateColor(XPathHelper xPathHelper, String xPath, Color autoColor) {
    String docxColorStr = xPathHelper.evaluateString(xPath);
    if (docxColorStr.isEmpty()) {
      return null;
    }
    if (Objects.equals(docxColorStr, "auto")) {
      return autoColor;
    }
    int rgb = Integer.parseInt(docxColorStr, 16);
    return new Color(rgb);
  }

  /**
   * Dark variants are derived with Color.darker() rather than fixed RGB values. Both an empty
   * value and "none" mean no highlight.
   */
  public static Color evaluateHighlight(XPathHelper xPathHelper, String xPath) throws TonicMigrationException {
    String docxHighlightStr = xPathHelper.evaluateString(xPath);
    switch (docxHighlightStr) {
      case "darkMagenta":
        return Color.MAGENTA.darker();
      case "":
      case "none":
        return null;
      case "darkYellow":
        return Color.YELLOW.darker();
      case "yellow":
        return Color.YELLOW;
      case "darkGreen":
        return Color.GREEN.darker();
      case "green":
        return Color.GREEN;
      case "black":
        return Color.BLACK;
      case "lightGray":
        return Color.LIGHT_GRAY;
      case "darkGray":
        return Color.DARK_GRAY;
      case "cyan":
        return Color.CYAN;
      case "darkCyan":
        return Color.CYAN.darker();
      case "darkBlue":
        return Color.BLUE.darker();
      case "blue":
        return Color.BLUE;
      case "magenta":
        return Color.MAGENTA;
      case "white":
        return Color.WHITE;
      case "red":
        return Color.RED;
      case "darkRed":
        return Color.RED.darker();
      default: {
        throw new TonicMigrationException(String.format("Unknown hightlight color '%s'.", docxHighlightStr));
      }
    }
  }

  /**
   * Returns the table width in pt.
   */
  public static double evaluateTableWidthPt(XPathHelper xPathHelper, String xPath) throws TonicMigrationException {
    // NaN tells the caller that no width is set (no width element, or an automatic width).
    if (xPathHelper.evaluateElement(xPath) == null) {
      return Double.NaN;
    }
    // A missing w:type is read as dxa. dxa is twentieths of a point, so 1440 gives 72pt. "auto"
    // gives NaN, the same as no width element.
    String widthType = xPathHelper.evaluateString(xPath + "/@w:type", "dxa");
    switch (widthType) {
      case "auto":
        return Double.NaN;

      case "pct":
        throw new TonicMigrationException("Table width in percent is not implemented yet.");

      case "dxa":
        return xPathHelper.evaluateDouble(xPath + "/@w:w") * 0.05;

      case "nil":
        // "nil" means an explicit zero width, unlike the NaN of an unset width.
        return 0;

      default: {
        throw new TonicMigrationException(String.format("Unsupported table width type: %s", widthType));
      }
    }
  }
}
