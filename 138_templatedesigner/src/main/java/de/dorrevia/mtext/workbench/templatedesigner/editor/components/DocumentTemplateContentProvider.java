package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.templatedesigner.editor.components.ContentEditorComposite.TreeViewerInput;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the content tree of a document template: the template itself is the one root item,
 * below it the designer objects with their children. Data providers and the serial number of the
 * template are no children and so are not shown here.
 */
public class DocumentTemplateContentProvider implements ITreeContentProvider {

    private TreeViewerInput mInput;

    public DocumentTemplateContentProvider(TreeViewerInput input) {
        mInput = input;
    }

    public Object[] getElements(Object inputElement) {
        DocumentTemplateObject template = mInput == null ? null : mInput.getTemplate();
        // Without a template the tree stays empty.
        return template == null ? new Object[0] : new Object[] { template };
    }

    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof AbstractDesignerObject) {
            return ((AbstractDesignerObject) parentElement).getChildren().toArray();
        }
        return new Object[0];
    }

    public Object getParent(Object element) {
        if (element instanceof AbstractDesignerObject) {
            return ((AbstractDesignerObject) element).getParent();
        }
        return null;
    }

    public boolean hasChildren(Object element) {
        return getChildren(element).length > 0;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Each input gets its own provider, so the input given to the constructor stays.
    }

    public void dispose() {
        mInput = null;
    }
}
