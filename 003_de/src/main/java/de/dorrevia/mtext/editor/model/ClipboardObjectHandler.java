/*
 * Replays a parsed clipboard object tree into a Document at a moving insertion offset. Each
 * overridden process hook inserts its element at mPosition and advances mPosition by the element
 * count the document returns, so pasted items land one after another. Font definitions collect in
 * mFonts, and later text, variable and paragraph hooks pick fonts from it by index. Table, row and
 * cell start hooks push an increment on mIncStack that the matching end hook pops, so start and
 * end calls must come in pairs. A WITH command opens a data-provider scope that is closed by a
 * later end command or table end, and mNeedModelRefresh records inserted models or unresolved
 * data-node references.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.EditorComponentResource;
import de.dorrevia.mtext.editor.ui.EditorInsertionPointValueResolver;
import de.dorrevia.mtext.editor.ui.IErrorDialogProvider;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class ClipboardObjectHandler extends AbstractClipboardObjectHandler {

	/**
	 * May be null; every use checks for null first, so without it errors are simply not shown.
	 */
	private final IErrorDialogProvider mDialogProvider;
	private final Document mDocument;
	/**
	 * Passed to almost every document mutation to decide whether an undo record is created.
	 */
	private final boolean mUndoable;

	/**
	 * When true, processModel refuses a model that the document already lists as a singleton at
	 * the paste position.
	 */
	private final boolean mCheckSingletons;
	/**
	 * In strict mode, a reference to a data provider missing at the paste position also sets
	 * mNeedModelRefresh.
	 */
	private final boolean mDataNodeReferenceStrictMode;
	/**
	 * Current insertion offset; hooks advance it by the length each insert call returns.
	 */
	private int mPosition;
	/**
	 * Holds Integer increments pushed by table, row and cell start hooks and added to mPosition
	 * when the matching end hook pops them.
	 */
	Stack mIncStack = new Stack();
	private FontData mCurrentFont;
	private final FontManager mFontManager;
	/**
	 * FontData in the order processFontDefinition received them; fontIdx arguments index into this
	 * list.
	 */
	private final ArrayList mFonts = new ArrayList();
	private boolean mNeedModelRefresh;
	private final IResourceProvider mResourceProvider;
	/**
	 * The three fields below hold the last successfully parsed WITH scope until it is closed.
	 */
	private VariableName mLastWithExpression;
	private VariableName mLastProviderName;
	private VariableName mLastAsVariable;
	/**
	 * Set after a WITH command is inserted, so processTableEnd knows a closing WITH is still
	 * pending.
	 */
	private boolean mInsertEndCommand;

	public ClipboardObjectHandler(IErrorDialogProvider dialogProvider, FontManager fontManager, IResourceProvider resourceProvider, Document document,
			BarcodeEngine barcodeEngine, int position, boolean checkSingletons, boolean dataNodeReferenceStrictMode, boolean undoable) {

		super(barcodeEngine);
		mDialogProvider = dialogProvider;
		mFontManager = fontManager;
		mResourceProvider = resourceProvider;
		mDocument = document;
		mPosition = position;
		mCheckSingletons = checkSingletons;
		mDataNodeReferenceStrictMode = dataNodeReferenceStrictMode;
		mUndoable = undoable;
		// The starting font comes from the text at the paste position; when there is none, the
		// document default is used.
		FontInformation font = document.getFontAt(position);
		if (font == null) {
			mCurrentFont = mDocument.getDefaultFont();
		} else {
			mCurrentFont = mFontManager.getFont(font).getModifiedDefault();
		}
	}

	@Override
	protected void processFontDefinition(ClipboardObject object, FontInformation font) {
		mFonts.add(mFontManager.getFont(font));
	}

	@Override
	protected void processBitmapImage(ClipboardObject object, ImagePropertyMap properties, ImageData imageData) {

		// Only bitmap data is checked for a backing resource; vector data and other image kinds
		// are inserted directly.
		if (imageData instanceof BitmapImageData) {
			BitmapImageData bitmap = (BitmapImageData) imageData;
			// The document's resolver provider is attached before checkExists runs.
			bitmap.setResolverProvider(mDocument.getBitmapImageResolverProvider());
			try {
				bitmap.checkExists();
			} catch (MTextFormatException e) {
				// A missing resource shows a localized error if a dialog provider exists, and the
				// image is dropped without advancing mPosition.
				if (mDialogProvider != null) {
					SwingLocalizator localizator = SwingLocalizator.getLocalizator(EditorComponentResource.class.getName());
					mDialogProvider.errorMessage(localizator.getString("CANNOT_PASTE_MISSING_RESOURCE"), null);
				}
				return;
			}
		}
		mPosition += mDocument.insertImage(mPosition, imageData, properties, mUndoable);
	}

	@Override
	protected void processInlineImage(InlineImageProperties properties) {

		PropertyValue<String> url = properties.get(InlineImageProperties.URL);
		// An absent URL property is passed on as an empty string instead of null.
		ImageData imageData = BitmapImageData.createFromURIString(url == null ? "" : url.getValue(), mDocument);
		if (imageData instanceof BitmapImageData) {
			BitmapImageData bitmap = (BitmapImageData) imageData;
			bitmap.setResolverProvider(mDocument.getBitmapImageResolverProvider());
			try {
				bitmap.checkExists();
			} catch (MTextFormatException e) {
				if (mDialogProvider != null) {
					SwingLocalizator localizator = SwingLocalizator.getLocalizator(EditorComponentResource.class.getName());
					mDialogProvider.errorMessage(localizator.getString("CANNOT_PASTE_MISSING_RESOURCE"), null);
				}
				return;
			}
		}
		mPosition += mDocument.insertInlineImage(mPosition, mCurrentFont, properties, imageData, mUndoable);
	}

	@Override
	protected String resolveVariables(MTextCommand command, String line) throws InvalidVariableNameException, InvalidCommandVariableException,
			FieldEvaluationException {
		// Resolves against the document's current variable values and data providers, with the
		// document length as the evaluation position and every variable resolved.
		return EditSet.resolveVariables(mDocument.getVariableValues(), mDocument.getDataProviderManager(), command, line, mDocument.getLength(),
				EditSet.ResolveVariableOption.RESOLVE_ALL, null);
	}

	@Override
	protected void processVectorImage(ClipboardObject object, ImagePropertyMap properties, VectorImageData data) {
		mPosition += mDocument.insertImage(mPosition, data, properties, mUndoable);
	}

	@Override
	protected void processCommand(ClipboardObject object, String line) {
		// A null line is ignored; ids not listed in the switch insert nothing.
		if (line != null) {
			int cmd = MTextCommand.getCommandId(line);
			switch (cmd) {
			// All ids in this group become arithmetic commands built by parseAbstractSet from the
			// line.
			case 2:
			case 3:
			case 18:
			case 19:
			case 22:
			case 31:
			case 48:
			case 52:
			case 53:
			case 60:
			case 94:
			case 95:
			case 98:
			case 100:
			case 103:
			case 108:
			case 113:
				parseAbstractSet(line, MTextCommand.getCommand(cmd));
				break;
			case 9:
				// The box expression is everything after the first five characters; a
				// seven-character line keeps its last two, and a line of five or fewer gives an
				// empty expression.
				String expression = line.length() > 5 ? line.substring(5) : "";
				mPosition += mDocument.insertBoxCommand(mPosition, mCurrentFont, null, null, expression, mUndoable);
				break;
			case 25:
				// Closes an open WITH scope with a closing WITH command, then clears the scope so
				// processTableEnd does not close it a second time.
				if (mLastProviderName != null && mLastAsVariable != null) {
					insertWithCommand(null);
				}
				mLastProviderName = null;
				mLastAsVariable = null;
				mInsertEndCommand = false;
				break;

			case 133:
				StringBuilder provider = new StringBuilder();
				StringBuilder loop = new StringBuilder();

				// Splits the line into the provider path and the loop variable, then asks the data
				// provider manager to parse the path at the current position.
				parseWith(line, provider, loop);
				VariableName with = VariableName.newDataProviderName(provider.toString());
				DataProviderManager.ParseResult parseResult = mDocument.getDataProviderManager().parse(mPosition, with.toString(), mDocument.getCommands(),
						mDocument.getPartAtPosition(mPosition));
				// Scope state is stored and the WITH inserted only when the parse succeeds;
				// otherwise the command is dropped.
				if (parseResult != null) {
					mLastWithExpression = with;
					// The provider name is the text before the first dot of the provider path,
					// e.g. "$order.items" gives "$order".
					mLastProviderName = VariableName.newDataProviderName(provider.toString().substring(0, provider.indexOf(".")));
					mLastAsVariable = VariableName.newDataProviderName(loop.toString());
					insertWithCommand(parseResult);
					mInsertEndCommand = true;
				}
				break;

			}
		}
	}

	/**
	 * Inserts a WITH command at mPosition; a null parseResult yields a command carrying only
	 * provider name and loop variable, which is how scopes are closed.
	 */
	public void insertWithCommand(DataProviderManager.ParseResult parseResult) {
		boolean paragraphInserted = false;
		// The command has to sit in a paragraph, so a paragraph break is inserted first when the
		// part at mPosition is not a Paragraph.
		if (!(mDocument.getPartAtPosition(mPosition) instanceof Paragraph)) {
			mPosition += mDocument.insertParagraphBreak(mPosition, true);
			paragraphInserted = true;
		}
		if (parseResult == null) {
			mPosition += mDocument.insertWithCommand(mPosition, mCurrentFont, null, null, null, mLastProviderName, mLastAsVariable, null, true);
		} else {
			mPosition += mDocument.insertWithCommand(mPosition, mCurrentFont, parseResult.getParent(), parseResult.getProvider(), mLastWithExpression,
					mLastProviderName, mLastAsVariable, null, true);
		}
		// When a break was added, the position moves one further so following content comes after
		// the inserted command.
		if (paragraphInserted) {
			mPosition++;
		}
	}

	private void parseWith(String originalLine, StringBuilder provider, StringBuilder loop) {

		CommandParameterParser paramParser = new CommandParameterParser();
		// Parameter parsing starts one character past ".WITH", i.e. at offset 6 of the line.
		paramParser.reset(MTextCommand.WITH, originalLine, originalLine, ".WITH".length() + 1);
		provider.append(parseProviderName(MTextCommand.WITH, paramParser));
		String as = paramParser.nextParam(false);
		// A non-empty second parameter is taken as the AS keyword and the loop variable is read
		// after it; with no AS part the loop variable is "$current".
		if (as.length() > 0) {
			"AS".equalsIgnoreCase(as);
			loop.append(parseProviderName(MTextCommand.WITH, paramParser));
		} else {
			loop.append("$current");
		}
	}

	/**
	 * Returns "" when the next character is not '$', when the closing bracket is missing, or when
	 * only a single character was read.
	 */
	private String parseProviderName(MTextCommand command, CommandParameterParser paramParser) throws MTextFormatException {

		if (paramParser.nextChar() != '$') {
			return "";
		}
		String result;
		try {
			result = paramParser.nextDataProvider();
		} catch (CommandParameterParser.MissingRightBracketException e) {
			return "";
		}
		if (result.length() == 1) {
			return "";
		}
		// A '*' after the first character marks embedded variables; the part after '$' is resolved
		// and '$' put back in front.
		if (result.indexOf('*') > 0) {
			result = "$" + resolveVariables(command, result.substring(1));
		}
		return result;
	}

	private void parseAbstractSet(String line, MTextCommand command) {
		StringBuilder name = new StringBuilder();
		StringBuilder index = new StringBuilder();
		int pos = 0;
		try {
			// Reads target name and index starting at offset 5 and returns the offset where the
			// expression begins.
			pos = EditSet.extractTargetVariable(line, 5, name, index);
		} catch (InvalidVariableNameException e) {
			// On a bad name the error is only logged; pos stays 0, so the whole line becomes the
			// expression and the name is whatever was collected so far.
			Debug.message("Error parsing " + line, 2);
		}
		// If the line ends at or before pos, the expression is empty.
		mPosition += mDocument.insertArithmeticCommand(mPosition, mCurrentFont, command, VariableName.newVariableName(name.toString(), index.toString()),
				line.length() > pos ? line.substring(pos) : "", null, mUndoable);

	}

	@Override
	protected void processVariable(ClipboardObject object, int fontIdx, VariableName v, String predefinedValue) {
		// Switches font before the variable so it takes the font given with it.
		updateFont(fontIdx);
		if (v != null) {
			// For a data-provider reference only the part before the first dot is looked up, e.g.
			// "a.b" is looked up as "a".
			if (v.isDataProviderName()) {
				String name = v.getName();
				int idx = name.indexOf('.');
				if (idx > -1) {
					name = name.substring(0, idx);
				}
				DataProvider dataProvider = mDocument.getDataProviderManager().getDataProvider(mPosition, name, mDocument.getVariableValues(),
						mDocument.getPartAtPosition(mPosition));
				// A provider unknown at this position is reported via addNoDataVariable and the
				// reference is pasted as plain text of its name.
				if (dataProvider == null) {
					addNoDataVariable(v.getName());
					if (mDataNodeReferenceStrictMode) {
						mNeedModelRefresh = true;
					}
					mPosition += mDocument.insertString(mPosition, v.getName(), mCurrentFont, mUndoable);
					return;
				}
			}
			mPosition += mDocument.insertVariable(mPosition, v, mCurrentFont, mUndoable, predefinedValue);
		}
	}

	/**
	 * A negative or out-of-range index keeps the current font instead of failing.
	 */
	public void updateFont(int fontIdx) {
		if (fontIdx > -1 && fontIdx < mFonts.size()) {
			mCurrentFont = (FontData) mFonts.get(fontIdx);
		}
	}

	@Override
	protected void processSectionEnd(ClipboardObject object, PropertyValues properties) {
		int current = mPosition;
		// Unlike other hooks, mPosition is set to the start offset of the part returned by
		// insertDocumentSection rather than advanced by a length.
		mPosition = mDocument.insertDocumentSection(mPosition, mUndoable).getStartOffset();
		// Properties are applied at the offset where the section ended, not at the new position.
		mDocument.setSectionProperties(current, current, properties, mUndoable);
	}

	@Override
	protected void processParagraphEnd(ClipboardObject object, String styleName, ParagraphAlign align, int bulletFontIdx, int parFontIndex,
			HashMap<String, Object> props, ParagraphIndents tabs) {
		// Paragraph properties are applied at the offset before the break, i.e. to the paragraph
		// that just ended.
		int current = mPosition;
		mPosition += mDocument.insertParagraphBreak(mPosition, mUndoable);
		// A negative index means no bullet font.
		FontData bulletFont = bulletFontIdx > -1 ? (FontData) mFonts.get(bulletFontIdx) : null;
		if (bulletFont != null) {
			props.put("BULLET_FONT", bulletFont);
		}
		FontData parFont = parFontIndex > -1 && parFontIndex < mFonts.size() ? (FontData) mFonts.get(parFontIndex) : null;
		if (parFont != null) {
			props.put("DEFAULT_FONT", parFont);
		}

		AbstractDocumentPart currentPart = mDocument.getPartAtPosition(current);
		if (currentPart instanceof Paragraph) {
			Paragraph currentParagraph = (Paragraph) currentPart;
			// A model-aligned paragraph keeps the style and alignment its model gave it; only
			// other paragraphs get the pasted style and alignment.
			boolean fromModel = currentParagraph.getModelAligned();
			HashMap resetProps = new HashMap();
			prepareProperties(props, resetProps, currentParagraph, fromModel);

			if (!fromModel) {
				ParagraphStyle style = null;
				if (styleName != null) {
					style = mDocument.getStyle(styleName);
					if (style != null) {
						// An alignment equal to the style's is dropped so the paragraph inherits
						// it from the style.
						if (align != null && align.equals(style.getAlign())) {
							align = null;
						}
						// Properties whose values equal the style's are removed so only real
						// overrides are stored; they are collected first because removing while
						// iterating the entry set would throw ConcurrentModificationException.
						ArrayList<String> toRemove = new ArrayList<String>();
						for (Map.Entry<String, Object> e : props.entrySet()) {
							String prop = e.getKey();
							Object value = e.getValue();
							if (value != null && value.equals(style.getPropertyValue(prop))) {
								toRemove.add(prop);
							}
						}
						for (String prop : toRemove) {
							props.remove(prop);
						}
					}
				}
				// Called even when style is null, which happens with no style name or an unknown
				// one.
				mDocument.setStyleAt(current, current, style, true, null, null, mUndoable);
				if (!fromModel) {
					if (align != null) {
						mDocument.setAlignment(current, current, align, mUndoable);
					}
				}
			}
			// Reset runs before set: listed properties missing from the clipboard go back to
			// defaults, then the clipboard values are applied.
			mDocument.resetParagraphProperties(current, current, true, resetProps, null, mUndoable);
			mDocument.setParagraphProperties(current, current, props, mUndoable);
			if (tabs != null) {
				mDocument.setIndentAt(current, current, tabs, mUndoable);
			}
		}
	}

	/**
	 * Fills resetProps with defaults for listed properties absent from setProps, then strips
	 * anything the paragraph's model controls from both maps.
	 */
	private void prepareProperties(HashMap setProps, HashMap resetProps, Paragraph paragraph, boolean fromModel) {

		addResetProperty(setProps, resetProps, "BULLET_TYPE");
		addResetProperty(setProps, resetProps, "BULLET_FONT");
		addResetProperty(setProps, resetProps, "BULLET_CHAR");
		addResetProperty(setProps, resetProps, "BULLET_PREFIX");
		addResetProperty(setProps, resetProps, "BULLET_POSTFIX");
		addResetProperty(setProps, resetProps, "BULLET_NUMBER_VALUE");
		addResetProperty(setProps, resetProps, "BULLET_LEVEL");
		addResetProperty(setProps, resetProps, "LOCALE");
		addResetProperty(setProps, resetProps, "BOX_START");
		addResetProperty(setProps, resetProps, "BOX_END");
		addResetProperty(setProps, resetProps, "TOP_LINE_DISTANCE");
		addResetProperty(setProps, resetProps, "BIND_LINES");
		addResetProperty(setProps, resetProps, "BIND_WITH_NEXT");
		addResetProperty(setProps, resetProps, "SPACE_BEFORE");
		addResetProperty(setProps, resetProps, "SPACE_AFTER");
		addResetProperty(setProps, resetProps, "BREAK_AFTER");

		// Model-aligned paragraphs keep their indents, so pasted indents are dropped.
		if (fromModel) {
			setProps.remove("INDENT_LEFT");
			setProps.remove("INDENT_RIGHT");
			setProps.remove("INDENT_FIRST");
		}

		// Keys set by the model are removed from both maps, so the paste neither resets nor
		// overwrites them.
		HashMap setFromModel = paragraph.getPropertiesSetFromModel();
		if (setFromModel != null) {
			Iterator it = setFromModel.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				resetProps.remove(key);
				setProps.remove(key);
			}
		}
	}

	/**
	 * Adds name to resetProps with its default only when the pasted properties do not set it.
	 */
	private void addResetProperty(HashMap setProps, HashMap resetProps, String name) {
		if (!setProps.containsKey(name)) {
			resetProps.put(name, ParagraphPropertiesMap.getDefaultValue(name));
		}
	}

	@Override
	protected boolean processModel(ClipboardObject object, String modelLine, boolean emptyParagraph, boolean modelAligned) {

		// Returns false when the model name cannot be resolved or the provider fails; a model
		// rejected by rules or singletons still returns true and inserts nothing.
		try {
			String reference = KernelConstants.getModelName(modelLine);
			DocumentName modelName = mResourceProvider.resolveResourceName(mDocument.getBase(), DocumentName.fromPath(reference), ResourceType.MODEL);
			if (modelName == null) {
				return false;
			}
			mResourceProvider.loadModel(mDocument.getBase(), modelName);

			boolean insertionAllowed = true;
			// Insertion point rules are loaded for the current user's roles and locale, and they
			// restrict models only when model filtering is set.
			InsertionPointRange ip = mDocument.getInsertionPointAt(mPosition);
			if (ip != null) {
				InsertionPointRules rules = ip.getRules();
				ExtendedDocumentUserInformation user = mDocument.getUserProvider().getCurrent();
				rules.loadFilter(mDocument.getBase(), mResourceProvider, user.getUserRoles(), mDocument.getLocale(), new EditorInsertionPointValueResolver(
						mDocument.getVariableValues(), ip.getX(), mDocument.getDataProviderManager()));
				if (rules.isModelFilteringSet()) {
					insertionAllowed = rules.contains(modelName.getName(), modelName.getName(), modelName.getFullName());
				}
			}
			if (mCheckSingletons) {
				HashSet<DocumentName> singletons = mDocument.getSingletons(mPosition);
				if (singletons.contains(modelName)) {
					insertionAllowed = false;
				}
			}
			if (insertionAllowed) {
				Paragraph currentParagraph = null;
				// When the paste position is the start of a paragraph not yet model-aligned, the
				// paragraph is marked aligned, with an undo record flipping MODEL_ALIGNED from
				// false to true over the paragraph minus its last character.
				if (modelAligned) {
					AbstractDocumentPart currentPart = mDocument.getPartAtPosition(mPosition);
					if (currentPart instanceof Paragraph) {
						currentParagraph = (Paragraph) currentPart;
						if (currentParagraph.getStartOffset() == mPosition && !currentParagraph.isModelAligned()) {
							if (mUndoable) {
								HashMap reset = new HashMap();
								reset.put("MODEL_ALIGNED", Boolean.FALSE);
								HashMap set = new HashMap();
								set.put("MODEL_ALIGNED", Boolean.TRUE);
								UndoSetParagraphProperties undo = new UndoSetParagraphProperties(false, mPosition, currentParagraph.getEndOffset() - 1,
										reset, set, null, null);
								mDocument.getUndoManager().addUndo(undo);
							}
							currentParagraph.setModelAligned(true);
						}
					}
				}

				// The model is inserted with its bare reference and with the reference plus the
				// parameters taken from the line.
				mPosition += mDocument.insertModel(mPosition, mCurrentFont.getModifiedDefault(), reference,
						reference + KernelConstants.getModelParameters(modelLine), mUndoable);
				// A paragraph start marker carrying the paragraph's alignment and style goes at
				// mPosition - 1, in front of the last inserted element.
				if (modelAligned && currentParagraph != null) {
					ParagraphStartMarker psm = new ParagraphStartMarker(mCurrentFont.getModifiedDefault(), currentParagraph.getAlign(),
							currentParagraph.getStyle(false), null, null);
					mPosition += mDocument.insertParagraphStartMarker(mPosition - 1, psm, mUndoable);
				}
				mNeedModelRefresh = true;
			}

		} catch (InvalidFolderNameException e) {
			return false;
		} catch (ProviderException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void processHyphenationHint(ClipboardObject object) {
		mPosition += mDocument.insertHyphenationMark(mPosition, mCurrentFont, HyphenationMarkType.HYPHENATION_HINT, mUndoable);
	}

	@Override
	protected void processHyphenationForbid(ClipboardObject object) {
		mPosition += mDocument.insertHyphenationMark(mPosition, mCurrentFont, HyphenationMarkType.HYPHENATION_HINT, mUndoable);
	}

	@Override
	protected void processNoteReference(ClipboardObject object, String noteId) {
		// Note references use a modified style of the current font rather than the font itself.
		mPosition += mDocument.insertNoteReference(mPosition, mCurrentFont.getModifiedStyle(64, 0), noteId, mUndoable);
	}

	@Override
	protected void processLetterSequence(ClipboardObject object, int fontIdx, String text) {
		updateFont(fontIdx);
		// Text in a hyperlink font is bracketed by an opening hyperlink element with the link and
		// a closing one with null.
		String hyperlink = mCurrentFont.getHyperlink();
		if (hyperlink != null) {
			mPosition += mDocument.insertHyperlink(mPosition, mCurrentFont, hyperlink, mUndoable);
		}
		mPosition += mDocument.insertString(mPosition, text, mCurrentFont, mUndoable);

		if (hyperlink != null) {
			mPosition += mDocument.insertHyperlink(mPosition, mCurrentFont, null, mUndoable);
		}
	}

	@Override
	protected void processSpecialCharacter(ClipboardObject object, int fontIdx, char character) {
		updateFont(fontIdx);
		mPosition += mDocument.insertSpecialChar(mPosition, character, mCurrentFont, mUndoable);
	}

	int getPosition() {
		return mPosition;
	}

	/**
	 * Each push must be matched by one popIncPosition at the corresponding end hook.
	 */
	void pushIncrement(int inc) {
		mIncStack.push(inc);
	}

	void popIncPosition() {
		// Popping an empty stack throws EmptyStackException, so an end hook without its start hook
		// fails here.
		mPosition += ((Integer) mIncStack.pop()).intValue();
	}

	int peekIncrement() {
		return ((Integer) mIncStack.peek()).intValue();
	}

	boolean isNeedModelRefresh() {
		return mNeedModelRefresh;
	}

	@Override
	protected void processPageBreak(ClipboardObject object) {
		// If the previous element is a newline ending a paragraph that already has a break-after
		// other than NONE, no forced page break is inserted.
		Element e = mDocument.getElementAt(mPosition - 1);
		if (e instanceof Letter) {
			if (e.getCharacter() == '\n') {
				AbstractDocumentPart currentPart = mDocument.getPartAtPosition(mPosition - 1);
				if (currentPart instanceof Paragraph) {
					Paragraph currentParagraph = (Paragraph) currentPart;
					BreakType breakType = currentParagraph.getBreakAfter();
					if (breakType != null && !BreakType.NONE.equals(breakType)) {
						return;
					}
				}
			}
		}
		mPosition += mDocument.insertPageBreak(mPosition, mUndoable, BreakType.PAGE_BREAK_FORCED);
	}

	@Override
	protected MGrafDocumentReader getMGrafDocumentReader() {
		// The reader uses the document's local command encoding and no second argument.
		return new MGrafDocumentReader(mFontManager, null, mDocument.getCommands().getLocalEncoding());
	}

	/**
	 * A null name array gives an empty array; each entry holds whatever getStyle returns for that
	 * name.
	 */
	protected ParagraphStyle[] getParagraphStyles(String[] columnStyleNames) {
		if (columnStyleNames == null) {
			return new ParagraphStyle[0];
		}
		ParagraphStyle[] styles = new ParagraphStyle[columnStyleNames.length];
		for (int i = 0; i < columnStyleNames.length; i++) {
			String styleName = columnStyleNames[i];
			styles[i] = mDocument.getStyle(styleName);
		}
		return styles;
	}

	@Override
	protected boolean processTableStart(ClipboardObject object, int cols, int[] columnWidths, Color[] columnColors, String[] columnStyleNames) {
		// Pasting into an existing table overwrites its cells and returns false; elsewhere a new
		// table is built and true is returned.
		Table table = mDocument.getTableAtPosition(mPosition);
		if (table != null) {
			processTableStartInside(table, object, cols, columnWidths, columnColors, columnStyleNames);
			return false;
		} else {
			processTableStartOutside(object, cols, columnWidths, columnColors, columnStyleNames);
			return true;
		}
	}

	protected void processTableStartOutside(ClipboardObject object, int cols, int[] columnWidths, Color[] columnColors, String[] columnStyleNames) {
		// The left inset starts from the document default and is replaced by each enclosing
		// section while walking up the parents, so the outermost DocumentSection wins.
		Integer leftInsetProp = (Integer) mDocument.getPropertyValue(DocumentProperty.DEFAULT_LEFT_INSET, null);
		int leftInset = 0;
		if (leftInsetProp != null) {
			leftInset = leftInsetProp;
		}
		for (AbstractDocumentPart part = mDocument.getPartAtPosition(mPosition); part != null; part = part.getParent()) {
			if (part instanceof DocumentSection) {
				leftInset = ((DocumentSection) part).getLeftInset();
			}
		}

		AbstractDocumentPart.InsertTableResult insertResult = mDocument.insertTableEx(mPosition, true, mCurrentFont, leftInset, 0, 0, 0, 0, null, mUndoable,
				false);
		int inc = 0;
		if (insertResult != null) {
			Table table = insertResult.getTable();
			table.setColumnColors(columnColors, false);
			table.setColumnParagraphStyles(getParagraphStyles(columnStyleNames), false);
			// The whole table length is pushed at the end so processTableEnd can jump past the
			// table.
			inc = table.getLength();
			Object value;

			int count = object.getAttributeCount();
			for (int i = 0; i < count; i++) {
				ClipboardObject.Attribute a = object.getAttribute(i);
				String attrName = a.getName();
				value = a.getValue();
				// Attributes are dispatched on the first character of their name only; unknown
				// characters are ignored.
				switch (attrName.charAt(0)) {
				case 'b':
					table.setSpaceBefore(getIntegerValue(value), mUndoable);
					break;
				case 'a':
					table.setSpaceAfter(getIntegerValue(value), mUndoable);
					break;
				case 'k':
					table.setBindLines(getBooleanValue(value), mUndoable);
					break;
				case 'n':
					table.setBindWithNext(getBooleanValue(value), mUndoable);
					break;
				case 'p':
					table.setBindWithPrevious(getBooleanValue(value), mUndoable);
					break;
				case 'l':
					table.setOuterLeft(getIntegerValue(value), mUndoable);
					break;
				case 's':
					table.setParagraphStyle(mDocument.getStyle((String) value), mUndoable);
					break;
				case 'e':
					table.setRole(ElementRoleType.fromString((String) value), mUndoable);
					break;
				case 'v':
					// The value is upper-cased to match a VerticalAlignment constant name; other
					// text throws IllegalArgumentException.
					table.setVAlign(VerticalAlignment.valueOf(((String) value).toUpperCase()), mUndoable);
					break;
				case 'r': // Background (rgb)
					// A background value that gives no color falls back to the table's current
					// background.
					Color background = getColorValue(value, table.getBackgroundColor());
					table.setBackgroundColor(background, mUndoable);
				}
			}
			// mPosition moves only past elements inserted before the table, so it points into the
			// new table for the columns.
			mPosition += insertResult.getElementsInsertedBefore();
		}
		// columnWidths must hold at least cols entries, otherwise this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < cols; i++) {
			mPosition += mDocument.insertTableColumn(mPosition, mCurrentFont, true, columnWidths[i], mUndoable);
		}
		pushIncrement(inc);
	}

	protected void processTableStartInside(Table table, ClipboardObject object, int cols, int[] columnWidths, Color[] columnColors, String[] columnStyleNames) {

		try {
			// Pasted rows overwrite cells from the cell at mPosition rightwards and downwards.
			int rows = object.getChildCount();

			TableCell destinationCell = mDocument.getTableCellAtPosition(mPosition);
			int destinationRow = table.getRowIndex(destinationCell.getRow());
			int destinationCellColIndex = destinationCell.getColumn();

			int insertionStart = mPosition;
			int insertionEnd = mPosition;
			for (int i = 0; i < rows; i++) {
				ClipboardObject child = object.getChild(i);
				String childName = child.getName();
				// Children named ht, ls, ps and cc are skipped; rt children are rows, anything
				// else is replayed directly and extends the inserted range.
				if (!"ht".equals(childName) && !"ls".equals(childName) && !"ps".equals(childName) && !"cc".equals(childName)) {
					if ("rt".equals(childName)) {

						// A new row is appended when pasted rows run past the table's last row.
						if (destinationRow >= table.getRowCount()) {
							mDocument.insertTableRow(mPosition, destinationCell.getFont(), false, null, true);
						}
						TableRow currentRow = table.getRow(destinationRow);
						int destinationCol = destinationCellColIndex;
						for (int j = 0; j < child.getChildCount() && destinationCol < currentRow.getCellCount(); j++, destinationCol++) {
							TableCell currentCell = currentRow.getCell(destinationCol);

							// Zero-width cells are skipped; reaching the end of the row stops this
							// pasted row.
							while (currentCell.getOuterWidth() == 0) {
								destinationCol++;
								if (destinationCol >= currentRow.getCellCount()) {
									currentCell = null;
									break;
								}
								currentCell = currentRow.getCell(destinationCol);
							}
							if (currentCell == null) {
								break;
							}

							ClipboardObject clipboardCell = child.getChild(j);

							// Only clipboard cells with content replace a destination cell; empty
							// ones leave it unchanged.
							if (hasContent(clipboardCell)) {
								for (int l = 0; l < clipboardCell.getAttributeCount(); l++) {
									ClipboardObject.Attribute a = clipboardCell.getAttribute(l);
									if ("c".equals(a.getName())) {
										Color background = getColorValue(a.getValue(), null);
										currentCell.setBackgroundColor(background, mUndoable);
									}
								}
								int startOfs = currentCell.getStartOffset();
								if (currentCell.getChildCount() > 0) {
									AbstractDocumentElement lastParagraph = (AbstractDocumentElement) currentCell.getChild(currentCell.getChildCount() - 1);
									int endOfs = lastParagraph.getEndOffset() - 1;
									// Old cell content is deleted except the range just inserted
									// by non-row children, e.g. cell 100 to 120 with inserted 95
									// to 105 makes startOfs 105 and deletes 15 elements.
									if (insertionStart == insertionEnd || insertionEnd < startOfs) {
										mDocument.delete(false, startOfs, endOfs - startOfs, true);
									} else {
										if (insertionStart <= startOfs && insertionEnd > startOfs) {
											startOfs = insertionEnd;
											if (endOfs > startOfs) {
												mDocument.delete(false, startOfs, endOfs - startOfs, true);
											}
										} else if (insertionStart >= startOfs && insertionStart < endOfs && insertionEnd >= endOfs) {
											mDocument.delete(false, startOfs, insertionStart - startOfs, true);
											startOfs = startOfs + insertionEnd - insertionStart;
										} else if (insertionStart > startOfs && insertionEnd < endOfs) {
											mDocument.delete(false, insertionEnd, endOfs - insertionEnd, true);
											mDocument.delete(false, startOfs, insertionStart - startOfs, true);
											startOfs = startOfs + insertionEnd - insertionStart;
										} else {
											mDocument.delete(false, startOfs, endOfs - startOfs, true);
										}
									}
								}
								// Cell children are replayed from the start of what remains in the
								// cell.
								mPosition = startOfs;
								int contents = clipboardCell.getChildCount();
								for (int k = 0; k < contents; k++) {
									handleObject(clipboardCell.getChild(k));
								}
								// The trailing paragraph left after replaying the cell is removed.
								fixLastParagraphInsideCell(currentCell);
							}
						}

						// The inserted range restarts empty at the current position for the next
						// row.
						destinationRow++;
						insertionStart = mPosition;
						insertionEnd = mPosition;
					} else {
						handleObject(child);
						insertionEnd = mPosition;
					}
				}
			}
		} finally {
			// Pushes 0 even on failure, so processTableEnd's pop always has an entry and leaves
			// mPosition as the overwrite left it.
			pushIncrement(0);
		}
	}

	@Override
	protected void processTableEnd(ClipboardObject object) {
		// A WITH scope still open when the table ends is closed here.
		if (mInsertEndCommand) {
			insertWithCommand(null);
			mLastProviderName = null;
			mLastAsVariable = null;
			mInsertEndCommand = false;
		}
		setLoadedForParInTable();
		popIncPosition();
	}

	private void setLoadedForParInTable() {
		// Marks every direct Paragraph child of the table as loaded, but only when mPosition is in
		// a paragraph whose parent is a Table.
		AbstractDocumentPart abstractDocumentPart = mDocument.getPartAtPosition(mPosition);
		if (abstractDocumentPart != null && abstractDocumentPart instanceof Paragraph && abstractDocumentPart.getParent() instanceof Table) {
			Table table = (Table) abstractDocumentPart.getParent();
			for (Object object : table.getChildren()) {
				if (object instanceof Paragraph) {
					((Paragraph) object).setLoaded(true);
				}
			}
		}
	}

	@Override
	protected void processTableRowStart(ClipboardObject object) {
		Object value;
		Color background = null;
		int count = object.getAttributeCount();
		boolean bindNext = false;
		boolean bindPrev = false;
		String paragraphStyle = null;
		for (int i = 0; i < count; i++) {
			ClipboardObject.Attribute a = object.getAttribute(i);
			String attrName = a.getName();
			value = a.getValue();
			switch (attrName.charAt(0)) {
			case 'c':
				background = getColorValue(value, background);
				break;
			case 'n':
				bindNext = getBooleanValue(value);
				break;
			case 'p':
				bindPrev = getBooleanValue(value);
				break;
			case 's':
				paragraphStyle = (String) value;
				break;
			}
		}
		// Row attributes c, n, p and s give background, bind-with-next, bind-with-previous and
		// style.
		int inc = mDocument.insertTableRow(mPosition, mCurrentFont, false, null, mUndoable, false, background, false, false, bindNext, bindPrev,
				paragraphStyle);
		// Only an increment above 1 moves the position now; the row end then moves one further
		// through the pushed 1.
		if (inc > 1) {
			mPosition += inc;
		}
		pushIncrement(1);
	}

	@Override
	protected void processTableRowEnd(ClipboardObject object) {
		popIncPosition();
	}

	@Override
	protected void processTableCellStart(ClipboardObject object) {
		int cellWidth = 0;
		Object value;
		int count = object.getAttributeCount();
		Color background = null;
		String paragraphStyle = null;
		for (int i = 0; i < count; i++) {
			ClipboardObject.Attribute a = object.getAttribute(i);
			String attrName = a.getName();
			value = a.getValue();
			switch (attrName.charAt(0)) {
			case 'w': // Width of cell
				// Cell width is read as twips; a missing w attribute gives width 0.
				cellWidth = getTwipsValue(value);
				break;
			case 'c': // Background of cell
				background = getColorValue(value, background);
				break;
			case 's': // Paragraph Style
				paragraphStyle = (String) value;
				break;
			}
		}
		InsertCellProperties props = new InsertCellProperties(mCurrentFont, TableBorderStyle.SIMPLE_BORDERS);
		props.setCellColor(background);
		props.setCellParStyle(paragraphStyle);
		TableCell newCell = mDocument.insertTableCell(mPosition, false, cellWidth, mUndoable, true, props);
		// The new cell's length is pushed so the cell end hook moves past the whole cell.
		pushIncrement(newCell.getLength());
	}

	@Override
	protected void processTableCellEnd(ClipboardObject object) {
		TableCell currentCell = mDocument.getTableCellAtPosition(mPosition);
		fixLastParagraphInsideCell(currentCell);
		popIncPosition();
	}

	private void fixLastParagraphInsideCell(TableCell currentCell) {
		// Only a cell with more than one child loses its last paragraph, and the position is
		// pulled back by that paragraph's length.
		int lastChildIdx = currentCell.getChildCount() - 1;
		if (lastChildIdx > 0) {
			Paragraph par = (Paragraph) currentCell.getChild(lastChildIdx);
			mPosition -= par.getLength();
			if (mUndoable) {
				UndoManager um = mDocument.getUndoManager();
				// The undo record places a paragraph break one before the removed paragraph's
				// start.
				um.addUndo(new UndoInsertBreak(true, par.getStartOffset() - 1, BreakType.PARAGRAPH_BREAK, false, mCurrentFont, 1));
			}
			currentCell.removeSectionChild(lastChildIdx);
		}
	}

	@Override
	protected void processTableCellBorders(ClipboardObject object, TableCellBorders borders) {
		// A position outside any cell leaves the borders unapplied.
		TableCell cell = mDocument.getTableCellAtPosition(mPosition);
		if (cell != null) {
			cell.setCellBorders(borders, mUndoable);
		}
	}

	@Override
	protected void reportMissingVariables(String names) {
		// Without a dialog provider missing variables go unreported; the dialog names the help
		// page it links to.
		if (mDialogProvider != null) {
			mDialogProvider.errorMessage(UI.getInstance().formatMessage("VARIABLE_MISSING_IN_DOCUMENT", names), "variablemissingindocument.htm");
		}
	}
}
