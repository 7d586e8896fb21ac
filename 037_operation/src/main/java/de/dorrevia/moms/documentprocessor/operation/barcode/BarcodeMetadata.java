/*
 * Mutable, serializable bean of barcode rendering settings, with each field starting at its
 * default value. The wrapper fields that start as null let a caller tell an unset value from a
 * given one, while the primitive fields always hold a number or flag. The copy constructor, which
 * clone() calls, copies each field one by one, and toString() lists each field. A new field must
 * therefore be added to both, as well as given accessors.
 */
package de.dorrevia.moms.documentprocessor.operation.barcode;

import java.io.Serializable;

/**
 * This is a bean that represent all the metadata for the barcodes, with their default values.
 */
public class BarcodeMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean invertColors = false;

	private String codeType = null;

	private Boolean continuation = null;

	private Integer dataColumns = null;

	private Integer dataLines = null;

	private int encoding = 0;

	private int errorLevel = 0;

	/**
	 * These are the only primitive fields with non-zero defaults: resolution starts at 75 and
	 * codeSize at 3. The setters accept any int without a range check.
	 */
	private int resolution = 75;

	private int codeSize = 3;

	private Integer tileSizeX = null;

	private Integer tileSizeY = null;

	private Integer width = null;

	private Integer height = null;

	/**
	 * These Integer fields start non-null: textPosition at 0 and textFontSize (below) at 8. They
	 * become null only through an explicit setter call with null.
	 */
	private Integer textPosition = 0;

	private String textFont = null;

	private Integer textFontSize = 8;

	/**
	 * No initializer, so it starts false by Java's field default.
	 */
	private boolean mTransparent;

	/**
	 * Default constructor
	 */
	public BarcodeMetadata() {

	}

	/**
	 * Copy constructor that clones all attributes of the given metadata.
	 * 
	 * @param metadata
	 */
	public BarcodeMetadata(BarcodeMetadata metadata) {
		// The copy is shallow: the String and boxed fields share references with the source. This
		// does no harm because String, Integer and Boolean are immutable.
		super();
		this.invertColors = metadata.invertColors;
		this.codeType = metadata.codeType;
		this.continuation = metadata.continuation;
		this.dataColumns = metadata.dataColumns;
		this.dataLines = metadata.dataLines;
		this.encoding = metadata.encoding;
		this.errorLevel = metadata.errorLevel;
		this.resolution = metadata.resolution;
		this.codeSize = metadata.codeSize;
		this.tileSizeX = metadata.tileSizeX;
		this.tileSizeY = metadata.tileSizeY;
		this.width = metadata.width;
		this.height = metadata.height;
		this.textPosition = metadata.textPosition;
		this.textFont = metadata.textFont;
		this.textFontSize = metadata.textFontSize;
		// mTransparent is copied too, so a clone keeps the transparency flag.
		this.mTransparent = metadata.mTransparent;
	}

	public boolean isInvertColors() {
		return invertColors;
	}

	public void setInvertColors(boolean invertColors) {
		this.invertColors = invertColors;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public Boolean getContinuation() {
		return continuation;
	}

	public void setContinuation(Boolean continuation) {
		this.continuation = continuation;
	}

	public Integer getDataColumns() {
		return dataColumns;
	}

	public void setDataColumns(Integer dataColumns) {
		this.dataColumns = dataColumns;
	}

	public Integer getDataLines() {
		return dataLines;
	}

	public void setDataLines(Integer dataLines) {
		this.dataLines = dataLines;
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getCodeSize() {
		return codeSize;
	}

	public void setCodeSize(int codeSize) {
		this.codeSize = codeSize;
	}

	public Integer getTileSizeX() {
		return tileSizeX;
	}

	public void setTileSizeX(Integer tileSizeX) {
		this.tileSizeX = tileSizeX;
	}

	public Integer getTileSizeY() {
		return tileSizeY;
	}

	public void setTileSizeY(Integer tileSizeY) {
		this.tileSizeY = tileSizeY;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	@Override
	public BarcodeMetadata clone() {
		// Delegates to the copy constructor, so the copy never throws CloneNotSupportedException
		// and needs no Cloneable.
		return new BarcodeMetadata(this);
	}

	public Integer getTextPosition() {
		return textPosition;
	}

	public void setTextPosition(Integer textPosition) {
		this.textPosition = textPosition;
	}

	public String getTextFont() {
		return textFont;
	}

	public void setTextFont(String textFont) {
		this.textFont = textFont;
	}

	public Integer getTextFontSize() {
		return textFontSize;
	}

	public void setTextFontSize(Integer textFontSize) {
		this.textFontSize = textFontSize;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Appends every field in declaration order. Null values print as the text null, and
		// mTransparent is labelled transparent.
		builder.append("BarcodeMetadata [invertColors=").append(invertColors).append(", codeType=").append(codeType).append(", continuation=").append(continuation)
				.append(", dataColumns=").append(dataColumns).append(", dataLines=").append(dataLines).append(", encoding=").append(encoding).append(", errorLevel=")
				.append(errorLevel).append(", resolution=").append(resolution).append(", codeSize=").append(codeSize).append(", tileSizeX=").append(tileSizeX)
				.append(", tileSizeY=").append(tileSizeY).append(", width=").append(width).append(", height=").append(height).append(", textPosition=")
				.append(textPosition).append(", textFont=").append(textFont).append(", textFontSize=").append(textFontSize).append(", transparent=")
				.append(mTransparent).append("]");
		return builder.toString();
	}

	/**
	 * @param transparent
	 */
	public void setTransparent(boolean transparent) {
		this.mTransparent = transparent;
	}

	/**
	 * @return the transparent
	 */
	public boolean isTransparent() {
		return mTransparent;
	}

}
