/*
 * Turns a paragraph's bullet settings into a BulletList, which holds a marker name, whether the
 * list is ordered, and an optional start number. getMTextForm builds one from the bullet type of
 * resolved paragraph properties, and getHtmlForm maps such a bullet name to an HTML list style.
 */
package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.ResolvedParagraphProperties;

/**
 * A class to convert number information from (M/TEXT) BulletType into HTML form
 */
public class BulletTypeUtil {

    /**
     * mStartValue stays null when the two-argument constructor is used, so unordered lists and the
     * HTML forms carry no start number.
     */
    public static class BulletList {
        String mMarkerName;
        boolean mOrdered;
        Integer mStartValue;

        public BulletList(String markerName, boolean ordered, Integer startValue) {
            mMarkerName = markerName;
            mOrdered = ordered;
            mStartValue = startValue;
        }

        public BulletList(String markerName, boolean ordered) {
            this(markerName, ordered, null);
        }

        public String getMarkerName() {
            return mMarkerName;
        }

        public boolean isOrdered() {
            return mOrdered;
        }

        public Integer getStartValue() {
            return mStartValue;
        }
    }

    /**
     * The result depends on the bullet ident: 1 gives an unordered "Asterisk", 7 uses the graphics
     * bullet's type name, 2 to 6 give an ordered list named after the bullet type with the
     * paragraph's number value as the start, and any other ident returns null.
     */
    public static BulletList getMTextForm(ResolvedParagraphProperties parProps) {
        BulletList result = null;

        BulletType bullet = parProps.getBulletType();
        switch (bullet.getIdent()) {
        case 1: {
            result = new BulletList("Asterisk", false);
            break;
        }
        case 7: { // Graphic
            GraphicsBulletData gbd = parProps.getBulletGraphicsData();
            result = new BulletList(gbd.getType().getName(), false);
            break;
        }

        // numbered bullet types
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        {
            Integer startValue = parProps.getBulletNumberValue();
            result = new BulletList(bullet.getName(), true, startValue);
            break;
        }

        default:
            break;
        }

        return result;
    }

    /**
     * A switch on a String throws NullPointerException for a null name, and "None" returns null.
     */
    public static BulletList getHtmlForm(String mtextBulletName) {
        BulletList result = null;

        switch (mtextBulletName) {
        case "None": {
            // no list style
            break;
        }
        // Ordered names map to the HTML ol type letters: "1", "I", "i", "A" and "a".
        case "Number":
        case "Multilevel": {
            result = new BulletList("1", true);
            break;
        }
        case "Roman": {
            result = new BulletList("I", true);
            break;
        }
        case "RomanLow": {
            result = new BulletList("i", true);
            break;
        }
        case "CapitalLetter": {
            result = new BulletList("A", true);
            break;
        }
        case "Letter": {
            result = new BulletList("a", true);
            break;
        }

        // Symbol
        case "Circle": {
            result = new BulletList("circle", false);
            break;
        }
        case "Box":
        case "BoxShadeSmall":
        case "BoxShadeLarge":
            result = new BulletList("square", false);
            break;
        // Any unrecognised name, for example "Asterisk", falls back to an unordered "disc".
        default:
            result = new BulletList("disc", false);
            break;
        }

        return result;
    }
}
