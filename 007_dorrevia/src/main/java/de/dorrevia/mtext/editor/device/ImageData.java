package de.dorrevia.mtext.editor.device;

/**
 * The type constants are plain values, not flags: TYPE_FORM 0x3 equals TYPE_BITMAP | TYPE_VECTOR,
 * so compare them with ==.
 */
public abstract class ImageData {

    /** bitmap image */
    public static final int TYPE_BITMAP = 0x1;

    /** vector image */
    public static final int TYPE_VECTOR = 0x2;

    /** form image */
    public static final int TYPE_FORM = 0x3;

    /** @return the type of this imagedata */
    public abstract int getImageDataType();

    /** @return image height */
    public abstract int getHeight();

    /** @return image width */
    public abstract int getWidth();
}
