package de.dorrevia.mtext.editor.model.graf;

/**
 * A rectangular symbol graf object of a given symbol type.
 */
public class Symbol extends Rectangle {

    /**
     * The symbol type of this symbol grafic object
     */
    private final SymbolType mSymbolType;

    /**
     * Offset for drawing the "shade" of the symbols (Twips). Currently,
     * this is hard-coded.
     */
    private final static int SHADE_OFFSET = 100;

    
    /**
     * Constructor of the symbol object
     * @param x1 the first x coordinate
     * @param y1 the first y coordinate
     * @param x2 the second x coordinate
     * @param y2 the second y coordinate
     * @param symType the symbol type
     * @param attrs the graf object's attributes
     */
    public Symbol(final int x1
            , final int y1
            , final int x2
            , final int y2
            , final SymbolType symType
            , final PaintAttributes attrs) {
        super(x1, y1, x2, y2, attrs);
        mSymbolType = symType;
        // This must run after mSymbolType is assigned, because extendBoundingBox switches on its
        // id.
        extendBoundingBox();
    }
    
    // enlarges the bounding box by the shade or list decoration of the symbol type
    private void extendBoundingBox() {
        int xx2 = x2();
        int yy2 = y2();
        switch (mSymbolType.getId()) {
        // BOXN returns early, so its bounding box stays exactly the rectangle.
        case SymbolType.SYMTYP_BOXN_ID :
            return;
        // BOXS and BOXD grow the box right and down by SHADE_OFFSET. For example, x2=1000 and
        // y2=500 extend it to (1100, 600).
        case SymbolType.SYMTYP_BOXS_ID :
        case SymbolType.SYMTYP_BOXD_ID :
            xx2 += SHADE_OFFSET;
            yy2 += SHADE_OFFSET;
            break;
        // LIST grows the box only downward, by one sixth of the width. For example, width 600 adds
        // 100 to y2.
        case SymbolType.SYMTYP_LIST_ID :
            yy2 += width()/6;
            break;
        // NONE and unknown ids union with the unchanged (x2, y2).
        default :
            break;
        }
        // The inherited mBoundingBox is replaced by the union. x1() to y2() still return the
        // unextended rectangle.
        mBoundingBox = mBoundingBox.getUnion(new Geometry.Vector2Dint(xx2, yy2));
    }

    /**
     * Returns the symbol's type
     * @return the symbol's type
     */
    public SymbolType getSymbolType() {
        return mSymbolType;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
     */
    public GrafObjectType getType() {
        return GrafObjectType.SYMBOL;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getTransformed(Geometry.Matrix2DHfloat)
     */
    public GrafObject getTransformed(final Geometry.Matrix2DHfloat matrix) {
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            return this;
        }
        // The new Symbol runs extendBoundingBox again from the transformed corners, so the shade
        // offset itself is not scaled.
        final Geometry.Vector2Dint newMin = Geometry.vectorTransform(getMin(), matrix);
        final Geometry.Vector2Dint newMax = Geometry.vectorTransform(getMax(), matrix);
        final Symbol result = new Symbol(
                newMin.x()
                , newMin.y()
                , newMax.x()
                , newMax.y()
                , mSymbolType
                , getPaintAttributes());
        return result;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObject#getModifiedAttributes(de.dorrevia.mtext.editor.model.graf.PaintAttributes)
     */
    public AttributedGrafObject getModifiedAttributes(PaintAttributes attributes) {
        // This passes the rectangle corners, not the bounding box, so the extension is applied
        // only once.
        return new Symbol(x1(), y1(), x2(), y2(), getSymbolType(), attributes);
    }
}
