/*
 * Offers the horizontal and vertical shift of a move-area modification as position properties.
 * Reads apply only when the wrapper's operation is a MoveAreaOperation, and return its
 * translations as UnitValues in internal units. Writes check the same condition, then convert back
 * to internal units and store the result on the modification's DynamicMoveAreaOperation. Ids not
 * handled here, and every write, also go to AbstractModificationPropertySource.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

public class MoveAreaPropertySource extends AbstractModificationPropertySource {

    public MoveAreaPropertySource(MomsConfigurationHandler handler, AbstractModificationDesignerObject model) {
        super(handler, model);
        // Without a model no translation rows are registered.
        if (mModel != null) {
            // The range given to both descriptors is 0 mm up to Double.MAX_VALUE cm.
            mPropertiesTable.add(new Object[] {
                    PROPERTY_TRANSLATE_X,
                    CATEGORY_POSITION,
                    new UnitValuePropertyDescriptor(PROPERTY_TRANSLATE_X,
                            Messages.getString("MoveAreaPropertySource.TranslateX"), new UnitValue(0.0, UnitValue.MM), //$NON-NLS-1$
                            new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
            mPropertiesTable.add(new Object[] {
                    PROPERTY_TRANSLATE_Y,
                    CATEGORY_POSITION,
                    new UnitValuePropertyDescriptor(PROPERTY_TRANSLATE_Y,
                            Messages.getString("MoveAreaPropertySource.TranslateY"), new UnitValue(0.0, UnitValue.MM), //$NON-NLS-1$
                            new UnitValue(Double.MAX_VALUE, UnitValue.CM)) });
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getPropertyValue(Object id) {
        // Whether the translation ids are answered here depends on the type of the wrapper's
        // current operation; otherwise the parent answers.
        ModificationWrapper wrapper = mModel.getModificationWrapper();
        if (wrapper != null && wrapper.getOperation() instanceof MoveAreaOperation) {
            MoveAreaOperation operation = (MoveAreaOperation) wrapper.getOperation();
            if (PROPERTY_TRANSLATE_X.equals(id)) {
                return new UnitValue(operation.getTranslateX(), UnitValue.INTERNAL);
            } else if (PROPERTY_TRANSLATE_Y.equals(id)) {
                return new UnitValue(operation.getTranslateY(), UnitValue.INTERNAL);
            }
        }
        return super.getPropertyValue(id);
    }

    /**
     * {@inheritDoc}
     */
    public void setPropertyValue(Object id, Object value) {
        ModificationWrapper wrapper = mModel.getModificationWrapper();
        if (wrapper != null && wrapper.getOperation() instanceof MoveAreaOperation) {
            // Writes go to the modification's target rectangle operation rather than the one
            // checked above, so it must be a DynamicMoveAreaOperation whenever getOperation is a
            // MoveAreaOperation, or the cast throws.
            DynamicMoveAreaOperation operation = (DynamicMoveAreaOperation) wrapper.getModification().getTargetRectangleOperation();
            if (PROPERTY_TRANSLATE_X.equals(id)) {
                // The value must be a UnitValue; it is converted to internal units and truncated
                // toward zero to an int.
                operation.setTranslateX((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
            } else if (PROPERTY_TRANSLATE_Y.equals(id)) {
                operation.setTranslateY((int) ((UnitValue) value).getValue(UnitValue.INTERNAL));
            }
        }
        // The parent receives every write, including the translations handled above.
        super.setPropertyValue(id, value);
    }

    private static final String PROPERTY_TRANSLATE_X = "translate_x"; //$NON-NLS-1$
    private static final String PROPERTY_TRANSLATE_Y = "translate_y"; //$NON-NLS-1$
}
