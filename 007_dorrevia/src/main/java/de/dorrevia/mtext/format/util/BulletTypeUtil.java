package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.ResolvedParagraphProperties;

/**
 * Static utility class to provide methods dealing with bullet types.
 */
public class BulletTypeUtil {

  /**
   * A bullet list has a marker name (either an mtext or an html bullet name), a flag
   * indicating if the list is ordered, plus an optional start value used for ordered
   * lists to define the start value of the numbering.
   */
  public static class BulletList {

    /** the bullet name (either mtext or html) */
    String mMarkerName;

    /** flag indicating, if the list is ordered */
    boolean mOrdered;

    /** the start value for an ordered list */
    Integer mStartValue;

    /**
     * Create a new instance.
     *
     * @param markerName The mtext or html bullet name
     * @param ordered true, if ordered false otherwise
     * @param startValue Start value
     */
    public BulletList(String markerName, boolean ordered, Integer startValue) {
      mMarkerName = markerName;
      mOrdered = ordered;
      mStartValue = startValue;
    }

    /**
     * Create a new instance.
     *
     * @param markerName The mtext or html bullet name
     * @param ordered true, if ordered false otherwise
     */
    public BulletList(String markerName, boolean ordered) {
      // A null start value leaves the numbering start unset.
      this(markerName, ordered, null);
    }

    /**
     * @return the markerName
     */
    public String getMarkerName() {
      return mMarkerName;
    }

    /**
     * @return the ordered
     */
    public boolean isOrdered() {
      return mOrdered;
    }

    /**
     * @return the startValue
     */
    public Integer getStartValue() {
      return mStartValue;
    }

  }

  /**
   * Maps the paragraph's bullet type to its mtext marker name. Idents outside 1 to 7 leave the
   * result null, and only 2 to 6 produce an ordered list. The bullet type must not be null, as
   * getIdent is called on it directly.
   */
  public static BulletList getMTextForm(ResolvedParagraphProperties parProps) {
    BulletList result = null;
    BulletType bullet = parProps.getBulletType();

    switch (bullet.getIdent()) {
      case 1 : // asterisk
        result = new BulletList("Asterisk", false);
        break;
      case 2: // numbered bullet types
      case 3:
      case 4:
      case 5:
      case 6: {
        // Passed through as returned, so the list may carry a null start value.
        Integer startValue = parProps.getBulletNumberValue();
        result = new BulletList(bullet.getName(), true, startValue);
        break;
      }
      case 7 : { // graphics bullet
        GraphicsBulletData gbd = parProps.getBulletGraphicsData();
        // The graphics type's own name becomes the marker name, not a fixed name.
        result = new BulletList(gbd.getType().getName(), false);
        break;
      }
    }

    return result;
  }

  /**
   * Retrieve the html bullet type for a given mtext bullet type.
   *
   * @param mtextBulletName The mtext bullet name
   *
   * @return The bullet name recognized by html
   */
  public static BulletList getHtmlForm(String mtextBulletName) {
    BulletList result = null;

    // Switching on a String throws NullPointerException for a null name.
    switch (mtextBulletName) {
      // "None" yields null, meaning no list marker at all.
      case "None" : /* null */ break;
      case "Circle" : result = new BulletList("circle", false); break;
      case "Box":
      case "BoxShadeSmall":
      case "BoxShadeLarge" : result = new BulletList("square", false); break;
      case "Number":
      case "Multilevel" : result = new BulletList("1", true); break;
      case "Letter" : result = new BulletList("a", true); break;
      case "CapitalLetter" : result = new BulletList("A", true); break;
      case "Roman" : result = new BulletList("I", true); break;
      case "RomanLow" : result = new BulletList("i", true); break;
      // Any other name, including unknown ones, falls back to an unordered "disc" list.
      default:  // Underscore, Asterisk, Check, Custom, Graphics
        result = new BulletList("disc", false);
    }

    return result;
  }

}
