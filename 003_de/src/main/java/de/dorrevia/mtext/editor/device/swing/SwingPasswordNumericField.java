/*
 * Limits a password field to the digits 0-9 plus comma, period, minus and apostrophe. It does this
 * by running a character check after the inherited insert and replace checks. Any other character
 * makes the edit fail with a BadLocationException.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IPasswordNumericField;

import javax.swing.text.BadLocationException;

public class SwingPasswordNumericField extends SwingPasswordField implements IPasswordNumericField
{
	public SwingPasswordNumericField(IComposite parent)
	{
		this(null,parent);
	}
	
	public SwingPasswordNumericField(Object createForComponent,IComposite parent)
	{
		super(createForComponent,parent);
	}
	
	/**
	 * Fails at the first character that is neither a digit nor one of the four allowed marks. The
	 * exception carries the edit offset, not that character's index, so "12a" inserted at 5
	 * reports 5. An empty string passes.
	 */
	private void checkValue(int offset,
							String string)	throws
													BadLocationException
	{
		// Check whether the string contains valid characters
		int len = string.length();
		for(int i=0;i<len;i++)
		{
			char c = string.charAt(i);
			if(c < '0' || c > '9')
			{
				if(c!=',' && c!='.' && c!='-' && c!='\'')
					throw new BadLocationException("Invalid input",offset);
			}
		}
	}

	void checkInsertString(int offset,
						   String string)	throws
											BadLocationException
	{
		// The inherited check runs first, so a string it rejects never reaches the character
		// check.
		super.checkInsertString(offset,string);
		checkValue(offset, string);
	}
	
	void checkReplaceString(int offset,
						   int length,
						   String text)	throws
											BadLocationException
	{
		super.checkReplaceString(offset,length,text);
		checkValue(offset,text);
	}
}
