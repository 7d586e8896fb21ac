package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeySequenceText;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Turns a text field into an input for a keyboard shortcut: the keys pressed in the field are
 * recorded as a key sequence (JFace KeySequenceText) and shown in their formatted form. A shortcut
 * is stored in the formal form of KeySequence, e.g. "CTRL+SHIFT+I"; each change is reported to
 * valueChanged.
 */
public class ShortcutTextExtension
{
	private final KeySequenceText mKeySequenceText;

	/** Set while setShortcut fills the field, so that no change is reported. */
	private boolean mSetting;

	public ShortcutTextExtension(Text text)
	{
		mKeySequenceText = new KeySequenceText(text);
		mKeySequenceText.addPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if (!mSetting && KeySequenceText.P_KEY_SEQUENCE.equals(event.getProperty()))
				{
					valueChanged(getShortcut());
				}
			}
		});
	}

	/**
	 * Parses a stored shortcut, e.g. "CTRL+I"; null gives the empty sequence.
	 */
	public static KeySequence parseShortcut(String shortcut) throws ParseException
	{
		return KeySequence.getInstance(shortcut == null ? "" : shortcut); //$NON-NLS-1$
	}

	/**
	 * Shows the shortcut in the field; null or "" clears it.
	 */
	public void setShortcut(String shortcut) throws ParseException
	{
		KeySequence sequence = parseShortcut(shortcut);
		mSetting = true;
		try
		{
			mKeySequenceText.setKeySequence(sequence);
		}
		finally
		{
			mSetting = false;
		}
	}

	/**
	 * Returns the shortcut in the field in its formal form; "" when the field is empty.
	 */
	public String getShortcut()
	{
		return mKeySequenceText.getKeySequence().toString();
	}

	/**
	 * Called when the user has changed the shortcut.
	 *
	 * @param newValue the new shortcut in its formal form, "" when it was cleared
	 */
	public void valueChanged(String newValue)
	{
	}
}
