/*
 * Shows the current provider's syntax tree in a multi-select TreeViewer, with drill-down
 * navigation, drag and drop, a context menu and a "synchronize with editor" check-box action. When
 * a part is activated, its ISyntaxTreeProvider adapter, or null, becomes the view's tree provider
 * through setTreeProvider. The tree selection goes to the provider's selectNodes on a
 * double-click, when the check action is switched on, or on each selection change while it is
 * checked. ViewContentProvider builds the tree from getChildCount and getChild of each
 * ISyntaxElement and shows the viewer input as the single top-level node.
 */
package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.PluginTransfer;

public class SyntaxTreeView extends AbstractSyntaxTreeView
{
    /**
     * Supplies the go-into, back and home navigation actions that are added to the context menu
     * and the local toolbar.
     */
    private DrillDownAdapter        drillDownAdapter;
    /**
     * The check-box synchronize action; its checked state is the only flag that
     * isSynchronizedWithEditor reads.
     */
    private Action                  action1;
    private Action                  doubleClickAction;

    /*
     * The content provider class is responsible for
     * providing objects to the view. It can wrap
     * existing objects in adapters or simply return
     * objects as-is. These objects may be sensitive
     * to the current input of the view, or ignore
     * it and always show the same content
     */

    class ViewContentProvider
        implements IStructuredContentProvider, ITreeContentProvider
    {
        /**
         * The viewer input, kept so getElements can return it as the only top-level entry.
         */
        private ISyntaxElement mRoot;

        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {
            // The input must be an ISyntaxElement or null, or this cast throws ClassCastException.
            mRoot = (ISyntaxElement) newInput;
        }

        public void dispose()
        {
            mRoot = null;
        }

        public Object[] getElements(Object parent)
        {
            // When the view site is passed as the parent, the root itself is shown as one node;
            // any other parent yields its children.
            if (parent.equals(getViewSite()))
            {
                return new Object[] { mRoot };
            }

            return getChildren(parent);
        }

        public Object getParent(Object child)
        {
            if (child instanceof ISyntaxElement)
            {
                // Lets the viewer reveal and expand the path to an element by walking up
                // getParent.
                return ((ISyntaxElement) child).getParent();
            }

            return null;
        }

        public Object[] getChildren(Object parent)
        {
            if (parent instanceof ISyntaxElement)
            {
                final ISyntaxElement element = (ISyntaxElement) parent;
                final ArrayList<ISyntaxElement> list = new ArrayList<ISyntaxElement>();

                // The count is read once and also sizes the array built below.
                final int cnt = element.getChildCount();

                for (int i = 0; i < cnt; i++)
                {
                    list.add(element.getChild(i));
                }

                // Example: an element with three children returns a three-element array in
                // getChild index order.
                return list.toArray(new ISyntaxElement[cnt]);
            }

            // Objects that are not syntax elements are treated as leaves.
            return new Object[0];
        }

        public boolean hasChildren(Object parent)
        {
            if (parent instanceof ISyntaxElement)
            {
                // Uses only the count, so no child array is built just to draw the expand marker.
                if (((ISyntaxElement) parent).getChildCount() > 0)
                {
                    return true;
                }

                return false;
            }

            return false;
        }
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // SWT.MULTI allows several nodes to be selected, and synchronizeEditorSelection passes
        // them all on as one array.
        mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        drillDownAdapter = new DrillDownAdapter(mViewer);
        mViewer.setContentProvider(new ViewContentProvider());
        mViewer.setLabelProvider(new SyntaxTreeLabelProviders());

        // add drag support
        Transfer[] transfers1 = new Transfer[] { LocalSelectionTransfer.getTransfer(), PluginTransfer.getInstance() };
        // Drags are offered as move operations through both the local-selection and the plugin
        // transfer.
        mViewer.addDragSupport(DND.DROP_MOVE, transfers1, new SyntaxTreeDragSourceAdapter(mViewer));

        // add drop support
        Transfer[] transfers2 = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        // Drops accept only the local-selection transfer, again as moves.
        mViewer
            .addDropSupport(DND.DROP_MOVE, transfers2, new SyntaxTreeDropTargetAdapter(mViewer));

        // Publishes the tree selection to the workbench through the view site.
        getSite().setSelectionProvider(new SelectionProvider(mViewer));

        HelpIds.setHelpContextId(mViewer.getControl(), "ID_SyntaxTreeView");

        // Actions must exist before contributeToActionBars, which adds action1 to the pull-down
        // and toolbar straight away; the context menu is filled later, each time it opens.
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();

        setupPartListener();

        contributeToActionBars();
    }

    /**
     * Returned through getAdapter; gives the workbench part behind the current provider, or null
     * when there is no provider or it does not adapt to IWorkbenchPart.
     */
    final IContributedContentsView mContributedContent = new IContributedContentsView()
                                                       {
                                                           public IWorkbenchPart getContributingPart()
                                                           {
                                                               return (mSyntaxProvider == null ? null : (IWorkbenchPart) mSyntaxProvider
                                                                   .getAdapter(IWorkbenchPart.class));
                                                           }
                                                       };

    private void hookContextMenu()
    {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing, so fillContextMenu rebuilds it every time it
        // opens.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener()
        {
            public void menuAboutToShow(IMenuManager manager)
            {
                fillContextMenu(manager);
            }
        });

        Menu menu = menuMgr.createContextMenu(mViewer.getControl());
        mViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other plug-ins add actions to the MB_ADDITIONS
        // group.
        getSite().registerContextMenu(menuMgr, mViewer);
    }

    private void contributeToActionBars()
    {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager)
    {
    	manager.add(action1);
    }

    private void fillContextMenu(IMenuManager manager)
    {
    	manager.add(action1);
        manager.add(new Separator());
        drillDownAdapter.addNavigationActions(manager);

        // Other plug-ins can contribute their actions here
        manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    }

    private void fillLocalToolBar(IToolBarManager manager)
    {
    	manager.add(action1);
        manager.add(new Separator());
        drillDownAdapter.addNavigationActions(manager);
    }

    private boolean isSynchronizedWithEditor()
    {
        return action1.isChecked();
    }

    private void makeActions()
    {
        action1 = new Action(Messages.getString("SyntaxTreeView.ACTION_SYNCHRONIZE_WITH_EDITOR"), IAction.AS_CHECK_BOX)
        {
            // For a check-box action, run is called after the checked state toggles, so the
            // current tree selection is pushed only when synchronization is switched on.
            public void run()
            {
                if (isSynchronizedWithEditor())
                {
                    synchronizeEditorSelection(mViewer.getSelection());
                }
            }
        };
        action1.setToolTipText(Messages.getString("SyntaxTreeView.ACTION_SYNCHRONIZE_WITH_EDITOR_HINT"));

        // The icon path comes from the message bundle and is resolved relative to this class.
        ImageDescriptor imgDescriptor = ImageDescriptor.createFromFile(SyntaxTreeView.class, Messages
            .getString("SyntaxTreeView.ACTION_SYNCHRONIZE_WITH_EDITOR_ICON"));
        action1.setImageDescriptor(imgDescriptor);

        // A double-click synchronizes the editor whatever the state of the check action.
        doubleClickAction = new Action()
        {
            public void run()
            {
                ISelection selection = mViewer.getSelection();
                synchronizeEditorSelection(selection);
            }
        };
    }

    private void synchronizeEditorSelection(ISelection selection)
    {    	
        // Without a selection or a provider there is nothing to select.
        if (selection == null || mSyntaxProvider == null)
        {
            return;
        }
    
		// The selection is cast to IStructuredSelection and each item to ISyntaxElement, so any
		// other kind throws ClassCastException; two selected nodes give a two-element array in
		// selection order.
		Object[] sel = ((IStructuredSelection) selection).toArray();
		ISyntaxElement[] elements = new ISyntaxElement[sel.length];
		
		for (int i = 0; i < sel.length; i++) {
			elements[i] = (ISyntaxElement)sel[i];
		}
		
		mSyntaxProvider.selectNodes(elements);
    }

    private void hookDoubleClickAction()
    {
        mViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                doubleClickAction.run();
            }
        });
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IContributedContentsView.class)
        {
            return mContributedContent;
        }

        return super.getAdapter(adapter);
    }

    @SuppressWarnings("rawtypes")
	@Override
    protected void onPartActivated(IWorkbenchPart part)
    {
        // Parts that do not adapt to ISyntaxTreeProvider give null, which is passed on to
        // setTreeProvider unchanged.
        ISyntaxTreeProvider provider = part.getAdapter(ISyntaxTreeProvider.class);

        setTreeProvider(provider);
    }

    @Override
    protected void onSelectionChanged(ISelection selection)
    {
        // Selection changes are forwarded only while the synchronize action is checked.
        if (isSynchronizedWithEditor())
        {
            synchronizeEditorSelection(selection);
        }
    }
    
}
