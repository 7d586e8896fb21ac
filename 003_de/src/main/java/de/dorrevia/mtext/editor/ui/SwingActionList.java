package de.dorrevia.mtext.editor.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Action;

/**
 * This list of actions is also an action itself. Added actions can be
 * addressed with an index. Settings are made for all the child actions at the same time.
 *
 * SwingActionList objects are used to store multiple actions to be assigned for
 * a certain command. In order to address all the actions at the same time, the
 * Action interface may be used to manipulate (set properties, add listeners...)
 * all the child actions at the same time. Setting an enabled property or something else
 * will not be done atomically and listeners will be triggered multiple times.
 */
class SwingActionList implements Action
{
	/**
	 * Raw list of Action objects; get() casts each entry.
	 */
	private ArrayList mList = new ArrayList();

	/**
	 * Duplicates are allowed, and an action added twice receives every setting and event twice.
	 */
	void add(Action a)
	{
		mList.add(a);
	}

	int size()
	{
		return mList.size();
	}

	Action get(int index)
	{
		return (Action) mList.get(index);
	}

	/**
	 * Check if all the actions are enabled or not. This action list is enabled
	 * only if all the actions in it are enabled.
	 *
	 * @return <code>true</code> if all the actions in this action list are enabled
	 * or <code>false</code> if any of the actions is currently not enabled
	 */
	public boolean isEnabled() {
		// An empty list reports enabled, because no action disables it.
		int cnt = size();
		for (int i = 0; i < cnt; i++)
		{
			if (!get(i).isEnabled())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Set the enable state of all actions.
	 *
	 * @param b
	 *            <code>true</code> to enable all or <code>false</code> to disable
	 */
	public void setEnabled(boolean b) {
		// Each child fires its own change events, so listeners may be notified once per action.
		int cnt = size();
		for (int i = 0; i < cnt; i++)
		{
			get(i).setEnabled(b);
		}
	}

	/**
	 * Add a property change listener to all the actions.
	 *
	 * @param listener
	 *            the listener to be added to all actions in this action list
	 *
	 * @see Action#addPropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		int cnt = size();
		// A listener added here receives events from each child separately.
		for (int i = 0; i < cnt; i++)
		{
			get(i).addPropertyChangeListener(listener);
		}
	}

	/**
	 * Remove a property change listener from all the actions.
	 *
	 * @param listener
	 *            the listener to be removed from all actions in this action list
	 *
	 * @see Action#removePropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		int cnt = size();
		for (int i = 0; i < cnt; i++)
		{
			get(i).removePropertyChangeListener(listener);
		}
	}

	/**
	 * Get a value from the first action of this action list. All actions must have
	 * the same key and value attributes.
	 *
	 * @param key the attribute key string
	 * @return the value that is associated with the given key
	 *
	 * @see Action#getValue
	 */
	public Object getValue(String key) {
		int cnt = size();
		if (cnt > 0)
		{
			// Only the first action is asked, so differing values in later actions go unseen.
			return get(0).getValue(key);
		}
		else
		{
			// An empty list has no values.
			return null;
		}
	}

	/**
	 * Add or replace an attribute value in all the actions.
	 *
	 * @param key the attribute key string
	 * @param value the new value to be stored in all actions of this action list
	 */
	public void putValue(String key, Object value)
	{

		int cnt = size();
		for (int i = 0; i < cnt; i++)
		{
			get(i).putValue(key, value);
		}
	}

	/**
	 * Perform an action by calling the actionPerformed() method of all
	 * actions in this action list.
	 *
	 * @param e carries the event data to be passed to the actions
	 *
	 * @see Action#actionPerformed
	 */
	public void actionPerformed(ActionEvent e)
	{
		int cnt = size();
		// Children run in insertion order with the same event. An exception stops the remaining
		// ones.
		for (int i = 0; i < cnt; i++)
		{
			get(i).actionPerformed(e);
		}
	}

}
