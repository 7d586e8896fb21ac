/*
 * Hosts a form design page and a plain text source page over the same editor input, and keeps the
 * source page's document as the one store of the form text. The design page reads and writes that
 * text only through the DesignerDataProvider. Its writes are flagged by mInternalChange so the
 * source document listener does not echo them back as a refresh. The design page is refreshed from
 * the source text when its tab is selected and whenever that text changes while it is active.
 * Dirty state, saving and the part name all come from the source page, and the
 * FormIODesignerContributor is bound to this editor so undo and redo stay usable on the design
 * page.
 */
package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

import de.dorrevia.mtext.tonic.workbench.formiodesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Tonic FormIO designer, implemented as an Eclipse MultiPageEditor with source page
 * and design page.
 */
public class FormIODesigner extends MultiPageEditorPart
{
    private static final String MESSAGE_PREFIX = "FormIODesigner";

    private FormIODesignerDesignPage mDesignPage;

    private FormIODesignerSourcePage mSourcePage;

    /**
     * Page indices as returned by addPage; since the design page is added first it gets 0 and the
     * source page gets 1.
     */
    private int mDesignPageIndex;

    private int mSourcePageIndex;

    private IDocumentListener mSourceDocumentListener;

    /**
     * True only while DesignerDataProvider.changeData runs, so the document listener can tell
     * design-page writes from user edits in the source page.
     */
    private boolean mInternalChange = false;

    /**
     * Kept in a field so one listener instance is registered with every undo/redo action.
     */
    private IPropertyChangeListener mActionPropertyChangeListener;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        super.init(site, input);
        setPartName(input.getName());
    }

    @Override
    protected void createPages()
    {
        // The design page is added first so it becomes the first tab; mSourcePage must be assigned
        // before the data provider or the action lookup below can use it.
        createDesignPage();
        createSourcePage();

        // initialize the page
        mDesignPage.loadContent();

        // assure that the contributor has an editor assigned
        IEditorActionBarContributor contributor = getEditorSite()
            .getActionBarContributor();
        // Only a FormIODesignerContributor is wired up; with any other contributor the actions get
        // no design-page listener.
        if (contributor instanceof FormIODesignerContributor)
        {
            final FormIODesignerContributor designerContributor = (FormIODesignerContributor) contributor;
            designerContributor.setActiveEditor(FormIODesigner.this);

            // When an undo/redo action changes a property, such as its enabled state, the action
            // bars are refreshed, but only while the design page is active.
            mActionPropertyChangeListener = new IPropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent event)
                {
                    if (getActiveEditor() == mDesignPage)
                    {
                        designerContributor.updateActionBars();
                    }
                }
            };

            // Register the property change listener with the actions
            for (String actionId : FormIODesignerContributor.ACTION_IDS)
            {
                IAction action = getSourcePage().getAction(actionId);
                action.addPropertyChangeListener(mActionPropertyChangeListener);
            }
        }

        // setActivePage calls pageChange; the flag stops that first switch from refreshing the
        // design page right after loadContent has filled it.
        mCreatingPages = true;
        try
        {
            setActivePage(mDesignPageIndex);
        }
        finally
        {
            mCreatingPages = false;
        }
    }

    private void createDesignPage()
    {
        DesignerDataProvider designerDataProvider = new DesignerDataProvider();
        mDesignPage = new FormIODesignerDesignPage(designerDataProvider);
        try
        {
            // The design page receives the same editor input as the source page.
            mDesignPageIndex = addPage(mDesignPage, getEditorInput());
            setPageText(mDesignPageIndex, Messages.getString("FormIODesigner.DesignPageName"));
        }
        catch (PartInitException e)
        {
            CommonPlugin.logError(getClass(), "Error creating design page editor", e);
            CommonPlugin.errorMessage(getClass(), 
                Messages.getString("FormIODesigner.ErrorMsgTitle"), 
                Messages.getString("FormIODesigner.CreateDesignerEditorFailed") 
                    + e.getLocalizedMessage());
        }
    }

    private void createSourcePage()
    {
        mSourcePage = new FormIODesignerSourcePage();

        try
        {
            mSourcePageIndex = addPage(mSourcePage, getEditorInput());
            setPageText(mSourcePageIndex, Messages.getString("FormIODesigner.SourcePageName"));
        }
        catch (PartInitException e)
        {
            CommonPlugin.logError(getClass(), "Error creating code page editor", e);
            CommonPlugin.errorMessage(getClass(), 
                Messages.getString("FormIODesigner.ErrorMsgTitle"), 
                Messages.getString("FormIODesigner.CreateSourceEditorFailed") + e.getLocalizedMessage());
        }

        // get notified when edit area title changes (e.g. changed from
        // "*file1.xx" to "file1.xx") or editor input has changed
        // (forwarded with multi page)
        mSourcePage.addPropertyListener(new IPropertyListener()
        {
            @Override
            public void propertyChanged(Object source, int propId)
            {
                // Any other property id is ignored.
                switch (propId)
                {
                    case IEditorPart.PROP_TITLE:
                        // set part name to match source page partname
                        String sourcePartName = mSourcePage.getPartName();
                        setPartName(sourcePartName);
                        break;
                    case IEditorPart.PROP_DIRTY:
                        // forward dirty property change from source page
                        fireDirtyPropertyChange();
                        break;
                    // When the source page replaces its input, this editor takes the same input
                    // and notifies its own listeners.
                    case IEditorPart.PROP_INPUT:
                        // input of source page changed: set to real source
                        // input the handler might have created
                        IEditorInput editorInput2 = mSourcePage.getEditorInput();
                        setInputWithNotify(editorInput2);
                        break;
                }
            }
        });

        // get notified when the source content is directly modified:
        // refresh the design page
        mSourceDocumentListener = new IDocumentListener()
        {
            @Override
            public void documentAboutToBeChanged(DocumentEvent event)
            {
            }
            // Refreshes only for edits that did not come from the design page: changeData writes
            // are skipped through mInternalChange. While the source page is active no refresh is
            // done, since pageChange refreshes when the design tab is selected again.
            @Override
            public void documentChanged(DocumentEvent event)
            {
                // check if the change was done via code editor and not via data update
                if (!mInternalChange && getActivePage() == mDesignPageIndex)
                {
                    refreshDesignPage();
                }
            }
        };
        // The listener is removed again in dispose.
        mSourcePage.getDocument().addDocumentListener(mSourceDocumentListener);
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        // Saving goes through the source page; the dirty event is fired afterwards so the editor's
        // dirty marker is updated.
        mSourcePage.doSave(monitor);
        fireDirtyPropertyChange();
    }

    @Override
    public void doSaveAs()
    {
        mSourcePage.doSaveAs();
        // Adopts whatever input the source page ended up with after its save-as.
        setInput(mSourcePage.getEditorInput());
        
        fireDirtyPropertyChange();
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        // no SaveAs support
        return false;
    }

    /**
     * Forward dirty property change to all registered listeners
     */
    public void fireDirtyPropertyChange()
    {
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    @Override
    public boolean isDirty()
    {
        // Dirty only when the source document is; design-page edits count once changeData has
        // pushed them into the source text.
        return mSourcePage.isDirty();
    }

    /**
     * The data provider implemantion
     */
    private class DesignerDataProvider implements FormIODesignerDataProvider
    {
        @Override
        public void changeData(String data)
        {
            // The flag is reset in finally so an exception from setContent cannot make later user
            // edits skip the refresh. setContent replaces the text only when it differs, so
            // unchanged data fires no document event.
            mInternalChange = true;
            try
            {
                mSourcePage.setContent(data);
            }
            finally
            {
                mInternalChange = false;
            }
        }

        @Override
        public String getData()
        {
            String content = mSourcePage.getContent();
            return content;
        }

        @Override
        public void doSave()
        {
            // Each workbench action is queued through CommonPlugin.asyncExec rather than run
            // inside the calling callback.
            CommonPlugin.asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    IWorkbenchPage page = getSite().getPage();
                    // false saves without asking the user.
                    page.saveEditor(FormIODesigner.this, false);
                }
            });
        }

        @Override
        public void doSaveAll()
        {
            CommonPlugin.asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    IWorkbenchPage page = getSite().getPage();
                    // true asks the user to confirm before saving the dirty editors.
                    page.saveAllEditors(true);
                }
            });
        }

        @Override
        public void doClose()
        {
            CommonPlugin.asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    IWorkbenchPage page = getSite().getPage();
                    // false closes this editor without saving pending changes.
                    page.closeEditor(FormIODesigner.this, false);
                }
            });
        }

        @Override
        public void doCloseAll()
        {
            CommonPlugin.asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    IWorkbenchPage page = getSite().getPage();
                    // true makes the workbench offer to save dirty editors before closing them.
                    page.closeAllEditors(true);
                }
            });
        }

    }

    private boolean mCreatingPages;

    /**
     * Pulls the latest source text into the design page each time its tab is selected, except
     * during createPages; the super call then does the actual switch.
     */
    @Override
    protected void pageChange(int newPageIndex)
    {
        // update the design page when the design page is activated
        if (!mCreatingPages && (newPageIndex == mDesignPageIndex))
        {
            refreshDesignPage();
        }
        super.pageChange(newPageIndex);
    }

    private void refreshDesignPage()
    {
        String content = mSourcePage.getContent();
        mDesignPage.changeData(content);
    }

    @Override
    public void dispose()
    {
        // The listener exists only if createSourcePage got to its end; the source page is disposed
        // here before the multi-page dispose runs.
        if (mSourcePage != null && mSourceDocumentListener != null)
        {
            mSourcePage.getDocument().removeDocumentListener(mSourceDocumentListener);
            mSourcePage.dispose();
        }
        super.dispose();
    }

    FormIODesignerSourcePage getSourcePage()
    {
        return mSourcePage;
    }
}
