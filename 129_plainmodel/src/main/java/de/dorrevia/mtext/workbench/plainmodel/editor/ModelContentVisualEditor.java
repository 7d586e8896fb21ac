/*
 * Visual editor for normal (non-plain) models built on the shared model editor. It disables
 * automatic content loading, handles plain markers, and always processes content as normalModel.
 * While decorating, it temporarily makes the model's project a reference of the test document's
 * project so the model can be resolved, and undoes this afterwards only if the reference was newly
 * added.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorPart;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.plainmodel.editor.PlainModelContentDecorator.ProcessedContentType;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;

/**
 * Model content visual editor class.
 */
public class ModelContentVisualEditor extends AbstractModelContentVisualEditor 
                                      implements IVisualEditorPart {

    /**
     * Create a new ModelContentVisualEditor.
     */
    public ModelContentVisualEditor() {
        // Content is not loaded automatically when the editor opens.
        setAutoLoadContent(false);
    }

    public boolean isHandlePlainMarkers() {
        return true;
    }

    protected Reader decorateContent(SourceContent sourceContent, DocumentName modelName, 
                               Reader modelContent, ProcessedContentType contentType) 
            throws IOException {
        // need to add project as reference to resolve model
        IFile testDocumentFile = getTestDocumentFile();
        // Either file may be missing, in which case null projects are passed on.
        IProject testFileProject = (testDocumentFile == null) ? null 
            : testDocumentFile.getProject();
        IFile modelFile = getModelFile();
        IProject modelProject = (modelFile == null) ? null : modelFile.getProject();
        boolean removeProject = WorkspaceResourceUtils.addProjectToReferences(testFileProject, 
                                                                              modelProject);
        try {
            return super.decorateContent(sourceContent, modelName, 
                                         modelContent, contentType);
        } finally {
            // Removes the reference only if addProjectToReferences reported adding it, so existing
            // references survive; the finally block also covers decoration failures.
            if (removeProject) {
                WorkspaceResourceUtils.removeProjectFromReferences(testFileProject, modelProject);
            }
        }
    }

    protected ProcessedContentType getProcessedContentType(IEditorInput editorInput) {
        // Every input is treated as a normal model, text-frame inputs included.
        return ProcessedContentType.normalModel;
    }
}
