/*
 * Applies a property group modification to its group. update copies a localized title and a
 * script-evaluated visibility onto the group, and isDynamic tells whether that visibility script
 * has to be evaluated again.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.editor.controller.Controller;

import java.util.List;

/**
 * A property group modification.
 */
public class PropertyGroupModificationBinding extends AbstractModificationBinding {

    private final PropertyGroup mGroup;

    private final PropertyGroupModification mModification;

    PropertyGroupModificationBinding(PropertyGroup group, PropertyGroupModification modification) {
        mGroup = group;
        mModification = modification;
    }

    @Override
    void update(Controller controller, List<Exception> problemCollector) {
        // A null title for the document language leaves the group's current title unchanged.
        String title = mModification.getTitle(controller.getDocumentLanguage());
        if (title != null)
            mGroup.setProperty(PropertyGroup.TITLE, title);
        Boolean visible = evaluateBoolean(controller, mModification.getVisibleIf(), problemCollector);
        // A null result means the script gave no answer, so both visibility properties keep their
        // current values.
        if (visible != null) {
            // Both flags are set together, so a false result makes the group invisible and marks
            // it permanently hidden.
            mGroup.setProperty(PropertyGroup.PERMANENTLY_HIDDEN, visible == false);
            mGroup.setProperty(PropertyGroup.VISIBLE, visible);
        }
    }

    @Override
    boolean isDynamic() {
        return isDynamicBooleanScript(mModification.getVisibleIf());
    }
}
