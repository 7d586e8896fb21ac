/*
 * Turns model content into a ContainerPart without resolving model references: run passes the
 * input stream and this converter to ContentConverter.processLines, then calls build. Text lines
 * are appended to a ModelCommandProcessor, commands go through an MTextDocumentSyntaxParser wired
 * to that same processor, and model references are appended as plain text in a segment of their
 * own. The processor is created in the constructor through overridable factory methods, which is
 * how subclasses swap in resolving model and data-model handlers.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.content;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.BadModelException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.DatamodelResourceLoader;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers.ModelCommandProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ContentConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations.SimpleDataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import java.io.InputStream;
import java.util.List;

public class NonResolvingModelContentConverter implements ContentConverter<ContainerPart> {
    public final static Log LOG = LogFactory.getLog(NonResolvingModelContentConverter.class);
    protected final ConversionReport mReportHandler;
    protected MTextDocumentSyntaxParser mSyntaxParser;
    protected final ModelCommandProcessor mCommandProcessor;
    protected final Context mContext;
    protected final ResourceProcessor mResourceProcessor;

    public NonResolvingModelContentConverter(Context context, ResourceProcessor resourceProcessor) {
        mContext = context;
        mResourceProcessor = resourceProcessor;
        mReportHandler = context.getReportHandler();
        // Must run after mContext and mResourceProcessor are assigned: getCommandProcessor and the
        // overridable handler factories it calls read those fields, including the overrides in
        // subclasses.
        mCommandProcessor = getCommandProcessor();

        // The parser reports parsed commands to the same processor that collects text, so command
        // results and appended lines accumulate in one processor.
        mSyntaxParser = new MTextDocumentSyntaxParser(mCommandProcessor);
    }

    protected ModelCommandProcessor getCommandProcessor() {
        return new ModelCommandProcessor(mContext.getAllowedModels(),
                mContext.getReportHandler(),
                getDataModelResourceLoader(),
                getDataModelHandler(),
                getModelHandler(),
                mContext);
    }

    public void processText(final String line){
        mCommandProcessor.appendLine(line);
    }

    /**
     * The reference is written as raw text, fenced by segment breaks on both sides so it never
     * merges with the surrounding text; the model handler is not involved here.
     */
    public void processModelReference(String reference) {
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        mCommandProcessor.appendLine(reference);
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
    }

    public void processCommand(final MTextCommand command, final String line) {
        // Closes any open segment before parsing, so text collected before the command stays
        // separate from what the command produces.
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        mSyntaxParser.parseCommand(command, line);
    }

    public ContainerPart build(ContainerElement parent) throws SerializationException {

        // No model command was seen: a warning is always reported, then the conversion either
        // fails with BadModelException when NORMAL is not among the allowed models, or continues
        // with a second warning that only supported commands are converted.
        if(mCommandProcessor.getDetectedModel() == null) {
            mReportHandler.warn(Messages.getString("PlainModelConverter.MODEL_ERROR_NONE"));

            if(mCommandProcessor.isModelAllowed(MTextModelType.NORMAL) == false) {
                throw new BadModelException(Messages.getString("PlainModelConverter.MODEL_ERROR_BAD"));
            }

            mReportHandler.warn(Messages.getString("PlainModelConverter.ONLY_SUPPORTED_COMMANDS_CONVERTED"));
        }

        // Flushes the last open segment so text appended after the final command is part of the
        // built result.
        mCommandProcessor.startNewParSegmentIfSomeAlreadyStarted();
        return mCommandProcessor.build(parent);
    }

    protected DatamodelResourceLoader getDataModelResourceLoader(){
        return new DatamodelResourceLoader(mContext.getWorkspaceRoot(), mContext.getDestinationRoot());
    }

    /**
     * Any call fails with UnsupportedOperationException; this holds together because
     * processModelReference in this class appends references as text instead of handing them to
     * the model handler.
     */
    protected ModelHandler getModelHandler(){
        return reference -> {
            throw new UnsupportedOperationException("Model handler of " + NonResolvingModelContentConverter.class.getSimpleName() + " is not supported, references should be converted to text");
        };
    }

    protected DataModelHandler getDataModelHandler() {
        return new SimpleDataModelHandler(mContext);
    }

    @Override
    public List<MTextCommand> getSupportedCommand() {
        return ModelCommandProcessor.getSupportedCommands();
    }

    @Override
    public ContainerPart run(InputStream is, ContainerElement parent) throws Exception {
        ContentConverter.processLines(this, is, mContext, LOG);
        return build(parent);
    }
}
