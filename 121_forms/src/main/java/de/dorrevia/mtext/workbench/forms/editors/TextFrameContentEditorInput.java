package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceCodeListener;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SourceCodeEvent;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.editor.ITextFrameContentEditorInput;
import de.dorrevia.mtext.workbench.common.syntax.DocumentSourceCode;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.PluginResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

/**
 * <!-- begin-user-doc --> The editor input that reads and writes from a
 * TextFrame syntax provided by the related editor model.
 * 
 * <!-- end-user-doc -->
 */
public class TextFrameContentEditorInput extends PlatformObject implements ITextFrameContentEditorInput {
    /**
     * This one charset encodes mContents and is also reported by getStorage, so the editor decodes
     * the bytes the same way they were written.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * The forms model.
     */
    private final IFile mModel;

    /**
     * The editor title.
     */
    private final String mName;

    /**
     * Buffer for MTEXT commands edited inside the designer.
     */
    private final ByteArrayInputOutputStream mContents;

    /**
     * The TextFrame read into the editor.
     */
    private TextFrameSyntax mFrameSyntax;

    /**
     * System line separator.
     */
    private static final String CRLF = Constants.getSystemLineSeparator();

    /**
     * The related graphical editor part.
     */
    private final IWorkbenchPart mRelatedEditor;

    /**
     * The listener used to close editors when the related source is disposed.
     */
    private final ISourceCodeListener mListener;

    /**
     * The cached hash code.
     */
    private final int mHashCode;

    /**
     * The frame hash is the one captured at construction. It stays fixed even when mFrameSyntax is
     * later replaced or set to null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mHashCode;
        result = prime * result + ((mModel == null) ? 0 : mModel.getFullPath().hashCode());
        return result;
    }

    /**
     * Equality uses the current frame syntax and the model path. closeEditor relies on this to
     * find the editors that show this input.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TextFrameContentEditorInput other = (TextFrameContentEditorInput) obj;
        if (mFrameSyntax == null) {
            if (other.mFrameSyntax != null) {
                return false;
            }
        } else if (!mFrameSyntax.equals(other.mFrameSyntax)) {
            return false;
        }
        if (mModel == null) {
            if (other.mModel != null) {
                return false;
            }
        } else if (!mModel.getFullPath().equals(other.mModel.getFullPath())) {
            return false;
        }
        return true;
    }

    /**
     * Create the contents editor for the given frame.
     * 
     * @param relatedEditor
     *            The related editor used to look up the current TextFrame.
     * 
     * @param frameSyntax
     *            The frame syntax containing the content to be modified in the
     *            editor.
     * @throws IOException
     *             if the TextFrame cannot be read.
     */
    public TextFrameContentEditorInput(final IWorkbenchPart relatedEditor, final IFile model, final String name, final TextFrameSyntax frameSyntax)
            throws IOException {
        // frameSyntax must be non-null and have at least one line, because it is dereferenced here
        // and readFrame reads lines[0].
        mRelatedEditor = relatedEditor;
        mModel = model;
        mName = name;
        mContents = new ByteArrayInputOutputStream();
        mListener = new ISourceCodeListener() {
            @Override
            public void sourceDisposed(final SourceCodeEvent event) {
                closeEditors();
            }

            @Override
            public void sourceModified(final SourceCodeEvent event) {
            }
        };
        mFrameSyntax = frameSyntax;
        mFrameSyntax.getSourceCode().addSourceCodeListener(mListener);
        mFrameSyntax.getRoot().addPropertyChangeListener(new ISyntaxPropertyChangeListener() {
            @Override
            public void propertyChanged(final SyntaxPropertyChangeEvent event) {
                /*
                 * The text frame got removed from source code -> close all
                 * contents editors
                 */
                if ("parent".equals(event.getPropertyName()) && event.getSource() == mFrameSyntax && mFrameSyntax.getParent() == null) {
                    closeEditors();
                }
            }
        });
        mHashCode = mFrameSyntax == null ? 0 : mFrameSyntax.hashCode();
        // mContents is filled once, here. Later changes to the source do not refresh it.
        readFrame();
    }

    /**
     * Close all occurrences of this editor within the given workbench window.
     * 
     * @param workbenchWindow
     *            The window used to search for editors.
     */
    private void closeEditors(final IWorkbenchWindow workbenchWindow) {
        IWorkbenchPage[] pages = workbenchWindow.getPages();

        for (int i = 0; i < pages.length; i++) {
            closeEditors(pages[i]);
        }
    }

    /**
     * Close all occurrences of this editor within the given workbench page.
     * 
     * @param workbenchPage
     *            The page used to search for editors.
     */
    private void closeEditors(final IWorkbenchPage workbenchPage) {
        IEditorReference[] editors = workbenchPage.getEditorReferences();

        for (int i = 0; i < editors.length; i++) {
            closeEditor(editors[i]);
        }
    }

    /**
     * Close the given editor if it shows this input.
     * 
     * @param editorReference
     *            The editor reference that might show this input.
     */
    private void closeEditor(final IEditorReference editorReference) {
        try {
            if (this.equals(editorReference.getEditorInput())) {
                // getEditor(false) does not restore a part, so editor references that were never
                // instantiated are left open.
                IEditorPart editor = editorReference.getEditor(false);

                if (editor != null) {
                    // The editor is closed without prompting to save.
                    editorReference.getPage().closeEditor(editor, false);
                }
            }
        } catch (PartInitException e) {
        }
    }

    /**
     * Read the frame contents into a text editor.
     * 
     * @throws IOException
     *             if the contents cannot be read.
     */
    private void readFrame() throws IOException {
        // Writes the whole source, not just the frame, with the frame body placed between two
        // identical marker lines. For source A, TF-start, X, TF-end, B the buffer reads: .PRO ON,
        // .DSC , .DSC Generated, A, TF-start, marker, .PRO OFF, X, .PRO ON, marker, TF-end, B.
        // replaceContent keeps only what lies between the markers.
        Writer writer = new OutputStreamWriter(mContents, UTF_8);
        ISourceCodeLine[] lines = mFrameSyntax.getLines();
        ISourceCodeLine firstLine = lines[0];
        ISourceCodeLine lastLine = lines[lines.length - 1];

        appendLine(writer, ".PRO ON");
        appendLine(writer, ".DSC ");
        appendLine(writer, ".DSC ==== Generated Content ===");

        ISourceCode sourceCode = mFrameSyntax.getSourceCode();

        for (int i = 0; i < sourceCode.size(); i++) {
            ISourceCodeLine line = sourceCode.get(i);

            // The closing lines are written before the last frame line and the opening lines after
            // the first, so the markers enclose only the frame's inner lines.
            if (lastLine == line) {
                appendLine(writer, ".PRO ON");
                appendLine(writer, ".DSC ==== Text Frame Contents ===");
            }
            appendLine(writer, line.getText());

            if (firstLine == line) {
                appendLine(writer, ".DSC ==== Text Frame Contents ===");
                appendLine(writer, ".PRO OFF");
            }

            // Append the preferred template when the frame is empty
            if (firstLine == line && lines.length == 2) {
                // Two lines means only the frame's start and end commands exist. The template
                // lands after the opening marker, so on save it becomes frame content.
                IPreferenceStore preferenceStore = FormsEditorPlugin.getDefault().getPreferenceStore();
                BufferedReader reader = new BufferedReader(new StringReader(
                        preferenceStore.getString("newTextFrameContents")));
                String templateLine;

                while ((templateLine = reader.readLine()) != null) {
                    appendLine(writer, templateLine);
                }
                reader.close();
            }
        }
        // The writer buffers its output, so without this flush mContents could lack the tail of
        // the text. The writer is deliberately left unclosed.
        writer.flush();
    }

    /**
     * Append the line and CRLF to the given writer.
     * 
     * @param writer
     *            The writer to write into.
     * @param text
     *            The line text
     * 
     * @throws IOException
     *             if the write fails.
     */
    private void appendLine(final Writer writer, final String text) throws IOException {
        // CRLF is the system line separator and is not necessarily "\r\n".
        writer.append(text);
        writer.append(CRLF);
    }

    @Override
    public IStorage getStorage() throws CoreException {
        // Each getContents call returns a stream over mContents. The path reported is the model's,
        // and the storage always claims to be writable.
        IStorage storage = new IEncodedStorage() {
            @Override
            public InputStream getContents() throws CoreException {
                return mContents.toInputStream();
            }

            @Override
            public IPath getFullPath() {
                return mModel.getFullPath();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public boolean isReadOnly() {
                return false;
            }

            @Override
            public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter) {
                return null;
            }

            @Override
            public String getCharset() throws CoreException {
                return UTF_8;
            }
        };
        return storage;
    }

    @Override
    public boolean exists() {
        // Returning false keeps this input out of the workbench's recently-opened list.
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return ImageDescriptor.createFromFile(PluginResource.class, "icons/edit_text_frame.gif");
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public IPersistableElement getPersistable() {
        // No persistable element, so this editor is not restored after a restart.
        return null;
    }

    @Override
    public String getToolTipText() {
        return mName;
    }

    /**
     * Replace the frame contents with the contents from the given document.
     * This will not completely replace the contents of the TextFrame but skip
     * over comments generated during the edit session.
     * 
     * @param newContent
     *            The new document content to be used in the frame.
     * @throws CoreException
     *             if the document cannot be read fully.
     */
    public void replaceContent(final IDocument newContent) throws CoreException {
        // Once the frame is removed, saves are dropped without error.
        if (isDisposed()) {
            return;
        }

        // Only lines after the first exact marker and before the second are kept. Without any
        // marker, text stays empty and the frame body is cleared.
        CharArrayReaderWriter text = new CharArrayReaderWriter();
        int lineCount = newContent.getNumberOfLines();
        boolean contents = false;
        /*
         * Delay writing of FONTs until some contents pass (there might be
         * additional FONT commands at the end of the comment)
         */
        StringBuilder delayedFonts = new StringBuilder();

        for (int i = 0; i < lineCount; i++) {
            try {
                IRegion lineInfo = newContent.getLineInformation(i);
                String line = newContent.get(lineInfo.getOffset(), lineInfo.getLength());

                // Font lines seen before the contents start are held back and emitted just before
                // the first content line. A TextFrame command clears them, so only fonts after the
                // last such command survive. Font lines inside the contents pass through normally.
                MTextCommand cmd = MTextCommand.getCommand(line);

                switch (cmd.getIdent()) {
                case 33: // Font command must be written BEFORE
                         // writing contents
                    if (!contents) {
                        delayedFonts.append(line).append(Constants.getSystemLineSeparator());
                    }
                    break;

                // A TextFrame command discards the fonts collected so far
                case 135:
                    delayedFonts.setLength(0);
                    break;

                default:
                    break;
                }

                if (".DSC ==== Text Frame Contents ===".equals(line)) {
                    if (contents) {
                        // Second marker -> ignore all following contents!
                        break;
                    }
                    contents = true;
                } else if (contents) {
                    if (delayedFonts.length() > 0) {
                        text.append(delayedFonts.toString());
                        delayedFonts.setLength(0);
                    }

                    // Skip any PRODUCE, MOV and TEXTFRAME commands!
                    if (!line.startsWith(".PRO ") && !line.startsWith(".MOV") && !line.startsWith(".TEXTFRAME")) {
                        appendLine(text, line);
                    }
                }
            } catch (BadLocationException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.forms",
                        Messages.getString("TextFrameContentEditorInput.ERROR_SAVING_TEXT_FRAME"), e));
            }
        }
        // Document line delimiters have already been replaced by the system separator.
        replaceContent(text.toCharArray());
    }

    /**
     * Append the line unless it is a PRODUCE or page control command.
     * 
     * @param text
     *            The buffer to append the line to.
     * @param line
     *            The line text
     */
    private void appendLine(final CharArrayReaderWriter text, final String line) {
        if (!line.startsWith(".PRO ") && !line.startsWith(".OCL PAGE_CONTROL")) {
            text.append(line);
            text.append(Constants.getSystemLineSeparator());
        }
    }

    /**
     * Replace the contents of the frame with the character contents of the
     * document
     * 
     * @param newContent
     *            The new contents used in document text lines.
     * 
     * @throws CoreException
     *             if the document cannot be read.
     */
    private void replaceContent(final char[] newContent) throws CoreException {
        if (isDisposed()) {
            return;
        }
        int fromIndex = -1;
        int toIndex = -1;

        // The frame is re-parsed first so that line identities and offsets match the current
        // document.
        updateFrameSyntax();

        ISourceCodeLine[] lines = mFrameSyntax.getLines();
        ISourceCodeLine firstLine;
        ISourceCodeLine lastLine;

        // With no lines, both stay null and no index is set. The replace below then receives -1,
        // and the resulting BadLocationException is reported as a CoreException.
        if (lines.length > 0) {
            firstLine = lines[0];
            lastLine = lines[lines.length - 1];
        } else { // No lines
            firstLine = null;
            lastLine = null;
        }

        ISourceCode sourceCode = mFrameSyntax.getSourceCode();
        // The frame's source code must be a DocumentSourceCode, since offsets are taken from its
        // document.
        IDocument document = ((DocumentSourceCode) sourceCode).getDocument();

        try {
            for (int i = 0; i < sourceCode.size(); i++) {
                ISourceCodeLine line = sourceCode.get(i);

                // The range runs from the start of the line after the frame's first line to the
                // start of its last line, so both command lines are kept. For a frame spanning
                // lines 4 to 7, lines 5 and 6 are replaced.
                if (firstLine == line) {
                    fromIndex = document.getLineOffset(i + 1);
                } else if (lastLine == line) {
                    toIndex = document.getLineOffset(i);
                }
            }
            document.replace(fromIndex, toIndex - fromIndex, new String(newContent));
        } catch (BadLocationException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.forms", Messages
                    .getString("TextFrameContentEditorInput.ERROR_SAVING_TEXT_FRAME"), e));
        }
    }

    /**
     * Check whether this editor input has been invalidated.
     * 
     * @return <code>true</code> if the input has been disposed.
     */
    public boolean isDisposed() {
        if (mFrameSyntax == null) {
            return true;
        }
        return false;
    }

    /**
     * The related TextFrame was removed so we close all our editors.
     */
    private void closeEditors() {
        // This is cleared first, so isDisposed reports true and any later save returns early.
        mFrameSyntax = null;

        // Every editor reference in every page of every window is checked.
        IWorkbenchWindow[] workbenchWindows = Workbench.getInstance().getWorkbenchWindows();

        for (int i = 0; i < workbenchWindows.length; i++) {
            closeEditors(workbenchWindows[i]);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter) {
        /*
         * Adapt to the forms model file.
         */
        if (adapter == IFile.class) {
            // Adapting to IFile yields the forms model itself.
            return mModel;
        }
        return super.getAdapter(adapter);
    }

    /**
     * <!-- begin-user-doc --> Return the frame syntax related to the contents.
     * The returned object might change when the frame syntax is updated.
     * 
     * @return TextFrameSyntax
     *         <!-- end-user-doc -->
     */
    public TextFrameSyntax getFrameSyntax() {
        return mFrameSyntax;
    }

    /**
     * <!-- begin-user-doc --> Update the existing frame syntax from the model
     * and replace the internally stored related syntax reference.
     * 
     *         <!-- end-user-doc -->
     */
    public void updateFrameSyntax() {
        mFrameSyntax.fullUpdate();

        if (mRelatedEditor instanceof FormsDesignerGraphicalEditor) {
            // The frame is looked up again by its start syntax after the update. When it is found,
            // the source listener moves to the new frame's source code.
            TextFrameSyntax syntax = ((FormsDesignerGraphicalEditor) mRelatedEditor).findTextFrameSyntax(mFrameSyntax.getStartSyntax());

            if (syntax != null) {
                if (mFrameSyntax != null) {
                    mFrameSyntax.getSourceCode().removeSourceCodeListener(mListener);
                }
                mFrameSyntax = syntax;
                mFrameSyntax.getSourceCode().addSourceCodeListener(mListener);
            }
        }
    }

    /**
     * <!-- begin-user-doc --> Return the forms model file that this input
     * relates to.
     * 
     * @return IFile
     *         <!-- end-user-doc -->
     */
    public IFile getModelFile() {
        return mModel;
    }
}
