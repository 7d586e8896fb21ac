/*
 * Supplies the tree viewer with the AFP structure. The single top element is a RootAdapter built
 * from the root node, the file name, the error handler and a page number resolver. Every other
 * element must be a TreeItem, which answers for its own children and parent, and anything else
 * makes the provider throw IllegalStateException. getElements ignores its argument and builds a
 * new RootAdapter on each call.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.providers;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.RootAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class XDomContentProvider implements ITreeContentProvider {

	private final AFPObjectNode mRoot;
	private final String mFileName;
	private StructureErrorHandler mAFPErrorHandler;
	private final PageNumberResolver mPageNumberResolver;

	public XDomContentProvider(AFPObjectNode aRoot, List<Page> aPages, String aFileName,
			StructureErrorHandler aAFPErrorHandler) {
		super();
		mFileName = aFileName;
		mRoot = aRoot;
		mAFPErrorHandler = aAFPErrorHandler; 
		// The resolver is built once here, so the whole tree is walked once per provider, and the
		// same resolver is passed to every RootAdapter handed out.
		mPageNumberResolver = new PageNumberResolver(mRoot, aPages);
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
		return new Object[] {
				new RootAdapter(mRoot, mFileName, mAFPErrorHandler, mPageNumberResolver) };
	}

	@Override
	public boolean hasChildren(Object aElement) {
		if (aElement instanceof TreeItem) {
			return ((TreeItem) aElement).hasTreeChildren();
		} else {
			throw new IllegalStateException(
					String.format("Unsupported tree element selected [%s]", String.valueOf(aElement)));
		}
	}

	@Override
	public Object[] getChildren(Object aParentElement) {
		if (aParentElement instanceof TreeItem) {
			return ((TreeItem) aParentElement).getTreeChildren().toArray();
		} else {
			throw new IllegalStateException(
					String.format("Unsupported tree element selected [%s]", String.valueOf(aParentElement)));
		}
	}

	@Override
	public Object getParent(Object aElement) {
		if (aElement instanceof TreeItem) {
			return ((TreeItem) aElement).getTreeParent();
		} else {
			throw new IllegalStateException(
					String.format("Unsupported tree element selected [%s]", String.valueOf(aElement)));
		}
	}
}
