package de.dorrevia.mtext.afpbox.paint.foca.codedfont;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont.AFPPaintCodedFontSection;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder which incrementally builds up an AFP coded font structure (Coded Font Control + Coded Font Index) and which resolves the
 * corresponding code page/font resources before building up the resulting {@link AFPPaintCodedFont}.
 */
public final class AFPPaintCodedFontBuilder {
	private final AFPPaintResourceContext mContext;

	private CodedFontControl mCodedFontControl;
	private CodedFontIndex mCodedFontIndex;

	public AFPPaintCodedFontBuilder(AFPPaintResourceContext context) {
		this.mContext = context;
	}

	/**
	 * Sets the {@link CodedFontControl}. This method can be called only once.
	 * 
	 * @throws AFPException
	 *             If the Coded Font Control has already been set.
	 */
	public void setCodedFontControl(CodedFontControl codedFontControl) throws AFPException {
		if (this.mCodedFontControl != null)
			throw new AFPDataException("Coded Font Control can be set only once.");
		this.mCodedFontControl = codedFontControl;
	}

	/**
	 * Obtains the given {@link CodedFontControl}.
	 * 
	 * @throws AFPException
	 *             If {@link #setCodedFontControl(CodedFontControl)} has not been called before.
	 */
	public CodedFontControl needCodedFontControl() throws AFPException {
		if (mCodedFontControl == null)
			throw new AFPDataException("Missing Coded Font Control.");
		return mCodedFontControl;
	}

	/**
	 * Sets the {@link CodedFontIndex}. This method can be called only once.
	 * 
	 * @throws AFPException
	 *             If the Coded Font Index has already been set.
	 */
	public void setCodedFontIndex(CodedFontIndex codedFontIndex) throws AFPException {
		if (this.mCodedFontIndex != null)
			throw new AFPDataException("Coded Font Index can be set only once.");
		this.mCodedFontIndex = codedFontIndex;
	}

	/**
	 * Builds and returns the coded font.
	 */
	public AFPPaintCodedFont toPaintCodedFont() throws IOException {
		if (this.mCodedFontControl == null)
			throw new AFPDataException("Missing Coded Font Control.");
		if (this.mCodedFontIndex == null)
			throw new AFPDataException("Missing Coded Font Index.");

		// Keeps sections in index order. A repeated section number replaces the earlier section
		// but keeps that section's original position.
		Map<Integer, AFPPaintCodedFontSection> sections = new LinkedHashMap<>();
		for (CFIRepeatingGroup cfiRepeatingGroup : mCodedFontIndex.mRepeatingGroups) {
			String characterSetName = cfiRepeatingGroup.mCharacterSetName;
			if (characterSetName == null)
				throw new AFPDataException("Missing character set name.");
			String codePageName = cfiRepeatingGroup.mCodePageName;
			if (codePageName == null)
				throw new AFPDataException("Missing code page name.");

			// Both names are checked for null before either lookup. A missing resource is reported
			// only after both lookups have run, font first.
			AFPPaintFont font = mContext.getCompiledResource(characterSetName, ResourceObjectType.CHARACTER_SET);
			AFPCodePage codePage = mContext.getCompiledResource(codePageName, ResourceObjectType.CODE_PAGE);

			if (font == null)
				throw new AFPDataException(String.format("Missing font resource: %s", FormatUtil.formatString(characterSetName)));
			if (codePage == null)
				throw new AFPDataException(String.format("Missing code page resource: %s", FormatUtil.formatString(codePageName)));

			// Horizontal size is always null here. Only the vertical size, horizontal scale and
			// section number come from the index group.
			AFPPaintCodedFontSection section = new AFPPaintCodedFontSection(font, codePage, cfiRepeatingGroup.mVerticalSize, null, cfiRepeatingGroup.mHorizontalScale,
					cfiRepeatingGroup.mSectionNumber);
			sections.put(cfiRepeatingGroup.mSectionNumber, section);
		}

		AFPPaintCodedFont result = new AFPPaintCodedFont(sections);
		return result;
	}
}
