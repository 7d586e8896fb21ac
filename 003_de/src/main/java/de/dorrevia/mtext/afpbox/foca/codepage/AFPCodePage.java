package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup;

/**
 * A code page: maps code points to character GIDs and back, and tells how code points are encoded.
 */
public interface AFPCodePage {

	AFPCodePointCodec getCodePointCodec();

	int getSpaceCharacterCodePoint();

	boolean isVariableSpace();

	CPIRepeatingGroup getRepeatingGroupByCharacterGID(String characterGID);

	CPIRepeatingGroup getRepeatingGroupByCharacterCodePoint(int codePoint);
}
