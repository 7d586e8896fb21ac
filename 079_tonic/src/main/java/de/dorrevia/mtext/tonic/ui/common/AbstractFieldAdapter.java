/*
 * Binds an editor field to a DataNode. initUI shows the node's value and its definition's
 * description. When the user edits, setValue compares the new value with the node's value and, if
 * they differ, reports the change to the ValueChangeHandler instead of writing the node itself.
 * Before comparing, it adopts a replacement node when the parent holds a different node for the
 * same definition.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;

import java.util.Objects;
import java.util.Stack;

public abstract class AbstractFieldAdapter<T> 
{
	private DataNode mDataNode;
	/**
	 * One handler slot: setting a handler replaces the previous one, and every notify method does
	 * nothing while the slot is null.
	 */
	protected ValueChangeHandler mValueChangeHandler;
	
	protected AbstractFieldAdapter(DataNode dataNode)
	{
		mDataNode = dataNode;
	}
	
	protected void initUI()
	{
		applyValue(getValue());
		applyDescription(getDescription());
	}
	
	public DataNode getDataNode()
	{
		return mDataNode;
	}
	
	public void setDataNode(DataNode dataNode)
	{
		mDataNode = dataNode;
	}
	
	public String getGroup()
	{
		return null;
	}
	
	/**
	 * Needs a node to be set, unlike getValue and getDescription, which return null when there is
	 * none.
	 */
	public String getName()
	{
		return mDataNode.getName();
	}
	
	protected void setValue(T value)
	{
		if (mDataNode == null)
			return;
		
		// The node is re-resolved first, so that both the comparison and the old value passed on
		// refer to the node the parent currently holds.
		checkAbsentNodeRecreated();
		Object currentValue = mDataNode.getValue();
		
		handleValueChange(value, currentValue);
	}
	
	/**
	 * Example: "a" against "a" or null against null reports nothing, but "a" against null calls
	 * notifyValueChanged("a", null).
	 */
	protected void handleValueChange(T value, Object currentValue)
	{
		if (! isValueEqual(value, currentValue))
			notifyValueChanged(value, currentValue);		
	}
	
	public boolean isValueEqual(Object value1, Object value2)
	{
		return Objects.equals(value1, value2);
	}
	
	private void checkAbsentNodeRecreated()
	{
		if (mDataNode == null)
			return;
		
		DataNodeParent parent = mDataNode.getParent();
		if (parent != null)
		{
			// The comparison is by identity, so any other node object the parent returns for this
			// definition replaces the current one.
			DataNode node = parent.getAbsent(mDataNode.getDefinition());
			if (node != null && node != mDataNode)
				mDataNode = node;
		}
	}
	
	public void notifyValueChanged(T newValue, Object oldValue)
	{
		if (mValueChangeHandler != null)
			mValueChangeHandler.onValueChanged(this, newValue, oldValue);
	}
	
	public void notifyMultipleValueChanged(AbstractFieldAdapter<?>[] fieldAdapters, Object[] newValues, Object[] oldValues)
	{
		if (mValueChangeHandler != null)
			mValueChangeHandler.onMultipleValueChanged(fieldAdapters, newValues, oldValues);
	}
	
	public void notifyInvalidValueAdjusted(String message)
	{
		if (mValueChangeHandler != null)
			mValueChangeHandler.onInvalidValueAdjusted(message);
	}
	
	public T getValue()
	{
		// The cast is unchecked; a node value of another type fails only where the caller uses it
		// as T.
		return mDataNode != null ? (T) mDataNode.getValue() : null;
	}
	
	protected String getDescription()
	{
		return mDataNode != null ? mDataNode.getDefinition().getDescription() : null;
	}
	
	public HandlerRegistration setValueChangeHandler(ValueChangeHandler valueChangeHandler)
	{
		mValueChangeHandler = valueChangeHandler;
		// removeHandler clears whatever handler is in the slot at the moment it is called.
		return new HandlerRegistration() 
		{
			@Override
			public void removeHandler()
			{
				mValueChangeHandler = null;
			}
		};
	}
	
	public abstract void applyValue(Object value);
	protected abstract void applyDescription(String description);
	public abstract void applyEnabled(boolean enabled);
	public abstract void focus();
	/**
	 * Focus the adapter without notifying the controller, e.g. during a value
	 * change operation.
	 */
	public  abstract void focusSilent();
	
	
	/**
	 * Finish some pending edit operations, e.g. editing of an inplace field.
	 */
	public void finishEditing()
	{
		
	}

	/**
	 * Only nodes with a computed definition trigger onResetValue, passing the adapter's current
	 * value; a node must be set.
	 */
	public void resetDataNodeValue() 
	{
		if (mValueChangeHandler != null && getDataNode().getDefinition().isComputed())
			mValueChangeHandler.onResetValue(this, getValue());			
	}

	
	/**
	 * Receives the edits the adapter reports; the adapter itself never writes a value into the
	 * node.
	 */
	public static interface ValueChangeHandler
	{
		void onValueChanged(AbstractFieldAdapter<?> fieldAdapter, Object newValue, Object oldValue);		
		void onMultipleValueChanged(AbstractFieldAdapter<?>[] fieldAdapters, Object[] newValues, Object[] oldValues);
		void onMultipleValueChanged(AbstractFieldAdapter<?>[] fieldAdapters, Object[] newValues, Object[] oldValues, Stack<Runnable> runCommands);
		void onInvalidValueAdjusted(String message);
		void onResetValue(AbstractFieldAdapter<?> fieldAdapter, Object newValue);
	}
	
	public interface ConfirmableValueChangeHandler extends ValueChangeHandler 
	{
		void editingConfirmed(boolean isConfirmed);
	}
}
