/*
 * Callbacks that receive one barcode property per call, framed by handleBegin, which carries the
 * image properties, and handleEnd. The implementation builds a result object from these calls and
 * returns it through getInstance.
 */
package de.dorrevia.mtext.editor.model;

public interface BarcodeCommandHandler
{
	void handleCodeType(String value);
	
	void handlePosition(int x, int y); 
	
	/**
	 * In the implementation shown, data from several calls is appended, not replaced.
	 */
	void handleInputData(ByteBuffer data);
	
	void handleTileSizeX(int value);
	
	void handleTileSizeY(int value);
	
	void handleWidth(int value);
	
	void handleHeight(int value);
	
	void handleResolution(int value);
	
	void handleOrientation(int value);
	
	void handleOrientationInverted(int value);
	
	void handleCodeSize(int value);
	
	void handleDataColumns(int value);
	
	void handleErrorLevel(int value);
	
	void handleContinuation(int value);
	
	void handleEncoding(int value);
	
	void handleBegin(ImagePropertyMap props);
	
	void handleTextPosition(int value);
	
	void handleTextFont(String fontName, int fontSize);
	
	Object getInstance();
	
	void handleEnd();
	
	void handleColorInverted(int value);
	
	void handleRotationCompatibility(int value);
	
	void handleTransparent(boolean value);
	
	void handleInline();
}
