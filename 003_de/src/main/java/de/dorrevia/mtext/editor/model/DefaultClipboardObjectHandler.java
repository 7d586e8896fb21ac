/*
 * Gives a clipboard handler base whose parsing callbacks all do nothing, so a subclass overrides
 * only the events it needs. The constructor fetches the barcode engine from the UI singleton and
 * passes it to the parent class. Hooks that return a value give fixed answers: no document reader,
 * true from processModel, false from processTableStart, and variable content handed back
 * unchanged. The one callback with a visible effect is reportMissingVariables, which shows an
 * error in the active editor window.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.IEditorWindow;
import de.dorrevia.mtext.editor.ui.UI;

import java.util.HashMap;

public abstract class DefaultClipboardObjectHandler extends AbstractClipboardObjectHandler {
	public DefaultClipboardObjectHandler() {
		// The engine is fetched at construction time, so the UI singleton must already be set up
		// when a subclass is created.
		super(UI.getInstance().getBarcodeEngine());
	}

	@Override
	protected MGrafDocumentReader getMGrafDocumentReader() {
		// Supplies no reader; a subclass that needs one overrides this.
		return null;
	}

	@Override
	protected void processTableRowStart(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processTableCellStart(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processTableCellEnd(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processTableRowEnd(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processTableEnd(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processFontDefinition(ClipboardObject clipboardObject, FontInformation fontInformation) {
	}

	@Override
	protected void processTableCellBorders(ClipboardObject clipboardObject, TableCellBorders tableCellBorders) {
	}

	@Override
	protected boolean processModel(ClipboardObject clipboardObject, String modelLine, boolean emptyParagraph, boolean modelAligned) {
		// Answers true for every model line and ignores both flags.
		return true;
	}

	@Override
	protected void processHyphenationHint(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processHyphenationForbid(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processPageBreak(ClipboardObject clipboardObject) {
	}

	@Override
	protected void processLetterSequence(ClipboardObject clipboardObject, int fontIdx, String letters) {
	}

	@Override
	protected void processSpecialCharacter(ClipboardObject clipboardObject, int fontIdx, char c) {
	}

	@Override
	protected boolean processTableStart(ClipboardObject clipboardObject, int cols, int[] columnWidths, 
				Color[] columnColors, String[] columnStyleNames) {
		// Answers false for every table, whatever the column count, widths, colours or style
		// names.
		return false;
	}

	@Override
	protected void processSectionEnd(ClipboardObject clipboardObject, PropertyValues propertyValues) {
	}

	@Override
	protected void processParagraphEnd(ClipboardObject clipboardObject, String paragraphStyleName, ParagraphAlign paragraphAlignment, 
				int bulletFontIdx, int parFontIdx, HashMap<String, Object> properties, ParagraphIndents indents) {
	}

	@Override
	protected void processInlineImage(InlineImageProperties inlineImageProperties) {
	}

	@Override
	protected void processBitmapImage(ClipboardObject clipboardObject, ImagePropertyMap imgProperties, ImageData imageData) {
	}

	@Override
	protected void processVectorImage(ClipboardObject clipboardObject, ImagePropertyMap imgProperties, VectorImageData vectorImageData) {
	}

	@Override
	protected void processCommand(ClipboardObject clipboardObject, String commandLine) {
	}

	@Override
	protected void processVariable(ClipboardObject clipboardObject, int fontId, VariableName varName, String predefinedValue) {
	}

	@Override
	protected void processNoteReference(ClipboardObject clipboardObject, String noteId) {
	}
	
	@Override
	protected String resolveVariables(MTextCommand baseCommand, String content) throws InvalidVariableNameException,
			InvalidCommandVariableException, FieldEvaluationException {
		// Hands the content back untouched, so none of the declared exceptions is raised here.
		return content;
	}
	
	@Override
	protected void reportMissingVariables(String names) {
		// The active window is used directly, so one must exist when missing variables are
		// reported.
		IEditorWindow win = UI.getInstance().getActiveWindow();
		// The message key is formatted with the names string, and the second argument is a page
		// name passed along with the message.
		win.errorMessage(UI.getInstance().formatMessage("VARIABLE_MISSING_IN_DOCUMENT", names), "variablemissingindocument.htm");
	}
}
