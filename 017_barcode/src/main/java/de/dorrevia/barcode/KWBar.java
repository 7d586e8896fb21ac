package de.dorrevia.barcode;

/**
 * Java-Bridge für KWBar
 */
public class KWBar {

    // Der Name der KWBAR-Bibliothek
    private static final String LIB_NAME_KWBAR = "kwBarJNI";

	/*
	 * Definiert die Konstanten für KWBar
	 **********************************************************************************/

	// values for KWBarSetBarcodeType
	public static final int KWBAR_BARCODE_ECC200			 = 0; 
	/**
	 * Callers pass these numbers as plain ints to the native setters. Java does no range check on
	 * them.
	 */
	public static final int KWBAR_BARCODE_PDF417			 = 1; 
	public static final int KWBAR_BARCODE_CODE39			 = 2; 
	public static final int KWBAR_BARCODE_ITV25				 = 3; 
	public static final int KWBAR_BARCODE_CODE128			 = 4;	

	// values for KWBarSetEncoderParam
	public static final int KWBAR_ENCODER_CODE_SIZE			 = 0;	
	public static final int KWBAR_ENCODER_ERRORLEVEL		 = 1;
	public static final int KWBAR_ENCODER_DATACOLS			 = 2;
	public static final int KWBAR_ENCODER_CONTINUATION		 = 3;	  
	public static final int KWBAR_ENCODER_ENCODING			 = 4;

	// values for KWBarSetOutputFormat
	public static final int KWBAR_FORMAT_TIFF				 = 0;
	public static final int KWBAR_FORMAT_PSEG				 = 1;
	public static final int KWBAR_FORMAT_EPS				 = 2;
	public static final int KWBAR_FORMAT_PCL				 = 3;	
	public static final int KWBAR_FORMAT_BMP				 = 4;

	// values for KWBarSetOutputParameter
	public static final int KWBAR_OUTPUT_RESOLUTION			 = 0;
	public static final int KWBAR_OUTPUT_TILE_SIZE_X		 = 1;
	public static final int KWBAR_OUTPUT_TILE_SIZE_Y		 = 2;
	public static final int KWBAR_OUTPUT_POS_X				 = 3;
	public static final int KWBAR_OUTPUT_POS_Y				 = 4;
	public static final int KWBAR_OUTPUT_ORIENTATION		 = 5;
	public static final int KWBAR_OUTPUT_ORIENTATION_INVERSED = 6;
	public static final int KWBAR_OUTPUT_BITS_INVERSED		 = 7;
	public static final int KWBAR_OUTPUT_WRITE_FILE_QUOTES	 = 8;	
	public static final int KWBAR_OUTPUT_MAX_RECORD_LENGTH	 = 9;
	
	
	/*
	 * Initialisiert die Java-Bridge zu KWBar
	 **********************************************************************************/

	static {
		// This runs once, on first use of the class. Any exception from getLibName, or an
		// UnsatisfiedLinkError when the library is not on java.library.path, fails the class
		// initialization. The class then stays unusable, including every native method.
		System.loadLibrary(getLibName());
	}

	//	Hilfsmethoden
	//---------------------------------------

	/**
	 * Liefert den Namen der KWBAR Bibliothek mit ihrer Versionsnummer
	 *
	 * @return	LibName
	 */
	static String getLibName() {

		String	aLibName;
		String	aVersionStr;

		aLibName = LIB_NAME_KWBAR;

		// Die letzte Stelle der Versionsnummer wird abgeschnitten
		aVersionStr = KWBar.class.getPackage().getImplementationVersion();

		// This drops the last part of the version, so "3.1.4" becomes "3.1". A version without a
		// dot makes lastIndexOf return -1, and substring then throws. If the jar manifest gives no
		// implementation version, the value is null and this line throws a NullPointerException.
		aVersionStr = aVersionStr.substring( 0, aVersionStr.lastIndexOf('.'));

		// Punkte werden durch Unterstriche ersetzt
		aVersionStr = aVersionStr.replace( '.', '_');

		// For version "3.1.4" the name becomes "kwBarJNI_3_1". loadLibrary maps it to the platform
		// file, such as libkwBarJNI_3_1.so or kwBarJNI_3_1.dll.
		aLibName += '_' + aVersionStr;

		return aLibName;
	}



	/*
	 * Die Methoden der Java-Bridge
	 **********************************************************************************/

	/**
	 * Setzt einen Parameter des Encoders
	 * 
	 * @param 	encParam		Parameter
	 * @param   encValue		Wert des Parameters
	 * 
	 * @return	Statuscode
	 */
	public static native int setEncoderParameter( int encParam, int encValue);
	public static native int SetLongEncoderParameter( int encParam, int encValue);

	/**
	 * Setzt den Barcode-Typ
	 * 
	 * @param 	barcodeType		Barcode-Typ
	 * 
	 * @return	Statuscode
	 */
	public static native int setBarcodeType( int barcodeType);

	/**
	 * Setzt das Ausgabeziel für KWBar
	 * 
	 * @param 	destination		Ausgabeziel
	 * 
	 * @return	Statuscode
	 */
	public static native int setOutputDestination( String destination);
	

	/**
	 * Setzt das Ausgabeformat für KWBar
	 * 
	 * @param 	format		Format
	 * 
	 * @return	Statuscode
	 */
	public static native int setOutputFormat( int format);


	/**
	 * Setzt einen Ausgabeparameter für KWBar
	 * 
	 * @param 	outParam		Parameter
	 * @param   outValue		Wert des Parameters
	 * 
	 * @return	Statuscode
	 */
	public static native int setOutputParameter( int outParam, int outValue);
	public static native int SetLongOutputParameter( int outParam, int outValue);
	
	
	/**
	 * Encodiert den Barcode und liefert ihn als Bilddaten
	 * 
	 * @param 	text		Zu kodierender Text
	 * @return	Ein Barcode-Image
	 */
	public static native BarcodeImageData encodePaint( byte[] text);


	/**
	 * Encodiert einen Barcode und gibt ihn aus
	 * 
	 * @param 	text		Zu kodierender Text
	 * 
	 * @return	Statuscode
	 */
	public static native int encodeBytes( byte[] text);
	

	/**
	 * Beendet die Ausgabe des Encoders
	 * 
	 * @return	Statuscode
	 */
	public static native int closeOutput();
	

	/**
	 * Liefert den Code des letzten Fehlers
	 * @return	Code des letzten Fehlers
	 */
	public static native int getLastError();
	
	
	/**
	 * Liefert den Text zu einem Fehlercode
	 * 
	 * @param 	errorCode		Fehlercode
	 * @return	Fehlerbeschreibung
	 */
	public static native String getErrorExplanation( int errorCode);

}
