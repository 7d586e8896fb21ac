/*
 * Shows, in a virtual tree, the references from or to a set of workspace files, and lets the user
 * export that tree to XML, refresh it and go back to earlier inputs. setInput(IFile[]) feeds the
 * viewer and records a HistoryEntry (files plus the flattened and inverted flags) at the front of
 * mHistory. The history is offered through a popup menu, built by a contribution factory from the
 * first 12 entries, and through a dialog; both reach setInput(HistoryEntry), which restores the
 * flags on the content provider and the toggle commands. createPartControl must run before any
 * method that reads mContentProvider, and dispose unregisters the menu factory.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.AbstractSelectionProvider;
import de.dorrevia.mtext.workbench.datadictionary.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.ActionSetSeparator;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.handlers.HandlerProxy;
import org.eclipse.ui.menus.AbstractContributionFactory;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.IServiceLocator;

public class ResourceHierarchyView extends ViewPart
{
    private TreeViewer mViewer;
    private Action mDoubleClickAction;
    private ResourceHierarchyTreeContentProvider mContentProvider;
    /**
     * Created in the constructor so that init, which runs before createPartControl, can register
     * it on the site while the viewer does not exist yet.
     */
    private final SelectionProvider mSelectionProvider;
    private Action mExportAction;
    private Action mRefreshAction;
    /**
     * Registered with the workbench menu service in makeActions and removed again in dispose.
     */
    private AbstractContributionFactory mHistoryContributionFactory;

    /**
     * Most recent first: new entries are inserted at index 0, and lookups use HistoryEntry.equals,
     * so each combination of files and flags appears at most once when added through
     * setInput(IFile[]).
     */
    private final ArrayList<HistoryEntry> mHistory;
    /**
     * Index into mHistory of the input now shown, or -1 until the first non-empty
     * setInput(IFile[]).
     */
    private int mCurrentHistoryEntry;


    public ResourceHierarchyView()
    {
        mHistory = new ArrayList<HistoryEntry>();
        mCurrentHistoryEntry = -1;

        mSelectionProvider = new SelectionProvider();
    }


    @Override
    public void createPartControl(Composite parent)
    {
        // Unlike the base JFace method, this override does not save and restore the selection
        // around the update; it only runs the update code.
        mViewer = new TreeViewer(parent,
            SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL)
        // skip the update once the tree is disposed
        {
            @Override
            protected void preservingSelection(Runnable updateCode)
            {
                if (!getTree().isDisposed())
                {
                    updateCode.run();
                }
            }
        };
        // Hash lookup maps elements to tree items through equals and hashCode, so the elements
        // supplied must implement both consistently.
        mViewer.setUseHashlookup(true);
        // Actions are built before contributeToActionBars, which adds mExportAction and
        // mRefreshAction to the bars; the content provider is only created afterwards, so no
        // action may run before this method has finished.
        makeActions();
        hookDoubleClickAction();
        hookContextMenu();
        contributeToActionBars();

        // The provider is bound to this viewer; isInvertedReferences and isFlattened read it, so
        // they fail if called before createPartControl.
        mContentProvider = new ResourceHierarchyTreeContentProvider(mViewer);
        mViewer.setContentProvider(mContentProvider);
        mViewer.setLabelProvider(new ResourceHierarchyLabelProvider());
    }


    @Override
    public void init(IViewSite site) throws PartInitException
    {
        super.init(site);
        // Registered before the viewer exists; SelectionProvider.getSelection returns null until
        // createPartControl has run.
        site.setSelectionProvider(mSelectionProvider);
    }

    private void contributeToActionBars()
    {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        // Binds the workbench Refresh command to mRefreshAction while this view is active.
        bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(),
            mRefreshAction);
    }

    private void fillLocalPullDown(IMenuManager manager)
    {
        manager.add(new Separator());
        manager.add(mExportAction);

    }

    private void makeActions()
    {
        mDoubleClickAction = new Action()
        {
            @Override
            public void run()
            {
                // Only the first selected element decides whether anything opens, but
                // OpenFileAction receives the whole selection.
                IStructuredSelection selection = (IStructuredSelection)mViewer.getSelection();
                Object obj = selection.getFirstElement();
                if (obj instanceof IResource)
                {
                    IResource node = (IResource)obj;
                    if (node.getType() == IResource.FILE)
                    {
                        OpenFileAction ora = new OpenFileAction(getSite().getPage());
                        ora.selectionChanged(selection);
                        if (ora.isEnabled())
                            ora.run();
                    }
                }
            }
        };

        // Suggests a file name built from the input, e.g. non-inverted input a.xml and b.txt gives
        // REFERENCES_FROM text followed by "a, b.xml"; a name like ".project" keeps its dot
        // because only pos > 0 strips the extension.
        mExportAction = new Action()
        {
            @Override
            public void run()
            {
                FileDialog saveDialog = new FileDialog(getSite().getShell(), SWT.SAVE);
                saveDialog.setOverwrite(true);
                saveDialog.setText(Messages.getString("ResourceHierarchyView.EXPORT_TITLE")); //$NON-NLS-1$
                saveDialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
                saveDialog.setFilterNames(new String[] { Messages.getString("ResourceHierarchyView.XML_FILES_TYPE") }); //$NON-NLS-1$

                // Stays null when the input is not an IFile array, so the dialog opens with no
                // suggested name.
                String fileName = null;
                Object input = mViewer.getInput();
                if (input instanceof IFile[])
                {
                    IFile[] files = (IFile[])input;

                    StringBuffer name = new StringBuffer();

                    if (isInvertedReferences())
                    {
                        name.append(Messages.getString("ResourceHierarchyView.REFERENCES_TO")); //$NON-NLS-1$
                    }
                    else
                    {
                        name.append(Messages.getString("ResourceHierarchyView.REFERENCES_FROM")); //$NON-NLS-1$
                    }

                    for (int i = 0; i < files.length; ++i)
                    {
                        if (i > 0)
                        {
                            name.append(", "); //$NON-NLS-1$
                        }
                        String fn = files[i].getName();
                        int pos = fn.lastIndexOf('.');
                        if (pos > 0)
                        {
                            fn = fn.substring(0, pos);
                        }
                        name.append(fn);
                    }
                    name.append(".xml"); //$NON-NLS-1$

                    fileName = name.toString();
                }

                saveDialog.setFileName(fileName);

                // Null means the dialog was cancelled, in which case nothing is exported.
                fileName = saveDialog.open();
                if (fileName != null)
                {
                    // A separate provider with no viewer builds the export from the current input
                    // and flags without touching the displayed tree; inputChanged is called
                    // directly to load that input.
                    ResourceHierarchyTreeContentProvider provider = new ResourceHierarchyTreeContentProvider(
                        null);
                    provider.setInverted(isInvertedReferences());
                    provider.setFlattened(isFlattened());
                    provider.inputChanged(null, null, mViewer.getInput());

                    ExportHierarchyRunnable run = new ExportHierarchyRunnable(provider, new File(
                        fileName));
                    // The export runs inside the IRunnableWithProgress below, with the progress
                    // title shown.
                    CommonPlugin.busyCursorWhile(getSite().getShell(),
                        Messages.getString("ResourceHierarchyView.PROGRESS_TITLE"), run); //$NON-NLS-1$
                }
            }
        };
        mExportAction.setText(Messages.getString("ResourceHierarchyView.EXPORT_ACTION")); //$NON-NLS-1$

        // Re-running setInput with the same files rebuilds the tree; because the flags are
        // unchanged, indexOf finds the existing history entry and no duplicate is added.
        mRefreshAction = new Action()
        {
            @Override
            public void run()
            {
                Object input = mViewer.getInput();
                if (input instanceof IFile[])
                {
                    IFile[] files = (IFile[])input;
                    setInput(files);
                }
            }
        };

        IMenuService menuService = (IMenuService)Workbench.getInstance().getService(
            IMenuService.class);
        // createContributionItems is called each time the popup is built, so it always lists the
        // current history: up to 12 entries, the current one checked, then a separator and the
        // show-history command.
        mHistoryContributionFactory = new AbstractContributionFactory(
            "menu:de.dorrevia.mtext.workbench.datadictionary.toolbars.hierarchyHistoryPopup", null)
        {

            public void createContributionItems(IServiceLocator serviceLocator,
                IContributionRoot additions)
            {
                for (int i = 0; i < getHistoryMenuLength(); ++i)
                {
                    HistoryEntry item = mHistory.get(i);
                    Action a = createSelectHistoryItemAction(item, i == mCurrentHistoryEntry);
                    additions.addContributionItem(new ActionContributionItem(a), null);
                }
                additions.addContributionItem(new ActionSetSeparator("additions", "additions"), null); //$NON-NLS-1$ //$NON-NLS-2$

                CommandContributionItemParameter param = new CommandContributionItemParameter(
                    serviceLocator,
                    "de.dorrevia.mtext.workbench.datadictionary.commands.showHierarchyHistory", //$NON-NLS-1$
                    "de.dorrevia.mtext.workbench.datadictionary.commands.showHierarchyHistory", SWT.PUSH); //$NON-NLS-1$
                additions.addContributionItem(new CommandContributionItem(param), null);
            }
        };
        menuService.addContributionFactory(mHistoryContributionFactory);

        // The history is still empty here, so the show-history command starts disabled.
        setShowHistoryEnabled(false);
    }


    /**
     * The check mark marks the entry that is currently displayed.
     */
    protected Action createSelectHistoryItemAction(HistoryEntry item, boolean select)
    {
        Action a = new SelectFromHistoryAction(item);
        a.setText(item.getLabel());
        a.setChecked(select);
        return a;
    }


    /**
     * Writes the hierarchy of a prepared provider to a file; IOException and RuntimeException are
     * wrapped in InvocationTargetException, the only checked failure the runnable interface allows
     * besides InterruptedException.
     */
    private static class ExportHierarchyRunnable implements IRunnableWithProgress
    {
        private final ResourceHierarchyTreeContentProvider mProvider;
        private final File mOutputFile;


        public ExportHierarchyRunnable(ResourceHierarchyTreeContentProvider provider, File outputFile)
        {
            mProvider = provider;
            mOutputFile = outputFile;
        }


        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException
        {
            try
            {
                FileOutputStream out = new FileOutputStream(mOutputFile);
                try
                {
                    mProvider.exportXml(monitor, out);
                }
                finally
                {
                    // Closing in finally releases the file even when exportXml throws.
                    out.close();
                }
            }
            catch (IOException e)
            {
                throw new InvocationTargetException(e);
            }
            catch (RuntimeException e)
            {
                // Runtime failures are also printed to standard error before being wrapped.
                e.printStackTrace();
                throw new InvocationTargetException(e);
            }
        }
    }

    private void hookDoubleClickAction()
    {
        mViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                mDoubleClickAction.run();
            }
        });
    }


    private void hookContextMenu()
    {
        // No items are added here; registering the menu with the site lets other contributions
        // fill it based on the viewer selection.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(mViewer.getControl());
        mViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, mViewer);
    }

    @Override
    public void setFocus()
    {
        mViewer.getControl().setFocus();
    }


    @Override
    public void dispose()
    {
        // The null check and reset make a second dispose call harmless; removing the factory stops
        // the menu from building items from this view's history.
        if (mHistoryContributionFactory != null)
        {
            IMenuService menuService = (IMenuService)Workbench.getInstance().getService(
                IMenuService.class);
            menuService.removeContributionFactory(mHistoryContributionFactory);
            mHistoryContributionFactory = null;
        }
        super.dispose();
    }


    /**
     * The viewer is always updated, but history is only touched for a non-empty array. An input
     * already in the history becomes current without moving, e.g. history [B, A] and input A gives
     * current index 1; a new input C gives [C, B, A] with current index 0.
     */
    public void setInput(IFile[] selection)
    {
        setInputViewer(selection);

        if (selection != null && selection.length > 0)
        {
            // The entry takes the flags from the content provider as they are at this moment.
            HistoryEntry entry = new HistoryEntry(selection, isFlattened(), isInvertedReferences());
            mCurrentHistoryEntry = mHistory.indexOf(entry);
            if (mCurrentHistoryEntry < 0)
            {
                mHistory.add(0, entry);
                mCurrentHistoryEntry = 0;

                setShowHistoryEnabled(mHistory.size() > 0);
            }
        }
    }


    /**
     * The command's handler may be wrapped in a HandlerProxy, so it is unwrapped first; enablement
     * is only changed when the real handler is an AbstractHandler, otherwise the call does
     * nothing.
     */
    private void setShowHistoryEnabled(boolean enabled)
    {
        ICommandService cs = (ICommandService)getSite().getService(ICommandService.class);
        Command cmd = cs.getCommand("de.dorrevia.mtext.workbench.datadictionary.commands.showHierarchyHistory"); //$NON-NLS-1$

        IHandler handler = cmd.getHandler();
        if (handler instanceof HandlerProxy)
        {
            handler = ((HandlerProxy)handler).getHandler();
        }
        if (handler instanceof AbstractHandler)
        {
            ((AbstractHandler)handler).setEnabled(enabled);
        }
    }


    /**
     * An entry past the first 12 is moved to the front so that it shows up in the popup menu, e.g.
     * index 14 is removed and reinserted at 0; entries within the first 12 keep their place.
     */
    public void setInput(HistoryEntry selection)
    {
        mCurrentHistoryEntry = mHistory.indexOf(selection);
        if (mCurrentHistoryEntry >= getHistoryMenuLength())
        {
            mHistory.remove(mCurrentHistoryEntry);
            mHistory.add(0, selection);
            mCurrentHistoryEntry = 0;
        }

        // The flags are applied before the input is set, so the tree is built with the entry's
        // options.
        mContentProvider.setOptions(selection.isReversed(), selection.isFlattened(), false);
        setInputViewer(selection.getFiles());

        // The toggle command states are synchronized so the toolbar toggles match the restored
        // entry's options.
        setCommandState(
            "de.dorrevia.mtext.workbench.datadictionary.commands.ToggleFlattenedReferenceView", //$NON-NLS-1$
            "de.dorrevia.mtext.workbench.datadictionary.toggleFlattenedReferenceView", //$NON-NLS-1$
            selection.isFlattened());
        setCommandState(
            "de.dorrevia.mtext.workbench.datadictionary.commands.ToggleInvertedReferenceView", //$NON-NLS-1$
            "de.dorrevia.mtext.workbench.datadictionary.toggleInvertedReferenceView", //$NON-NLS-1$
            selection.isReversed());
    }


    /**
     * Shared by both setInput variants; the first file is expanded so that its first level of
     * references is visible right away.
     */
    private void setInputViewer(IFile[] files)
    {
        mViewer.setInput(files);
        if (files != null && files.length > 0)
            mViewer.setExpandedState(files[0], true);
    }


    /**
     * Uses the workbench command service and writes the value straight into the named state of the
     * command.
     */
    private void setCommandState(String commandId, String stateId, boolean value)
    {
        ICommandService service = (ICommandService)PlatformUI.getWorkbench().getService(
            ICommandService.class);
        Command command = service.getCommand(commandId);
        State state = command.getState(stateId);
        state.setValue(value);
    }

    /**
     * Reads and writes the selection of mViewer, so the site sees the tree's selection once
     * createPartControl has run.
     */
    private class SelectionProvider extends AbstractSelectionProvider
    {
        @Override
        public ISelection getSelection()
        {
            if (mViewer == null)
                return null;

            return mViewer.getSelection();
        }

        @Override
        public void setSelection(ISelection selection)
        {
            mViewer.setSelection(selection);
        }
    }


    /**
     * Returns the same provider that init registered, so adapter callers and the site share one
     * selection source.
     */
    @Override
    public Object getAdapter(Class adapter)
    {
        if (ISelectionProvider.class.equals(adapter))
        {
            return mSelectionProvider;
        }
        return super.getAdapter(adapter);
    }


    /**
     * HistoryEntry is immutable, so the current entry is replaced by a copy carrying the new
     * inverted flag while its files and flattened flag are kept.
     */
    public void setInvertedReferences(boolean value)
    {
        mContentProvider.setInverted(value);

        if (mCurrentHistoryEntry > -1)
        {
            HistoryEntry previous = mHistory.get(mCurrentHistoryEntry);
            HistoryEntry replace = new HistoryEntry(previous.getFiles(), previous.isFlattened(),
                value);
            mHistory.set(mCurrentHistoryEntry, replace);
        }
    }


    public boolean isInvertedReferences()
    {
        return mContentProvider.isInverted();
    }


    /**
     * Same replacement as setInvertedReferences, but for the flattened flag, keeping the files and
     * reversed flag.
     */
    public void setFlattened(boolean value)
    {
        mContentProvider.setFlattened(value);

        if (mCurrentHistoryEntry > -1)
        {
            HistoryEntry previous = mHistory.get(mCurrentHistoryEntry);
            HistoryEntry replace = new HistoryEntry(previous.getFiles(), value,
                previous.isReversed());
            mHistory.set(mCurrentHistoryEntry, replace);
        }
    }


    public boolean isFlattened()
    {
        return mContentProvider.isFlattened();
    }

    /**
     * Value object for one history input; equality and hashing cover the file array contents and
     * both flags but not the label.
     */
    public static class HistoryEntry
    {
        private final String mLabel;
        private final IFile[] mFiles;
        private final boolean mFlattened;
        private final boolean mReversed;


        /**
         * Needs at least one file, since the label reads files[0]; the array is stored without
         * copying, so callers must not change it afterwards because equals and hashCode read it.
         * Example: two files, first /p/a.xml, flattened only, gives "/p/a.xml, ..." followed by
         * the LABEL_FLAT text.
         */
        public HistoryEntry(IFile[] files, boolean flattened, boolean reversed)
        {
            mFiles = files;
            mFlattened = flattened;
            mReversed = reversed;

            StringBuffer label = new StringBuffer();
            label.append(mFiles[0].getFullPath().toString());
            if (mFiles.length > 1)
                label.append(", ..."); //$NON-NLS-1$

            if (reversed && flattened)
            {
                label.append(Messages.getString("ResourceHierarchyView.LABEL_REVERSED_FLAT")); //$NON-NLS-1$
            }
            else if (reversed)
            {
                label.append(Messages.getString("ResourceHierarchyView.LABEL_REVERSED")); //$NON-NLS-1$
            }
            else if (flattened)
            {
                label.append(Messages.getString("ResourceHierarchyView.LABEL_FLAT")); //$NON-NLS-1$
            }

            mLabel = label.toString();
        }


        public String getLabel()
        {
            return mLabel;
        }


        public IFile[] getFiles()
        {
            return mFiles;
        }


        public boolean isFlattened()
        {
            return mFlattened;
        }


        public boolean isReversed()
        {
            return mReversed;
        }


        /**
         * 1231 and 1237 are the values Boolean.hashCode uses, keeping the hash consistent with
         * equals.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;

            result = prime * result + Arrays.hashCode(mFiles);

            result = prime * result + (mFlattened ? 1231 : 1237);

            result = prime * result + (mReversed ? 1231 : 1237);

            return result;
        }


        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HistoryEntry other = (HistoryEntry)obj;

            if (!Arrays.equals(mFiles, other.mFiles))
                return false;
            if (mFlattened != other.mFlattened)
                return false;
            if (mReversed != other.mReversed)
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
    }


    /**
     * The popup lists at most 12 entries; setInput(HistoryEntry) uses the same bound to decide
     * when to move an entry to the front.
     */
    private int getHistoryMenuLength()
    {
        return Math.min(mHistory.size(), 12);
    }


    /**
     * Does nothing while the history is empty; otherwise it opens the dialog on the live history
     * list with the current entry preselected and applies the chosen entry only when the dialog
     * ends with OK.
     */
    public void showHistoryDialog()
    {
        if (mHistory.size() == 0)
            return;

        ResourceHierarchyHistoryDialog dlg = new ResourceHierarchyHistoryDialog(getSite().getShell(),
            mHistory);
        if (mCurrentHistoryEntry > -1)
        {
            dlg.setInitialSelections(new Object[] { mHistory.get(mCurrentHistoryEntry) });
        }
        if (dlg.open() == Window.OK)
        {
            Object[] sel = dlg.getResult();
            if (sel.length > 0 && sel[0] instanceof HistoryEntry)
            {
                setInput((HistoryEntry)sel[0]);
            }
        }

        // Enablement is worked out again from the list size after the dialog closes.
        setShowHistoryEnabled(mHistory.size() > 0);
    }


    /**
     * Each popup item holds its entry; running it goes through setInput(HistoryEntry), which moves
     * the entry forward if needed and restores its flags.
     */
    private class SelectFromHistoryAction extends Action
    {
        private final HistoryEntry mItem;


        public SelectFromHistoryAction(HistoryEntry item)
        {
            mItem = item;
        }


        @Override
        public void run()
        {
            setInput(mItem);
        }
    }
}
