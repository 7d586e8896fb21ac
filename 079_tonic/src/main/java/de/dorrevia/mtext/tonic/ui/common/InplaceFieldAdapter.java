/*
 * Describes an in-place editing field bound to a data node. The field can be shown, hidden and
 * focused, reports whether it is editing and where its cursor is, and takes value-change and focus
 * handlers of the field manager.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.editor.controller.AbstractInplaceFieldManager;

public interface InplaceFieldAdapter<T> {
  public abstract DataNode getDataNode();
  public abstract void show();
  public abstract boolean hide();
  public abstract void focus(final Object args);
  public abstract boolean isEditing();
  public abstract void setValueChangeHandler(final AbstractInplaceFieldManager.ValueChangeHandler handler);
  public abstract void setFocusHandler(final AbstractInplaceFieldManager.FocusHandler handler);
  
  public abstract int getCursorPos();
}
