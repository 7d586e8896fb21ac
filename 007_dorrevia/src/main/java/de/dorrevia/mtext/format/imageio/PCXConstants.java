package de.dorrevia.mtext.format.imageio;

/**
 * Contains base definitions of the pcx format.
 * 
 */
class PCXConstants {
	
	/** Version value for version 2.5. */
	final static byte VERSION_2_5 = 0;
	
	/** Version value for version 2.8 with palette. */
	final static byte VERSION_2_8_W_PALETTE = 2;
	
	/** Version value for version 2.8 without palette. */
	final static byte VERSION_2_8_WO_PALETTE = 3;
	
	/** Version value for Paintbrush for Windows. */
	final static byte VERSION_PC_WINDOWS = 4;
	
	/** Version value for Version 3.0 and above. */
	final static byte VERSION_3_0 = 5;
	
	final static byte MANUFACTURER = 10;
	
	final static byte ENCODING = 1;
	
	/** Color palette. */
	final static byte PALETTE_COLOR = 1;	
	
	/** Grayscale palette. */
	final static byte PALETTE_GRAYSCALE = 2;
}
