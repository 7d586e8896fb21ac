package de.dorrevia.mtext.editor.model.graf;

/**
 * This class describes the attribute set for a text graf object.
 *  
 */
public class TextAttributes {
    
    /**
     * The x/y position and the size of the text's bounding rect, and the rotation
     */
    private final Geometry.Vector2Dint mPos;
    private final Geometry.Vector2Dint mSize;
    private final int mRotation;
    
    /**
     * The gap in between two characters
     */
    private final int mCharacterSpacing;

    /**
     * Constructor of the TextAttributes class
     */
    public TextAttributes(final int x, final int y, final int w, final int h, final int angle, final int characterSpacing) {
        // All fields are final and set only here; changes go through getModified, which returns a
        // new object.
        mPos = new Geometry.Vector2Dint(x, y);
        mSize = new Geometry.Vector2Dint(w, h);
        mRotation = angle;
        mCharacterSpacing = characterSpacing;
    }
    
    /**
     * Returns the box's height
     * @return the box's height
     */
    public int getHeight() {
        return mSize.y();
    }
    
    /**
     * Returns the box's width 
     * @return the box's width
     */
    public int getWidth() {
        return mSize.x();
    }

    /**
     * Returns the box's size
     * @return the box's size
     */
    public Geometry.Vector2Dint getSize() {
        return mSize;
    }

    /**
     * Returns the text box's position
     */
    public Geometry.Vector2Dint getPosition() {
        return mPos;
    }

    /**
     * Returns the box's rotation
     * @return the box's rotation
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * Returns the spacing
     * @return the spacing
     */
    public int getCharacterSpacing() {
        return mCharacterSpacing;
    }

    /**
     * Return a new TextAttributes object with the given values set.
     * @param x the optional x position, may be null
     * @param y the optional y position, may be null
     * @param w the optional width, may be null
     * @param h the optional height, may be null
     * @param angle the optional angle, may be null
     * @param characterSpacing the optional character spacing, may be null
     * @return a new TextAttributes object with the given values set.
     * Those parameter which are null are kept from the source object.
     */
    
    public TextAttributes getModified(Integer x, Integer y, Integer w, Integer h, Integer angle, Integer characterSpacing) {
        // A null argument keeps the current value and a non-null one replaces it. For example,
        // getModified(null, 50, null, null, null, null) on position (10, 20) gives (10, 50).
        final int lx = (x == null) ? getPosition().x() : x.intValue();
        final int ly = (y == null) ? getPosition().y() : y.intValue();
        final int lw = (w == null) ? getWidth() : w.intValue();
        final int lh = (h == null) ? getHeight() : h.intValue();
        final int langle = (angle == null) ? getRotation() : angle.intValue();        
        final int spacing = (characterSpacing == null) ? getCharacterSpacing() : characterSpacing.intValue();
        // This goes through newInstance rather than the constructor, so a subclass that overrides
        // it gets its own type back.
        return newInstance(lx, ly, lw, lh, langle, spacing);
    }

    /**
     * Subclasses override this so that getModified keeps their type. The base version always
     * builds a plain TextAttributes.
     */
    protected TextAttributes newInstance(int x, int y, int w, int h, int angle, int characterSpacing) {
        return new TextAttributes(x, y, w, h, angle, characterSpacing);
    }
}
