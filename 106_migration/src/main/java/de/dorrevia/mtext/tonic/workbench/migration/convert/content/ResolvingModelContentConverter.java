/*
 * Variant of the non-resolving converter in which model references are handed to the command
 * processor for resolution through a ResolvingModelHandler, rather than copied into the output as
 * text.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.content;

import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations.ResolvingModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations.SimpleDataModelHandler;

public class ResolvingModelContentConverter extends NonResolvingModelContentConverter {

    public ResolvingModelContentConverter(Context context, ResourceProcessor resourceProcessor) {
        super(context, resourceProcessor);
    }

    @Override
    public void processModelReference(String reference) {
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        // Unlike the parent, the reference goes to the processor itself, which uses the model
        // handler supplied by getModelHandler below.
        mCommandProcessor.processModelReference(reference);
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
    }

    @Override
    protected ModelHandler getModelHandler() {
        // Called from the parent constructor, after the parent has already set mContext and
        // mResourceProcessor.
        return new ResolvingModelHandler(mContext, mResourceProcessor);
    }

    @Override
    protected DataModelHandler getDataModelHandler() {
        return new SimpleDataModelHandler(mContext);
    }
}
