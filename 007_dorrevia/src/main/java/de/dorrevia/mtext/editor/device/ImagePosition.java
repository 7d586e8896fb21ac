/*
 * Fixed set of four ways to place an image in its frame, with ids 0 to 3. Instances compare equal
 * by id alone. toMTextString writes the bare name, such as "TILED", while toString adds a
 * descriptive prefix.
 */
package de.dorrevia.mtext.editor.device;

/** Enum type for determination of image position/size within object frame */
public class ImagePosition {
    
    /** unique id of image position */
    private final int mIdent;
    
    /** description for mtext xml */
    private final String mName;

    /**
     * Private, so the four constants below are the only instances. Their ids double as hash codes.
     */
    private ImagePosition(int id, String name) {
        this.mIdent = id;
        this.mName = name;
    }

    public int getIdent() {
        return this.mIdent;
    }

    public int hashCode() {
        return mIdent;
    }

    public boolean equals(Object o) {
        if (o instanceof ImagePosition) {
            return ((ImagePosition) o).mIdent == this.mIdent;
        }
        else {
            return false;
        }
    }
    
    public String toString() {
        return "Image position " + mName;
    }
    
    public String toMTextString() {
        return mName;
    }
 
    public static final int TOPLEFT_ID = 0;
    public static final ImagePosition TOPLEFT = new ImagePosition(TOPLEFT_ID, "TOPLEFT");
 
    public static final int TILED_ID = 1;
    public static final ImagePosition TILED = new ImagePosition(TILED_ID, "TILED");

    public static final int STRETCHED_ID = 2;
    public static final ImagePosition STRETCHED = new ImagePosition(STRETCHED_ID, "STRETCHED");

    public static final int CENTERED_ID = 3;
    public static final ImagePosition CENTERED = new ImagePosition(CENTERED_ID, "CENTERED");
}
