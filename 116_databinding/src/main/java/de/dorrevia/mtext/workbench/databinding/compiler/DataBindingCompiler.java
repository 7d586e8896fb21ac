/*
 * Checks a data binding definition file and records each problem it finds as an error marker on
 * that file. compile loads the definition and checks the file name length. It then resolves the
 * named template, reads the template's USES commands through a private syntax handler, and checks
 * that the binding generates every required provider. Next it tries to load the resources named by
 * each data source and each of its mappings. Problems collect in a local list, which the finally
 * block writes as markers even when an early return or an exception ends the checks.
 * getAffectedResources maps a definition back to the workspace file of its template, if that file
 * exists.
 */
package de.dorrevia.mtext.workbench.databinding.compiler;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.MTextCompilerUtils;
import de.dorrevia.mtext.workbench.databinding.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compiler for MText document data binding definitions (MDD) files.
 */
public class DataBindingCompiler implements MTextCompiler {
    /**
     * Set when the compiler is constructed, and used for every load in compile and checkResource.
     */
    private IResourceProvider mResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

    /**
     * Each call replaces the file's markers with the list built here, so a clean run leaves no
     * markers behind.
     */
    public void compile(IFile mddFile, IProgressMonitor monitor, ChangeType changeType) throws CoreException {
        final ArrayList<ErrorMarkerInfo> errors = new ArrayList<ErrorMarkerInfo>();
        try {
            // A name-too-long problem is only recorded; the remaining checks still run.
            final ErrorMarkerInfo longName = MTextProjectBuilder.checkNameTooLongError(mddFile);
            if (longName != null) {
                errors.add(longName);
            }
                    
            // first load the document data binding definition
            final DataBindingDefinition binding = DataBindingFactory.loadDataBinding(mddFile);

            // The template and provider checks run only when the binding names a template;
            // otherwise control goes straight to the data source checks.
            if (!StringUtilities.isEmpty(binding.getTemplateName())) {
                DocumentName templateName;
                try {
                    templateName = DocumentName.fromPath(binding.getTemplateName());
                }
                catch (InvalidFolderNameException e) {
                    // the template name is not valid
                    errors.add(new ErrorMarkerInfo(0, 0, 0, 
                            Messages.format("DataBindingCompiler.MISSING_TEMPLATE", binding.getTemplateName()),
                            MTextCompilerUtils.SEVERITY_ERROR));
                    // This return still passes through the finally, so the marker for the invalid
                    // template is written, but the data source checks below are skipped.
                    return;
                }

                UsesData[] uses;
                try {
                    // The template is looked up with a null base folder, whereas the data source
                    // resources below are resolved against the project's folder.
                    IDocumentResource template = (IDocumentResource) mResourceProvider.loadResource(null, templateName, ResourceType.TEMPLATE);
                    uses = readUses(template);
                }
                catch (ResourceNotFoundException e) {
                    // A template that cannot be found gets the same MISSING_TEMPLATE message as a
                    // template name that is not valid.
                    errors.add(new ErrorMarkerInfo(0, 0, 0, 
                            Messages.format("DataBindingCompiler.MISSING_TEMPLATE", templateName),
                            MTextCompilerUtils.SEVERITY_ERROR));
                    return;
                }
                catch (ProviderException e) {
                    errors.add(new ErrorMarkerInfo(0, 0, 0, 
                            Messages.format("DataBindingCompiler.ERROR_READING_TEMPLATE", templateName),
                            MTextCompilerUtils.SEVERITY_ERROR));
                    return;
                }
                catch (IOException e) {
                    // An IOException here comes from readUses while it reads the template's text.
                    errors.add(new ErrorMarkerInfo(0, 0, 0, 
                            Messages.format("DataBindingCompiler.ERROR_READING_TEMPLATE", templateName),
                            MTextCompilerUtils.SEVERITY_ERROR));
                    return;
                }
    
                // Only REQUIRED uses are checked, and each missing provider adds its own marker
                // without stopping the loop. For example, if a template requires providers A and B
                // and the binding generates only A, one MISSING_PROVIDER marker is added, for B.
                for (int useIndex = 0; useIndex < uses.length; useIndex++) {
                    VariableName provider = uses[useIndex].getProvider();
                    if (uses[useIndex].getKind() == UsesInstance.REQUIRED)
                        if (!binding.generatesProvider(provider)) {
                            errors.add(new ErrorMarkerInfo(0, 0, 0, 
                                    Messages.format("DataBindingCompiler.MISSING_PROVIDER", provider),
                                    MTextCompilerUtils.SEVERITY_ERROR));
                        }
                }
            }

            // These checks run whether or not a template is named, and they also run after
            // missing-provider errors.
            Iterator<DataBindingDefinition.DataSourceDefinition> dataSources = binding.getDataSources();
            while (dataSources.hasNext()) {
                DataBindingDefinition.DataSourceDefinition dataSourceDef = dataSources.next();
                // Built again on each pass, but from the same project name, so the value is always
                // the same.
                FolderName fromPath = FolderName.fromProjectName(mddFile.getProject().getName());
                checkResource(errors, dataSourceDef.getProduces(), "DataBindingCompiler.ERROR_READING_PRODUCES", fromPath, ResourceType.DATA_MODEL);
                checkResource(errors, dataSourceDef.getDataSourceResourceName(), "DataBindingCompiler.ERROR_READING_DATASOURCE", fromPath, ResourceType.DATA_SOURCE);
                
                Iterator<DataBindingDefinition.DataMappingDefinition> mappings = dataSourceDef.getMappings();
                while (mappings.hasNext()) {
                    DataBindingDefinition.DataMappingDefinition mapping = mappings.next();
                    checkResource(errors, mapping.getProduces(), "DataBindingCompiler.ERROR_READING_PRODUCES", fromPath, ResourceType.DATA_MODEL);
                    checkResource(errors, mapping.getMappingUrl(),
                            "DataBindingCompiler.ERROR_READING_MAPPING", fromPath, ResourceType.DATA_MAPPING);
                }
            }
        }
        finally {
            MTextCompilerUtils.updateErrorMarkers(mddFile, errors, "de.dorrevia.mtext.workbench.databinding.MTextSyntaxError");
        }
    }

    /**
     * Only a successful load matters; the loaded resource is thrown away. Only ProviderException
     * is turned into a marker, and the message is formatted with the raw path string. An
     * InvalidFolderNameException from fromPath is not caught here, so it leaves compile, whose
     * finally still writes the markers gathered so far.
     */
    private void checkResource(ArrayList<ErrorMarkerInfo> errors, String resourcePath, String errKey, FolderName base, ResourceType type) {
        // An empty path means nothing was declared, so there is nothing to check.
        if (!StringUtilities.isEmpty(resourcePath)) {
            DocumentName fromPath = DocumentName.fromPath(resourcePath);
            try {
                mResourceProvider.loadResource(base, fromPath, type);
            }
            catch (ProviderException e) {
                errors.add(new ErrorMarkerInfo(0, 0, 0, Messages.format(errKey, resourcePath),
                        MTextCompilerUtils.SEVERITY_ERROR));
            }
        }
    }

    /**
     * Reads the template line by line and passes only lines whose command is USES to the parser;
     * all other lines are skipped. Format errors are swallowed, so a malformed USES line adds no
     * entry. The result lists the entries in the order they appear in the text.
     */
    public static UsesData[] readUses(IDocumentResource template) throws IOException {
        CheckUsesHandler syntaxHandler = new CheckUsesHandler();
        MTextDocumentSyntaxParser syntaxParser = new MTextDocumentSyntaxParser(syntaxHandler);
        // The reader is closed in the finally, even when readLine throws.
        BufferedReader text = new BufferedReader(template.getTextContent());
        String line;
        try {
            while ((line = text.readLine()) != null) {
                final MTextCommand cmd = MTextCommand.getCommand(line);
                if (MTextCommand.USES.equals(cmd)) {
                    try {
                        syntaxParser.parseCommand(cmd, line);
                    }
                    catch (MTextFormatException e) {
                        // ignore any errors at this point
                    }
                }
            }
        }
        finally {
            text.close();
        }
        UsesData[] uses = syntaxHandler.getUses();
        return uses;
    }
    
    /**
     * Collects one UsesData for each USES command the parser reports. resolveVariables hands back
     * the line unchanged, so variables are not substituted before parsing.
     */
    private static class CheckUsesHandler extends AbstractMTextDocumentSyntaxHandler {
        private final ArrayList<UsesData> mUses = new ArrayList<UsesData>();
        
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return line;
        }
        
        public void handleUses(String element, String stereotype, VariableName provider, UsesInstance kind, List<WithAlias> withAliases) {
            mUses.add(new UsesData(element, stereotype, provider, kind));
        }
        
        UsesData[] getUses() {
            // Returns a new array that is empty when the template has no USES commands.
            return mUses.toArray(new UsesData[mUses.size()]);
        }
        
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            return null;
        }
    }

    public void finish() {
        // nothing to do
    }
    
    /**
     * Returns null when the definition was removed, when its template name is not valid, when no
     * template is named, or when the template file is not found. Otherwise it returns an array
     * holding only that template file.
     */
    public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile mddFile, IProgressMonitor monitor, ChangeType changeType) throws CoreException {
        if (changeType == ChangeType.REMOVED) {
            return null;
        }

        DocumentName templateName = null;
        // The definition is loaded again here; nothing from compile is reused.
        final DataBindingDefinition binding = DataBindingFactory.loadDataBinding(mddFile);
        if (!StringUtilities.isEmpty(binding.getTemplateName())) {
            try {
                templateName = DocumentName.fromPath(binding.getTemplateName());
            }
            catch (InvalidFolderNameException e) {
                return null;
            }
        }
        if (templateName != null) {
            final IPath path = PathUtil.fromDocumentName(templateName, ResourceType.TEMPLATE);
            IFile templateFile = null;
            // An absolute path is resolved from the workspace root, and a relative path is
            // resolved against the definition's own project.
            if (path.isAbsolute()) {
                templateFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
            }
            else {
                templateFile = (IFile) mddFile.getProject().findMember(path);
            }
            if (templateFile != null) {
                return new IFile[] { templateFile };
            }
        }
        return null;
    }
}
