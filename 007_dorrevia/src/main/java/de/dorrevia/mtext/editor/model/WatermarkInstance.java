/*
 * A protected document section that shows one watermark at a document position, taking its top and
 * left offsets from the shared Watermark definition. It reports no parent element and does nothing
 * when asked to join with a sibling.
 */
package de.dorrevia.mtext.editor.model;

public class WatermarkInstance extends DocumentSection {

    private final Watermark mDefinition;
    private int mPosition;

    WatermarkInstance(Document document, DocumentSection parent, FontData font, int position, Watermark definition) {
        super(document, parent, font);
        mDefinition = definition;
        mPosition = position;
        
    }
    
    public ElementType getType() {
        return ElementType.WATERMARK_INSTANCE;
    }
    
    /* default */ int getPosition() {
        return mPosition;
    }
    
    public int getStartOffset() {
        return mPosition;
    }

    public AbstractDocumentElement getParentElement() {
        return null;
    }

    public boolean isProtected() {
        return true;
    }

    public int getTop() {
        return mDefinition.getTop();
    }

    public int getLeft() {
        return mDefinition.getLeft();
    }
    
    /**
     * Returns this same instance rather than a new one, after setting its position to documentPos,
     * so every holder of the instance sees the new offset.
     */
    public WatermarkInstance createCopy(int documentPos) {
        WatermarkInstance copy = null;
        
        copy = this;
        
        copy.mPosition = documentPos;
        return copy;
    }

    /* default */ int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
        // nothing
        return 0;
    }

    /**
     * Get the related watermark definition.
     * @return The definition.
     */
    public Watermark getDefinition() {
        return mDefinition;
    }
    
    public boolean isFromHeaderOrFooterOrWatermark() {
        return true;
    }
}
