package de.dorrevia.mtext.editor.model.graf;

/**
 * Vertical text support point definition 
 *  
 */
public class TSPVertical extends TSPBase {
 
    // call the base class constructor
    private TSPVertical(final int id) {
        // The constructor is private, so the three constants below are the only instances. Their
        // ids 1 to 3 use the low two bits, separate from the horizontal ids 0x4, 0x8 and 0xC.
        super(id);
    }
    
    /**
     * Text support point upper, Id like in source, 0x0001
     */
    public static final int TSP_VERT_UPPER_ID = 0x0001;

    /**
     * Text support point center, Id like in source, 0x0002
     */
    public static final int TSP_VERT_CENTER_ID = 0x0002;

    /**
     * Text support point lower, Id like in source, 0x0003
     */
    public static final int TSP_VERT_LOWER_ID = 0x0003;


    /**
     * TSP vertical upper, id like in source, name U
     */
    public static final TSPVertical TSP_VERT_UPPER = new TSPVertical(TSP_VERT_UPPER_ID);

    /**
     * TSP vertical middle, id like in source, name C
     */
    public static final TSPVertical TSP_VERT_CENTER = new TSPVertical(TSP_VERT_CENTER_ID);
    
    /**
     * TSP vertical down, id like in source, name L
     */
    public static final TSPVertical TSP_VERT_LOWER = new TSPVertical(TSP_VERT_LOWER_ID);


    /**
     * Returns the vertical TSP by it's mtext string
      * @param val the mtext code, either 'U', 'C' or 'L'
     * @return the vertical tsp as defined by it's mtext string, lower if unknown.
     */
    public static TSPVertical getByCode(char val) {
        // 'L' means lower here but left in TSPHorizontal. An unknown code defaults to lower,
        // whereas the horizontal default is left.
        switch(val) {
        case 'U':
            return TSP_VERT_UPPER;
        case 'C':
            return TSP_VERT_CENTER;
        case 'L':
            return TSP_VERT_LOWER;
        }
        return TSP_VERT_LOWER;
    }

    /**
     * Returns the text support point in it's M3Text format
     * @return the text support point in it's M3Text format
     */
    public String toMTextString() {
        // This is the inverse of getByCode for the three instances.
        switch(getId()) {
        case TSP_VERT_UPPER_ID:
            return "U";
        case TSP_VERT_CENTER_ID:
            return "C";
        case TSP_VERT_LOWER_ID:
            return "L";        
        }
        // Each of the three instances matches a case, so this throw is not reached for them.
        throw new IllegalArgumentException();
    }

}
