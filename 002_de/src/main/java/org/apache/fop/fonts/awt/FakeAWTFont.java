package org.apache.fop.fonts.awt;

import java.awt.Font;

import org.apache.fop.fonts.FontTriplet;

/*
 * A type of the modified FOP build that this program was made with (written here from its callers
 * in 002_de; its place is stubs/fop): an AWT font that stands for a FOP font. Its name is the FOP
 * internal font key, and it carries the font triplet the painters look the FOP font up with.
 */
public class FakeAWTFont extends Font implements FontWithTriplet {

    private static final long serialVersionUID = 1L;

    private final FontTriplet mTriplet;

    /**
     * @param internalKey the FOP internal font key (e.g. "F1"), used as the font name
     * @param triplet the font triplet
     */
    public FakeAWTFont(String internalKey, FontTriplet triplet) {
        this(internalKey, triplet, Font.PLAIN, 1);
    }

    private FakeAWTFont(String internalKey, FontTriplet triplet, int style, float size) {
        super(internalKey, style, Math.round(size));
        this.pointSize = size;
        mTriplet = triplet;
    }

    public FontTriplet getFontTriplet() {
        return mTriplet;
    }

    @Override
    public Font deriveFont(float size) {
        return new FakeAWTFont(getName(), mTriplet, getStyle(), size);
    }

    @Override
    public Font deriveFont(int style, float size) {
        return new FakeAWTFont(getName(), mTriplet, style, size);
    }
}
