/*
 * Converts fonts in both directions between AWT Font and the device-level DialogFont and memoizes
 * each result. The shared CACHE instance is the only one, because the constructor is private. Each
 * direction has its own HashMap, so converting a font one way does not fill the reverse map. Null
 * input yields null and is never cached.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogFont;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Hashtable;

class SwingFontCache {

    static final SwingFontCache CACHE = new SwingFontCache();

    HashMap mDeviceToSwing = new HashMap();
    HashMap mSwingToDevice = new HashMap();
 
    private SwingFontCache() {
    }

    DialogFont swingToDevice( Font font ) {
        DialogFont result;
        if ( font == null )
            result = null;
        else {
            result = (DialogFont) mSwingToDevice.get(font);
            if ( result == null ) {
                // Style bits: 1 for bold and 2 for italic, so a bold italic font gives 3.
                int attr = 0;
                if (font.isBold())
                    attr |= 1; // bold
                if (font.isItalic())
                    attr |= 2; // italic
                result = new DialogFont(font.getName(), font.getFamily(), font.getSize(), attr);
                mSwingToDevice.put(font, result);
            }
        }
        return result;
    }

    /**
     * An identity transform, placed in every built font's attributes, so the fonts carry no
     * scaling or rotation.
     */
    private static final TransformAttribute IDENT_TX_ATTRIBUTE = new TransformAttribute( new AffineTransform());

    Font deviceToSwing( DialogFont font ) {
        Font result;
        if ( font == null )
            result = null;
        else {
            result = (Font) mDeviceToSwing.get(font);
            if ( result == null ) {
                // The underline attribute is added only when set, so non-underlined fonts leave it
                // absent rather than explicitly off.
                Hashtable fontAttrs = new Hashtable(6, 0.9f);
                fontAttrs.put(TextAttribute.TRANSFORM, IDENT_TX_ATTRIBUTE     );
                fontAttrs.put(TextAttribute.FAMILY,    font.getFontFamily()   );
                fontAttrs.put(TextAttribute.SIZE,      (float) font.getPointSize() );
                fontAttrs.put(TextAttribute.WEIGHT,    font.isBold()         ? TextAttribute.WEIGHT_BOLD    : TextAttribute.WEIGHT_REGULAR);
                fontAttrs.put(TextAttribute.POSTURE,   font.isItalic()       ? TextAttribute.POSTURE_OBLIQUE: TextAttribute.POSTURE_REGULAR);
                if ( font.isUnderlined())
                    fontAttrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                result = new Font(fontAttrs);
                mDeviceToSwing.put(font, result);
            }
        }
        return result;
    }
}
