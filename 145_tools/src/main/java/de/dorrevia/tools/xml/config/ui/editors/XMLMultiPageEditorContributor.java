/*
 * Binds the workbench's global Delete, Undo, Redo, Cut, Copy and Paste handlers to whichever page
 * of an XML multi-page editor is active. setActiveEditor stores the XMLMultiPageEditor and uses
 * its page index to bind either the editor's tree actions (page 0) or its text editor's actions
 * (page 1). setActivePage(IEditorPart) also passes structured text pages to a
 * TextEditorActionContributor, which init links to the action bars. dispose detaches that
 * contributor and resets all six global handlers to null.
 */
package de.dorrevia.tools.xml.config.ui.editors;

import de.dorrevia.tools.xml.config.ui.texteditor.XMLTextEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class XMLMultiPageEditorContributor extends MultiPageEditorActionBarContributor
{
    /**
     * Last page given to setActivePage(IEditorPart), so a repeated call for the same page returns
     * before rebinding anything.
     */
    private IEditorPart activeEditorPart;
    private TextEditorActionContributor mSourceActionContributor;
    /**
     * Set only when setActiveEditor receives an XMLMultiPageEditor and never reset, so it keeps
     * the last such editor when another kind of editor arrives.
     */
    private XMLMultiPageEditor multiPageEditor = null;

    /**
     * Creates a multi-page contributor.
     */
    public XMLMultiPageEditorContributor()
    {
        // The text contributor is created here but has no action bars or page until init passes
        // them on.
        mSourceActionContributor = new TextEditorActionContributor();
    }

    /**
     * Gets an action registered with this editor.
     *
     * @param editor The editor, possibly null.
     * @param actionID The id of the action, typically an entry of ITextActionConstants.
     * @return The action in question or null.
     */
    protected IAction getAction(ITextEditor editor, String actionID)
    {
        IAction action;
        // A null editor yields a null action, and setGlobalActionHandler then installs that null,
        // which clears the handler for non-text pages.
        if (editor == null)
        {
            action = null;
        }
        else
        {
            action = editor.getAction(actionID);
        }
        return action;
    }

    /**
     * Column indexes into each ACTION_IDS row: 0 holds the workbench action id, 1 the matching
     * text editor id.
     */
    private static int mActionIdsWorkbenchIndex = 0;
    private static int mActionIdsTexteditorIndex = 1;
    /**
     * The action IDs connected here from Eclipse workbench actions
     * to their equivalents in the Texteditor framework.
     */
    private static final String[][] ACTION_IDS = { { ActionFactory.DELETE.getId(),
                ITextEditorActionConstants.DELETE },
            { ActionFactory.UNDO.getId(), ITextEditorActionConstants.UNDO },
            { ActionFactory.REDO.getId(), ITextEditorActionConstants.REDO },
            { ActionFactory.CUT.getId(), ITextEditorActionConstants.CUT },
            { ActionFactory.COPY.getId(), ITextEditorActionConstants.COPY },
            { ActionFactory.PASTE.getId(), ITextEditorActionConstants.PASTE }, };

    /*
     * (non-JavaDoc) Method declared in
     * MultiPageEditorActionBarContributor.
     */
    public void setActivePage(IEditorPart activeEditorPage)
    {
        // This runs before the same-page check, so the text contributor is retargeted even when
        // the active page has not changed.
        if (multiPageEditor != null && activeEditorPage != null && activeEditorPage instanceof StructuredTextEditor)
            activateSourcePage(activeEditorPage);
        if (activeEditorPart == activeEditorPage) return;
        activeEditorPart = activeEditorPage;
        IActionBars actionBars = getActionBars();
        if (actionBars != null)
        {

            // Any page that is not an ITextEditor gives null here, so every pass of the loop below
            // clears its handler.
            ITextEditor editor = (activeEditorPage instanceof ITextEditor)
                    ? (ITextEditor) activeEditorPage : null;

            // Hook up all the cross-platform actions, like Delete, Undo, Redo,
            // Copy, etc.
            for (String [] actionIds : ACTION_IDS)
            {
                String workbenchActionID = actionIds[0];
                String textEditorActionID = actionIds[1];
                IAction action = getAction(editor, textEditorActionID);
                actionBars.setGlobalActionHandler(workbenchActionID, action);
            }

            actionBars.updateActionBars();
        }
    }

    public void setActiveEditor(IEditorPart targetEditor)
    {
        super.setActiveEditor(targetEditor);
        // Other editor types leave the stored reference untouched, so the previous multi-page
        // editor is rebound below.
        if (targetEditor instanceof XMLMultiPageEditor)
            multiPageEditor = (XMLMultiPageEditor) targetEditor;
        if (multiPageEditor != null)
        {
            int activePage = multiPageEditor.getActivePage();
            // For example, page index 1 leads to hookGlobalTextActions, while an index other than
            // 0 or 1 leaves the handlers as they are.
            setActivePage(multiPageEditor, activePage);
        }
    }

    public void setActivePage(AbstractXMLMultiPageEditor editor, int pageIndex)
    {
        IActionBars actionBars = getActionBars();
        if (actionBars != null)
        {
            switch (pageIndex)
            {
                case 0:
                    hookGlobalDesignActions(editor, actionBars);
                    break;
                case 1:
                    hookGlobalTextActions(editor, actionBars);
                    break;
            }
        }
    }

    /**
     * Sets the actions which work for the design page of the multipage editor.
     */
    private void hookGlobalDesignActions(AbstractXMLMultiPageEditor editor, IActionBars actionBars)
    {
        for (int i = 0; i < ACTION_IDS.length; i++)
        {
            String workbenchActionID = ACTION_IDS[i][mActionIdsWorkbenchIndex];
            String actionID = workbenchActionID;
            // The design page looks up tree actions by the workbench id itself. Ids with no tree
            // action keep their old handler, whereas the text path overwrites each handler.
            IAction action = editor.getTreeAction(actionID);
            if (action != null)
            {
                actionBars.setGlobalActionHandler(workbenchActionID, action);
            }
        }
    }

    /**
     * Sets the actions which work for the text page of the multipage editor.
     */
    private void hookGlobalTextActions(AbstractXMLMultiPageEditor editor, IActionBars actionBars)
    {
        // The result is used without a null check, so the editor must supply a text editor
        // whenever page 1 is active.
        XMLTextEditor textEditor = editor.getTextEditor();
        for (int i = 0; i < ACTION_IDS.length; i++)
        {
            String workbenchActionID = ACTION_IDS[i][mActionIdsWorkbenchIndex];
            String actionID = ACTION_IDS[i][mActionIdsTexteditorIndex];
            IAction action = textEditor.getAction(actionID);
            // A null action from the text editor clears the handler for that workbench id.
            actionBars.setGlobalActionHandler(workbenchActionID, action);
        }
    }

    private void unhookGlobalActions(IActionBars actionBars)
    {
        for (int i = 0; i < ACTION_IDS.length; i++)
        {
            String actionID = ACTION_IDS[i][mActionIdsWorkbenchIndex];
            actionBars.setGlobalActionHandler(actionID, null);
        }
    }

    public void init(IActionBars actionBars)
    {
        super.init(actionBars);
        // When no action bars are given, the text contributor stays uninitialized.
        if (actionBars != null)
            initSourceViewerActionContributor(actionBars);
    }

    protected void initSourceViewerActionContributor(IActionBars actionBars)
    {
        if (mSourceActionContributor != null)
            mSourceActionContributor.init(actionBars, getPage());
    }

    public void dispose()
    {
        if (mSourceActionContributor != null)
        {
            // The contributor is detached from its editor before it is disposed.
            mSourceActionContributor.setActiveEditor(null);
            mSourceActionContributor.dispose();
        }
        // This runs after the text contributor is disposed and before the superclass dispose.
        unhookGlobalActions(getActionBars());
        super.dispose();
    }

    protected void activateSourcePage(IEditorPart activeEditorPage)
    {
        if (mSourceActionContributor != null)
            mSourceActionContributor.setActiveEditor(activeEditorPage);
    }
}
