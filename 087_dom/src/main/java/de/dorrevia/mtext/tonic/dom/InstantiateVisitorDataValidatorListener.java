package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.function.Supplier;

/**
 * Flags the part info supplied at the time when the data validator reports an error.
 */
public class InstantiateVisitorDataValidatorListener implements DataValidator.DataValidatorListener
{
    private final Supplier<InstantiateVisitor.PartInfo> mPartInfoProvider;
    private final DataValidator mDataValidator;

    public InstantiateVisitorDataValidatorListener(Supplier<InstantiateVisitor.PartInfo> partInfoProvider)
    {
        mPartInfoProvider = partInfoProvider;
        // Uses the validator registered when the listener is built. If none is registered,
        // installing and uninstalling do nothing.
        mDataValidator = ContextRegistry.getInstance().get(DataValidator.class);
        if (mDataValidator != null)
            mDataValidator.addDataValidatorListener(this);
    }

    /**
     * Creates a listener and registers it at the current data validator; remove it with {@link #uninstall()}.
     *
     * @param partInfoProvider supplies the part info to flag on validation errors
     * @return a new listener
     */
    public static InstantiateVisitorDataValidatorListener install(Supplier<InstantiateVisitor.PartInfo> partInfoProvider)
    {
        return new InstantiateVisitorDataValidatorListener(partInfoProvider);
    }

    public void uninstall()
    {
        if (mDataValidator != null)
            mDataValidator.removeDataValidatorListener(this);
    }

    @Override
    public void validationErrorAdded()
    {
        // A missing provider or a null part info means the error is not flagged.
        if (mPartInfoProvider != null)
        {
            InstantiateVisitor.PartInfo partInfo = mPartInfoProvider.get();
            if (partInfo != null)
                partInfo.setValidationErrorOccured();
        }
    }
}
