/*
 * Holds value-change listeners and forwards both change notifications and pre-change vetoes to
 * them in index order.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;

/**
 * Liste von Listeners, an welche ValueChanged-Events weitergereicht werden.
 */
public class ValueChangedListenerList extends ListenerList
{
	ValueChangedListenerList()
	{
	}

	IValueChangedListener getListener(int index)
	{
		return ((IValueChangedListener) get(index));
	}

	void notify(IWidget sender, String value)
	{
		for (int i = 0; i < getCount(); i++)
		{
			getListener(i).valueChanged(sender, value);
		}
	}

	/**
	 * Each listener is asked in turn to approve the edit. The first refusal returns false and
	 * skips the remaining listeners, and with no listeners the change is allowed.
	 */
	boolean notifyBeforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion)
	{
		for (int i = 0; i < getCount(); i++)
		{
			if (!getListener(i).beforeChange(sender, current, replaceFrom, replaceCount, insertion))
			{
				return (false);
			}
		}
		return (true);
	}
}
