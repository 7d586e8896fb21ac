/*
 * Connects one model file to the document editor's inplace editing. decorateContent reads the
 * model's current text through a document provider. PlainModelContentDecorator merges that text
 * into the document's source content under a library name built from the project and file path.
 * saveResult goes the other way: the decorator splits edited content into model text, which is
 * saved to the model file, and a processed document, which goes to the given writer. The support
 * also keeps an optional in-memory copy of test document content.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.doceditor.core.InplaceEditingSupport;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.editor.PlainModelContentDecorator.ProcessedContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

public class PlainModelInplaceEditingSupport implements InplaceEditingSupport
{

    private final IFile mModelFile;

    /**
     * Built with a fixed DSC heading line; it also holds the model type that saveResult reads.
     */
    private final PlainModelContentDecorator mContentDecorator;

    /**
     * Null when no content was set or when reading it failed.
     */
    private ByteArrayInputOutputStream mMainDocumentContent; 

    public PlainModelInplaceEditingSupport(IFile modelFile)
    {
        mModelFile = modelFile;
        mContentDecorator =
            new PlainModelContentDecorator(".DSC ===== Inplace Plain Model Content ===");
    }

    public SourceContent decorateContent(DocumentName documentName, SourceContent content)
        throws IOException, CoreException
    {

        TextFileDocumentProvider contentProvider =
            new TextFileDocumentProvider();
        contentProvider.connect(mModelFile);
        final IDocument document =
            contentProvider.getDocument(mModelFile);
        
        // The text is copied into a string before the provider disconnects, so the reader does not
        // depend on the connection.
        Reader modelContent = new StringReader(document.get()); 
        contentProvider.disconnect(mModelFile);
        
        // For project "lib" and file "order.mtm" at the project root, the name is
        // "\library\lib\order"; the extension is cut at the last dot.
        StringBuffer path = new StringBuffer();
        path.append("\\library").append("\\").append(mModelFile.getProject().getName());
        path.append("\\");
        final String fn = mModelFile.getProjectRelativePath().toString();
        final int idx = fn.lastIndexOf('.');
        path.append(fn, 0, idx);
        final DocumentName modelName = DocumentName.fromPath(path.toString());

        // Decoration always uses normalModel, whatever model type has been set.
        Reader decorated = mContentDecorator.decorateContent(documentName, content, modelName, modelContent,
            ProcessedContentType.normalModel);
        // The given content is changed in place and also returned.
        content.setDocumentContent(decorated);
        return content;
    }

    public void saveResult(Reader content, IProgressMonitor monitor, Writer processedDocument)
        throws IOException, CoreException
    {
        final TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
        contentProvider.connect(mModelFile);
        try {
        
        // The decorator's model type chooses the processing. PLAIN passes no original text; any
        // other type passes the model's current text as the original.
        final ProcessedContentType type = MTextModelType.PLAIN.equals(mContentDecorator.getModelType()) ? 
            ProcessedContentType.plainModel : ProcessedContentType.normalModel;

        final IDocument document = contentProvider.getDocument(mModelFile);
        
        final StringReader original = ProcessedContentType.plainModel.equals(type) ? 
                null : new StringReader(document.get()); 
                
        // The model name here comes from WorkspaceResourceUtils, not from the library path that
        // decorateContent builds.
        content = mContentDecorator.processResult(content, original,
            DocumentName.fromPath(WorkspaceResourceUtils.getModelName(mModelFile)), processedDocument, type);

        final CharArrayReaderWriter rw = new CharArrayReaderWriter();
        // The whole result is buffered before it replaces the document, which is saved with
        // overwrite and disconnected in finally.
        rw.loadFrom(content);

        document.set(rw.toString());

        contentProvider.saveDocument(monitor, mModelFile, document, true);
        } finally {
            contentProvider.disconnect(mModelFile);
        }
    }

    public Boolean confirmSaveChanges()
    {
        // The yes/no/cancel answer is returned unchanged to the caller.
        return CommonPlugin.questionYesNoCancelMessage(Messages
            .getString("PlainModelInplaceEditingSupport.QuestionDialogTitle"), Messages.format(
            "PlainModelInplaceEditingSupport.CONFIRM_SAVE_CHANGES", mModelFile.getName()));
    }

    public IFile getModelFile()
    {
        return mModelFile;
    }

    /**
     * Set the model type.
     */
    public void setModelType(MTextModelType modelType)
    {
        mContentDecorator.setModelType(modelType);
    }
    
    public InputStream getTestDocumentContent() {
        // Returns null when no test document content was set or it could not be read.
        return mMainDocumentContent == null ? 
                null : mMainDocumentContent.toInputStream();
    }

    /**
     * Reads the whole stream into memory so that getTestDocumentContent can hand out streams
     * later; on an IOException the copy is dropped and the error is logged.
     */
    public void setTestDocumentContent(InputStream content) {
        if (null == content) {
            this.mMainDocumentContent = null;
        } else {
            this.mMainDocumentContent = new ByteArrayInputOutputStream();
            try {
                this.mMainDocumentContent.readFrom(content);
            } catch (IOException e) {
                this.mMainDocumentContent = null;
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }

    }
}
