package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogEditField;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.VariableName;

/**
 * Dialog edit field.
 */
public class EditField extends VariableDialogItem implements IDialogEditField {
	private DialogUnitValue mWidth;
	private int mMaxLen;
	
	/**
	 * Constructor
	 * @param row				y location
	 * @param column			x location
	 * @param width				width
	 * @param variable			variable name (may be null if value is a fixed value)
	 * @param value				fixed value (may be null if a variable name is specified)
	 */
	public EditField(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
			VariableName variable, String value) {
		// A maxLen of -1 means input length is unrestricted.
		this(row, column, width, variable, value, -1);
	}
	
	/**
	 * Constructor
	 * @param row				y location
	 * @param column			x location
	 * @param width				width
	 * @param variable			variable name (may be null if value is a fixed value)
	 * @param value				fixed value (may be null if a variable name is specified)
	 * @param maxLen            maximum number of characters to be entered, -1 if unrestricted
	 */
	public EditField(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
			VariableName variable, String value, int maxLen) {
		super(row, column, variable, value);
		mWidth = width;
		mMaxLen = maxLen;
	}

	@Override
	public DialogFieldType getId() {
		return DialogFieldType.EDITFIELD;
	}

	@Override
	public int getMaxLength() {
		return mMaxLen;
	}
	
	@Override
	public void setMaxLength(int maxLen) {
		mMaxLen = maxLen;
	}
	
	/**
	 * The height is fixed to one row: setHeight ignores its argument and setSize uses only the
	 * width.
	 */
	@Override
	public DialogUnitValue getHeight() {
		return DialogUnitValue.ONE_ROW_WIDTH;
	}

	@Override
	public DialogUnitPoint getSize() {
		return new DialogUnitPoint(getWidth(), getHeight());
	}

	@Override
	public DialogUnitValue getWidth() {
		return mWidth;
	}

	@Override
	public void setHeight(DialogUnitValue value) {
		//ignored, always "one row"
	}

	@Override
	public void setSize(DialogUnitPoint size) {
		// The Y part of size is dropped because the height cannot change.
		setWidth(size.getX());
	}

	@Override
	public void setWidth(DialogUnitValue value) {
		mWidth = value;
	}

	@Override
	public ImgEditFieldAttributes getAttributes() {
		// Bit values: 1 read-only, 2 password, 4 numeric, 8 always modified, 0x10 invisible, 0x20
		// output format. For example, a visible, read-only, numeric field gives 1|4 = 5.
		int value = 0;
		if (isModified()) value |= 8;		//always modified
		if (isPassword()) value |= 2;		//password
		if (isNumeric()) value |= 4;		//numeric
		if (isReadOnly()) value |= 1;		//read-only
		if (!isVisible()) value |= 0x10;	//invisible
		if (isOutputFormat()) value |= 0x20;	//output format
		return new ImgEditFieldAttributes(value);
	}

	@Override
	public void setAttributes(ImgEditFieldAttributes attr) {
		// Inverse of getAttributes. The invisible flag is negated back into visibility, so a round
		// trip keeps every flag.
		setAlwaysModified(attr.isModified());
		setPassword(attr.isPassword());
		setNumeric(attr.isNumeric());
		setReadOnly(attr.isReadOnly());
		setVisible(!attr.isInvisible());
		setOutputFormat(attr.isOutputFormat());
	}
}
