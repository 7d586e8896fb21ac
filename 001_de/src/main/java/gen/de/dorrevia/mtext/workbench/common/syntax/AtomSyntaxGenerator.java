package gen.de.dorrevia.mtext.workbench.common.syntax;
import java.util.ArrayList;

/**
 * Builds the syntax description for the section and layout atoms: the parameter lists and the
 * code-fragment strings that the generated class emits. The strings returned here are Java source
 * fragments, not runtime values.
 */
public class AtomSyntaxGenerator {
	private final static String CATEGORY_BORDERS = "borders";

	private final static String CATEGORY_APPEARANCE = "Appearance";
	private final static String CATEGORY_BASIC = "Basic";
	private final static String CATEGORY_EDITOR_INTERACTIVITY = "Editor interactivity";
	private final static String CATEGORY_EVENTS = "Events";
	private final static String CATEGORY_POSITION_SIZE = "Position size";

	/**
	 * Fully qualified types the generated paragraph class needs. The section and layout arrays
	 * list exactly the non-java.lang types used in the matching createSectionParameters list, so a
	 * new parameter type must be added here as well.
	 */
	private final static String[] PARAGRAPH_ADDITIONAL_IMPORTS = new String[]
			{
					"de.dorrevia.mtext.editor.model.ParagraphAlign",
					"de.dorrevia.mtext.editor.model.BulletType",
					"de.dorrevia.mtext.editor.model.Border",
					"de.dorrevia.mtext.editor.model.BreakType",
					"de.dorrevia.mtext.editor.model.Constants",
					"de.dorrevia.mtext.editor.model.CaseCorrectionType",
					"de.dorrevia.mtext.editor.model.SpaceResolution",
					"de.dorrevia.mtext.editor.model.UnitValue",
					"de.dorrevia.mtext.editor.model.FontInformation",
					"de.dorrevia.mtext.editor.model.GraphicsBulletType",
					"de.dorrevia.mtext.editor.model.LineSpacing",
					"de.dorrevia.mtext.editor.model.OnOffType",
					"de.dorrevia.mtext.editor.model.ElementRoleType",
					"de.dorrevia.mtext.editor.model.LinkStyle",
					"de.dorrevia.mtext.editor.device.Color",
					"java.util.Locale"
			};

	private final static String[] SECTION_ADDITIONAL_IMPORTS = new String[]
			{
					"de.dorrevia.mtext.editor.model.BreakType",
					"de.dorrevia.mtext.editor.model.DuplexMode",
					"de.dorrevia.mtext.editor.model.PageFooter",
					"de.dorrevia.mtext.editor.model.PageHeader",
					"de.dorrevia.mtext.editor.model.PageSide",
					"de.dorrevia.mtext.editor.model.PageSize",
					"de.dorrevia.mtext.editor.model.Watermark",
					"de.dorrevia.mtext.editor.model.UnitValue",
					"de.dorrevia.mtext.editor.model.OutputControlValidity",
					"de.dorrevia.mtext.editor.model.SectionLayoutProperty",
					"de.dorrevia.mtext.editor.model.PageRange",
					"de.dorrevia.mtext.editor.model.ElementRoleType",
					"de.dorrevia.mtext.editor.model.NoteSeparator"
			};

	/**
	 * A subset of SECTION_ADDITIONAL_IMPORTS, covering only the types that remain when
	 * createSectionParameters runs with layout set.
	 */
	private final static String[] LAYOUT_ADDITIONAL_IMPORTS = new String[]
			{
					"de.dorrevia.mtext.editor.model.PageFooter",
					"de.dorrevia.mtext.editor.model.PageHeader",
					"de.dorrevia.mtext.editor.model.PageSize",
					"de.dorrevia.mtext.editor.model.Watermark",
					"de.dorrevia.mtext.editor.model.UnitValue",
					"de.dorrevia.mtext.editor.model.NoteSeparator"
			};

	private final static String[] COMB_ADDITIONAL_IMPORTS = new String[]
			{
					"de.dorrevia.mtext.editor.device.Color",
					"de.dorrevia.mtext.editor.model.FontInformation",
					"de.dorrevia.mtext.editor.model.UnitValue",
					"java.util.Set"
			};

	private final static String[] OCL_BAR_BEGIN_ADDITIONAL_IMPORTS = new String[]
			{
					"de.dorrevia.mtext.editor.model.ElementRoleType",
					"de.dorrevia.mtext.editor.model.UnitValue",
					"de.dorrevia.mtext.editor.model.Anchor",
					"de.dorrevia.mtext.editor.model.SpaceResolution",
					"de.dorrevia.mtext.editor.model.BreakType",
					"de.dorrevia.mtext.editor.model.ImageProperty"
			};

	/**
	 * A Java string literal holding one space, written with its quotes so it can be dropped into
	 * generated source as is.
	 */
	private final static String BLANK = "\" \"";

	/**
	 * With layout set, this returns the properties a layout shares with a section, plus name and
	 * parentLayout; otherwise it returns the full section set. The order here matches the emit
	 * order in createSectionGenerateLines. The generated lines refer to each parameter as a field
	 * named m plus the capitalized name, for example columnCount becomes mColumnCount, so a rename
	 * must be made in both methods.
	 */
	private static AtomSyntaxData.Parameter[] createSectionParameters(boolean layout)
	{
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<>();

		// Only layouts carry a name and a parent. A section uses the separate "layout" parameter
		// of type SectionLayoutProperty instead.
		if (layout)
		{
			result.add(new AtomSyntaxData.Parameter("String", "name"));
			result.add(new AtomSyntaxData.Parameter("String", "parentLayout"));
		}
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("BreakType", "breakAfter"));
			result.add(new AtomSyntaxData.Parameter("BreakType", "breakBefore"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "collate", "printing"));
			result.add(new AtomSyntaxData.Parameter("Integer", "columnCount", "columns"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "columnGap", "columns"));
			result.add(new AtomSyntaxData.Parameter("UnitValues", "columnLefts", "columns"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "columnsMarginRight", "columns"));
		}
		result.add(new AtomSyntaxData.Parameter("UnitValue", "contentHeight", "layout"));
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("Integer", "copies", "printing"));
			result.add(new AtomSyntaxData.Parameter("String", "description"));
			result.add(new AtomSyntaxData.Parameter("DuplexMode", "duplexMode", "printing"));
		}
		result.add(new AtomSyntaxData.Parameter("PageFooter", "footer"));
		result.add(new AtomSyntaxData.Parameter("PageHeader", "header"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "landscape", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginLeft", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginTop", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginRight", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginBottom", "layout"));
		result.add(new AtomSyntaxData.Parameter("String", "mediumMap", "printing"));
		result.add(new AtomSyntaxData.Parameter("String", "outputTray", "printing"));
		if (!layout)
			result.add(new AtomSyntaxData.Parameter("PageSide", "pageSide", "printing"));
		result.add(new AtomSyntaxData.Parameter("String", "paperSource", "printing"));
		result.add(new AtomSyntaxData.Parameter("PageSize", "paperSize", "layout"));
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("UnitValue", "pagePosLeft", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "pagePosTop", "layout"));
		}
		result.add(new AtomSyntaxData.Parameter("Watermark", "watermark", "printing"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "headerHeight", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "footerHeight", "layout"));

		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("OutputControlValidity", "outputControlValidity", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "defaultTabStop", "layout"));
			result.add(new AtomSyntaxData.Parameter("Integer", "pageNumberStart"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "footerOnLastPage", "layout"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "keep", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "minSpace", "layout"));
			result.add(new AtomSyntaxData.Parameter("String", "parStyle"));
			// Emitted under the key "layout", the same key that a layout uses for mParentLayout.
			// The two never appear together because they sit in opposite branches.
			result.add(new AtomSyntaxData.Parameter("SectionLayoutProperty", "layout"));
			result.add(new AtomSyntaxData.Parameter("PageRange", "attachmentPageRange", "attachment"));
			result.add(new AtomSyntaxData.Parameter("String", "attachmentUrl", "attachment"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "useAttachmentPageSizes", "attachment"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "optional"));
			result.add(new AtomSyntaxData.Parameter("String", "optionalGroupId"));
			result.add(new AtomSyntaxData.Parameter("String", "id"));
			result.add(new AtomSyntaxData.Parameter("ElementRoleType", "role"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "produceEndnotes"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentLeft", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentTop", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentWidth", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentHeight", "attachment"));
		}

		result.add(new AtomSyntaxData.Parameter("NoteSeparator", "endnoteSeparator"));
		result.add(new AtomSyntaxData.Parameter("NoteSeparator", "footnoteSeparator"));

		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("SectionLayoutProperty", "emptyBackPageLayout"));
			result.add(new AtomSyntaxData.Parameter("Integer", "footnoteNumberStart"));
		}

		// A presized array lets toArray fill it in place. The result is empty only if no shared
		// entries remain, which the unconditional adds prevent.
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}

	/**
	 * Emits the header keyword first and then one appendProperty call per property, in the order
	 * of createSectionParameters. Properties that are present in only one mode are guarded by the
	 * same layout checks as there.
	 */
	private static String[] createSectionGenerateLines(boolean layout)
	{
		ArrayList<String> result = new ArrayList<>();

		if (layout)
		{
			// The trailing space separates the keyword from the layout name that follows.
			// ".SECTION" has no name after it and so no space.
			result.add("\".LAYOUT \"");
			// A null or empty name is replaced by "NewLayout". The generated code also assigns
			// that default back to mName, so later reads see it and not the empty value.
			result.add(
					"formatApposString(mName == null || mName.isEmpty() ? mName = \"NewLayout\" : mName)");
		}
		else
		{
			result.add("\".SECTION\"");
		}

		if (!layout)
		{
			result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
			result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
			result.add("appendProperty(result, \"collate\", mCollate)");
			result.add("appendProperty(result, \"columnCount\", mColumnCount)");
			result.add("appendProperty(result, \"columnGap\", mColumnGap)");
			// A few calls pass a trailing false, the same set each time: columnLefts, paperSize,
			// watermark, layout and emptyBackPageLayout. New entries must copy the argument form
			// of the existing call for the same type.
			result.add("appendProperty(result, \"columnLefts\", mColumnLefts, false)");
			result.add("appendProperty(result, \"columnsMarginRight\", mColumnsMarginRight)");
		}
		else
		{
			// In layout mode the parent layout name is written under the key "layout". It takes
			// the place of the section-only column properties in the output order.
			result.add("appendProperty(result, \"layout\", mParentLayout)");
		}

		result.add("appendProperty(result, \"contentHeight\", mContentHeight)");

		if (!layout)
		{
			result.add("appendProperty(result, \"copies\", mCopies)");
			result.add("appendProperty(result, \"description\", mDescription)");
			result.add("appendProperty(result, \"duplexMode\", mDuplexMode)");
		}

		result.add("appendProperty(result, \"footer\", mFooter)");
		result.add("appendProperty(result, \"header\", mHeader)");
		result.add("appendProperty(result, \"landscape\", mLandscape)");
		result.add("appendProperty(result, \"marginLeft\", mMarginLeft)");
		result.add("appendProperty(result, \"marginTop\", mMarginTop)");
		result.add("appendProperty(result, \"marginRight\", mMarginRight)");
		result.add("appendProperty(result, \"marginBottom\", mMarginBottom)");
		result.add("appendProperty(result, \"mediumMap\", mMediumMap)");
		result.add("appendProperty(result, \"outputTray\", mOutputTray)");

		if (!layout)
			result.add("appendProperty(result, \"pageSide\", mPageSide)");

		result.add("appendProperty(result, \"paperSource\", mPaperSource)");
		result.add("appendProperty(result, \"paperSize\", mPaperSize, false)");

		if (!layout)
		{
			result.add("appendProperty(result, \"pagePosLeft\", mPagePosLeft)");
			result.add("appendProperty(result, \"pagePosTop\", mPagePosTop)");
		}
		result.add("appendProperty(result, \"watermark\", mWatermark, false)");
		result.add("appendProperty(result, \"headerHeight\", mHeaderHeight)");
		result.add("appendProperty(result, \"footerHeight\", mFooterHeight)");

		if (!layout)
		{
			result.add("appendProperty(result, \"outputControlValidity\", mOutputControlValidity)");
			result.add("appendProperty(result, \"defaultTabStop\", mDefaultTabStop)");
			result.add("appendProperty(result, \"pageNumberStart\", mPageNumberStart)");
			result.add("appendProperty(result, \"footerOnLastPage\", mFooterOnLastPage)");
			result.add("appendProperty(result, \"keep\", mKeep)");
			result.add("appendProperty(result, \"minSpace\", mMinSpace)");
			result.add("appendProperty(result, \"parStyle\", mParStyle)");
			result.add("appendProperty(result, \"layout\", mLayout, false)");
			result.add("appendProperty(result, \"attachmentPageRange\", mAttachmentPageRange)");
			result.add("appendProperty(result, \"attachmentUrl\", mAttachmentUrl)");
			result.add("appendProperty(result, \"useAttachmentPageSizes\", mUseAttachmentPageSizes)");
			result.add("appendProperty(result, \"optional\", mOptional)");
			result.add("appendProperty(result, \"optionalGroupId\", mOptionalGroupId)");
			result.add("appendProperty(result, \"id\", mId)");
			result.add("appendProperty(result, \"Role\", mRole)");
			result.add("appendProperty(result, \"produceEndnotes\", mProduceEndnotes)");
			result.add("appendProperty(result, \"attachmentLeft\", mAttachmentLeft)");
			result.add("appendProperty(result, \"attachmentTop\", mAttachmentTop)");
			result.add("appendProperty(result, \"attachmentWidth\", mAttachmentWidth)");
			result.add("appendProperty(result, \"attachmentHeight\", mAttachmentHeight)");
		}

		result.add("appendProperty(result, \"endnoteSeparator\", mEndnoteSeparator)");
		result.add("appendProperty(result, \"footnoteSeparator\", mFootnoteSeparator)");

		if (!layout)
		{
			result.add("appendProperty(result, \"emptyBackPageLayout\", mEmptyBackPageLayout, false)");
			result.add("appendProperty(result, \"footnoteNumberStart\", mFootnoteNumberStart)");
		}

		return result.toArray(new String[result.size()]);
	}
}
