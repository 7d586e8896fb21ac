/*
 * Shows the syntax tree of the current syntax tree provider in mViewer, which subclasses provide.
 * setTreeProvider moves the provider listener to the new provider and passes its root to setInput.
 * setInput in turn moves the syntax tree listener to that root's source code, so root, property
 * and structure changes each refresh the viewer. A part listener registered by setupPartListener
 * passes editor activation on to the subclass. The inner SelectionProvider republishes viewer
 * selections as property sources.
 */
package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxTreeListener;
import de.dorrevia.mtext.util.source.SyntaxTreeEvent;

import java.util.Iterator;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractSyntaxTreeView extends ViewPart {
    protected TreeViewer mViewer;
    protected ISyntaxTreeProvider mSyntaxProvider;

    public AbstractSyntaxTreeView() {
        super();
    }

    public abstract void createPartControl(Composite parent);

    /**
     * The returned listener only drives the viewer: a new root goes through
     * doSyntaxTreeRootChanged, property changes update the given elements, and located or selected
     * elements are pushed into the viewer.
     */
    protected ISyntaxProviderListener createSyntaxProviderListener() {
        return new ISyntaxProviderListener() {
            public void syntaxTreeRootChanged(ISyntaxTreeProvider provider, ISyntaxElement syntaxRoot) {
                doSyntaxTreeRootChanged(provider, syntaxRoot);
            }

            public void syntaxPropertiesChanged(ISyntaxTreeProvider provider, ISyntaxElement modifiedElement) {
                mViewer.update(modifiedElement, null);
            }

            public void syntaxPropertiesChanged(ISyntaxTreeProvider provider, ISyntaxElement[] modifiedElements) {
                mViewer.update(modifiedElements, null);
            }

            public void syntaxElementLocated(ISyntaxTreeProvider provider, ISyntaxElement locatedElement) {
                // mInternalSetSelection is true only while the provider's selection is pushed into
                // the viewer, letting selection handlers tell it apart from a user selection;
                // finally resets it even if setSelection throws.
                mInternalSetSelection = true;
                try {
                    mViewer.setSelection(new StructuredSelection(locatedElement));
                } finally {
                    mInternalSetSelection = false;
                }
            }

            public void syntaxElementsSelected(ISyntaxTreeProvider provider, ISyntaxElement[] selectedElements) {
                mInternalSetSelection = true;
                try {
                    mViewer.setSelection(new StructuredSelection(selectedElements));
                } finally {
                    mInternalSetSelection = false;
                }
            }
        };
    }

    /**
     * Level passed to expandToLevel after each new input; subclasses override it to expand
     * further.
     */
    protected int getExpandLevel() {
        return 0;
    }

    protected ISyntaxTreeListener createSyntaxTreeListener() {
        return new ISyntaxTreeListener() {
            public void structureChanged(SyntaxTreeEvent event) {
                final ISyntaxElement parent = event.getParent();
                // The refresh runs later on the display's UI thread rather than in the notifying
                // thread, and it refreshes the changed parent's subtree with labels updated.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        mViewer.refresh(parent, true);
                    }
                });
            }
        };
    }

    protected void setupPartListener() {
        // Needs an active workbench window. The part service is kept so dispose can remove the
        // same listener, and dispose skips removal if this was never called.
        Workbench workbench = Workbench.getInstance();
        IPartService partService = workbench.getActiveWorkbenchWindow().getPartService();
        mPartListener = createPartListener();
        partService.addPartListener(mPartListener);
        mPartService = partService;
    }

    @Override
    public void dispose() {
        super.dispose();

        if (mPartService != null) {
            mPartService.removePartListener(mPartListener);
            mPartService = null;
        }

    }

    public void setTreeProvider(ISyntaxTreeProvider provider) {
        // The same provider only refreshes. A different one has the listener detached from the old
        // provider before it is attached to the new one, so only the current provider notifies
        // this view; its root is then shown, or the viewer is cleared.
        if (provider != mSyntaxProvider) {
            if (mSyntaxProvider != null) {
                mSyntaxProvider.removeSyntaxProviderListener(mSyntaxProviderListener);
            }

            mSyntaxProvider = provider;

            if (mSyntaxProvider != null) {
                mSyntaxProvider.addSyntaxProviderListener(mSyntaxProviderListener);
                setInput(mSyntaxProvider.getRootElement());
            } else {
                setInput(null);
            }
        } else {
            mViewer.refresh();
        }
    }

    /**
     * Field initializers run before any constructor body, so these factory methods are called
     * during construction, and a subclass override runs before the subclass's own fields are set.
     * Each listener is the same instance for the view's whole life, which lets every remove call
     * match its add.
     */
    protected final ISyntaxProviderListener mSyntaxProviderListener = createSyntaxProviderListener();
    protected final ISyntaxTreeListener mSyntaxTreeListener = createSyntaxTreeListener();
    private IPartListener mPartListener;
    private IPartService mPartService;
    protected boolean mInternalSetSelection;

    /**
     * Lets other parts obtain the current provider, which is null when none is set.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == ISyntaxTreeProvider.class) {
            return mSyntaxProvider;
        }

        return super.getAdapter(adapter);
    }

    public void setFocus() {
        mViewer.getControl().setFocus();
    }

    protected IPartListener createPartListener() {
        return new IPartListener() {
            public void partActivated(IWorkbenchPart part) {
                if (part instanceof IEditorPart) {
                    onPartActivated(part);
                }
            }

            public void partBroughtToTop(IWorkbenchPart part) {
            }

            public void partClosed(IWorkbenchPart part) {
                // Fires for any closed part, editor or not, and clears both the provider and the
                // viewer input.
                setTreeProvider(null);
            }

            public void partDeactivated(IWorkbenchPart part) {
                if (part instanceof IEditorPart) {
                    onPartDeactivated(part);
                }
            }

            public void partOpened(IWorkbenchPart part) {
            }
        };
    }

    protected abstract void onPartActivated(IWorkbenchPart part);

    protected void onPartDeactivated(IWorkbenchPart part) {
    }

    protected void setInput(ISyntaxElement element) {
        // Does nothing until the viewer has a content provider.
        if (mViewer.getContentProvider() == null) {
            return;
        }

        ISourceCode previousSource = null;
        ISyntaxElement previous = (ISyntaxElement) mViewer.getInput();
        if (previous != null) {
            previousSource = previous.getSourceCode();
        }

        ISourceCode sourceCode = null;
        if (element != null) {
            sourceCode = element.getSourceCode();
        }

        // Compared by identity: the syntax tree listener moves only when the source code changes,
        // so repeated inputs from one source never register it twice.
        if (sourceCode != previousSource) {
            if (previousSource != null) {
                previousSource.removeSyntaxTreeListener(mSyntaxTreeListener);
            }
            if (sourceCode != null) {
                sourceCode.addSyntaxTreeListener(mSyntaxTreeListener);
            }
        }

        mViewer.setInput(element);

        mViewer.expandToLevel(getExpandLevel());
    }

    protected abstract void onSelectionChanged(ISelection selection);

    /**
     * Callback method to get informed if the effective tree of a syntax provider selection
     * has been changed (e.g. by adding or removing nodes).
     * @param provider a syntax provider which is currently connected to the tree
     * @param syntaxRoot its new root
     */
    protected void doSyntaxTreeRootChanged(ISyntaxTreeProvider provider, ISyntaxElement syntaxRoot) {
        // Ignores roots from a provider that has since been replaced.
        if (provider == mSyntaxProvider) {
            setInput(syntaxRoot);
        }
    }

    public class SelectionProvider implements ISelectionProvider {
        private final ListenerList mListeners = new ListenerList();
        /**
         * Shadows the view's mViewer: inside this class it is the viewer given to the constructor.
         */
        private final Viewer mViewer;

        public SelectionProvider(Viewer viewer) {
            viewer.addSelectionChangedListener(createSelectionChangeListener());
            mViewer = viewer;
        }

        private ISelectionChangedListener createSelectionChangeListener() {
            return new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    // Outside listeners get the converted selection before the view's
                    // onSelectionChanged sees the raw tree selection.
                    fireSelectionChange(event);
                    onSelectionChanged(event.getSelection());
                }
            };
        }

        private void fireSelectionChange(SelectionChangedEvent originalEvent) {
            // Requires the viewer to deliver structured selections, as a TreeViewer does.
            IStructuredSelection treeSelection = (IStructuredSelection) originalEvent.getSelection();
            StructuredSelection selection = getSelection(treeSelection);
            SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
            Object listeners[] = mListeners.getListeners();
            for (int i = 0; i < listeners.length; i++) {
                ((ISelectionChangedListener) listeners[i]).selectionChanged(event);
            }
        }

        /**
         * Maps each selected syntax element to the provider's property source in selection order,
         * so two selected elements yield two property sources. With no provider the result is
         * empty, whatever is selected.
         */
        private StructuredSelection getSelection(IStructuredSelection treeSelection) {
            Object parts[];
            if (mSyntaxProvider != null) {
                parts = new Object[treeSelection.size()];
                Iterator it = treeSelection.iterator();
                int i = 0;
                while (it.hasNext()) {
                    parts[i] = mSyntaxProvider.getPropertySource((ISyntaxElement) it.next());
                    i++;
                }
            } else {
                parts = new Object[0];
            }
            StructuredSelection selection = new StructuredSelection(parts);
            return selection;
        }

        public void addSelectionChangedListener(ISelectionChangedListener listener) {
            mListeners.add(listener);
        }

        public ISelection getSelection() {
            return getSelection((IStructuredSelection) mViewer.getSelection());
        }

        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Takes the viewer's own element selection, not the property-source form that getSelection
         * returns.
         */
        public void setSelection(ISelection selection) {
            mViewer.setSelection(selection);
        }
    }
}
