/*
 * A dialog checkbox field whose caption, true and false texts and font index live on its
 * AtomImgCheckboxSyntax field. Each of those accessors reads getField() and casts it, so the field
 * must be of that type. isChecked compares the field's default value with the true text. clone
 * builds a new field for the same target variable and copies the properties over. Colour and font
 * changes are turned into font indices by the dialog model returned from getModelDialogSyntax.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogCheckbox;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class CheckboxFieldSyntax extends AbstractEditFieldSyntax implements IDialogCheckbox {
	
	/**
	 * Default checkbox placed at zero, zero, sized by a point of zero and ONE_ROW_WIDTH, with a
	 * localized default caption and "X" as its true text.
	 */
	public CheckboxFieldSyntax(VariableName targetVariable) {
		this((ISyntaxElement) null, (ISourceCode) null, new AtomImgCheckboxSyntax(null, null,
				targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
				new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ONE_ROW_WIDTH),
				Messages.getString("CheckboxFieldSyntax.DEFAULT_CHECKBOX_CAPTION"),
				"X", "", 0, null, null));
	}

	public CheckboxFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			AtomImgCheckboxSyntax field) {
		super(parent, snippet, field);
	}

	public CheckboxFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode,
			AtomImgCheckboxSyntax field) {
		super(parent, sourceCode, field);
	}

	/**
	 * The result is fixed for the class and is not read from the atom.
	 */
	public DialogFieldType getId() {
		return DialogFieldType.CHECKBOX;
	}

	public String getCaption() {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		return fld.getCaption();
	}

	public void setCaption(String value) {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		fld.setCaption(value);
	}

	public String getTrueText() {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		return fld.getTrueText();
	}

	public void setTrueText(String value) {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		fld.setTrueText(value);
	}

	public String getFalseText() {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		return fld.getFalseText();
	}

	public void setFalseText(String value) {
		AtomImgCheckboxSyntax fld = (AtomImgCheckboxSyntax) getField();
		fld.setFalseText(value);
	}

	/**
	 * Both sides go through InternationalLabel.extractDefaultValue before an exact equals
	 * comparison. For example, an expression that yields "X" against a true text of "X" gives
	 * true. A missing default value, or a null extracted expression, gives false.
	 */
	public boolean isChecked() {
		FieldValue value = getDefaultValue();
		if (value != null) {
			String expression = InternationalLabel.extractDefaultValue(value.getExpressionValue());
			if (expression != null) {
				String trueText = InternationalLabel.extractDefaultValue(getTrueText());
				return expression.equals(trueText);
			}
		}
		return false;
	}

	/**
	 * Lets the superclass copy the shared properties first, then adds caption, both texts and
	 * size. The object returned is the one super returns, cast back.
	 */
	protected CheckboxFieldSyntax copyPropertyValues(CheckboxFieldSyntax field) {
		field = (CheckboxFieldSyntax) super.copyPropertyValues(field);
		field.setCaption(getCaption());
		field.setTrueText(getTrueText());
		field.setFalseText(getFalseText());
		field.setSize(getSize());
		return field;
	}
	
	/**
	 * Starts from the convenience constructor, so the copy gets a fresh default atom for the same
	 * target variable, whose settings copyPropertyValues then overwrites.
	 */
	@Override
	public Object clone() {
		CheckboxFieldSyntax result = new CheckboxFieldSyntax(getTargetVariable());
		result = copyPropertyValues(result);
		return result;
	}

	public int getFontIndex() {
		return ((AtomImgCheckboxSyntax) getField()).getFontIndex();
	}
	
	public void setFontIndex(int fontIndex) {
		((AtomImgCheckboxSyntax) getField()).setFontIndex(fontIndex);
	}

	/**
	 * Asks the dialog model for a font index matching the colour, passing the current index along,
	 * and stores whatever index comes back.
	 */
	public void setColor(Color color) {
		int fontIndex = getModelDialogSyntax().getFontIndex(color, getFontIndex());
		setFontIndex(fontIndex);
	}
	
	/**
	 * A null font resets the index to 0 before clearUnusedFonts runs, so this field no longer
	 * refers to its former index at that point.
	 */
	public void setFont(DialogFont dialogFont) {
		if (dialogFont == null) {
			setFontIndex(0);
			getModelDialogSyntax().clearUnusedFonts();
		}
		else {
			int fontIndex = getModelDialogSyntax().getFontIndex(dialogFont, getFontIndex());
			setFontIndex(fontIndex);
		}
	}
}
