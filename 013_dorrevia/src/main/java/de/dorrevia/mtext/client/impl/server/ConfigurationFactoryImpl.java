/*
 * Hands out a new configuration or result object for each request, one method per kind of
 * operation, and returns it through the Configuration, PrintResult, ExportResult or
 * ValidationResult interfaces so callers never depend on the concrete classes. No state is kept,
 * so every call yields a separate instance and changes made to one do not show up in objects from
 * earlier or later calls.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ValidationResult;
import de.dorrevia.mtext.client.ValidationResultImpl;
import de.dorrevia.mtext.clientserver.PrintResultImpl;

public class ConfigurationFactoryImpl implements ConfigurationFactory {
    public Configuration newCopyTextDocumentConfiguration() {
        return new CopyTextDocumentConfiguration();
    }
    
    public Configuration newCreateTextDocumentConfiguration() {
        return new CreateTextDocumentConfiguration();
    }
    
    public Configuration newDeleteTextDocumentConfiguration() {
        return new DeleteTextDocumentConfiguration();
    }

    @Override
    public Configuration newJobConfiguration() {
        return new JobConfiguration();
    }
    
    public Configuration newOpenModelDocumentConfiguration() {
        return new OpenModelDocumentConfiguration();
    }

    @Override
    public Configuration newOpenTextDocumentConfiguration() {
        return new OpenTextDocumentConfiguration();
    }
    
    public Configuration newPrintConfiguration() {
        return new PrintConfiguration();
    }
    
    public Configuration newRenameTextDocumentConfiguration() {
        return new RenameTextDocumentConfiguration();
    }
    
    public Configuration newExportDocumentConfiguration() {
        return new ExportDocumentConfiguration();
    }
    
    public Configuration newImportDocumentConfiguration() {
        return new ImportDocumentConfiguration();
    }
    
    public Configuration newResolveConfiguration() {
        return new ResolveConfiguration();
    }

    @Override
    public Configuration newEditTransportableDocumentConfiguration() {
        // The edit request is served by EditDocumentConfiguration, whose name differs from the
        // method name, so search for that class when tracing this path.
        return new EditDocumentConfiguration();
    }

    @Override
    public Configuration newExplainTransportableDocumentConfiguration() {
        return new ExplainDocumentConfiguration();
    }

    @Override
    public Configuration newShowTransportableDocumentPreviewConfiguration() {
        return new ShowDocumentPreviewConfiguration();
    }
    
    @Override
    public Configuration newPrintLocalTransportableDocumentConfiguration() {
        return new PrintLocalTransportableDocumentConfiguration();
    }
    
    public PrintResult newPrintResult() {
        // Print and export results share one implementation: newExportResult below also returns a
        // PrintResultImpl, so that class has to keep satisfying both PrintResult and ExportResult.
        return new PrintResultImpl();
    }

    public ExportResult newExportResult() {
        // Same concrete type as newPrintResult but typed as ExportResult, so a caller checking
        // instanceof PrintResult will also match export results.
        return new PrintResultImpl();
    }
    
    public Configuration newExecuteDocumentModelsConfiguration() {
        return new ExecuteDocumentModelsConfiguration();
    }
    
    public ValidationResult newValidationResult() {
        return new ValidationResultImpl();
    }

	public Configuration newExecuteDocumentDataBindingConfiguration() {
		return new ExecuteDocumentDataBindingConfiguration();
	}
    
}
