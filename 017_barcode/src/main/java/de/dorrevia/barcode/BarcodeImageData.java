package de.dorrevia.barcode;

/**
 * Daten eines Barcodes als Image
 */
public class BarcodeImageData {

	private final byte[] mImageData;
	private final int    mWidth, mHeight;
	private final int    mBytesPerRow;

	/**
	 * Konstruktor
	 */
	public BarcodeImageData( int width, int height, int bytesPerRow, byte[] data) {
		mWidth = width;
		mHeight = height;
		mBytesPerRow = bytesPerRow;
		// The array is kept as given, not copied, and getImageData returns this same array.
		// Changes made through either reference show up in both. Nothing checks the array length
		// against height and bytesPerRow.
		mImageData = data;
	}


	/**
	 * Liefert die eigentlichen Image-Daten
	 * 
	 * @return	Image-Daten
	 */
	public byte[] getImageData() {
		return mImageData;
	}

	
	/**
	 * Liefert die Bild-Höhe
	 * 
	 * @return	Höhe
	 */
	public int getHeight() {
		return mHeight;
	}


	/**
	 * Liefert die Bild-Breite
	 * 
	 * @return	Breite
	 */
	public int getWidth() {
		return mWidth;
	}
	
	
	/**
	 * Liefert die Anzahl der Bytes, die eine Zeile umfasst
	 * 
	 * @return	Anzahl der Bytes
	 */
	public int getBytesPerRow() {
		return mBytesPerRow;
	}
	

	//	Object-Methoden
	//---------------------------------------

	/**
	 * Erzeugt den Text, der das Bild beschreibt
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "<bcd w=" + getWidth() + " h=" + getHeight() + "/>";
	}

}
