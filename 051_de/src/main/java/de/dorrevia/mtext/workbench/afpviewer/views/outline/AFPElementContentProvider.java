package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPElement;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the outline built from the metadata tree: the root element on top, below it the
 * child elements of each element.
 */
public class AFPElementContentProvider implements ITreeContentProvider {

	private final AbstractAFPElement mRoot;

	public AFPElementContentProvider(AbstractAFPElement aRoot) {
		super();
		mRoot = aRoot;
	}

	@Override
	public void dispose() {
		// fields are disposed by garbage collector
	}

	@Override
	public void inputChanged(Viewer aViewer, Object aOldInput, Object aNewInput) {
	}

	@Override
	public Object[] getElements(Object aInputElement) {
		// The input is ignored; without metadata the outline is empty.
		return (mRoot == null) ? new Object[0] : new Object[] { mRoot };
	}

	@Override
	public boolean hasChildren(Object aElement) {
		return toElement(aElement).hasChildren();
	}

	@Override
	public Object[] getChildren(Object aParentElement) {
		return toElement(aParentElement).getChildren().toArray();
	}

	@Override
	public Object getParent(Object aElement) {
		return toElement(aElement).getParent();
	}

	private static AbstractAFPElement toElement(Object aElement) {
		if (aElement instanceof AbstractAFPElement) {
			return (AbstractAFPElement) aElement;
		}
		throw new IllegalStateException(
				String.format("Unsupported tree element selected [%s]", String.valueOf(aElement)));
	}
}
