package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry.CharacterGIDEntry;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup;

/**
 * This class implements the conversion of the external code page representation code points to internal code page-independent representations and vice versa.
 */
public final class AFPCodePageConverter {

	private final AFPCodePage mCodePage;

	public AFPCodePageConverter(AFPCodePage codePage) {
		mCodePage = codePage;
	}

	/**
	 * Converts the given character code points to a string.
	 * 
	 * @param codePoints
	 *            the character code points.
	 * @return the string.
	 * @throws AFPException
	 *             if the code point conversion fails.
	 */
	public String fromCodePointsToString(int[] codePoints) throws AFPException {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < codePoints.length; i++) {

			CPIRepeatingGroup repeatingGroup = mCodePage.getRepeatingGroupByCharacterCodePoint(codePoints[i]);
			// Unicode values stored on the repeating group take precedence, and one code point may
			// yield several of them. Otherwise the character is resolved through its GID in the
			// registry.
			if (repeatingGroup.mUnicodeScalarValues != null) {
				for (int unicodeScalarValue : repeatingGroup.mUnicodeScalarValues)
					stringBuilder.append(Character.toChars(unicodeScalarValue));
			} else {
				String characterGID = repeatingGroup.mCharacterGID;
				CharacterGIDEntry characterGIDEntry = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID);
				stringBuilder.append(Character.toChars(characterGIDEntry.mUnicodeCodePoint));
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Converts the given string to character code points.
	 * 
	 * @param string
	 *            the string.
	 * @return the character code points.
	 * @throws AFPException
	 *             if the code point conversion fails.
	 */
	public int[] fromStringToCodePoints(String string) throws AFPException {
		int length = string.length();
		// The array is sized by code point count, not char count. For example, "a" followed by
		// U+1F600 has length 3 but yields 2 code points.
		int[] codePoints = new int[string.codePointCount(0, length)];
		int index = 0;
		// offsetByCodePoints steps over a whole surrogate pair, so each supplementary character is
		// looked up once.
		for (int offset = 0; offset < length; offset = string.offsetByCodePoints(offset, 1)) {
			int unicodeCodePoint = string.codePointAt(offset);
			// Each character goes from Unicode to GID to code page code point. Characters the page
			// lacks get whatever the page returns for an unknown GID.
			CharacterGIDEntry characterGIDEntry = CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(unicodeCodePoint);
			String characterGID = characterGIDEntry.mCharacterGID;
			CPIRepeatingGroup repeatingGroup = mCodePage.getRepeatingGroupByCharacterGID(characterGID);
			codePoints[index++] = repeatingGroup.mCharacterCodePoint;
		}
		return codePoints;
	}

	/**
	 * Maps the given character code points to character GIDs.
	 * 
	 * @param codePoints
	 *            the character code points.
	 * @return the character GIDs.
	 * @throws AFPException
	 *             if the code point conversion fails.
	 */
	public String[] fromCodePointsToCharacterGIDs(int[] codePoints) throws AFPException {
		// The result is index-aligned with the input, one GID per code point.
		String[] characterGIDs = new String[codePoints.length];
		for (int i = 0; i < codePoints.length; i++) {
			CPIRepeatingGroup repeatingGroup = mCodePage.getRepeatingGroupByCharacterCodePoint(codePoints[i]);
			characterGIDs[i] = repeatingGroup.mCharacterGID;
		}
		return characterGIDs;
	}

	/**
	 * Maps the given character GIDs to character code points.
	 * 
	 * @param characterGIDs
	 *            the character GIDs.
	 * @return the character code points.
	 * @throws AFPException
	 *             if the code point conversion fails.
	 */
	public int[] fromCharacterGIDsToCodePoints(String[] characterGIDs) throws AFPException {
		// The result is index-aligned with the input, one code point per GID.
		int[] codePoints = new int[characterGIDs.length];
		for (int i = 0; i < characterGIDs.length; i++) {
			CPIRepeatingGroup repeatingGroup = mCodePage.getRepeatingGroupByCharacterGID(characterGIDs[i]);
			codePoints[i] = repeatingGroup.mCharacterCodePoint;
		}
		return codePoints;
	}

}
