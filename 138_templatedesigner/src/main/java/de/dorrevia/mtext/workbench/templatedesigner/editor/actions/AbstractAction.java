package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for designer actions: keeps the listeners, selection, shell and editor. The superclass has
 * the same simple name, hence the qualified name.
 */
public abstract class AbstractAction extends de.dorrevia.mtext.workbench.common.actions.AbstractAction {
	/** The listeners to inform about model changes. */
	protected List<IContentActionListener> mListeners;
	/** The independent selected objects. */
	private Object[] mSelectedObjects;
	/** The shell to work with. */
	private Shell mShell;
	/** The designer content editor to work on. */
	protected TemplateDesignerContentEditor mEditor;
	
	/**
	 * Intializes the abstract action.
	 */
	public AbstractAction() {
		// Created here so add, remove and notify never see a null list.
		mListeners = new ArrayList<IContentActionListener>();
	}
	
	/**
	 * Adds a listener to this action.
	 * @param l The listener.
	 */
	public void addContentActionListener(final IContentActionListener l) {
		// Duplicates are not rejected; a listener added twice is notified twice.
		mListeners.add(l);
	}
	
	/**
	 * Removes the specified listener from this action.
	 * @param l The listener to remove.
	 */
	public void removeContentActionListener(final IContentActionListener l) {
		// Removes only the first occurrence of a listener added more than once.
		mListeners.remove(l);
	}
	
	/**
	 * Returns the independent selected objects.
	 * @return The independent selected objects.
	 */
	public Object[] getSelectedObjects() {
		// Returns the stored array itself, so changes by the caller change the selection.
		return mSelectedObjects;
	}
	
	/**
	 * Sets the independent selected objects.
	 * @param selectedObjects The independent selected objects to set.
	 */
	public void setSelectedObjects(Object[] selectedObjects) {
		this.mSelectedObjects = selectedObjects;
	}

	/**
	 * Gets the current selected object.
	 * @return The selected object.
	 */
	public Object getSelectedObject() {
		// Null for no or empty selection; with several objects only the first is returned.
		if ((mSelectedObjects != null) && (mSelectedObjects.length > 0)) {
			return mSelectedObjects[0];
		}
		return null;
	}

	/**
	 * Sets the current selected object.
	 * @param selectedObject The object to select.
	 */
	public void setSelectedObject(Object selectedObject) {
		// A null argument still yields a one-element array, so getSelectedObjects is non-empty
		// while getSelectedObject returns null.
		mSelectedObjects = new Object[]{selectedObject};
	}

	/**
	 * Notifies all listeners about done actions.
	 * @param o The object some operation has been executed on.
	 * @param t The type of change.
	 */
	protected void notifyActionExecuted(final Object o, final IContentActionListener.DesignerObjectChangeType t) {
		if (mListeners != null) {
			// Listeners are called in the order added; adding or removing one from inside a
			// callback breaks the iteration.
			for (final IContentActionListener l : mListeners) {
				l.actionExecuted(o, t);
			}
		}
	}
	
	/**
	 * Sets the shell to work with.
	 * @param shell The shell to set.
	 */
	public void setShell (Shell shell) {
		this.mShell = shell;
	}

	/**
	 * Returns the shell to work with.
	 * @return The shell to work with.
	 */
	public Shell getShell () {
		return mShell;
	}
	
	/**
	 * Returns the file the editor works on.
	 * @return The edited file.
	 */
	public IFile getEditedFile() {
		// Null while no editor is set.
		return mEditor == null ? null : mEditor.getEditedFile();
	}

	/**
	 * Returns the designer content editor to work on.
	 * @return The designer content editor to work on.
	 */
	public TemplateDesignerContentEditor getEditor() {
		return mEditor;
	}

	/**
	 * Sets the designer content editor to work on.
	 * @param editor The designer content editor to set.
	 */
	public void setEditor(TemplateDesignerContentEditor editor) {
		mEditor = editor;
	}

	/**
	 * A listener to inform the caller about done operations.
	 */
	public interface IContentActionListener {
		/**
		 * Informs about an executed operation.
		 * @param desp The affected designer object.
		 * @param t The type of operation at the source object.
		 */
		public void actionExecuted(Object desp, DesignerObjectChangeType t);
		/**
		 * Defines possible source object modification operations.
		 */
		public static enum DesignerObjectChangeType {ADD, EDIT, REMOVE, MOVE_UP, MOVE_DOWN};
	}
}
