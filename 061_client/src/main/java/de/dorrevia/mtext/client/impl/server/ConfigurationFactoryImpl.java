/*
 * Creates the configuration and result objects of the client API. Every method returns a new
 * instance, so callers get independent objects they can fill without affecting each other. The
 * configuration classes come from this package, while the print, export and validation results
 * come from the client and clientserver packages. CreateTextDocumentConfiguration and its copy
 * subclass start with overwriting disabled.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ValidationResult;
import de.dorrevia.mtext.client.ValidationResultImpl;
import de.dorrevia.mtext.clientserver.PrintResultImpl;

/**
 * Implements a <code>ConfigurationFactory</code> to create the client
 * independent implementation of the configuration classes.
 */
public class ConfigurationFactoryImpl implements ConfigurationFactory {
    /**
     * @inheritDoc
     */
    public Configuration newCopyTextDocumentConfiguration() {
        // Returns the copy subclass, which keeps every create setting, including overwriting off
        // by default, while remaining a distinct class for the copy operation.
        return new CopyTextDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newCreateTextDocumentConfiguration() {
        // A fresh create configuration already holds overwriteDocument = FALSE from its
        // constructor.
        return new CreateTextDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newDeleteTextDocumentConfiguration() {
        return new DeleteTextDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newJobConfiguration() {
        return new JobConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newOpenModelDocumentConfiguration() {
        return new OpenModelDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newOpenTextDocumentConfiguration() {
        return new OpenTextDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newPrintConfiguration() {
        return new PrintConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newRenameTextDocumentConfiguration() {
        return new RenameTextDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newExportDocumentConfiguration() {
        return new ExportDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newImportDocumentConfiguration() {
        return new ImportDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newResolveConfiguration() {
        return new ResolveConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newEditTransportableDocumentConfiguration() {
        // Returns EditDocumentConfiguration; no separate transportable class is used, and the
        // explain and preview methods below likewise return their general document classes.
        return new EditDocumentConfiguration(); 
    }

    /**
     * @inheritDoc
     */
    public Configuration newExplainTransportableDocumentConfiguration() {
        return new ExplainDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newShowTransportableDocumentPreviewConfiguration() {
        return new ShowDocumentPreviewConfiguration();
    }

    /**
     * @inheritDoc
     */
    public Configuration newPrintLocalTransportableDocumentConfiguration() {
        return new PrintLocalTransportableDocumentConfiguration();
    }

    /**
     * @inheritDoc
     */
    public PrintResult newPrintResult() {
        return new PrintResultImpl();
    }

    /**
     * @inheritDoc
     */
    public ExportResult newExportResult() {
        // Export results use the same PrintResultImpl class as print results, so that class serves
        // as both PrintResult and ExportResult, and each call still creates its own object.
        return new PrintResultImpl();
    }

    /**
     * @inheritDoc
     */
    public Configuration newExecuteDocumentModelsConfiguration() {
        return new ExecuteDocumentModelsConfiguration();
    }

    /**
     * @inheritDoc
     */
    public ValidationResult newValidationResult() {
        return new ValidationResultImpl();
    }

    /**
     * @inheritDoc
     */
    public Configuration newExecuteDocumentDataBindingConfiguration() {
        return new ExecuteDocumentDataBindingConfiguration();
    }
}
