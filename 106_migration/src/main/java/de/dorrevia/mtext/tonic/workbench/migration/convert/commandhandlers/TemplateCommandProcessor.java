/*
 * Template-level command processor: it accepts every command the model processor supports plus
 * BASE and INC. BASE folder names are routed into the shared Context through pushBase rather than
 * turned into content. The supported-command list is filled once in a static block and returned by
 * a static getter that hides the parent's getter, and the template converter reports this getter's
 * list to its line reader.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.DatamodelResourceLoader;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import java.util.ArrayList;
import java.util.List;

public class TemplateCommandProcessor extends ModelCommandProcessor {
    private static final Log LOG = LogFactory.getLog(TemplateCommandProcessor.class);
    /**
     * Static and mutable: filled once when the class loads and returned as-is by
     * getSupportedCommands, so a caller that changes the returned list changes it for every
     * instance.
     */
    private static final List<MTextCommand> SUPPORTED_COMMANDS = new ArrayList<>();

    static {
        // Parent commands come first, then BASE and INC are appended, so the list is a superset of
        // ModelCommandProcessor.getSupportedCommands() as it stood at class-load time.
        SUPPORTED_COMMANDS.addAll(ModelCommandProcessor.getSupportedCommands());
        SUPPORTED_COMMANDS.add(MTextCommand.BASE);
        SUPPORTED_COMMANDS.add(MTextCommand.INC);
    }

    public TemplateCommandProcessor(final List<MTextModelType> allowedModels, final ConversionReport reportHandler,
                                    final DatamodelResourceLoader datamodelLoader, final DataModelHandler dataModelHandler,
                                    final ModelHandler modelHandler, Context context) {
        super(allowedModels, reportHandler, datamodelLoader, dataModelHandler, modelHandler, context);
    }

    /**
     * Records the folder on the Context's base stack; the Context is the same object the creating
     * converter passed in, so the pushed base is visible to everything else holding that context.
     */
    @Override
    public void handleBase(final FolderName base) throws MTextFormatException {
        mContext.pushBase(base);
    }

    public void handleLayout(String layoutName, String parentLayout, PropertyValues layoutProperties) {
        mContext.getReportHandler().error(Messages.format("PlainModelConverter.NOT_IMPLEMENTED", ".LAYOUT"));
        LOG.error(String.format("handleLayout is not yet implemented! layoutName=%s, parentLayout=%s, layoutProperties=%s", layoutName, parentLayout, layoutProperties));
    }

    public void handleInc(String documentName, Boolean resolve) throws MTextFormatException {
        mContext.getReportHandler().error(Messages.format("PlainModelConverter.NOT_IMPLEMENTED", ".INC"));
        LOG.error(String.format("handleInc is not yet implemented! documentName=%s, resolve=%s", documentName, resolve));
    }

    public static List<MTextCommand> getSupportedCommands() {
        return SUPPORTED_COMMANDS;
    }
}
