package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDateField;
import de.dorrevia.mtext.editor.device.IValueChangedListener;

import java.awt.Component;
import java.awt.Container;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class SwingDateField extends SwingControl implements IDateField
	{
	SwingDateFieldComponent mEditField;
	private ValueChangedListenerList mChangeListeners;

	// we also have to validate the maximum accepted length of the resulting string
	private int mMaxLength=0;

	// switch which is turned off by setText(value, true) to bypass the maximum length validation
	private boolean mValidateInput=true;

	private boolean mFocusNextIfFilled;
	private String mInvalidValueMessage;

	public SwingDateField(IComposite parent)
		{
		this(null,parent);
		}
	
	public SwingDateField(Object createForComponent, IComposite parent)
		{
		super(createForComponent,parent);
		}

	@Override
	void initializeControls(Object createForComponent)
		{
		if(createForComponent==null)
			{
			mEditField=new SwingDateFieldComponent(this);
			AbstractDocument document=(AbstractDocument)mEditField.getDocument();
			document.setDocumentFilter(new MaxLenDocumentFilter());
			
			}
		else
			mEditField=(SwingDateFieldComponent)createForComponent;

		initialize(mEditField);
		}


	@Override
	Component getSwingComponent()
		{
		return mEditField;
		}

	@Override
	Component getFocusComponent()
		{
		// use the editor field, not the date input field
		return mEditField.getEditor();
		}
	
	@Override
	public String getText()
		{
		return mEditField.getText();
		}

	@Override
	public void setText(String value)
		{
		setText(value,false);
		}
	
	
	@Override
	public void setText(String value, boolean bypassValidation)
		{
		if(bypassValidation)
			mValidateInput=false;
		// The finally restores validation even if setText throws, so later user input is always
		// length-checked.
		try
			{
			mEditField.setText(value);
			}
		finally
			{
			mValidateInput=true;
			}
		}

	@Override
	public void setDateFormat(String format)
		{
		mEditField.setDateFormat(format);
		}

	@Override
	public String getDateFormat()
		{
		return mEditField.getDateFormat();
		}

	@Override
	public int getMaxLength()
		{
		return mMaxLength;
		}

	@Override
	public void setMaxLength(int value)
		{
		mMaxLength=value;
		}
	
	@Override
	public void addValueChangeListener(IValueChangedListener notification)
		{
		if(mChangeListeners==null)
			mChangeListeners=new ValueChangedListenerList();
		mChangeListeners.add(notification);
		}

	@Override
	public void removeValueChangeListener(IValueChangedListener notification)
		{
		if(mChangeListeners!=null)
			{
			mChangeListeners.remove(notification);
			if(mChangeListeners.getCount()==0)
				mChangeListeners=null;
			}
		}

	/**
	 * Check if the given string could be inserted at the given position. 
	 * A MaxLength validation is done. In case the new length would exceed 
	 * the allowed maximum, a BadLocationException is thrown.
	 * @param offset The text position where the string is inserted to.
	 * @param string The string to be inserted
	 * @throws BadLocationException Is thrown if modification is not allowed.
	 */
	void checkInsertString(int offset, String string) throws BadLocationException
		{
		// A max length of 0 or less means no limit. With max 10 and 8 characters present,
		// inserting 2 passes and inserting 3 is rejected.
		if(mValidateInput && mMaxLength>0 && mEditField.getText().length()+string.length()>mMaxLength)
			{
			// Thrown before the bypass is called, so the document stays unchanged.
			throw new BadLocationException("Text too long",offset);
			}
		}
	
	/**
	 * Check if the to be inserted text at the given position with the given length 
	 * is valid. 
	 * MaxLength validation is done. In case the new length would exceed 
	 * the allowed maximum, a BadLocationException is thrown. 
	 * @param offset The text position where the string is inserted to.
	 * @param length The length of the text which is to be replaced.
	 * @param text The text to be inserted.
	 * @throws BadLocationException Thrown in case of invalid modification. 
	 */
	void checkReplaceString(int offset, int length, String text) throws BadLocationException
		{
		// simple case: compute using string lengths
		if(mValidateInput && mMaxLength>0 && mEditField.getText().length()+text.length()-length>mMaxLength)
			{
			// The replaced length is subtracted: with max 10 and 10 characters present, replacing
			// 1 with 2 gives 11 and is rejected.
			throw new BadLocationException("Text too long",offset);
			}
		}
	
	/**
	 * Inspects if the next component should automatically be focused, if the current component contains all the allowed characters.
	 */
	private void checkFocusNext()
		{
		// inspect if automatic focus of the next component is requested,
		// and the maximum number of characters were reached
		if(mFocusNextIfFilled && mMaxLength>0 && mEditField.getEditor().getCaretPosition()==mMaxLength && mEditField.getText().length()==mMaxLength)
			{
			// give next component the focus
			Container focusCycleRoot=mEditField.getFocusCycleRootAncestor();
			if(focusCycleRoot!=null)
				{
				// The next component is looked up after the inner editor in the focus cycle root's
				// traversal policy.
				Component next=focusCycleRoot.getFocusTraversalPolicy().getComponentAfter(focusCycleRoot, getFocusComponent());
				if(next!=null)
					{
					next.requestFocusInWindow();
					}
				}
			}
		}
	
	/**
	 * Document filter that checks the maximum length and notifies the value change listeners.
	 */
	class MaxLenDocumentFilter extends DocumentFilter
		{
		@Override
		public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
			{
			// Removal cannot exceed the max length, so it is not checked and does not trigger
			// focus-next.
			fb.remove(offset,length);
			if(mChangeListeners!=null)
				{
				// Listeners receive the whole text after the change, also for programmatic setText
				// calls.
				mChangeListeners.notify(SwingDateField.this,mEditField.getText());
				}
			}

		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,AttributeSet attr) throws BadLocationException
			{
			// check for maxlen
			checkInsertString(offset, string);
			fb.insertString(offset,string,attr);
			if(mChangeListeners!=null)
				{
				mChangeListeners.notify(SwingDateField.this,mEditField.getText());
				}
			
			// Runs after the insert, so caret and length reflect the new text; focus moves only
			// with the caret at the end of a full field.
			checkFocusNext();
			}
 
		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
			// check for maxlen
			checkReplaceString(offset, length, text);
			fb.replace(offset, length, text, attrs);
			if(mChangeListeners!=null)
				{
				mChangeListeners.notify(SwingDateField.this,mEditField.getText());
				}
			
			checkFocusNext();
			}
		}

	@Override
	public boolean isFocusNextIfFilled()
		{
		return mFocusNextIfFilled;
		}

	@Override
	public void setFocusNextIfFilled(boolean focusNextIfFilled)
		{
		mFocusNextIfFilled = focusNextIfFilled;
		}

	@Override
	public String getInvalidValueMessage()
		{
		return mInvalidValueMessage;
		}

	@Override
	public void setInvalidValueMessage(String messageFormat, Locale locale)
		{
		mInvalidValueMessage=messageFormat;
		MessageFormat fmt=null;
		// A null or empty message leaves the format null.
		if(messageFormat!=null && messageFormat.length()>0)
			fmt=new MessageFormat(messageFormat,locale);
		mEditField.setInvalidDateFormatMessage(fmt);
		// The MessageFormat is built with the given locale, which is also set on the
		// field.
		mEditField.setLocale(locale);
		}


	}
