/*
 * Named drawing layer ordered by a z value, with predefined layers from background (0) up to
 * barcodes (3) and an unknown layer at -1. The constructor is public, and equality and hashing use
 * only the z value. A custom layer with z 2 and any name therefore equals TEXT.
 */
package de.dorrevia.mtext.editor.device;

/** hierarchical ordered layer for displaying document */
public class Layer {
	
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
	 * Highest z among the predefined layers. Counting from ZVAL_BACKGROUND, this gives four real
	 * layers, 0 to 3.
	 */
	public static final int ZVAL_MAX = ZVAL_BARCODES;
	
	private final int mZValue;
	private final String mName;
	
	public Layer(int zValue, String name) {
		this.mZValue = zValue;
		this.mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getZValue() {
		return mZValue;
	}

	public static final Layer UNKNOWN = new Layer(ZVAL_UNKNOWN, NAME_UNKNOWN);
	public static final Layer BACKGROUND = new Layer(ZVAL_BACKGROUND, NAME_BACKGROUND);
	public static final Layer IMAGES = new Layer(ZVAL_IMAGES, NAME_IMAGES);
	public static final Layer TEXT = new Layer(ZVAL_TEXT, NAME_TEXT);
	public static final Layer BARCODES = new Layer(ZVAL_BARCODES, NAME_BARCODES);

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mZValue;
		return result;
	}

	/**
	 * The name is ignored, and subclasses never equal a plain Layer because the classes must match
	 * exactly.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Layer other = (Layer) obj;
		if (mZValue != other.mZValue)
			return false;
		return true;
	}
}
