/*
 * Declares what one page of a multipage editor contributes to the shared action bars. For each of
 * the menu, toolbar and status line managers there is an initial, a make and a remove hook.
 * Further hooks build actions and react when a part becomes active or inactive. Every hook except
 * the activation pair receives the owning multipage contributor.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;

public interface SinglePageActionBarContributor {
    /**
     * Initial hooks take the same manager types as the make and remove hooks below them.
     */
    void makeInitialMenuContribution(AbstractMultipageEditorContributor parent, IMenuManager menuMgr);

    void makeMenuContribution(AbstractMultipageEditorContributor parent, IMenuManager menuMgr);

    void removeMenuContribution(AbstractMultipageEditorContributor parent, IMenuManager menuMgr);

    void makeInitialToolbarContribution(AbstractMultipageEditorContributor parent, IToolBarManager tbMgr);

    void makeToolbarContribution(AbstractMultipageEditorContributor parent, IToolBarManager tbMgr);

    void removeToolbarContribution(AbstractMultipageEditorContributor parent, IToolBarManager tbMgr);

    void makeInitialStatusLineContribution(AbstractMultipageEditorContributor parent, IStatusLineManager slMgr);

    void makeStatusLineContribution(AbstractMultipageEditorContributor parent, IStatusLineManager mgr);

    void removeStatusLineContribution(AbstractMultipageEditorContributor parent, IStatusLineManager slMgr);

    /**
     * Only the owning contributor is passed, with no manager.
     */
    void buildActions(AbstractMultipageEditorContributor parent);

    /**
     * The activation hooks take the editor part and not the owning contributor.
     */
    void activate(IEditorPart part);

    void deactivate(IEditorPart part);
}
