package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content of the Tree is filtered to only those elements with associated visual
 * elements. So all layer elements and artificial text flows like flow objects,
 * CR and FORMAT statements are left out as tree items.
 * Note, the actual underlying hierarchy is not compromised.
 * 
 *
 */
public class GraphicsViewContentProvider implements ITreeContentProvider {

	// artificial root acting as container for all the form page objects
	FormPageSyntax mRoot;
	FormsDesignerGraphicsView mView;

	public GraphicsViewContentProvider(FormsDesignerGraphicsView view) {
		mView = view;
	}

	public void dispose() {
		mRoot = null;
		mView = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Input must be a FormPageSyntax or null; any other type fails the cast.
		mRoot = (FormPageSyntax) newInput;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Top-level items are the filtered children of the input, so the input itself is never
		// shown.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ISyntaxElement) {
			ISyntaxElement element = (ISyntaxElement) parentElement;

			ArrayList<ISyntaxElement> list = new ArrayList<ISyntaxElement>();

			getChildren(element, list);

			return list.toArray(new ISyntaxElement[list.size()]);
		}

		return new Object[] {};
	}

	/**
	 * Add to the input list all the ISyntaxElements which are direct descendants
	 * of the input parent element and which are displayable in the designer graphics
	 * view tree (so having a visual representation, that is a visual element in
	 * the forms designer).
	 * <br>If the parent element does not have any of these elements as direct descendant,
	 * all immediate children of element are checked for that property.
	 * @param parent the element for which the children should be returned.
	 * @param list the list to which the identified direct children elements will be added
	 */
	public void getChildren(ISyntaxElement parent, List<ISyntaxElement> list) {
		int cnt = parent.getChildCount();

		for (int i = 0; i < cnt; i++) {
			ISyntaxElement child = parent.getChild(i);
			// An element that is not allowed is replaced by its allowed descendants at any depth,
			// so the tree skips the intermediate elements.
			if (GraphicsViewUtils.isAllowedChild(child)) {
				list.add(child);
			} else {
				getChildren(child, list);
			}
		}
	}

	public Object getParent(Object element) {
		if (element instanceof ISyntaxElement) {
			// Returns the syntax parent, which may be an element filtered out of the tree.
			return ((ISyntaxElement) element).getParent();
		}

		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof ISyntaxElement) {
			// Builds the full filtered child list on each call, descending through elements that
			// are not displayed.
			if (getChildren(element).length > 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

}
