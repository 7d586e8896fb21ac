/*
 * Builds the PCL viewer toolbar and keeps it in step with whichever PCL viewer editor is active.
 * contributeToToolBar creates every item once and keeps in fields the ones that must change later.
 * setActiveEditor points those items at the new editor and registers this contributor as the
 * viewer's info handler, so the viewer calls back updateZoom and updateFocusedPage when zoom or
 * page changes. Button actions read mActiveEditor only when pressed, so they act on whichever
 * editor setActiveEditor accepted most recently.
 */
package de.dorrevia.mtext.workbench.pclviewer.editors;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.pclviewer.Messages;
import de.dorrevia.mtext.workbench.pclviewer.PCLViewerPlugin;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.ExportDocument;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.PageCountViewer;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.PageSelector;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.ZoomSelector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorActionBarContributor;

public class PCLViewerActionBarContributor extends EditorActionBarContributor implements DocumentInfoObserver {
    private static final Log LOG = LogFactory.getLog(PCLViewerActionBarContributor.class);

    private PCLViewerEditor mActiveEditor;
    private IContributionManager mContributionManager;
    private ZoomSelector mZoomSelector;
    private PageSelector mPageSelector;
    private PageCountViewer mPageCountViewer;
    private Action mNextPageAction;
    private Action mPreviousPageAction;
    private ExportDocument mExport;

    @Override
    public void contributeToToolBar(IToolBarManager toolBarManager) {
        // Kept so updateFocusedPage can refresh the toolbar after it changes which navigation
        // buttons are enabled.
        mContributionManager = toolBarManager;
        // The call order fixes the left-to-right order of the toolbar items: zoom combo, real
        // size, the two fit buttons, the two rotate buttons, navigation, dump, then export.
        createZoomCombo(toolBarManager);
        createShowPagesInRealSize(toolBarManager);
        createFitButtons(toolBarManager);
        createRotateButtons(toolBarManager);
        createNavigationControls(toolBarManager);
        createShowDump(toolBarManager);
        createExport(toolBarManager);
    }

    private void createZoomCombo(IToolBarManager toolBarManager) {
        // Held in a field because setActiveEditor hands it the editor and updateZoom pushes the
        // viewer's current zoom into it.
        mZoomSelector = new ZoomSelector("de.dorrevia.mtext.workbench.pclviewer.zoomSelector");
        toolBarManager.add(mZoomSelector);
    }

    private void createFitButtons(IToolBarManager toolBarManager) {
        Action fitPageOnHeight = new Action() {
            @Override
            public void run() {
                // mActiveEditor is read when the button is pressed, not when it is built; it is
                // only assigned once setActiveEditor receives a PCLViewerEditor.
                mActiveEditor.getViewerPage().fitPageOnHeight();
            }
        };
        fitPageOnHeight.setId("de.dorrevia.mtext.workbench.pclviewer.fitPageOnHeight");
        fitPageOnHeight.setToolTipText(Messages.getString("PCLViewer.Toolbar.FitPageOnHeight"));
        fitPageOnHeight.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconZoomPage.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(fitPageOnHeight));

        Action fitPageOnWdith = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().fitPageOnWidht();
            }
        };
        fitPageOnWdith.setId("de.dorrevia.mtext.workbench.pclviewer.fitPageOnWidth");
        fitPageOnWdith.setToolTipText(Messages.getString("PCLViewer.Toolbar.FitPageOnWidth"));
        fitPageOnWdith.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconZoomWidth.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(fitPageOnWdith));
    }

    private void createRotateButtons(IToolBarManager toolBarManager) {
        Action rotateCCW = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().rotateCounterClockwise();
            }
        };
        rotateCCW.setId("de.dorrevia.mtext.workbench.pclviewer.rotateCCW");
        rotateCCW.setToolTipText(Messages.getString("PCLViewer.Toolbar.RotateCCW"));
        rotateCCW.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconRotateCCW.png"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(rotateCCW));

        Action rotateCW = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().rotateClockwise();
            }
        };
        rotateCW.setId("de.dorrevia.mtext.workbench.pclviewer.rotateCW");
        rotateCW.setToolTipText(Messages.getString("PCLViewer.Toolbar.RotateCW"));
        rotateCW.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconRotateCW.png"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(rotateCW));
    }

    private void createNavigationControls(IToolBarManager toolBarManager) {
        // Previous and next are fields, unlike the other buttons, because updateFocusedPage
        // enables and disables them as the focused page changes.
        mPreviousPageAction = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().previousPage();
            }
        };
        mPreviousPageAction.setId("de.dorrevia.mtext.workbench.pclviewer.previousPage");
        mPreviousPageAction.setToolTipText(Messages.getString("PCLViewer.Toolbar.PreviousPage"));
        mPreviousPageAction.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconPreviousPage.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(mPreviousPageAction));

        // The page selector and the page count display sit between the previous and next buttons,
        // and both are updated from the active editor.
        mPageSelector = new PageSelector("de.dorrevia.mtext.workbench.pclviewer.pageSelector");
        toolBarManager.add(mPageSelector);

        mPageCountViewer = new PageCountViewer("de.dorrevia.mtext.workbench.pclviewer.pagesNum");
        toolBarManager.add(mPageCountViewer);

        mNextPageAction = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().nextPage();
            }
        };
        mNextPageAction.setId("de.dorrevia.mtext.workbench.pclviewer.nextPage");
        mNextPageAction.setToolTipText(Messages.getString("PCLViewer.Toolbar.NextPage"));
        mNextPageAction.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconNextPage.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(mNextPageAction));
    }

    private void createShowDump(IToolBarManager toolBarManager) {
        Action showDump = new Action() {
            @Override
            public void run() {
                try {
                    // Opens the dump view by its id in the active workbench page. A
                    // PartInitException is not passed on: it is shown in an error dialog and
                    // logged.
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.pclviewer.dump");
                } catch (PartInitException e) {
                    final Shell shell = Display.getCurrent().getActiveShell();
                    MessageDialog.openError(shell,
                                            Messages.getString("PCLViewer.Toolbar.ShowDump.ErrorDialog.Title"),
                                            Messages.getString("PCLViewer.Toolbar.ShowDump.ErrorDialog.Message"));
                    LOG.error("Unable to open view of PCL dump", e);
                }
            }
        };
        showDump.setId("de.dorrevia.mtext.workbench.pclviewer.showDump");
        showDump.setToolTipText(Messages.getString("PCLViewer.Toolbar.ShowDump"));
        showDump.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconDump.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(showDump));
    }

    private void createExport(IToolBarManager toolBarManager) {
        // ExportDocument is itself an action, kept in a field so setActiveEditor can tell it which
        // editor's document to export.
        mExport = new ExportDocument();
        mExport.setId("de.dorrevia.mtext.workbench.pclviewer.export");
        mExport.setToolTipText(Messages.getString("PCLViewer.Toolbar.ExportDocument"));
        mExport.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconExport.png"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(mExport));
    }

    private void createShowPagesInRealSize(IToolBarManager toolBarManager) {
        Action showPagesInRealSize = new Action() {
            @Override
            public void run() {
                mActiveEditor.getViewerPage().showPagesInRealSize();
            }
        };
        showPagesInRealSize.setId("de.dorrevia.mtext.workbench.pclviewer.showPagesInRealSize");
        showPagesInRealSize.setToolTipText(Messages.getString("PCLViewer.Toolbar.ShowPagesInRealSize"));
        showPagesInRealSize.setImageDescriptor(PCLViewerPlugin.getImageDescriptor("iconRealSize.gif"));
        toolBarManager.add(new AlwaysEnabledActionContributionItem(showPagesInRealSize));
    }

    @Override
    public void setActiveEditor(IEditorPart targetEditor) {
        // Editors of other types are ignored, so the toolbar stays bound to the last PCL viewer
        // editor that was activated.
        if (!(targetEditor instanceof PCLViewerEditor))
            return;
        mActiveEditor = (PCLViewerEditor) targetEditor;
        mZoomSelector.setActiveEditor(mActiveEditor);
        mPageSelector.setActiveEditor(mActiveEditor);
        mExport.setActiveEditor(mActiveEditor);
        // The page count is read once here from the editor's loaded pages; updateFocusedPage
        // compares against this stored number to decide whether next is enabled.
        mPageCountViewer.setNumPages(mActiveEditor.getNumPages());

        // After this call the viewer reports zoom and focused-page changes back through updateZoom
        // and updateFocusedPage.
        mActiveEditor.getViewerPage().setInfoHandler(this);
    }

    @Override
    public void updateZoom(double zoom) {
        mZoomSelector.setZoom(zoom);
    }

    @Override
    public void updateFocusedPage(int pageNum) {
        mPageSelector.setFocusedPage(pageNum);

        // Page numbers are treated as 1-based. With 5 pages, page 5 disables next and page 1
        // disables previous; with a one-page document both are disabled.
        mNextPageAction.setEnabled(pageNum != mPageCountViewer.getNumPages());
        mPreviousPageAction.setEnabled(pageNum != 1);

        // update(true) forces the items to re-read their actions' state so the new enablement
        // appears. The null check covers a callback that arrives before contributeToToolBar has
        // run.
        if (mContributionManager != null)
            mContributionManager.update(true);
    }

    /**
     * Wraps each toolbar action. Returning true from isEnabledAllowed ignores any enablement
     * override supplied by the parent manager, so a button's state follows only its action's own
     * enabled flag, which is how the previous and next buttons get greyed out.
     */
    private class AlwaysEnabledActionContributionItem extends ActionContributionItem {
        public AlwaysEnabledActionContributionItem(IAction action) {
            super(action);
        }

        @Override
        protected boolean isEnabledAllowed() {
            return true;
        }
    }
}
