package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor for a keyboard shortcut: the keys pressed in the cell make up the value, a string in
 * the formal form of a key sequence (see ShortcutTextExtension).
 */
public class ShortcutCellEditor extends TextCellEditor
{
	private ShortcutTextExtension mShortcutText;

	public ShortcutCellEditor(Composite parent)
	{
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent)
	{
		Control result = super.createControl(parent);
		mShortcutText = new ShortcutTextExtension(text)
		{
			@Override
			public void valueChanged(String newValue)
			{
				markDirty();
			}
		};
		return result;
	}

	@Override
	protected Object doGetValue()
	{
		return mShortcutText.getShortcut();
	}

	@Override
	protected void doSetValue(Object value)
	{
		try
		{
			mShortcutText.setShortcut(value == null ? null : value.toString());
		}
		catch (ParseException e)
		{
			// A stored value that is no shortcut leaves the cell empty.
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}
}
