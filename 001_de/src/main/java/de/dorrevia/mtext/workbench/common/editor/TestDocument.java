/*
 * Reads test documents for the editor in two ways: an instance lazily parses and caches the syntax
 * of one file, while the static reader turns a test document file into SourceContent. The reader
 * picks its path by file extension: image files are passed along with the model file, data binding
 * files with a scenario resolved from the model's properties, and any other file alone. Errors are
 * logged rather than thrown, and whenever no content results, an empty-document content named
 * after the model and project is returned, so the reader never returns null.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.util.EmptyDocumentReader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class TestDocument
{
    private final IFile mFile;
    private MTextDocumentSyntax mDocument;

    public TestDocument(IFile file)
    {
        mFile = file;
    }

    /**
     * The first call parses through the plugin's syntax helper, and later calls return the cached
     * result and ignore searchOpened. A failure is logged and yields null, and since nothing is
     * cached, the next call tries again.
     */
    public MTextDocumentSyntax getDocument(boolean searchOpened)
    {
        if (mDocument == null)
        {
            try
            {
                SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
                mDocument = helper.readDocumentSyntax(mFile, searchOpened);
            }
            catch (Exception e)
            {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }

        return mDocument;
    }

    /**
     * Reads the test document.
     * 
     * @param modelFile  the file of the document model.
     * @param testDocumentFile the test document file to read.
     * @param sourceEditor the source editor of the model, may be {@code null}.
     * @return source content.
     */
    public static SourceContent readTestDocument(IFile modelFile, IFile testDocumentFile, MTextSourceEditor sourceEditor)
    {
        SourceContent sourceContent = null;
        try
        {
            if (testDocumentFile != null)
            {
                String fileExtension = testDocumentFile.getFileExtension();
                // A file without an extension gives null, which is mapped to an empty string;
                // lowercasing makes the image check case-insensitive, e.g. PNG becomes png, and
                // the dataBinding test still matches because it ignores case.
                fileExtension = fileExtension == null ? "" : fileExtension.toLowerCase();
                if (ResourceType.isImageSuffix(fileExtension))
                {
                    sourceContent = TestDocumentContentManager.getInstance().createSourceContent(testDocumentFile, modelFile);
                }
                else if ("dataBinding".equalsIgnoreCase(fileExtension))
                {
                    // The parameter is the scenario object when the editor's scenarios model
                    // yields one, otherwise the scenario name itself; with no model file, or a
                    // null scenario name and no match, it stays null and the content is created
                    // without one. For example, a configured name S1 with no editor gives the
                    // string S1.
                    Object parameter = null;
                    if (modelFile != null)
                    {
                        ModelProperties props = ModelProperties.getModelProperties(modelFile);
                        try
                        {
                            props.load(new NullProgressMonitor());
                            String scenarioName = props.getTestScenarioName();
                            ScenariosModel scenariosModel = getScenariosModel(sourceEditor);
                            if (scenariosModel != null)
                            {
                                parameter = scenariosModel.getScenario(scenarioName);
                            }

                            if (parameter == null)
                            {
                                parameter = scenarioName;
                            }

                            props.release();
                        }
                        catch (IOException e)
                        {
                            CommonPlugin.logError(TestDocument.class, "Error reading model properties of '" + modelFile + "'. " + e.getMessage());
                        }
                    }
                    if (parameter != null)
                    {
                        sourceContent = TestDocumentContentManager.getInstance().createSourceContent(testDocumentFile, parameter);
                    }
                    else
                    {
                        sourceContent = TestDocumentContentManager.getInstance().createSourceContent(testDocumentFile);
                    }
                }
                else
                {
                    sourceContent = TestDocumentContentManager.getInstance().createSourceContent(testDocumentFile);
                }
            }
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(TestDocument.class, "Error loading test document.", e);
        }

        // Covers a null test document file, a CoreException and a factory that returns null;
        // without a model file, the model and project names stay empty.
        if (sourceContent == null)
        {
            String modelName = "";
            String projectName = "";
            if (modelFile != null)
            {
                modelName = WorkspaceResourceUtils.getModelName(modelFile);
                projectName = modelFile.getProject().getName();
            }
            sourceContent = new SourceContent(new EmptyDocumentReader(modelName, projectName));
        }

        return sourceContent;
    }

    /**
     * Builds scenarios only for an editor whose configured test document, read from the editor's
     * own resource properties rather than from the caller's argument, is a data binding resource;
     * every other case returns null. The cast assumes that the editor's properties are model
     * properties.
     */
    private static ScenariosModel getScenariosModel(MTextSourceEditor sourceEditor)
    {
        if (sourceEditor != null)
        {
            ModelProperties modelProperties = (ModelProperties) sourceEditor.getResourceProperties();
            IFile testDocumentFile = modelProperties.getTestDocumentFile();
            if (testDocumentFile != null)
            {
                WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(testDocumentFile);
                if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType))
                {
                    DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(testDocumentFile);
                    try
                    {
                        // A failed load is logged, and the scenarios model is still built from the
                        // properties as they stand.
                        dataBindingProperties.load(null);
                    }
                    catch (CoreException e)
                    {
                        CommonPlugin.logError(TestDocument.class, "Error saving data binding properties for " + testDocumentFile, e);
                    }
                    catch (IOException e)
                    {
                        CommonPlugin.logError(TestDocument.class, "Error saving data binding properties for " + testDocumentFile, e);
                    }

                    return new ScenariosModel(dataBindingProperties);
                }
            }
        }
        return null;        
    }

}
