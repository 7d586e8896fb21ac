/*
 * Adds toolbar items, separators and menus under ids prefixed with the runtime class name, and
 * records those ids so that a later remove call takes out exactly those entries from the shared
 * managers. It also keeps a list of command-to-action bindings that are switched on and off
 * together with an editor part. The add methods must run before the matching remove method, and
 * registerCommandHandler must run before activate. Most of the make and build hooks are empty
 * defaults for subclasses to override.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorActionBarContributor;

public abstract class AbstractSinglePageActionBarContributor extends
        EditorActionBarContributor implements SinglePageActionBarContributor
{
    /**
     * Used as a set: each qualified id maps to itself. It covers actions, controls and separators,
     * and removeToolbarContribution removes each of them by id.
     */
    private final HashMap<String, String> mToolbarActionIds = new HashMap<String, String>();

    /**
     * Holds the ids of menus made by addMenu, kept so removeMenuContribution can remove them from
     * the menu manager by id.
     */
    private final HashMap<String, String> mMenuIds = new HashMap<String, String>();

    private final ArrayList<ActionHandlerActivation> mCommandHandlers = new ArrayList<ActionHandlerActivation>();

    /**
     * Never reset, not even by removeToolbarContribution, so separator ids stay unique across
     * repeated contributions.
     */
    private int mSeparatorCounter = 0;

    /**
     * For a subclass named com.x.Foo and menu id "save", this returns "com.x.Foo.save", so equal
     * short ids from different contributor classes do not clash in one manager.
     */
    public String getQualifiedMenuId(final String menuId)
    {
        return getClass().getName() + "." + menuId;
    }
    
    public ActionContributionItem addToolbarAction(
            final IContributionManager toolbar, final IAction action)
    {
        final ActionContributionItem item = new ActionContributionItem(action);
        // String concatenation turns a null action id into the suffix "null".
        final String qualifiedId = getQualifiedMenuId(action.getId());
        // Only the contribution item gets the qualified id; the action keeps its own id.
        // removeToolbarContribution looks items up by this id.
        item.setId(qualifiedId);
        toolbar.add(item);
        mToolbarActionIds.put(qualifiedId, qualifiedId);
        return item;
    }

    public IContributionItem addControlContribution(
            IContributionManager toolbar,
            ControlContribution control)
    {
        final String qualifiedId = getQualifiedMenuId(control.getId());
        // Changes the control's own id. Passing the same control a second time would prefix the
        // already-qualified id again.
        control.setId(qualifiedId);
        toolbar.add(control);
        mToolbarActionIds.put(qualifiedId, qualifiedId);    
        return control;
    }
    

    /**
     * The returned MenuManager is not added to any manager here; the caller must add it. Only its
     * id is recorded for later removal.
     */
    public MenuManager addMenu(final String caption, final String id)
    {
        final String qualifiedMenuId = getQualifiedMenuId(id);
        mMenuIds.put(qualifiedMenuId, qualifiedMenuId);
        return new MenuManager(caption, qualifiedMenuId);
    }

    public IContributionItem addToolbarSeparator(
            final IContributionManager toolbar)
    {
        // Incremented before use, so the first separator of class com.x.Foo gets the id
        // "com.x.Foo.Separator1".
        mSeparatorCounter++;
        final String id = getQualifiedMenuId("Separator" + mSeparatorCounter);
        final Separator result = new Separator(id);
        toolbar.add(result);
        mToolbarActionIds.put(id, id);
        return result;
    }

    public void makeInitialMenuContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IMenuManager menuManager)
    {
        // nothing to do here
    }

    public void makeInitialToolbarContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IToolBarManager manager)
    {
        // nothing to do here
    }

    public void makeMenuContribution(
            final AbstractMultipageEditorContributor contributor,
            final IMenuManager manager)
    {
        // nothing to do here
    }

    public void makeToolbarContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IToolBarManager manager)
    {
        // nothing to do here
    }

    public void makeInitialStatusLineContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IStatusLineManager statusLineManager)
    {
    // nothing to do here
    }

    public void makeStatusLineContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IStatusLineManager manager)
    {
    // nothing to do here
    }

    public void removeStatusLineContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IStatusLineManager manager)
    {
    // nothing to do here
    }

    public void removeMenuContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IMenuManager manager)
    {
        for (final String key : mMenuIds.keySet())
        {
            manager.remove(key);
        }
        // After clearing, a second call removes nothing until addMenu records new ids.
        mMenuIds.clear();
    }

    public void removeToolbarContribution(
            final AbstractMultipageEditorContributor commonContributor,
            final IToolBarManager manager)
    {
        for (final String key : mToolbarActionIds.keySet())
        {
            manager.remove(key);
        }
        // After clearing, the next removal only sees ids added after this call.
        mToolbarActionIds.clear();
    }

    public void buildActions(
            final AbstractMultipageEditorContributor commonContributor)
    {
    // nothing to do here
    }

    /**
     * Each binding first drops its earlier activation, so calling this again does not stack
     * handlers for the same command.
     */
    public void activate(final IEditorPart part)
    {
        final int cnt = mCommandHandlers.size();
        for (int i = 0; i < cnt; i++)
        {
            mCommandHandlers.get(i).activate(part);
        }
    }

    /**
     * The part argument is not used; each binding deactivates through the service that created its
     * own activation.
     */
    public void deactivate(final IEditorPart part)
    {
        final int cnt = mCommandHandlers.size();
        for (int i = 0; i < cnt; i++)
        {
            mCommandHandlers.get(i).deactivate();
        }
    }

    /**
     * Only stores the binding; it takes effect at the next activate call. Duplicate command ids
     * are accepted, and nothing here removes a binding.
     */
    public void registerCommandHandler(final String commandId,
            final IAction action)
    {
        mCommandHandlers.add(new ActionHandlerActivation(commandId, action));
    }

    /**
     * Connects one command id to one action through the handler service of the editor site it is
     * activated on.
     */
    public static class ActionHandlerActivation
    {

        final IAction mAction;

        private final String mCommandId;

        /**
         * Null while the binding is not active.
         */
        private IHandlerActivation mActivation;

        public ActionHandlerActivation(final String commandId,
                final IAction action)
        {
            mAction = action;
            mCommandId = commandId;
        }

        /**
         * Each call deactivates the stored activation, then creates a new handler and activation.
         */
        public void activate(final IEditorPart editor)
        {
            // Dropping the old activation first means each binding holds at most one activation at
            // a time.
            deactivate();
            final IEditorSite site = editor.getEditorSite();
            final IHandlerService handlerService = site
                    .getService(IHandlerService.class);
            final AbstractHandler handler = new AbstractHandler()
            {
                public Object execute(final ExecutionEvent event)
                        throws ExecutionException
                {
                    // When the action is disabled, the command still runs but does nothing and
                    // returns null.
                    if (mAction.isEnabled())
                    {
                        mAction.run();
                    }
                    return null;
                }
            };
            mActivation = handlerService.activateHandler(mCommandId, handler);
        }

        public void deactivate()
        {
            if (mActivation != null)
            {
                // Uses the service that created the activation, so deactivation needs no editor
                // part.
                final IHandlerService handlerService = mActivation
                        .getHandlerService();
                if (handlerService != null)
                {
                    handlerService.deactivateHandler(mActivation);
                }
                // Reset even when the service is gone, so a later activate starts fresh.
                mActivation = null;
            }
        }

    }
}
