package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

/**
 * State of the document building process.
 *
 */
abstract class AbstractDocumentBuilderState implements FontParserState
{
    /** The keys for the "all-or-nothing" paragraph-properties used in the word-wrap algorithm. */
	private static final String TABSTOP_KEY = "TabStop";
	private static final String PARAGRAPH_ALIGN_KEY = "ParagraphAlign";
	private static final String PARAGRAPH_STYLE_KEY = "ParagraphStyle";

    /**
     * The default centering width; the default middle is half of it, 35.
     */
    private static final int DEFAULT_CEN_WIDTH = 70;

	private final IResourceProvider mProvider;
	protected MTextDocumentReaderConfiguration mConfiguration;
    private FontData mCurrentFontData;
    private FontData[] mDefinedFonts;
	private int mWordEndClearAttr = 0;
	private int mLetterEndClearAttr = 0;
	private boolean mWordEndResetFont = false;
	private boolean mWordNotHyphenated;
	private int[] mLastStrIndents;
	private int mCurrentPosition;
	private int mInProtectedSection;
	private boolean mInModel;
	/** Stack of document resource names recorded for model representation in editor.
	 * The stack is used to support including models inside models.
	 */
	private final Stack<DocumentName> mModelResourceName = new Stack<>();
	/** Stack of MTextModelType values representing the models that are currently read and processed. */
	private final Stack<MTextModelType> mReadModelLevel = new Stack<>();
	private int mModelLevel;
	private int mCurrentModelOffset = 0;
	private int mCenteredWidth = DEFAULT_CEN_WIDTH;
	private int mCenteredMiddle = DEFAULT_CEN_WIDTH / 2;
	private int mInIncludeDocument = 0;
	private FormFieldGroup mFormFieldGroup;
	private Note mCurrentNote;

	/**
	 * Current insertion point information (if any).
	 */
	private Boolean mInsertionPoint;
	private boolean mInsideHeaderFooter;
	private HashMap mNewParagraphProps;

	/**
	 * Paragraph properties for next paragraph.
	 */
    protected HashMap<String, Object> mParParagraphProps = new HashMap<>();
	private boolean mResetParProps;
	private SortedSet mCurrentInlineTabs = new TreeSet();

	/**
	 * Current page height (used for page controlled inline images)
	 */
	private int mPageHeight = -1;
	private Boolean mResolveModels = null;
	private boolean mResolveResult = false;
	private boolean mInsertModelContent = true;
	private XOnOffValue mInsideXON = XOnOffValue.OFF;
	private MGrafDocumentReader mGraf; // MGrafDocumentReader shared independent from mstates
	private boolean mFirstDsc = true;

	private int mSectionAttributeModified = 0;

	private boolean mTextFrameInner;

	/**
	 * Stack of {@link AbstractDocumentBuilderState} objects saving the state while text frames
	 * or mtext segments are processed.
	 */
	private Stack<AbstractDocumentBuilderState> mStoredStates;
	/**
	 * Stack of {@link FontInformationState} objects saving the font settings.
	 */
	private Stack<FontInformationState> mStoredFontStates;

	/**
	 * Bit flags; SECTION_ATTRIBUTE_MASK covers both.
	 */
	static final int SECTION_ATTRIBUTE_PAGE_HEIGHT = 1;
	static final int SECTION_ATTRIBUTE_HAS_PAGEBREAK = 2;
	static final int SECTION_ATTRIBUTE_MASK = 3;
	/** Flag indicating, if the document is in word wrap mode */
	private boolean mWordWrap;

	private NumberingState mNumberingState = new NumberingState();
	/**
	 * If this is set to <code>true</code>, next text is automatically inserted into
	 * new line. Additionally, underlined font is applied for as long at this is
	 * set to <code>true</code>.
	 */
	private boolean mNextTextOnNewLine;
	private FontData mLineBreakFont;

	/**
	 * Flag to indicate that next text is meant to be in next paragraph.
	 * This can happen to to special mtext syntax like the following:
	 * <ul>
	 *     <li>{ENTER}XXX</li>
	 *     <li>:XXX</li>
	 *     <li>;XXX</li>
	 *     <li>-XXX</li>
	 *     <li>#XXX</li>
	 * </ul>
	 */
	private boolean mNextTextInNewParagraph;
	private KeepIndents mNextTextKeepMargins;
	private ParagraphAlign mNextTextAlign = null;
	/**
	 * Section to start, if flag mNextTextInNewSection is <code>true</code>. The
	 * value can be one of the following:
	 * <ul>
	 *     <li>1 - force section over the top</li>
	 *     <li>2 - section over top, but only if previous section is not empty</li>
	 * </ul>
	 */
	private int mNextTextInNewSection;

	private final ArrayList mDefinedTabs = new ArrayList();

	private int mCurrentColumn = -1;

	private ArrayList mDelayedFontCommands = new ArrayList();

	@SuppressWarnings("MagicNumber")
	private int mCurrentFontNr = 0;
	private boolean mUnderlineThroughTabs;
	private int mCurrentLineSpacing = Constants.mtextLineSpacingToTwips(100);
	private boolean mMleMode;
	private boolean mSpaceBefore;
	private boolean mInsideTextFrame;
	private boolean mNextTextInNewParagraphFromEmptyLine;
	private boolean mSpaceAfterFromSpc;

	private boolean mNewStyleParagraph;

	private boolean mInsertingVariable;

	private boolean mNeedPrependBlank = false;

	private String mErrorModel;

	private BreakType mPageBreakType = BreakType.PAGE_BREAK;
	private boolean mResolvingModel;
	private boolean mBreakBeforeTableRow;
	private boolean mNextSectionOneColumn;

	private final Stack<Boolean> mAllowResolve = new Stack<>();

	private Paragraph mLastAppliedDefaultsPar;
    private boolean mFirstModelParagraph;
	private SetContentCommand mSetContentStartCommand;
	private boolean mEditorFormat;
	private boolean mMakeSectionOptionalEditable;
	private DocumentBuilderTableState mTableState;
	private TableHeaderFooterStack mTableHeaderFooterStack;
	private Paragraph mLastParagraphAfterImage;
	private FontData mFontBeforeHyperlink;
	protected boolean mLineBreakInserted;

	AbstractDocumentBuilderState(MTextDocumentReaderConfiguration configuration, IResourceProvider provider)
	{
		mConfiguration = configuration;
		mStoredStates = new Stack<>();
		mProvider = provider;
		mTableState = new DocumentBuilderTableState();
		mTableHeaderFooterStack = new TableHeaderFooterStack();
		initDefaults();
	}

	abstract AbstractDocumentPart getPartAtPosition(int position);

	abstract Element getElementAt(int offset);

	abstract void panick();

	abstract int findModelEnd(ModelStartMark ms);

	abstract int getChildCount();

	abstract AbstractDocumentSection getSection(int idx);

	abstract int insertParagraphBreak(int offset);

	abstract int insertPageBreak(int offset, boolean inModel, BreakType pageBreakType);

	abstract void resetParagraphProperties(int firstParagraph, int lastParagraph, HashMap paragraphProperties);

	abstract int insertProtectionMark(int offset, FontData font, ProtectionMarkType protectionMarkType, AllowedOperation[] allowedOperations);

	abstract InsertionPoint insertInsertionPoint(int offset, FontData protectedFont, String insertionPointRules, String insertionPointOriginalLine);

	abstract int insertMleMark(int offset, FontData font, ProtectionMarkType protectionMarkType);

	abstract int insertLineBreak(int offset, FontData font);

	abstract int insertString(int offset, String scanString, FontData font, boolean caseModification);

	abstract int insertVariable(int offset, VariableName variableName, FontData font, String value);

	abstract int insertHyphenationMark(int offset, FontData font, HyphenationMarkType hyphenationMarkType);

	/**
	 * Inserts a character into the given offset.
	 *
	 * @param offset offset to insert the character.
	 * @param c character to insert.
	 * @param fontData font data to use
	 * @return 1 for success, 0 if character was not allowed.
	 */
	abstract int insertChar(int offset, char c, FontData fontData);

	abstract int insertSpecialChar(int currentPosition, char c, FontData mCurrentFontData);

	abstract int insertInlineTab(int offset, InlineTab inlineTab);

	abstract int insertNoCaseCorrection(int offset, FontData font);

	abstract int insertNoteReference(int offset, FontData font, String referencedNoteId);

	abstract int insertHyperlink(int offset, FontData font, String link);

	abstract int insertNamedBookmark(int offset, FontData font, String name);

	abstract int insertParagraphStartMarker(int offset, FontData font, ParagraphAlign align, ParagraphStyle style, ParagraphPropertiesMap properties, ParagraphExtraIndents extraIndents);

	abstract int insertTopLineDistanceMarker(int currentPosition, FontData font, int value);

	int insertArithmeticCommand(int offset, FontData font, MTextCommand command, VariableName variableName, String parameterString, String secondParameterString, Command[] targetCommand)
	{
		return insertArithmeticCommand(offset, font, command, variableName, parameterString, secondParameterString, null, targetCommand);
	}

	int insertArithmeticCommand(int offset, FontData font, MTextCommand command, VariableName variableName, String parameterString, String secondParameterString)
	{
		return insertArithmeticCommand(offset, font, command, variableName, parameterString, secondParameterString, null, null);
	}

	abstract int insertArithmeticCommand(int offset, FontData font, MTextCommand command, VariableName variableName, String parameterString, String secondParameterString, Expression expression, Command[] targetCommand);

	abstract int insertKeyCommand(int offset, FontData protectedFont, KeyValuePair keyValuePair);

	abstract int insertSetContentCommand(int currentPosition, FontData font, VariableName variableName, boolean secondParameter);

	abstract int insertImage(int offset, ImageData imageData, ImagePropertyMap imageProperties, boolean protectedFont, boolean secondParameter);

	abstract DocumentSection insertDocumentSection(int offset);

	abstract void setColumnCount(int sectionStartOffset, int sectionEndOffset, int columnCount, int[] columnWidthProperty);

	abstract int insertColumnBreak(int offset);

	abstract VariableValues getVariableValues();

	abstract int delete(int startOffset, int len);

	abstract Object getPropertyValue(DocumentProperty propertyName, Object defaultValue);

	abstract void setProperty(DocumentProperty docProperty, Object value);

	abstract void debugDocumentContent();

	abstract int targetGetLength();

	abstract AbstractDocumentBuilderState newInstance(MTextDocumentReaderConfiguration configuration, IResourceProvider provider);

	abstract String resolveVariables(MTextCommand mTextCommand, String str, int position) throws MTextFormatException;

	abstract String resolveVariables(MTextCommand mTextCommand, String str) throws MTextFormatException;

	@Override
	public String resolveVariables(String str)
	{
		return resolveVariables(MTextCommand.UNKNOWN, str);
	}

	@Override
	public void insertInlineImage(InlineImageProperties imageProperties)
	{
		if (!mInsertingVariable)
		{
			mCurrentPosition += insertInlineImage(getCurrentPosition(), getCurrentFont(), imageProperties);
		}
	}

	protected abstract int insertInlineImage(int mCurrentPosition, FontData currentFont, InlineImageProperties imageProperties);

	EditSet.ResolveResult preprocessResolveVariables(String str, int currentPosition) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException
	{
		return preprocessResolveVariables(str, currentPosition, true);
	}

	abstract EditSet.ResolveResult preprocessResolveVariables(String str, int currentPosition, boolean resolveVariables) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException;

	abstract String resolveLocalVariables(MTextCommand mTextCommand, String str, int position, AbstractDocumentPart part, boolean b) throws MTextFormatException;

	abstract String resolveVariable(VariableName parName) throws MTextFormatException;

	abstract void setCurrentParagraphProperties(HashMap props);

	abstract int insertModel(int len, FontData fontData, DocumentName modelResourceName, String modelParameters, String modelSample, ElementPosition elementPosition);

	/**
	 * Updates the startOffset of a model mark (used if empty lines or similar at the beginning of the model are removed).
	 *
	 * @param oldStart old model mark (for identification)
	 * @param newStart new model mark (actual data)
	 */
	abstract void updateModelMark(ModelStartMark oldStart, ModelStartMark newStart, ModelEndMark me);

	abstract void appendSignature(Signature signature);

	abstract int insertBoxCommand(int offset, FontData font, CommandBox.BoxCommandType boxCommand, int[] intValues, String str);

	abstract void setDocumentProperty(DocumentProperty property, Object value, boolean setAtEnd);

	abstract Object getDocumentPropertyValue(DocumentProperty property, Object defaultValue);

	abstract void setDocumentDescription(String description);

	abstract FolderName getFolderName();

	abstract int insertIncludeDocument(int offset, FontData font, String resourceName, String includeReference, String includeSample);

	abstract FontData getDefaultDocumentFont();

	abstract void setDocumentPassword(String password);

	abstract AbstractDocumentPart.InsertTableResult insertTableEx(int offset, boolean headerFlag, FontData font, int rowCount, int columnCount, int tableMode, int tableType,
																  int tableJustification, int[] columnWidths) throws DocumentOperationException;

	abstract LetterCache getLetterCache();

	abstract ParagraphStyle defineStyle(String styleName, String baseStyleName, ParagraphAlign align, List<TabStop> tabStops, HashMap<String, Object> properties) throws MTextFormatException;

	abstract ParagraphStyle getStyle(String styleName);

	abstract DataProviderManager.ParseResult parseProviderName(String str, int startOffset);

	abstract DataProvider getDataProvider(int handle, String columnName);

	abstract void setDataProvider(DataProvider provider);

	abstract InputStream getEmbeddedImage(String visualResourceName);

	abstract Iterator<String> getEmbeddedImageNames();

	abstract Iterator<String> getDataProviderNames();

	abstract void setEmbeddedImage(String visualResourceName, InputStream is) throws IOException;

	abstract void setEmbeddedObject(String resourceName, InputStream is) throws IOException;

	abstract InputStream getEmbeddedObject(String resourceName);

	abstract Iterator<String> getEmbeddedObjectNames();

	abstract boolean removeEmbeddedObject(String resourceName);

	abstract boolean removeEmbeddedImage(String resourceName);

	/**
	 * Sets paragraph format properties for the defined paragraph.<br />
	 * This method must be called directly after insertion of the paragraph.
	 * If all properties of the paragraph are undefined they are now set back to
	 * printer defaults. If the paragraph should only be aligned by other paragraphs
	 * (i.e. paragraph was opened by a mtext command that does not contain any text),
	 * the property <code>keepDefaultAlign</code> must be set to <code>true</code>.
	 * @param par	paragraph.
	 * @param keepDefaultAlign
	 *				<code>true</code> to restore only properties other than paragraph align.
	 */
	public void setDefaultParagraphProperties(Paragraph par, boolean keepDefaultAlign)
	{
        // Defaults are applied once per paragraph. A second call for the same paragraph returns at
        // once, so its later explicit settings are not overwritten.
        if (par == mLastAppliedDefaultsPar)
        {
            return;
        }
        mLastAppliedDefaultsPar = par;
		if (!keepDefaultAlign && !isNewStyleParagraph())
		{
			par.setStyle(getStyle("default"), false);
			par.setAlign(ParagraphAlign.ALIGN_NONE);
		}
		// This must be read before applyNewParagraphProps, which removes SPACE_BEFORE from the
		// pending map.
		boolean explicitSpaceBefore = (mNewParagraphProps != null && mNewParagraphProps.containsKey("SPACE_BEFORE"));
		applyNewParagraphProps(par);
		resetNextTextInNewParagraph();
		par.setModelAligned(isInModel());
		par.setUnderlineThroughTabs(isUnderlineThroughTabs());
		// Paragraphs not started by a new-style paragraph command lose style, space after, bullets
		// and (unless set explicitly) space before. These are reset to printer defaults.
		if (!isNewStyleParagraph())
		{
			if (!explicitSpaceBefore)
			{
				par.setSpaceBefore(0, false);
			}
			par.setStyle(null, false);
			par.setSpaceAfter(0, false);
			// Font number 10 is the paragraph default font. Once the style is dropped, it is
			// replaced by the default style's font, or by the configured non-proportional font
			// when that style has none.
			if (mCurrentFontNr == 10)
			{
			    ParagraphStyle defaultStyle = getStyle("default");
			    FontData defaultFont =  defaultStyle.getProperties().getDefaultFont();
			    FontData font = defaultFont == null ? mConfiguration.getNonProportionalFont() : defaultFont;
			    setCurrentFont(10, font);
			}
			par.setPropertyValue("BULLET_TYPE", null);
			par.resetParagraphProperties(par.getStartOffset(), par.getStartOffset(), true,
			    BULLET_PROPERTIES, null, false);
		}
	}

	private void applyNewParagraphProps(Paragraph par)
	{
		if (mNewParagraphProps != null)
		{
			par.setParagraphProperties(par.getStartOffset(), par.getEndOffset(), mNewParagraphProps, null, false);
			mNewParagraphProps.remove("SPACE_BEFORE");
		}
	}

	public void createFormFieldGroup(Map<FormFieldProperty, Object> properties)
	{
		mFormFieldGroup = new FormFieldGroup(properties);
	}

	FormFieldGroup getFormFieldGroup()
	{
		return mFormFieldGroup;
	}

	void resetFormFieldGroup()
	{
		mFormFieldGroup = null;
	}

	private void applyUnsetNewParagraphProps(Paragraph par, Map<String, Object> appliedProperties)
	{
		// Unlike applyNewParagraphProps, this adds a pending space before to the paragraph's
		// existing value. For example, 120 already set plus 60 pending gives 180.
		if (mNewParagraphProps != null)
		{
			if (mNewParagraphProps.containsKey("SPACE_BEFORE"))
			{
				int spc = par.getSpaceBefore().intValue()
					+ ((Integer)mNewParagraphProps.get("SPACE_BEFORE")).intValue();
				par.setPropertyValue("SPACE_BEFORE", spc);
			}
			// Other pending properties fill only keys that are unset both on the paragraph and in
			// the explicitly applied properties.
			for (Map.Entry<String, Object> propEntry : (Set<Map.Entry<String, Object>>) mNewParagraphProps.entrySet())
			{
				String key = propEntry.getKey();
				if (par.getPropertyValue(key) == null &&
						(appliedProperties == null || appliedProperties.get(key) == null))
				{
					par.setPropertyValue(key, propEntry.getValue());
				}
			}
			// SPACE_BEFORE is consumed once; the remaining pending properties stay for later
			// paragraphs.
			mNewParagraphProps.remove("SPACE_BEFORE");
		}
	}

	/**
	 * Gets a {@link Paragraph} object representing the current cursor position.<br />
	 * Normally the Paragraph in the document is returned as long as the paragraph is empty.
	 * If the model is positioned at the end of a section, a paragraph object may returned too - see {@link DocumentSection#addParagraph}
	 * If no paragraph is positioned at the cursor position <code>null</code> is returned.
	 * <br>
	 */
	Paragraph tryGetCurrentParagraph()
	{
		// Callers should expect side effects. A paragraph may be appended to a section at the
		// position, and the position itself may move.
		AbstractDocumentPart result = getCurrentPart();
		if (result instanceof Paragraph)
		{
			return (Paragraph) result;
		}
		else if (result instanceof AbstractDocumentSection)
		{
			Paragraph par = ((AbstractDocumentSection) result).addParagraph(result.getChildCount(), mCurrentFontData, true);
			setDefaultParagraphProperties(par, false);
			return par;
		}
		// The following may happen if the application inserts WordBlocks directly as children of the SectionContent.
		// WordBlocks should be contained in paragraphs instead.
		else if (result instanceof AbstractSectionContent)
		{
			// A position directly on section content is stepped by one before a paragraph is
			// appended to the enclosing section.
			mCurrentPosition++;
			result = result.getParent();
			Paragraph par = ((AbstractDocumentSection) result).addParagraph(result.getChildCount(), mCurrentFontData, true);
			setDefaultParagraphProperties(par, false);
			return par;
		}
		return null;
	}

	AbstractDocumentPart getCurrentPart()
	{
		return getPartAtPosition(mCurrentPosition);
	}

	/**
	 * Gets the paragraph at the current position, throws an exception
	 * if it is not a paragraph.
	 *
	 * @return Paragraph object at the current position.
	 */
	Paragraph getCurrentParagraph()
	{
		final Paragraph par = tryGetCurrentParagraph();
		if (par != null)
		{
			return par;
		}
		Debug.message("Unexpected document reader state. No current paragraph.", 2);
		Debug.message("Current document position is " + mCurrentPosition, 2);
		Debug.message("Document part at the position is " + par, 2);
		debugDocumentContent();
		Debug.message("Document length is " + targetGetLength(), 2);
		Debug.message("State InModel " + mInModel + " InProtected " + mInProtectedSection + " ModelLevel " + mModelLevel, 2);
		// Recovery order: panick is called and the lookup retried first. Inside a model the
		// position then jumps to the model end. Outside a model an empty paragraph is appended to
		// the last section. If none of these yields a paragraph, the exception is thrown.
		panick();
		Paragraph result = tryGetCurrentParagraph();
		if (result != null)
		{
			Debug.message("Fixed by updating cached values.", 2);
			return result;
		}
		if (mInModel)
		{
			Element e = getElementAt(mCurrentModelOffset);
			if (e instanceof ModelStartMark)
			{
				int meidx = findModelEnd((ModelStartMark)e);
				// The retry happens only when the model end differs from the current position, so
				// the same failing lookup is not repeated.
				if (meidx != mCurrentPosition)
				{
					Debug.message("Current model ends at " + meidx + ", retrying.", 2);
					mCurrentPosition = meidx;
					result = tryGetCurrentParagraph();
					if (result != null)
					{
						return result;
					}
				}
			}
		}
		else
		{
			int cnt = getChildCount();
			if (cnt > 0)
			{
				Debug.message("Recover at the end of last section.", 2);
				AbstractDocumentSection sec = getSection(cnt - 1);
				Paragraph npar = sec.addParagraph(sec.getChildCount(), mCurrentFontData, true);
				setDefaultParagraphProperties(npar, false);
				mCurrentPosition = npar.getStartOffset();
				return npar;
			}
		}
		throw new RuntimeException("Unexpected document reader state. No current paragraph");
	}

	/**
	 * Pushes the state to save the current parsing progress.
	 */
	protected void pushState()
	{
		// The stored instance keeps the outer settings while a text frame or segment is read.
		// Arrays and maps are cloned so that changes inside the inner content do not leak back
		// after popState.
		AbstractDocumentBuilderState storedState = newInstance(mConfiguration, mProvider);
		storedState.mDefinedFonts = mDefinedFonts.clone();
		storedState.mLastStrIndents = mLastStrIndents.clone();
		storedState.mWordWrap = mWordWrap;
		storedState.mNextTextAlign = mNextTextAlign;
		storedState.mCurrentColumn = mCurrentColumn;
		storedState.mCurrentFontData = mCurrentFontData;
		storedState.mCurrentFontNr = mCurrentFontNr;
		storedState.mNextTextOnNewLine = mNextTextOnNewLine;
		storedState.mCurrentPosition = mCurrentPosition;
		storedState.mNextTextInNewParagraph = mNextTextInNewParagraph;
		storedState.mNextTextInNewSection = mNextTextInNewSection;
		storedState.mNextTextInNewParagraphFromEmptyLine = mNextTextInNewParagraphFromEmptyLine;
		storedState.mNewStyleParagraph = mNewStyleParagraph;
		storedState.mParParagraphProps = (HashMap)mParParagraphProps.clone();
		storedState.mResetParProps = mResetParProps;
		storedState.mInsideTextFrame = mInsideTextFrame;
		storedState.mGraf = mGraf;
		storedState.mDefinedTabs.addAll(mDefinedTabs);

		storedState.mCenteredWidth = mCenteredWidth;
		storedState.mCenteredMiddle = mCenteredMiddle;

		storedState.mLineBreakFont = mLineBreakFont;
		storedState.mNextTextKeepMargins = mNextTextKeepMargins;
		storedState.mCurrentLineSpacing = mCurrentLineSpacing;
		storedState.mUnderlineThroughTabs = mUnderlineThroughTabs;
		// The outer reader stays in the stored state and is restored by popState. The inner
		// content gets a fresh reader from getMGrafReader.
		mGraf = null; // the inner state creates its own reader on demand
		// With word wrap active but no pending align, the align of the current paragraph is saved,
		// defaulting to left. The outer text then resumes with that align after popState.
		if (mWordWrap && mNextTextAlign == null)
		{
			final AbstractDocumentPart part = getCurrentPart();
			if (part instanceof Paragraph)
			{
				final Paragraph par = (Paragraph)part;
				storedState.mNextTextAlign = par.getAlign();
			}
			else
			{
				storedState.mNextTextAlign = ParagraphAlign.ALIGN_LEFT;
			}
		}

		try
		{
			storedState.mTableState = (DocumentBuilderTableState)mTableState.clone();
			storedState.mTableHeaderFooterStack = (TableHeaderFooterStack)mTableHeaderFooterStack.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// won't occur
		}
		// The live table state starts empty for the inner content; the outer table state is the
		// clone saved above.
		mTableState.reset();
		mTableHeaderFooterStack.reset();

		mStoredStates.push(storedState);
	}

	/**
	 * Restores to saved state (to be used after mstates are processed)
	 *
	 * @param afterHeaderInstance
	 *            indicates that the state should restored after creation of header instance so the rest of the document uses the header informations.
	 */
	protected void popState(boolean afterHeaderInstance)
	{
		AbstractDocumentBuilderState storedState = mStoredStates.pop();
		mDefinedFonts = storedState.mDefinedFonts;
		mLastStrIndents = storedState.mLastStrIndents;
		mWordWrap = storedState.mWordWrap;
		mNextTextAlign = storedState.mNextTextAlign;
		mCurrentColumn = storedState.mCurrentColumn;
		mCurrentFontData = storedState.mCurrentFontData;
		mCurrentFontNr = storedState.mCurrentFontNr;
		mNewStyleParagraph = storedState.mNewStyleParagraph;
		mParParagraphProps = storedState.mParParagraphProps;
		mResetParProps = storedState.mResetParProps;
		mNextTextInNewParagraphFromEmptyLine = storedState.mNextTextInNewParagraphFromEmptyLine;
		mNextTextInNewParagraph = storedState.mNextTextInNewParagraph;
		mNextTextInNewSection = storedState.mNextTextInNewSection;
		mInsideTextFrame = storedState.mInsideTextFrame;
		// Position and the next-line flag are restored only after a header instance. Otherwise the
		// position advanced by the inner content is kept, so the outer text continues after it.
		if (afterHeaderInstance)
		{
			mNextTextOnNewLine = storedState.mNextTextOnNewLine;
			mCurrentPosition = storedState.mCurrentPosition;
		}
		mDefinedTabs.clear();
		mDefinedTabs.addAll(storedState.mDefinedTabs);

		mCenteredWidth = storedState.mCenteredWidth;
		mCenteredMiddle = storedState.mCenteredMiddle;

		mLineBreakFont = storedState.mLineBreakFont;
		mNextTextKeepMargins = storedState.mNextTextKeepMargins;
		mCurrentLineSpacing = storedState.mCurrentLineSpacing;
		mUnderlineThroughTabs = storedState.mUnderlineThroughTabs;
		mGraf = storedState.mGraf;

		mTableState = storedState.mTableState;
		mTableHeaderFooterStack = storedState.mTableHeaderFooterStack;
	}

	boolean isInsideTextFrame()
	{
		return mInsideTextFrame;
	}

	/*
	 * Save current state, start new paragraph, initialize new state for task of text frame
	 */
	void startTextFrame()
	{
		// The outer state must be pushed before initDefaults overwrites fonts, indents and flags
		// for the frame.
		pushState();

		initDefaults(); // for default environment in frame
		// An implicit invisible paragraph left behind after an image loses its split properties
		// before the frame starts.
		if (mLastParagraphAfterImage != null &&
				!mLastParagraphAfterImage.isExplicit() && mLastParagraphAfterImage.isInvisibleParagraph())
		{
			mLastParagraphAfterImage.clearPropertiesAfterSplit(mLastParagraphAfterImage.getStartOffset(), mLastParagraphAfterImage.getStartOffset(), true, false);
			mLastParagraphAfterImage = null;
		}
	}

	void fixIncludeEndMark(final DocumentSection outerSection, final Paragraph targetParagraph, final DocumentSection targetSection)
	{
		// The search runs backwards from the section end. The first include end mark found is
		// moved to the end of the target paragraph, and the position is placed just after that
		// paragraph's start marker, if it has one.
		for (int pos = outerSection.getEndOffset(); pos > 0; pos--)
		{
			final Element e = outerSection.getElementAt(pos);
			if (e instanceof IncludeEndMark)
			{
				final IncludeEndMark inc = (IncludeEndMark) e;
				final Paragraph par = (Paragraph) inc.getParent();
				par.remove(par.getChildOffset(inc));
				par.updatePartElementFont(getLetterCache(), par.getCharacter(), getCurrentFont());
				targetParagraph.add(targetParagraph.getChildCount(), inc);
				int ps = 0;
				if (targetParagraph.getChildCount() > 0 && targetParagraph.getChild(0) instanceof ParagraphStartMarker)
				{
					ps ++;
				}
				setCurrentPosition(targetParagraph.getStartOffset() + ps);
				break;
			}
		}
	}

	/*
	 * Insert text frame content into outer document
	 */
	void closeTextFrame()
	{
		if (isTextFrameInner())
		{
			mInsideTextFrame = false;
			if (isInModel())
			{
				final Element elem = getElementAt(getCurrentPosition());
				// A model end mark at the position is moved to the front of the paragraph at the
				// section end. This way the model encloses the frame content.
				if (elem instanceof ModelEndMark)
				{
					final ModelEndMark me = (ModelEndMark)elem;
					final Paragraph par = (Paragraph)me.getParent();
					par.remove(par.getChildOffset(me));
					par.updatePartElementFont(getLetterCache(), par.getCharacter(), getCurrentFont());
					setCurrentPosition(getCurrentSection().getEndOffset());
					final Paragraph para = getCurrentParagraph();
					para.add(0, me);
				}
				else
				{
					setCurrentPosition(getCurrentSection().getEndOffset());
				}
			}
			else
			{
				setCurrentPosition(getCurrentSection().getEndOffset());
			}
			if (isInIncludeDocument() && !isInsideHeaderFooter())
			{
				final DocumentSection currentSection = getCurrentSection();
				fixIncludeEndMark(currentSection, getCurrentParagraph(), currentSection);
			}
		}
		else
		{
			// For text frame not in text frame (Ensure that next text starts in new section)
			setNextTextInNewSection(2);
		}
		// Position is not restored here, so the outer text continues where the frame content
		// ended.
		popState(false);
	}

	/**
	 * Initializes this state to the default state
	 * for a new document.
	 */
	private void initDefaults()
	{
		// There are eleven font slots: 0 to 9 for defined fonts and 10 for the paragraph default
		// font.
		mDefinedFonts = new FontData[11];
		setCurrentFont(0, mConfiguration.getNonProportionalFont(), 0, null, null);
		// The legacy indent values are laid out in three groups of three. Index 0 is left (default
		// 1), 1 is right (default 70), 2 is first line; 3 to 5 and 6 to 8 feed the two extra
		// indent sets in setWordWrapAlignment.
		mLastStrIndents = new int[9];
		Arrays.fill(mLastStrIndents, 2, mLastStrIndents.length, 0);
		mLastStrIndents[0] = 1;
		mLastStrIndents[1] = 70;
		mWordWrap = false;
		mCurrentColumn = -1;

		mLineBreakFont = null;
		mNextTextInNewParagraph = false;
		mNextTextInNewParagraphFromEmptyLine = false;
		mNextTextInNewSection = 0;
	}

	boolean isInsideTable()
	{
		// The walk stops at the nearest document section. A table outside that section does not
		// count.
		for (AbstractDocumentPart part = getCurrentPart(); part != null; part = part.getParent())
		{
			if (part instanceof DocumentSection)
			{
				return false;
			}
			if (part instanceof TableCell)
			{
				return true;
			}
			if (part instanceof TableRow)
			{
				return true;
			}
			if (part instanceof Table)
			{
				return true;
			}
		}
		return false;
	}

	DocumentSection getSectionAtPosition(int pos)
	{
		for (AbstractDocumentPart part = getPartAtPosition(pos); part != null; part = part.getParent())
		{
			if (part instanceof DocumentSection)
			{
				return (DocumentSection)part;
			}
		}
		return null;
	}

	abstract DocumentSection getTopLevelSectionAtPosition(int pos);

	DocumentSection getCurrentSection()
	{
		return getSectionAtPosition(mCurrentPosition);
	}

	DocumentSection getCurrentTopLevelSection()
	{
		return getTopLevelSectionAtPosition(mCurrentPosition);
	}

	private void setExtraMTextIndents1(Paragraph paragraph, int admoBorderProperty, int width, int borderProperty)
	{
		if (admoBorderProperty > 0 && width > 0 && borderProperty > 0)
		{
			paragraph.setExtraIndents1(admoBorderProperty,
									   Constants.mtextToTwipsX(width, true),
									   paragraph.getDocumentSection().getInnerWidth() - Constants.mtextToTwipsX(borderProperty, false));
		}
	}

	private void setExtraMTextIndents2(Paragraph paragraph, int borderwidth, int abstandral, int abstandroben)
	{
		if (borderwidth > 0 && abstandral > 0 && abstandroben > 0)
		{
			paragraph.setExtraIndents2(borderwidth,
									   Constants.mtextToTwipsX(abstandral, true),
									   paragraph.getDocumentSection().getInnerWidth() - Constants.mtextToTwipsX(abstandroben, false));
		}
	}

	/*
	 * Starts a new section if one is requested, otherwise makes a pending optional section editable.
	 */
	public void checkNextSectionNeeded()
	{
		if (isNextTextInNewSection())
		{
			// Section kind and pending align are read before the break. autoStartParagraph goes
			// through paragraphStart, which resets the pending align.
			final int nextSection = getNextTextInNewSection();
			final ParagraphAlign nextAlign = getNextTextAlign();
			insertSectionBreak();
			// A one-column request applies to this new section only and is consumed here.
			if (mNextSectionOneColumn)
			{
				getCurrentSection().setColumnCountProperty(1);
				mNextSectionOneColumn = false;
			}
			autoStartParagraph(ParagraphAlign.ALIGN_NONE, false, KeepIndents.NONE, Integer.MIN_VALUE, Integer.MIN_VALUE);
			// Only kind 2 with a pending align continues word wrap in the new section; in all
			// other cases word wrap is switched off.
			if (nextSection == 2 && nextAlign != null)
			{
				setWordWrapAlignment(nextAlign, false); // make sure that next section uses the right word wrapping attributes
			}
			else
			{
				setWordWrap(false);
			}
		}
		else if (mMakeSectionOptionalEditable && !isInsideHeaderFooter())
		{
			DocumentSection section = getCurrentTopLevelSection();
			// A pending request to make an optional section editable is consumed even when the
			// section is not optional or the format is not the editor format.
			if (section.isOptional() && mEditorFormat)
			{
				section.setOptionalEditable(true);
			}
			mMakeSectionOptionalEditable = false;
		}
	}

	/**
	 * Insert delayed font commands at position.<br /><b>Note:</b> to be called after moving to paragraph start with the paragraph cursor.
	 *
	 * @param autoStartParagraph flag indicating if paragraph should be started
	 */
	@SuppressWarnings("MagicNumber")
	void insertDelayedFonts(boolean autoStartParagraph)
	{
		final int size = mDelayedFontCommands.size();
		if (size > 0)
		{
			final ArrayList list = mDelayedFontCommands;
			mDelayedFontCommands = new ArrayList();
			if (autoStartParagraph)
			{
				autoStartParagraph(null, false, KeepIndents.BASIC, Integer.MIN_VALUE, Integer.MIN_VALUE);
			}
			for (int i = 0; i < size; i++)
			{
				final FontCommandInfo fnt = (FontCommandInfo) list.get(i);
				mCurrentPosition += insertArithmeticCommand(mCurrentPosition, fnt.getFont(), MTextCommand.FON, null,
					Integer.toString(fnt.getFontNr()), null);
			}
		}
	}

	void prepareParagraphPropertiesChange()
	{
		final Paragraph paragraph = getCurrentParagraph();
		paragraph.prepareParagraphPropertiesChange(false);
	}

	/**
	 * Verifies if a (hopefully empty!) paragraph should be automatically created
	 * before setting new paragraph properties in the current paragraph.
	 *
	 * @return <code>true</code> if a new paragraph is needed before setting
	 *	the paragraph properties, else <code>false</code>.
	 */
	boolean verifyAutoCreateParagraph()
	{
		final Paragraph paragraph = getCurrentParagraph();
		// A new paragraph is needed only when the paragraph's model-aligned flag differs from the
		// current in-model state. For example, text from a model would otherwise continue a
		// paragraph of the outer document.
		if (paragraph.getModelAligned().booleanValue() != isInModel())
		{
			// An empty paragraph without box lines can often be reused. Result ident 1 reapplies
			// defaults while keeping the align, ident 3 still asks for a new paragraph, and
			// anything else reuses it.
			if (!paragraph.containsAnyText(false) && !paragraph.hasBoxLineProperties())
			{
				switch (paragraph.prepareParagraphPropertiesChange(false).getIdent())
				{
					case 1:
						setDefaultParagraphProperties(paragraph, true);
						return false;

					case 3:
						return true;

					default:
						return false;
				}
			}
			return true;
		}
		return false;
	}


	public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew, KeepIndents keepMargins, int forceLeftIndent, int forceRightIndent)
	{
		// A pending new section already brings a fresh paragraph, so forcing another one is
		// suppressed.
		if (isNextTextInNewSection())
		{
			forceNew = false;
		}
		checkNextSectionNeeded();
		forceNew |= verifyAutoCreateParagraph();
		Paragraph paragraph = getCurrentParagraph();
		forceNew |= paragraph.getBoxEnd() != null;
		forceNew |= isSpaceAfterFromSpc();
		paragraphStart(false);

		if (align == null)
		{
			align = paragraph.getAlign();
		}

		// A new paragraph is created when forced, when the current one already has text, or when
		// it is explicit but not yet loaded. Otherwise the current paragraph is reused.
		boolean createParagraph = forceNew || paragraph.containsAnyText(isInModel()) || !paragraph.isLoaded() && paragraph.isExplicit();
		int left;
		int right;
		int first;
		switch (keepMargins)
		{
			case ALL:
			{
				left = paragraph.getLeftIndent();
				right = paragraph.getRightIndent();
				// With ALL, a newly created paragraph starts its first line at the left indent. A
				// reused paragraph keeps its own first-line indent.
				first = createParagraph ? left : paragraph.getFirstIndent().intValue();
			}
			break;

			case BASIC:
			{
				left = paragraph.getLeftIndent();
				first = left; // indent all lines as the first one!
				right = paragraph.getRightIndent();
			}
			break;

			default: // case NONE:
			{
				left = 0;
				first = 0;
				right = 0;
			}
			break;
		}
		// Integer.MIN_VALUE means not forced. A forced left indent sets both the left and the
		// first-line indent.
		if (forceLeftIndent > Integer.MIN_VALUE)
		{
			left = forceLeftIndent;
			first = forceLeftIndent;
		}
		if (forceRightIndent > Integer.MIN_VALUE)
		{
			right = forceRightIndent;
		}
		if (createParagraph)
		{
			insertParagraphBreak(false);
		}
		paragraph = getCurrentParagraph();
		setDefaultParagraphProperties(paragraph, true);
		paragraph.setAlign(align);
		paragraph.setIndents(left, right, first);
		paragraph.removeExtraIndents();

		// Newly started normal paragraph: move tabs into new paragraph.
		if (ParagraphAlign.ALIGN_NONE.equals(align))
		{
			final int cnt = getTabStopCount();
			paragraph.removeAllTabStops();
			for (int i = 0; i < cnt; i++)
			{
				paragraph.addTabStop(getTabStop(i));
			}
			paragraph.setPropertyValue("TEXT_THROUGH_EMPTY_TABS", (cnt > 0) ? Boolean.TRUE : null);
		}

		insertParagraphStartMarker(paragraph, align);
		return paragraph;
	}

	/**
	 * Mirrors the decision in autoStartParagraph without starting a pending section or inserting
	 * anything. verifyAutoCreateParagraph may still reapply defaults to the current paragraph.
	 */
	public boolean willAutoStartParagraph(boolean forceNew)
	{
		if (isNextTextInNewSection())
		{
			forceNew = false;
		}
		forceNew |= verifyAutoCreateParagraph();
		final Paragraph paragraph = getCurrentParagraph();
		forceNew |= paragraph.getBoxEnd() != null;
		forceNew |= isSpaceAfterFromSpc();

		if (!forceNew &&
		    !paragraph.containsAnyText(isInModel()) &&
		    !(!paragraph.isLoaded() && paragraph.isExplicit()))
		{
			return false;
		}
		return true;
	}
	
	public void setStandardMTextIndents(Paragraph paragraph, int left, int right, int first)
	{
		// Nothing is set unless both left and right are positive.
		if (left > 0 && right > 0)
		{
			int twipsLeft = Constants.mtextToTwipsX(left, true);
			paragraph.setLeftIndent(twipsLeft);
			final AbstractDocumentSection section = paragraph.getDocumentSection();
			final int column = getCurrentColumn();
			final int pageWidth;
			if (column > -1)
			{
				pageWidth = section.getInnerColumnWidth(column);
			}
			else
			{
				pageWidth = section.getInnerWidth();
			}
			// The right value counts from the left edge, so the stored right indent is the
			// remaining distance to the column or page edge. For example, with an inner width of
			// 9000 twips and a right value converting to 7000, the right indent is 2000.
			paragraph.setRightIndent(pageWidth - Constants.mtextToTwipsX(right, false));
			paragraph.setPropertyValue("INDENT_RIGHT_CALCULATED", Boolean.TRUE);
			// A first value of 0 or less aligns the first line with the left indent.
			if (first > 0)
			{
				paragraph.setFirstLineIndent(Constants.mtextToTwipsX(first, true));
			}
			else
			{
				paragraph.setFirstLineIndent(twipsLeft);
			}
		}
	}

	void setWordWrapAlignment(ParagraphAlign align, boolean forceNew)
	{
		final Paragraph paragraph = setParagraphAlignment(align, forceNew, false);
		// Legacy word wrap uses the stored indent groups; pending paragraph properties are
		// discarded.
		setWordWrap(true);

		setStandardMTextIndents(paragraph, getLastStrIndent(0), getLastStrIndent(1), getLastStrIndent(2));
		setExtraMTextIndents1(paragraph, getLastStrIndent(3), getLastStrIndent(4), getLastStrIndent(5));
		setExtraMTextIndents2(paragraph, getLastStrIndent(6), getLastStrIndent(7), getLastStrIndent(8));
		paragraph.setFirstIndentCompatibility(Boolean.TRUE);
		// Centering width and middle come from the legacy left and right values. With the defaults
		// 1 and 70, the width is 70 - 1 + 1 = 70 and the middle is 1 + 70 / 2 = 36.
		setCenteredWidth(getLastStrIndent(1) - getLastStrIndent(0) + 1);
		setCenteredMiddle(getLastStrIndent(0) + getCenteredWidth() / 2);
		mParParagraphProps.clear();
		insertParagraphStartMarker(paragraph, align);
	}

	@SuppressWarnings("MagicNumber")
	void setWordWrapAlignment(String style, ParagraphAlign align, boolean forceNew, List<TabStop> tabs, Map<String, Object> properties) throws MTextFormatException
	{
		MTextFormatException err = null;

		// keep properties only applicable for auto-paragraph-start mode during new paragraph creation
		final HashMap newParagraphProps = mNewParagraphProps;
		// The pending new-paragraph properties are parked and cleared here. setParagraphAlignment
		// can reach insertParagraphBreak and setDefaultParagraphProperties, which would apply them
		// to the new paragraph wholesale. They are restored further down and applied only where
		// this command leaves a property unset.
		mNewParagraphProps = null;

		final Paragraph paragraph = setParagraphAlignment(align, forceNew, true);

		if (properties != null && properties.isEmpty())
		{
			properties = null;
		}
		// When the command passes no style, align, tabs or properties, the values stored by the
		// previous call in mParParagraphProps are reused. Style, align and tabs are removed from
		// the map, so what remains is the plain property set.
		if (style == null && align == null && properties == null && tabs == null)
		{
			// keep old values if nothing was passed explicitly.
			style = (String) mParParagraphProps.remove(PARAGRAPH_STYLE_KEY);
			align = (ParagraphAlign)mParParagraphProps.remove(PARAGRAPH_ALIGN_KEY);
			tabs = (List)mParParagraphProps.remove(TABSTOP_KEY);
			properties = mParParagraphProps;
		}
		else
		{
			// overwrite filter with values passed
			mParParagraphProps.clear();
			if (properties != null)
			{
				Paragraph.copyProperties(properties, mParParagraphProps);
			}
		}

		if (style == null && paragraph.getStyle(true) == null)
		{
			paragraph.intSetStyle(getStyle("default"));
		}
		if (style != null)
		{
			if ("none".equalsIgnoreCase(style))
			{
				paragraph.setStyle(null, false);
			}
			else
			{
				final ParagraphStyle parStyle = getStyle(style);
				if (parStyle == null)
				{
					// The unknown-style error is only recorded here. The paragraph is still
					// finished and its start marker inserted before the exception is thrown at the
					// end.
					err = new InvalidParameterValueException(MTextCommand.PAR, style, -1, null, ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
				}
				paragraph.setStyle(parStyle, false);
			}
		}
		if (align != null)
		{
			paragraph.setAlign(align);
		}

		if (!ParagraphAlign.ALIGN_NONE.equals(paragraph.getAlign()))
		{
			setWordWrap(true);
		}

		if (properties != null)
		{
			// A left indent without a first-line indent also sets the first line to that indent.
			// For example, INDENT_LEFT 500 alone yields INDENT_FIRST 500. This writes into the
			// caller's map.
			final Integer left = (Integer)properties.get("INDENT_LEFT");
			if (left != null)
			{
				final Integer first = (Integer)properties.get("INDENT_FIRST");
				if (first == null)
				{
					properties.put("INDENT_FIRST", left);
				}
			}
			for (final Iterator it = properties.keySet().iterator(); it.hasNext();)
			{
				final String key = it.next().toString();
				final Object value = properties.get(key);
				paragraph.setPropertyValue(key, value);
				paragraph.setPropertySetFromModel(key, isInModel());
			}
		}
		if (tabs != null)
		{
			paragraph.removeAllTabStops();
			final int cnt = tabs.size();
			for (int i = 0; i < cnt; i++)
			{
				paragraph.addTabStop(tabs.get(i));
			}
		}
		// The effective style, align and tabs are written back so that a later call with no
		// arguments can repeat them. The keys are stored even when their value is null.
		mParParagraphProps.put(PARAGRAPH_STYLE_KEY, style);
		mParParagraphProps.put(PARAGRAPH_ALIGN_KEY, align);
		mParParagraphProps.put(TABSTOP_KEY, tabs);

		if (newParagraphProps != null)
		{
			// The properties only applicable during auto-paragraph-start mode were saved above.
			// They are now applied as far as not overwritten by especially set paragraph properties.
			mNewParagraphProps = newParagraphProps;
			applyUnsetNewParagraphProps(paragraph, properties);
		}

		final BulletType bulletType = paragraph.getBulletType();
		if (!BulletType.NONE.equals(bulletType))
		{
			int newBulletVal = Integer.MIN_VALUE;
			final int level = paragraph.getBulletLevel();
			final NumberingState numberingState = getNumberingState();
			// Bullet types with idents 2 to 6 advance the numbering counter for their level. Every
			// other type passes Integer.MIN_VALUE as the value to getBulletValue.
			switch (bulletType.getIdent())
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				newBulletVal = paragraph.nextNumberingValue(numberingState, bulletType, level);
				break;
				default:
				break;
			}
			final String bullet = paragraph.getBulletValue(numberingState, newBulletVal, level);
			paragraph.getDocument().insertNumberingSystemField(paragraph.getStartOffset(), bullet);
		}

		FontData defaultFont = paragraph.getDefaultFont();
		Color defaultColor = paragraph.getDefaultColor();
		Color backgroundColor = paragraph.getBackgroundColor();

		// Without a paragraph default font, only a differing default or background color is
		// applied to the current font, keeping its font number.
		if (defaultFont == null && (
		    (defaultColor != null && !defaultColor.equals(mCurrentFontData.getColor())) ||
		    (backgroundColor != null && !backgroundColor.equals(mCurrentFontData.getBackgroundColor()))))
		{
			setCurrentFont(mCurrentFontNr, mCurrentFontData, defaultColor, backgroundColor);
		}
		if (defaultFont != null)
		{
			mCurrentFontData = null;
			setCurrentFont(10, defaultFont, defaultColor, backgroundColor);
			paragraph.updateElementFont(mCurrentFontData);
			// Outside models in editor format, the non-letter leaf elements already in the
			// paragraph are moved to the new default font as well.
			if (mEditorFormat && !isInModel())
			{
			    updateFont(paragraph);
			}
		}
		// Slot 10 of mDefinedFonts holds the paragraph default font. It is overwritten even with
		// null, so a paragraph without a default font clears the previous one.
		mDefinedFonts[10] = defaultFont;

		insertParagraphStartMarker(paragraph, paragraph.getAlign());

		if (err != null)
		{
			throw err;
		}
	}

    private void updateFont(Paragraph paragraph)
    {
        // Only non-letter leaf elements are updated. Each keeps its own protection state, because
        // the same style bit is added or removed depending on whether that element was protected.
        for (int i = 0; i < paragraph.getChildCount(); i++)
        {
            Element child = paragraph.getChild(i);
            if (child instanceof LeafElement && !(child instanceof Letter))
            {
                FontData font = child.getFont();
                FontData setFont = mCurrentFontData;
                // keep the protection state of the element
                if (font != null && font.isProtected() != setFont.isProtected())
                {
                    int set = 0;
                    int remove = 0;
                    if (font.isProtected())
                    {
                        set = 16;
                    }
                    else
                    {
                        remove = 16;
                    }
                    setFont = setFont.getModifiedStyle(set, remove);
                }
                ((LeafElement)child).setFontData(setFont);
            }
        }
    }

	NumberingState getNumberingState()
	{
		return mNumberingState;
	}

	private Paragraph setParagraphAlignment(ParagraphAlign align, boolean forceNew, boolean newStyleParagraph)
	{
		// A pending new section already gives a fresh paragraph, so forceNew is dropped.
		if (isNextTextInNewSection())
		{
			forceNew = false;
		}
		checkNextSectionNeeded();
		Paragraph paragraph = getCurrentParagraph();

		this.paragraphStart(newStyleParagraph);
		setSpaceBefore(false);
		if (forceNew || paragraph.containsAnyText(isInModel()))
		{
			final int parChildren = paragraph.getChildCount();
			if (parChildren > 0)
			{
				Element e = paragraph.getChild(parChildren - 1);
				// A trailing carriage-return letter is deleted before the break. The position
				// moves back by the number of characters actually deleted.
				if (e instanceof Letter && ((Letter) e).getCharacter() == '\r')
				{
					// The break character is removed from the unmodified paragraph:
					setCurrentPosition(getCurrentPosition() - delete(paragraph.getEndOffset() - 2, 1));
				}
			}
			insertParagraphBreak(newStyleParagraph);
			// The paragraph being left loses its split properties if it is invisible and was
			// forced or model aligned, or if it is the implicit paragraph left behind after an
			// image.
			if ((forceNew || paragraph.isModelAligned()) && paragraph.isInvisibleParagraph())
			{
				paragraph.clearPropertiesAfterSplit(paragraph.getStartOffset(), paragraph.getStartOffset(), true, true);
			}
			if (paragraph == mLastParagraphAfterImage && !paragraph.isExplicit() && paragraph.isInvisibleParagraph())
			{
				paragraph.clearPropertiesAfterSplit(paragraph.getStartOffset(), paragraph.getStartOffset(), true, false);
			}
			paragraph = getCurrentParagraph();
		}
		else if (newStyleParagraph && align == null)
		{
			paragraph.setAlign(null);
		}

		// A reset requested by clearParProperties is applied to the first paragraph reached here,
		// then cleared.
		if (mResetParProps)
		{
			paragraph.resetAllProperties();
			mResetParProps = false;
		}

		if (align != null)
		{
			paragraph.setAlign(align);
		}

		// Only new-style paragraphs keep their tab stops.
		if (!isNewStyleParagraph())
		{
			paragraph.removeAllTabStops();
		}
		paragraph.setModelAligned(isInModel());
		paragraph.setExplicit(newStyleParagraph);
		mLastParagraphAfterImage = null;
		return paragraph;
	}

	void insertParagraphStartMarker(Paragraph paragraph, ParagraphAlign align)
	{
		// Start markers are recorded only inside models.
		if (isInModel())
		{
			insertParagraphStartMarker(align, paragraph.getStyle(true),
							new ParagraphPropertiesMap(paragraph.getProperties()), paragraph.getExtraIndents());
		}
	}

	void insertTopLineDistanceMarker(int value)
	{
		mCurrentPosition += insertTopLineDistanceMarker(mCurrentPosition, mCurrentFontData, value);
	}

	void paragraphStart(boolean newStyleParagraph)
	{
		setSpaceAfterFromSpc(false);
		setNewStyleParagraph(newStyleParagraph);
		setNextTextOnNewLine(false, null);
		resetNextTextInNewParagraph();
		clearInlineTabs();
		mFirstModelParagraph = false;
	}

	/**
	 * Starts a new paragraph: Closes the current paragraph and starts a new
	 * paragraph after the current position. This marks the beginning of a
	 * new mtext paragraph.
	 *
	 * @return newly created paragraph element.
	 */
	Paragraph insertParagraphBreak(boolean newStyleParagraph)
	{
		final AbstractDocumentPart part = getCurrentPart();
		paragraphStart(newStyleParagraph);
		// When the position is not in a paragraph, no break is inserted and the paragraph found or
		// created by getCurrentParagraph is returned.
		if (part instanceof Paragraph)
		{
			final int inserted = insertParagraphBreak(mCurrentPosition);
			mCurrentPosition += inserted;
			insertDelayedFonts(false);
			// The paragraph following a bulleted one loses its bullet properties, unless it is
			// started by a new-style paragraph command.
			if (!newStyleParagraph && !BulletType.NONE.equals(((Paragraph)part).getBulletType()))
			{
				resetParagraphProperties(mCurrentPosition, mCurrentPosition, BULLET_PROPERTIES);
			}
			final Paragraph par = getCurrentParagraph();
			setDefaultParagraphProperties(par, true);
			return par;
		}
		return getCurrentParagraph();
	}

	/*
	 * Sets protection on or off.
	 */
	void insertProOnOff(boolean proOn, AllowedOperation[] allowedOperation)
	{
		// Ending protection flushes delayed font commands, even in MLE mode, before the early
		// returns below.
		if (!proOn && !isInModel())
		{
			insertDelayedFonts(true);
		}
		if (mMleMode)
		{
			return;
		}
		if (isInModel())
		{
			return;
		}
		if (isInIncludeDocument())
		{
			return;
		}

		// Only the outermost start and end insert marks. A start while protected, or an end while
		// unprotected, changes nothing.
		if (proOn)
		{
			if (mInProtectedSection > 0)
			{
				return;
			}
		}
		else
		{
			if (mInProtectedSection == 0)
			{
				return;
			}
		}
		final ProtectionMarkType type = (proOn ? ProtectionMarkType.PROTECTION_START : ProtectionMarkType.PROTECTION_END);
		mCurrentPosition += insertProtectionMark(mCurrentPosition, mCurrentFontData, type, allowedOperation);
		setInProtectedSection(proOn);
	}

	/**
	 * Insert an insertion point mark.
	 *
	 * @param rulesResource
	 *            rules to use (<code>null</code> for end mark)
	 * @param originalLine
	 *            original mtext of insertion point
	 * @return the inserted <code>InsertionPoint</code>, or <code>null</code> inside models and include documents.
	 */
	InsertionPoint insertInsertionPoint(String rulesResource, String originalLine)
	{
		if (isInModel() || isInIncludeDocument())
		{
			return null;
		}
		if (rulesResource != null)
		{
			insertDelayedFonts(true);
		}
		InsertionPoint ip;
		ip = insertInsertionPoint(mCurrentPosition, Constants.getProtectedFont(mCurrentFontData, true), rulesResource, originalLine);
		// A start mark records whether text may be typed at this point; an end mark clears that.
		// Either mark occupies one position. Font protection is recomputed afterwards because
		// isInProtectedSection depends on this value.
		if (ip instanceof InsertionPointStart)
		{
			mInsertionPoint = ((InsertionPointStart) ip).isTextInsertionAllowed();
			mCurrentPosition++;
		}
		else if (ip != null)
		{
			mInsertionPoint = null;
			mCurrentPosition++;
		}
		updateCurrentFontProtection();
        return ip;
	}

	/**
	 * Insert a hyphenation mark.
	 */
	void insertHyphenationMark(HyphenationMarkType type)
	{
		mCurrentPosition += insertHyphenationMark(mCurrentPosition, mCurrentFontData, type);
	}

	/**
	 * Inserts the markers used when running the MLE algorithm.
	 */
	void insertMleMarker()
	{
		// The end mark is inserted before the start mark, so protection is closed and reopened at
		// this position.
		mCurrentPosition += insertMleMark(mCurrentPosition, mCurrentFontData, ProtectionMarkType.PROTECTION_END);
		mCurrentPosition += insertMleMark(mCurrentPosition, mCurrentFontData, ProtectionMarkType.PROTECTION_START);
	}

	/**
	 * Inserts a line break at the current position.
	 */
	void insertLineBreak()
	{
		final FontData font = mLineBreakFont == null ? mCurrentFontData : mLineBreakFont;
		mCurrentPosition += insertLineBreak(mCurrentPosition, font);
		// A line break starts a new line, so inline tabs collected for the previous line no longer
		// apply.
		mCurrentInlineTabs.clear();
		setNextTextOnNewLine(false, null);
	}

	/**
	 * Inserts the given string at the current position using the current
	 * default font. The <code>StringBuffer</code> is cleared.
	 *
	 * @param value StringBuffer to insert.
	 */
	void insertString(StringBuffer value)
	{
		insertString(value, mCurrentFontData, false);
	}

	/**
	 * Inserts the given string at the current position using the current
	 * default font. The <code>StringBuffer</code> is cleared.
	 *
	 * @param value StringBuffer to insert.
	 */
	void insertString(StringBuffer value, boolean caseModification)
	{
		insertString(value, mCurrentFontData, caseModification);
	}

	/**
	 * Inserts the given StringBuffer into the document. The StringBuffer
	 * is cleared afterwards.
	 *
	 * @param value StringBuffer to insert
	 * @param fontData font data to use for the text
	 */
	void insertString(StringBuffer value, FontData fontData, boolean caseModification)
	{
		if (value.length() > 0)
		{
			try
			{
				mCurrentPosition += insertString(mCurrentPosition, value.toString(), fontData, caseModification);
			}
			catch (MTextFormatException e)
			{
				if (e.getIdent() == MTextFormattingErrorType.PARAGRAPH_TOO_BIG)
				{
					insertParagraphBreak(true);
					mCurrentPosition += insertString(mCurrentPosition, value.toString(), fontData, caseModification);
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				// The buffer is cleared even when inserting fails.
				value.setLength(0);
			}
		}
	}

	/**
	 * Inserts a string at the current position using the current
	 * default font.
	 *
	 * @param value string to insert.
	 */
	void insertString(String value, boolean caseModification)
	{
		if (value.length() > 0)
		{
			try
			{
				mCurrentPosition += insertString(mCurrentPosition, value, mCurrentFontData, caseModification);
			}
			catch (MTextFormatException e)
			{
				if (e.getIdent() == MTextFormattingErrorType.PARAGRAPH_TOO_BIG)
				{
					insertParagraphBreak(true);
					mCurrentPosition += insertString(mCurrentPosition, value.toString(), mCurrentFontData, caseModification);
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Inserts the given string into the document. A faked font is used for the last paragraph
	 * if the last line indicates <code>changedLineSpacing == true</code>, otherwise using the
	 * current font. The <code>StringBuffer</code> is cleared.
	 *
	 * @param value StringBuffer to insert
	 */
	void insertString(StringBuffer value, boolean caseModification, boolean changedLineSpacing)
	{
		if (!changedLineSpacing)
		{
			insertString(value, caseModification);
			return;
		}
		if (value.length() > 0)
		{
			// special editor handling: empty line with modified line spacing?
			// set font to reset linespacing!
			final FontData fnt = mCurrentFontData;
			final int fontNr = mCurrentFontNr;
			FontData emptyLineFont;
			// The temporary font number 0 uses the line spacing of defined font 0, so the empty
			// line does not keep the modified spacing. Font number and font are restored in the
			// finally block.
			if (mDefinedFonts[0] != null && fnt != null)
			{
				emptyLineFont = fnt.getModifiedLineSpacing(mDefinedFonts[0].getLineSpacing());
				setCurrentFont(0, emptyLineFont);
			}
			try
			{
				insertString(value, caseModification);
			}
			finally
			{
				setCurrentFont(fontNr, fnt);
			}
		}
	}

	boolean isResolvingModel()
	{
		return mResolvingModel;
	}

	void setResolvingModel(boolean value)
	{
		mResolvingModel = value;
	}

	/**
	 * Inserts the value of the given variable name using the current
	 * default font.
	 *
	 * @param variableName variable name (without dollar)
	 */
	void insertVariable(VariableName variableName, String value)
	{
		// While set, inline images, bookmarks, note references and hyperlink marks met while
		// parsing the variable value are not inserted. The finally block clears it again.
		mInsertingVariable = true;
		try
		{
			// An indexed variable in a model being resolved has its index resolved first. An index
			// that cannot be resolved becomes an empty index.
			if (isResolvingModel() && variableName != null && variableName.isIndexed())
			{
				String resolvedIndex;
				try
				{
					resolvedIndex = resolveLocalVariables(MTextCommand.UNKNOWN, variableName.getIndex(), getCurrentPosition(), getCurrentParagraph(), false);
				}
				catch (InvalidVariableNameException | FieldEvaluationException e)
				{
					resolvedIndex = "";
				}
				variableName = VariableName.newVariableName(variableName.getName(), resolvedIndex);
			}

			mCurrentPosition += insertVariable(mCurrentPosition, variableName, mCurrentFontData, value);

			// apply font attributes contained in the variable value
			final Variable var = (Variable)getElementAt(mCurrentPosition - 1);
			// The value of the variable element just inserted, at position - 1, is scanned for
			// font attributes starting with '<'. A space or caret ends word-bound attributes.
			final String value1 = var.getValue(true);
			final int typo = value1.indexOf('<');
			if (typo > -1)
			{
				final int length = value1.length();
				int next;
				final int[] parseFontResult = new int[1]; // dummy
				for (int i = 0; i < length; i++)
				{
					final char c = value1.charAt(i);
					switch (c)
					{
						case ' ':
						case '^':
							// just insert extra font information
							closeWordFontAttributes(null, false);
							break;

						case '<':
							try
							{
								next = DocumentContentBuilder.parseFontAttribute(this, value1, i, null, null, null, parseFontResult);
								if (next > i)
								{
									// The loop increments i, so i is set one before the index
									// returned by the parser. Attributes that fail to parse are
									// skipped.
									i = next - 1;
								}
							}
							catch (MTextFormatException ignored)
							{
							}
							break;
					}
				}
			}
		}
		finally
		{
			mInsertingVariable = false;
		}
	}

	/**
	 * Inserts a paragraph start marker at the current position.
	 */
	void insertParagraphStartMarker(ParagraphAlign align, ParagraphStyle style, ParagraphPropertiesMap properties, ParagraphExtraIndents extraIndents)
	{
		mCurrentPosition += insertParagraphStartMarker(mCurrentPosition, mCurrentFontData, align, style, properties, extraIndents);
	}

	void insertChar(char c)
	{
		mCurrentPosition += insertChar(mCurrentPosition, c, mCurrentFontData);
	}

	@Override
	public void insertSpecialChar(char c)
	{
		mCurrentPosition += insertSpecialChar(mCurrentPosition, c, mCurrentFontData);
	}

	public void insertInlineTab(InlineTab inlineTab)
	{
		mCurrentPosition += insertInlineTab(mCurrentPosition, inlineTab);
	}

	@Override
	public void insertNoCaseCorrection()
	{
		mCurrentPosition += insertNoCaseCorrection(mCurrentPosition, mCurrentFontData);
	}

	@Override
	public void insertNoteReference(String referencedNoteId)
	{
		if (!mInsertingVariable)
		{
			referencedNoteId = resolveVariables(MTextCommand.UNKNOWN, referencedNoteId);
			mCurrentPosition += insertNoteReference(mCurrentPosition, mCurrentFontData.getModifiedStyle(64, 0), referencedNoteId);
		}
	}

	@Override
	public void insertNamedBookmark(String name)
	{
		if (!mInsertingVariable)
		{
			mCurrentPosition += insertNamedBookmark(mCurrentPosition, mCurrentFontData, name);
		}
	}

	protected String resolveResourceBundleString(String label)
	{
		// Only labels starting with '%' are looked up. Without a model resource name, the label is
		// returned unchanged.
		if (label != null && label.startsWith("%"))
		{
			final DocumentName modelName = getModelResourceName();
			if (modelName == null)
			{
                return label;
            }
            final InternationalLabel intl = new InternationalLabel(label);
            if (intl.getResourceKey() != null)
            {
                final Locale locale =
                    getDocument().getPresentationLocale(isUseUserLanguageInModelDialogs());
                final LocalizedStringResolver resolver =
                    LocalizedStringResolver.readResourceBundle(mProvider, modelName.getFullName(), locale);
                String value = resolver.resolve(intl);
                // A resolved value has its variables resolved as well. When no value is found, the
                // label's default value is used.
                if (value != null)
                {
                    value = resolveVariables(MTextCommand.UNKNOWN, value);
                    return value;
                }
            }
            return intl.getDefaultValue();
        }
		return label;
	}

	void insertArithmeticCommand(MTextCommand command, VariableName variableName, Expression expression)
	{
		mCurrentPosition += insertArithmeticCommand(mCurrentPosition, mCurrentFontData, command, variableName, null, null, expression, null);
	}

	void insertArithmeticCommand(MTextCommand command, VariableName variableName, String parameterString, String secondParameterString)
	{
		mCurrentPosition += insertArithmeticCommand(mCurrentPosition, mCurrentFontData, command, variableName, parameterString, secondParameterString);
	}

	void insertArithmeticCommand(MTextCommand command, VariableName variableName, String parameterString, String secondParameterString, Command[] targetCommand)
	{
		mCurrentPosition += insertArithmeticCommand(mCurrentPosition, mCurrentFontData, command, variableName, parameterString, secondParameterString, targetCommand);
	}

	void insertKeyCommand(KeyValuePair keyValuePair)
	{
		mCurrentPosition += insertKeyCommand(mCurrentPosition, mCurrentFontData, keyValuePair);
	}

	void insertLocalVariableValue(VariableName variableName, String value, boolean defaultValue)
	{
		mCurrentPosition += insertLocalVariableValue(mCurrentPosition, mCurrentFontData, variableName, value, defaultValue);
	}

	abstract int insertLocalVariableValue(int offset, FontData font, VariableName variableName, String value, boolean defaultValue);

	/*
	 * Inserts FON command
	 */
	void insertFontCommand(int fontNr, boolean inline)
	{
		final FontData font = getStateModifiedFont(mDefinedFonts[fontNr], 0, null, null);
		AbstractDocumentPart part = getCurrentPart();
		if (part instanceof Paragraph && (isInModel() || !((Paragraph)part).containsAnyText(true)))
		{
			final StringBuilder parameter = new StringBuilder();
			parameter.append(fontNr);
			if (inline)
			{
				parameter.append(',');
				parameter.append("INLINE");
			}
			mCurrentPosition += insertArithmeticCommand(mCurrentPosition, font, MTextCommand.FON, null,
				parameter.toString(), null);
		}
		else
		{
			mDelayedFontCommands.add(new FontCommandInfo(fontNr, font));
		}
	}

	void insertPageBreak(BreakType pageBreakType)
	{
		// Inside a table, the break is only recorded and applied before the next table row.
		if (isInsideTable())
		{
			mBreakBeforeTableRow = true;
		}
		else
		{
			getCurrentParagraph();
			mCurrentPosition += insertPageBreak(mCurrentPosition, isInModel(), pageBreakType);
			setSectionAttributeModified(SECTION_ATTRIBUTE_HAS_PAGEBREAK);
			final Paragraph para = getCurrentParagraph();
			setDefaultParagraphProperties(para, false);
		}
	}

	void insertImage(ImageData imageData, ImagePropertyMap imageProperties, boolean blockProperty)
	{
		// The image's protection follows the current font.
		mCurrentPosition += insertImage(mCurrentPosition, imageData, imageProperties, mCurrentFontData.isProtected(), blockProperty);

		// An image right after a new-style word-wrap start repeats the previous paragraph settings
		// in a new paragraph. That paragraph is marked implicit and remembered, so it can be
		// cleaned up if it stays invisible.
		if (mWordWrap && mNewStyleParagraph)
		{
			// if an image is inserted immediately after start of word wrapping, restart auto-new-paragraph
			setWordWrapAlignment(null, null, false, null, null);
			Paragraph currentParagraph = getCurrentParagraph();
			currentParagraph.setExplicit(false);
			mLastParagraphAfterImage = currentParagraph;
		}
		else
		{
			// if an image is inserted immediately after start of line, reset auto-new-paragraph
			resetNextTextInNewParagraph();
			// Otherwise the pending new-paragraph request is dropped and the current paragraph
			// gets defaults with its align kept.
			Paragraph currentParagraph = getCurrentParagraph();
			setDefaultParagraphProperties(currentParagraph, true);
			insertParagraphStartMarker(currentParagraph, currentParagraph.getAlign());
		}
	}

	void insertBarcodeDefinition(BarcodeImageData imageData)
	{
		mCurrentPosition += insertBarcodeDefinition(mCurrentPosition, imageData);
	}

	abstract int insertBarcodeDefinition(int offset, BarcodeImageData imageData);

	DocumentSection insertSectionBreak()
	{
		return insertSectionBreak(false, false);
	}

	abstract DocumentSection insertSectionBreak(boolean copySectionProperties, boolean forceOptionalEditable);

	/**
	 * Returns if the current position is inside a protection.<br>
	 * Outside models and include documents an insertion point allowing text
	 * insertion counts as unprotected.
	 *
	 * @return <code>true</code> if the currently inserted element is inside
	 *    a protection (ins/prex/pzzz), otherwise <code>false</code>.
	 */
	boolean isInProtectedSection()
	{
		// Outside models and include documents, an insertion point that allows typing counts as
		// unprotected, whatever the protection depth.
		if (!isInModel() && !isInIncludeDocument() && Boolean.TRUE.equals(mInsertionPoint))
		{
			return false;
		}
		if (mInProtectedSection > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets if the current position is inside a protection (ins/prex/pzzz).
	 * For protections prex/pzzz (<code>value=false</code>) a depth is stored
	 * to allow nested protections.
	 *
	 * @param value <code>true</code> for ins, <code>false</code> for prex
	 *					and <code>false</code> for pzzz.
	 */
	void setInProtectedSection(boolean value)
	{
		if (value)
		{
			// The depth is not clamped, so an unmatched end can make it negative. Font protection
			// and the optional-section request are refreshed after each change.
			mInProtectedSection++;
		}
		else
		{
			mInProtectedSection--;
		}
		updateCurrentFontProtection();
		checkOptionalSection();
	}

	private void checkOptionalSection()
	{
		// Leaving protection in editor format marks an optional top-level section to become
		// editable. checkNextSectionNeeded carries that out.
		if (!isInProtectedSection())
		{
			DocumentSection section = getCurrentTopLevelSection();
			// if this is an optional section that is currently defined to fixed in editor mode: set to optional-editable!
			if (section != null && section.isOptional() && mEditorFormat)
			{
				mMakeSectionOptionalEditable = true;
			}
		}
	}

	/**
	 * Sets the font for the current position to be protected or not depending on
	 * the current protection state.
	 */
	public void updateCurrentFontProtection()
	{
		mCurrentFontData = Constants.getProtectedFont(mCurrentFontData, isInProtectedSection());
	}

	/**
	 * Returns the flag if the current position is inside a model.
	 */
	boolean isInModel()
	{
		return mInModel;
	}

	/**
	 * Sets the flag if the current position is inside a model.
	 *
	 * @param value <code>true</code> to enable the in-model flag
	 */
	void setInModel(boolean value)
	{
		mInModel = value;
		if (value)
		{
			// Entering a model sets the level to 1 rather than incrementing it, and records the
			// model start offset used for recovery in getCurrentParagraph. Nested models use
			// changeModelLevel.
			mModelLevel = 1;
			mCurrentModelOffset = mCurrentPosition;
		}
		else
		{
			mModelLevel = 0;
		}
		changeReadModelLevel(value);
	}

	/**
	 * Gets the resource name of the current document when it is inserted into an editor context.
	 * This is <code>null</code> if no name was pushed.
	 */
	DocumentName getModelResourceName()
	{
		// This is the innermost model name when models are nested; resolveResourceBundleString
		// reads its bundle from here.
		return mModelResourceName.isEmpty() ? null : mModelResourceName.peek();
	}

	/**
	 * Pushes the resource name of the document to the context.
	 *
	 * @param modelResourceName
	 */
	void pushModelResourceName(DocumentName modelResourceName)
	{
		mModelResourceName.push(modelResourceName);
	}

	/**
	 * Pops and gets the model resource name recorded for model representation in editor.
	 */
	DocumentName popModelResourceName()
	{
		// A pop on an empty stack returns null instead of throwing.
		return mModelResourceName.isEmpty() ? null : mModelResourceName.pop();
	}

	/**
	 * Sets the flag if the current position of the builder is inside an include document.
	 *
	 * @param value flag indicating if the current position is inside an include document.
	 */
	void setInIncludeDocument(boolean value)
	{
		if (value)
		{
			mInIncludeDocument++;
		}
		else
		{
			mInIncludeDocument--;
		}
	}

	/**
	 * Returns the flag indicating if the builder position is inside an include document.
	 *
	 * @return <code>true</code> if the current position is inside an include document,
	 *         otherwise <code>false</code>.
	 */
	boolean isInIncludeDocument()
	{
		if (mInIncludeDocument > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the current model nesting depth.
	 *
	 * @return the amount of nested models that are currently processed.
	 */
	int getModelLevel()
	{
		return mModelLevel;
	}

	/**
	 * Returns <code>true</code> if the current model or part is at a top-level position (not nested).
	 *
	 * @return <code>true</code> if the current position is in the top-level of a model.
	 */
	boolean isInTopLevelModel()
	{
		if (isInModel() && getModelLevel() == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Used when starting/ending reading model to keep mReadModelLevel synchronized with mModelLevel
	 * @param deeper if reading deeper into the model
	 */
	void changeReadModelLevel(boolean deeper)
	{
		if (deeper)
		{
			mReadModelLevel.push(MTextModelType.NORMAL); // default for variables
		}
		else
		{
			if (!mReadModelLevel.isEmpty())
			{
				mReadModelLevel.pop();
			}
		}
	}

	/**
	 * Changes the model depth counter.
	 *
	 * @param deeper <code>true</code> to increase the model depth counter,
	 *    <code>false</code> to decrease.
	 */
	void changeModelLevel(boolean deeper)
	{
		if (deeper)
		{
			mModelLevel ++;
		}
		else
		{
			mModelLevel --;
		}
		changeReadModelLevel(deeper);
	}

	/**
	 * Sets the type of the model currently being parsed:
	 * MText format model or text annex model.
	 *
	 * @param type MTextModelType of the current model
	 */
	void setModelType(MTextModelType type)
	{
		// This replaces the type of the innermost model. Outside any model it does nothing.
		if (!mReadModelLevel.isEmpty())
		{
			mReadModelLevel.pop();
			mReadModelLevel.push(type);
		}
	}

	/**
	 * Returns the type of the model currently being parsed
	 * @return MTextModelType of the current model (if any) or null if not in model
	 */
	MTextModelType getModelType()
	{
		return mReadModelLevel.isEmpty() ? null : mReadModelLevel.peek();
	}

	/**
	 * Creates a copy of the given font with the given parameters and
	 * adjusted protection to the state of this builder.
	 *
	 * @param font font to modify.
	 * @param style new style value
	 * @param color new color value
	 * @param backgroundColor new background value
	 * @return FontData object for the current position.
	 */
	FontData getStateModifiedFont(FontData font, int style, Color color, Color backgroundColor)
	{
		font = font.getModified(null, null, null, -1.0, -1, -1, color, backgroundColor, style, 0, null, null);
		// Protection is reapplied after modifying, so a defined font never overrides the current
		// protection state.
		return Constants.getProtectedFont(font, isInProtectedSection());
	}

	@Override
	public void setCurrentFont(int fontNr, FontData font)
	{
		setCurrentFont(fontNr, font, null, null);
	}

	@SuppressWarnings("MagicNumber")
	public void setCurrentFont(int fontNr, FontData font, Color color, Color backgroundColor)
	{
		int style = 0;
		// For font numbers below 10, the style bits in mask 0xdef and the current colors carry
		// over unless colors are passed. Font number 10 and above start with style 0 and only the
		// passed colors.
		if (mCurrentFontData != null && fontNr < 10)
		{
			style = mCurrentFontData.getStyle() & 0xdef;
			if (color == null)
			{
				color = mCurrentFontData.getColor();
			}
			if (backgroundColor == null)
			{
				backgroundColor = mCurrentFontData.getBackgroundColor();
			}
		}
		setCurrentFont(fontNr, font, style, color, backgroundColor);
	}

	public void setCurrentFont(int fontNr, FontData font, int style, Color color, Color backgroundColor)
	{
		mCurrentFontData = getStateModifiedFont(font, style, color, backgroundColor);
		mCurrentFontNr = fontNr;
	}

	/**
	 * Returns a FontData object corresponding to the state settings.
	 *
	 * @return FontData object for the current position.
	 */
	@Override
	public FontData getCurrentFont()
	{
		return mCurrentFontData;
	}

	/**
	 * Without stored states this returns the live state itself.
	 */
	AbstractDocumentBuilderState peekState()
	{
		return mStoredStates.isEmpty() ? this : mStoredStates.peek();
	}

	@Override
	public void modifyCurrentFont(int addStyle, int removeStyle)
	{
		mCurrentFontData = mCurrentFontData.getModifiedStyle(addStyle, removeStyle);
	}

	@Override
	public void changeStyle(String styleName)
	{
		FontData styleFont = null;
		Color styleColor = null;
		Color styleBgColor = null;
		// A null or empty style name returns to the paragraph defaults, falling back to black and
		// the default background. An unknown non-empty name throws.
		if (styleName == null || styleName.length() == 0)
		{
			final Paragraph currentParagraph = getCurrentParagraph();
			styleFont = currentParagraph.getDefaultFont();
			styleColor = currentParagraph.getDefaultColor();
			if(styleColor == null)
			{
			    styleColor = Color.BLACK;
			}
			styleBgColor = currentParagraph.getBackgroundColor();
			if(styleBgColor == null)
			{
			    styleBgColor = FontInformation.DEFAULT_BACKGROUND_COLOR;
			}
			mCurrentFontData = mCurrentFontData.getModifiedStyleName(styleName);
		}
		else
		{
			final ParagraphStyle style = getStyle(styleName);
			if (style == null)
			{
				throw new InvalidParameterValueException(MTextCommand.PAR, styleName, -1, null, ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
			}
			styleFont = (FontData)style.getPropertyValue("DEFAULT_FONT");
			styleColor = (Color)style.getPropertyValue("DEFAULT_COLOR");
			styleBgColor = (Color)style.getPropertyValue("BACKGROUND_COLOR");
		}

		if (styleFont != null)
		{
			mCurrentFontData = getStateModifiedFont(styleFont, 0, null, null);
		}
		if (styleColor != null)
		{
			mCurrentFontData = mCurrentFontData.getModifiedColor(styleColor);
		}
		if (styleBgColor != null)
		{
			mCurrentFontData = mCurrentFontData.getModifiedBgColor(styleBgColor);
		}
		if (styleName != null)
		{
			mCurrentFontData = mCurrentFontData.getModifiedStyleName(styleName);
		}
	}

	@Override
	public void insertHyperlink(String link)
	{
		// A null link ends the hyperlink and restores the font saved when it started. The end mark
		// is still inserted.
		if (link == null)
		{
			if (mFontBeforeHyperlink != null)
			{
				mCurrentFontData = mFontBeforeHyperlink;
			}
		}
		else
		{
			mFontBeforeHyperlink = mCurrentFontData;
			link = resolveVariables(link);
			if (link.indexOf('<') > -1)
			{
				link = DocumentContentBuilder.resolveSpecialChars(link, mConfiguration.getLocalEncoding());
			}
			mCurrentFontData = mCurrentFontData.getModifiedHyperlink(link);

			// Link formatting is looked up in this order: the character style, the paragraph
			// property, then the paragraph style. Blue underlined text is used when none defines
			// it.
			LinkStyle linkStyle = getLinkStyle();
			if (linkStyle != null)
			{
				if (linkStyle.isUnderlined() != null)
				{
					mCurrentFontData.getFontInformation().setUnderlined(linkStyle.isUnderlined());
				}
				if (linkStyle.getColor() != null)
				{
					mCurrentFontData.getFontInformation().setColor(linkStyle.getColor());
				}
			}
			else
			{
				// fallback on hard coded link style
				mCurrentFontData.getFontInformation().setUnderlined(true);
				mCurrentFontData.getFontInformation().setColor(Color.BLUE);
			}
		}
		if (!mInsertingVariable)
		{
			mCurrentPosition += insertHyperlink(mCurrentPosition, mCurrentFontData, link);
		}
	}

	private LinkStyle getLinkStyle()
	{
		Object result = null;
		if (getCurrentFont().getFontInformation().getStyleName() != null)
		{
			String styleName = getCurrentFont().getFontInformation().getStyleName();
			if (styleName != null)
			{

				ParagraphStyle parStyle = getStyle(styleName);
				if (parStyle != null)
				{
					result = parStyle.getPropertyValue("LINK_STYLE");
				}
			}
		}
		if (result == null)
		{
			result = getCurrentParagraph().getPropertyValue("LINK_STYLE");
		}
		if (result == null && getCurrentParagraph().getStyle(true) != null)
		{
			result = getCurrentParagraph().getStyle(true).getPropertyValue("LINK_STYLE");
		}
		return (LinkStyle) result;
	}

	/**
	 * Ends the font attributes that are automatically reset at the end of a word
	 * or letter. Pending text in the string buffer is inserted first.
	 *
	 * @param text pending text to insert, may be <code>null</code>.
	 */
	void closeWordFontAttributes(StringBuffer text)
	{
		closeWordFontAttributes(text, false);
	}

	void setWordNotHyphenated(boolean wordNotHyphenated)
	{
		mWordNotHyphenated = wordNotHyphenated;
	}

	boolean isWordNotHyphenated()
	{
		return mWordNotHyphenated;
	}

	private void closeWordFontAttributes(StringBuffer text, boolean caseModification)
	{
		mWordNotHyphenated = false;
		// A pending font reset takes precedence over clearing attributes. Pending text is inserted
		// first so it keeps the old font. Both clear masks are reset in every case.
		if (mWordEndResetFont)
		{
			if (text != null)
			{
				insertString(text, caseModification);
			}
			if (mDefinedFonts[0] != null)
			{
				setCurrentFont(0, mDefinedFonts[0]);
			}
			mWordEndResetFont = false;
		}
		else if (mWordEndClearAttr != 0 || mLetterEndClearAttr != 0)
		{
			if (text != null)
			{
				insertString(text, caseModification);
			}
			modifyCurrentFont(0, mWordEndClearAttr | mLetterEndClearAttr);
		}
		mWordEndClearAttr = 0;
		mLetterEndClearAttr = 0;
	}

	void closeLetterFontAttributes(StringBuffer text)
	{
		// Only the letter mask is reset; attributes bound to the end of the word stay pending.
		if (mLetterEndClearAttr != 0)
		{
			insertString(text);
			modifyCurrentFont(0, mLetterEndClearAttr);
		}
		mLetterEndClearAttr = 0;
	}


	MGrafDocumentReader getMGrafReader() {
		if (mGraf == null) {
			mGraf = new MGrafDocumentReader(mConfiguration.getFontManager(),
                mConfiguration.getDestinationFontNameAliases(), mConfiguration.getLocalEncoding(), this);
		}
		return mGraf;
	}

	/*
	 * Preset paragraph props
	 */
	void setNewParagraphProperty(String name, Object value)
	{
		// A null value does not create the map, but once the map exists, a null value is stored.
		if (mNewParagraphProps == null)
		{
			if (value == null)
			{
				return;
			}
			mNewParagraphProps = new HashMap<>();
		}

		mNewParagraphProps.put(name, value);
	}

	/**
	 * Defines the current locale settings.
	 *
	 * @param currentLocale The locale to set.
	 */
	void setCurrentLocale(Locale currentLocale)
	{
		// The default hyphenation locale does not replace a previous locale unless
		// Constants.isFakeLocale accepts that previous one.
		if (Constants.DEFAULT_HYPHENATION_LOCALE.equals(currentLocale))
		{
			final Locale previous = (Locale)getNewParagraphProperty("LOCALE");
			if (!Constants.isFakeLocale(previous))
			{
				return;
			}
		}
		setNewParagraphProperty("LOCALE", currentLocale);
		final Paragraph paragraph = getCurrentParagraph();
		// The locale is applied at once to a paragraph that has no text yet. Inside a model the
		// same map is also passed as the second argument.
		if (paragraph != null && !paragraph.containsAnyText(true))
		{
			final HashMap map = new HashMap();
			map.put("LOCALE", currentLocale);
			paragraph.setParagraphProperties(paragraph.getStartOffset(), paragraph.getEndOffset(), map, (isInModel() ? map : null), false);
		}
	}

	Object getNewParagraphProperty(String name) {
		if (mNewParagraphProps == null)
		{
			return null;
		}
		return mNewParagraphProps.get(name);
	}

	public void removeNewParagraphProperty(String name) {
		if (mNewParagraphProps == null)
		{
			return;
		}
		mNewParagraphProps.remove(name);
	}

	Locale getCurrentLocale() {
		return (Locale)getNewParagraphProperty("LOCALE");
	}

	void setColumnCount(int count, int[] columnStarts)
	{
		final DocumentSection section = getCurrentSection();
		setColumnCount(section.getStartOffset(), section.getEndOffset(), count, columnStarts);
		// The width of the last column is the distance between the last two column starts. For
		// example, starts {0, 4000, 8000} with count 3 give column 2 a width of 4000. This
		// requires at least count entries when count is above 1.
		if (count > 1)
		{
			final int width = columnStarts[count - 1] - columnStarts[count - 2];
			section.setInnerColumnWidth(count - 1, width);
		}
	}
	
	public int getCurrentColumn() {
		return mCurrentColumn;
	}

	void setCurrentColumn(int currentColumn)
	{
		mCurrentColumn = currentColumn;
	}

	boolean isNextTextOnNewLine() {
		return mNextTextOnNewLine;
	}

	void setNextTextOnNewLine(boolean nextTextOnNewLine, FontData linebreakFont)
	{
		mNextTextOnNewLine = nextTextOnNewLine;
		mLineBreakFont = linebreakFont;
	}

	void insertColumnBreak()
	{
		mCurrentPosition += insertColumnBreak(mCurrentPosition);
		// Each column break advances the column index used by setStandardMTextIndents for the
		// width.
		setCurrentColumn(mCurrentColumn + 1);
		final Paragraph par = getCurrentParagraph();
		setDefaultParagraphProperties(par, false);
	}

	public SortedSet getInlineTabs()
	{
		return mCurrentInlineTabs;
	}

	public void clearInlineTabs()
	{
		mCurrentInlineTabs.clear();
	}

	boolean isNextTextInNewParagraph()
	{
		return mNextTextInNewParagraph;
	}

	void setNextTextInNewParagraph(ParagraphAlign align, KeepIndents keepMargins)
	{
		setNextTextInNewParagraph(align, keepMargins, false);
	}

	void setNextTextInNewParagraph(ParagraphAlign align, KeepIndents keepMargins, boolean fromEmptyLine)
	{
		mNextTextInNewParagraph = true;
		mNextTextKeepMargins = keepMargins;
		mNextTextOnNewLine = false;
		if (align != null)
		{
			mNextTextAlign = align;
		}
		mNextTextInNewParagraphFromEmptyLine = fromEmptyLine;
	}

	void resetNextTextInNewParagraph()
	{
		mNextTextInNewParagraph = false;
		mNextTextOnNewLine = false;
		mNextTextAlign = null;
		mNextTextInNewParagraphFromEmptyLine = false;
		setNeedPrependBlank(false);
	}

	boolean isNextTextInNewSection()
	{
		if (mNextTextInNewSection != 0)
		{
			return true;
		}
		return false;
	}

	int getNextTextInNewSection()
	{
		return mNextTextInNewSection;
	}

	void setNextTextInNewSection(int nextTextInNewSection)
	{
		mNextTextInNewSection = nextTextInNewSection;
	}

	int getCurrentModelOffset()
	{
		return mCurrentModelOffset;
	}

	int getCurrentFontNr()
	{
		return mCurrentFontNr;
	}

	void setLandscape(boolean value)
	{
		DocumentSection section = getCurrentSection();
		// A new section is started only if orientation changes after visible content, and
		// landscape was set before or a page break occurred. A page break after the current
		// paragraph is removed because the section break replaces it.
		if (section.isLandscape() != value && section.hasVisibleContent() &&
		    (section.isLandscapeSet() || isSectionAttributeModified(SECTION_ATTRIBUTE_HAS_PAGEBREAK)))
		{
			if (BreakType.PAGE_BREAK.equals(getCurrentParagraph().getBreakAfter()))
			{
				Paragraph par = getCurrentParagraph();
				par.setBreakAfterParagraph(BreakType.NONE);
				par.setPropertySetFromModel("BREAK_AFTER", false);
			}
			section = insertSectionBreak();
		}
		section.setLandscape(value);
		firePageHeightModified(section.getPageHeight());
	}

	public void firePageHeightModified(int pageHeight)
	{
		IncrementalVisitorHandler visitorHandler = getVisitorHandler();
		if (visitorHandler != null)
		{
			visitorHandler.sectionPageHeightModified(pageHeight);
		}
	}

	protected void setSectionLeftInset(DocumentSection section, int value)
	{
		// Inside headers and footers, only a margin override is set and no section break is
		// inserted.
		if (isInsideHeaderFooter())
		{
			section.setLeftMarginOverride(value);
			return;
		}
		if (section.getLeftInset() != value && section.hasVisibleContent())
		{
			section = insertSectionBreak();
		}
		section.setLeftInsetProperty(value);
	}

	void setLeftInset(int value)
	{
		DocumentSection section = getCurrentSection();
		setSectionLeftInset(section, value);
	}

	protected void setSectionTopInset(DocumentSection section, int value)
	{
		// As with landscape, a differing value starts a new section only after visible content,
		// and only if a page break occurred or the value was set before.
		if (section.getTopInset() != value && section.hasVisibleContent() &&
			(isSectionAttributeModified(SECTION_ATTRIBUTE_HAS_PAGEBREAK) || section.isTopInsetPropertySet()))
		{
			section = insertSectionBreak();
		}
		section.setTopInsetProperty(value);
	}

	public void setTopInset(int value)
	{
		DocumentSection section = getCurrentSection();
		setSectionTopInset(section, value);
	}

	protected void setSectionPagePosLeft(DocumentSection section, int value)
	{
		if (!Integer.valueOf(value).equals(section.getPageLeftInset()) && section.hasVisibleContent() &&
		    (isSectionAttributeModified(SECTION_ATTRIBUTE_HAS_PAGEBREAK) || section.isPageLeftInsetSet()))
		{
			section = insertSectionBreak();
		}
		section.setPageLeftInset(value);
	}

	public void setPagePosLeft(int value)
	{
		DocumentSection section = getCurrentSection();
		setSectionPagePosLeft(section, value);
	}

	protected void setSectionPagePosTop(DocumentSection section, int value)
	{
		if (!Integer.valueOf(value).equals(section.getPageTopInset()) && section.hasVisibleContent() &&
			(isSectionAttributeModified(SECTION_ATTRIBUTE_HAS_PAGEBREAK) || section.isPageTopInsetSet()))
		{
			section = insertSectionBreak();
		}
		section.setPageTopInset(value);
	}

	public void setPagePosTop(int value)
	{
		DocumentSection section = getCurrentSection();
		setSectionPagePosTop(section, value);
	}

	boolean isSectionAttributeModified(int attribute)
	{
		if ((mSectionAttributeModified & attribute) != 0)
		{
			return true;
		}
		return false;
	}

	void setSectionAttributeModified(int attribute)
	{
		// Only bits in SECTION_ATTRIBUTE_MASK are kept. For example, passing 6 records only 2 (has
		// page break). Bits are never cleared here.
		attribute &= SECTION_ATTRIBUTE_MASK;
		mSectionAttributeModified |= attribute;
	}

	boolean isMleMode()
	{
		return mMleMode;
	}

	void setMleMode(boolean mleMode)
	{
		mMleMode = mleMode;
	}

	abstract AbstractBarcodeFactory getBarcodeFactory();

	@Override
	public void addInlineTab(int tabPos, StringBuffer text, SortedSet paragraphInlineTabs, SortedSet lineInlineTabs)
	{
		final Paragraph paragraph = getCurrentParagraph();
		// Inline tab positions are relative to the paragraph's left indent.
		final TabStop newTab = new TabStop(tabPos + paragraph.getLeftIndent().intValue(), TabStop.LEFT, UnderlineStyle.DEFAULT, true);
		TabStop last = null;
		if (!lineInlineTabs.isEmpty())
		{
			last = (TabStop)lineInlineTabs.last();
		}
		else if (!paragraphInlineTabs.isEmpty())
		{
			last = (TabStop)paragraphInlineTabs.last();
		}
		// A tab that is not to the right of the last tab on this line (or in the paragraph, when
		// the line has none) flushes the text and breaks the line first.
		if (last != null && last.compareTo(newTab) >= 0)
		{
			insertString(text);
			insertLineBreak();
			lineInlineTabs.clear();
		}
		// Each tab position is added to the paragraph set and inserted once.
		if (!paragraphInlineTabs.contains(newTab))
		{
			paragraphInlineTabs.add(newTab);
			final InlineTab inlineTab = new InlineTab('\t', mCurrentFontData, newTab);
			insertInlineTab(inlineTab);
		}
	}


	/**
	 * Converts raw bytes into chars.
	 *
	 * @param rawBytes raw bytes to convert.
	 * @return array of decoded chars.
	 */
	@Override
	public char[] bytesToChars(byte[] rawBytes) throws UnsupportedEncodingException
	{
		return CharsetHelper.decodeString(rawBytes, mConfiguration.getLocalEncoding());
	}

	@Override
	public FontData getDefinedFont(int fontNr)
	{
		return mDefinedFonts[fontNr];
	}

	public void setDefinedFont(int fontNr, FontData data)
	{
		mDefinedFonts[fontNr] = data;
	}

	/**
	 * Gets the state of the automatic font reset after hitting the next space character.
	 *
	 * @return <code>true</code> is the font is reset automatically at end of word.
	 */
	public boolean isWordEndResetFont()
	{
		return mWordEndResetFont;
	}

	/**
	 * Sets the font reset attributes for the end of the next letter.
	 *
	 * @param style FontData.STYLE_* constants s.
	 */
	@Override
	public void setLetterEndClearAttr(int style)
	{
		mLetterEndClearAttr |= style;
	}

	/**
	 * Sets the font reset attributes for the end of the next word.
	 *
	 * @param style FontData.STYLE_* constants.
	 */
	@Override
	public void setWordEndClearAttr(int style)
	{
		mWordEndClearAttr |= style;
	}

	/**
	 * Sets whether the font is reset automatically at the end of the next word.
	 *
	 * @param value <code>true</code> to reset the font at end of word.
	 */
	@Override
	public void setWordEndResetFont(boolean value)
	{
		mWordEndResetFont = value;
	}

	void emptyLinePassed(int currentPosition)
	{
		// Only the first blank line outside models and protection is recorded.
		if (!isInModel() && !isInProtectedSection()
			&& getPropertyValue(DocumentProperty.BLANK_LINE_POSITION, null) == null)
		{
			setProperty(DocumentProperty.BLANK_LINE_POSITION, currentPosition);
		}
	}

	Boolean getResolveModels()
	{
		return mResolveModels;
	}

	void setResolveModels(Boolean resolveModels)
	{
		mResolveModels = resolveModels;
	}

	boolean isInsideXON()
	{
		if (!XOnOffValue.ON.equals(mInsideXON) && !XOnOffValue.FORCE.equals(mInsideXON))
		{
			return false;
		}
		return true;
	}

	boolean needCheckNgt()
	{
		// Checking applies only when model resolution was configured, and then only for XON ON;
		// FORCE counts as inside XON but is not checked.
		if (getResolveModels() != null)
		{
			switch (mInsideXON)
			{
				case ON:
					return true;
				case OFF:
					return false;
				case FORCE:
					return false;
				default:
					break;
			}
		}
		return false;
	}

	void setInsideXON(XOnOffValue insideXON)
	{
		mInsideXON = insideXON;
	}

	boolean isResolveResult()
	{
		return mResolveResult;
	}

	void setResolveResult(boolean resolveResult)
	{
		mResolveResult = resolveResult;
	}

	boolean isInsertModelContent()
	{
		return mInsertModelContent;
	}

	void setInsertModelContent(boolean value)
	{
		mInsertModelContent = value;
	}

	public int getCenteredMiddle()
	{
		return mCenteredMiddle;
	}

	public void setCenteredMiddle(int centeredMiddle)
	{
		mCenteredMiddle = centeredMiddle;
	}

	public int getCenteredWidth()
	{
		return mCenteredWidth;
	}

	public void setCenteredWidth(int centeredWidth)
	{
		// Values below 1 fall back to 70. For example, left 50 and right 40 give 40 - 50 + 1 = -9,
		// so the width becomes 70.
		if (centeredWidth < 1)
		{
			mCenteredWidth = DEFAULT_CEN_WIDTH;
		}
		else
		{
			mCenteredWidth = centeredWidth;
		}
	}

	public boolean isWordWrap()
	{
		return mWordWrap;
	}

	public void setWordWrap(boolean wordWrap)
	{
		mWordWrap = wordWrap;
	}

	/**
	 * Returns the font reset attributes for the end of the next word.
	 *
	 * @return the associated FontData.STYLE_* constants.
	 */
	public int getWordEndClearAttr()
	{
		return mWordEndClearAttr;
	}

	/**
	 * Returns the font reset attributes for the end of the next letter.
	 *
	 * @return the associated FontData.STYLE_* constants.
	 */
	public int getLetterEndClearAttr()
	{
		return mLetterEndClearAttr;
	}

	public boolean isSpaceBefore()
	{
		return mSpaceBefore;
	}

	public void setSpaceBefore(boolean spaceBefore)
	{
		mSpaceBefore = spaceBefore;
	}

	/**
	 * Adds a <code>TabStop</code> to the currently defined tab stops.
	 *
	 * @param tab tab stop.
	 */
	public void addTabStop(TabStop tab)
	{
		mDefinedTabs.add(tab);
	}

	/**
	 * Returns the count of the currently defined tab stops.
	 *
	 * @return number of tab stops.
	 */
	public int getTabStopCount()
	{
		return mDefinedTabs.size();
	}

	/**
	 * Returns the <code>TabStop</code> at the corresponding index.
	 *
	 * @param index index of the tab stop (0-based).
 	 * @return the requested tab stop from the collection.
	 * @throws IndexOutOfBoundsException if the index is out of bounds.
	 */
	public TabStop getTabStop(int index)
	{
		return (TabStop) mDefinedTabs.get(index);
	}

	/**
	 * Removes all defined tab stops.
	 */
	public void clearTabStops()
	{
		mDefinedTabs.clear();
	}

	/**
	 * Returns the position of this builder.
	 *
	 * @return the document position (0-based).
	 */
	public int getCurrentPosition()
	{
		return mCurrentPosition;
	}

	/**
	 * Sets the position of this builder.
	 *
	 * @param position document position (0-based).
	 */
	public void setCurrentPosition(int position)
	{
		mCurrentPosition = position;
	}

	public void incCurrentPosition()
	{
		mCurrentPosition++;
	}

	public void incCurrentPosition(int size)
	{
		mCurrentPosition += size;
	}

	public KeepIndents getNextTextKeepMargins()
	{
		return mNextTextKeepMargins;
	}

	public void setNextTextKeepMargins(KeepIndents nextTextKeepMargins)
	{
		mNextTextKeepMargins = nextTextKeepMargins;
	}

	public boolean isTextFrameInner()
	{
		return mTextFrameInner;
	}

	public void setTextFrameInner(boolean textFrameInner)
	{
		mTextFrameInner = textFrameInner;
	}

	public int getLastStrIndent(int index)
	{
		return mLastStrIndents[index];
	}

	public int[] getLastStrIndents()
	{
		return mLastStrIndents;
	}

	public void setLastStrIndents(int[] values)
	{
		// Extra values are ignored, and a shorter array leaves the remaining indents unchanged.
		System.arraycopy(values, 0, mLastStrIndents, 0, Math.min(mLastStrIndents.length, values.length));
	}

	public int getCurrentLineSpacing()
	{
		return mCurrentLineSpacing;
	}

	public void setCurrentLineSpacing(int currentLineSpacing)
	{
		mCurrentLineSpacing = currentLineSpacing;
	}

	public ParagraphAlign getNextTextAlign()
	{
		return mNextTextAlign;
	}

	public void setNextTextAlign(ParagraphAlign nextTextAlign)
	{
		mNextTextAlign = nextTextAlign;
	}

	public int getPageHeight()
	{
		return mPageHeight;
	}

	public void setPageHeight(int pageHeight)
	{
		mPageHeight = pageHeight;
	}

	public boolean isFirstDsc()
	{
		return mFirstDsc;
	}

	public void setFirstDsc(boolean firstDsc)
	{
		mFirstDsc = firstDsc;
	}

	/*
	 * End recording document modification events for visitor mechanism (using IncrementalVisitor
	 * interface)
	 */
	abstract void stopVisitorEvents();

	/*
	 * Start recording document modification events for visitor mechanism (using IncrementalVisitor
	 * interface)
	 */
	abstract void startVisitorEvents();

	/*
	 * Return IncrementalVisitorHandler interface
	 */
	abstract IncrementalVisitorHandler getVisitorHandler();

	/**
	 * Insert a PageHeaderInstanceStart mark at requested position.
	 *
	 * @param startOffset
	 *            start offset for mark
	 * @return requested header or existing header for this position.
	 */
	abstract PageHeaderInstance insertPageHeaderInstance(int startOffset);

	/**
	 * Close current header instance.
	 *
	 */
	abstract void closePageHeaderInstance();

	/**
	 * Insert a WatermarkInstanceStart mark at requested position.
	 *
	 * @param startOffset
	 *            start offset for mark
	 * @return requested watermark instance
	 */
	abstract WatermarkInstance insertWatermarkInstance(int startOffset);

	/**
	 * Close current watermark instance.
	 *
	 */
	abstract void closeWatermarkInstance(Watermark watermark);

	/**
	 * Insert a PageFooterInstanceStart mark at requested position.
	 *
	 * @param startOffset
	 *            start offset for mark
	 * @return requested footer instance
	 */
	abstract PageFooterInstance insertPageFooterInstance(int startOffset);

	/**
	 * Close current footer instance.
	 *
	 */
	abstract void closePageFooterInstance();

	/**
	 * Get mInsideHeaderFooter attribute
	 *
	 * @return flag if document is inside header/footer
	 */
	public boolean isInsideHeaderFooter()
	{
		return mInsideHeaderFooter;
	}

	/**
	 * Set mInsideHeaderFooter attribute
	 *
	 * @param value value to set for insideHeaderfooter attribute
	 */
	public void setInsideHeaderFooter(boolean value)
	{
		mInsideHeaderFooter = value;
	}

	boolean isUnderlineThroughTabs()
	{
		return mUnderlineThroughTabs;
	}

	void setUnderlineThroughTabs(boolean underlineThroughTabs)
	{
		mUnderlineThroughTabs = underlineThroughTabs;
	}

	public boolean isInsertingVariable()
	{
		return mInsertingVariable;
	}

	boolean isNextTextInNewParagraphFromEmptyLine()
	{
		return mNextTextInNewParagraphFromEmptyLine;
	}

	boolean isSpaceAfterFromSpc()
	{
		return mSpaceAfterFromSpc;
	}

	void setSpaceAfterFromSpc(boolean spaceAfterFromSpc)
	{
		mSpaceAfterFromSpc = spaceAfterFromSpc;
	}

	boolean isNewStyleParagraph()
	{
		return mNewStyleParagraph;
	}

	void setNewStyleParagraph(boolean newStyleParagraph)
	{
		mNewStyleParagraph = newStyleParagraph;
	}

	boolean isNeedPrependBlank()
	{
		return mNeedPrependBlank;
	}

	void setNeedPrependBlank(boolean needPrependBlank)
	{
		mNeedPrependBlank = needPrependBlank;
	}

	abstract boolean isLocalVariable(String name);

	abstract void setInTemporaryCommands(boolean value);

	abstract boolean isInTemporaryCommands();

	String getErrorModel()
	{
		return mErrorModel;
	}

	void setErrorModel(String errorModel)
	{
		mErrorModel = errorModel;
	}

	boolean hasErrorModel()
	{
		if (mErrorModel != null && mErrorModel.length() > 0)
		{
			return true;
		}
		return false;
	}

	abstract void setIgnoreCommandsInOutput(boolean value);

	abstract boolean isIgnoreCommandsInOutput();

	public BreakType getPageBreakType() {
		return mPageBreakType;
	}

	public void setPageBreakType(BreakType pageBreakType) {
		mPageBreakType = pageBreakType;
	}

	void pushFontState()
	{
		// The stack is created on first use. Popping an empty or missing stack does nothing.
		if (mStoredFontStates == null)
		{
			mStoredFontStates = new Stack<>();
		}
		mStoredFontStates.push(new FontInformationState(this));
	}

	void popFontState()
	{
		if (mStoredFontStates != null && !mStoredFontStates.isEmpty())
		{
			final FontInformationState state = mStoredFontStates.pop();
			state.restore(this);
			// Protection may have changed since the push, so it is recomputed on the restored
			// font.
			updateCurrentFontProtection();
		}
	}

	boolean isBreakBeforeTableRow()
	{
		return mBreakBeforeTableRow;
	}

	void setBreakBeforeTableRow(boolean breakBeforeTableRow)
	{
		mBreakBeforeTableRow = breakBeforeTableRow;
	}

	abstract void setStyleDisplayInfo(String ident, StyleDisplayInfo info);

	boolean isNextSectionOneColumn()
	{
		return mNextSectionOneColumn;
	}

	void setNextSectionOneColumn(boolean nextSectionOneColumn)
	{
		mNextSectionOneColumn = nextSectionOneColumn;
	}

	abstract boolean isBaseSet();

	/**
	 * Clears the stored paragraph properties and marks the next paragraph's properties for reset.
	 */
	void clearParProperties()
	{
		mParParagraphProps.clear();
		mResetParProps = true;
	}

    public void storeParParagraphProperties()
    {
        Paragraph.copyProperties(getCurrentParagraph().getProperties(), mParParagraphProps);
    }

    abstract void addHeaderVariables(List<String> names);

	abstract void addHeaderDataProviders(List<String> names);

	boolean isAllowResolve()
	{
		// With no entry pushed, resolving is allowed; popping an empty stack also reports allowed.
		return mAllowResolve.isEmpty() ? true : Boolean.TRUE.equals(mAllowResolve.peek());
	}

	void pushAllowResolve(boolean value)
	{
		mAllowResolve.push(value);
	}

	boolean popAllowResolve()
	{
		return mAllowResolve.isEmpty() ? true : Boolean.TRUE.equals(mAllowResolve.pop());
	}

	boolean isFirstModelParagraph()
	{
		return mFirstModelParagraph;
	}

	void setFirstModelParagraph(boolean firstModelParagraph)
	{
		mFirstModelParagraph = firstModelParagraph;
	}

    public void setInsideTextFrame(boolean insideTextFrame)
    {
        mInsideTextFrame = insideTextFrame;
    }

	abstract Document getDocument();

	public abstract EditSet.ResolveResult preprocessResolveVariablesWithFilter(String str, int mCurrentPosition,
			EditSet.IResolveVariableFilter filter) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException;

	/**
	 * Starts a SET command to allow using content modifying operations instead
	 * of a literal value.
	 *
	 * @param variableName variable name (without dollar) to modify.
	 */
	void startSetContent(VariableName variableName)
	{
		// The start command is looked up by its start position because the insert may occupy more
		// than one position.
		final int setContentStartPosition = mCurrentPosition;
		mCurrentPosition += insertSetContentCommand(mCurrentPosition, mCurrentFontData, variableName, false);
		mSetContentStartCommand = (SetContentCommand) getElementAt(setContentStartPosition);
	}

	/**
	 * Ends an open SET command.
	 *
	 * @see #startSetContent
	 */
	void endSetContent()
	{
		mCurrentPosition += insertSetContentCommand(mCurrentPosition, mCurrentFontData, mSetContentStartCommand.getVariableName(), true);
		// The text between the start and end commands becomes the value, with paragraph breaks as
		// CRLF. A leading CRLF is stripped, and the SET is inserted as a temporary command.
		final String content = getDocumentAsText(mSetContentStartCommand.getDocumentOffset(), mCurrentPosition, "\r\n");
		final String cleanedValue = content.startsWith("\r\n") ? content.substring(2) : content;
		final boolean tempCommands = isInTemporaryCommands();
		try
		{
			setInTemporaryCommands(true);
			insertArithmeticCommand(MTextCommand.SET, mSetContentStartCommand.getVariableName(), cleanedValue, null);
		}
		finally
		{
			setInTemporaryCommands(tempCommands);
		}
		mSetContentStartCommand = null;
	}

	abstract String getDocumentAsText(int startOffset, int endOffset, String paragraphBreakPlaceholder);

	public boolean isInsideSetContent()
	{
		if (mSetContentStartCommand != null)
		{
			return true;
		}
		return false;
	}

	abstract void insertStaticModelMark(String resourceName);

	void setEditorFormat(boolean editorFormat)
	{
	    mEditorFormat = editorFormat;
	}

	abstract void checkLastInvisibleParagraph();

    /**
     * Returns if a note is defined at the current insertion position.
     * @return <code>true</code> if a note is defined, else <code>false</code>.
     */
    public boolean isInsideNoteDefinition()
    {
        if (mCurrentNote != null)
        {
            return true;
        }
        return false;
    }

    public void startNoteDefinition(Note note)
    {
        mCurrentNote = note;
        // probably the model text is defined more than once!
        if (getDocument().getNoteManager().getNoteDefition(note.getId()) != null)
        {
    	    Debug.message("Found note redefinition when building " + getDocument().getName() +
    			  " for note definition ID " + note.getId(), 5);
        }
    }

	public void endNoteDefinition()
	{
		// Ending with no open note passes null to the note manager.
		getDocument().getNoteManager().addNoteDefinition(mCurrentNote);
		mCurrentNote = null;
	}

	public void appendNoteDefinitionLine(String line)
    {
        if (mCurrentNote != null)
        {
            mCurrentNote.addSourceLine(line);
        }
    }

    public Note getCurrentNote()
    {
        return mCurrentNote;
    }

    public DocumentBuilderTableState getTableState() {
		return mTableState;
	}

    boolean isUseUserLanguageInModelDialogs()
    {
        return mConfiguration.isUseUserLanguageInModelDialogs();
    }

    public TableHeaderFooterStack getTableHeaderFooterStack() {
		return mTableHeaderFooterStack;
	}


    protected boolean getAndResetLineBreakInserted()
    {
        final boolean result = mLineBreakInserted;
        mLineBreakInserted = false;
        return result;
    }

    protected void resetLineBreakInserted()
    {
        mLineBreakInserted = false;
    }

	/**
	 * A snapshot of font settings for pushFontState. The defined fonts array is cloned so later
	 * changes to it are not seen on restore.
	 */
	private static class FontInformationState
	{
		private final FontData mCurrentFontData;
		private final FontData[] mDefinedFonts;
		private final int mCurrentFontNr;
		private final int mCurrentLineSpacing;

		FontInformationState(AbstractDocumentBuilderState state)
		{
			mCurrentFontData = state.mCurrentFontData;
			mDefinedFonts = state.mDefinedFonts.clone();
			mCurrentFontNr = state.mCurrentFontNr;
			mCurrentLineSpacing = state.mCurrentLineSpacing;
		}

		void restore(AbstractDocumentBuilderState state)
		{
			state.mCurrentFontData = mCurrentFontData;
			state.mDefinedFonts = mDefinedFonts;
			state.mCurrentFontNr = mCurrentFontNr;
			state.mCurrentLineSpacing = mCurrentLineSpacing;
		}
	}

	/**
	 * A FON command queued until the next paragraph start, with the font valid when it was issued.
	 */
	private static class FontCommandInfo
	{
		private final int mFontNr;
		private final FontData mFont;

		FontCommandInfo(int fontNr, FontData font)
		{
			mFontNr = fontNr;
			mFont = font;
		}

		int getFontNr() {
			return mFontNr;
		}

		FontData getFont() {
			return mFont;
		}
	}

	/**
	 * Each bullet property name is mapped to an empty string. This map is passed when bullet
	 * properties are reset on a new paragraph.
	 */
	static final HashMap BULLET_PROPERTIES = new HashMap();
	static
	{
		for (int i = 0; i < ParagraphProperties.BULLET_PROPERTY_NAMES.length; i++)
		{
			BULLET_PROPERTIES.put(ParagraphProperties.BULLET_PROPERTY_NAMES[i], "");
		}
	}
}
