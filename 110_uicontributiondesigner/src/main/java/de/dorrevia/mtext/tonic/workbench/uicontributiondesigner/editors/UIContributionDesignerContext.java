/*
 * Holds the designer's DOM Root and the RootModel built from it, and tells registered listeners
 * when that model is replaced. setRoot walks the tree with a visitor that collects visible parts
 * carrying a UI contribution, then hands them to ModelFactory. A null root yields an empty
 * RootModel instead. The current file and the editor UI are plain holders, set independently of
 * the root.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ModelFactory;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

public class UIContributionDesignerContext {
    private Root mRoot;
    private RootModel mRootModel;
    /**
     * addContextListener keeps each listener in here at most once, compared with equals.
     */
    private List<UIContributionDesignerContextListener> mListeners = new ArrayList<UIContributionDesignerContextListener>();
    private IFile mCurrentFile;
    private AbstractDocumentEditorUI mDocumentEditorUI;
    
	public void setRoot(Root root) {
		this.mRoot = root;
        // Only a null root gives null here. A root with no contributing parts gives a zero-length
        // array, which still goes through ModelFactory.
        Part[] parts = findPartsWithContributions(root);
        if (parts == null) {
            this.mRootModel = new RootModel(this);
        } else {
            ModelFactory modelFactory = new ModelFactory();
            mRootModel = modelFactory.createModel(parts, this);
        }
        // Fired after mRootModel is replaced, so a listener calling getRootModel sees the new
        // model.
        fireRootModelChanged();
	}

    public Part[] findPartsWithContributions(Root root) {
        if (root == null) {
            return null;
        }
        UIContributionSearchVisitor visitor = new UIContributionSearchVisitor();
        try {
        	// No user data is passed, so partStart receives a null map.
        	root.accept(visitor, null);
        } catch (DOMVisitorException e) {
            // the parts collected so far are still returned
        }
        return visitor.getPartsWithContributions();
    }

    /**
     * Collects contributing parts in visiting order and prunes whole subtrees under parts that are
     * not visible.
     */
    private class UIContributionSearchVisitor extends DOMVisitorAdapter {
        private ArrayList<Part> mPartsWithContributions = new ArrayList<Part>();

        UIContributionSearchVisitor() {
            super(false, null);
        }

        protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {
            boolean designModeEnabled = Root.getDesignMode();
            String visibleIf = element.getVisibleIf();
            boolean visible; 
            // A part counts as visible when design mode is on, when it has no visibleIf condition,
            // or when at least one of its instances is visible.
            if (designModeEnabled || Utils.isEmpty(visibleIf)) {
                visible = true;
            } else {
                visible = false;
                // An empty instance array leaves visible false, so the part is pruned.
                AbstractPartInstance[] instances = element.getPartInstanceIndex().getPartInstances(element);
                int sizei = instances.length;
                for (int i = 0; i < sizei; i++) {
                    AbstractPartInstance instance = instances[i];
                    if (instance.isVisible()) {
                        visible = true;
                        break;
                    }
                }
            }
            if (!visible) {
                // Skipping children also drops nested parts with contributions. For example, with
                // design mode off, a part with a visibleIf and no visible instances hides every
                // contribution beneath it.
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            // Checked only after the visibility test, so a hidden part is never collected even
            // when it has a contribution.
            if (element.getUIContribution() != null) {
                mPartsWithContributions.add(element);
            }

            return DOMVisitorResult.CONTINUE;
        }

        public Part[] getPartsWithContributions() {
            return mPartsWithContributions.toArray(new Part[mPartsWithContributions.size()]);
        }
    }


    public static interface UIContributionDesignerContextListener {
        public void rootModelChanged();
    }

    public RootModel getRootModel() {
        return mRootModel;
    }

    public Root getRoot() {
        return mRoot;
    }

    public void addContextListener(UIContributionDesignerContextListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeContextListener(UIContributionDesignerContextListener listener) {
        mListeners.remove(listener);
    }

    private void fireRootModelChanged() {
        for (UIContributionDesignerContextListener l : mListeners) {
            l.rootModelChanged();
        }
    }

    public IFile getCurrentFile() {
        return mCurrentFile;
    }

    public void setCurrentFile(IFile file) {
        this.mCurrentFile = file;
    }
    
    public void setUI(AbstractDocumentEditorUI editor) {
    	mDocumentEditorUI = editor;
    }

	public AbstractDocumentEditorUI getDocumentEditorUI() {
		return mDocumentEditorUI;
	}
}
