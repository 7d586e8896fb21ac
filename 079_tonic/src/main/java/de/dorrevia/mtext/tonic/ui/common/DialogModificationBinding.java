/*
 * Applies a DialogModification to one DialogUI. update copies each non-null override onto the
 * dialog: message and status are resolved in the controller's user language, while title and icon
 * are used as given. Values that are absent leave the dialog's current settings unchanged. Each
 * action modification is then matched to the dialog's action by code and handed to an
 * ActionModificationBinding. Modifications whose action the dialog lacks are skipped without
 * error.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.List;

public class DialogModificationBinding extends AbstractModificationBinding {

    private final DialogUI mDialogUI;
    private final DialogModification mModification;

    public DialogModificationBinding(DialogUI dialogUI, DialogModification modification) {
        mDialogUI = dialogUI;
        mModification = modification;
    }

    @Override
    void update(Controller controller, List<Exception> problemCollector) {
        Language language = controller.getUserLanguage();

        String message = mModification.getMessage(language);
        if (message != null) {
            mDialogUI.setProperty(DialogUI.MESSAGE, message);
        }

        String title = mModification.getTitle();
        if (title != null) {
            mDialogUI.setProperty(DialogUI.TITLE, title);
        }

        String icon = mModification.getIcon();
        if (icon != null) {
            mDialogUI.setProperty(DialogUI.ICON, icon);
        }

        String status = mModification.getStatus(language);
        if (status != null) {
            mDialogUI.setProperty(DialogUI.STATUS, status);
        }

        for (ActionModification actionModification : mModification.getActionModifications()) {
            // The modification's code is cast to ActionCode before the lookup, so it must be a
            // constant of that enum.
            Action action = mDialogUI.getAction((ActionCode) actionModification.getActionCode());
            if (action != null) {
                ActionModificationBinding binding = new ActionModificationBinding(action, actionModification);
                binding.update(controller, problemCollector);
            }
        }
    }

    @Override
    boolean isDynamic() {
        return false;
    }

}
