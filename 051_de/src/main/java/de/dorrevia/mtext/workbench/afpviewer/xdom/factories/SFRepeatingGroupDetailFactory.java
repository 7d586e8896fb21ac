/*
 * Picks a short detail value for one repeating group of a parsed structured field, such as an
 * overlay name, a glyph ID or a copy range, and wraps it in an ObjectFormatter. The group's class
 * decides which field is shown, and classes not listed yield null, so callers must handle a
 * missing detail.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories;

import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;

public class SFRepeatingGroupDetailFactory
{
	public static ValueFormatter getDetail(Object obj)
	{
		// Matching uses the exact canonical name, with nested classes written with a dot, so a
		// subclass of a listed group falls to default and returns null; a class without a
		// canonical name, such as an anonymous one, gives null here and the string switch then
		// throws NullPointerException.
		String cls = obj.getClass().getCanonicalName();
		switch (cls)
		{
			case "de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup": {
				MapMediumOverlay.MapMediumOverlayRepeatingGroup rg = (MapMediumOverlay.MapMediumOverlayRepeatingGroup)obj;
				return new ObjectFormatter(rg.mOverlayName);
			}
			case "de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup": {
				FontIndex.FNIRepeatingGroup rg = (FontIndex.FNIRepeatingGroup)obj;
				return new ObjectFormatter(rg.mCharacterGID);
			}
			case "de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup": {
				CodedFontIndex.CFIRepeatingGroup rg = (CodedFontIndex.CFIRepeatingGroup)obj;
				// String.format prints a missing name as "null", so a group lacking both names
				// reads "null / null".
				return new ObjectFormatter(String.format("%s / %s", rg.mCharacterSetName, rg.mCodePageName));
			}
			case "de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup": {
				FontOrientation.FNORepeatingGroup rg = (FontOrientation.FNORepeatingGroup)obj;
				return new ObjectFormatter(rg.mCharacterRotation);
			}
			case "de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup": {
				AbstractMapCodedFont.MCFRepeatingGroup rg = (AbstractMapCodedFont.MCFRepeatingGroup)obj;
				// The coded font name wins when set; otherwise both the character set and code
				// page names are shown, each passed through ObjectFormatter, even if only one of
				// them is present.
				if (rg.mCodedFontNameReference != null) {
					return new ObjectFormatter(rg.mCodedFontNameReference);
				}
				else if (rg.mCharacterSetNameReference != null || rg.mCodePageNameReference != null) {
					return new ObjectFormatter(String.format("%s / %s",
							new ObjectFormatter(rg.mCharacterSetNameReference).getFormattedValue(),
							new ObjectFormatter(rg.mCodePageNameReference).getFormattedValue()));
				}
				else
					return new ObjectFormatter(null);
			}
			case "de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount.MCCRepeatingGroup": {
				MediumCopyCount.MCCRepeatingGroup rg = (MediumCopyCount.MCCRepeatingGroup)obj;
				// A group with start 1 and end 3 gives "1 .. 3".
				return new ObjectFormatter(String.format("%s .. %s", rg.mStartCopyNumber, rg.mEndCopyNumber));
			}
			case "de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup": {
				CodePageIndex.CPIRepeatingGroup rg = (CodePageIndex.CPIRepeatingGroup)obj;
				return new ObjectFormatter(rg.mCharacterGID);
			}
			default:
				return null;
		}
	}
}
