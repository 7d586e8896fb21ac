/*
 * Inplace variant of a field adapter, bound to one fixed DataNode. initUI converts the node value
 * with toFieldValue and shows it. setValue reports any value that differs from the node's value to
 * the manager's handler, passing the node itself. Unlike AbstractFieldAdapter, the node is never
 * replaced, and there is no null-node guard.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.editor.controller.AbstractInplaceFieldManager;

import java.util.Objects;

public abstract class AbstractInplaceFieldAdapter<T> implements InplaceFieldAdapter<T>
{
	private final DataNode mDataNode;
	private AbstractInplaceFieldManager.ValueChangeHandler mValueChangeHandler;
	protected AbstractInplaceFieldManager.FocusHandler mFocusHandler;
	
	public AbstractInplaceFieldAdapter(DataNode dataNode)
	{
		mDataNode = dataNode;
	}
	
	@Override
	public DataNode getDataNode() { return mDataNode;	}

	public T getValue() {return (T) mDataNode.getValue();}
	
	@Override
	public void setValueChangeHandler(AbstractInplaceFieldManager.ValueChangeHandler handler)
	{
		mValueChangeHandler = handler;
	}
	
	@Override
	public void setFocusHandler(AbstractInplaceFieldManager.FocusHandler handler) {mFocusHandler = handler;}	
	
	/**
	 * Defaults to -1; subclasses that track a caret can override this.
	 */
	@Override
	public int getCursorPos() {return -1;}
	
	protected void initUI()
	{
		applyValue(toFieldValue(getValue()));
	}
	
	protected void setValue(Object value)
	{
		Object currentValue = mDataNode.getValue();
		// Objects.equals makes null against null count as equal, so no notification is sent.
		if (! Objects.equals(value, currentValue))
			notifyValueChanged(value, currentValue);		
	}
	
	protected void notifyValueChanged(Object newValue, Object oldValue)
	{
		if (mValueChangeHandler != null)
			mValueChangeHandler.onValueChanged(mDataNode, newValue, oldValue);
	}

	/**
	 * Ignores focus requests unless a subclass overrides this.
	 */
	@Override public void focus(Object parameter) {}
	
	protected abstract void applyValue(T value);
	protected abstract T toFieldValue(Object value);
	protected abstract Object toNodeValue(T value);
}
