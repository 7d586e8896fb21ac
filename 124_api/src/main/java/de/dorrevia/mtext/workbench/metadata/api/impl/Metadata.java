/*
 * Loads the metadata that belongs to a workspace file, wraps its root in a MetadataNode tree and
 * writes it back on save. The constructor resolves a template to its data binding file and maps
 * the file extension to a resource type code. It then loads the metadata file found for that
 * resource or, when none exists yet, builds an empty set in memory. One undo/redo operations
 * object is created per instance and shared by every node of the tree, so all edits pass through
 * it. Dirty state is read from the node tree rather than tracked here.
 */
package de.dorrevia.mtext.workbench.metadata.api.impl;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.metadata.api.IMetadata;
import de.dorrevia.mtext.workbench.metadata.api.IMetadataNode;
import de.dorrevia.mtext.workbench.metadata.api.MetadataException;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Metadata implements IMetadata {

    /**
     * Metadata file that MetadataLoader locates for the resource; loading and save both use it,
     * not the resource file itself.
     */
    private IFile mFile;
    /**
     * Resource type code passed to the loader; -1 when the extension is missing or not one of the
     * three recognized ones.
     */
    private int mResType;
    private MetadataNodeInstance mRootNode;
    private MetadataNode mRootMetadata;
    private MetadataEditorUndoRedoOperations mMetadataEditorUndoRedoOperations;

    public Metadata(IFile file) throws MetadataException {

        // a template uses the metadata of its data binding
        if ("mtxt".equalsIgnoreCase(file.getFileExtension())) {
            // The template's data binding file name is turned into a workspace path; an absolute
            // result is resolved from the workspace root, a relative one from the template's
            // project.
            IPath path = new Path(PathUtil.toWorkspacePath(TemplateProperties.getDataBindingFileName(file), true));
            if (path.isAbsolute()) {
                file = (IFile)ResourcesPlugin.getWorkspace().getRoot().findMember(path);
            } else {
                file = (IFile)file.getProject().findMember(path);
            }
            if (file == null) {
                throw new MetadataException("Data binding file not found: " + path);
            }
        }

        // From here on, file is the data binding when a template was given, so its extension, not
        // the template's, selects the type below.
        mFile = MetadataLoader.getResourceMetadataFile(file);
        String fileExtension = file.getFileExtension();
        if (fileExtension == null) {
            mResType = -1;
        } else if (fileExtension.equalsIgnoreCase("dataBinding")) {
            mResType = de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
        } else if (fileExtension.equalsIgnoreCase("datasource")) {
            mResType = de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_DATASOURCE;
        } else if (fileExtension.equalsIgnoreCase("mtxm")) {
            mResType = de.dorrevia.mtext.format.datamapping.MetadataNode.METADATA_RESOURCETYPE_MODEL;
        } else {
            mResType = -1;
        }

        try {
            // Existing metadata is read from disk; otherwise an empty metadata set is serialized
            // into in-memory Content and loaded back under the metadata file's path, so the
            // constructor writes nothing to disk.
            if (mFile.exists()) {
                mRootNode = MetadataLoader.loadMetadata(mFile, CommonPlugin.getWorkbenchResourceProvider(), mResType, -1,
                        false, true, false);


            } else {
                Content content = new Content();
                MetadataLoader.saveMetadata(MetadataBuilder.createEmptyMetadata(), content, true);
                mRootNode = MetadataBuilder.loadMetadata(null, content, CommonPlugin.getWorkbenchResourceProvider(), new DocumentName(PathUtil.toMTextPath(mFile.getFullPath())),
                        mResType, -1,
                        false, true, false, false);

            }
        } catch (ProviderException | CoreException | IOException e) {
            // Every load failure is logged and rethrown wrapped, so callers never receive a partly
            // built instance.
            CommonPlugin.logError(getClass(), "Resource metadata load failed", e);
            throw new MetadataException("Resource metadata load failed", e);
        }

        // Built with a null argument and bound to the loaded root; the root wrapper and every
        // child wrapper created from it share this object.
        mMetadataEditorUndoRedoOperations  = new MetadataEditorUndoRedoOperations(null);
        mMetadataEditorUndoRedoOperations.setInput(mRootNode);
        mRootMetadata = new de.dorrevia.mtext.workbench.metadata.api.impl.MetadataNode(null, mRootNode, mMetadataEditorUndoRedoOperations);
    }

    @Override
    public void save() throws MetadataException {
        try {
            // Writes the instance currently held by the root wrapper, which can differ from the
            // loaded one once revertToInherited has replaced it.
            MetadataLoader.saveMetadata(mRootMetadata.getMetadataNodeInstance(), mFile, true, null);
        } catch (IOException | CoreException e) {
            CommonPlugin.logError(getClass(), "Resource metadata save failed", e);
            throw new MetadataException("Resource metadata save failed", e);
        }

    }


    @Override
    public IMetadataNode getRootNode() {
        return mRootMetadata;
    }

    @Override
    public boolean isDirty() {
        // True once any node in the already wrapped part of the tree was edited; nodes whose
        // children were never listed are not visited.
        return mRootMetadata.isDirty();
    }


}
