package de.dorrevia.mtext.editor.model.graf;

/**
 * Horizontal text support point definition 
 *
 */
public class TSPHorizontal extends TSPBase {
 
    // call the base class constructor
    private TSPHorizontal(final int id) {
        // The constructor is private, so the three constants below are the only instances.
        super(id);
    }
    
    /**
     * Text support point left, Id like in source 0x0004
     */
    public static final int TSP_HORIZ_LEFT_ID = 0x0004;

    /**
     * Text support point middle, Id like in source 0x0008
     */
    public static final int TSP_HORIZ_MIDDLE_ID = 0x0008;

    /**
     * Text support point right, Id like in source, 0x000C
     */
    public static final int TSP_HORIZ_RIGHT_ID = 0x000C;


    /** 
     * TSP horizontal left, id like in source, name L
     */
    public static final TSPHorizontal TSP_HORIZ_LEFT = new TSPHorizontal(TSP_HORIZ_LEFT_ID);

    /**
     * TSP horizontal middle, id like in source, name C
     */
    public static final TSPHorizontal TSP_HORIZ_MIDDLE = new TSPHorizontal(TSP_HORIZ_MIDDLE_ID);
    
    /**
     * TSP horizontal right, id like in source, name R
     */
    public static final TSPHorizontal TSP_HORIZ_RIGHT = new TSPHorizontal(TSP_HORIZ_RIGHT_ID);


    /**
     * Returns the horizontal TSP by it's mtext string
      * @param val the mtext code, either 'L', 'C' or 'R'
     * @return the horizontal tsp as defined by it's mtext string, left if unknown.
     */
    public static TSPHorizontal getByCode(char val) {
        // The code matches only the exact uppercase characters; anything else, lowercase included,
        // falls back to left.
        switch(val) {
        case 'L':
            return TSP_HORIZ_LEFT;
        case 'C':
            return TSP_HORIZ_MIDDLE;
        case 'R':
            return TSP_HORIZ_RIGHT;
        }
        return TSP_HORIZ_LEFT;
    }

    /**
     * Returns the text support point in it's M3Text format
     * @return the text support point in it's M3Text format
     */
    public String toMTextString() {
        // This is the inverse of getByCode. Note that 'C' here means middle.
        switch(getId()) {
        case TSP_HORIZ_LEFT_ID:
            return "L";
        case TSP_HORIZ_MIDDLE_ID:
            return "C";
        case TSP_HORIZ_RIGHT_ID:
            return "R";        
        }
        // Each of the three instances matches a case, so this throw is not reached for them.
        throw new IllegalArgumentException();
    }

}
