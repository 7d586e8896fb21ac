/*
 * Lets a syntax-tree view drive the forms designer graphical editor through the SyntaxTreeProvider
 * interface. Nearly every operation is forwarded to the editor held in mEditor. The provider
 * computes only sibling navigation itself: it skips children that fail
 * GraphicsViewUtils.isAllowedChild and hands the sibling it finds to the editor's moveElement as
 * the successor. Selections coming from the view run while the editor's selecting-syntax-elements
 * flag is raised.
 */
package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;

public class GraphicsViewProvider extends SyntaxTreeProvider {

    /**
     * Editor that every call is delegated to. It is set once in the constructor and is not
     * null-checked, so a null editor fails on first use.
     */
    private FormsDesignerGraphicalEditor mEditor;

    public GraphicsViewProvider(FormsDesignerGraphicalEditor editor) {
        super(null, null, false);
        mEditor = editor;
    }

    @Override
    public void selectNodes(ISyntaxElement[] nodes) {
        // The flag stays raised for the whole selection and is cleared in finally, so it is reset
        // even if selecting or activating throws.
        mEditor.setSelectingSyntaxElements(true);
        try {
            mEditor.selectSyntaxElements(nodes);
            // Only a single-node selection activates that node's parent; a selection of several
            // nodes is just selected.
            if (nodes.length == 1) {
                mEditor.activateParent(nodes[0]);
            }
        } finally {
            mEditor.setSelectingSyntaxElements(false);
        }
    }

    public Object getAdapter(Class adapterClass) {
        return mEditor.getAdapter(adapterClass);
    }

    public IAdaptable getElementPart(ISyntaxElement element) {
        return mEditor.find(element);
    }

    public boolean hasActiveParent(ISyntaxElement element) {
        return mEditor.hasActiveParent(element);
    }

    public void activateParent(ISyntaxElement element) {
        mEditor.activateParent(element);
    }

    public void setInactiveDimmed(boolean dimmed) {
        mEditor.setInactiveDimmed(dimmed);
    }

    public boolean isInactiveDimmed() {
        return mEditor.isInactiveDimmed();
    }

    public boolean isHiddenElement(ISyntaxElement element) {
        return mEditor.isHiddenElement(element);
    }

    public void hideElement(ISyntaxElement element, boolean hidden) {
        mEditor.showElement(element, hidden);
    }

    public boolean canDeleteElement(ISyntaxElement selectedElement) {
        return mEditor.canDeleteElement(selectedElement);
    }

    public void deleteElement(ISyntaxElement selectedElement) {
        mEditor.deleteElement(selectedElement);
    }

    public void createVectorGraphic() {
        mEditor.createVectorGraphic();
    }

    public void createFormContainer() {
        mEditor.createFormContainer();
    }

    public boolean canMoveElement(boolean moveUp, ISyntaxElement element) {
        // An element can move exactly when an allowed sibling exists in the chosen direction, so
        // the first or last allowed child cannot move further that way.
        ISyntaxElement sibling = getSibling(element, moveUp);
        if (sibling != null) {
            return true;
        }
        return false;
    }

    public void moveElementUpDown(boolean moveUp, ISyntaxElement element) {
        ISyntaxElement sibling = getSibling(element, moveUp);
        // moving down: the element is inserted before the sibling that follows the next one
        if (!moveUp) {
            // Example with allowed children A, B, C: moving A down finds B and then C, so C is
            // passed as successor and A ends up after B. Moving B down finds C and then nothing,
            // so null is passed as successor.
            sibling = getSibling(sibling, moveUp);
        }
        // The element's current parent is passed, so these moves never change the parent.
        mEditor.moveElement(element, sibling, element.getParent());
    }

    /**
     * Returns the nearest child of the element's parent in the given direction that passes
     * isAllowedChild, skipping any other children. It returns null for a null element, for an
     * element without a parent, for one its parent cannot find, or when no allowed child lies that
     * way.
     */
    private ISyntaxElement getSibling(ISyntaxElement element, boolean moveUp) {
        if (element == null || element.getParent() == null) {
            return null;
        }
        ISyntaxElement parent = element.getParent();
        ISyntaxElement result = null;
        int index = parent.indexOf(element);
        if (index == -1) {
            return null;
        }
        if (moveUp) {
            for (int i = index - 1; i >= 0; i--) {
                ISyntaxElement child = parent.getChild(i);
                if (GraphicsViewUtils.isAllowedChild(child)) {
                    result = child;
                    break;
                }
            }
        } else {
            for (int i = index + 1; i < parent.getChildCount(); i++) {
                ISyntaxElement child = parent.getChild(i);
                if (GraphicsViewUtils.isAllowedChild(child)) {
                    result = child;
                    break;
                }
            }
        }
        return result;
    }

    public ISyntaxElement getSuccessor(ISyntaxElement element) {
        // The successor is the next allowed sibling, the same one a step down starts from.
        ISyntaxElement sibling = getSibling(element, false);
        return sibling;
    }

    public void dropElements(List<ISyntaxElement> elements,
            ISyntaxElement parent, ISyntaxElement successor, boolean copy) {
        // The editor takes successor before parent, the reverse of this method's parameter order.
        mEditor.dropElements(elements, successor, parent, copy);
    }

    public void copyElements(List<ISyntaxElement> elements, boolean cut) {
        mEditor.copyElements(elements, cut);
    }

    public void pasteElements(ISyntaxElement parent, ISyntaxElement successor) {
        mEditor.pasteElements(parent, successor);
    }

    public IAction getAction(String actionID) {
        return mEditor.getAction(actionID);
    }

}
