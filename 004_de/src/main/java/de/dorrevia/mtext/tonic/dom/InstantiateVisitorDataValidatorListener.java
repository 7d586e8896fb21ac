/*
 * Forwards validation-error notifications from the DataValidator found in ContextRegistry to the
 * PartInfo the supplier returns at that moment, registering itself on construction; uninstall
 * unregisters it, and both do nothing when no validator is registered.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.function.Supplier;

/**
 *
 * Listener that passes data validations errors to PartInfo
 *
 */
public class InstantiateVisitorDataValidatorListener implements DataValidator.DataValidatorListener {

    private final Supplier<InstantiateVisitor.PartInfo> mPartInfoProvider;
    private final DataValidator mDataValidator;

    public InstantiateVisitorDataValidatorListener(Supplier<InstantiateVisitor.PartInfo> partInfoProvider) {
        mPartInfoProvider = partInfoProvider;
        mDataValidator = ContextRegistry.getInstance().get(DataValidator.class);
        if (mDataValidator != null) {
            mDataValidator.addDataValidatorListener(this);
        }
    }

    public static InstantiateVisitorDataValidatorListener install(Supplier<InstantiateVisitor.PartInfo> partInfoProvider) {
        return new InstantiateVisitorDataValidatorListener(partInfoProvider);
    }

    public void uninstall() {
        if (mDataValidator != null) {
            mDataValidator.removeDataValidatorListener(this);
        }
    }

    @Override
    public void validationErrorAdded() {
        // With no supplier or no current part info the notification is ignored.
        if (mPartInfoProvider != null) {
            InstantiateVisitor.PartInfo partInfo = mPartInfoProvider.get();
            if (partInfo != null) {
                partInfo.setValidationErrorOccured();
            }
        }
    }
}
