package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.MPath;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.content.ResolvingModelContentConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ModelReferenceSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.RootSegment;

/**
 * For each model reference, this converts the referenced model when related models are to be
 * converted. It always returns a segment that points to the new .model name.
 */
public class ResolvingModelHandler implements ModelHandler
{

    private final ResourceProcessor mResourceProcessor;
    private final Context mContext;
    private final static Log LOG = LogFactory.getLog(ResolvingModelHandler.class);

    public ResolvingModelHandler(final Context context, final ResourceProcessor resourceProcessor)
    {
        // This check runs only when assertions are enabled.
        assert resourceProcessor != null;
        mResourceProcessor = resourceProcessor;
        mContext = context;

    }

    @Override
    public RootSegment handleModelReference(final String textReference) throws Exception
    {
        LOG.trace("Processing> Model reference \"" + textReference + "\"");
        mContext.getReportHandler().info(Messages.format("PlainModelConverter.PROCESSING_REFERENCE_TO_MODEL", textReference));
        final ResolvingModelContentConverter f = new ResolvingModelContentConverter(mContext, mResourceProcessor);

        // The model referenced is relative to the current base
        final MPath model = MPath.ofModelReference(textReference, mContext.peekBase());

        // Only the first '#' in the basename is removed.
        final String newBaseName = model.getResourceBasename().replaceFirst("#", "");

        if (mContext.convertRelated())
        {
            // When conversion is off, the returned segment still points to the .model name, even
            // if that file is never produced.
            mResourceProcessor.convertIfPresent(model, f, newBaseName, ".model");
        }

        // The new reference drops the leading '#' and everything from the first ';' on:
        // "#/DCDocument/Node_id_3;model" -> "/DCDocument/Node_id_3.model"
        final String newPartialRef = getNewReference(textReference) + ".model";

        return new ModelReferenceSegment(newPartialRef, mResourceProcessor);
    }

    /**
     * <p>
     * Compute the new reference: the reference path without the leading '#' and without anything from the first ';' on.
     * </p>
     *
     * @param textReference the original model reference, starting with '#'
     * @return the reference path
     */
    private static String getNewReference(final String textReference)
    {
        // textReference must be at least one character long, otherwise substring(1) throws. "#"
        // alone yields "", so the reference becomes ".model".
        final String refPathOnly;
        // extract the path part
        refPathOnly = textReference.substring(1); // don't keep the starting '#'

        // extract the relative part
        final String newReference = refPathOnly.contains(";") ? refPathOnly.substring(0, refPathOnly.indexOf(";"))
                : refPathOnly;

        return newReference;
    }
}
