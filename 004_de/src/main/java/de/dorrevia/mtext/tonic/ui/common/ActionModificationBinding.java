/*
 * Applies an ActionModification onto a live Action each time update runs, using the controller's
 * user language and script engine. Static texts, parameter and icons are copied directly;
 * visibleIf, enabledIf, shortcut and global are evaluated first. Settings that are missing or fail
 * to evaluate are skipped and leave the action's current value, with failures collected in the
 * caller's problem list.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.module.ShortcutConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class ActionModificationBinding extends AbstractModificationBinding
{
    private final Action mAction;
    private final ActionModification mModification;

    public ActionModificationBinding(Action action, ActionModification modification)
    {
        mAction = action;
        mModification = modification;
    }

    @Override
    public void update(Controller controller, List<Exception> modificationProblems)
    {
        Language userLanguage = controller.getUserLanguage();

        String title = mModification.getTitle(userLanguage);

        if (title != null)
        {
            mAction.setProperty(Action.TITLE, title);
        }

        String dsc = mModification.getDescription(userLanguage);

        if (dsc != null)
        {
            mAction.setProperty(Action.DESCRIPTION, dsc);
        }

        // A resolved visibility also sets PERMANENTLY_HIDDEN to its opposite, so visible false
        // marks the action hidden for good.
        Boolean visible = evaluateBoolean(controller, mModification.getVisibleIf(), modificationProblems);

        if (visible != null)
        {
            mAction.setProperty(UIElement.PERMANENTLY_HIDDEN, !visible);
            mAction.setProperty(UIElement.VISIBLE, visible);
        }

        // A resolved enabledIf sets both flags, so false also sets PERMANENTLY_DISABLED, which
        // AbstractActionAdapter uses to force the control disabled.
        Boolean enabled = evaluateBoolean(controller, mModification.getEnabledIf(), modificationProblems);

        if (enabled != null)
        {
            mAction.setProperty(AbstractAction.ENABLED, enabled);
            mAction.setProperty(AbstractAction.PERMANENTLY_DISABLED, !enabled);
        }

        if (mModification.getParameter() != null)
        {
            mAction.setProperty(Action.PARAMETER, mModification.getParameter());
        }

        boolean needResolveIcons = false;

        if (mModification.getIcon() != null) {
            // Configured icon names get the "mtx:" prefix; any icon change triggers a single
            // resolveCustomIcons call at the end.
            mAction.setProperty(Action.SMALL_ICON, "mtx:" + mModification.getIcon());

            needResolveIcons = true;
        }

        if (mModification.getDisabledIcon() != null) {
            mAction.setProperty(Action.DISABLED_SMALL_ICON, "mtx:" + mModification.getDisabledIcon());

            needResolveIcons = true;
        }

        if (mModification.getSelectedIcon() != null) {
            mAction.setProperty(Action.SELECTED_SMALL_ICON, "mtx:" + mModification.getSelectedIcon());

            needResolveIcons = true;
        }

        // The shortcut text is always run as an expression, then parsed; a parse failure is
        // recorded and leaves the action's shortcut as it was.
        String resolved = evaluateExpression(controller, mModification.getShortcut(), String.class, modificationProblems);

        if (resolved != null)
        {
            try {
                Shortcut shortcut = new ShortcutConverter().deconvert(resolved);

                // The parsed shortcut goes both onto the modification for later lookup and onto
                // the action.
                mModification.setShortcut(shortcut);

                mAction.setProperty(Action.SHORTCUT, shortcut);
            }
            catch (SerializationException e) {
                modificationProblems.add(e);
            }
        }

        Boolean global = evaluateBoolean(controller, mModification.getGlobal(),	modificationProblems);

        if (global != null)
        {
            mAction.setProperty(Action.GLOBAL, global);
        }

        // Deferring resolution until all three icon properties are set resolves them in one pass.
        if ( needResolveIcons ) {
            mAction.resolveCustomIcons();
        }
    }

    @Override
    boolean isDynamic()
    {
        // Only visibleIf and enabledIf count; shortcut and global expressions do not make a
        // binding dynamic.
        return isDynamicBooleanScript(mModification.getVisibleIf()) || isDynamicBooleanScript(mModification.getEnabledIf());
    }

    public ActionModification getModification()
    {
        return mModification;
    }

    public Action getAction()
    {
        return mAction;
    }
}
