/*
 * Base for actions run on a tree viewer's selection. A caller stores the selected tree objects
 * with setSelectedObjects, and the helper methods filter that list into plain elements, span
 * items, span item objects or UI contribution models. Listeners added with addActionListener are
 * told, through the notify methods subclasses call, when an action is about to run, has run or has
 * failed. Actions that change content start disabled when the designer is read-only.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractUIContributionObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public abstract class AbstractTreeAction extends AbstractContentDesignerAction {
	protected TreeViewer mTreeViewer;
	private List<IActionListener> mListeners = new ArrayList<IActionListener>();
	private List<AbstractObject> mSelectedObjects;

	public AbstractTreeAction(TreeViewer treeViewer, ContentDesigner designer) {
		super(treeViewer.getTree().getShell(), designer);
		init(treeViewer, designer);
	}

    public AbstractTreeAction(TreeViewer treeViewer, ContentDesigner designer, int style) {
        super(treeViewer.getTree().getShell(), designer, style);
        init(treeViewer, designer);
    }

    private void init(TreeViewer treeViewer, ContentDesigner designer) {
        mTreeViewer = treeViewer;
        if (isContentModification() && designer.isReadOnly()) {
        	setEnabled(false);
        }
	}
    
    public List<AbstractObject> getSelectedObjects() {
		return mSelectedObjects;
	}

	public void setSelectedObjects(List<AbstractObject> selectedObjects) {
		this.mSelectedObjects = selectedObjects;
	}
	
	/**
	 * Returns the first selected object, or null when no list or an empty list is stored.
	 */
	public AbstractObject getSelectedObject() {
	    if (mSelectedObjects != null && mSelectedObjects.size() > 0) {
	        return mSelectedObjects.get(0);
	    }
	    return null;
	}
	
	public void addActionListener(IActionListener listener) {
		mListeners.add(listener);
	}
	
	public void removeActionListener(IActionListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Listeners run in the order they were added, and each receives the same list and this action.
	 */
	protected void notifyTreeActionExecuted(List<AbstractObject> objects) {
		if (mListeners != null) {
			for (IActionListener listener : mListeners) {
				listener.actionExecuted(objects, this);
			}
		}
	}
	
	protected void notifyTreeActionAboutToExecute(List<AbstractObject> objects) {
		if (mListeners != null) {
			for (IActionListener listener : mListeners) {
				listener.actionAboutToExecute(objects, this);
			}
		}
	}
	
	protected void notifyTreeActionFailed(List<AbstractObject> objects) {
		if (mListeners != null) {
			for (IActionListener listener : mListeners) {
				listener.actionFailed(objects, this);
			}
		}
	}

	/**
	 * Needs a non-null selection list, since the loop reads it directly. Element objects whose
	 * element is a SpanItem are left out, so span items appear only in getSelectedSpanItems.
	 */
	protected List<Element> getSelectedElements() {
	    List<Element> elements = new ArrayList<Element>();
        for (AbstractObject o : mSelectedObjects) {
            if (o instanceof AbstractElementObject) {
                Element eo = ((AbstractElementObject) o).getElement();
                if (!(eo instanceof SpanItem)) {
                    elements.add(eo);
                }
            }
        }
        return elements;
    }
	
	/**
	 * Tests the element of every selected object, whatever its type. For example, a selection of
	 * one plain element object and one object holding a SpanItem yields a list with just that
	 * SpanItem.
	 */
	protected List<SpanItem> getSelectedSpanItems() {
        List<SpanItem> items = new ArrayList<SpanItem>();
        for (AbstractObject o : mSelectedObjects) {
            Object eo = o.getElement();
            if (eo instanceof SpanItem) {
                items.add((SpanItem) eo);
            }
        }
        return items;
    }
	
	/**
	 * Keeps only UI contribution objects and adds the model each one holds.
	 */
	protected List<BasicModel> getSelectedUIContributions() {
        List<BasicModel> items = new ArrayList<BasicModel>();
        for (AbstractObject o : mSelectedObjects) {
            if (o instanceof AbstractUIContributionObject) {
                items.add(((AbstractUIContributionObject) o).getElement());
            }
        }
        return items;
    }
    
    /**
     * Unlike getSelectedSpanItems, this returns the tree objects themselves rather than the span
     * items they hold.
     */
    protected List<AbstractSpanItemObject> getSelectedSpanItemsObjects() {
        List<AbstractSpanItemObject> items = new ArrayList<AbstractSpanItemObject>();
        for (AbstractObject o : mSelectedObjects) {
            if (o instanceof AbstractSpanItemObject) {
                items.add((AbstractSpanItemObject) o);
            }
        }
        return items;
    }
}
