/*
 * Applies an ActionModification to a live Action. update resolves each configured attribute
 * through the Controller and writes a property to the action only when a non-null result comes
 * back, so attributes that are absent leave the action's current state as it is. Expression and
 * parse failures go into the caller's problemCollector list instead of being thrown. isDynamic
 * reports whether either the visibleIf or the enabledIf condition counts as dynamic.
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

public class ActionModificationBinding extends AbstractModificationBinding {
    private final Action mAction;
    private final ActionModification mModification;

    public ActionModificationBinding(Action action, ActionModification modification) {
        mAction = action;
        mModification = modification;
    }

    @Override
    public void update(Controller controller, List<Exception> problemCollector) {
        // Title and description are resolved in the controller's user language; a null result
        // keeps the action's existing text.
        Language userLanguage = controller.getUserLanguage();
        String title = mModification.getTitle(userLanguage);
        if (title != null) {
            mAction.setProperty(Action.TITLE, title);
        }
        String dsc = mModification.getDescription(userLanguage);
        if (dsc != null) {
            mAction.setProperty(Action.DESCRIPTION, dsc);
        }
        // A result also sets PERMANENTLY_HIDDEN to its negation, so visible=false both hides the
        // action and marks it permanently hidden.
        Boolean visible = evaluateBoolean(controller, mModification.getVisibleIf(), problemCollector);
        if (visible != null) {
            mAction.setProperty(UIElement.PERMANENTLY_HIDDEN, !visible);
            mAction.setProperty(UIElement.VISIBLE, visible);
        }
        // Mirrors visibility: enabled=false sets ENABLED to false and PERMANENTLY_DISABLED to
        // true, and a null result touches neither.
        Boolean enabled = evaluateBoolean(controller, mModification.getEnabledIf(), problemCollector);
        if (enabled != null) {
            mAction.setProperty(AbstractAction.ENABLED, enabled);
            mAction.setProperty(AbstractAction.PERMANENTLY_DISABLED, !enabled);
        }
        if (mModification.getParameter() != null) {
            mAction.setProperty(Action.PARAMETER, mModification.getParameter());
        }
        // Records whether any icon property was written, so that resolveCustomIcons runs once,
        // after all three icons are set, and only when needed.
        boolean needResolveIcons = false;
        if (mModification.getIcon() != null) {
            // Adds the "mtx:" prefix to the stored name, so an icon stored as icon.edit.copy
            // becomes mtx:icon.edit.copy.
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
        // The shortcut text is evaluated as an expression first and then parsed. If parsing fails,
        // the exception is collected and neither the modification nor the action gets a shortcut.
        String resolved = evaluateExpression(controller, mModification.getShortcut(), String.class, problemCollector);
        if (resolved != null) {
            try {
                Shortcut shortcut = new ShortcutConverter().deconvert(resolved);
                mModification.setShortcut(shortcut);
                mAction.setProperty(Action.SHORTCUT, shortcut);
            } catch (SerializationException e) {
                problemCollector.add(e);
            }
        }
        Boolean global = evaluateBoolean(controller, mModification.getGlobal(), problemCollector);
        if (global != null) {
            mAction.setProperty(Action.GLOBAL, global);
        }
        // Runs after every icon property is in place, so resolution sees the final values.
        if (needResolveIcons) {
            mAction.resolveCustomIcons();
        }
    }

    @Override
    boolean isDynamic() {
        return
            isDynamicBooleanScript(mModification.getVisibleIf()) ||
            isDynamicBooleanScript(mModification.getEnabledIf());
    }

    public ActionModification getModification() {
        return mModification;
    }

    public Action getAction() {
        return mAction;
    }
}
