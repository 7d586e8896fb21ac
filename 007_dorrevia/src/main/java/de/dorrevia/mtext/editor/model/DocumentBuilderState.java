/*
 * Connects the builder's parsing state to one target Document, into which the reader inserts
 * parsed content. Most insert, delete, property and lookup methods hand their arguments to the
 * Document held in mDocument and return its result, usually the number of positions consumed. The
 * builder then advances its current position by that amount. The substantial logic is in section
 * breaks, in moving a pending model end mark into a new section, and in turning section attachment
 * pages into images. It also covers arithmetic commands, where local variables are resolved before
 * insertion, and variable pre-resolution filters that hold back header and page variables. Header,
 * footer, watermark, note and table header/footer instances follow a strict pairing: an insert
 * method pushes state and marks the section protected, and the matching close method pops that
 * state and ends the header load.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implements the document builder state which the builder uses to insert document parts into the document.
 *
 */
public class DocumentBuilderState extends AbstractDocumentBuilderState {

	/**
	 * Template for the English exception text. Its {0} is filled with the rules resource path
	 * through MessageFormat, and the localized counterpart comes from Localizator.
	 */
	private static final String ERROR_READING_INSERTION_POINT_RULES = "Error reading Insertion Point rules {0}.";

	/**
	 * Used when the resource provider reports a ProviderException for the insertion point rules.
	 */
	private static final String INSERTION_POINT_RULES_NOT_FOUND = "Insertion Point rules {0} could not be found.";

	/**
	 * Used when the rules resource name is rejected with an InvalidFolderNameException.
	 */
	private static final String INSERTION_POINT_PATH_INVALID = "Insertion Point rules path {0} is invalid.";

	/**
	 * Target of every delegated call; instances created through newInstance share this same
	 * Document.
	 */
	private final Document mDocument;

	/**
	 * Created on first use by getBarcodeFactory and cached for the lifetime of this state.
	 */
	private AbstractBarcodeFactory mBarcodeFactory;

	/**
	 * Handler captured from the Document at construction, so startVisitorEvents can reinstall it
	 * after stopVisitorEvents has set the Document's handler to null.
	 */
	private IncrementalVisitorHandler mVisitorHandler;
	
	/**
	 * When true, closeWatermarkInstance inserts the watermark image even if it is empty; states
	 * made by newInstance always have it false and therefore drop empty watermarks.
	 */
	private boolean mEditorFormat = true;

	/**
	 * Package-private; the visitor handler is read from the Document here, so a handler installed
	 * on the Document later is not the one restored by startVisitorEvents.
	 */
	DocumentBuilderState(MTextDocumentReaderConfiguration configuration, IResourceProvider provider, Document document,
			boolean editorFormat) {
		super(configuration, provider);
		mDocument = document;
		// Must run after mDocument is assigned, since it reads from it.
		mVisitorHandler = mDocument.getVisitorHandler();
		mEditorFormat = editorFormat;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.AbstractDocumentBuilderState#newInstance(de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration, de.dorrevia.mtext.docstore.provider.IResourceProvider)
	 */
	@Override
	AbstractDocumentBuilderState newInstance (MTextDocumentReaderConfiguration config,
			IResourceProvider provider) {
		// The new state writes into the same Document but never keeps empty watermark images.
		return new DocumentBuilderState(config, provider, mDocument, false);
	}
	
	protected AbstractDocumentPart getPartAtPosition(int pos) {
		return mDocument.getPartAtPosition(pos);
	}
	
	DocumentSection getTopLevelSectionAtPosition(int pos) {
		return mDocument.getSectionAtPosition(pos);
	}

	protected Element getElementAt (int pos) {
		return mDocument.getElementAt(pos);
	}

	protected void panick() {
		mDocument.panick();
	}

	protected int findModelEnd (ModelStartMark ms) {
		return mDocument.findModelEnd(ms);
	}

	protected int getChildCount() {
		return mDocument.getChildCount();
	}

	protected AbstractDocumentSection getSection(int index) {
		return mDocument.getSection(index);
	}

	protected int insertParagraphBreak(int pos) {
		return mDocument.insertParagraphBreak(pos, false);
	}

	protected int insertPageBreak(int pos, boolean fromModel, BreakType pageBreakType) {
		return mDocument.insertPageBreak(pos, false, fromModel, pageBreakType);
	}

	protected void resetParagraphProperties(int from, int to, HashMap properties) {
		mDocument.resetParagraphProperties(from, to, properties, false);
	}

	protected int insertProtectionMark(int position, FontData font, ProtectionMarkType type, AllowedOperation[] allowedOperation) {
		return mDocument.insertProtectionMark(position, font, type, false, allowedOperation);
	}

	/**
	 * A non-null rulesResource opens an insertion point, loading its rules, and a null one inserts
	 * the closing end mark instead.
	 */
	InsertionPoint insertInsertionPoint(int position, FontData font, String rulesResource, String originalLine) {
		if (rulesResource != null) {
			try {
				// Loading the rules can fail in five checked ways; each is rethrown as
				// MTextFormatResourceNotFoundException carrying the English text, the localized
				// text, the cause and the resource name.
				return mDocument.insertInsertionPointStart(position, font, rulesResource, originalLine, isUseUserLanguageInModelDialogs(), false);
			} catch (InvalidFolderNameException e) {
				throw new MTextFormatResourceNotFoundException(MessageFormat.format(INSERTION_POINT_PATH_INVALID, rulesResource), MessageFormat.format(Localizator
						.getMessage("INSERTION_POINT_RULES_INVALID_PATH"), rulesResource), e, rulesResource);
			} catch (ProviderException e) {
				throw new MTextFormatResourceNotFoundException(MessageFormat.format(INSERTION_POINT_RULES_NOT_FOUND, rulesResource), MessageFormat.format(Localizator
						.getMessage("INSERTION_POINT_RULES_NOT_FOUND"), rulesResource), e, rulesResource);
			} catch (ParserConfigurationException e) {
				// Parser configuration, SAX and IO failures all map to the same read-error message
				// pair, so callers cannot tell them apart by message.
				throw new MTextFormatResourceNotFoundException(MessageFormat.format(ERROR_READING_INSERTION_POINT_RULES, rulesResource), MessageFormat.format(Localizator
						.getMessage("INSERTION_POINT_READ_ERROR"), rulesResource), e, rulesResource);
			} catch (SAXException e) {
				throw new MTextFormatResourceNotFoundException(MessageFormat.format(ERROR_READING_INSERTION_POINT_RULES, rulesResource), MessageFormat.format(Localizator
						.getMessage("INSERTION_POINT_READ_ERROR"), rulesResource), e, rulesResource);
			} catch (IOException e) {
				throw new MTextFormatResourceNotFoundException(MessageFormat.format(ERROR_READING_INSERTION_POINT_RULES, rulesResource), MessageFormat.format(Localizator
						.getMessage("INSERTION_POINT_READ_ERROR"), rulesResource), e, rulesResource);
			}
		} else {
			// The end mark needs no rules, so this branch throws nothing.
			return mDocument.insertInsertionPointEnd(position, font, false);
		}
	}

	protected int insertMleMark(int position, FontData font, ProtectionMarkType type) {
		return mDocument.insertMleMark(position, font, type);
	}

	protected int insertHyphenationMark(int position, FontData font, HyphenationMarkType type) {
		return mDocument.insertHyphenationMark(position, font, type, false);
	}

	protected int insertLineBreak(int position, FontData font) {
		// Flag inherited from the superclass, set before delegating so it is true even if the
		// insertion returns zero.
		mLineBreakInserted = true;
		return mDocument.insertLineBreak(position, font, false);
	}

	protected int insertString(int position, String s, FontData font, boolean undoable) {
		return mDocument.insertString(position, s, font, undoable);
	}

	protected int insertVariable(int position, VariableName name, FontData font, String predefinedValue) {
		return mDocument.insertVariable(position, name, font, false, predefinedValue);
	}

	protected int insertChar(int position, char c, FontData font) {
		return mDocument.insertChar(position, c, font, false);
	}

	int insertParagraphStartMarker(int position, FontData font, ParagraphAlign align, ParagraphStyle style, ParagraphPropertiesMap properties,
			ParagraphExtraIndents extra) {
		LetterCache letterCache = mDocument.getLetterCache();
		return mDocument.insertParagraphStartMarker(position, letterCache.getParagraphStartMarker(font, align, style, properties, extra), false);
	}

	int insertTopLineDistanceMarker(int position, FontData font, int value) {
		return mDocument.insertTopLineDistanceMarker(position, new TopLineDistanceMarker(font, value));
	}

	/**
	 * Returns the number of positions inserted, or 0 while a variable is being inserted. In that
	 * case the pending-blank flag is left untouched.
	 */
	protected int insertSpecialChar(int position, char c, FontData font) {
		int result = 0;
		if (!isInsertingVariable()) {
			// Example: with a blank pending and c equal to a hyphen, a space is inserted first,
			// position moves past it, and the hyphen follows; the result is the sum of both insert
			// counts. A whitespace c skips the extra space.
			if (isNeedPrependBlank() && !Character.isWhitespace(c)) {
				result += mDocument.insertChar(position, ' ', font, false);
				position += result;
			}
			// Cleared whether or not a blank was inserted, so a pending blank is used at most
			// once.
			setNeedPrependBlank(false);
			result += mDocument.insertSpecialChar(position, c, font, false);
			// Overwrites any earlier value, so any special char other than a carriage return
			// resets the line-break flag to false.
			mLineBreakInserted = (c == '\r'); // requested line break
		}
		return result;
	}

	protected int insertInlineTab(int position, InlineTab inlineTab) {
		// Like insertSpecialChar, inline tabs are suppressed while inserting a variable and report
		// zero length.
		if (!isInsertingVariable()) {
			return mDocument.insertInlineTab(position, inlineTab);
		}
		return 0;
	}

	protected int insertNoCaseCorrection(int position, FontData font) {
		return mDocument.insertNoCaseCorrection(position, font, false);
	}

	protected int insertNoteReference(int position, FontData font, String referencedNoteId) {
		return mDocument.insertNoteReference(position, font, referencedNoteId, false);
	}

	protected int insertHyperlink(int position, FontData font, String hyperlink) {
		return mDocument.insertHyperlink(position, font, hyperlink, false);
	}

	protected int insertInlineImage(int position, FontData font, InlineImageProperties props) {
		return mDocument.insertInlineImage(position, font, props, false);
	}

	int insertNamedBookmark(int position, FontData font, String name) {
		return mDocument.insertNamedBookmark(position, name, font, false);
	}

	/**
	 * Saves the temporary-commands flag, optionally resolves local variables, delegates, and
	 * restores the flag in finally, so a thrown FieldEvaluationException or insert failure cannot
	 * leave it changed.
	 */
	protected int insertArithmeticCommand(int position, FontData font, MTextCommand commandType, VariableName targetVariable, String optionalExpression,
			String optionalExpression2, Expression optionalExpression3, Command[] created) {
		boolean inTemporaryCommands = isInTemporaryCommands();
		try {
			// Local variables are only substituted into the expressions while a model is being
			// resolved; otherwise the expressions pass through unchanged.
			if (isResolvingModel()) {
				// resolve local variables in the expressions and the target index
				Paragraph currentParagraph = getCurrentParagraph();
				if (optionalExpression != null)
					optionalExpression = resolveLocalVariables(commandType, optionalExpression, position, currentParagraph, false);
				if (optionalExpression2 != null)
					optionalExpression2 = resolveLocalVariables(commandType, optionalExpression2, position, currentParagraph, false);
				if (optionalExpression3 != null) {
					// The anonymous delegate wraps the document's variable values so that every
					// lookup returning an empty string yields "0" instead. Example: an unset local
					// variable used in the expression evaluates as 0 rather than as empty text.
					VariableValuesDelegate vars = new VariableValuesDelegate(mDocument.getVariableValues()) {
						@Override
						public String valueOf (String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, AbstractSetCommand ignoredCommand)
								throws FieldEvaluationException {
							String result = super.valueOf(name, fullName, position, parent, formatValue, ignoredCommand);
							return (result.length() == 0) ? "0" : result;
						}

						@Override
						public String valueOf (String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, boolean validate, boolean resolveValue, AbstractSetCommand ignoredCommand)
								throws FieldEvaluationException {
							String result = super.valueOf(name, fullName, position, parent, formatValue, validate, resolveValue, ignoredCommand);
							return (result.length() == 0) ? "0" : result;
						}

						@Override
						public String valueOf (VariableName name, int position, AbstractDocumentPart parent)
								throws FieldEvaluationException {
							String result = super.valueOf(name, position, parent);
							return (result.length() == 0) ? "0" : result;
						}
					};
					// Only local variables are resolved here, and the resolved text replaces the
					// expression's original text in place on the passed Expression object.
					String resolved = EditSet.resolveVariables(vars, mDocument.getDataProviderManager(), commandType, optionalExpression3.getOriginalExpression(), position,
								EditSet.ResolveVariableOption.RESOLVE_LOCAL, currentParagraph);
					optionalExpression3.setOriginalExpression(resolved);
				}
				if (targetVariable != null) {
					// An indexed target gets its index resolved against local variables and is
					// rebuilt as a new VariableName; a non-indexed target is kept as is.
					if (targetVariable.isIndexed()) {
						String resolvedIndex = resolveLocalVariables(MTextCommand.UNKNOWN, targetVariable.getIndex(), position, currentParagraph, false);
						targetVariable = VariableName.newVariableName(targetVariable.getName(), resolvedIndex);
					}
				} 
				// The command becomes temporary if it already was or if it writes into a local
				// variable; the finally block undoes this after insertion.
				setInTemporaryCommands((inTemporaryCommands || (targetVariable != null && isLocalVariable(targetVariable.getName()))));
			}
			// The command list learns whether it is inside a header or footer before the command
			// is inserted.
			mDocument.getCommands().setInsideHeaderFooter(isInsideHeaderFooter());
			return mDocument.insertArithmeticCommand(position, font, commandType, targetVariable, optionalExpression, optionalExpression2, optionalExpression3, false, created);
		} finally {
			setInTemporaryCommands(inTemporaryCommands);
		}
	}

	protected int insertKeyCommand(int position, FontData font, KeyValuePair keyValue) {
		return mDocument.insertKeyCommand(position, font, keyValue);
	}

	/**
	 * Line height comes from the current font's line spacing and the descent from the descent of
	 * the letter y, so the image is aligned to the current text line.
	 */
	protected int insertImage(int position, ImageData imageData, ImagePropertyMap properties, boolean makeProtected, boolean barcodeDefinition) {
		FontData currentFont = getCurrentFont();
		int lineHeight = currentFont.getLineSpacing();
		int lineDescent = currentFont.getCharDescent('y');
		// Refreshes the current paragraph's element font before inserting, so the paragraph
		// carries the font the image metrics were taken from.
		getCurrentParagraph().updateElementFont(currentFont);
		return mDocument.insertImage(position, imageData, lineHeight, lineDescent, properties, makeProtected, false, isInModel(), barcodeDefinition);
	}

	int insertBarcodeDefinition(int currentPosition, BarcodeImageData barcode) {
		return mDocument.insertBarcodeDefinition(currentPosition, getCurrentFont(), barcode, false);
	}

	protected DocumentSection insertDocumentSection(int pos) {
		return mDocument.insertDocumentSection(pos, false);
	}

	protected void setColumnCount(int from, int to, int count, int[] columnStarts) {
		mDocument.setColumnCount(from, to, count, columnStarts, false);
	}

	protected int insertColumnBreak(int position) {
		return mDocument.insertColumnBreak(position, false);
	}

	protected VariableValues getVariableValues() {
		return mDocument.getVariableValues();
	}
	
	int delete(int position, int count) {
		return mDocument.delete(false, position,count, false);
	}

	protected Object getPropertyValue(DocumentProperty propertyName, Object defaultValue) {
		return mDocument.getPropertyValue(propertyName, defaultValue);
	}

	protected void setProperty(DocumentProperty property, Object value) {
		mDocument.setProperty(property, value, false);
	}

	public void debugDocumentContent() {
		mDocument.debugDocumentContent();
	}
	
	protected int targetGetLength() { 
		return mDocument.getLength(); 
	}
	
	public Document getDocument() {
		return mDocument;
	}

	/**
	 * Lazily built from the Document's barcode resolver and the configured barcode engine; later
	 * calls return the cached factory even if the configuration changes.
	 */
	public AbstractBarcodeFactory getBarcodeFactory() {
		if (mBarcodeFactory == null) {
			mBarcodeFactory = BarcodeFactoryProvider.getBarcodeFactory(mDocument.getBarcodeResolver(), mConfiguration.getBarcodeEngine());
		}
		return mBarcodeFactory;
	}

	DocumentSection insertSectionBreak(boolean innerSection, boolean newStyleParagraph) {
		// Public entry for a regular or inner break; passing a null header instance enables the
		// empty-paragraph cleanup and section creation below.
		return insertSectionBreak(getCurrentSection(), innerSection, /* headerInstance */null, newStyleParagraph);
	}

	/**
	 * Creates or adopts the new section, moves the builder's position into it, and starts its
	 * first paragraph. If the break occurs directly at a model end mark, that mark is moved into
	 * the new section's first paragraph.
	 */
	private DocumentSection insertSectionBreak(DocumentSection currentSection, boolean innerSection, DocumentSection headerInstance, boolean newStyleParagraph) {
		int insertAt = getCurrentPosition();
		ModelEndMark modelEnd = null;
		// Only inside a model can the element at the insertion point be a ModelEndMark that must
		// follow the content into the new section.
		if (isInModel()) {
			Element elem = getElementAt(insertAt);
			if (elem instanceof ModelEndMark) {
				modelEnd = (ModelEndMark)elem;
			}
		}
		if (headerInstance == null) {
			/*
			 * in case we are at an empty paragraph outside a model, remove it
			 * unless it carries box line properties or a top line distance
			 */
			AbstractDocumentPart part = getPartAtPosition(insertAt);
			// An empty paragraph outside a model is deleted; if it carries box line properties or
			// a top line distance it is kept and the insertion point steps past it by one.
			if ((part instanceof Paragraph) && (part.getChildCount() == 0) && !isInModel()) {
				Paragraph para = (Paragraph)part;
				if (!para.hasBoxLineProperties() && (para.getTopLineDistance() == null)) {
					delete(insertAt, 1); // clear
													// previous
													// explicit
													// paragraph
				} else {
					insertAt++;
				}
			}
		}
		DocumentSection section;
		if (headerInstance == null) {
			// inner sections are stored as part of the enclosing document section
			if (innerSection) {
				// Inner sections are created as children of the current section and appended after
				// its last child, rather than inserted at a document position.
				section = new DocumentSection(getDocument(), currentSection, getCurrentFont());
				currentSection.addSection(currentSection.getChildCount(), section);
			} else {
				currentSection.updateElementFont(getCurrentFont());
				// Attachment pages are inserted as images into the closing section before the new
				// section starts, so the insertion point is then re-read from the current
				// position.
				handleSectionAttachment(currentSection);
				insertAt = getCurrentPosition();
				section = insertDocumentSection(insertAt);
			}
		} else {
			section = headerInstance;
		}
		// Resets column, position and pending new-line and new-section flags so the next text
		// lands at the start of the new section.
		setCurrentColumn(-1);
		setCurrentPosition(section.getStartOffset());
		setNextTextOnNewLine(false, null);
		setNextTextInNewSection(0);
		// the page height from the previous page size command
		int pageHeight = getPageHeight();
		// A page height of -1 means no earlier page size command, so the section keeps its own
		// logical height.
		if (pageHeight != -1) {
			section.setLogicalPageHeightProperty(pageHeight);
		}
		setSectionAttributeModified(0);
		paragraphStart(false);
		// A section that already has children, such as a reused header instance, gets no automatic
		// paragraph. New-style breaks start a left-aligned paragraph and old-style breaks start
		// one with no alignment.
		if (section.getChildCount() == 0) {
			if (newStyleParagraph) {
				autoStartParagraph(ParagraphAlign.ALIGN_LEFT, false, KeepIndents.NONE, Integer.MIN_VALUE, Integer.MIN_VALUE);
			} else {
				autoStartParagraph(ParagraphAlign.ALIGN_NONE, false, KeepIndents.NONE, Integer.MIN_VALUE, Integer.MIN_VALUE);
			}
		}
		Paragraph para = getCurrentParagraph();
		setDefaultParagraphProperties(para, newStyleParagraph);
		// The end mark is removed from its old paragraph, that paragraph's element font is
		// refreshed, and the mark is reinserted at the start of the new paragraph.
		if (modelEnd != null) {
			Paragraph par = (Paragraph)modelEnd.getParent();
			par.remove(par.getChildOffset(modelEnd));
			// For inner sections the font is taken from peekState rather than from the current
			// state.
			FontData currentFont = innerSection ? peekState().getCurrentFont() : getCurrentFont();
			par.updatePartElementFont(getLetterCache(), par.getCharacter(), currentFont);
			int ins = 0;
			// Index 1 places the end mark after a leading ParagraphStartMarker, so the marker
			// stays the first child; otherwise it goes at index 0.
			if (para.getChildCount() > 0) {
				if (para.getChild(0) instanceof ParagraphStartMarker) {
					ins ++;
				}
			}
			para.add(ins, modelEnd);
			// The current position is set just after the moved end mark, so following text lands
			// after it.
			setCurrentPosition(para.getStartOffset() + ins);
		}
		// Only regular inner sections inside an include document need the parent's include end
		// mark adjusted; header instances and header/footer content are excluded.
		if (innerSection && isInIncludeDocument() && headerInstance == null && !isInsideHeaderFooter()) {
			// remove the closing include mark of the parent if we are in
			// the include document
			fixIncludeEndMark(currentSection, para, section);
		}
		// Top-level sections get a fresh paragraph start marker matching the paragraph's
		// alignment.
		if (!innerSection) {
			// reset the paragraph start marker of the new section's paragraph
			insertParagraphStartMarker(para, para.getAlign());
		}
		return section;
	}

	/**
	 * Visits each visible attachment page of the section and inserts it as a bitmap image that
	 * wraps through text and starts on a new page.
	 */
	void handleSectionAttachment(DocumentSection section) {
		/*
		 * insert the visible attachment pages of this section as images
		 */
		section.visitVisibleAttachmentPages(new DocumentSection.AttachmentPagesVisitor() {
			
			// Each page is loaded by its page-indexed URI and tagged with its page index; size is
			// set only when the section defines at least one dimension.
			public boolean visitPage(int pageIndex, String attachmentURIWithPageIndex) {
				BitmapImageData imageData = new BitmapImageData(attachmentURIWithPageIndex);
				ImagePropertyMap imageProperties = new ImagePropertyMap();
				Point size = getAttachmentSize(imageData);
				if (size != null) {
					imageProperties.put(ImageProperty.SIZE, size);
				}
				imageProperties.put(ImageProperty.POSITION, getAttachmentPosition());
				imageProperties.put(ImageProperty.WRAP, ImageProperty.Wrap.THROUGH);
				imageProperties.put(ImageProperty.BREAK_BEFORE, BreakType.PAGE_BREAK);
				imageProperties.put(ImageProperty.ATTACHMENT_IMAGE_PAGE, pageIndex);
				DocumentBuilderState.this.insertImage(imageData, imageProperties, false);
				return true;
			}

			// An unset left or top coordinate defaults to 0, so with neither set the image is
			// placed at (0, 0).
			private Point getAttachmentPosition() {
				int attachLeft = 0;
				int attachTop = 0;
				if (section.isAttachmentLeftSet()) {
					attachLeft = section.getAttachmentLeft();
				}
				if (section.isAttachmentTopSet()) {
					attachTop = section.getAttachmentTop();
				}
				return new Point(attachLeft, attachTop);
			}
	
			// Returns null when neither dimension is set, leaving the image at its natural size.
			private Point getAttachmentSize(BitmapImageData imageData) {
				Integer attachWidth = null;
				Integer attachHeight = null;
				if (section.isAttachmentWidthSet()) {
					attachWidth = section.getAttachmentWidth();
				}
				if (section.isAttachmentHeightSet()) {
					attachHeight = section.getAttachmentHeight();
				}
				if ((attachWidth == null) && (attachHeight == null)) {
					return null;
				} else {
					// a missing dimension is taken from the page size
					if (attachWidth == null) {
						attachWidth = Integer.valueOf(section.getPageSize().getWidth());
					}
					if (attachHeight == null) {
						attachHeight = Integer.valueOf(section.getPageSize().getHeight());
					}
					return new Point(attachWidth.intValue(), attachHeight.intValue());
				}
			}
	
		});
	}
	
	/**
	 * Resolves all variables in the line against the part at the given position.
	 */
	String resolveVariables(MTextCommand command, String line, int position) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		return resolveVariables(command, line, position, EditSet.ResolveVariableOption.RESOLVE_ALL);
	}
	
	private String resolveVariables(MTextCommand command, String line, int position, EditSet.ResolveVariableOption option) 
			throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		// With no document the parent part is null and the lookup runs without a context part.
		AbstractDocumentPart parent = (mDocument == null) ? null : mDocument.getPartAtPosition(position);
		return resolveVariables(command, line, position, option, parent);
	}

	/**
	 * Uses the all-variables option; parseProviderName relies on this for provider names that
	 * contain variable references.
	 */
	private String resolveOnlyVariables(MTextCommand command, String line, int position) 
			throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		return resolveVariables(command, line, position, EditSet.ResolveVariableOption.RESOLVE_ALL_VARIABLES);
	}
	
	private String resolveVariables(MTextCommand command, String line, int position, EditSet.ResolveVariableOption option, AbstractDocumentPart parent) 
			throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		return EditSet.resolveVariables(mDocument.getVariableValues(),
				mDocument.getDataProviderManager(),
				command, line, position, option, parent);
	}

	/**
	 * The filter holds back header variables, unless their value is a model or command, and
	 * page-dependent names, so those remain unresolved in the returned result.
	 */
	public EditSet.ResolveResult preprocessResolveVariables(String line, int position, boolean formatDataProviders) 
			throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		AbstractDocumentPart parent = (mDocument == null) ? null : mDocument.getPartAtPosition(position);
		EditSet.IResolveVariableFilter filter = new EditSet.IResolveVariableFilter() {
			public boolean canResolveVariable(String name, String index, VariableValues variableValues) {
				Set<String> headerVariables = mDocument.getHeaderVariables();
				VariableName varName = VariableName.newVariableName(name, index);
				boolean isHeaderVariable = (headerVariables != null && headerVariables.contains(varName.getName()));
				boolean result = !isHeaderVariable;
				// A header variable whose value is a model or command returns true at once,
				// skipping the page-name checks below.
				if (isHeaderVariable) {
					String value = variableValues.valueOf(varName, position, parent);
					if (MTextFormattingDocumentReader.isModelOrCommand(value)) {
						return true;
					}
				}
				// Names containing any of these four markers are never resolved here.
				result &= !name.contains("*99");
				result &= !name.contains("*MT-PAGENUM");
				result &= !name.contains("*MT-MODELNAME");
				result &= !name.contains("*MT-PAGECOUNT");
				return result;
			}

			// Delayed variable names are always left unresolved during preprocessing.
			public boolean canResolveDelayedVariableNames() {
				return false;
			};

		};
		return EditSet.resolveValue(
				mDocument.getVariableValues(),
				filter,
				mDocument.getDataProviderManager(),
				position,
				line, 
				EditSet.ResolveVariableOption.RESOLVE_ALL, 
				parent, 
				formatDataProviders,
				null);
	}

	/**
	 * Same as preprocessResolveVariables but with a caller-supplied filter; data providers are
	 * always formatted.
	 */
	public EditSet.ResolveResult preprocessResolveVariablesWithFilter(String line, int position, EditSet.IResolveVariableFilter filter) 
			throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		AbstractDocumentPart parent = (mDocument == null) ? null : mDocument.getPartAtPosition(position);
		return EditSet.resolveValue(
				mDocument.getVariableValues(),
				filter,
				mDocument.getDataProviderManager(),
				position,
				line, 
				EditSet.ResolveVariableOption.RESOLVE_ALL, 
				parent, 
				true,
				null);
	}

	/**
	 * The highlight switch chooses between plain local resolution and resolution that also marks
	 * the substituted values.
	 */
	String resolveLocalVariables(MTextCommand command, String line, int position, AbstractDocumentPart parent, boolean highlight) throws MTextFormatException {
		return resolveVariables(command, line, position, (highlight) ? EditSet.ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL : EditSet.ResolveVariableOption.RESOLVE_LOCAL, parent);
	}

	String resolveVariables(MTextCommand command, String line) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		return resolveVariables(command, line, getCurrentPosition());
	}

	/**
	 * Looks up one variable in the context of the current position and paragraph.
	 */
	String resolveVariable(VariableName variable) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		return mDocument.getVariableValues().valueOf(variable, getCurrentPosition(), getCurrentParagraph());
	}
	
	void setCurrentParagraphProperties(HashMap properties) {
		int position = getCurrentPosition();
		// From and to are the same position, so only the paragraph at the current position is
		// changed.
		mDocument.setParagraphProperties(position, position, properties, false);
	}

	int insertModel(int position, FontData font, DocumentName fullName, String resolvedModelName, String modelLine, ElementPosition requiredPosition) {
		return mDocument.insertModel(position, font, fullName,resolvedModelName, modelLine, requiredPosition, false);
	}
	
	void updateModelMark(ModelStartMark original, ModelStartMark newStart, ModelEndMark newEnd) {
		mDocument.updateModelMark(original, newStart, newEnd);
	}
	
	void appendSignature(Signature signature) {
		// Inserting at the current count appends the signature after all existing ones.
		int count = mDocument.getSignatureCount();
		mDocument.insertSignature(count, signature);
	}

	int insertBoxCommand(int position, FontData font, CommandBox.BoxCommandType boxType, int[] parameters, String optionalExpression) {
		return mDocument.insertBoxCommand(position, font, boxType, parameters, optionalExpression, false);
	}

	void setDocumentProperty(DocumentProperty property, Object value, boolean fromModel) {
		mDocument.setProperty(property, value, false, fromModel);
	}
	
	void setDocumentDescription(String description) {
		mDocument.setDescription(description, false);
	}

	FolderName getFolderName() {
		return mDocument.getFolderName();
	}
	
	int insertIncludeDocument(int position, FontData font, String documentName, String documentDescription, String includePassword) {
		return mDocument.insertIncludeDocument(position, font, documentName, documentDescription, includePassword, false);
	}

	Object getDocumentPropertyValue(DocumentProperty propertyName, Object defaultValue) {
		return mDocument.getPropertyValue(propertyName, defaultValue);
	}
	
	FontData getDefaultDocumentFont() {
		return mDocument.getDefaultFont();
	}
	
	void setDocumentPassword(String password) {
		mDocument.setPassword(password, false);
	}
	
	AbstractDocumentPart.InsertTableResult insertTableEx(int position, boolean splitAtParagraphEnd, FontData font, int leftInset, int spaceBefore, int spaceAfter, int rows, int cols,
			int[] colWidths) throws DocumentOperationException {
		return mDocument.insertTableEx(position, splitAtParagraphEnd, font, leftInset, spaceBefore, spaceAfter, rows, cols, colWidths, false, isInModel());
	}

	LetterCache getLetterCache() {
		return mDocument.getLetterCache();
	}

	/**
	 * Detaches the Document's visitor handler; startVisitorEvents reinstalls the handler captured
	 * at construction.
	 */
	void stopVisitorEvents() {
		mDocument.setVisitorHandler(null);
	}
	
	void startVisitorEvents() {
		mDocument.setVisitorHandler(mVisitorHandler);
	}
	
	IncrementalVisitorHandler getVisitorHandler() {
		return mDocument.getVisitorHandler();
	}

	/**
	 * Must be paired with closePageHeaderInstance, which pops the state pushed here and clears the
	 * protected flag set here.
	 */
	PageHeaderInstance insertPageHeaderInstance(int pos) {
		pushState();
		mParParagraphProps.clear();
		final DocumentSection currentSection = getCurrentSection();
		setInProtectedSection(true);
		final PageHeaderInstance instance = mDocument.insertPageHeaderInstance(pos);
		resetSectionFont(currentSection);
		// The instance is passed as the header section, so insertSectionBreak neither deletes an
		// empty paragraph nor creates a new section.
		insertSectionBreak(currentSection, /* innerSection */true, instance, /* newStyleParagraph */false);
		return instance;
	}

	/**
	 * Clears an implicit invisible trailing paragraph before the header state is popped, then ends
	 * the header load with true.
	 */
	void closePageHeaderInstance() {
		/*
		 * if the last paragraph of the header is an implicit invisible paragraph -> clear its properties
		 */
		checkLastInvisibleParagraph();
		popState(true);
		mDocument.endLoadHeaderInstance(true);
		setInProtectedSection(false);
	}

	public void checkLastInvisibleParagraph() {
		Paragraph current = tryGetCurrentParagraph();
		// Only paragraphs that are implicit and invisible are cleared; explicit paragraphs keep
		// their properties.
		if (current != null && !current.isExplicit() && current.isInvisibleParagraph()) {
			current.clearPropertiesAfterSplit(current.getStartOffset(), current.getStartOffset(), true, false);
		}
	}

	/**
	 * Pairs with closeWatermarkInstance, which pops the state even when image insertion fails.
	 */
	WatermarkInstance insertWatermarkInstance(int pos) {
		pushState();
		mParParagraphProps.clear();
		final DocumentSection currentSection = getCurrentSection();
		setInProtectedSection(true);
		final WatermarkInstance instance = mDocument.insertWatermarkInstance(pos);
		resetSectionFont(currentSection);
		insertSectionBreak(currentSection, /* innerSection */true, instance, /* newStyleParagraph */false);
		return instance;
	}

	void closeWatermarkInstance(Watermark watermark) {
		try {
			// The stored graphic lines become one vector image that is placed at the watermark
			// position with a fixed size.
			MGrafDocumentReader mgraf = getMGrafReader();
			ImagePropertyMap props = new ImagePropertyMap();
			props.put(ImageProperty.POSITION, watermark.getPosition());
			props.put(ImageProperty.SIZE_FIX, Boolean.TRUE);
			mgraf.storeGrfLines();
			VectorImageData imageData = mgraf.popVectorImageData();
			// Empty watermark images are dropped unless this state was built in editor format.
			if (mEditorFormat || !imageData.isEmpty()) {
				insertImage(imageData, props, false);
			}
			// Resets the graphics reader so the next watermark starts from empty content.
			mgraf.init();
		} finally {
			popState(true);
			mDocument.endLoadHeaderInstance(false);
			setInProtectedSection(false);
		}
	}

	NoteInstance insertNoteInstance(int pos, int columnNr, Note note) {
		pushState();
		mParParagraphProps.clear();
		// The note's enclosing section is the top-level section at the position, falling back to
		// the current section when none exists there.
		DocumentSection currentSection = getTopLevelSectionAtPosition(pos);
		if (currentSection == null) {
			currentSection = getCurrentSection();
		}
		setInProtectedSection(true);
		final NoteInstance instance = mDocument.insertNoteInstance(pos, columnNr, note);
		resetSectionFont(currentSection);
		insertSectionBreak(currentSection, /* innerSection */true, instance, /* newStyleParagraph */false);
		return instance;
	}

	void closeNoteInstance() {
		popState(true);
		mDocument.endLoadHeaderInstance(false);
		setInProtectedSection(false);
	}

	PageFooterInstance insertPageFooterInstance(int pos) {
		pushState();
		mParParagraphProps.clear();
		DocumentSection currentSection = getTopLevelSectionAtPosition(pos);
		if (currentSection == null) {
			currentSection = getCurrentSection();
		}
		setInProtectedSection(true);
		PageFooterInstance instance = mDocument.insertPageFooterInstance(pos);
		resetSectionFont(currentSection);

		insertSectionBreak(currentSection, /* innerSection */true, instance, /* newStyleParagraph */false);
		return instance;
	}

	/**
	 * Resets the builder font to defined font 0, or to the document default when none is defined,
	 * with black colour.
	 */
	private void resetSectionFont(DocumentSection currentSection) {
		FontData font = getDefinedFont(0);
		if (font == null) {
			font = currentSection.getDocument().getDefaultFont();
		}
		setCurrentFont(0, font, 0, Color.BLACK, null);
	}

	void closePageFooterInstance() {
		popState(true);
		mDocument.endLoadHeaderInstance(true);
		setInProtectedSection(false);
	}
	
	/**
	 * Unlike the other instances, no section break is inserted; only paragraph properties are
	 * cleared and the new-line flag is reset.
	 */
	AbstractTableHeaderFooterInstance insertTableHeaderFooterInstance(int pos, boolean header) {
		pushState();
		clearParProperties();
		setInProtectedSection(true);
		AbstractTableHeaderFooterInstance instance = mDocument.insertTableHeaderFooterInstance(pos, header);
		setNextTextOnNewLine(false, null);
		return instance;
	}

	/**
	 * Ends the header load with true, like page headers and footers; watermarks and notes pass
	 * false.
	 */
	void closeTableHeaderFooterInstance() {
		popState(true);
		mDocument.endLoadHeaderInstance(true);
		setInProtectedSection(false);
	}
	
	int insertLocalVariableValue(int position, FontData fontData, VariableName variable, String value, boolean defaultLocalVariable) {
		return mDocument.insertLocalVariableValue(position, fontData, variable, value, defaultLocalVariable);
	}

	/**
	 * Defines a paragraph style. If a non-built-in style of that name exists, a differing
	 * definition only logs a debug message, while an identical one that was not created by a model
	 * is defined as non-model.
	 */
	ParagraphStyle defineStyle(String styleName, String parentStyle, ParagraphAlign align, List<TabStop> tabs, HashMap<String, Object> properties) throws MTextFormatException {
		ParagraphStyle parent = null;
		ParagraphStyle style = mDocument.getStyle(styleName);
		boolean isInModel = isInModel();
		if (style != null && !style.isBuiltIn()) {
			if (!style.equals(parentStyle, align, tabs, properties)) {
				Debug.message("Found paragraph style redefinition when building " + mDocument.getName() + " for style " + styleName, 5);
			} else {
				if (!style.isModelGenerated()) {
					isInModel = false; 
				}
			}
		}
		boolean missingParent = false;
		if (parentStyle != null) {
			parent = mDocument.getStyle(parentStyle);
			missingParent = (parent == null);
		}
		// The style is defined even when the parent is missing, using a null parent, and the
		// exception is thrown only afterwards, so the definition stays in the document.
		ParagraphStyle result = mDocument.defineStyle(parent, styleName, align, tabs, properties, isInModel, getCurrentPosition());
		if (missingParent) {
			throw new InvalidParameterValueException(MTextCommand.PAR, parentStyle, -1, null, ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
		}
		return result;
	}

	ParagraphStyle getStyle(String name) {
		return mDocument.getStyle(name);
	}
	
	boolean isLocalVariable(String var) {
		return mDocument.getCommands().isLocalVariable(var);
	}
	
	void setInTemporaryCommands(boolean inTemporaryCommands) {
		mDocument.getCommandFactory().setInTemporaryCommands(inTemporaryCommands);
	}

	boolean isInTemporaryCommands() {
		return mDocument.getCommandFactory().isInTemporaryCommands();
	}

	void setIgnoreCommandsInOutput(boolean ignoreCommands) {
		mDocument.getCommandFactory().setIgnoreCommandsInOutput(ignoreCommands);
	}
	
	boolean isIgnoreCommandsInOutput() {
		return mDocument.getCommandFactory().isIgnoreCommandsInOutput();
	}

	/**
	 * Parses a data provider name starting at pos. It returns null if nothing was consumed or the
	 * provider manager finds no match.
	 */
	DataProviderManager.ParseResult parseProviderName(String expression, int pos) {
		// The builder is seeded with "$" so resolveDataProviderName appends the scanned name after
		// that prefix.
		StringBuilder result = new StringBuilder("$");
		int next = EditSet.resolveDataProviderName(expression, pos, result);
		if (next > pos) {
			String value = result.toString();
			int position = getCurrentPosition();
			// Variables are resolved only when a '*' appears after the first character.
			if (value.indexOf('*') > 0) {
				value = resolveOnlyVariables(MTextCommand.UNKNOWN, value, position);
			}
			DataProviderManager.ParseResult res = mDocument.getDataProviderManager().parse(position, value, mDocument.getCommands(), mDocument.getPartAtPosition(position));
			if (res != null) {
				// The result is rebuilt to carry next, the index after the parsed name. Example: a
				// name scanned from 5 to 12 returns 12, so the caller resumes parsing at 12.
				return new DataProviderManager.ParseResult(res.getProvider(), res.getParent(), next, res.isChildren());
			}
		} 
		return null;
	}

	DataProvider getDataProvider(int pos, String name) {
		return mDocument.getDataProviderManager().getDataProvider(pos, name, 
				mDocument.getCommands(), mDocument.getPartAtPosition(pos));
	}

	void setDataProvider(DataProvider provider) {
		mDocument.addDataProvider(provider);
	}

	InputStream getEmbeddedImage(String name) {
		return mDocument.getEmbeddedImage(name);
	}

	Iterator<String> getEmbeddedImageNames() {
		return mDocument.getEmbeddedImageNames();
	}

	Iterator<String> getDataProvidersNames() {
		return mDocument.getDataProvidersNames();
	}
	
	void setEmbeddedImage(String name, InputStream data) throws IOException {
		mDocument.setEmbeddedImage(name, data);
	}
	
	boolean removeEmbeddedImage(String name) {
		return mDocument.removeEmbeddedImage(name);
	}

	void setStyleDisplayInfo(String name, StyleDisplayInfo displayInfo) {
		// An unknown style name raises InvalidParameterValueException before any display info is
		// stored.
		if (mDocument.getStyle(name) == null) {
			throw new InvalidParameterValueException(MTextCommand.DSC, name, -1, null, ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
		}
		mDocument.setStyleDisplayInfo(name, displayInfo);
	}
	
	boolean isBaseSet() {
		return mDocument.isBaseSet();
	}
	
	void addHeaderVariables(List<String> variableNames) {
		mDocument.addHeaderVariables(variableNames);
	}

	void addHeaderDataProviders(List<String> dataProviderNames) {
		mDocument.addHeaderDataProviders(dataProviderNames);
	}
	
	int insertSetContentCommand(int position, FontData font, VariableName variable, boolean endCommand) {
		return mDocument.insertSetContentCommand(position, font, variable, endCommand);
	}

	String getDocumentAsText(int fromPosition, int toPosition, String lineSeparator) {
		return mDocument.getAsText(fromPosition, toPosition, lineSeparator, false);
	}

	/**
	 * Starts a new paragraph first, then inserts the mark at the current position and advances the
	 * position by the returned length.
	 */
	void insertStaticModelMark(String staticSectionUri) {
		insertParagraphBreak(true);
		incCurrentPosition(mDocument.insertStaticModelMark(getCurrentPosition(), staticSectionUri, getCurrentFont()));
	}

	/**
	 * Reads the embedded objects, adds or replaces the entry, and writes the collection back to
	 * the Document.
	 */
	void setEmbeddedObject(String name, InputStream data) throws IOException {
		EmbeddedObjects embeddedObjects = mDocument.getEmbeddedObjects();
		embeddedObjects.setEntry(name, data);
		mDocument.setEmbeddedObjects(embeddedObjects);
	}

	@Override
	public Iterator<String> getDataProviderNames() {
		return mDocument.getDataProvidersNames();
	}

	InputStream getEmbeddedObject(String name) {
		return mDocument.getEmbeddedObject(name);
	}

	Iterator<String> getEmbeddedObjectNames() {
		return mDocument.getEmbeddedObjectNames();
	}

	boolean removeEmbeddedObject(String name) {
		return mDocument.removeEmbeddedObject(name);
	}

}
