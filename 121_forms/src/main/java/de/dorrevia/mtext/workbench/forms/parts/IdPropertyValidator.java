/*
 * Checks a typed element ID. Empty text is accepted. Otherwise the ID must pass
 * SyntaxElementIdGenerator.validateId for this element and contain only letters, digits, '-' or
 * '_'. The message of the first check that fails is returned.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementIdGenerator;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class IdPropertyValidator implements ICellEditorValidator
{
	private IIdentifiableSyntax mSyntaxElement;

	public IdPropertyValidator(IIdentifiableSyntax syntaxElement)
	{
		mSyntaxElement = syntaxElement;
	}
	
	public String isValid(Object value)
	{
		String s = (String) value;
		
		// Empty text passes, so an ID can be cleared.
		if (StringUtilities.isEmpty(s))
			return null;
		
		// Because this duplicate check runs first, an ID that is both duplicated and badly formed
		// reports the duplicate message.
		boolean isValid = SyntaxElementIdGenerator.validateId(s, mSyntaxElement);
		
		if (!isValid)
			return String.format(Messages.getString("IdPropertyValidator.DUPLICATED_ID"), s);

		for (int i = 0; i < s.length(); i++) 
		{ 
			char c = s.charAt(i); 
			// For example, "a.b" stops at '.', and the message names both the ID and that
			// character.
			if (!Character.isLetterOrDigit(c) && (c != '-') && (c != '_'))
				return String.format(Messages.getString("IdPropertyValidator.INVALID_ID"), s, c);
		} 		
		
		return null;
	}
}
