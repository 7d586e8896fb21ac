/*
 * Dialog model item for a push button tied to a function-key code. It holds its size, caption and
 * read-only flag. Once bound to an IButton control, it reports a click by storing the key code as
 * the result of its ModelDialogSetup.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogPushButton;

public class PushButton extends DialogItem implements IDialogPushButton
{
	private DialogUnitValue mWidth;

	private DialogUnitValue mHeight;

	private int mKeyCode;

	private String mCaption;

	private ModelDialogSetup mDialogSetup;

	private boolean mReadOnly;

	public PushButton(ModelDialogSetup dialogSetup, int keyCode,
			DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
			DialogUnitValue height, String caption)
	{
		super(row, column);
		mWidth = width;
		mHeight = height;
		mCaption = caption;
		mKeyCode = keyCode;
		mDialogSetup = dialogSetup;
	}

	public DialogUnitValue getWidth()
	{
		return mWidth;
	}

	public DialogUnitValue getHeight()
	{
		return mHeight;
	}

	public DialogFieldType getId()
	{
		return DialogFieldType.PUSHBUTTON;
	}

	public String getCaption()
	{
		return mCaption;
	}

	/**
	 * Text form of the key code; for example, key code 3 gives F3.
	 */
	public String getOriginalText()
	{
		return "F" + mKeyCode;
	}

	public int getKeyCode()
	{
		return mKeyCode;
	}

	/**
	 * Casts the control to IButton, so any other control type fails with a ClassCastException;
	 * each call registers one more click listener.
	 */
	@Override
	void setControl(IControl control)
	{
		super.setControl(control);
		IButton button = (IButton) control;
		button.addClickListener(new IClickListener()
		{
			public void clickPerformed(IWidget sender)
			{
				// mKeyCode is read at click time, so a later setKeyCode changes the reported
				// result.
				mDialogSetup.setResult(mKeyCode);
			}
		});
	}

	public void setWidth(DialogUnitValue width)
	{
		mWidth = width;
	}

	public void setHeight(DialogUnitValue height)
	{
		mHeight = height;
	}

	public void setCaption(String caption)
	{
		mCaption = caption;
	}

	public void setKeyCode(int keyCode)
	{
		mKeyCode = keyCode;
	}

	/**
	 * Builds a new point from the current width and height on each call; setSize splits one back
	 * into them.
	 */
	public DialogUnitPoint getSize()
	{
		return new DialogUnitPoint(getWidth(), getHeight());
	}

	public void setSize(DialogUnitPoint size)
	{
		setWidth(size.getX());
		setHeight(size.getY());
	}

	/**
	 * The flag is only stored; nothing here keeps the click listener from firing.
	 */
	public boolean isReadOnly()
	{
		return mReadOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		mReadOnly = readOnly;
	}

}
