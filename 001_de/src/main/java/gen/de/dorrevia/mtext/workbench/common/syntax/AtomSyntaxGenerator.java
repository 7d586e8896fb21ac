/*
 * Generates one Java source file for each atom syntax description and keeps a messages.properties
 * file of property and category labels in line with them. The static DATA table holds one
 * AtomSyntaxData per command. Each entry combines a class name, an import list, a description,
 * Java expression strings that render the command line, and Parameter declarations. The create*
 * helpers build the longer lists so that related variants can share them: .SECTION and .LAYOUT,
 * .PAR and .STYLE, and the form fields. DATA is built during static initialisation by calling
 * these helpers, so every list exists before main runs. main walks DATA in order and writes
 * className.java for each entry into the directory given as the first argument. For classes listed
 * in DefaultPropertySource.SUPPORTED_COMMANDS it also adds placeholder labels for parameter names
 * and categories that the loaded messages lack.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;
import java.util.ArrayList;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.InsertionPoint;
import gen.de.dorrevia.mtext.workbench.common.syntax.AtomSyntaxData.Parameter;
import java.util.List;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the syntax description for the section and layout atoms: the parameter lists and the
 * code-fragment strings that the generated class emits. The strings returned here are Java source
 * fragments, not runtime values.
 * Supplies, per syntax element, the text of Java expressions that write a command keyword and its
 * properties, plus the Parameter lists describing the fields. Every string is copied verbatim, so
 * nothing here is checked by the compiler; a typo only shows where the text is compiled.
 */
public class AtomSyntaxGenerator {
	/**
	 * Compile-time constant with the same text that the table cell border parameters in DATA pass
	 * as a literal category. Because a final String initialised from a literal is inlined, its
	 * position among the static fields does not affect initialisation order.
	 */
	private final static String CATEGORY_BORDERS = "borders";

	/**
	 * Category labels for the form field property groups. createFormFieldParametersCommon and the
	 * field-specific builders pass the same texts as literals, so rewording a label means changing
	 * those call sites as well.
	 */
	private final static String CATEGORY_APPEARANCE = "Appearance";
	/**
	 * Basic collects every required flag among the form fields, the checkbox checked value and the
	 * button value. As a message key it becomes Category.Basic.
	 */
	private final static String CATEGORY_BASIC = "Basic";
	/**
	 * Only editorValue and applyChanges carry this category, and only when the common form field
	 * parameter builder is called with true. Its message key keeps the space: Category.Editor
	 * interactivity.
	 */
	private final static String CATEGORY_EDITOR_INTERACTIVITY = "Editor interactivity";
	/**
	 * All eight handler parameters in createFormFieldParametersCommon, onFocus through onFormat,
	 * are grouped under this label.
	 */
	private final static String CATEGORY_EVENTS = "Events";
	/**
	 * Used for x and y in the common form field list and for width, height or size in several
	 * field-specific lists. The .FORMFIELD START parameters carry no category at all.
	 */
	private final static String CATEGORY_POSITION_SIZE = "Position size";

	/**
	 * Import list shared by the .PAR and .STYLE entries, which both come from the paragraph
	 * builders below. Besides model types of the paragraph parameters, it carries Constants,
	 * because the Language and BulletValue lines call Constants.localeToLanguage and
	 * Constants.bulletNumberValue. It also carries Locale, the type of the language parameter.
	 * Array fields are not compile-time constants, so this one has to stay above DATA; placed
	 * below it, DATA would read the field while it is still null.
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

	/**
	 * Imports for the .SECTION entry. It covers model types among the 52 parameters of
	 * createSectionParameters(false) that the layout variant never uses, such as DuplexMode,
	 * PageSide, OutputControlValidity, PageRange and SectionLayoutProperty. Like every array field
	 * referenced by DATA, it must be declared above DATA to be non-null when DATA is built.
	 */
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
	 * Imports for the .LAYOUT entry. Beyond java.lang types, the 19 layout parameters use only
	 * PageFooter, PageHeader, PageSize, Watermark, UnitValue and NoteSeparator, so this list is a
	 * strict subset of the section list.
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

	/**
	 * Imports for the .OCL BAR BEGIN entry. Anchor and ImageProperty are imported as outer classes
	 * because its parameters are typed Anchor.Horizontal, Anchor.Vertical and ImageProperty.Wrap,
	 * and Java resolves such nested names through the imported outer name.
	 */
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
	 * Java source text of a one-space string literal, in the same escaped quoted form that DATA
	 * uses for separator entries between two rendered parts.
	 */
	private final static String BLANK = "\" \"";

	/**
	 * Builds the Parameter list for .SECTION (layout false, 52 entries) or .LAYOUT (layout true,
	 * 19 entries). Shared and variant-only parameters are interleaved in one pass, so both
	 * variants keep a single ordering. For either flag the order matches
	 * createSectionGenerateLines name for name: columnCount here pairs with mColumnCount there.
	 * Adding, renaming or dropping a property therefore means editing both methods under the same
	 * flag condition.
	 */
	private static AtomSyntaxData.Parameter[] createSectionParameters(boolean layout)
	{
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<>();

		// Layout-only head. A layout carries its own name and the name of the layout it builds on.
		// The generate lines render name as the quoted part after the .LAYOUT keyword and write
		// parentLayout under the key layout.
		if (layout)
		{
			result.add(new AtomSyntaxData.Parameter("String", "name"));
			result.add(new AtomSyntaxData.Parameter("String", "parentLayout"));
		}
		// Section-only opening block. The four column settings go into the columns category and
		// collate into printing. The two break types have no category, so the message check
		// creates Property keys for them but no Category key.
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
		// Shared by both variants. The third argument names the category, here layout, which
		// checkParameterProperties turns into an AtomXxxSyntax.Category.layout or Category.layout
		// message key.
		result.add(new AtomSyntaxData.Parameter("UnitValue", "contentHeight", "layout"));
		// Section-only printing details placed between contentHeight and footer. Keeping them
		// inside the shared sequence keeps the section order identical to the order of the section
		// generate lines.
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("Integer", "copies", "printing"));
			result.add(new AtomSyntaxData.Parameter("String", "description"));
			result.add(new AtomSyntaxData.Parameter("DuplexMode", "duplexMode", "printing"));
		}
		// The header and footer objects have no category, unlike their heights further down, which
		// sit in layout.
		result.add(new AtomSyntaxData.Parameter("PageFooter", "footer"));
		result.add(new AtomSyntaxData.Parameter("PageHeader", "header"));
		// landscape and the four margins belong to the layout category in both variants. For a
		// layout they make up five of its nine layout-category parameters.
		result.add(new AtomSyntaxData.Parameter("Boolean", "landscape", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginLeft", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginTop", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginRight", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "marginBottom", "layout"));
		// Printing-category string settings shared by both variants. pageSide, added only for
		// sections, sits between outputTray and paperSource, so the layout list goes straight from
		// outputTray to paperSource.
		result.add(new AtomSyntaxData.Parameter("String", "mediumMap", "printing"));
		result.add(new AtomSyntaxData.Parameter("String", "outputTray", "printing"));
		if (!layout)
			result.add(new AtomSyntaxData.Parameter("PageSide", "pageSide", "printing"));
		result.add(new AtomSyntaxData.Parameter("String", "paperSource", "printing"));
		// paperSize is typed PageSize, which is why PageSize appears in both the section and the
		// layout import lists.
		result.add(new AtomSyntaxData.Parameter("PageSize", "paperSize", "layout"));
		if (!layout)
		{
			// pagePosLeft and pagePosTop exist only for sections. They still belong to the layout
			// category, which for a section holds 16 parameters.
			result.add(new AtomSyntaxData.Parameter("UnitValue", "pagePosLeft", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "pagePosTop", "layout"));
		}
		// watermark is filed under printing even though the entries around it belong to layout. It
		// is one of four printing parameters a layout has, and one of eight for a section.
		result.add(new AtomSyntaxData.Parameter("Watermark", "watermark", "printing"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "headerHeight", "layout"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "footerHeight", "layout"));

		// The largest section-only block: twenty parameters, from outputControlValidity to
		// attachmentHeight. The parameter named layout (SectionLayoutProperty, no category)
		// coexists with a category also called layout. Their message keys differ in prefix,
		// Property.layout against Category.layout, so they never collide.
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("OutputControlValidity", "outputControlValidity", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "defaultTabStop", "layout"));
			result.add(new AtomSyntaxData.Parameter("Integer", "pageNumberStart"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "footerOnLastPage", "layout"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "keep", "layout"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "minSpace", "layout"));
			result.add(new AtomSyntaxData.Parameter("String", "parStyle"));
			result.add(new AtomSyntaxData.Parameter("SectionLayoutProperty", "layout"));
			// The attachment category gathers the page range, the URL, the page-size switch and
			// the four attachment box values. These seven parameters are all section-only.
			result.add(new AtomSyntaxData.Parameter("PageRange", "attachmentPageRange", "attachment"));
			result.add(new AtomSyntaxData.Parameter("String", "attachmentUrl", "attachment"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "useAttachmentPageSizes", "attachment"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "optional"));
			result.add(new AtomSyntaxData.Parameter("String", "optionalGroupId"));
			result.add(new AtomSyntaxData.Parameter("String", "id"));
			// role is typed ElementRoleType, which SECTION_ADDITIONAL_IMPORTS provides. In the
			// generate lines its key is written as Role.
			result.add(new AtomSyntaxData.Parameter("ElementRoleType", "role"));
			result.add(new AtomSyntaxData.Parameter("Boolean", "produceEndnotes"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentLeft", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentTop", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentWidth", "attachment"));
			result.add(new AtomSyntaxData.Parameter("UnitValue", "attachmentHeight", "attachment"));
		}

		// Both note separators are shared by sections and layouts, which is why NoteSeparator
		// appears in both import lists.
		result.add(new AtomSyntaxData.Parameter("NoteSeparator", "endnoteSeparator"));
		result.add(new AtomSyntaxData.Parameter("NoteSeparator", "footnoteSeparator"));

		// Trailing section-only pair, placed after the separators to match the last two section
		// generate lines.
		if (!layout)
		{
			result.add(new AtomSyntaxData.Parameter("SectionLayoutProperty", "emptyBackPageLayout"));
			result.add(new AtomSyntaxData.Parameter("Integer", "footnoteNumberStart"));
		}

		// toArray with an array of the right size fills and returns that array in list order, so
		// the caller sees the parameters exactly as they were added.
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}

	/**
	 * Builds the Java expressions that render the command, in the same order as
	 * createSectionParameters with the same flag: a keyword literal first, then one appendProperty
	 * call per property. With layout false that gives 53 strings, the .SECTION literal plus one
	 * for each of the 52 parameters. With layout true it gives 20: the keyword, the quoted name,
	 * then one for each of the other 18 parameters.
	 */
	private static String[] createSectionGenerateLines(boolean layout)
	{
		ArrayList<String> result = new ArrayList<>();

		// A layout line starts with the keyword plus a trailing space because the quoted name
		// follows directly. A section line starts with the bare keyword, and only property calls
		// follow it.
		if (layout)
		{
			result.add("\".LAYOUT \"");
			// When the name is null or empty, the expression assigns NewLayout to mName before
			// formatting it, so rendering has a side effect. A layout created with an empty name
			// is called NewLayout from then on, and rendering it again gives the same text.
			result.add(
					"formatApposString(mName == null || mName.isEmpty() ? mName = \"NewLayout\" : mName)");
		}
		else
		{
			result.add("\".SECTION\"");
		}

		// The else branch writes the parent layout under the key layout. A section uses the same
		// key for its mLayout value further down, so which field fills the key depends only on the
		// flag.
		if (!layout)
		{
			result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
			result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
			result.add("appendProperty(result, \"collate\", mCollate)");
			result.add("appendProperty(result, \"columnCount\", mColumnCount)");
			result.add("appendProperty(result, \"columnGap\", mColumnGap)");
			// columnLefts is passed with an extra false, as are paperSize, watermark, the
			// section's layout value and emptyBackPageLayout. The other section property calls use
			// the three-argument form.
			result.add("appendProperty(result, \"columnLefts\", mColumnLefts, false)");
			result.add("appendProperty(result, \"columnsMarginRight\", mColumnsMarginRight)");
		}
		else
		{
			result.add("appendProperty(result, \"layout\", mParentLayout)");
		}

		// Shared lines follow the same interleaving as the parameter list. For either flag, the
		// nth string after the keyword belongs to the nth parameter, with the layout's quoted-name
		// string counting as the name parameter.
		result.add("appendProperty(result, \"contentHeight\", mContentHeight)");

		if (!layout)
		{
			// copies, description and duplexMode sit between contentHeight and footer for sections
			// only, mirroring their place in the parameter list.
			result.add("appendProperty(result, \"copies\", mCopies)");
			result.add("appendProperty(result, \"description\", mDescription)");
			result.add("appendProperty(result, \"duplexMode\", mDuplexMode)");
		}

		// Keys are written exactly as these literals. They equal the parameter names except for
		// two: the role key, written Role, and the layout parent, written under layout.
		result.add("appendProperty(result, \"footer\", mFooter)");
		result.add("appendProperty(result, \"header\", mHeader)");
		result.add("appendProperty(result, \"landscape\", mLandscape)");
		result.add("appendProperty(result, \"marginLeft\", mMarginLeft)");
		result.add("appendProperty(result, \"marginTop\", mMarginTop)");
		result.add("appendProperty(result, \"marginRight\", mMarginRight)");
		result.add("appendProperty(result, \"marginBottom\", mMarginBottom)");
		result.add("appendProperty(result, \"mediumMap\", mMediumMap)");
		result.add("appendProperty(result, \"outputTray\", mOutputTray)");

		// pageSide is rendered for sections only. This keeps the section strings and the section
		// parameters at the same length, 53 against 52 plus the keyword.
		if (!layout)
			result.add("appendProperty(result, \"pageSide\", mPageSide)");

		result.add("appendProperty(result, \"paperSource\", mPaperSource)");
		result.add("appendProperty(result, \"paperSize\", mPaperSize, false)");

		// The page position pair is section-only, like its two parameters.
		if (!layout)
		{
			result.add("appendProperty(result, \"pagePosLeft\", mPagePosLeft)");
			result.add("appendProperty(result, \"pagePosTop\", mPagePosTop)");
		}
		result.add("appendProperty(result, \"watermark\", mWatermark, false)");
		result.add("appendProperty(result, \"headerHeight\", mHeaderHeight)");
		result.add("appendProperty(result, \"footerHeight\", mFooterHeight)");

		// Twenty section-only property calls, one for each parameter of the matching block in
		// createSectionParameters and in the same order.
		if (!layout)
		{
			result.add("appendProperty(result, \"outputControlValidity\", mOutputControlValidity)");
			result.add("appendProperty(result, \"defaultTabStop\", mDefaultTabStop)");
			result.add("appendProperty(result, \"pageNumberStart\", mPageNumberStart)");
			result.add("appendProperty(result, \"footerOnLastPage\", mFooterOnLastPage)");
			result.add("appendProperty(result, \"keep\", mKeep)");
			result.add("appendProperty(result, \"minSpace\", mMinSpace)");
			result.add("appendProperty(result, \"parStyle\", mParStyle)");
			// The section's SectionLayoutProperty is written under the key layout with false, the
			// same key that a layout uses for its parent name.
			result.add("appendProperty(result, \"layout\", mLayout, false)");
			result.add("appendProperty(result, \"attachmentPageRange\", mAttachmentPageRange)");
			result.add("appendProperty(result, \"attachmentUrl\", mAttachmentUrl)");
			result.add("appendProperty(result, \"useAttachmentPageSizes\", mUseAttachmentPageSizes)");
			result.add("appendProperty(result, \"optional\", mOptional)");
			result.add("appendProperty(result, \"optionalGroupId\", mOptionalGroupId)");
			result.add("appendProperty(result, \"id\", mId)");
			// The key literal is Role, capitalised, while the parameter is role. The paragraph
			// lines also write Role.
			result.add("appendProperty(result, \"Role\", mRole)");
			result.add("appendProperty(result, \"produceEndnotes\", mProduceEndnotes)");
			result.add("appendProperty(result, \"attachmentLeft\", mAttachmentLeft)");
			result.add("appendProperty(result, \"attachmentTop\", mAttachmentTop)");
			result.add("appendProperty(result, \"attachmentWidth\", mAttachmentWidth)");
			result.add("appendProperty(result, \"attachmentHeight\", mAttachmentHeight)");
		}

		// Both separators are rendered for sections and layouts, after everything else they share.
		result.add("appendProperty(result, \"endnoteSeparator\", mEndnoteSeparator)");
		result.add("appendProperty(result, \"footnoteSeparator\", mFootnoteSeparator)");

		// Last two section-only strings, pairing with emptyBackPageLayout and footnoteNumberStart
		// at the end of the section parameter list.
		if (!layout)
		{
			result.add("appendProperty(result, \"emptyBackPageLayout\", mEmptyBackPageLayout, false)");
			result.add("appendProperty(result, \"footnoteNumberStart\", mFootnoteNumberStart)");
		}

		return result.toArray(new String[result.size()]);
	}

    /**
     * Imports for the .GRF .COMB entry. java.util.Set is needed because createCombParameters
     * declares separatorPositions as Set<Integer>. It is declared just before DATA, which is
     * enough: static fields initialise top to bottom, so this array exists by the time DATA reads
     * it.
     */
    private static final String[] COMB_ADDITIONAL_IMPORTS = {
            "de.dorrevia.mtext.editor.device.Color",
            "de.dorrevia.mtext.editor.model.FontInformation",
            "de.dorrevia.mtext.editor.model.UnitValue",
            "java.util.Set"
    };

    // Table of atom syntax definitions, each entry describing how one command is written in source form.
    private static final AtomSyntaxData[] DATA = { new AtomSyntaxData("AtomChkSyntax", new String[] {
            "de.dorrevia.mtext.editor.model.VariableName",
            "de.dorrevia.mtext.editor.model.ModelErrorType",
            "java.util.List"
    }, "Syntax of <code>.CHK *nn,checkings </code> - verification of variable value.", new String[] {
            "\".CHK \"",
            "mVariable.toOriginalMTextString()",
            "\",\"",
            "mCheckings.toMTextString()"
    }, new AtomSyntaxData.Parameter[] {
            new AtomSyntaxData.Parameter("VariableName", "variable"),
            new AtomSyntaxData.Parameter("VariableValueCheckings", "checkings"),
    }, MTextCommand.CHK, AtomSyntaxData.Global.UNIQUE, new AtomChkInclude(),
            "AtomMTextSyntax", InsertionPoint.BEFORE_SOURCE_TAG, "AtomEckSyntax.class.getSimpleName()"),
            new AtomSyntaxData("AtomDscSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC description</code> - generic description line", new String[] { "\".DSC \"", "ifSet(mDescription)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "description") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomFixmeSyntax", new String[] {}, // imports
                    "Syntax of <code>.FIXME message</code>", new String[] { "\".FIXME\"", "ifSet(mMessage, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "message") }, MTextCommand.FIXME),
            new AtomSyntaxData("AtomTodoSyntax", new String[] {}, // imports
                    "Syntax of <code>.TODO message</code>", new String[] { "\".TODO\"", "ifSet(mMessage, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "message") }, MTextCommand.TODO),
            new AtomSyntaxData("AtomDebugSyntax", new String[] { "de.dorrevia.mtext.api.scripting.IDebugger.MessageLevel", // imports
            }, "Syntax of <code>.DEBUG [level,]message</code>", new String[] { // getSyntaxLines()
                    "\".DEBUG \"",
                    "mLevel != null ? mLevel + \",\" : \"\"",
                    "ifSet(mMessage)",
            }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("MessageLevel", "level"), new AtomSyntaxData.Parameter("String", "message"), },
            MTextCommand.DEBUG),
            new AtomSyntaxData("AtomDscCurSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", // imports
            }, "Syntax of <code>.DSC CUR *nn</code> - cursor position after opening the dialog.", new String[] { // getSyntaxLines()
                    "\".DSC CUR \"",
                    "ifSet(mVariable)",
            }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variable") }, MTextCommand.DSC,
            AtomSyntaxData.Global.GLOBAL, null, "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomDscExplainModeSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC EXPLAINMODE=0|1</code>", new String[] { "\".DSC EXPLAINMODE=\"", "mValue ? \"0\" : \"1\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "value") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomDscForceSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC FORCE</code>", new String[] { "\".DSC FORCE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.DSC),
            new AtomSyntaxData("AtomDscGuiHideSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI HIDE</code>", new String[] { "\".DSC GUI HIDE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.DSC, AtomSyntaxData.Global.GLOBAL, null, "AtomMTextSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomDscKeySyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC KEY value</code>", new String[] { "\".DSC KEY \"", "mValue", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "value") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomDscPropertySyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC PROPERTY key=value</code>", new String[] { "\".DSC PROPERTY \"", "isSet(mKey) ? mKey + \"=\" + mValue : \"\"", },
                    // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "key"), new AtomSyntaxData.Parameter("String", "value"), },
                    MTextCommand.DSC),
            new AtomSyntaxData("AtomDscLibSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC LIB value</code>", new String[] { "\".DSC LIB \"", "mValue", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "value") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomDscTextSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC TEXT BEGIN|END</code>", new String[] { "\".DSC TEXT \"", "mBegin ? \"BEGIN\" : \"END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "begin") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomDscTextHintSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC TEXT HINT description</code> - generic description line", new String[] { "\".DSC TEXT HINT \"", "ifSet(mDescription)", },
                    // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "description") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomKeySyntax", new String[] { "de.dorrevia.mtext.api.editor.KeyValuePair.KeyScope", // imports
            }, "Syntax of <code>.KEY [ValidFor=page|document] aspect,value</code>", new String[] { // getSyntaxLines()
                    "\".KEY\"",
                    "isSet(mScope) ? \" ValidFor=\" + mScope : \"\"",
                    "\" \"",
                    "mAspect",
                    "\",\"",
                    "mDescriptor",
            }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "aspect"), new AtomSyntaxData.Parameter("String", "descriptor"),
                    new AtomSyntaxData.Parameter("KeyScope", "scope"), }, MTextCommand.KEY),
            new AtomSyntaxData("AtomPgmSyntax", new String[] {}, // imports
                    "Syntax of <code>.PGM [/C] [/TRUNCATE_VARIABLES] program parameters</code>", new String[] { "\".PGM \"", "mDefaultArguments ? \"/C \" : \"\"",
                            "mTruncateVariables ? \"/TRUNCATE_VARIABLES \" : \"\"", "mProgram", "ifSet(mParameters, \" \")", }, new AtomSyntaxData.Parameter[] { // getSyntaxLines()
                    new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"),
                            new AtomSyntaxData.Parameter("boolean", "defaultArguments"), new AtomSyntaxData.Parameter("boolean", "truncateVariables"), },
                    MTextCommand.PGM),
            new AtomSyntaxData("AtomPgmHostSyntax", new String[] {}, // imports
                    "Syntax of <code>.PGM /H program parameters</code>",
                    new String[] { "\".PGM /H \"", "mTruncateVariables ? \"/TRUNCATE_VARIABLES \" : \"\"", "mProgram", "ifSet(mParameters, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"),
                            new AtomSyntaxData.Parameter("boolean", "truncateVariables"), }, MTextCommand.PGM),
            new AtomSyntaxData("AtomPgmJavaSyntax", new String[] {}, // imports
                    "Syntax of <code>.PGM JAVA className parameters</code>", new String[] { "\".PGM JAVA \"", "mClassName", "\" \"", "mParameters", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "className"), new AtomSyntaxData.Parameter("String", "parameters"), }, MTextCommand.PGM),
            new AtomSyntaxData("AtomPgmRemoteSyntax", new String[] {}, // imports
                    "Syntax of <code>.PGM /S program parameters</code>", new String[] { "\".PGM /S \"", "mTruncateVariables ? \"/TRUNCATE_VARIABLES \" : \"\"",
                            "mProgram", "\" \"", "mParameters", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"),
                            new AtomSyntaxData.Parameter("boolean", "truncateVariables"), }, MTextCommand.PGM),
            new AtomSyntaxData("AtomPwdSyntax", new String[] {}, // imports
                    "Syntax of <code>.PWD value</code>", new String[] { "\".PWD \"", "mPassword" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "password") }, MTextCommand.PWD, AtomSyntaxData.Global.LOCAL),
            new AtomSyntaxData("AtomGrfEllSyntax", new String[] { "de.dorrevia.mtext.editor.device.Rectangle" }, "Syntax of <code>.GRF .ELL ycent/xcent yhalf/xhalf [s-ang/i-ang] [id=unique identifier]</code>",
                    new String[] { "\".GRF .ELL \"", // ".GRF .ELL "
                            "formatPoint(mBounds.getLeft() + mBounds.getWidth() / 2, mBounds.getTop() + mBounds.getHeight() / 2)",
                            "\" \"", // ".GRF .ELL y x [s/a] [id=..]"
                            "formatPoint(mBounds.getWidth() / 2, mBounds.getHeight() / 2)",
                            "(mStartAngle != 0) || (mArcAngle != 0) ? \" \" + mStartAngle + \"/\" + mArcAngle : \"\"",
                            "isSet(mId) ? \" Id=\" + mId : \"\"" }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Rectangle", "bounds"),
                            new AtomSyntaxData.Parameter("int", "startAngle"), new AtomSyntaxData.Parameter("int", "arcAngle"), new AtomSyntaxData.Parameter("String", "id"), },
                    MGrafCommand.ELL, AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomGrfCombSyntax", COMB_ADDITIONAL_IMPORTS, "Syntax of <code>.GRF .COMB [properties] </code>", createCombGenerateLines(),
                    createCombParameters(), MGrafCommand.COMB, AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomGrfApvSyntax", new String[] {}, // imports
                    "Syntax of <code>.GRF .APV [OFF]</code>", new String[] { "\".GRF .APV \"", "mBorder ? \"\" : \"OFF\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "border") }, MGrafCommand.APV,
                    AtomSyntaxData.Global.GLOBAL, null, "AbstractGrfGlobalSettingSyntax", InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomGrfBcfSyntax", new String[] { "de.dorrevia.mtext.editor.device.Point", },
                    "Syntax of <code>.GRF .BCF yadd/xadd [yperc/xperc] [id=unique identifier]</code>",
                    new String[] { "\".GRF .BCF \"", // ".GRF .BCF "
                            "isSet(mTranslation) ? formatPoint(mTranslation) : \"0/0\"", // yoff/xoff
                            "\" \"",
                            "isSet(mScalePercent) ? formatPercent(mScalePercent) : \"0/0\"", // yscale/xscale
                            "isSet(mId) ? \" Id=\" + mId : \"\"" },
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Point", "translation"), new AtomSyntaxData.Parameter("Point", "scalePercent"),
                            new AtomSyntaxData.Parameter("String", "id"), }, MGrafCommand.BCF, AtomSyntaxData.Global.UNIQUE, null, "AbstractGrfSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("-1"),
            new AtomSyntaxData("AtomGrfCaaSyntax", new String[] { "de.dorrevia.mtext.editor.device.BrushStyle", "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.graf.FillAttributes", },
                    "Syntax of <code>.GRF .CAA style/color/rotation</code>",
                    new String[] { "\".GRF .CAA \"", // ".GRF .CAA "
                            "mBrush.getMTextStyle()", // Style
                            "\"/\"",
                            "mColorIndex", // Color
                            "\"/\"",
                            "mBrush.getMTextLineDirection()" }, // Rotation
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("BrushStyle", "brush"), new AtomSyntaxData.Parameter("int", "colorIndex"), },
                    MGrafCommand.CAA, AtomSyntaxData.Global.GLOBAL, new GrfCaaAtomSyntaxInclude(), "AbstractGrfGlobalSettingSyntax", null, null),
            new AtomSyntaxData("AtomGrfFtnSyntax", new String[] {},
                    "Syntax of <code>.GRF .FTN fontName</code>", new String[] { "\".GRF .FTN \"", "ifSet(mFontName)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "fontName") }, MGrafCommand.FTN, AtomSyntaxData.Global.GLOBAL,
                    null, "AbstractGrfGlobalSettingSyntax", InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomGrfPolyPointSyntax", new String[] { "de.dorrevia.mtext.editor.device.Point", },
                    "Syntax of <code>.GRF .SDA|.SLN|.DTV ypos/xpos [RE] [id=unique identifier]</code>",
                    new String[] { "\".GRF \"", // .GRF
                            "mType.toMTextString()", // .SDA|.SLN|.DTV
                            "\" \"",
                            "formatPoint(mPosition)", // Position
                            "(mType == PolyPointType.POLY_NEXT) && mRelative ? \" RE\" : \"\"", // [RE]
                            "(mType != PolyPointType.POLY_NEXT) && isSet(mId) ? \" Id=\" + mId : \"\"" }, // [Id=..]
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("PolyPointType", "type"), new AtomSyntaxData.Parameter("Point", "position"),
                            new AtomSyntaxData.Parameter("boolean", "relative"), new AtomSyntaxData.Parameter("String", "id") }, MGrafCommand.SDA,
                    AtomSyntaxData.Global.UNIQUE, new GrfPolyPointAtomSyntaxInclude(), "AbstractGrfSyntax", null, null),
            new AtomSyntaxData("AtomGrfSymSyntax", new String[] {
                    "de.dorrevia.mtext.editor.device.Point",
                    "de.dorrevia.mtext.editor.device.Rectangle",
                    "de.dorrevia.mtext.editor.model.graf.SymbolType",
            }, "Syntax of <code>.GRF .SYM type y/x width/heigth</code>", new String[] { // getSyntaxLines()
                    "\".GRF .SYM \"", // ".GRF .SYM"
                    "mType.getName()", // Type
                    "\" \"",
                    "formatPoint(mCenter)", // Center
                    "\" \"",
                    "formatPoint(mAxis)" }, // Axis
                    new AtomSyntaxData.Parameter[] { // getParameters()
                            new AtomSyntaxData.Parameter("SymbolType", "type"), // Type
                            new AtomSyntaxData.Parameter("Point", "center"), // Center
                            new AtomSyntaxData.Parameter("Point", "axis"), // Axis
                    }, MGrafCommand.SYM, AtomSyntaxData.Global.UNIQUE, new GrfSymAtomSyntaxInclude(), "AbstractGrfSyntax", null, null),
            new AtomSyntaxData("AtomGrfTrtSyntax", new String[] {},
                    "Syntax of <code>.GRF .TRT number</code>", new String[] { "\".GRF .TRT \"", "mCharNumber", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "charNumber") }, MGrafCommand.TRT, AtomSyntaxData.Global.UNIQUE, new GrfTrtAtomSyntaxInclude(), "AtomGrfTextElementSyntax",
                    null, null),
            new AtomSyntaxData("AtomGrfTcwSyntax", new String[] { "de.dorrevia.mtext.editor.device.Point" }, // imports
                    "Syntax of <code>.GRF .TCW ypos/xpos[/angle] [chigh/cwide] [id=unique identifier]</code>",
                    new String[] { "\".GRF .TCW \"", // ".GRF .TCW "
                            "formatPoint(mPosition)",
                            "mRotation != 0 ? \"/\" + mRotation : \"\"", // /[angle]
                            "\" \"",
                            "formatPoint(mSize)", // CHigh/CWide
                            "isSet(mId) ? \" Id=\" + mId : \"\"" }, // [id=unique identifier]
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Point", "position"), new AtomSyntaxData.Parameter("Point", "size"),
                            new AtomSyntaxData.Parameter("int", "rotation"), new AtomSyntaxData.Parameter("String", "id") }, MGrafCommand.TCW,
                    AtomSyntaxData.Global.UNIQUE, null, "AbstractGrfTextPositionSyntax", null, null),
            new AtomSyntaxData("AtomGrfTxwSyntax",
                    new String[] { "de.dorrevia.mtext.editor.device.Point" }, // imports
                    "Syntax of <code>.GRF .TXW ypos/xpos[/angle] [chigh/cwide] [id=unique identifier]</code>",
                    new String[] { "\".GRF .TXW \"", // ".GRF .TXW "
                            "formatPoint(mPosition)", // ypos/xpos
                            "mRotation != 0 ? \"/\" + mRotation : \"\"", // /[angle]
                            "\" \"",
                            "formatPoint(mSize)", // CHigh/CWide
                            "isSet(mId) ? \" Id=\" + mId : \"\"" }, // [Id=Unique identifier]
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Point", "position"), new AtomSyntaxData.Parameter("Point", "size"),
                            new AtomSyntaxData.Parameter("int", "rotation"), new AtomSyntaxData.Parameter("String", "id") }, MGrafCommand.TXW,
                    AtomSyntaxData.Global.UNIQUE, null, "AbstractGrfTextPositionSyntax", null, null),
            new AtomSyntaxData("AtomGrfTspSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.graf.TextStartPosition", }, // imports
                    "Syntax of <code>.GRF .TSP {U|C|L}/{L|C|R}</code>", new String[] { "\".GRF .TSP \"", "mTextStartPosition.getVertical().toMTextString()", "\"/\"",
                            "mTextStartPosition.getHorizontal().toMTextString()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("TextStartPosition", "textStartPosition") }, MGrafCommand.TSP,
                    AtomSyntaxData.Global.GLOBAL, null, "AbstractGrfGlobalSettingSyntax", InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomGrfEcfSyntax", new String[] { }, // imports
                    "Syntax of <code>.GRF .ECF</code>", new String[] { "\".GRF .ECF\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MGrafCommand.ECF, AtomSyntaxData.Global.UNIQUE, null, "AbstractGrfSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("Integer.MAX_VALUE"),
            new AtomSyntaxData("AtomGrfLnaSyntax",
                    new String[] { "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.device.LineWidth", "de.dorrevia.mtext.editor.device.PenStyle", "de.dorrevia.mtext.editor.device.LineEnd", "de.dorrevia.mtext.editor.device.LineJoin",
                            "de.dorrevia.mtext.editor.model.graf.LineAttributes", "de.dorrevia.mtext.editor.model.Constants", "de.dorrevia.mtext.editor.model.Constants.MTextUnit", }, // imports
                    "Syntax of <code>.GRF .LNA lineWidth/penStyle/colorIndex lineEnd/lineJoin</code>",
                    new String[] { "\".GRF .LNA \"", // ".GRF .LNA "
                            "((double)Math.round(Constants.twipsToUnit((double)mLineWidth.getLineWidth(),MTextUnit.CM)*1000))/1000 + \"cm\"",
                            "\"/\"",
                            "mPenStyle.getId()",
                            "\"/\"",
                            "mColorIndex",
                            "\" \"",
                            "mLineEnd != null ? mLineEnd.getId() : LineEnd.LE_SQUARE_ID",
                            "\"/\"",
                            "mLineJoin != null ? mLineJoin.getId() : 1" },
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("LineWidth", "lineWidth"),
                            new AtomSyntaxData.Parameter("LineEnd", "lineEnd"),
                            new AtomSyntaxData.Parameter("LineJoin", "lineJoin"),
                            new AtomSyntaxData.Parameter("PenStyle", "penStyle"),
                            new AtomSyntaxData.Parameter("int", "colorIndex"),
                    }, MGrafCommand.LNA, AtomSyntaxData.Global.GLOBAL, new GrfLnaAtomSyntaxInclude(), "AbstractGrfGlobalSettingSyntax", null, null),
            new AtomSyntaxData("AtomGrfPfrSyntax", new String[] {}, // imports
                    "Syntax of <code>.GRF .PFR</code>", new String[] { "\".GRF .PFR\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MGrafCommand.PFR, AtomSyntaxData.Global.GLOBAL, null, "AbstractGrfGlobalSettingSyntax",
                    InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomGrfTxlSyntax",
                    new String[] { "de.dorrevia.mtext.editor.device.FontStyle" }, // imports
                    "Syntax of <code>.GRF .TXL text</code>",
                    new String[] { "\".GRF .TXL \"", // ".GRF .TXL
                            "FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_BOLD) ? \"<F>\" : \"\"", // <F>
                            "FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_ITALIC) ? \"<K>\" : \"\"", // <K>
                            "FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_UNDERLINED) ? \"<U>\" : \"\"", // <U>
                            "mTextLine", // Text
                    },
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "fontStyle"), new AtomSyntaxData.Parameter("String", "textLine") },
                    MGrafCommand.TXL, AtomSyntaxData.Global.UNIQUE, null, "AtomGrfTextElementSyntax", null, null),
            new AtomSyntaxData("AtomGrfDbrSyntax",
                    new String[] { "de.dorrevia.mtext.editor.device.Rectangle", "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.GRF .DBR y1/x1 y2/x2/radius [id=unique identifier]</code>",
                    new String[] { "\".GRF .DBR \"", // ".GRF .DBR "
                            "formatPoint(mBounds.getLeft(), mBounds.getTop())",
                            "\" \"",
                            "formatPoint(mBounds.getRight(), mBounds.getBottom())",
                            "mRadius != 0 ? \"/\" + formatInt(Constants.twipsToMGraf(mRadius)) : \"\"",
                            "isSet(mId) ? \" Id=\" + mId : \"\"" },
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Rectangle", "bounds"), new AtomSyntaxData.Parameter("int", "radius"),
                            new AtomSyntaxData.Parameter("String", "id"), }, MGrafCommand.DBR, AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomFieldTypeSyntax", new String[] { }, // imports
                    "Syntax of <code>.FIELDTYPE 'field name' [allowRead=([role[,role]...]]) [allowWrite=([role[,role]...]]) [denyRead=([role[,role]...]] [denyWrite=(role[,role]...]) </code>",
                    new String[] { "\".FIELDTYPE \"", "formatApposString(mName)",
                            "appendProperty(result, \"allowRead\", mAllowRead, false)",
                            "appendProperty(result, \"allowWrite\", mAllowWrite, false)",
                            "appendProperty(result, \"denyRead\", mDenyRead, false)",
                            "appendProperty(result, \"denyWrite\", mDenyWrite, false)",
                    }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name"), new AtomSyntaxData.Parameter("StringValues", "allowRead"),
                            new AtomSyntaxData.Parameter("StringValues", "allowWrite"), new AtomSyntaxData.Parameter("StringValues", "denyRead"),
                            new AtomSyntaxData.Parameter("StringValues", "denyWrite"), },
                    MTextCommand.FIELDTYPE, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),

            new AtomSyntaxData("AtomImgMessageSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG MSG 'message' ['soundfile']</code>", new String[] { "\".IMG MSG \"", "formatImgApposString(mMessage)",
                            "isSet(mSoundFile) ? \" \" + formatImgApposString(mSoundFile) : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "message"), new AtomSyntaxData.Parameter("String", "soundFile"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgFontSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color" }, // imports
                    "Syntax of <code>.IMG FONT Fn ['fontFace'] [size] [STYLE=style] [COLOR=clr]</code>",
                    new String[] { "\".IMG FONT F\"", "mFontIndex",
                            "isSet(mFontFace) ? \" \" + formatImgApposString(mFontFace) : \"\"",
                            "mSize > 0 ? \" \" + mSize : \"\"",
                            "mAttributes > 0 ? \" STYLE=\" + formatImgFontStyle(mAttributes) : \"\"",
                            "isSet(mColor) ? \" COLOR=\" + formatColor(mColor, \"cl\") : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "fontIndex"), new AtomSyntaxData.Parameter("String", "fontFace"),
                            new AtomSyntaxData.Parameter("int", "size"), new AtomSyntaxData.Parameter("int", "attributes"), new AtomSyntaxData.Parameter("Color", "color"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgFocusVariableSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName" }, // imports
                    "Syntax of <code>.IMG CUR *nn", new String[] { "\".IMG CUR \"", "ifSet(mVariableName)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variableName") }, MTextCommand.IMG,
                    AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgPushButtonSyntax", new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", }, // imports
                    "Syntax of <code>.IMG PUSHBUTTON key lin col [width height]  'label'</code>",
                    new String[] { "\".IMG PUSHBUTTON PF\"", "formatImgInt(mKeyCode)", "\" \"", "formatImgPosition(mPosition)", "\" \"", "mSize.getX()", "\" \"",
                            "mSize.getY()", "\" \"", "formatImgApposString(mCaption)", "formatFieldType(mFieldType)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DialogUnitPoint", "position"), new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("int", "keyCode"), new AtomSyntaxData.Parameter("String", "caption"), new AtomSyntaxData.Parameter("String", "fieldType"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax implements IImgFieldSyntax", InsertionPoint.SNIPPET_TOP, null)
                    .setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgBackgroundImageSyntax", new String[] { "de.dorrevia.mtext.editor.device.ImagePosition" }, // imports
                    "Syntax of <code>.IMG BACKGROUND 'filename' [STRETCHED|TILED|CENTERED]</code>",
                    new String[] { "\".IMG BACKGROUND \"", "isSet(mImageFileName) ? formatImgApposString(mImageFileName) : \"\"", "\" \"",
                            "mImagePosition != null ? mImagePosition.toMTextString() : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "imageFileName"), new AtomSyntaxData.Parameter("ImagePosition", "imagePosition"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax", InsertionPoint.SNIPPET_TOP, null)
                    .setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgBackgroundColorSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", }, // imports
                    "Syntax of <code>.IMG BACKGROUND COLOR=color</code>", new String[] { "\".IMG BACKGROUND COLOR=\"", "formatColor(mColor, \"CL\")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Color", "color"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax", InsertionPoint.SNIPPET_TOP, null)
                    .setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgListItemSyntax",
                    new String[] { "de.dorrevia.mtext.util.StringUtilities" }, // imports
                    "Syntax of <code>.IMG LISTITEM value description</code>",
                    new String[] { "\".IMG LISTITEM \"", "formatImgApposString(mValue)",
                            "StringUtilities.isEmpty(mDescription) || mDescription.equals(mValue) ? \"\" : \" \" + formatImgApposString(mDescription)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "value"), new AtomSyntaxData.Parameter("String", "description"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax"),
            new AtomSyntaxData("AtomImgComboItemSyntax",
                    new String[] { "de.dorrevia.mtext.util.StringUtilities" }, // imports
                    "Syntax of <code>.IMG COMBOITEM value description</code>",
                    new String[] { "\".IMG COMBOITEM \"", "formatImgApposString(mValue)",
                            "StringUtilities.isEmpty(mDescription) || mDescription.equals(mValue) ? \"\" : \" \" + formatImgApposString(mDescription)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "value"), new AtomSyntaxData.Parameter("String", "description"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax"),
            new AtomSyntaxData("AtomImgRadioButtonSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG RADIOBUTTON value</code>", new String[] { "\".IMG RADIOBUTTON \"", "formatImgApposString(mValue)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "value") }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax"),
            new AtomSyntaxData("AtomImgRadioEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG RADIOEND</code>", new String[] { "\".IMG RADIOEND\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_BOTTOM"),
            new AtomSyntaxData("AtomImgListEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG LISTEND</code>", new String[] { "\".IMG LISTEND\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_BOTTOM"),
            new AtomSyntaxData("AtomImgDefaultOrderSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG DEFAULTORDER TRUE|FALSE</code>", new String[] { "\".IMG DEFAULTORDER \"", "mDefaultOrder ? \"TRUE\" : \"FALSE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "defaultOrder"), }, MTextCommand.IMG, AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_IMG_TOP"),
            new AtomSyntaxData("AtomImgLabelSyntax", new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.IMG row col attr 'Text' [Fn] [Rotation=xx] [FocusControl=*var]</code>",
                    new String[] { "\".IMG  \"",            // ".IMG "
                            "formatImgPosition(mPosition)",
                            "\" S7 \"",
                            "formatImgApposString(mLabel)",
                            "\"\"",
                            "mFontIndex > 0 ? \" Font=F\" + mFontIndex : \"\"",
                            "mRotation > 0 ? \" Rotation=\" + mRotation : \"\"",
                            "formatFieldType(mFieldType)",
                            "mFocusControl != null ? \" FocusControl=\" + mFocusControl : \"\""
                    },
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("String", "label"),
                            new AtomSyntaxData.Parameter("int", "fontIndex"),
                            new AtomSyntaxData.Parameter("int", "rotation"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("VariableName", "focusControl"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax implements IImgFieldSyntax"),
            new AtomSyntaxData("AtomImgEditSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.DialogUnitPoint",
                    "de.dorrevia.mtext.editor.model.DialogUnitValue",
                    "de.dorrevia.mtext.editor.model.ImgEditFieldAttributes",
                    "de.dorrevia.mtext.editor.model.VariableName",
            }, "Syntax of <code>.IMG *var row col attr len [classField] [MAXLENGTH=maxlen] [fieldType=<fielTypedName>]</code>",
                    new String[] { "\".IMG          \"", // ".IMG *var row col attr len [classfield]
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)",
                            "\" \"",
                            "getAttributes().toMTextString()",
                            "\" \"",
                            "getSize().getX()",
                            "getSize().getX().isLegacyValue() && getSize().getX().getColumns() == mMaxLength ? \"\" : \" MAXLENGTH=\" + mMaxLength",
                            "formatFieldType(mFieldType)",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    }, new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("ImgEditFieldAttributes", "attributes"),
                            new AtomSyntaxData.Parameter("int", "maxLength"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),

                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new EditAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgAttributedFieldSyntax"),
            new AtomSyntaxData("AtomImgMemoSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.DialogUnitPoint",
                    "de.dorrevia.mtext.editor.model.DialogUnitValue",
                    "de.dorrevia.mtext.editor.model.ImgEditFieldAttributes",
                    "de.dorrevia.mtext.editor.model.VariableName",
            }, "Syntax of <code>.IMG MLE *var row col attr len height lines [variablePerLine=true|false]</code>",
                    new String[] { "\".IMG MLE      \"", // ".IMG MLE *var row col attr len height lines"
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)",
                            "\" \"",
                            "getAttributes().toMTextString()",
                            "\" \"",
                            "getSize().getX()",
                            "\" \"",
                            "getSize().getY()",
                            "\" \"",
                            "formatImgInt(mMaxLines)",
                            "formatFieldType(mFieldType)",
                            "isSet(mVariablePerLine) ? \" variablePerLine=\" + mVariablePerLine.toString() :  \"\"",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    }, new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("ImgEditFieldAttributes", "attributes"),
                            new AtomSyntaxData.Parameter("int", "maxLines"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("Boolean", "variablePerLine"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new MemoAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgAttributedFieldSyntax"),
            new AtomSyntaxData("AtomImgDateSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.DialogUnitPoint",
                    "de.dorrevia.mtext.editor.model.DialogUnitValue",
                    "de.dorrevia.mtext.editor.model.ImgEditFieldAttributes",
                    "de.dorrevia.mtext.editor.model.VariableName",
            }, "Syntax of <code>.IMG DATE *var row col attr len [format]</code>",
                    new String[] { "\".IMG DATE     \"", // ".IMG DATE *var row col attr len [format]"
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)",
                            "\" \"",
                            "getAttributes().toMTextString()",
                            "\" \"",
                            "getSize().getX()",
                            "mFormat != null ? \" '\" + mFormat + \"'\": \"\"",
                            "formatFieldType(mFieldType)",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    }, new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("ImgEditFieldAttributes", "attributes"),
                            new AtomSyntaxData.Parameter("String", "format"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new DateEditAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgAttributedFieldSyntax"),
            new AtomSyntaxData("AtomImgListboxSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.DialogUnitPoint",
                    "de.dorrevia.mtext.editor.model.DialogUnitValue",
                    "de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser",
                    "de.dorrevia.mtext.editor.model.VariableName",
            }, "Syntax of <code>.IMG LISTBOX *nn znr snr len high ['datasource'] [SORTED] [DataModelItems=(valueNode, displayTextNode)]</code>",
                    new String[] { "\".IMG LISTBOX  \"", // ".IMG LISTBOX *nn"
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)",
                            "\" \"",
                            "getSize().getX()", // x
                            "\" \"",
                            "getSize().getY()", // y
                            "isSet(mDataSource) ? \" \" + formatImgApposString(mDataSource) : \"\"",
                            "mSorted ? \" \" + MTextDocumentSyntaxParser.PARAM_SORTED : \"\"",
                            "formatFieldType(mFieldType)",
                            "isSet(mValueNode) ? \" \"  + \"DataModelItems=(\" + mValueNode.toMTextString() + (isSet(mDisplayTextNode) ? " +
                                    "\", \" + mDisplayTextNode.toMTextString() : \"\") + \")\" : \"\"",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    },
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("String", "dataSource"),
                            new AtomSyntaxData.Parameter("boolean", "sorted"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("VariableName", "valueNode"),
                            new AtomSyntaxData.Parameter("VariableName", "displayTextNode"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new ListboxAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgEditFieldSyntax"),
            new AtomSyntaxData("AtomImgComboboxSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.DialogUnitPoint",
                    "de.dorrevia.mtext.editor.model.DialogUnitValue",
                    "de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser",
                    "de.dorrevia.mtext.editor.model.VariableName",
            }, "Syntax of <code>.IMG COMBOBOX|COMBODDL *nn znr snr len high ['datasource'] [SORTED] [MAXLENGTH=maxlen] [DataModelItems=(valueNode, displayTextNode)]</code>",
                    new String[] { "\".IMG \"", // ".IMG COMBOBOX|ComboDDL *nn"
                            "mEditable ? MTextDocumentSyntaxParser.PARAM_COMBOBOX : MTextDocumentSyntaxParser.PARAM_COMBODDL",
                            "\" \"",
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)",
                            "\" \"",
                            "getSize().getX()", // x
                            "\" \"",
                            "formatImgInt(mDropDownCount)", // y
                            "isSet(mDataSource) ? \" \" + formatImgApposString(mDataSource) : \"\"",
                            "mSorted ? \" \" + MTextDocumentSyntaxParser.PARAM_SORTED : \"\"",
                            "\" MAXLENGTH=\" + mMaxLength",
                            "formatFieldType(mFieldType)",
                            "isSet(mValueNode) ? \" \"  + \"DataModelItems=(\" + mValueNode.toMTextString() + (isSet(mDisplayTextNode) ? " +
                                    "\", \" + mDisplayTextNode.toMTextString() : \"\") + \")\" : \"\"",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    },
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("int", "dropDownCount"),
                            new AtomSyntaxData.Parameter("boolean", "editable"),
                            new AtomSyntaxData.Parameter("boolean", "sorted"),
                            new AtomSyntaxData.Parameter("String", "dataSource"),
                            new AtomSyntaxData.Parameter("int", "maxLength"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("VariableName", "valueNode"),
                            new AtomSyntaxData.Parameter("VariableName", "displayTextNode"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new ComboboxAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgEditFieldSyntax"),
            new AtomSyntaxData("AtomImgBevelSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", "de.dorrevia.mtext.editor.device.BorderStyle", "de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser", },
                    "Syntax of <code>.IMG BEVEL lin col width height [LOWERED|RAISED] [fieldType=type]</code>",
                    new String[] { "\".IMG BEVEL \"", // ".IMG BEVEL "
                            "formatImgPosition(mPosition)", // line column
                            "\" \"",
                            "getSize().getX()", // width
                            "\" \"",
                            "getSize().getY()", // height
                            "\" \"",
                            "BorderStyle.LOWERED.equals(getBorderStyle()) ? MTextDocumentSyntaxParser.PARAM_LOWERED : MTextDocumentSyntaxParser.PARAM_RAISED", // [LOWERED|RAISED]
                            "formatFieldType(mFieldType)", // field type
                    }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DialogUnitPoint", "position"), new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("BorderStyle", "borderStyle"), new AtomSyntaxData.Parameter("String", "fieldType"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax implements IImgFieldSyntax"),
            new AtomSyntaxData("AtomImgCheckboxSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", "de.dorrevia.mtext.editor.model.VariableName", },
                    "Syntax of <code>.IMG CHECKBOX *nn lin col [len] 'Caption' [TRUE=text FALSE=text] [Fn]</code>",
                    new String[] { "\".IMG CHECKBOX \"", // ".IMG CHECKBOX *nn lin col [len] .."
                            "getTargetVariable().toOriginalMTextString()",
                            "\" \"",
                            "formatImgPosition(mPosition)", // line col
                            "isSet(getSize().getX()) ? \" \" + getSize().getX() : \"\"",
                            "\" \"",
                            "formatImgApposString(mCaption)", // caption
                            "\" TRUE=\"",
                            "isSet(mTrueText) ? needsAppos(mTrueText, true) ? formatImgApposString(mTrueText) : mTrueText : \"X\"", // [TRUE=text]
                            "\" FALSE=\"",
                            "isSet(mFalseText) ? needsAppos(mFalseText, true) ? formatImgApposString(mFalseText) : mFalseText : \"\"", // [FALSE=text]
                            "mFontIndex > 0 ? \" Font=F\" + mFontIndex : \"\"", // [Fn]
                            "formatFieldType(mFieldType)",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    },
                    new AtomSyntaxData.Parameter[] { // getParameters()
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("String", "caption"),
                            new AtomSyntaxData.Parameter("String", "trueText"),
                            new AtomSyntaxData.Parameter("String", "falseText"),
                            new AtomSyntaxData.Parameter("int", "fontIndex"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new FieldAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgEditFieldSyntax"),
            new AtomSyntaxData("AtomImgRadioGroupSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", "de.dorrevia.mtext.editor.model.VariableName", "de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser", },
                    "Syntax of <code>.IMG RADIOGROUP *nn lin col width height [cols] 'title' [INDEX|TEXT] [Fn]</code>",
                    new String[] { "\".IMG RADIOGROUP \"", // .IMG RADIOGROUP *nn line column wigth height [cols] 'title'
                            "getTargetVariable().toOriginalMTextString()", // *nn
                            "\" \"",
                            "formatImgPosition(mPosition)", // line column
                            "\" \"",
                            "getSize().getX()", // width
                            "\" \"",
                            "getSize().getY()", // height
                            "\" \"",
                            "mColumns", // [cols]
                            "\" \"",
                            "formatImgApposString(mCaption)", // caption
                            "\" \"",
                            "mReturnIndex ? MTextDocumentSyntaxParser.PARAM_INDEX : MTextDocumentSyntaxParser.PARAM_TEXT", // [INDEX|TEXT]
                            "mFontIndex > 0 ? \" Font=F\" + mFontIndex : \"\"", // [Fn]
                            "formatFieldType(mFieldType)",
                            "if(isSet(mBookmark)) appendProperty(result, \"bookmark\", mBookmark)",
                    },
                    new AtomSyntaxData.Parameter[] { // getParameters()
                            new AtomSyntaxData.Parameter("VariableName", "targetVariable"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "position"),
                            new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("String", "caption"),
                            new AtomSyntaxData.Parameter("int", "columns"),
                            new AtomSyntaxData.Parameter("boolean", "returnIndex"),
                            new AtomSyntaxData.Parameter("int", "fontIndex"),
                            new AtomSyntaxData.Parameter("String", "fieldType"),
                            new AtomSyntaxData.Parameter("String", "bookmark"),
                    }, MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new FieldAtomSyntaxInclude(),
                    "AbstractImgSyntax implements IImgEditFieldSyntax "),
            new AtomSyntaxData("AtomImgPgmSyntax", new String[] {}, // imports
                    "Syntax of <code>.IMG PGM [/C] program parameters</code>", new String[] { "\".IMG PGM \"", "mDefaultArguments ? \"/C \" : \"\"",
                            "mTruncateVariables ? \"/TRUNCATE_VARIABLES \" : \"\"", "mProgram", "ifSet(mParameters, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"),
                            new AtomSyntaxData.Parameter("boolean", "defaultArguments"), new AtomSyntaxData.Parameter("boolean", "truncateVariables"), },
                    MTextCommand.IMG),
            new AtomSyntaxData("AtomImgPgmHostSyntax", new String[] {}, // imports
                    "Syntax of <code>.IMG PGM /H program parameters</code>",
                    new String[] { "\".IMG PGM /H \"", "mProgram", "ifSet(mParameters, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"), }, MTextCommand.IMG),
            new AtomSyntaxData("AtomImgPgmJavaSyntax", new String[] {}, // imports
                    "Syntax of <code>.IMG PGM JAVA className parameters</code>", new String[] { "\".IMG PGM JAVA \"", "mClassName", "ifSet(mParameters, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "className"), new AtomSyntaxData.Parameter("String", "parameters"), }, MTextCommand.IMG),
            new AtomSyntaxData("AtomImgPgmRemoteSyntax", new String[] {}, // imports
                    "Syntax of <code>.IMG PGM /S program parameters</code>", new String[] { "\".IMG PGM /S \"", "mTruncateVariables ? \"/TRUNCATE_VARIABLES \" : \"\"",
                            "mProgram", "\" \"", "mParameters", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "program"), new AtomSyntaxData.Parameter("String", "parameters"),
                            new AtomSyntaxData.Parameter("boolean", "truncateVariables"), }, MTextCommand.IMG),
            new AtomSyntaxData("AtomImgImageSyntax", new String[] { "de.dorrevia.mtext.editor.model.DialogUnitPoint", }, // imports
                    "Syntax of <code>.IMG IMAGE lin col width height 'filename' [STRETCHED] [fieldType=fieldTypeName]</code>",
                    new String[] { "\".IMG IMAGE    \"",
                            "formatImgPosition(mPosition)", // line col
                            "\" \"",
                            "isSet(getSize().getX()) && getSize().getX().getScreenPixels() > 0 ? getSize().getX() : \"1\"",  // width
                            "\" \"",
                            "isSet(getSize().getY()) && getSize().getY().getScreenPixels() > 0 ? getSize().getY() : \"1\"",  // height
                            "\" \"",
                            "formatImgApposString(mFileName)",                // file name
                            "mStretched ? \" STRETCHED\" : \"\"",             // STRETCHED
                            "formatFieldType(mFieldType)"                     // field type name
                    }, new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DialogUnitPoint", "position"), new AtomSyntaxData.Parameter("DialogUnitPoint", "size"),
                            new AtomSyntaxData.Parameter("String", "fileName"), new AtomSyntaxData.Parameter("boolean", "stretched"), new AtomSyntaxData.Parameter("String", "fieldType"), },
                    MTextCommand.IMG, AtomSyntaxData.Global.UNIQUE, new FieldAtomSyntaxInclude(), "AbstractImgSyntax implements IImgFieldSyntax"),
            new AtomSyntaxData("AtomXplSyntax", new String[] {}, // imports
                    "Syntax of <code>.XPL</code>", new String[] { "\".XPL\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.XPL, AtomSyntaxData.Global.GLOBAL),
            new AtomSyntaxData("AtomEojSyntax", new String[] {}, // imports
                    "Syntax of <code>.EOJ</code>", new String[] { "\".EOJ\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.EOJ),
            new AtomSyntaxData("AtomGetSyntax", new String[] {}, // imports
                    "Syntax of <code>.GET</code>", new String[] { "\".GET\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.GET),
            new AtomSyntaxData("AtomGotSyntax", new String[] {}, // imports
                    "Syntax of <code>.GOT label</code>", new String[] { "\".GOT \"", "mLabel", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "label") }, MTextCommand.GOT),
            new AtomSyntaxData("AtomLabSyntax", new String[] {}, // imports
                    "Syntax of <code>.LAB label</code>", new String[] { "\".LAB \"", "mLabel", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "label") }, MTextCommand.LAB),
            new AtomSyntaxData("AtomMsgSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName" }, // imports
                    "Syntax of <code>.MSG [variable],message</code>", new String[] { "\".MSG \"", "isSet(mVariable) ? mVariable.toOriginalMTextString() + \",\" : \"\"", "mMessage" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variable"), new AtomSyntaxData.Parameter("String", "message"), },
                    MTextCommand.MSG),
            new AtomSyntaxData("AtomProSyntax", new String[] { "de.dorrevia.mtext.editor.model.AllowedOperation" }, // imports
                    "Syntax of <code>.PRO ON|OFF [allow=explain]</code>",
                    new String[] { "\".PRO \"", "mProtect ? \"ON\" : \"OFF\"",
                            "if(mProtect && isSet(mAllowedOperations)) appendProperty(result, \"allow\", mAllowedOperations, false, false)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "protect"), new AtomSyntaxData.Parameter("AllowedOperation[]", "allowedOperations"), },
                    MTextCommand.PRO),
            new AtomSyntaxData("AtomPwiSyntax", new String[] {}, // imports
                    "Syntax of <code>.PWI password</code>", new String[] { "\".PWI \"", "mPassword", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "password") }, MTextCommand.PWI),
            new AtomSyntaxData("AtomBotSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOT model</code>", new String[] { "\".BOT \"", "formatApposString(mModel)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "model") }, MTextCommand.BOT),
            new AtomSyntaxData("AtomTopSyntax", new String[] {}, // imports
                    "Syntax of <code>.TOP model</code>", new String[] { "\".TOP \"", "formatApposString(mModel)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "model") }, MTextCommand.TOP),
            new AtomSyntaxData("AtomBotInlineSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOT START|END</code>", new String[] { "\".BOT \"", "mStart ? \"START\" : \"END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "start") }, MTextCommand.BOT),
            new AtomSyntaxData("AtomTopInlineSyntax", new String[] {}, // imports
                    "Syntax of <code>.TOP START|END</code>", new String[] { "\".TOP \"", "mStart ? \"START\" : \"END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "start") }, MTextCommand.TOP),
            new AtomSyntaxData("AtomBotExitSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOT EXIT model</code>", new String[] { "\".BOT EXIT\"", "ifSet(mModelName, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelName") }, MTextCommand.BOT),
            new AtomSyntaxData("AtomTopExitSyntax", new String[] {}, // imports
                    "Syntax of <code>.TOP EXIT model</code>", new String[] { "\".TOP EXIT\"", "ifSet(mModelName, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelName") }, MTextCommand.TOP),
            new AtomSyntaxData("AtomSynSyntax", new String[] {}, // imports
                    "Syntax of <code>.SYN</code>", new String[] { "\".SYN\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.SYN),
            new AtomSyntaxData("AtomPszSyntax", new String[] {}, // imports
                    "Syntax of <code>.PSZ nn</code>", new String[] { "\".PSZ \"", "mPageSize", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VerticalTwipsValue", "pageSize", new AtomSyntaxData.IntegerRangeValidation(1, 200)),
                    }, MTextCommand.PSZ),
            new AtomSyntaxData("AtomSizSyntax", new String[] {}, // imports
                    "Syntax of <code>.SIZ nn</code>", new String[] { "\".SIZ \"", "mPageSize", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("VerticalTwipsValue", "pageSize", new AtomSyntaxData.IntegerRangeValidation(1, 200)),
                    }, MTextCommand.SIZ),
            new AtomSyntaxData("AtomStkSyntax", new String[] {}, // imports
                    "Syntax of <code>.STK nn</code>", new String[] { "\".STK \"", "mStackNumber" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "stackNumber") }, MTextCommand.STK),
            new AtomSyntaxData("AtomPosSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants", }, // imports
                    "Syntax of <code>.POS nn</code>", new String[] { "\".POS \"", "Constants.twipsToMTextX(mLeftInset, Constants.SHIFTSTD_OLDMODE)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "leftInset") }, MTextCommand.POS),
            new AtomSyntaxData("AtomCenSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", }, // imports
                    "Syntax of <code>.CEN nn</code>", new String[] { "\".CEN\"", "ifGreaterZero(mPosition, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "position") }, MTextCommand.CEN, AtomSyntaxData.Global.UNIQUE,
                    new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomCenEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.CEN END</code>", new String[] { "\".CEN END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.CEN),
            new AtomSyntaxData("AtomCopSyntax", new String[] {}, // imports
                    "Syntax of <code>.COP nn</code>", new String[] { "\".COP \"", "mCopies", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "copies") }, MTextCommand.COP),
            new AtomSyntaxData("AtomEstSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", "de.dorrevia.mtext.editor.model.Constants", }, // imports
                    "Syntax of <code>.EST [nn]</code>", new String[] { "\".EST\"", "ifGreaterZero(Constants.twipsToMTextX(mLeftIndent, true), \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "leftIndent") }, MTextCommand.EST, AtomSyntaxData.Global.UNIQUE,
                    new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomDupSyntax", new String[] { },
                    "Syntax of <code>.DUP [label]</code>", new String[] { "\".DUP\"", "ifSet(mLabel, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "label") }, MTextCommand.DUP),
            new AtomSyntaxData("AtomDblSyntax", new String[] { },
                    "Syntax of <code>.DBL nn</code>", new String[] { "\".DBL \"", "formatDbl(mValue)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "value") }, MTextCommand.DBL),
            new AtomSyntaxData("AtomMovEndSyntax", new String[] { },
                    "Syntax of <code>.MOV</code> (end of .MOV section)", new String[] { "\".MOV\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.MOV),
            new AtomSyntaxData("AtomTextFrameEndSyntax", new String[] { },
                    "Syntax of <code>.TEXTFRAME END</code> (end of .TEXTFRAME section)", new String[] { "\".TEXTFRAME END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.TEXTFRAME, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder(String.valueOf(Integer.MAX_VALUE)),
            new AtomSyntaxData("AtomOclSyntax", new String[] { },
                    "Syntax of <code>.OCL parameters</code> (generic ocl)", new String[] { "\".OCL \"", "mParameters", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "parameters") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclBarSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR parameters</code> (barcode ocl)", new String[] { "\".OCL BAR \"", "mParameters", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "parameters") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclBarBeginSyntax", OCL_BAR_BEGIN_ADDITIONAL_IMPORTS,
                    "Syntax of <code>.OCL BAR BEGIN [id=unique identifier] [role=Role] [description=Description] [bottom=unit] " +
                    "[wrap=BETWEEN|THROUGH] [anchorX=absolute|relative] [anchorY=absolute|relative] [breakBefore=None|Page|Forced] " +
                    "[breakAfter=None|Page|Forced] [keepWithNext=true|false][keepWithPrevious=true|false] [minSpace=unit] [prevWidows=<Integer>] " +
                    "[spaceAfterResolution=OVERWRITE|COMBINE][spaceBeforeResolution=OVERWRITE|COMBINE]</code>",
                    createOclBarBeginGenerateLines(),
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "id"),
                            new AtomSyntaxData.Parameter("ElementRoleType", "role"),
                            new AtomSyntaxData.Parameter("String", "description"),
                            new AtomSyntaxData.Parameter("UnitValue", "bottom", "position"),
                            new AtomSyntaxData.Parameter("ImageProperty.Wrap", "wrap"),
                            new AtomSyntaxData.Parameter("Anchor.Horizontal", "anchorX", "position"),
                            new AtomSyntaxData.Parameter("Anchor.Vertical", "anchorY", "position"),
                            new AtomSyntaxData.Parameter("BreakType", "breakBefore", "paragraph"),
                            new AtomSyntaxData.Parameter("BreakType", "breakAfter", "paragraph"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithNext", "paragraph"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious", "paragraph"),
                            new AtomSyntaxData.Parameter("UnitValue", "minSpace", "paragraph"),
                            new AtomSyntaxData.Parameter("Integer", "prevWidows", "paragraph"),
                            new AtomSyntaxData.Parameter("SpaceResolution", "spaceAfterResolution", "paragraph"),
                            new AtomSyntaxData.Parameter("SpaceResolution", "spaceBeforeResolution", "paragraph"),
                    }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_BOTTOM, null)
                            .setSortOrder("BarcodeSyntax.OCL_BAR_BEGIN_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarCodeSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR CODE=code</code>", new String[] { "\".OCL BAR CODE=\"", "mCode", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "code") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarPositionSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR POSITION=y,x</code> or <code>.OCL BAR POSITION=INLINE</code>",
                    new String[] { "\".OCL BAR POSITION=\"", // ".OCL BAR POSITION=..
                            "mInline ? \"INLINE\" : mY + \",\" + mX", // y,x or INLINE
                    }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "y"), new AtomSyntaxData.Parameter("int", "x"), new AtomSyntaxData.Parameter("boolean", "inline") },
                    MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarInputSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR INPUT=input</code>", new String[] { "\".OCL BAR INPUT=\"", "mInput", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "input") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarTileSizeXSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR TILESIZEX=x</code>", new String[] { "\".OCL BAR TILESIZEX=\"", "mX", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "x") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarTileSizeYSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR TILESIZEY=y</code>", new String[] { "\".OCL BAR TILESIZEY=\"", "mY", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "y") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarResolutionSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR RESOLUTION=resolution</code>", new String[] { "\".OCL BAR RESOLUTION=\"", "mResolution", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "resolution") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarOrientationSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR ORI=orientation</code>", new String[] { "\".OCL BAR ORI=\"", "mOrientation", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "orientation") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarOrientationInvertedSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR ORIINV=orientationInverted</code>", new String[] { "\".OCL BAR ORIINV=\"", "mOrientationInverted", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "orientationInverted") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarSizeSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR SIZE=size</code>", new String[] { "\".OCL BAR SIZE=\"", "mSize", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "size") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarDataColumnsSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR DATACOLUMNS=dataColumns</code>", new String[] { "\".OCL BAR DATACOLUMNS=\"", "mDataColumns", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "dataColumns") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarErrorLevelSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR ERRORLEVEL=errorLevel</code>", new String[] { "\".OCL BAR ERRORLEVEL=\"", "mErrorLevel", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "errorLevel") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarContinuationSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR CONTINUATION=continuation</code>", new String[] { "\".OCL BAR CONTINUATION=\"", "mContinuation", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "continuation") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarTextPositionSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR TEXTPOSITION=textPosition</code>", new String[] { "\".OCL BAR TEXTPOSITION=\"", "mTextPosition", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "textPosition") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarTextFontSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR TEXTFONT=fontName,fontSize</code>",
                    new String[] { "\".OCL BAR TEXTFONT=\"", "mFontName", "\",\"", "mFontSize" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "fontName"), new AtomSyntaxData.Parameter("int", "fontSize") },
                    MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarHeightSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR HEIGHT=height</code>", new String[] { "\".OCL BAR HEIGHT=\"", "mHeight", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "height") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarWidthSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR WIDTH=width</code>", new String[] { "\".OCL BAR WIDTH=\"", "mWidth", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "width") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarColorInvertedSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR CLRINV=colorInverted</code>", new String[] { "\".OCL BAR CLRINV=\"", "mColorInverted", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "colorInverted") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarRotationCompatibilitySyntax", new String[] { },
                    "Syntax of <code>.OCL BAR ROTATIONCOMPATIBILITY=rotationCompatibility</code>", new String[] { "\".OCL BAR ROTATIONCOMPATIBILITY=\"", "mRotationCompatibility", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "rotationCompatibility") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarEncodingSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR ENCODING=encoding</code>", new String[] { "\".OCL BAR ENCODING=\"", "mEncoding", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "encoding") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarTransparentSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR TRANSPARENT=true|false</code>", new String[] { "\".OCL BAR TRANSPARENT=\"", "mTransparent", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "transparent") }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.BEFORE_TAG, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_COMMAND_SORT_ORDER"),
            new AtomSyntaxData("AtomOclBarEndSyntax", new String[] { },
                    "Syntax of <code>.OCL BAR END</code>", new String[] { "\".OCL BAR END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.OCL, AtomSyntaxData.Global.UNIQUE, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_BOTTOM, null)
                    .setSortOrder("BarcodeSyntax.OCL_BAR_END_SORT_ORDER"),
            new AtomSyntaxData("AtomOclImmSyntax", new String[] { },
                    "Syntax of <code>.OCL IMM name</code>", new String[] { "\".OCL IMM \"", "mName", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclIpsSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL IPS name y x</code>",
                    new String[] { "\".OCL IPS \"", "mName", "\" \"", "mPosY == -1 ? \"FFFF\" : Constants.twipsToTmm(mPosY)", "\" \"",
                            "mPosX == -1 ? \"FFFF\" : Constants.twipsToTmm(mPosX)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name"), new AtomSyntaxData.Parameter("int", "posX"),
                            new AtomSyntaxData.Parameter("int", "posY"), }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclOvlSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL OVL name y x</code>",
                    new String[] { "\".OCL OVL \"", "mName", "\" \"", "mPosY == -1 ? \"FFFF\" : Constants.twipsToTmm(mPosY)", "\" \"",
                            "mPosX == -1 ? \"FFFF\" : Constants.twipsToTmm(mPosX)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name"), new AtomSyntaxData.Parameter("int", "posX"),
                            new AtomSyntaxData.Parameter("int", "posY"), }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclDblSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL DBL value</code>", new String[] { "\".OCL DBL\"", "Constants.twipsToMTextLineSpacing(mValue)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "value") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclLandscapeSyntax", new String[] { },
                    "Syntax of <code>.OCL -WPS- .ORI [LANDSCAPE | PORTRAIT]</code>", new String[] { "\".OCL -WPS- .ORI \"", "mLandscape ? \"LANDSCAPE\" : \"PORTRAIT\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "landscape") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclCollateSyntax", new String[] { },
                    "Syntax of <code>.OCL PAGE_CONTROL COLLATE=YES|NO</code>", new String[] { "\".OCL PAGE_CONTROL COLLATE=\"", "mCollate ? \"YES\" : \"NO\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "collate") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclDuplexModeSyntax", new String[] { "de.dorrevia.mtext.editor.model.DuplexMode" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL DUPLEX_MODE=duplexMode</code>", new String[] { "\".OCL PAGE_CONTROL DUPLEX_MODE=\"", "mDuplexMode.getName()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DuplexMode", "duplexMode") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclOutputTraySyntax", new String[] { },
                    "Syntax of <code>.OCL PAGE_CONTROL OUTPUT_TRAY=outputTray</code>", new String[] { "\".OCL PAGE_CONTROL OUTPUT_TRAY=\"", "mOutputTray", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "outputTray") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPageCopySyntax", new String[] { },
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_COPY=pageCopy</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_COPY=\"", "mPageCopies", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pageCopies") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPageSideSyntax", new String[] { "de.dorrevia.mtext.editor.model.PageSide" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_SIDE=pageSide</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_SIDE=\"", "mPageSide.getName()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("PageSide", "pageSide") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPageSizeSyntax", new String[] { },
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_SIZE=pageSize</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_SIZE=\"", "mPageSizeName", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "pageSizeName") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPaperSourceSyntax", new String[] { },
                    "Syntax of <code>.OCL PAGE_CONTROL PAPER_SOURCE=paperSource</code>", new String[] { "\".OCL PAGE_CONTROL PAPER_SOURCE=\"", "mPaperSourceName", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "paperSourceName") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclTextOffsetXSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL TEXT_OFFSET_X=offset</code>", new String[] { "\".OCL PAGE_CONTROL TEXT_OFFSET_X=\"", "Constants.twipsToMGraf(mTextOffsetX)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "textOffsetX") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclTextOffsetYSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL TEXT_OFFSET_Y=offset</code>", new String[] { "\".OCL PAGE_CONTROL TEXT_OFFSET_Y=\"", "Constants.twipsToMGraf(mTextOffsetY)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "textOffsetY") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPagePosXSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_POSX=pos</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_POSX=\"", "Constants.twipsToMGraf(mPagePosX)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pagePosX") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPagePosYSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_POSY=pos</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_POSY=\"", "Constants.twipsToMGraf(mPagePosY)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pagePosY") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPageOffsetXSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_OFFSET_X=offset</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_OFFSET_X=\"", "Constants.twipsToMGraf(mPageOffsetX)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pageOffsetX") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomOclPageOffsetYSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants" }, // imports
                    "Syntax of <code>.OCL PAGE_CONTROL PAGE_OFFSET_Y=offset</code>", new String[] { "\".OCL PAGE_CONTROL PAGE_OFFSET_Y=\"", "Constants.twipsToMGraf(mPageOffsetY)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pageOffsetY") }, MTextCommand.OCL),
            new AtomSyntaxData("AtomPagSyntax", new String[] { "de.dorrevia.mtext.editor.model.BreakType", }, // imports
                    "Syntax of <code>.PAG [pageSize] [BREAK]</code>",
                    new String[] { "\".PAG\"", "ifGreaterZero(mPageSize, \" \")", "BreakType.PAGE_BREAK_FORCED.equals(mPageBreakType) ? \" BREAK\" : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "pageSize"), new AtomSyntaxData.Parameter("BreakType", "pageBreakType"), }, MTextCommand.PAG),
            new AtomSyntaxData("AtomPagForceSyntax", new String[] {}, // imports
                    "Syntax of <code>.PAG FORCE</code>", new String[] { "\".PAG FORCE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.PAG),
            new AtomSyntaxData("AtomPutSyntax", new String[] {}, // imports
                    "Syntax of <code>.PUT nn [NOCL]</code>",
                    new String[] { "\".PUT \"", "mStackNumber", "mClearStack ? \"\" : \" NOCL\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "stackNumber"), new AtomSyntaxData.Parameter("boolean", "clearStack"), },
                    MTextCommand.PUT),
            new AtomSyntaxData("AtomSpcSyntax", new String[] {}, // imports
                    "Syntax of <code>.SPC [nn]</code>",
                    new String[] { "\".SPC\"", "(mBlankLines > 1) || (mBlankLines == 0) ? \" \" + mBlankLines : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "blankLines") }, MTextCommand.SPC),
            new AtomSyntaxData("AtomStkClearSyntax", new String[] {}, // imports
                    "Syntax of <code>.STK CLR</code>", new String[] { "\".STK CLR\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.STK),
            new AtomSyntaxData("AtomStkEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.STK END</code>", new String[] { "\".STK END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.STK),
            new AtomSyntaxData("AtomLinSyntax", new String[] {}, // imports
                    "Syntax of <code>.LIN nn</code>", new String[] { "\".LIN \"", "mLineNumber", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("int", "lineNumber"),
                    }, MTextCommand.LIN),
            new AtomSyntaxData("AtomHypSyntax", new String[] {}, // imports
                    "Syntax of <code>.HYP ON|OFF|lng</code>", new String[] { "\".HYP \"", "mLanguage", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("String", "language"),
                    }, MTextCommand.HYP),
            new AtomSyntaxData("AtomFonSyntax", new String[] {
                    "de.dorrevia.mtext.editor.model.Constants",
                    "de.dorrevia.mtext.editor.model.FontCommandOption",
            }, "Syntax of <code>.FON name,size,ON|OFF,fill,lineSpacing,FfontNr</code>", new String[] { "\".FON \"", // .FON
                    "mFontName",
                    "\",\"",
                    "mFontSize", // size
                    "\",\"",
                    "isSet(mFontType) ? mFontType : \"\"", // ON
                    "mLineSpacing > 0 || isInRange(mFontNumber, 0, 9) ? \",,\" : \"\"", // Fill
                    "mLineSpacing > 0 ? Constants.twipsToMTextLineSpacing(mLineSpacing) : \"\"", // LineSpacing
                    "isInRange(mFontNumber, 0, 9) ? \",F\" + mFontNumber : \"\"", // FontNumber
            }, new AtomSyntaxData.Parameter[] {
                    new AtomSyntaxData.Parameter("String", "fontName"),
                    new AtomSyntaxData.Parameter("FontCommandOption", "fontType"),
                    new AtomSyntaxData.Parameter("double", "fontSize", new AtomSyntaxData.IntegerRangeValidation(1, 2048)),
                    new AtomSyntaxData.Parameter("int", "lineSpacing"),
                    new AtomSyntaxData.Parameter("int", "fontNumber"),
            }, MTextCommand.FON),
            new AtomSyntaxData("AtomComSyntax", new String[] {}, // imports
                    "Syntax of <code>.COM ON|OFF</code>", new String[] { "\".COM \"", "mValue ? \"ON\" : \"OFF\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "value"),
                    }, MTextCommand.COM),
            new AtomSyntaxData("AtomAbsOnOffSyntax", new String[] {}, // imports
                    "Syntax of <code>.ABS ON|OFF</code>", new String[] { "\".ABS \"", "mParagraphProtection ? \"ON\" : \"OFF\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "paragraphProtection"),
                    }, MTextCommand.ABS),
            new AtomSyntaxData("AtomAbsSectionSyntax", new String[] {}, // imports
                    "Syntax of <code>.ABS BEGIN|END</code>", new String[] { "\".ABS \"", "mSectionStart ? \"BEGIN\" : \"END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "sectionStart"),
                    }, MTextCommand.ABS),
            new AtomSyntaxData("AtomAbsLinesSyntax", new String[] {}, // imports
                    "Syntax of <code>.ABS n [m] (currently ignored in 6.0 formatter!)</code>",
                    new String[] { "\".ABS \"", "mLineCount", "ifGreaterZero(mPreviousLines, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("int", "lineCount"),
                            new AtomSyntaxData.Parameter("int", "previousLines"),
                    }, MTextCommand.ABS),
            new AtomSyntaxData("AtomEojPrintSyntax", new String[] {}, // imports
                    "Syntax of <code>.EOJ EXPRINT|ERRPRINT</code>", new String[] { "\".EOJ \"", "mPrintError ? \"ERRPRINT\" : \"EXPRINT\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "printError"),
                    }, MTextCommand.EOJ),
            new AtomSyntaxData("AtomEojExplainSyntax", new String[] {}, // imports
                    "Syntax of <code>.EOJ XPL</code>", new String[] { "\".EOJ XPL\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.EOJ),
            new AtomSyntaxData("AtomBsmSyntax", new String[] {}, // imports
                    "Syntax of <code>.BSM #model [BOT] [NOM]</code>",
                    new String[] { "\".BSM \"", "formatApposString(mModelName)", "mAppendAtBottom ? \" BOT\" : \"\"",
                            "mNoMetadataUpdate ? \" NOM\" : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelName"), new AtomSyntaxData.Parameter("boolean", "appendAtBottom"),
                            new AtomSyntaxData.Parameter("boolean", "noMetadataUpdate"), }, MTextCommand.BSM),
            new AtomSyntaxData("AtomAliSyntax", new String[] {}, // imports
                    "Syntax of <code>.ALI #model #replacement</code>",
                    new String[] { "\".ALI \"", "formatApposString(mModelName)", "\" \"", "formatApposString(mReplacement)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelName"), new AtomSyntaxData.Parameter("String", "replacement"), },
                    MTextCommand.ALI),
            new AtomSyntaxData("AtomLocSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.LOC *variable</code>",
                    new String[] { "\".LOC \"", "ifSet(mVariableName)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variableName") }, MTextCommand.LOC)
                            .setInsertionPoint(InsertionPoint.SNIPPET_TOP),
            new AtomSyntaxData("AtomMaxSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.VariableName", "java.util.HashMap", "de.dorrevia.mtext.util.source.ISourceCodeLine", }, // imports
                    "Syntax of <code>.MAX *variable</code>",
                    new String[] { "\".MAX \"", "ifSet(mMaxVariable)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "maxVariable") }, MTextCommand.MAX, AtomSyntaxData.Global.UNIQUE,
                    new AtomMaxInclude(), "AtomMTextSyntax").setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomFwdVariableSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.FWD *variable</code>",
                    new String[] { "\".FWD \"", "ifSet(mVariableName)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variableName") }, MTextCommand.FWD),
            new AtomSyntaxData("AtomFwdSyntax", new String[] {}, // imports
                    "Syntax of <code>.FWD ON</code>", new String[] { "\".FWD ON\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.FWD),
            new AtomSyntaxData("AtomArcSyntax", new String[] {}, // imports
                    "Syntax of <code>.ARC description</code>", new String[] { "\".ARC \"", "mDescription" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "description") }, MTextCommand.ARC, AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomDscGuiWrapSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI WRAP wrapPosition</code>", new String[] { "\".DSC GUI WRAP\"", "ifGreaterZero(mWrapPosition, \" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "wrapPosition") }, MTextCommand.DSC),
            new AtomSyntaxData("AtomNdlSyntax", new String[] {}, // imports
                    "Syntax of <code>.NDL</code>", new String[] { "\".NDL\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.NDL, AtomSyntaxData.Global.GLOBAL, null, "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomDscGuiSpaceBeforeSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI JEdInf: .SPC BEFORE</code>", new String[] { "\".DSC GUI JEdInf: .SPC BEFORE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.DSC),
            new AtomSyntaxData("AtomConIncludeSyntax", new String[] {}, // imports
                    "Syntax of <code>.CON number INC|IGN</code>",
                    new String[] { "\".CON \"", "mSectionNumber", "mIncludeSection ? \" INC\" : \" IGN\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("int", "sectionNumber"),
                            new AtomSyntaxData.Parameter("boolean", "includeSection"),
                    }, MTextCommand.CON),
            new AtomSyntaxData("AtomConSectionSyntax", new String[] {}, // imports
                    "Syntax of <code>.CON number ON|OFF</code>",
                    new String[] { "\".CON \"", "mSectionNumber", "mSectionStart ? \" ON\" : \" OFF\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("int", "sectionNumber"),
                            new AtomSyntaxData.Parameter("boolean", "sectionStart"),
                    }, MTextCommand.CON),
            new AtomSyntaxData("AtomIncSyntax", new String[] {}, // imports
                    "Syntax of <code>.INC documentName [resolve=true|false]</code>",
                    new String[] { "\".INC \"", "formatApposString(mDocumentName)", "isSet(mResolve) ? \" resolve=\" + mResolve : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "documentName"), new AtomSyntaxData.Parameter("Boolean", "resolve"), },
                    MTextCommand.INC),
            new AtomSyntaxData("AtomHdrSyntax", new String[] {}, // imports
                    "Syntax of <code>.HDR [PF4] command</code>",
                    new String[] { "\".HDR \"", "mDeletionConfirmed ? \"PF4,\" : \"\"", "mCommand" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "deletionConfirmed"),
                            new AtomSyntaxData.Parameter("String", "command"),
                    }, MTextCommand.HDR),
            new AtomSyntaxData("AtomPanSyntax", new String[] {}, // imports
                    "Syntax of <code>.PAn</code> (add one to multilevel numberring)", new String[] { "\".PA\"", "mLevel", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "level") }, MTextCommand.PA1),
            new AtomSyntaxData("AtomPnnSyntax", new String[] {}, // imports
                    "Syntax of <code>.PNn</code> (reset multilevel numberring)", new String[] { "\".PN\"", "mLevel", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "level") }, MTextCommand.PN1),
            new AtomSyntaxData("AtomBoxAutoSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOX AUTO|NOAUTO</code> (automatically close box at page end)<br/>\n * " +
                            "This command is obsolete and not handled by the 6.0 formatter.",
                    new String[] { "\".BOX \"", "mAutomatic ? \"AUTO\" : \"NOAUTO\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "automatic") }, MTextCommand.BOX),
            new AtomSyntaxData("AtomBoxBotSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOX BOT</code>", new String[] { "\".BOX BOT\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.BOX),
            new AtomSyntaxData("AtomBoxEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOX END</code>", new String[] { "\".BOX END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.BOX),
            new AtomSyntaxData("AtomBoxTopSyntax", new String[] {}, // imports
                    "Syntax of <code>.BOX TOP</code>", new String[] { "\".BOX TOP\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.BOX),
            new AtomSyntaxData("AtomTabTypeSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", }, // imports
                    "Syntax of <code>.TAB TYP n</code>", new String[] { "\".TAB TYP \"", "mTabStyle" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "tabStyle") }, MTextCommand.TAB, AtomSyntaxData.Global.UNIQUE, new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomStfSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", }, // imports
                    "Syntax of <code>.STF left right first ... </code>",
                    new String[] { "\".STF\"", "mParameters.isEmpty() ? \"\" : \" \" + mParameters.toMTextString(\" \")" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("IntegerValues", "parameters") }, MTextCommand.STF,
                    AtomSyntaxData.Global.UNIQUE, new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomStrSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", }, // imports
                    "Syntax of <code>.STR left right first ... </code>",
                    new String[] { "\".STR\"", "mParameters.isEmpty() ? \"\" : \" \" + mParameters.toMTextString(\" \")" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("IntegerValues", "parameters") }, MTextCommand.STR,
                    AtomSyntaxData.Global.UNIQUE, new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomTxtSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.TXT *variable[,length][,description]</code>", new String[] { "\".TXT \"", "mVariable.toOriginalMTextString()",
                            "mLength > 0 ? \",\" + mLength : \"\"", "isSet(mDescription) ? \",\" + mDescription : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variable"), new AtomSyntaxData.Parameter("int", "length"),
                            new AtomSyntaxData.Parameter("String", "description"), }, MTextCommand.TXT),
            new AtomSyntaxData("AtomEojReformatSyntax", new String[] {}, // imports
                    "Syntax of <code>.EOJ 1|2|3|4</code>", new String[] { "\".EOJ \"",
                    "mKeepVariables ? (mKeepPrintResult ? \"4\" : \"2\") : (mKeepPrintResult ? \"3\" : \"1\")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("boolean", "keepVariables"),
                            new AtomSyntaxData.Parameter("boolean", "keepPrintResult"),
                    }, MTextCommand.EOJ),
            new AtomSyntaxData("AtomTableCellEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.CELL END</code>", new String[] { "\".CELL END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.CELL),
            new AtomSyntaxData("AtomTableEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.TABLE END</code>", new String[] { "\".TABLE END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.TABLE),
            new AtomSyntaxData("AtomTableExtraEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI JEdInf: </TX</code>", new String[] { "\".DSC GUI JEdInf: </TX\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.DSC),
            new AtomSyntaxData("AtomTableExtraSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI JEdInf: <TX</code>", new String[] { "\".DSC GUI JEdInf: <TX\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.DSC),
            new AtomSyntaxData("AtomTableRowEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.ROW END</code>", new String[] { "\".ROW END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.ROW),
            new AtomSyntaxData("AtomTableRowSyntax", new String[] { "de.dorrevia.mtext.editor.model.TableBorderStyle", "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.VerticalAlignment",
                    "de.dorrevia.mtext.editor.model.ElementRoleType", }, // imports
                    "Syntax of <code>.ROW c=columns [id=<string>]</code>",
                    new String[] { "\".ROW\"", "mColumns > 0 ? \" Cols=\" + mColumns : \"\"", "isSet(mBorderStyle) ? \" Style=\" + mBorderStyle.getName() : \"\"",
                            "isSet(mBackgroundColor) ? \" bgColor=\" + formatColor(mBackgroundColor, \"\") : \"\"",
                            "isSet(mParStyle) ? \" parStyle=\" + mParStyle : \"\"", "isSet(mKeepWithPrevious) ? \" keepWithPrevious=true\" : \"\"",
                            "isSet(mKeepWithNext) ? \" keepWithNext=true\" : \"\"", "isSet(mVAlign) ? \" vAlign=\" + mVAlign.name() : \"\"",
                            "isSet(mRole) ? \" Role=\" + mRole.getAsString() : \"\"", "isSet(mId) ? \" id=\" + mId : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("TableBorderStyle", "borderStyle"), new AtomSyntaxData.Parameter("int", "columns"),
                            new AtomSyntaxData.Parameter("Color", "backgroundColor"), new AtomSyntaxData.Parameter("String", "parStyle"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious"), new AtomSyntaxData.Parameter("Boolean", "keepWithNext"),
                            new AtomSyntaxData.Parameter("VerticalAlignment", "vAlign"), new AtomSyntaxData.Parameter("ElementRoleType", "role"),
                            new AtomSyntaxData.Parameter("String", "id"), }, MTextCommand.ROW),
            new AtomSyntaxData("AtomTableSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.TableBorderStyle", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.VerticalAlignment",
                            "de.dorrevia.mtext.editor.model.ElementRoleType", }, // imports
                    "Syntax of <code>.TABLE: r=rows c=cols l=leftIndent w=columnWidths bgColor=Color [kp=true|false] [kn=true|false]</TR</code>",
                    createTableGenerateLines(),
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("TableBorderStyle", "borderStyle"), new AtomSyntaxData.Parameter("int", "rows"),
                            new AtomSyntaxData.Parameter("int", "columns", "columns"), new AtomSyntaxData.Parameter("UnitValue", "leftIndent", "indents"),
                            new AtomSyntaxData.Parameter("UnitValue", "spaceBefore", "indents"), new AtomSyntaxData.Parameter("UnitValue", "spaceAfter", "indents"),
                            new AtomSyntaxData.Parameter("UnitValues", "columnWidths", "columns"), new AtomSyntaxData.Parameter("Color", "backgroundColor"),
                            new AtomSyntaxData.Parameter("ColorValues", "columnColors", "columns"), new AtomSyntaxData.Parameter("String", "parStyle"),
                            new AtomSyntaxData.Parameter("StringValues", "columnStyles", "columns"), new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithNext"), new AtomSyntaxData.Parameter("VerticalAlignment", "vAlign"),
                            new AtomSyntaxData.Parameter("UnitValue", "minSpace"), new AtomSyntaxData.Parameter("ElementRoleType", "role"),
                            new AtomSyntaxData.Parameter("String", "id"), new AtomSyntaxData.Parameter("Boolean", "keep"),
                            new AtomSyntaxData.Parameter("Integer", "widows"), new AtomSyntaxData.Parameter("Integer", "orphans"), },
                    MTextCommand.TABLE),
            new AtomSyntaxData("AtomTableCellSyntax", new String[] { "de.dorrevia.mtext.editor.model.Border", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.device.Color",
                    "de.dorrevia.mtext.editor.model.TableBorderStyle", "de.dorrevia.mtext.editor.model.VerticalAlignment", "de.dorrevia.mtext.editor.model.ElementRoleType", }, // imports
                    "Syntax of <code>.CELL w=width l=leftBorder r=rightBorder t=topBorder b=bottomBorder</code>",
                    new String[] { "\".CELL\"",
                            "isSet(mWidth) ? \" Width=\" + mWidth.toString() : \"\"",
                            "isSet(mBorderStyle) ? \" Style=\" + mBorderStyle.getName() : \"\"",
                            "isSet(mLeftBorder) ? \" Left=\" + mLeftBorder.toMTextString() : \"\"",
                            "isSet(mRightBorder) ? \" Right=\" + mRightBorder.toMTextString() : \"\"",
                            "isSet(mTopBorder) ? \" Top=\" + mTopBorder.toMTextString() : \"\"",
                            "isSet(mBottomBorder) ? \" Bottom=\" + mBottomBorder.toMTextString() : \"\"",
                            "isSet(mBackgroundColor) ? \" bgColor=\" + formatColor(mBackgroundColor, \"\") : \"\"",
                            "isSet(mParStyle) ? \" parStyle=\" + mParStyle : \"\"",
                            "isSet(mVAlign) ? \" vAlign=\" + mVAlign.name() : \"\"",
                            "isSet(mSpan) ? \" span=\" + mSpan : \"\"",
                            "isSet(mRole) ? \" Role=\" + mRole.getAsString() : \"\"",
                            "isSet(mId) ? \" id=\" + mId : \"\"",
                    }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("TableBorderStyle", "borderStyle", "borders"),
                            new AtomSyntaxData.Parameter("UnitValue", "width"),
                            new AtomSyntaxData.Parameter("Border", "leftBorder", "borders"),
                            new AtomSyntaxData.Parameter("Border", "rightBorder", "borders"),
                            new AtomSyntaxData.Parameter("Border", "topBorder", "borders"),
                            new AtomSyntaxData.Parameter("Border", "bottomBorder", "borders"),
                            new AtomSyntaxData.Parameter("Color", "backgroundColor"),
                            new AtomSyntaxData.Parameter("String", "parStyle"),
                            new AtomSyntaxData.Parameter("VerticalAlignment", "vAlign"),
                            new AtomSyntaxData.Parameter("Integer", "span"),
                            new AtomSyntaxData.Parameter("ElementRoleType", "role"),
                            new AtomSyntaxData.Parameter("String", "id"),
                    }, MTextCommand.CELL),
            new AtomSyntaxData("AtomBoxLineSyntax", new String[] { }, // imports
                    "Syntax of <code>.BOX expression</code>", new String[] { "\".BOX\"", "isSet(mExpression) ? \" \" + mExpression : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "expression") }, MTextCommand.BOX),
            new AtomSyntaxData("AtomClmSyntax", new String[] { }, // imports
                    "Syntax of <code>.CLM columns</code>", new String[] { "\".CLM 1\"", "mColumns.isEmpty() ? \"\" : \" \" + mColumns.toMTextString(\" \")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("IntegerValues", "columns") }, MTextCommand.CLM),
            new AtomSyntaxData("AtomClmBreakSyntax", new String[] { }, // imports
                    "Syntax of <code>.CLM BREAK</code>", new String[] { "\".CLM BREAK\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.CLM),
            new AtomSyntaxData("AtomColSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants", }, // imports
                    "Syntax of <code>.C0L 1 leftColumn [rightColumn]</code>",
                    new String[] { "\".COL 1 \"", "Constants.twipsToMTextX(mLeftColumn, true)",
                            "mManualColumnBreak ? \"\" : \" \" + Constants.twipsToMTextX(mRightColumn, true)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "leftColumn"), new AtomSyntaxData.Parameter("int", "rightColumn"),
                            new AtomSyntaxData.Parameter("boolean", "manualColumnBreak"), }, MTextCommand.COL),
            new AtomSyntaxData("AtomCol2Syntax", new String[] { "de.dorrevia.mtext.editor.model.Constants", }, // imports
                    "Syntax of <code>.COL 2 columnIndent</code>", new String[] { "\".COL 2 \"", "Constants.twipsToMTextX(mColumnIndent, true)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("int", "columnIndent") }, MTextCommand.COL),
            new AtomSyntaxData("AtomMovSyntax", new String[] { "de.dorrevia.mtext.editor.model.Constants", }, // imports
                    "Syntax of <code>.MOV [A]y [A]x</code> [id=unique identifier]",
                    new String[] { "\".MOV \"", // ".MOV"
                            "mAbsoluteY ? \"A\" : \"\"", // [A]
                            "Constants.twipsToMGraf(mPositionY)", // [y]
                            "\" \"",
                            "mAbsoluteX ? \"A\" : \"\"", // [A]
                            "Constants.twipsToMGraf(mPositionX)", // [x]
                            "isSet(mId) ? \" Id=\" + mId : \"\"" }, // id
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "absoluteX"), new AtomSyntaxData.Parameter("int", "positionX"),
                            new AtomSyntaxData.Parameter("boolean", "absoluteY"), new AtomSyntaxData.Parameter("int", "positionY"), new AtomSyntaxData.Parameter("String", "id"), }, MTextCommand.MOV),
            new AtomSyntaxData("AtomTextFrameSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.Anchor",
                    "de.dorrevia.mtext.editor.model.VerticalAlignment", "de.dorrevia.mtext.editor.model.ElementRoleType", "de.dorrevia.mtext.editor.model.Border", "de.dorrevia.mtext.editor.model.OverflowType", }, // imports
                    "Syntax of <code>.TEXTFRAME [left=unit] [top=unit] [anchorX=absolute|relative] [anchorY=absolute|absolute_baseline|relative] [width=auto|unit] [height=unit] [valign=TOP|CENTER|BOTTOM] [id=unique identifier] [role=Role]</code>",
                    new String[] { "\".TEXTFRAME\"", "isSet(mLeft) ? \" Left=\" + mLeft.toString() : \"\"", "isSet(mTop) ? \" Top=\" + mTop.toString() : \"\"",
                            "isSet(mAnchorX) ? \" AnchorX=\" + mAnchorX.toString() : \"\"", "isSet(mAnchorY) ? \" AnchorY=\" + mAnchorY.toString() : \"\"",
                            "mWidth != null ? \" Width=\" + (mWidth.getValue(UnitValue.INTERNAL) == -1 ? \"AUTO\" : (isSet(mWidth) ? mWidth.toString() : \"parent\")) : \"\"",
                            "isSet(mHeight) ? \" Height=\" + mHeight.toString() : \"\"", "isSet(mVAlign) ? \" valign=\" + mVAlign.toString() : \"\"",
                            "appendProperty(result, \"parStyle\", mParStyle)", "isSet(mRole) ? \" Role=\" + mRole.getAsString() : \"\"", "isSet(mId) ? \" id=\" + mId : \"\"",
                            "appendProperty(result, \"frameTop\", mFrameTop)", "appendProperty(result, \"frameBottom\", mFrameBottom)",
                            "appendProperty(result, \"frameLeft\", mFrameLeft)", "appendProperty(result, \"frameRight\", mFrameRight)",
                            "appendProperty(result, \"frameBackgroundColor\", mFrameBackgroundColor)", "appendProperty(result, \"verticalOverflow\", mVerticalOverflow)",
                            "appendProperty(result, \"horizontalOverflow\", mHorizontalOverflow)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("UnitValue", "left", "position"), new AtomSyntaxData.Parameter("UnitValue", "top", "position"),
                            new AtomSyntaxData.Parameter("UnitValue", "width", "position"), new AtomSyntaxData.Parameter("UnitValue", "height", "position"),
                            new AtomSyntaxData.Parameter("Anchor.Horizontal", "anchorX", "position"), new AtomSyntaxData.Parameter("Anchor.Vertical", "anchorY", "position"),
                            new AtomSyntaxData.Parameter("VerticalAlignment", "vAlign", "position"), new AtomSyntaxData.Parameter("String", "parStyle"),
                            new AtomSyntaxData.Parameter("ElementRoleType", "role"), new AtomSyntaxData.Parameter("String", "id"),
                            new AtomSyntaxData.Parameter("Border", "frameTop", "frame"), new AtomSyntaxData.Parameter("Border", "frameBottom", "frame"),
                            new AtomSyntaxData.Parameter("Border", "frameLeft", "frame"), new AtomSyntaxData.Parameter("Border", "frameRight", "frame"),
                            new AtomSyntaxData.Parameter("Color", "frameBackgroundColor", "frame"), new AtomSyntaxData.Parameter("OverflowType", "verticalOverflow"),
                            new AtomSyntaxData.Parameter("OverflowType", "horizontalOverflow"), }, MTextCommand.TEXTFRAME,
                    AtomSyntaxData.Global.UNIQUE, null, "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder(String.valueOf(Integer.MIN_VALUE)),
            new AtomSyntaxData("AtomTabSyntax", new String[] { "de.dorrevia.mtext.editor.model.ParagraphAlign", }, // imports
                    "Syntax of <code>.TAB tabs</code>",
                    new String[] { "\".TAB\"", "mTabStops != null ? \" \" + mTabStops.toMTextString() : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("TabStopValues", "tabStops") }, MTextCommand.TAB,
                    AtomSyntaxData.Global.UNIQUE, new AlignAtomSyntaxInclude(), "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomEtxSyntax", new String[] { }, // imports
                    "Syntax of <code>.ETX</code>", new String[] { "\".ETX\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.ETX, AtomSyntaxData.Global.GLOBAL, null, "AbstractImgSyntax"),
            new AtomSyntaxData("AtomEckSyntax", new String[] { }, // imports
                    "Syntax of <code>.ECK</code>", new String[] { "\".ECK\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.ECK, AtomSyntaxData.Global.GLOBAL),
            new AtomSyntaxData("AtomDscDpySyntax", new String[] { }, // imports
                    "Syntax of <code>.DSC DPY description</code>", new String[] { "\".DSC DPY \"", "mDescription", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "description") }, MTextCommand.DSC, AtomSyntaxData.Global.GLOBAL, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomElsSyntax", new String[] { }, // imports
                    "Syntax of <code>.ELS</code>", new String[] { "\".ELS\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.ELS, AtomSyntaxData.Global.UNIQUE, null, "AtomMTextSyntax")
                            .setSortOrder("AbstractConditionSyntax.ELSE_SORT_ORDER"),
            new AtomSyntaxData("AtomEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.END</code>", new String[] { "\".END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.END, AtomSyntaxData.Global.UNIQUE, null, "AtomMTextSyntax")
                            .setSortOrder("AbstractConditionSyntax.END_SORT_ORDER"),
            new AtomSyntaxData("AtomDscGuiModelInfoIconSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI MODELINFO ICON=iconName</code>", new String[] { "\".DSC GUI MODELINFO ICON=\"", "mIconName", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "iconName") }, MTextCommand.DSC, AtomSyntaxData.Global.GLOBAL, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomDscGuiModelInfoShortcutSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI MODELINFO SHORTCUT=shortcut</code>", new String[] { "\".DSC GUI MODELINFO SHORTCUT=\"", "mShortcut", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "shortcut") }, MTextCommand.DSC, AtomSyntaxData.Global.GLOBAL, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomDscGuiModelInfoColorSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", }, // imports
                    "Syntax of <code>.DSC GUI MODELINFO Color=<clr></code>", new String[] { "\".DSC GUI MODELINFO Color=\"", "formatColor(mColor, \"\")", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Color", "color") }, MTextCommand.DSC, AtomSyntaxData.Global.GLOBAL, null,
                    "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null).setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
            new AtomSyntaxData("AtomDscGuiStyleInfoSyntax", new String[] {}, // imports
                    "Syntax of <code>.DSC GUI StyleInfo Name DisplayName=displayName Visible=true|false inline=true|false</code>",
                    new String[] { "\".DSC GUI StyleInfo \"", "formatApposString(mName)", "isSet(mDisplayName) ? \" DisplayName=\" + formatApposString(mDisplayName) : \"\"",
                            "!mVisible ? \" Visible=false\" : \"\"", "isSet(mApplyFont) ? \" applyFont=\" + mApplyFont : \"\"", "isSet(mApplyColor) ? \" applyColor=\" + mApplyColor : \"\"",
                            "isSet(mInline) ? \" inline=\" + mInline : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name"), new AtomSyntaxData.Parameter("String", "displayName"),
                            new AtomSyntaxData.Parameter("boolean", "visible"), new AtomSyntaxData.Parameter("Boolean", "applyFont"), new AtomSyntaxData.Parameter("Boolean", "applyColor"),
                            new AtomSyntaxData.Parameter("Boolean", "inline"), }, MTextCommand.DSC),
            new AtomSyntaxData("AtomTextLineSyntax", new String[] {}, // imports
                    "Syntax of plain text line", new String[] { "mLineText" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "lineText") }, MTextCommand.UNKNOWN),
            new AtomSyntaxData("AtomFragmentSyntax",
                    new String[] { "de.dorrevia.mtext.resource.ProjectFragmentUtils", },
                    "Syntax of <code>.FRAGMENT fragment1,fragment2,...</code>",
                    new String[] { "\".FRAGMENT \"", "ProjectFragmentUtils.getFragments(mFragments)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String[]", "fragments") }, MTextCommand.FRAGMENT,
                    AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomBaseSyntax",
                    new String[] { "de.dorrevia.mtext.resource.FolderName", },
                    "Syntax of <code>.BASE folderName</code>",
                    new String[] { "\".BASE \"", "mFolderName.getProjectName()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("FolderName", "folderName") }, MTextCommand.BASE,
                    AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomNgtSyntax", new String[] { }, // imports
                    "Syntax of <code>.NGT [-V]</code>", new String[] { "\".NGT\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {}, MTextCommand.NGT, AtomSyntaxData.Global.GLOBAL, null, "AtomMTextSyntax", InsertionPoint.SNIPPET_TOP, null),
            new AtomSyntaxData("AtomNewSyntax", new String[] { "de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption", }, // imports
                    "Syntax of <code>.NEW #model [clr] [nom] [out [bot]]</code>", new String[] { "\".NEW \"", "formatApposString(mModelName)",
                            "mClearParameters ? \" CLR\" : \"\"", "mNoMetadataUpdate ? \" NOM\" : \"\"",
                            "CommandNewInsertPositionOption.INSERT.equals(mInsertPositionOption) ? \" OUT\" : " +
                            "CommandNewInsertPositionOption.INSERT_BOTTOM.equals(mInsertPositionOption) ? \" OUT BOT\" : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelName"), new AtomSyntaxData.Parameter("boolean", "clearParameters"),
                            new AtomSyntaxData.Parameter("boolean", "noMetadataUpdate"), new AtomSyntaxData.Parameter("CommandNewInsertPositionOption", "insertPositionOption"), }, // getParameters()
                    MTextCommand.NEW),
            new AtomSyntaxData("AtomParSyntax", PARAGRAPH_ADDITIONAL_IMPORTS,
                    "Syntax of <code>.PAR [properties]</code>",
                    createParagraphGenerateLines(false), createParagraphParameters(false), MTextCommand.PAR,
                    AtomSyntaxData.Global.UNIQUE, null, "AbstractAtomAlignSyntax"),
            new AtomSyntaxData("AtomSectionSyntax", SECTION_ADDITIONAL_IMPORTS,
                    "Syntax of <code>.SECTION [properties]</code>",
                    createSectionGenerateLines(false), createSectionParameters(false), MTextCommand.SECTION,
                    AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomLayoutSyntax", LAYOUT_ADDITIONAL_IMPORTS,
                    "Syntax of <code>.LAYOUT [properties]</code>",
                    createSectionGenerateLines(true), createSectionParameters(true), MTextCommand.LAYOUT,
                    AtomSyntaxData.Global.UNIQUE),
            new AtomSyntaxData("AtomStyleSyntax", PARAGRAPH_ADDITIONAL_IMPORTS,
                    "Syntax of <code>.STYLE 'Name' [properties]</code>",
                    createParagraphGenerateLines(true), createParagraphParameters(true), MTextCommand.STYLE,
                    AtomSyntaxData.Global.UNIQUE, null, "AtomMTextSyntax"),
            new AtomSyntaxData("AtomErrSyntax", new String[] { },
                    "Syntax of <code>.ERR errorModelName</code>", new String[] { "\".ERR\"", "isSet(mErrorModelName) ? \" \" + mErrorModelName : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "errorModelName") }, MTextCommand.ERR),
            new AtomSyntaxData("AtomIfSyntax", new String[] { "de.dorrevia.mtext.editor.model.Condition", }, // imports
                    "Syntax of <code>.IF condition</code>", new String[] { "\".IF \"", "isSet(mCondition) ? mCondition.toMTextString() : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Condition", "condition") }, MTextCommand.IF),
            new AtomSyntaxData("AtomSplitSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.SPLIT *target,splitOn,expression condition</code>",
                    new String[] { "\".SPLIT \"", "isSet(mTarget) ? mTarget.toMTextString() : \"\"", "\",\"", "isSet(mSplitOn) ? formatImgApposString(mSplitOn) : \"\"", "\",\"", "isSet(mExpression) ? mExpression : \"\"" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "target"),
                            new AtomSyntaxData.Parameter("String", "splitOn"), new AtomSyntaxData.Parameter("String", "expression") }, MTextCommand.SPLIT),
            new AtomSyntaxData("AtomWhileSyntax", new String[] { "de.dorrevia.mtext.editor.model.Condition", }, // imports
                    "Syntax of <code>.WHILE condition</code>", new String[] { "\".WHILE \"", "mCondition", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Condition", "condition") }, MTextCommand.WHILE),
            new AtomSyntaxData("AtomWithSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.WITH $dataprovider AS $datavar</code>",
                    new String[] {"\".WITH \"", "mProvider.getOriginalName()", "isSet(mLoopVariable) ? \" AS \" + mLoopVariable.getOriginalName() : \"\""}, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "provider"), new AtomSyntaxData.Parameter("VariableName", "loopVariable")}, MTextCommand.WITH),
            new AtomSyntaxData("AtomForeachSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
            "Syntax of <code>.FOREACH $dataprovider AS $datavar</code>",
            new String[] {"\".FOREACH \"", "mProvider", "isSet(mLoopVariable) ? \" AS \" + mLoopVariable : \"\""}, // getSyntaxLines()
            new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "provider"), new AtomSyntaxData.Parameter("VariableName", "loopVariable")}, MTextCommand.FOREACH),
            new AtomSyntaxData("AtomSwitchSyntax", new String[] { "de.dorrevia.mtext.editor.model.SwitchCondition", }, // imports
                    "Syntax of <code>.SWITCH &lt;expression&gt;</code>", new String[] { "\".SWITCH \"", "isSet(mCondition) ? mCondition.toMTextString() : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("SwitchCondition", "condition") }, MTextCommand.SWITCH),
            new AtomSyntaxData("AtomCaseSyntax", new String[] { }, // imports
                    "Syntax of <code>.CASE &lt;value&gt;[,&lt;value&gt;]...</code>", new String[] { "\".CASE \"", "isSet(mValues) ? mValues.toString(false) : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("StringValues", "values") }, MTextCommand.CASE),
            new AtomSyntaxData("AtomCaseDefaultSyntax", new String[] { }, // imports
                    "Syntax of <code>.CASE_DEFAULT</code>", new String[] { "\".CASE_DEFAULT\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.CASE_DEFAULT),
            new AtomSyntaxData("AtomModelCallSyntax", new String[] { "de.dorrevia.mtext.resource.DocumentName", "de.dorrevia.mtext.workbench.common.syntax.ModelParameters", }, // imports
                    "Syntax of a model call", new String[] { "mModelName.toReference(true, false)", "mParameters.toString()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DocumentName", "modelName"), new AtomSyntaxData.Parameter("ModelParameters", "parameters") }, MTextCommand.UNKNOWN),
            new AtomSyntaxData("AtomUsesSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", "de.dorrevia.mtext.editor.model.UsesInstance", "de.dorrevia.mtext.workbench.common.syntax.WithAliases", }, // imports
                    "Syntax of <code>.USES path[$model] AS $provider [instance=required|optional|owned] [WITH ($dataprovider AS $datavar, $dataprovider AS $datavar, ...)]</code>",
                    new String[] { "\".USES \"", "formatResourceName(mModelResourceName)", "isSet(mModelPath) ? \":\" + formatResourceName(mModelPath) : \"\"", "\" AS \"", "mProvider.getOriginalName()", "if(mKind != UsesInstance.REQUIRED) appendProperty(result, \"instance\", mKind)",
                            "isSet(mAliases) ? \" \" + mAliases.toOriginalMTextString() : \"\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "modelResourceName"), new AtomSyntaxData.Parameter("String", "modelPath"),
                            new AtomSyntaxData.Parameter("VariableName", "provider"), new AtomSyntaxData.Parameter("UsesInstance", "kind"), new AtomSyntaxData.Parameter("WithAliases", "aliases"), },
                    MTextCommand.USES).setInsertionPoint(InsertionPoint.SNIPPET_TOP),
            new AtomSyntaxData("AtomBreakSyntax", new String[] { }, // imports
                    "Syntax of <code>.BREAK</code>", new String[] { "\".BREAK\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.BREAK),
            new AtomSyntaxData("AtomContinueSyntax", new String[] { }, // imports
                    "Syntax of <code>.CONTINUE</code>", new String[] { "\".CONTINUE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.CONTINUE),
            new AtomSyntaxData("AtomDecSyntax", new String[] {"de.dorrevia.mtext.editor.model.DecimalSeparatorValues"}, // imports
                    "Syntax of <code>.DEC COMMA|POINT [APPOS|COMMA|POINT]</code>", new String[] { "\".DEC \"", "mValue == null ? new DecimalSeparatorValues().toMTextString() : mValue.toMTextString()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("DecimalSeparatorValues", "value") }, MTextCommand.DEC),
            new AtomSyntaxData("AtomTableHeaderSyntax", new String[] {}, // imports
                    "Syntax of <code>.TABLEHEADER</code>", new String[] { "\".TABLEHEADER\"", "((mHeaderOnFirstPage != null) && (!mHeaderOnFirstPage.booleanValue())) ? \" headerOnFirstPage=False\" : \"\" ", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("Boolean", "headerOnFirstPage"),
                    }, MTextCommand.TABLEHEADER),
            new AtomSyntaxData("AtomTableFooterSyntax", new String[] {}, // imports
                    "Syntax of <code>.TABLEFOOTER</code>", new String[] { "\".TABLEFOOTER\"", "((mFooterOnLastPage != null) && (!mFooterOnLastPage.booleanValue())) ? \" footerOnLastPage=False\" : \"\" ", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("Boolean", "footerOnLastPage"),
                    }, MTextCommand.TABLEFOOTER),
            new AtomSyntaxData("AtomTableFooterEndSyntax", new String[] {}, // imports
                    "Syntax of <code>.TABLEFOOTER END</code>", new String[] { "\".TABLEFOOTER END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.TABLEFOOTER),
            new AtomSyntaxData("AtomWatermarkSyntax", new String[] {"de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.WatermarkLayerType", }, // imports
                    "Syntax of <code>.WATERMARK #MODEL top=y[unit] left=x[unit]</code>", new String[] { "\".WATERMARK \"", "isSet(mModel) ? formatApposString(mModel) : \"none\"", "mXPos == null ? \"\" : \" Left=\" + mXPos.toString()", "mYPos == null ? \"\" : \" Top=\" + mYPos.toString()", "mLayer == null ? \"\" : \" Layer=\" + mLayer.toString()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "model"), new AtomSyntaxData.Parameter("UnitValue", "yPos"), new AtomSyntaxData.Parameter("UnitValue", "xPos"), new AtomSyntaxData.Parameter("WatermarkLayerType", "layer"), },
                    MTextCommand.WATERMARK),
            new AtomSyntaxData("AtomSerialSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.SERIAL $dataprovider AS $datavar</code>",
                    new String[] {"\".SERIAL \"", "mProvider", "isSet(mLoopVariable) ? \" AS \" + mLoopVariable : \"\""}, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "provider"), new AtomSyntaxData.Parameter("VariableName", "loopVariable")}, MTextCommand.SERIAL),
            new AtomSyntaxData("AtomModelSyntax", new String[] {"de.dorrevia.mtext.editor.model.MTextModelType", "de.dorrevia.mtext.editor.model.MTextModelSingletonType"}, // imports
                    "Syntax of <code>.MODEL type=NORMAL|FORM|PLAIN [singleton=none|physicalDocument|logicalDocument]</code>",
                    new String[] {"\".MODEL\"", "appendProperty(result, \"type\", mModelType)", "appendProperty(result, \"singleton\", mSingletonType)",
                                  "appendProperty(result, true, \"title\", mTitle)", "appendBooleanProperty(result, \"static\", mStaticModel, false)"}, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("MTextModelType", "modelType"), new AtomSyntaxData.Parameter("MTextModelSingletonType", "singletonType"), new AtomSyntaxData.Parameter("String", "title"), new AtomSyntaxData.Parameter("boolean", "staticModel"), },
                    MTextCommand.MODEL),
            new AtomSyntaxData("AtomPlainTextSyntax", new String[] {}, // imports
                    "Syntax of <code>.PLAINTEXT START|END</code>", new String[] { "\".PLAINTEXT \"", "mStart ? \"START\" : \"END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("boolean", "start") }, MTextCommand.PLAINTEXT),
            new AtomSyntaxData("AtomFormFieldTextfieldSyntax", new String[] {"de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.ApplyChangesOption", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.FontInformation", "de.dorrevia.mtext.editor.model.AlignmentOption"}, // imports
                    "Syntax of <code>.FORMFIELD TEXTFIELD</code>",
                    createFormFieldTextfieldGenerateLines(), createFormFieldTextfieldParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldCheckboxSyntax", new String[] {"de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.ApplyChangesOption", "de.dorrevia.mtext.editor.model.UnitValue"}, // imports
                    "Syntax of <code>.FORMFIELD CHECKBOX</code>",
                    createFormFieldCheckboxGenerateLines(), createFormFieldCheckboxParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldRadiobuttonSyntax", new String[] {"de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.ApplyChangesOption", "de.dorrevia.mtext.editor.model.UnitValue"}, // imports
                    "Syntax of <code>.FORMFIELD RADIOBUTTON</code>",
                    createFormFieldRadiobuttonGenerateLines(), createFormFieldRadiobuttonParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldRadioGroupSyntax", new String[] {"de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation"}, // imports
                    "Syntax of <code>.FORMFIELD RADIOGROUP</code>",
                    new String[] {"\".FORMFIELD RADIOGROUP\"",
                                  "appendProperty(result, true, \"name\", mName, false); // do not use appos, space not allowed in group name",
                                  "appendProperty(result, true, \"alternateName\", mAlternateName)",
                                  "appendProperty(result, true, \"printRepresentation\", mPrintRepresentation == null ? \"\" : mPrintRepresentation.toString())",
                                  "appendProperty(result, true, \"interactiveRepresentation\", mInteractiveRepresentation == null ? \"\" : mInteractiveRepresentation.toString())",
                    }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "name"), new AtomSyntaxData.Parameter("String", "alternateName"),
                                    new AtomSyntaxData.Parameter("PrintRepresentation", "printRepresentation"), new AtomSyntaxData.Parameter("PrintRepresentation", "interactiveRepresentation"), },
                    MTextCommand.FORMFIELD, AtomSyntaxData.Global.UNIQUE, null,  "AbstractAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_TOP, null).setSortOrder("FormFieldContainerSyntax.FORM_GROUP_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldComboboxSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.ApplyChangesOption", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.FontInformation", }, // imports
                    "Syntax of <code>.FORMFIELD COMBOBOX</code>",
                    createFormFieldComboboxGenerateLines(), createFormFieldComboboxParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldSignatureSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.FontInformation", "de.dorrevia.mtext.editor.model.UnitValue", }, // imports
                    "Syntax of <code>.FORMFIELD SIGNATURE</code>",
                    createFormFieldSignatureGenerateLines(), createFormFieldSignatureParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldButtonSyntax", new String[] { "de.dorrevia.mtext.editor.device.Color", "de.dorrevia.mtext.editor.model.ApplyChangesOption", "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.FontInformation", }, // imports
                    "Syntax of <code>.FORMFIELD BUTTON</code>",
                    createFormFieldButtonGenerateLines(), createFormFieldButtonParameters(), MTextCommand.FORMFIELD,
                    AtomSyntaxData.Global.UNIQUE, null,
                    "AbstractAtomFormFieldSyntax implements IAtomFormFieldSyntax",
                    InsertionPoint.SNIPPET_BOTTOM, null).setSortOrder("FormFieldContainerSyntax.FORM_FIELD_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldStartSyntax", new String[] { "de.dorrevia.mtext.editor.model.UnitValue", "de.dorrevia.mtext.editor.model.Anchor", "de.dorrevia.mtext.editor.model.ImageProperty", "de.dorrevia.mtext.editor.model.BreakType", "de.dorrevia.mtext.editor.model.SpaceResolution", }, // imports
                    "Syntax of <code>.FORMFIELD START</code>",
                    createFormFieldStartGenerateLines(), createFormFieldStartParameters(), MTextCommand.FORMFIELD).setSortOrder("FormFieldContainerSyntax.FORM_START_SORT_ORDER"),
            new AtomSyntaxData("AtomFormFieldEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.FORMFIELD END</code>", new String[] { "\".FORMFIELD END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.FORMFIELD).setSortOrder("FormFieldContainerSyntax.FORM_END_SORT_ORDER"),
            new AtomSyntaxData("AtomFormSyntax", new String[] { }, // imports
                    "Syntax of <code>.FORM [onLoad=script] [onBeforeSave=script] [onAfterSave=script] [onBeforeClose=script] [onBeforePrint=script] [onAfterPrint=script]</code>",
                    createFormGenerateLines(),
                    createFormParameters(), MTextCommand.FORM),
            new AtomSyntaxData("AtomImageSyntax", new String[] {
                        "de.dorrevia.mtext.editor.model.UnitValue",
                        "de.dorrevia.mtext.editor.model.Anchor",
                        "de.dorrevia.mtext.editor.model.SpaceResolution",
                        "de.dorrevia.mtext.editor.model.BreakType",
                        "de.dorrevia.mtext.editor.model.ImageProperty",
                        "de.dorrevia.mtext.editor.model.ElementRoleType",
                        "de.dorrevia.mtext.editor.model.ImageLayer",
                    }, // imports
                    "Syntax of <code>.IMAGE Url='image url' [left=unit] [top=unit] [anchorX=absolute|relative] [anchorY=absolute|relative] " +
                    "[width=unit] [height=unit] [id=<string>] [description=<string>] [link=<string>]</code>",
                    createImageGenerateLines(),
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("String", "url"),
                            new AtomSyntaxData.Parameter("Boolean", "border"),
                            new AtomSyntaxData.Parameter("Integer", "rotation"),
                            new AtomSyntaxData.Parameter("Boolean", "hidden"),
                            new AtomSyntaxData.Parameter("UnitValue", "left", "position"),
                            new AtomSyntaxData.Parameter("UnitValue", "top", "position"),
                            new AtomSyntaxData.Parameter("UnitValue", "width", "position"),
                            new AtomSyntaxData.Parameter("UnitValue", "height", "position"),
                            new AtomSyntaxData.Parameter("UnitValue", "bottom", "position"),
                            new AtomSyntaxData.Parameter("ImageLayer", "layer", "position"),
                            new AtomSyntaxData.Parameter("ImageProperty.Wrap", "wrap"),
                            new AtomSyntaxData.Parameter("Anchor.Horizontal", "anchorX", "position"),
                            new AtomSyntaxData.Parameter("Anchor.Vertical", "anchorY", "position"),
                            new AtomSyntaxData.Parameter("BreakType", "breakBefore", "paragraph"),
                            new AtomSyntaxData.Parameter("BreakType", "breakAfter", "paragraph"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithNext", "paragraph"),
                            new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious", "paragraph"),
                            new AtomSyntaxData.Parameter("UnitValue", "minSpace", "paragraph"),
                            new AtomSyntaxData.Parameter("Integer", "prevWidows", "paragraph"),
                            new AtomSyntaxData.Parameter("SpaceResolution", "spaceAfterResolution", "paragraph"),
                            new AtomSyntaxData.Parameter("SpaceResolution", "spaceBeforeResolution", "paragraph"),
                            new AtomSyntaxData.Parameter("ElementRoleType", "Role"),
                            new AtomSyntaxData.Parameter("String", "id"),
                            new AtomSyntaxData.Parameter("String", "description"),
                            new AtomSyntaxData.Parameter("String", "link"),
                    }, MTextCommand.IMAGE),
            new AtomSyntaxData("AtomIPStartSyntax", new String[] { }, // imports
                    "Syntax of <code>.IP START resourceName</code>",
                    new String[] { "isSet(mOriginalLine) ? mOriginalLine : \".IP START \" + formatResourceName(mResourceName)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "resourceName"), new AtomSyntaxData.Parameter("String", "originalLine") }, MTextCommand.IP),
            new AtomSyntaxData("AtomIPEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.IP END</code>", new String[] { "\".IP END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.IP),
            new AtomSyntaxData("AtomDoneModelOptionsSyntax", new String[] { }, // imports
                    "Syntax of <code>.DONEMODELOPTIONS [save=true|false] [close=true|false]",
                    new String[] { "\".DONEMODELOPTIONS\"", "appendProperty(result, \"save\", mSave)", "appendProperty(result, \"close\", mClose)", "appendProperty(result, \"validationWarning\", mValidationWarning)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] {
                            new AtomSyntaxData.Parameter("Boolean", "save"),
                            new AtomSyntaxData.Parameter("Boolean", "close"),
                            new AtomSyntaxData.Parameter("Boolean", "validationWarning"),
                        }, MTextCommand.DONEMODELOPTIONS),
            new AtomSyntaxData("AtomSetContentStartSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.SETCONTENT START variableName</code>",
                    new String[] { "\".SETCONTENT START \" + mVariableName.toMTextString()", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "variableName") }, MTextCommand.SETCONTENT),
            new AtomSyntaxData("AtomSetContentEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.SETCONTENT END</code>", new String[] { "\".SETCONTENT END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.SETCONTENT),
            new AtomSyntaxData("AtomJSSyntax", new String[] { "de.dorrevia.mtext.editor.model.VariableName", }, // imports
                    "Syntax of <code>.JS path[$javascript resource] AS $provider </code>",
                    new String[] { "\".JS \"", // ".JS ",
                                   "formatResourceName(mScriptResourceName)",
                                   "\" AS \"",
                                   "mProvider"
                        }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("String", "scriptResourceName"),
                            new AtomSyntaxData.Parameter("VariableName", "provider") }, MTextCommand.JS),
            new AtomSyntaxData("AtomNoteStartSyntax", new String[] { "de.dorrevia.mtext.editor.model.NoteType", }, // imports
                    "Syntax of <code>.NOTE START type=endnote|footnote number=auto|<value> id=<id></code>",
                    new String[] { "\".NOTE START \"", "appendProperty(result, \"type\", mType)", "appendProperty(result, \"number\", mNumber)", "appendProperty(result, true, \"id\", mId)" }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("NoteType", "type"), new AtomSyntaxData.Parameter("String", "number"), new AtomSyntaxData.Parameter("String", "id") }, MTextCommand.NOTE),
            new AtomSyntaxData("AtomNoteEndSyntax", new String[] { }, // imports
                    "Syntax of <code>.NOTE END</code>", new String[] { "\".NOTE END\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { }, MTextCommand.NOTE),
            new AtomSyntaxData("AtomImgProcessCancelSyntax", new String[] { }, // imports
                    "Syntax of <code>.IMG  ProcessCancel=True</code>",
                    new String[] { "\".IMG ProcessCancel=\"", "mProcessCancel ? \"TRUE\" : \"FALSE\"", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("Boolean", "processCancel") }, MTextCommand.IMG,
                    AtomSyntaxData.Global.UNIQUE, null, "AbstractImgSyntax")
                    .setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),

            new AtomSyntaxData("AtomMaxSyntax",
                    new String[] { "de.dorrevia.mtext.editor.model.VariableName", "java.util.HashMap", "de.dorrevia.mtext.util.source.ISourceCodeLine",
            }, // imports
                    "Syntax of <code>.MAX *variable</code>",
                    new String[] { "\".MAX \"", "ifSet(mMaxVariable)", }, // getSyntaxLines()
                    new AtomSyntaxData.Parameter[] { new AtomSyntaxData.Parameter("VariableName", "maxVariable") }, MTextCommand.MAX, AtomSyntaxData.Global.UNIQUE,
                    new AtomMaxInclude(), "AtomMTextSyntax").setSortOrder("ModelDialogSyntax.SORT_ORDER_MAX"),
    };

    /**
     * Builds the 19 expression strings for .GRF .COMB: the keyword, then one property for each of
     * the 18 parameters of createCombParameters, in the same order. Property keys are capitalised,
     * such as CharactersCount and Width, while the parameters are lower camel case, so the key
     * text is fixed here and not derived from the parameter name.
     */
    private final static String[] createCombGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("\".GRF .COMB\"");
        result.add("appendProperty(result, \"CharactersCount\", mCharactersCount)");
        result.add("appendProperty(result, \"Width\", mWidth)");
        result.add("appendProperty(result, \"StartLineHeight\", mStartLineHeight)");
        result.add("appendProperty(result, \"EndLineHeight\", mEndLineHeight)");
        result.add("appendProperty(result, \"InnerLineHeight\", mInnerLineHeight)");
        result.add("appendProperty(result, \"SeparatorLineHeight\", mSeparatorLineHeight)");
        result.add("appendProperty(result, \"SeparatorPositions\", mSeparatorPositions)");
        result.add("appendProperty(result, \"OuterLineWidth\", mOuterLineWidth)");
        result.add("appendProperty(result, \"InnerLineWidth\", mInnerLineWidth)");
        result.add("appendProperty(result, \"SeparatorLineWidth\", mSeparatorLineWidth)");
        // The three colours are turned into text by formatColor with an empty second argument
        // before being passed with false. Sizes and widths are passed as they are.
        result.add("appendProperty(result, \"Color\", formatColor(mColor, \"\"), false)");
        result.add("appendProperty(result, \"TextColor\", formatColor(mTextColor, \"\"), false)");
        result.add("appendProperty(result, \"BackgroundColor\", formatColor(mBackgroundColor, \"\"), false)");
        // Text is the only COMB property guarded by isSet, so its appendProperty call runs only
        // when text exists. Unlike the expressions around it, this string is an if statement.
        result.add("if(isSet(mText)) appendProperty(result, \"Text\", mText)");
        // The font goes through appendPropertyFont, the helper this class uses for every
        // FontInformation value, including the paragraph and form field fonts.
        result.add("appendPropertyFont(result, \"Font\", mFont)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Top\", mTop)");
        // Id is built inline with a leading space and a capital key. It is empty when unset, so
        // the command ends either after Top or with the Id part.
        result.add("isSet(mId) ? \" Id=\" + mId : \"\"");
        return result.toArray(new String[result.size()]);
    }
    /**
     * Declares the 18 COMB properties by Java type text and name. The short Parameter name works
     * through the import of AtomSyntaxData.Parameter, and none of these parameters has a category.
     */
    private final static Parameter[] createCombParameters()
    {
        ArrayList<Parameter> result = new ArrayList<Parameter>();
        // charactersCount and the three line widths are primitive int, so they always hold a
        // value. The heights and positions are UnitValue objects that can be null.
        result.add(new Parameter("int", "charactersCount"));
        result.add(new Parameter("UnitValue", "width"));
        result.add(new Parameter("UnitValue", "startLineHeight"));
        result.add(new Parameter("UnitValue", "endLineHeight"));
        result.add(new Parameter("UnitValue", "innerLineHeight"));
        result.add(new Parameter("UnitValue", "separatorLineHeight"));
        // Generic type text. It relies on java.util.Set from COMB_ADDITIONAL_IMPORTS.
        result.add(new Parameter("Set<Integer>", "separatorPositions"));
        result.add(new Parameter("int", "outerLineWidth"));
        result.add(new Parameter("int", "innerLineWidth"));
        result.add(new Parameter("int", "separatorLineWidth"));
        result.add(new Parameter("Color", "color"));
        result.add(new Parameter("Color", "textColor"));
        result.add(new Parameter("Color", "backgroundColor"));
        result.add(new Parameter("String", "text"));
        // FontInformation is also in the COMB import list, alongside Color and UnitValue.
        result.add(new Parameter("FontInformation", "font"));
        result.add(new Parameter("UnitValue", "left"));
        result.add(new Parameter("UnitValue", "top"));
        result.add(new Parameter("String", "id"));
        return result.toArray(new Parameter[result.size()]);
    }
    /**
     * Builds 26 strings for the .IMAGE entry: the keyword and one property call for each of its 25
     * parameters. The order differs from the parameter array in DATA, which starts with url,
     * border, rotation and hidden, so the two sides pair by name.
     */
    private final static String[] createImageGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("\".IMAGE\"");
        // Keys from Url to Layer are capitalised, while the flow-control keys from breakBefore
        // onwards are lower camel case. The literal is exactly what the command line will contain.
        result.add("appendProperty(result, \"Url\", mUrl)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Top\", mTop)");
        result.add("appendProperty(result, \"AnchorX\", mAnchorX)");
        result.add("appendProperty(result, \"AnchorY\", mAnchorY)");
        result.add("appendProperty(result, \"Width\", mWidth)");
        result.add("appendProperty(result, \"Height\", mHeight)");
        // Rotation, Border and Hidden come after the size values here, although their parameters
        // come right after url in DATA.
        result.add("appendProperty(result, \"Rotation\", mRotation)");
        result.add("appendProperty(result, \"Border\", mBorder)");
        result.add("appendProperty(result, \"Hidden\", mHidden)");
        result.add("appendProperty(result, \"Bottom\", mBottom)");
        result.add("appendProperty(result, \"Layer\", mLayer)");
        result.add("appendProperty(result, \"Wrap\", mWrap)");
        // These eight flow-control properties use the same keys and order as the .OCL BAR BEGIN
        // lines and the .FORMFIELD START lines. The START builder differs only in passing false.
        result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
        result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
        result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"minSpace\", mMinSpace)");
        result.add("appendProperty(result, \"prevWidows\", mPrevWidows)");
        result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution)");
        result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution)");
        // The key role is lower case here, unlike the Role key in the section and paragraph lines.
        result.add("appendProperty(result, \"role\", mRole)");
        result.add("appendProperty(result, \"id\", mId)");
        // The description is quoted with formatImgApposString and passed with false, and only when
        // it is set. The .OCL BAR BEGIN description follows the same pattern.
        result.add("if(isSet(mDescription)) appendProperty(result, \"description\", formatImgApposString(mDescription), false)");
        result.add("appendProperty(result, \"link\", mLink)");
        return result.toArray(new String[result.size()]);
    }
    /**
     * Builds 21 strings for .TABLE: the keyword plus 20 property calls for the 20 table
     * parameters. Several keys differ from parameter names: columns is written as Cols, leftIndent
     * as Left, columnWidths as Widths, borderStyle as Style, backgroundColor as bgColor and
     * columnStyles as columnParStyles.
     */
    private final static String[] createTableGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("\".TABLE\"");
        // mRows and mColumns are ints, so zero or less stands for not given. A table with mRows 0
        // and mColumns 3 skips the Rows call and makes the Cols call.
        result.add("if(mRows > 0) appendProperty(result, \"Rows\", mRows)");
        result.add("if(mColumns > 0) appendProperty(result, \"Cols\", mColumns)");
        result.add("appendProperty(result, \"Left\", mLeftIndent)");
        result.add("appendProperty(result, \"SpaceBefore\", mSpaceBefore)");
        result.add("appendProperty(result, \"SpaceAfter\", mSpaceAfter)");
        // The column widths come from the UnitValues parameter columnWidths, grouped under columns
        // together with the column colours and styles.
        result.add("appendProperty(result, \"Widths\", mColumnWidths)");
        result.add("appendProperty(result, \"Style\", mBorderStyle)");
        // The background colour is formatted with formatColor first and passed with false.
        // columnColors, a ColorValues parameter, is passed as it is.
        result.add("appendProperty(result, \"bgColor\", formatColor(mBackgroundColor, \"\"), false)");
        result.add("appendProperty(result, \"columnColors\", mColumnColors)");
        result.add("appendProperty(result, \"parStyle\", mParStyle)");
        // Apart from bgColor, this is the only four-argument call among the table lines. Its key,
        // columnParStyles, differs from the parameter name columnStyles.
        result.add("appendProperty(result, \"columnParStyles\", mColumnStyles, false)");
        result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"vAlign\", mVAlign)");
        result.add("appendProperty(result, \"minSpace\", mMinSpace)");
        result.add("appendProperty(result, \"role\", mRole)");
        result.add("appendProperty(result, \"id\", mId)");
        // keep, widows and orphans close the table line. They match the last three table
        // parameters, two of which are Integer, so a null stays distinct from zero.
        result.add("appendProperty(result, \"keep\", mKeep)");
        result.add("appendProperty(result, \"widows\", mWidows)");
        result.add("appendProperty(result, \"orphans\", mOrphans)");
        return result.toArray(new String[result.size()]);
    }
    /**
     * Builds the expression strings for .PAR (style false, 53 strings) or .STYLE (style true, 54
     * strings). Both share the same 52 property calls, and the style variant adds a quoted name.
     * The order is not that of createParagraphParameters: Left comes before First here, First
     * before Left there. The two lists therefore pair by name only.
     */
    private final static String[] createParagraphGenerateLines(boolean style)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (style)
        {
            // The style keyword keeps a trailing space because the quoted style name follows
            // directly.
            result.add("\".STYLE \"");
            // As with .LAYOUT, a null or empty name is replaced by assigning NewStyle to mName
            // during rendering, so the default stays on the object afterwards.
            result.add("formatApposString(mName == null || mName.isEmpty() ? mName = \"NewStyle\" : mName)");
        }
        else
        {
            // The .PAR keyword has no trailing space because no name follows, only property calls.
            result.add("\".PAR\"");
        }
        // Keys are capitalised throughout, from Style to Link, except underlineInTabs further
        // down.
        result.add("appendProperty(result, \"Style\", mStyle)");
        result.add("appendProperty(result, \"Align\", mAlign)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Right\", mRight)");
        result.add("appendProperty(result, \"First\", mFirst)");
        result.add("appendProperty(result, \"SpaceBefore\", mSpaceBefore)");
        // Each spacing value is followed by its resolution setting here. In the parameter list,
        // both resolutions sit much later, in the textflow block.
        result.add("appendProperty(result, \"SpaceBeforeResolution\", mSpaceBeforeResolution)");
        result.add("appendProperty(result, \"SpaceAfter\", mSpaceAfter)");
        result.add("appendProperty(result, \"SpaceAfterResolution\", mSpaceAfterResolution)");
        // Tabs is written from mTabStops with false. The parameter is declared as tabStops of type
        // TabStopList.
        result.add("appendProperty(result, \"Tabs\", mTabStops, false)");
        result.add("appendProperty(result, \"Keep\", mKeep)");
        result.add("appendProperty(result, \"KeepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"KeepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"MinSpace\", mMinSpace)");
        result.add("appendProperty(result, \"Orphans\", mOrphans)");
        result.add("appendProperty(result, \"Widows\", mWidows)");
        result.add("appendProperty(result, \"PrevWidows\", mPrevWidows)");
        // The Locale is converted to language text first. The null check keeps localeToLanguage
        // from being called for an unset language and passes null on instead.
        result.add("appendProperty(result, \"Language\", mLanguage == null ? null : Constants.localeToLanguage(mLanguage))");
        result.add("appendProperty(result, \"Bullet\", mBullet)");
        result.add("appendProperty(result, \"BulletChar\", mBulletChar, false)");
        result.add("appendProperty(result, \"BulletPrefix\", mBulletPrefix)");
        result.add("appendProperty(result, \"BulletSuffix\", mBulletSuffix)");
        // bulletValue passes through Constants.bulletNumberValue before being written, one reason
        // Constants is in the paragraph imports.
        result.add("appendProperty(result, \"BulletValue\", Constants.bulletNumberValue(mBulletValue))");
        result.add("appendProperty(result, \"BulletLevel\", mBulletLevel)");
        // BulletFont, and Font further down, use appendPropertyFont, as every FontInformation
        // value in this class does.
        result.add("appendPropertyFont(result, \"BulletFont\", mBulletFont)");
        result.add("appendProperty(result, \"BulletGraphic\", mBulletGraphic)");
        // Colours are written by name: getName is called only for a non-null colour, and the
        // result is passed with false. The same shape repeats for BulletBgColor, Color,
        // TextBgColor and FrameBackgroundColor.
        result.add("appendProperty(result, \"BulletColor\", mBulletColor == null ? null : mBulletColor.getName(), false)");
        result.add("appendProperty(result, \"BulletBgColor\", mBulletBgColor == null ? null : mBulletBgColor.getName(), false)");
        result.add("appendProperty(result, \"BulletSize\", mBulletSize)");
        result.add("appendProperty(result, \"FirstLevelBulletDot\", mFirstLevelBulletDot)");
        result.add("appendPropertyFont(result, \"Font\", mFont)");
        // The key is underlineInTabs, while the field and parameter are underlineTabs.
        result.add("appendProperty(result, \"underlineInTabs\", mUnderlineTabs)");
        result.add("appendProperty(result, \"BreakAfter\", mBreakAfter)");
        result.add("appendProperty(result, \"BreakBefore\", mBreakBefore)");
        result.add("appendProperty(result, \"TopDistance\", mTopDistance)");
        result.add("appendProperty(result, \"Color\", mColor == null ? null : mColor.getName(), false)");
        result.add("appendProperty(result, \"TextBgColor\", mTextBgColor == null ? null : mTextBgColor.getName(), false)");
        result.add("appendProperty(result, \"NextCaseCorrection\", mNextCaseCorrection)");
        result.add("appendProperty(result, \"ReduceMultipleBlanks\", mReduceMultipleBlanks)");
        // LineSpacing takes a LineSpacing object, and Hyphenation and Spellcheck take OnOffType
        // values. All three are types listed in the paragraph imports.
        result.add("appendProperty(result, \"LineSpacing\", mLineSpacing)");
        result.add("appendProperty(result, \"Hyphenation\", mHyphenation)");
        result.add("appendProperty(result, \"Spellcheck\", mSpellcheck)");
        // Role and Id close the general properties; the frame properties and then Link follow.
        result.add("appendProperty(result, \"Role\", mRole)");
        result.add("appendProperty(result, \"Id\", mId)");
        result.add("appendProperty(result, \"RemoveBlanksInfrontPunctuation\", mRemoveBlanksInfrontPunctuation)");
        // The four frame borders use the plain three-argument form. Only the frame background
        // colour is converted to its name first.
        result.add("appendProperty(result, \"FrameTop\", mFrameTop)");
        result.add("appendProperty(result, \"FrameBottom\", mFrameBottom)");
        result.add("appendProperty(result, \"FrameLeft\", mFrameLeft)");
        result.add("appendProperty(result, \"FrameRight\", mFrameRight)");
        result.add("appendProperty(result, \"FrameBackgroundColor\", mFrameBackgroundColor == null ? null : mFrameBackgroundColor.getName(), false)");
        result.add("appendProperty(result, \"FrameThroughSpacing\", mFrameThroughSpacing)");
        // Link is the key for the linkStyle parameter, the last of the 52 shared paragraph
        // properties.
        result.add("appendProperty(result, \"Link\", mLinkStyle)");
        return result.toArray(new String[result.size()]);
    }
    /**
     * Declares the paragraph parameters: 52 for .PAR, and 53 for .STYLE with the leading name.
     * Categories split them into align (6), bullet (12), protection (6), textflow (15) and frame
     * (6). style, font, color, textBgColor, role, id and linkStyle have none. Apart from name,
     * both entries receive the same list.
     */
    private final static Parameter[] createParagraphParameters(boolean style)
    {
        ArrayList<Parameter> result = new ArrayList<Parameter>();
        if (style)
        {
            // Only .STYLE declares name. It is rendered by the quoted-name string, not by an
            // appendProperty call.
            result.add(new Parameter("String", "name"));
        }
        result.add(new Parameter("String", "style"));
        // align, the three indents, tabStops and underlineTabs make up the align category.
        result.add(new Parameter("ParagraphAlign", "align", "align"));
        result.add(new Parameter("UnitValue", "first", "align"));
        result.add(new Parameter("UnitValue", "left", "align"));
        result.add(new Parameter("UnitValue", "right", "align"));
        result.add(new Parameter("UnitValue", "spaceBefore", "textflow"));
        result.add(new Parameter("UnitValue", "spaceAfter", "textflow"));
        result.add(new Parameter("TabStopList", "tabStops", "align"));
        result.add(new Parameter("Locale", "language", "textflow"));
        // The bullet category holds twelve parameters, from bullet through firstLevelBulletDot,
        // all rendered by the Bullet* lines.
        result.add(new Parameter("BulletType", "bullet", "bullet"));
        result.add(new Parameter("Character", "bulletChar", "bullet"));
        result.add(new Parameter("String", "bulletPrefix", "bullet"));
        result.add(new Parameter("String", "bulletSuffix", "bullet"));
        // The paragraph list uses boxed types throughout, Integer, Boolean, Double and Character
        // among them. Each value can therefore be null, which primitive int or boolean parameters
        // elsewhere in DATA cannot be.
        result.add(new Parameter("Integer", "bulletValue", "bullet"));
        result.add(new Parameter("Integer", "bulletLevel", "bullet"));
        result.add(new Parameter("FontInformation", "bulletFont", "bullet"));
        result.add(new Parameter("GraphicsBulletType", "bulletGraphic", "bullet"));
        result.add(new Parameter("Color", "bulletColor", "bullet"));
        result.add(new Parameter("Color", "bulletBgColor", "bullet"));
        result.add(new Parameter("Double", "bulletSize", "bullet"));
        result.add(new Parameter("Boolean", "firstLevelBulletDot", "bullet"));
        // protection gathers keep, the two keep-with flags, orphans, widows and prevWidows.
        // minSpace, placed among them, belongs to textflow.
        result.add(new Parameter("Boolean", "keep", "protection"));
        result.add(new Parameter("Boolean", "keepWithNext", "protection"));
        result.add(new Parameter("Boolean", "keepWithPrevious", "protection"));
        result.add(new Parameter("UnitValue", "minSpace", "textflow"));
        result.add(new Parameter("Integer", "orphans", "protection"));
        result.add(new Parameter("Integer", "widows", "protection"));
        result.add(new Parameter("Integer", "prevWidows", "protection"));
        result.add(new Parameter("FontInformation", "font"));
        result.add(new Parameter("Boolean", "underlineTabs", "align"));
        // textflow is the largest category, with fifteen parameters covering spacing and its
        // resolutions, breaks, top distance, language, case correction, blank handling, line
        // spacing, hyphenation and spellcheck.
        result.add(new Parameter("BreakType", "breakAfter", "textflow"));
        result.add(new Parameter("BreakType", "breakBefore", "textflow"));
        result.add(new Parameter("UnitValue", "topDistance", "textflow"));
        result.add(new Parameter("Color", "color"));
        result.add(new Parameter("Color", "textBgColor"));
        result.add(new Parameter("SpaceResolution", "spaceBeforeResolution", "textflow"));
        result.add(new Parameter("SpaceResolution", "spaceAfterResolution", "textflow"));
        result.add(new Parameter("CaseCorrectionType", "nextCaseCorrection", "textflow"));
        result.add(new Parameter("Boolean", "reduceMultipleBlanks", "textflow"));
        result.add(new Parameter("LineSpacing", "lineSpacing", "textflow"));
        result.add(new Parameter("OnOffType", "hyphenation", "textflow"));
        result.add(new Parameter("OnOffType", "spellcheck", "textflow"));
        result.add(new Parameter("ElementRoleType", "role"));
        result.add(new Parameter("String", "id"));
        result.add(new Parameter("Boolean", "removeBlanksInfrontPunctuation", "textflow"));
        // frame holds the four borders, the background colour and frameThroughSpacing, six in all.
        result.add(new Parameter("Border", "frameTop", "frame"));
        result.add(new Parameter("Border", "frameBottom", "frame"));
        result.add(new Parameter("Border", "frameLeft", "frame"));
        result.add(new Parameter("Border", "frameRight", "frame"));
        result.add(new Parameter("Color", "frameBackgroundColor", "frame"));
        result.add(new Parameter("Boolean", "frameThroughSpacing", "frame"));
        result.add(new Parameter("LinkStyle", "linkStyle"));
        return result.toArray(new Parameter[result.size()]);
    }
    // Maps the ident of an alignment command to the name of the matching ParagraphAlign constant.
    static String alignFromCommand(MTextCommand command)
    {
        // The result is the name of a ParagraphAlign constant written as Java source text,
        // selected by the command's numeric ident. An ident without a case yields the empty
        // string, so the caller gets no alignment text rather than an exception.
        switch (command.getIdent())
        {
            // Each case returns source text such as ParagraphAlign.ALIGN_LEFT, not the constant
            // itself, so the string can be placed into generated code unchanged.
            case 99:
                return "ParagraphAlign.ALIGN_LEFT";
            case 11:
                return "ParagraphAlign.ALIGN_CENTER";
            case 102:
                return "ParagraphAlign.ALIGN_JUSTIFY";
            case 105:
                return "ParagraphAlign.ALIGN_TABBED";
            case 29:
                return "ParagraphAlign.ALIGN_NONE";
            // Empty text is the only fallback. Any command whose ident is not listed maps to it.
            default:
                return "";
        }
    }
    /**
     * Returns the 18 expression strings that every form field shares, plus editorValue and
     * applyChanges when the flag is true, 20 in all. Each field builder appends them right after
     * its keyword and before its own properties. Textfield, checkbox, combobox and radiobutton
     * pass true; button and signature pass false. This matches the DATA entries, where only the
     * first four name IInteractiveAtomFormFieldSyntax in their superclass text.
     */
    private static List<String> createFormFieldGenerateLinesCommon(boolean showCategoryEditorInteractivity)
    {
        ArrayList<String> result = new ArrayList<String>();
        // Position x and y are inlined rather than passed to appendProperty. A null value gives an
        // empty string; otherwise the text is a space, the key with an equals sign, and the
        // value's toString.
        result.add("mX == null ? \"\" : \" x=\" + mX.toString()");
        result.add("mY == null ? \"\" : \" y=\" + mY.toString()");
        // name and alternateName use the overload whose second argument is true. The textfield
        // text and the button value use the same overload.
        result.add("appendProperty(result, true, \"name\", mName)");
        result.add("appendProperty(result, true, \"alternateName\", mAlternateName)");
        // The three shared colours are formatted with formatColor and an empty second argument,
        // then passed with false.
        result.add("appendProperty(result, \"backgroundColor\", formatColor(mBackgroundColor, \"\"), false)");
        result.add("appendProperty(result, \"borderColor\", formatColor(mBorderColor, \"\"), false)");
        result.add("appendProperty(result, \"color\", formatColor(mColor, \"\"), false)");
        // hidden, readonly and printable are Boolean parameters passed with false, like the other
        // flags in the field-specific builders.
        result.add("appendProperty(result, \"hidden\", mHidden, false)");
        result.add("appendProperty(result, \"readonly\", mReadonly, false)");
        result.add("appendProperty(result, \"printable\", mPrintable, false)");
        // Each handler is converted with toString only when non-null, so an unset handler reaches
        // appendProperty as null. All eight calls pass true as the fourth argument. Their order
        // (onFocus, onFormat, onBlur, and so on) differs from createFormFieldParametersCommon,
        // which puts onFormat last, so the two lists pair by name.
        result.add("appendProperty(result, \"onFocus\", mOnFocus == null ? null : mOnFocus.toString() , true)");
        result.add("appendProperty(result, \"onFormat\", mOnFormat == null ? null : mOnFormat.toString() , true)");
        result.add("appendProperty(result, \"onBlur\", mOnBlur == null ? null : mOnBlur.toString(), true)");
        result.add("appendProperty(result, \"onValidate\", mOnValidate == null ? null : mOnValidate.toString(), true)");
        result.add("appendProperty(result, \"onMousePressed\", mOnMousePressed == null ? null : mOnMousePressed.toString(), true)");
        result.add("appendProperty(result, \"onMouseReleased\", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true)");
        result.add("appendProperty(result, \"onModify\", mOnModify == null ? null : mOnModify.toString(), true)");
        result.add("appendProperty(result, \"onClick\", mOnClick == null ? null : mOnClick.toString(), true)");
        // Both lines are added only for the interactive variants. The parameter builder adds
        // editorValue and applyChanges under the same flag, so calling the two common builders
        // with different flags would leave a parameter without a line, or a line without a
        // parameter.
        if (showCategoryEditorInteractivity)
        {
            result.add("appendProperty(result, \"editorValue\", mEditorValue, false)");
            result.add("appendProperty(result, \"applyChanges\", mApplyChanges, false)");
        }
        // Returned as a List rather than an array, so the field builders can addAll it into their
        // own lists.
        return result;
    }
	
	/**
	 * Writes one source file per DATA entry into the directory named by args[0], then writes
	 * messages.properties into that directory's parent. Any exception, from a missing argument to
	 * an absent resource or an unwritable file, is caught at the bottom and printed. Files written
	 * before the failure stay on disk.
	 */
	public static void main(String[] args) {
		// The messages are loaded into this SortedProperties, extended by the check below and
		// stored again at the end. Its keys() enumeration yields the keys in sorted order.
		Properties messages = new SortedProperties();
		try {
			// The base messages come from messages.properties next to CommonPlugin on the class
			// path. If the resource is absent, getResourceAsStream returns null and load throws a
			// NullPointerException, which ends the run before any file is written.
			try (InputStream messagesIn = CommonPlugin.class.getResourceAsStream("messages.properties")) {
				messages.load(messagesIn);
			}
			// One AtomSyntax instance renders every entry. Its generate method returns the text
			// that becomes the entry's file.
			AtomSyntax g = new AtomSyntax();
			// With no command-line argument this throws ArrayIndexOutOfBoundsException, which the
			// catch at the bottom prints.
			File targetDirectory = new File(args[0]);
			// A TreeSet keeps the collected type names unique and sorted for the listing printed
			// at the end.
			Set<String> propertyTypes = new TreeSet<String>();
			// Entries are processed in table order. An entry whose class name repeats an earlier
			// one writes to the same file, so the text of the later entry is what remains.
			for(int i = 0; i < DATA.length; ++i) {
				AtomSyntaxData data = DATA[i];
				// The class name string of each entry decides the file name: the name plus .java,
				// inside the target directory.
				File outFile = new File(targetDirectory, data.getClassName() + ".java");
				// FileOutputStream replaces any existing file of that name. OutputStreamWriter
				// without a charset argument uses the platform default encoding.
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(outFile));
				String text = g.generate(data);
				out.write(text);
				// Closing the writer flushes its buffer, so the text is on disk before the next
				// entry starts.
				out.close();
				// Only classes listed in DefaultPropertySource.SUPPORTED_COMMANDS take part in the
				// type listing and the message check. Every other entry is written but adds no
				// message keys.
				if(DefaultPropertySource.SUPPORTED_COMMANDS.contains(data.getClassName())) {
					// Adds each parameter's type text to the shared sorted set.
					listParameterTypes(data.getParameters(), propertyTypes);
					// Placeholders go into the in-memory messages only. They reach disk in the
					// store call after the loop.
					checkParameterProperties(messages, data.getClassName(), data.getParameters());
				}
			}
			// DATA.length counts table entries. It equals the number of distinct files only when
			// every class name is different.
			System.out.println(DATA.length + " classes generated.");
			// messages.properties goes one level above the target directory. For a single-segment
			// relative path such as out, getParentFile returns null, and the file is then resolved
			// against the working directory.
			File messageFileDir = targetDirectory.getParentFile();
			File messageFile = new File(messageFileDir, "messages.properties");
			System.out.println("Writing messages.properties to " + messageFile);
			// The stream replaces the existing file. Properties.store writes every key with its
			// escaped value, and comments from the loaded file are gone because load keeps only
			// key-value pairs.
			try (FileOutputStream messagesOut = new FileOutputStream(messageFile)) {
				messages.store(messagesOut, "Created by JInto - www.guh-software.de");
			}
			// Lists every distinct parameter type name seen among the supported commands, in
			// sorted order.
			System.out.println("Property types:");
			for (String type : propertyTypes) {
				System.out.println(type);
			}
		}
		catch(Exception e) {
			// Errors are only printed. main still returns normally, so a process that runs it sees
			// a normal exit even after a failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Declares the 18 parameters that every form field shares, plus editorValue and applyChanges
	 * (category Editor interactivity) when the flag is true. Field builders put this list first
	 * and add their own parameters after it. The category strings are literals equal to the
	 * CATEGORY_ constants at the top.
	 */
	private static List<AtomSyntaxData.Parameter> createFormFieldParametersCommon(boolean showCategoryEditorInteractivity) {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		// x and y share the Position size category with the width, height and size parameters of
		// several field-specific lists.
		result.add(new AtomSyntaxData.Parameter("UnitValue", "x", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "y", "Position size"));
		// name, alternateName and the three flags below have no category.
		result.add(new AtomSyntaxData.Parameter("String", "name"));
		result.add(new AtomSyntaxData.Parameter("String", "alternateName"));
		// The three colours are grouped under Appearance. In the generate lines they are the
		// values formatted with formatColor.
		result.add(new AtomSyntaxData.Parameter("Color", "backgroundColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "borderColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "color", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "hidden"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "readonly"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "printable"));
		// All eight handlers are typed FormFieldEvent and grouped under Events. onFormat is last
		// here but second in the generate lines.
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onFocus","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onBlur","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onValidate","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onMousePressed","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onMouseReleased","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onModify","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onClick","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onFormat","Events"));
		// Mirrors the flag check in createFormFieldGenerateLinesCommon, so the same flag must be
		// passed to both common builders for one field.
		if(showCategoryEditorInteractivity) {
			result.add(new AtomSyntaxData.Parameter("String", "editorValue", "Editor interactivity"));
			result.add(new AtomSyntaxData.Parameter("ApplyChangesOption", "applyChanges", "Editor interactivity"));
		}
		return result;
	}
	
	/**
	 * Builds the 32 strings of .FORMFIELD TEXTFIELD: the keyword, the 20 shared interactive
	 * strings, then 11 text field properties. These 11 match, in the same order, the 11 entries
	 * that createFormFieldTextfieldParameters adds after the common ones.
	 */
	private static String[] createFormFieldTextfieldGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD TEXTFIELD\"");
		// The common strings come right after the keyword literal, which stays first in every form
		// field builder.
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Textfield-spezifische Attribute:
		result.add("appendProperty(result, true, \"text\", formatLineBreaks(mText))");
		// Width and height are inlined like x and y: empty for null, otherwise a space, the key
		// and the value's toString.
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, \"multiline\", mMultiline, false)");
		result.add("appendProperty(result, \"doNotScroll\", mDoNotScroll, false)");
		// multiline, doNotScroll and maxLength are boxed values passed with false, like the other
		// text field flags.
		result.add("appendProperty(result, \"maxLength\", mMaxLength, false)");
		// The alignment is written as the number ordinal() returns, not as a name, so reordering
		// the AlignmentOption constants would change the written values. For a null alignment,
		// null is passed instead of calling ordinal.
		result.add("appendProperty(result, \"alignment\", mAlignment == null ? null : mAlignment.ordinal(), false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		result.add("appendProperty(result, \"comb\", mComb, false)");
		// required ends the text field string list. The same call also ends the checkbox, combobox
		// and radiobutton lists, while the signature list writes font after it.
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Parameters for the text field: the 20 common ones, then text through required. Width and
	 * height go to Position size, font and transparent to Appearance, and required to Basic; the
	 * others have no category.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldTextfieldParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("String", "text"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "multiline"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "doNotScroll"));
		// Boxed types keep each of these optional, so a null maxLength stays distinct from 0.
		result.add(new AtomSyntaxData.Parameter("Integer", "maxLength"));
		// alignment is declared as AlignmentOption, and only the text field entry in DATA imports
		// AlignmentOption.
		result.add(new AtomSyntaxData.Parameter("AlignmentOption", "alignment"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "comb"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	/**
	 * Builds 24 strings for .FORMFIELD CHECKBOX: the keyword, the 20 shared strings, then checked,
	 * size and required.
	 */
	private static String[] createFormFieldCheckboxGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD CHECKBOX\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Checkbox-spezifische Attribute:
		result.add("appendProperty(result, \"checked\", mChecked, false)");
		// size is inlined like width and height in the other builders, using a single UnitValue
		// instead of two.
		result.add("mSize == null ? \"\" : \" size=\" + mSize.toString()");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}	
	
	/**
	 * Checkbox parameters: the 20 common ones plus checked (a String, category Basic), size
	 * (Position size) and required (Basic).
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldCheckboxParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		// checked is declared as String rather than Boolean, so the value passed with false is the
		// field's text as it stands.
		result.add(new AtomSyntaxData.Parameter("String", "checked", "Basic"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "size", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	/**
	 * Builds 28 strings for .FORMFIELD COMBOBOX: the keyword, the 20 shared strings, and seven
	 * combobox properties from width to required.
	 */
	private static String[] createFormFieldComboboxGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD COMBOBOX\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Combobox-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		// values and defaultValue take true as the fourth argument, as the handlers do, while
		// editable and required take false.
		result.add("appendProperty(result, \"values\", mValues, true)");
		result.add("appendProperty(result, \"defaultValue\", mDefaultValue, true)");
		result.add("appendProperty(result, \"editable\", mEditable, false)");
		// The combobox font is written with appendPropertyFont, which is why FontInformation is in
		// the combobox import list.
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Combobox parameters: the 20 common ones plus seven, 27 in all. values is a single String,
	 * not a list type.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldComboboxParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("String", "values"));
		result.add(new AtomSyntaxData.Parameter("String", "defaultValue"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "editable"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font","Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	/**
	 * Builds 27 strings for .FORMFIELD BUTTON: the keyword, the 18 shared strings without editor
	 * interactivity, and eight button properties.
	 */
	private static String[] createFormFieldButtonGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD BUTTON\"");
		// Passing false omits editorValue and applyChanges, matching
		// createFormFieldButtonParameters, which also passes false.
		result.addAll(createFormFieldGenerateLinesCommon(false));		
		// Button-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		// value uses the overload whose second argument is true, the same one used for name.
		result.add("appendProperty(result, true, \"value\", mValue)");
		// The three active colours are formatted with formatColor first, like the shared colours,
		// and passed with false.
		result.add("appendProperty(result, \"activeBackgroundColor\", formatColor(mActiveBackgroundColor, \"\"), false)");
		result.add("appendProperty(result, \"activeBorderColor\", formatColor(mActiveBorderColor, \"\"), false)");
		result.add("appendProperty(result, \"activeColor\", formatColor(mActiveColor, \"\"), false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Builds 26 strings for .FORMFIELD SIGNATURE: the keyword, the 18 shared strings, then seven
	 * signature properties ending with the font.
	 */
	private static String[] createFormFieldSignatureGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD SIGNATURE\"");
		// false leaves out the editor interactivity strings, in line with
		// createFormFieldSignatureParameters.
		result.addAll(createFormFieldGenerateLinesCommon(false));		
		// Signatur-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		// reasons is the only call in the form field builders with two trailing booleans. Its
		// parameter is a String array.
		result.add("appendProperty(result, \"reasons\", mReasons, true, true)");
		result.add("appendProperty(result, \"reasonOptional\", mReasonOptional, false)");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Signature parameters: the 18 common ones plus seven, 25 in all. transparent has no category
	 * here, whereas the button and text field file it under Appearance.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldSignatureParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(false));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent"));
		// String[] is written as the type text itself, as for the .FRAGMENT entry in DATA.
		result.add(new AtomSyntaxData.Parameter("String[]", "reasons"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "reasonOptional"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	/**
	 * Button parameters: the 18 common ones, plus width and height (Position size), value (Basic),
	 * and the three active colours, font and transparent (Appearance), 26 in all.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldButtonParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(false));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("String", "value", "Basic"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeBackgroundColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeBorderColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent", "Appearance"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	/**
	 * Builds 25 strings for .FORMFIELD RADIOBUTTON: the keyword, the 20 shared strings, then
	 * checked, group, size and required.
	 */
	private static String[] createFormFieldRadiobuttonGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD RADIOBUTTON\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Radiobutton-spezifische Attribute:
		result.add("appendProperty(result, \"checked\", mChecked, false)");
		// group, like checked, is a plain String parameter passed with false.
		result.add("appendProperty(result, \"group\", mGroup, false)");
		result.add("mSize == null ? \"\" : \" size=\" + mSize.toString()");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}	
	
	/**
	 * Radiobutton parameters: the 20 common ones plus checked, group, size and required. Only
	 * required has a category, so this size, unlike the checkbox size, is not under Position size.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldRadiobuttonParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("String", "checked"));
		result.add(new AtomSyntaxData.Parameter("String", "group"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	/**
	 * Builds the 16 strings of .FORMFIELD START. It does not use the common form field strings:
	 * position and anchoring are inlined, and the remaining calls pass false, except
	 * interactiveInOutputFormat, which passes true.
	 */
	private static String[] createFormFieldStartGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD START\"");
		result.add("mX == null ? \"\" : \" x=\" + mX.toString()");
		result.add("mY == null ? \"\" : \" y=\" + mY.toString()");
		// Anchors and wrap are tested with isSet rather than a null check, and rendered with a
		// capitalised key and toString.
		result.add("isSet(mAnchorX) ? \" AnchorX=\" + mAnchorX.toString() : \"\"");
		result.add("isSet(mAnchorY) ? \" AnchorY=\" + mAnchorY.toString() : \"\"");
		result.add("isSet(mWrap) ? \" Wrap=\" + mWrap.toString() : \"\"");
		// The only START property passed with true, the same fourth argument that the form field
		// handlers use.
		result.add("appendProperty(result, \"interactiveInOutputFormat\", mInteractiveInOutputFormat, true)");
		result.add("appendProperty(result, \"bottom\", mBottom, false)");
		// OutputFormat:
		result.add("appendProperty(result, \"breakBefore\", mBreakBefore, false)");
		// These flow-control properties use the same keys and order as the image and .OCL BAR
		// BEGIN strings, but each passes false here.
		result.add("appendProperty(result, \"breakAfter\", mBreakAfter, false)");
		result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext, false)");
		result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious, false)");
		result.add("appendProperty(result, \"minSpace\", mMinSpace, false)");
		result.add("appendProperty(result, \"prevWidows\", mPrevWidows, false)");
		result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution, false)");
		result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution, false)");
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Parameters for .FORMFIELD START: 15 in all, none with a category. The order differs from the
	 * strings (keepWithPrevious comes before keepWithNext here), so the lists pair by name.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldStartParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.add(new AtomSyntaxData.Parameter("UnitValue", "x"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "y"));
		// Anchor.Horizontal, Anchor.Vertical and ImageProperty.Wrap are nested type names. The
		// START entry imports Anchor and ImageProperty so that they resolve.
		result.add(new AtomSyntaxData.Parameter("Anchor.Horizontal", "anchorX"));
		result.add(new AtomSyntaxData.Parameter("Anchor.Vertical", "anchorY"));
		result.add(new AtomSyntaxData.Parameter("ImageProperty.Wrap", "wrap"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "interactiveInOutputFormat"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "bottom"));
		result.add(new AtomSyntaxData.Parameter("BreakType", "breakBefore"));
		result.add(new AtomSyntaxData.Parameter("BreakType", "breakAfter"));		
		result.add(new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious"));		
		result.add(new AtomSyntaxData.Parameter("Boolean", "keepWithNext"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "minSpace"));
		result.add(new AtomSyntaxData.Parameter("Integer", "prevWidows"));
		result.add(new AtomSyntaxData.Parameter("SpaceResolution", "spaceAfterResolution"));
		result.add(new AtomSyntaxData.Parameter("SpaceResolution", "spaceBeforeResolution"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	/**
	 * Adds each parameter's type text to the shared set. The set absorbs repeats, so across all
	 * supported commands it holds each type name once.
	 */
	private static void listParameterTypes(AtomSyntaxData.Parameter[] params, Set<String> result) {
		for(int i = 0; i < params.length; ++i) {
			result.add(params[i].getParameterClass());
		}
	}
	
	/**
	 * For each parameter, adds a placeholder label when neither a class-specific key nor a shared
	 * key exists, then does the same for its category. Example: for class AtomTableSyntax and
	 * parameter rows, if neither AtomTableSyntax.Property.rows nor Property.rows is present,
	 * Property.rows is set to TRANSLATE: rows. Placeholders always go to the shared key, so a
	 * later class with a rows parameter finds it and adds nothing.
	 */
	private static void checkParameterProperties(Properties messages, String className, AtomSyntaxData.Parameter[] params) {
		for(int i = 0; i < params.length; ++i) {
			String parameterName = params[i].getParameterName();
			String exact = className + ".Property." + parameterName;
			// A class-specific key takes precedence. When it exists, the shared key is neither
			// checked nor created.
			if(messages.getProperty(exact) == null) {
				String common = "Property." + parameterName;
				if(messages.getProperty(common) == null) {
					// The placeholder is TRANSLATE: followed by the raw name, which keeps such
					// entries easy to find in the stored file.
					messages.setProperty(common, "TRANSLATE: " + parameterName);
				}
			}
			// Parameters whose getCategory returns null skip the category part entirely.
			String categoryName = params[i].getCategory();
			if(categoryName != null) {
				// The class-specific key is built the same way for categories, for example
				// AtomTableSyntax.Category.columns before Category.columns is tried.
				exact = className + ".Category." + categoryName;
				if(messages.getProperty(exact) == null) {
					String common = "Category." + categoryName;
					if(messages.getProperty(common) == null) {
						messages.setProperty(common, "TRANSLATE: " + categoryName);
					}
				}
			}
		}
	}
	
	/**
	 * Declares the six .FORM script hooks as plain Strings without category.
	 * createFormGenerateLines writes them in the same order.
	 */
	private static AtomSyntaxData.Parameter[] createFormParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.add(new AtomSyntaxData.Parameter("String", "onLoad"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforeSave"));
		result.add(new AtomSyntaxData.Parameter("String", "onAfterSave"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforeClose"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforePrint"));
		result.add(new AtomSyntaxData.Parameter("String", "onAfterPrint"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	/**
	 * Builds seven strings for .FORM: the keyword and one call per hook. Each call passes true as
	 * the fourth argument, the same flag that the form field handlers use.
	 */
	private static String[] createFormGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORM\"");
		result.add("appendProperty(result, \"onLoad\", mOnLoad, true)");
		result.add("appendProperty(result, \"onBeforeSave\", mOnBeforeSave, true)");
		result.add("appendProperty(result, \"onAfterSave\", mOnAfterSave, true)");
		result.add("appendProperty(result, \"onBeforeClose\", mOnBeforeClose, true)");
		result.add("appendProperty(result, \"onBeforePrint\", mOnBeforePrint, true)");
		result.add("appendProperty(result, \"onAfterPrint\", mOnAfterPrint, true)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Builds 16 strings for .OCL BAR BEGIN: the keyword, then id, role and description, then
	 * anchors, bottom and wrap, then the eight flow-control properties. Id is inlined with a
	 * capital key, while role and description are calls that run only when set.
	 */
	private static String[] createOclBarBeginGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".OCL BAR BEGIN\"");
		result.add("isSet(mId) ? \" Id=\" + mId : \"\"");
		// Written as a statement with an if guard, unlike the expression above it, so the call
		// happens only for a set role and passes false.
		result.add("if(isSet(mRole)) appendProperty(result, \"Role\", mRole, false)");
		result.add("if(isSet(mDescription)) appendProperty(result, \"description\", formatImgApposString(mDescription), false)");
		// The parameter array in DATA lists bottom and wrap before the anchors, so strings and
		// parameters pair by name, not by position.
		result.add("appendProperty(result, \"AnchorX\", mAnchorX)");
		result.add("appendProperty(result, \"AnchorY\", mAnchorY)");
		result.add("appendProperty(result, \"Bottom\", mBottom)");
		result.add("appendProperty(result, \"Wrap\", mWrap)");
		// OutputFormat:
		result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
		result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
		result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
		result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
		result.add("appendProperty(result, \"minSpace\", mMinSpace)");
		result.add("appendProperty(result, \"prevWidows\", mPrevWidows)");
		result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution)");
		result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Properties whose keys() enumeration yields keys in ascending natural order. main uses it to
	 * hold the loaded and extended messages.
	 */
	static class SortedProperties extends Properties {
		
		/**
		 * Properties is Serializable, so the subclass declares its own serial version.
		 */
		private static final long serialVersionUID = 3628450185538169009L;
		
		/**
		 * Private, so only code in the enclosing class, here main, can create one.
		 */
		private SortedProperties() {}
		
		/**
		 * Synchronized like the inherited keys(), so the snapshot below is taken while holding the
		 * table's lock.
		 */
		@Override
		public synchronized Enumeration keys() {
			// The keys are copied into a TreeSet, which needs keys that can be compared with each
			// other. The String keys of a loaded properties file meet this, but a mix of key types
			// would throw ClassCastException.
			TreeSet sortedKeys = new TreeSet();
			Enumeration keys = super.keys();
			while(keys.hasMoreElements()) {
				sortedKeys.add(keys.nextElement());
			}
			// The enumeration walks this private snapshot, so keys added after the call are not
			// included, and later changes to the properties cannot disturb it.
			final Iterator sortedIterator = sortedKeys.iterator();
			// Adapts the sorted iterator to the Enumeration type that keys() must return. Calling
			// nextElement past the end throws NoSuchElementException, as Enumeration requires.
			return new Enumeration() {
				public boolean hasMoreElements() {
					return sortedIterator.hasNext();
				}
				public Object nextElement() {
					return sortedIterator.next();
				}
			};
		}
	}
}
