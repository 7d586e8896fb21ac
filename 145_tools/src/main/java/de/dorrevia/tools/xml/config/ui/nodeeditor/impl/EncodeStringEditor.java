/*
 * Replaces the editor's value with its PasswordEncryptor encoding when the button, labelled from
 * the message bundle, is pressed.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.tools.xml.config.ui.resource.Messages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/** Extension of the {@link StringButtonNodeEditor} that changes the value using the {@link PasswordEncryptor}. */
public class EncodeStringEditor extends StringButtonNodeEditor
{
	@Override
	protected String changePressed()
	{
		String value = getValue();
		try
		{
			// Empty values come back unchanged; a RuntimeException during encoding is logged and
			// the unencoded value is returned instead.
			if (StringUtilities.isEmpty(value))
				return value;
			else
				return PasswordEncryptor.encode(value);
		}
		catch (RuntimeException e)
		{
			Debug.message("Encountered an exception when encrypting:" + e.getLocalizedMessage(), 5);
			return value;
		}
	}

	
	@Override
	public void createContent(Composite parent, FormToolkit toolkit, final int numColumns)
	{
		super.createContent(parent, toolkit, numColumns);

		// Set after super.createContent so it applies to the content just built.
		setChangeButtonText(Messages.getString("EncodeStringEditor.encode"));
	}


}
