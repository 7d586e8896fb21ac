/*
 * Keeps the model editing templates file in step with the part references chosen as model editing
 * targets for one template document. handleModelEditingTemplates loads the file, then either drops
 * the template's entry when no targets are given or adds an entry listing the targets, and writes
 * the file back only when something changed. When no file can be loaded, an empty set is created
 * and later saved into the configuration project if it exists, otherwise into the base folder.
 * Load and save failures are logged, not thrown.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ModelEditingTemplatesHandler
{
    public static final String MODEL_EDITING_TEMPLATES_FILE_NAME = "model-editing-templates.met";
    private static final DocumentName MODEL_EDITING_TEMPLATES = new DocumentName(MODEL_EDITING_TEMPLATES_FILE_NAME);

    /**
     * Name of the template document whose entry is maintained; its full name is the key matched
     * against template names.
     */
    private DocumentName mFileName;

    public ModelEditingTemplatesHandler(DocumentName aFileName) {
        mFileName = aFileName;
    }

    public void handleModelEditingTemplates(List<PartRef> aModelEditingTargetElements) {
        ModelEditingResourceResult result = getModelTestDocumentsResource();
        ModelEditingTemplates modelEditingTemplates = result.getModelEditingTemplates();
        // A found file that failed to load yields null; returning here leaves that file untouched
        // instead of overwriting it.
        if (modelEditingTemplates == null) {
            return;
        }

        String templatePath = mFileName.getFullName(true);
        // A null or empty target list means the template has no targets left, so its entry is
        // removed.
        if (aModelEditingTargetElements == null || aModelEditingTargetElements.isEmpty()) {
            Iterator<ModelEditingTemplate> iterator = modelEditingTemplates.getModelEditingTemplates().iterator();
            while (iterator.hasNext()) {
                ModelEditingTemplate modelEditingTemplate = iterator.next();
                boolean bContains = modelEditingTemplate.getName().equals(templatePath);
                if (bContains) {
                    // Removing during the iterator loop only works because the loop breaks right
                    // after. Only the first entry with a matching name is removed, and the file is
                    // saved only when such an entry was found.
                    modelEditingTemplates.getModelEditingTemplates().remove(modelEditingTemplate);
                    doSave(result);
                    break;
                }
            }
        } else {
            // Builds a template named by the document's full path, with one target per part
            // reference in list order.
            ModelEditingTemplate.Builder modelEditingTemplateBuilder = ModelEditingTemplate.builder(null).setName(templatePath);
            Iterator<PartRef> iterator = aModelEditingTargetElements.iterator();
            while (iterator.hasNext()) {
                PartRef partRef = iterator.next();
                modelEditingTemplateBuilder.addTarget(partRef.getModelEditingTarget());
            }
            ModelEditingTemplate modelEditingTemplate = (ModelEditingTemplate)modelEditingTemplateBuilder.getBuiltInstance();
            // contains relies on the template's equals, so the entry is added and saved only when
            // no equal template is already present.
            boolean bContains = modelEditingTemplates.getModelEditingTemplates().contains(modelEditingTemplate);
            if (!bContains) {
                modelEditingTemplates.addModelEditingTemplate((ModelEditingTemplate)modelEditingTemplateBuilder.build());
                doSave(result);
            }
        }
    }

    /**
     * Serializes the templates into an in-memory UTF-8 XML buffer, then writes the bytes to the
     * workspace file, replacing its contents when it exists and creating it otherwise.
     */
    private void doSave(ModelEditingResourceResult aResult) {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
            try
            {
                PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(writer);
                new Writer().write(aResult.getModelEditingTemplates(), new XMLStreamWriterOutput(prettyPrintWrapper));
            }
            finally
            {
                // The writer is closed before the buffer is read so that all pending XML reaches
                // the byte stream.
                writer.close();
            }

            IFile file = aResult.getFile();
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            try
            {
                if (file.exists()) {
                    // FORCE writes even when the workspace is out of sync with the file system.
                    file.setContents(in, IResource.FORCE, null);
                } else {
                    file.create(in, true, null);
                }
            }
            finally
            {
                in.close();
                out.close();
            }
        }
        catch (XMLStreamException | SerializationException | IOException | CoreException e) {
            CommonPlugin.logError(getClass(), "Error saving model editing templates file.", e);
        }
    }

    /**
     * Pairs the templates with the workspace file they will be written to: either the existing
     * file's own location or a new location chosen below.
     */
    private ModelEditingResourceResult getModelTestDocumentsResource() {
        Resource resource = loadModelEditingTemplatesResource();

        ModelEditingTemplates modelEditingTemplates = null;
        DocumentName fileName = null;
        if (resource == null) {
            IProject configurationProject = ResourcesPlugin.getWorkspace().getRoot().getProject(ConfigurationResourceUtils.CONFIGURATION_PROJECT.getProjectName());

            modelEditingTemplates = (ModelEditingTemplates)ModelEditingTemplates.builder().build();
            // A new file goes into the configuration project when that project exists in the
            // workspace, otherwise into the folder returned by BaseContext.checkBase(null).
            if (configurationProject.exists()) {
                fileName = new DocumentName(ConfigurationResourceUtils.CONFIGURATION_PROJECT, MODEL_EDITING_TEMPLATES_FILE_NAME);
            } else {
                FolderName base = BaseContext.checkBase(null);
                fileName = new DocumentName(base, MODEL_EDITING_TEMPLATES_FILE_NAME);
            }
        } else {
            fileName = resource.getName();
            modelEditingTemplates = loadModelEditingTemplates(resource);
        }
        // The handle is resolved even when the file does not exist yet; doSave creates the file in
        // that case.
        IPath filePath = PathUtil.fromDocumentName(fileName, null);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
        return new ModelEditingResourceResult(file, modelEditingTemplates);
    }

    /**
     * Looks in the base folder first, so a copy there wins over the configuration project copy;
     * null means neither location yielded the file.
     */
    public Resource loadModelEditingTemplatesResource() {
        IResourceProvider resourceProvider = CommonPlugin.getInstance().getResourceProvider();
        ResourceProviderResourceLoader resourceProviderResourceLoader = new ResourceProviderResourceLoader(resourceProvider);
        Resource resource = loadModelEditingTemplatesResource(resourceProviderResourceLoader, BaseContext.checkBase(null));
        if (resource == null) {
            FolderName configurationProject = ConfigurationResourceUtils.CONFIGURATION_PROJECT;
            resource = loadModelEditingTemplatesResource(resourceProviderResourceLoader, configurationProject);
        }
        return resource;
    }

    private ModelEditingTemplates loadModelEditingTemplates(Resource aResource) {
        try {
            // On a load error, the failure is logged and null is returned, which makes
            // handleModelEditingTemplates skip the update.
            return (ModelEditingTemplates)aResource.getRepresentation(ModelEditingTemplates.MODEL_EDITING_TEMPLATES);
        } catch (ResourceLoaderException e) {
            CommonPlugin.logError(getClass(), "Error loading model editing templates file.", e);
        }
        return null;
    }

    private static Resource loadModelEditingTemplatesResource(ResourceProviderResourceLoader aLoader, FolderName aBase) {
        try {
            // A ResourceLoaderException is swallowed and reported as null, so the caller can go on
            // to the next location.
            return aLoader.loadResource(aBase, MODEL_EDITING_TEMPLATES);
        } catch (ResourceLoaderException e) {
        }
        return null;
    }

    /**
     * Carries the loaded or newly created templates, together with their target file, from loading
     * to saving.
     */
    private class ModelEditingResourceResult
    {
        private final IFile mFile;
        private final ModelEditingTemplates mModelEditingTemplates;

        public ModelEditingResourceResult(IFile aFile, ModelEditingTemplates aModelEditingTemplates) {
            this.mFile = aFile;
            this.mModelEditingTemplates = aModelEditingTemplates;
        }

        public IFile getFile() {
            return mFile;
        }

        public ModelEditingTemplates getModelEditingTemplates() {
            return mModelEditingTemplates;
        }
    }
}
