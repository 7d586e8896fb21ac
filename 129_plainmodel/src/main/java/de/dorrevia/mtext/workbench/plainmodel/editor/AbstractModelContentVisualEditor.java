/*
 * Shows a model's source text, held in an Eclipse text document, inside a visual document editor
 * by embedding it in a test document. createDocumentSource resolves the model file from the
 * storage input, finds the test document through the model properties, builds its content (from
 * the test file or a generated stub) and lets mContentDecorator merge the model text into it.
 * Edits in the visual document set mVisualContentModified and notify registered listeners later;
 * updateSource writes the processed result back into the source document. reloadEditorContent
 * re-reads the source, and three flags keep the two directions from echoing each other's changes.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentChangeListener;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.ui.DocumentSource;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.LocatePosition;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.CaretExtension;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.DocumentReader;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.ITextFrameContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.editor.PlainModelContentDecorator.ProcessedContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * MTEXT Plain Model content visual editor.
 */
public abstract class AbstractModelContentVisualEditor extends AbstractDocumentEditor {

    /**
     * Name of the test document shown in the visual editor; set as a side effect of
     * getTestFileContent, so it must run before decorateContent or createDocumentSource(user,
     * testFile, content) use it.
     */
    private DocumentName mDocumentName;
    /**
     * Workspace file for the edited model, resolved in createDocumentSource; null until then, and
     * processResult and getTestDocumentFile depend on it.
     */
    private IFile mModelFile;
    /**
     * Library-style name built from the model path, e.g. an OS path \p\m.model becomes
     * \library\p\m.
     */
    private DocumentName mModelName;
    /**
     * Attached to the visual Document in openDocumentSource and moved to each newly opened
     * document.
     */
    private final DocumentChangeListener mDocumentChangeListener;
    /**
     * Notified through the delayed scheduler, not directly from the document callback.
     */
    private final ArrayList<DocumentContentModifiedListener> mContentChangeListeners 
        = new ArrayList<DocumentContentModifiedListener>();
    private final PlainModelContentDecorator mContentDecorator 
        = new PlainModelContentDecorator(".DSC ===== Plain Model Content ===");
    /**
     * True once the visual document has changed since the last write-back or reload; updateSource
     * only acts when it is set.
     */
    private boolean mVisualContentModified;
    /**
     * Set only while doReload runs, so reloading the visual editor is not reported as a user edit.
     */
    private boolean mIgnoreContentModifiedEvent;
    /**
     * Starts true so the first reloadEditorContent call reads the source; the source listener sets
     * it on every text change.
     */
    private boolean mSourceCodeModified = true;
    private final IDocumentListener mSourceChangeListener;
    /**
     * Optional; when null, the raw scenario name is handed to the test document manager.
     */
    private ScenariosModel mScenariosModel;
    /**
     * One-shot guard: updateSource clears it so the following reloadEditorContent skips reloading
     * the text it just wrote, and that call sets it back to true.
     */
    private boolean mReloadEditorContent = true;

    /**
     * Create a new AbstractModelContentVisualEditor.
     */
    public AbstractModelContentVisualEditor() {
        // Both listeners are created once and kept in final fields, so the same instances can
        // later be removed from the documents they were added to.
        mDocumentChangeListener = createDocumentChangeListener();
        mSourceChangeListener = createDocumentListener();
    }

    private IDocumentListener createDocumentListener() {
        return new IDocumentListener() {
                public void documentChanged(DocumentEvent event)  {
                    // Any source edit marks the source as changed; only updateSource and
                    // reloadEditorContent clear the flag.
                    mSourceCodeModified = true;
                }
                public void documentAboutToBeChanged(DocumentEvent event) {
                }
            };
    }

    private DocumentChangeListener createDocumentChangeListener() {
        return new DocumentChangeListener() {
                public void documentNameChanged(Document document, DocumentName oldName,
                                                DocumentName newName) {
                }

                public void documentPartChanged(Document document, AbstractDocumentPart part) {
                    // Part changes, inserts, removals and finished updates all count as content
                    // edits; name and spell-check changes are ignored.
                    fireDocumentContentModified();
                }

                public void elementsInserted(Document document, boolean updatePending,
                                             AbstractDocumentPart part, int offset, int length) {
                    fireDocumentContentModified();
                }

                public void elementsRemoved(Document document, boolean updatePending,
                                            AbstractDocumentPart part, int offset, int length) {
                    fireDocumentContentModified();
                }

                public void spellCheckStateChanged(Document document, int offset, int length) {
                }

                public void updateFinished(Document document) {
                    fireDocumentContentModified();
                }
            };
    }

    /**
     * Converts edited visual content back to model text: text-frame inputs use textFrame, other
     * inputs use plainModel or normalModel depending on the model type the decorator reports.
     * Needs mModelFile to be set, because the model name is derived from it.
     */
    protected Reader processResult(Reader content) throws IOException {
        IEditorInput editorInput = getEditorInput();
        ProcessedContentType type;
        if (editorInput instanceof ITextFrameContentEditorInput) {
            type = ProcessedContentType.textFrame;
        } else {
            type = MTextModelType.PLAIN.equals(mContentDecorator.getModelType())
                ? ProcessedContentType.plainModel : ProcessedContentType.normalModel;
        }
        // The current source document is passed as the original content alongside the edited
        // content.
        Reader originalContent = new DocumentReader(getDocumentProvider().getDocument(editorInput));
        return mContentDecorator.processResult(content, originalContent, 
                                               DocumentName.fromPath(WorkspaceResourceUtils.
                                                   getModelName(mModelFile)), null, type);
    }

    /**
     * Replaces the selection's main content with its processed model text, decoding and
     * re-encoding as UTF-8, before the inherited model creation runs on it.
     */
    protected boolean createModelFromSelection(Content content) throws CoreException, IOException {
        try {
            Reader textContent = processResult(new InputStreamReader(content.getMainContentStream(),
                                                                     "UTF-8"));
            content.setMainContent(textContent, "UTF-8");
        } catch (Content.ContentCompressionException e) {
            // What unwind() returns is thrown in place of the compression wrapper.
            throw e.unwind();
        }
        return super.createModelFromSelection(content);
    }

    void setDirty(boolean value) {
        this.setEditedContentModified(value);
    }

    /**
     * Both helpers wrap the message in an ERROR status under this plug-in's id; the second keeps
     * the cause.
     */
    private CoreException newCoreException(String message) {
        return new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.plainmodel",
            message));
    }

    private CoreException newCoreException(String message, Throwable cause) {
        return new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.plainmodel",
            message, cause));
    }

    /**
     * Accepts only storage inputs and throws IllegalArgumentException for any other kind.
     * mModelFile is assigned before the null-document check, so it is set even when null is
     * returned.
     */
    protected DocumentSource createDocumentSource(DocumentUserInformationProvider user, 
                                                  InputStream content)
            throws CoreException {
        IEditorInput editorInput = getEditorInput();
        if (!(editorInput instanceof IStorageEditorInput)) {
            throw new IllegalArgumentException("Unsupported editor input type: "
                + editorInput.getClass());
        }
        IStorageEditorInput storageInput = (IStorageEditorInput) editorInput;
        IStorage storage = storageInput.getStorage();
        IPath path = storage.getFullPath();
        mModelFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

        IDocument document = getDocumentProvider().getDocument(editorInput);
        if (document == null) {
            return null;
        }

        String modelPath = path.toOSString();
        // Only a dot after the first character is treated as an extension start, so a path
        // beginning with a dot keeps it.
        int ext = modelPath.lastIndexOf('.');
        if (ext > 0) {
            modelPath = modelPath.substring(0, ext);
        }
        modelPath = "\\library" + modelPath;
        mModelName = DocumentName.fromResourceName(modelPath);

        // Resolved outside the try block, so a configuration error propagates as CoreException
        // without closing modelContent.
        IFile testFile = getTestFile(mModelFile);
        Reader modelContent = null;
        SourceContent sourceContent = null;
        try {
            // The reader is closed in the finally block whether or not decoration succeeds.
            modelContent = new DocumentReader(document);

            sourceContent = getTestFileContent(mModelFile, testFile);
            ProcessedContentType contentType = getProcessedContentType(editorInput);
            // getTestFileContent must run before decorateContent, because it sets mDocumentName,
            // which decoration reads.
            sourceContent.setDocumentContent(decorateContent(sourceContent, mModelName,
                                                             modelContent, contentType));
        } catch (IOException e) {
            throw newCoreException(Messages.getString("PlainModelVisualEditor.ERROR_LOADING_DOCUMENT"));
        } finally {
            closeStream(modelContent);
        }
        return createDocumentSource(user, testFile, sourceContent);
    }

    /**
     * Default choice: text-frame inputs get textFrame, every other input plainModel; subclasses
     * may override.
     */
    protected ProcessedContentType getProcessedContentType(IEditorInput editorInput) {
        return (editorInput instanceof ITextFrameContentEditorInput)
            ? ProcessedContentType.textFrame : ProcessedContentType.plainModel;
    }

    /**
     * Reads the fields mDocumentName and mModelName rather than the modelName argument, so both
     * fields must already be assigned.
     */
    protected Reader decorateContent(SourceContent sourceContent, DocumentName modelName, 
                                     Reader modelContent, ProcessedContentType contentType)
            throws IOException {
        return mContentDecorator.decorateContent(mDocumentName,
            sourceContent, mModelName, modelContent, contentType);
    }

    private DocumentSource createDocumentSource(DocumentUserInformationProvider user, 
                                                IFile testFile, SourceContent sourceContent) 
    throws CoreException {
        // The visual document is read-only exactly when the model file is, and is otherwise opened
        // with full access rights.
        boolean readonly = mModelFile.isReadOnly();
        EditorActionOpenData data = new EditorActionOpenData(mDocumentName, sourceContent, readonly,
                                                             AccessRights.FULL_RIGHTS, null, 
                                                             new ArrayList<>());
        // Marks the opened document so its generated description is ignored.
        data.setDocumentProperty(DocumentProperty.IGNORE_GENERATED_DESCRIPTION, Boolean.TRUE);
        return new DocumentSource(data, user);
    }

    /**
     * Returns the configured test document or, when none is set, the default one; the properties
     * are released in the finally block even on failure, and an IOException becomes a
     * CoreException naming the property file.
     */
    private IFile getTestFile(IFile modelFile) throws CoreException {
        ModelProperties props = ModelProperties.getModelProperties(modelFile);
        try {
            props.load(new NullProgressMonitor());
            IFile testFile = props.getTestDocumentFile();
            if (testFile == null) {
                testFile = props.getDefaultTestDocumentFile();
            }
            return testFile;
        } catch (IOException e) {
            throw newCoreException(Messages.format("PlainModelVisualEditor.ERROR_READING_CONFIGURATION",
                                                   props.getPropertyFile()));
        } finally {
            props.release();
        }
    }

    /**
     * Get the test scenario associated with given document file.
     * @param modelFile Document file.
     * @return Test scenario or null.
     * @throws CoreException Thrown if an exception occurs accessing the properties.
     */
    public String getTestScenario(IFile modelFile) throws CoreException {
        ModelProperties props = ModelProperties.getModelProperties(modelFile);
        try {
            props.load(new NullProgressMonitor());
            // May be null when no scenario is configured.
            return props.getTestScenarioName();
        } catch (IOException e) {
            throw newCoreException(Messages.format("PlainModelVisualEditor.ERROR_READING_CONFIGURATION",
                                                   props.getPropertyFile()));
        } finally {
            props.release();
        }
    }

    /**
     * Get test document associated with current model.
     * @return Test document file or null.
     */
    public IFile getTestDocumentFile() {
        // Configuration errors are swallowed, so callers cannot tell a read failure from an unset
        // test document.
        try {
            return getTestFile(mModelFile);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Get document name referencing test document file.
     * @return Document name or null if test document is not specified.
     */
    public DocumentName getTestDocumentName() {
        IFile testDocumentFile = getTestDocumentFile();
        if (testDocumentFile == null) {
            return null;
        }
        // A workspace path such as /p/t/doc.mtx becomes \p\t\doc.mtx before being turned into a
        // document name.
        String path = testDocumentFile.getFullPath().toString();
        path = "\\" + path.replace('/', '\\');
        return DocumentName.fromPath(path);
    }

    /**
     * With no test file, a stub document is generated: a ".BASE <project>" line, a ".FRAGMENT
     * <fragments>" line only if the project name has fragments, then the model name line. With a
     * test file, its content comes from the test document manager for the configured scenario.
     */
    private SourceContent getTestFileContent(IFile modelFile, IFile testFile) 
            throws IOException, CoreException, UnsupportedEncodingException {
        if (testFile == null) {
            CharArrayReaderWriter rw = new CharArrayReaderWriter();
            FolderName base 
                = FolderName.fromProjectName(modelFile.getProject().getName(), true);
            rw.write(".BASE");
            rw.write(" ");
            rw.write(base.getProjectName());
            rw.write(Constants.getSystemLineSeparator());
            if (base.hasFragments()) {
                rw.write(".FRAGMENT");
                rw.write(" ");
                rw.write(ProjectFragmentUtils.getFragments(base.getProjectFragments()));
                rw.write(Constants.getSystemLineSeparator());
            }
            rw.write(WorkspaceResourceUtils.getModelName(modelFile));
            rw.write(Constants.getSystemLineSeparator());

            Reader testContent = rw.toReader();
            // The document name is set here too, so both branches leave mDocumentName pointing at
            // the document actually returned.
            mDocumentName = WorkbenchResourceType.fixDocumentNameExtension(
                new DocumentName(base, WorkspaceResourceUtils.getModelName(modelFile)));
            SourceContent sourceContent = new SourceContent(testContent);
            return sourceContent;
        }
        try {
            mDocumentName = WorkbenchResourceType.fixDocumentNameExtension(
                DocumentName.fromResourceName("\\" + testFile.getFullPath().toOSString()));
        } catch (InvalidFolderNameException e) {
            throw newCoreException(Messages.getString("PlainModelVisualEditor.ERROR_LOADING_DOCUMENT"), e);
        }
        String testScenario = getTestScenario(modelFile);
        Object param = null;
        if (mScenariosModel != null) {
            // A scenario object from the model, if found, takes precedence over the plain scenario
            // name.
            param = mScenariosModel.getScenario(testScenario);
        }
        SourceContent result = TestDocumentContentManager.getInstance().
            createSourceContent(testFile, param == null ? testScenario : param);
        // If the manager yields nothing, the method falls back to the generated stub by calling
        // itself with a null test file, which recurses once only and overwrites mDocumentName.
        return result == null ? getTestFileContent(modelFile, null) : result;
    }

    /**
     * Null-safe close that ignores failures, so cleanup in finally blocks never masks the primary
     * exception.
     */
    private void closeStream(Reader testFileStream) {
        if (testFileStream != null) {
            try {
                testFileStream.close();
            } catch (IOException e) {
            }
        }
    }

    protected String getErrorMarkerId() {
        return "de.dorrevia.mtext.workbench.plainmodel.MTextFormatError";
    }
      
    /**
     * After the inherited controls exist, installs a caret extension that reports in-place and
     * text-frame editing as always active; skipped when no editor was created.
     */
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        SwingEditor editor = getEditor();
        if (editor != null) {
            editor.getCaret().setCaretExtension(new CaretExtension() {
                public boolean isInplaceEditing() {
                    return true;
                }
                public boolean isTextFrameEditing() {
                    return true;
                }
            });
        }
    }

    /**
     * Rebuilds the visual document from the given model text; it takes ownership of modelContent
     * and closes it even on failure.
     */
    void reloadDocument(Reader modelContent, boolean validPlainModel) throws CoreException {
        IFile testFile = getTestFile(mModelFile);
        SourceContent sourceContent = null;
        try {
            sourceContent = getTestFileContent(mModelFile, testFile);
            ProcessedContentType contentType = getProcessedContentType(getEditorInput());
            sourceContent.setDocumentContent(decorateContent(sourceContent, mModelName, 
                                                             modelContent, contentType));
        } catch (IOException e) {
            throw newCoreException(e.getMessage(), e);
        } finally {
            closeStream(modelContent);
        }
        DocumentSource source = createDocumentSource(getDocumentUser(), testFile, sourceContent);
        try {
            // Dirty state is captured before opening, because opening a new source replaces the
            // document that holds it.
            boolean dirty = this.isDirty();
            SwingEditor editor = getEditor();
            openDocumentSource(source);
            locateEditablePosition(editor);
            Document document = editor.getDocument();
            // A valid model keeps the earlier modified state; an invalid one is marked protected
            // and its dirty state is not restored.
            if (validPlainModel) {
                document.setModified(dirty);
            } else {
                document.setProtected(true);
            }
        } catch (OperationFailedException e) {
            throw newCoreException(e.getMessage(), e);
        }
    }

    /**
     * Moves the caret to the first editable position, then to bookmark 1, and scrolls it into
     * view, in that order.
     */
    private void locateEditablePosition(Editor editor) throws OperationFailedException {
        editor.performAction(EditorAction.LOCATE_POSITION, LocatePosition.EDITABLE_POSITION);
        editor.performAction(EditorAction.SEARCH_BOOKMARK, 1);
        this.scrollToView();
    }

    protected void locateEditablePosition() throws OperationFailedException {
        locateEditablePosition(getEditor());
    }

    protected void openDocumentSource(DocumentSource documentSource)
            throws OperationFailedException {
        SwingEditor editor = getEditor();
        // The listener is detached from the old document before it is replaced, otherwise that
        // document would keep reporting to this editor.
        if (editor.getDocument() != null) {
            editor.getDocument().removeDocumentChangeListener(mDocumentChangeListener);
        }
        super.openDocumentSource(documentSource);
        Document document = editor.getDocument();
        document.addDocumentChangeListener(mDocumentChangeListener);
    }

    /**
     * Reads the visual content and runs it through processResult; read and editor failures both
     * surface as the same CoreException message.
     */
    Reader getModifiedContent() throws CoreException {
        try {
            Reader content = readContentFromEditor();
            return processResult(content);
        } catch (IOException e) {
            throw newCoreException(
                Messages.getString("PlainModelVisualEditor.ERROR_READING_RESULT"),
                e);
        } catch (OperationFailedException e) {
            throw newCoreException(
                Messages.getString("PlainModelVisualEditor.ERROR_READING_RESULT"),
                e);
        }
    }

    void fireDocumentContentModified() {
        if (!mIgnoreContentModifiedEvent) {
            // The flag is set immediately, while listener notification is deferred to the
            // scheduler.
            mVisualContentModified = true;
            DelayedExecuteScheduler.getInstance().add(this, new Runnable() {
                public void run() {
                    // Listeners must not add or remove listeners inside contentModified, since the
                    // list is iterated directly and would throw ConcurrentModificationException.
                    for (DocumentContentModifiedListener l : 
                            mContentChangeListeners) {
                        l.contentModified();
                    }
                }
            });
        }
    }

    /**
     * Suppresses content-modified events for the duration of the reload; the finally block
     * re-enables them even if the reload throws.
     */
    public void doReload(int maxReloadTime) {
        mIgnoreContentModifiedEvent = true;
        try {
            super.doReload(maxReloadTime);
        } finally {
            mIgnoreContentModifiedEvent = false;
        }
    }

    void addContentModifiedListener(DocumentContentModifiedListener l) {
        // Duplicates are kept, so a listener added twice is notified twice; remove drops only the
        // first occurrence.
        mContentChangeListeners.add(l);
    }

    void removeContentModifiedListener(DocumentContentModifiedListener l) {
        mContentChangeListeners.remove(l);
    }

    protected boolean isSaveBeforeInplaceEditNeeded() {
        return false;
    }

    protected boolean isModelEditor() {
        return true;
    }

    /**
     * Writes the processed visual content into the source document only when the visual side
     * changed. If reading fails, the flags are left unchanged so a later call retries.
     */
    public void updateSource() throws CoreException {
        if (mVisualContentModified) {
            Reader data = getModifiedContent();
            CharArrayReaderWriter rw = new CharArrayReaderWriter();
            try {
                try {
                    rw.loadFrom(data);
                } catch (IOException e) {
                    throw newCoreException(
                        Messages.getString("PlainModelVisualEditor.ERROR_READING_RESULT"), e);
                }
                IDocument document = getDocumentProvider().getDocument(getEditorInput());
                // Cleared before set(), which fires the source listener and sets
                // mSourceCodeModified; the next reloadEditorContent therefore skips reloading text
                // that came from here.
                mReloadEditorContent = false;
                document.set(rw.toString());
            } finally {
                rw.close();
            }

            mVisualContentModified = false;
            // Reset after set() so the change just written is not treated as a source edit.
            mSourceCodeModified = false;
        }
    }

    /**
     * Reloads only when the source changed and the change did not come from updateSource, then
     * clears both modification flags; the guard flag is re-armed on every call.
     */
    public void reloadEditorContent() {
        if ((mSourceCodeModified) && mReloadEditorContent) {
            super.reloadFromSource();
            mSourceCodeModified = false;
            mVisualContentModified = false;
        }
        mReloadEditorContent = true;
    }

    public void dispose() {
        // Runs before super.dispose() while the editor input and document provider are still
        // available.
        removeDocumentListener();
        super.dispose();
   }

    /**
     * Detaches the source listener from the document of the current input, if there is one.
     */
    private void removeDocumentListener() {
        IEditorInput previousInput = getEditorInput();
        if (previousInput != null) {
            IDocumentProvider documentProvider = getDocumentProvider();
            IDocument previousDocument = documentProvider.getDocument(previousInput);
            if (previousDocument != null) {
                previousDocument.removeDocumentListener(mSourceChangeListener);
            }
        }
    }    

    public void setInput(IEditorInput input) {
        // Detaching before super.setInput replaces the input ensures the old document stops
        // reporting.
        removeDocumentListener();
        
        super.setInput(input);
        
        if (input != null) {
            IDocumentProvider documentProvider = getDocumentProvider();
            IDocument document = documentProvider.getDocument(input);
            // Assumes the provider returns a document for any non-null input; otherwise this
            // throws NullPointerException.
            document.addDocumentListener(mSourceChangeListener);
        }
    }

    public void setInputWithNotify(IEditorInput input) {
        // Same listener handover as setInput, for the notifying variant.
        removeDocumentListener();
        
        super.setInputWithNotify(input);
        
        if (input != null) {
            IDocumentProvider documentProvider = getDocumentProvider();
            IDocument document = documentProvider.getDocument(input);
            document.addDocumentListener(mSourceChangeListener);
        }
    }

    public void notifySaved() {
        // Clears the edited-content flag after an external save.
        this.setEditedContentModified(false);
    }

    public void notifySourceBaseChanged() {
        // Forces the next reloadEditorContent call to re-read the source.
        mSourceCodeModified = true;
    }

    public IFile getModelFile() {
        return mModelFile;
    }

    public void setScenariosModel(ScenariosModel scenariosModel) {
        // Consulted the next time test file content is built.
        mScenariosModel = scenariosModel;
    }
}
