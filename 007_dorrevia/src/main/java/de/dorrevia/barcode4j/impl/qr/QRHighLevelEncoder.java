/*
 * Classifies a message once, at construction, into a QR encoding mode that callers read through
 * getEncodingMode.
 */
package de.dorrevia.barcode4j.impl.qr;

public class QRHighLevelEncoder implements QRConstants {
	private final String mMsg;
	private int encodingMode;
	
	public QRHighLevelEncoder(String msg) {
		mMsg = msg;
		encodingMode = analyzeMessage(msg);
	}
	
	public int getEncodingMode() {
		return encodingMode;
	}
	
	// Returns 0 for digits only, 1 for alphanumeric, 2 for anything else
	private int analyzeMessage(String msg) {
		int mode = 0;
		int c = msg.length();
		// Digits never change the mode, so "123" gives 0 and "12A" gives 1. The first character
		// that fails both checks ends the scan at once with 2, and an empty message gives 0.
		for (int i = 0; i < c; i++) {
			char ch = msg.charAt(i);
			if (isDigit(ch))
				continue;
			
			if (isAlphanumeric(ch))
				mode = 1;
			else
				return 2;
		}
		return mode;
	}
	
    private static final boolean isDigit(char ch) {
        return (ch >= '0' && ch <= '9');
    }
    
    
    private static final boolean isAlphanumeric(char ch) {
        // Uses the char value as the table index; an entry of zero or more marks the character as
        // alphanumeric.
        return ALPHANUMERIC_TABLE[ch] >= 0;
    }
}
