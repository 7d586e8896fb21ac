/*
 * Code page built from parsed code page structured fields. The control field supplies the code
 * point size, space code point, use flags and the default character, and each repeating group of
 * the given indexes is stored in two maps, one keyed by character GID and one by code point.
 * Lookups that miss a map, and GID lookups with null, return the single shared default group
 * instead of failing.
 */
package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AFPExplicitCodePage implements AFPCodePage {

	private static final Log log = LogFactory.getLog(AFPExplicitCodePage.class);

	private int mCodePointSize;
	private int mSpaceCharacterCodePoint;
	private int mCodePageUseFlags;
	private CPIRepeatingGroup mDefaultRepeatingGroup;
	private Map<String, CPIRepeatingGroup> mMapCharacterGIDToRepeatingGroup;
	private Map<Integer, CPIRepeatingGroup> mMapCharacterCodePointToRepeatingGroup;

	public AFPExplicitCodePage(CodePageDescriptor codePageDescriptor, CodePageControl codePageControl, List<CodePageIndex> codePageIndexes) throws AFPException {
		mCodePointSize = codePageControl.mCPIRepeatingGroupLength.mCodePointSize;
		mCodePageUseFlags = codePageControl.mCodePageUseFlags;
		mSpaceCharacterCodePoint = codePageControl.mSpaceCharacterCodePoint;

		// The fallback group carries the default GID and use flags, the space code point, and the
		// default Unicode value as a one-element array; that array is null when the control field
		// has none, and AFPCodePageConverter then resolves the GID through the registry instead.
		mDefaultRepeatingGroup = new CPIRepeatingGroup(codePageControl.mDefaultGraphicCharacterGID, codePageControl.mDefaultCharacterUseFlags, codePageControl.mSpaceCharacterCodePoint,
				codePageControl.mDefaultUnicodeScalarValue != null ? new int[] { codePageControl.mDefaultUnicodeScalarValue.intValue() } : null);

		mMapCharacterGIDToRepeatingGroup = new HashMap<String, CodePageIndex.CPIRepeatingGroup>();
		mMapCharacterCodePointToRepeatingGroup = new HashMap<Integer, CodePageIndex.CPIRepeatingGroup>();

		// A later group replaces an earlier one with the same GID (logged at info level) or with
		// the same code point (not logged), so the last occurrence across all indexes wins.
		for (CodePageIndex codePageIndex : codePageIndexes) {
			for (CPIRepeatingGroup repeatingGroup : codePageIndex.mRepeatingGroups) {
				if (mMapCharacterGIDToRepeatingGroup.containsKey(repeatingGroup.mCharacterGID))
					log.info(String.format("Found non-unique CPI repeating group for character GID %s.", FormatUtil.formatString(repeatingGroup.mCharacterGID)));
				mMapCharacterGIDToRepeatingGroup.put(repeatingGroup.mCharacterGID, repeatingGroup);
				mMapCharacterCodePointToRepeatingGroup.put(repeatingGroup.mCharacterCodePoint, repeatingGroup);
			}
		}
	}

	public AFPCodePointCodec getCodePointCodec() {
		// Only sizes 1 and 2 have codecs; any other size from the control field throws
		// IllegalStateException when the codec is requested, not at construction.
		switch (mCodePointSize) {
		case 1:
			return AFPCodePointCodec.SingleByte.INSTANCE;
		case 2:
			return AFPCodePointCodec.DoubleByte.INSTANCE;
		default:
			throw new IllegalStateException("Corrupted code.");
		}
	}

	public int getSpaceCharacterCodePoint() {
		return mSpaceCharacterCodePoint;
	}

	public boolean isVariableSpace() {
		// Variable space is taken from bit value 8 of the code page use flags.
		if ((mCodePageUseFlags & 8) != 0)
			return true;
		return false;
	}

	public CodePageIndex.CPIRepeatingGroup getRepeatingGroupByCharacterGID(String characterGID) {
		if (characterGID == null)
			return mDefaultRepeatingGroup;
		CodePageIndex.CPIRepeatingGroup repeatingGroup = mMapCharacterGIDToRepeatingGroup.get(characterGID);
		if (repeatingGroup != null)
			return repeatingGroup;
		return mDefaultRepeatingGroup;
	}

	public CodePageIndex.CPIRepeatingGroup getRepeatingGroupByCharacterCodePoint(int codePoint) {
		// The int code point is boxed for the map lookup; unknown code points fall back to the
		// default group.
		CodePageIndex.CPIRepeatingGroup repeatingGroup = mMapCharacterCodePointToRepeatingGroup.get(codePoint);
		if (repeatingGroup != null)
			return repeatingGroup;
		return mDefaultRepeatingGroup;
	}
}
