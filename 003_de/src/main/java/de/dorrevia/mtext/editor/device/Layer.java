/*
 * Value type pairing a layer name with a z value. Five predefined layers run from UNKNOWN (-1)
 * through BACKGROUND, IMAGES and TEXT to BARCODES (3). The constructor is public, so further
 * layers can be created, and a layer's identity is decided by its z value alone.
 */
package de.dorrevia.mtext.editor.device;

/**
 * Represents a layer with a name and a z value, to which an object located
 * on the screen can be assigned.
 */
public class Layer
{
    public static final String NAME_UNKNOWN = "Unknown";
    public static final String NAME_BACKGROUND = "Background";
    public static final String NAME_IMAGES = "Images";
    public static final String NAME_TEXT = "Text";
    public static final String NAME_BARCODES = "Barcodes";
    
    private static final int ZVAL_UNKNOWN = -1;
    private static final int ZVAL_BACKGROUND = 0;
    private static final int ZVAL_IMAGES = 1;
    private static final int ZVAL_TEXT = 2;
    private static final int ZVAL_BARCODES = 3;
    
    /**
     * Matches the z value of BARCODES, the highest predefined layer.
     */
    public static final int ZVAL_MAX = 3;
    
    private final int mZValue;
    private final String mName;


    public Layer(int zValue, String layerName)
    {
        mZValue = zValue;
        mName = layerName;
    }
    
    public static final Layer UNKNOWN = new Layer(ZVAL_UNKNOWN, NAME_UNKNOWN);
    public static final Layer BACKGROUND = new Layer(ZVAL_BACKGROUND, NAME_BACKGROUND);
    public static final Layer IMAGES = new Layer(ZVAL_IMAGES, NAME_IMAGES);
    public static final Layer TEXT = new Layer(ZVAL_TEXT, NAME_TEXT);
    public static final Layer BARCODES = new Layer(ZVAL_BARCODES, NAME_BARCODES);

    public String getName()
    {
        return mName;
    }

    public int getZValue()
    {
        return mZValue;
    }

    /**
     * Uses only the z value, matching equals; for example, TEXT hashes to 31 * 1 + 2 = 33.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mZValue;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Layer other = (Layer)obj;
        // The name is ignored here, so new Layer(2, "Other") equals TEXT.
        if (mZValue != other.mZValue)
        {
            return false;
        }
        return true;
    }
}
