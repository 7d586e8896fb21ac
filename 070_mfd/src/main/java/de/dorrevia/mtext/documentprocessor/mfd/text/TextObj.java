/*
 * Wraps a TextOperation so it can pass through FOP as an image object. toSAX writes it as
 * textoperation XML through TextOperationSerializer. getBounds measures it with a new TextPainter
 * built from the given fonts. The operation is stored by reference, so later changes to it appear
 * in both results.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.render.AlignedImageObject;

import java.awt.Rectangle;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TextObj implements XMLizable, AlignedImageObject {
    private final TextOperation mOperation;

    public TextObj(TextOperation operation) {
        mOperation = operation;
    }

    public TextOperation getOperation() {
        return mOperation;
    }

    @Override
    public void toSAX(final ContentHandler handler) throws SAXException {
        new TextOperationSerializer().serialize(handler, this);
    }

    @Override
    public Rectangle getBounds(FontManager fontManager, FontInfo bitmapFontInfo) {
        TextPainter painter = new TextPainter(mOperation, fontManager, bitmapFontInfo);
        return painter.calculateRotatedShiftedAlignedBounds();
    }
}
