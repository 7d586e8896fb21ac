package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

/**
 * Abstract base class for changes of translation files (i.e. property files).
 * 
 */
public abstract class AbstractTranslationChange extends CompositeChange {
    
    protected static final String LOCALISATION_FILES_CHANGE_FORMAT
        = Messages.getString("AbstractTranslationChange.LOCALISATION_FILES_CHANGE_FORMAT", true); //$NON-NLS-1$

    protected static final String PROPERTY_FILE_CHANGE_FORMAT
        = Messages.getString("AbstractTranslationChange.PROPERTY_FILE_CHANGE_FORMAT", true); //$NON-NLS-1$

    protected static final String SOURCE_FILE_CHANGE_FORMAT
        = Messages.getString("AbstractTranslationChange.SOURCE_FILE_CHANGE_FORMAT", true); //$NON-NLS-1$

    protected static final String CREATE_PROPERTY_FILE_FORMAT
        = Messages.getString("AbstractTranslationChange.CREATE_PROPERTY_FILE_FORMAT", true); //$NON-NLS-1$

    protected static final String EDIT_SOURCE_FILE_FORMAT 
        = Messages.getString("AbstractTranslationChange.EDIT_SOURCE_FILE_FORMAT"); //$NON-NLS-1$

    protected static final String REPLACE_EDITS_PROPERTY_FILE_FORMAT
        = Messages.getString("AbstractTranslationChange.REPLACE_EDITS_PROPERTY_FILE_FORMAT", true); //$NON-NLS-1$

    protected static final String DELETE_EDITS_PROPERTY_FILE_FORMAT
        = Messages.getString("AbstractTranslationChange.DELETE_EDITS_PROPERTY_FILE_FORMAT", true); //$NON-NLS-1$

    protected static final String INSERT_EDITS_PROPERTY_FILE_FORMAT
        = Messages.getString("AbstractTranslationChange.INSERT_EDITS_PROPERTY_FILE_FORMAT", true); //$NON-NLS-1$
    
    /**
     * Constructor.
     * 
     * @param name The name of the change.
     */
    public AbstractTranslationChange(String name) {
        super(name);
    }

    /**
     * Creates the change.
     * 
     * @param locales The locales to process.
     * @throws CoreException Thrown if an error occurs.
     */
    protected abstract void create(List<Locale> locales) throws CoreException;
    
    /**
     * Creates the change of a newly generated property file.
     * 
     * @param labelList The label list.
     * @param propertyFile The property file.
     * @throws IOException Thrown if an I/O error occurs.
     */
    protected void createNewPropertyFileChange(InternationalLabelList labelList, IFile propertyFile) throws IOException {
        // Missing input adds nothing to this composite.
        if (labelList == null || propertyFile == null) {
            return;
        }
        StringWriter text = new StringWriter();
        labelList.write(text);
        String changeName = MessageFormat.format(PROPERTY_FILE_CHANGE_FORMAT, propertyFile.getFullPath().toString());
        TextFileChange change = new TextFileChange(changeName, propertyFile);
        change.setEdit(new MultiTextEdit());
        String msg = MessageFormat.format(CREATE_PROPERTY_FILE_FORMAT, propertyFile.getFullPath().toString());
        TextEditGroup insertGroup = new TextEditGroup(msg);
        change.addTextEditGroup(insertGroup);
        // The whole written label list is inserted at offset 0, so the file's entire content comes
        // from labelList.
        InsertEdit insertEdit = new InsertEdit(0, text.toString());
        change.addEdit(insertEdit);
        insertGroup.addTextEdit(insertEdit);
        this.add(change);
    }

    /**
     * Creates the source file change.
     * 
     * @param oldDocument The old source document.
     * @param newDocument The new source document.
     * @param sourceFile The changed source file.
     * @throws MalformedTreeException Thrown if the resulting changes are not valid.
     * @throws BadLocationException Thrown if the location is not correct.
     */
    protected void createSourceFileChange(IDocument oldDocument, IDocument newDocument, IFile sourceFile)
            throws MalformedTreeException, BadLocationException {
        if (oldDocument == null || newDocument == null || sourceFile == null) {
            return;
        }
        String changeName = MessageFormat.format(SOURCE_FILE_CHANGE_FORMAT, sourceFile.getFullPath().toString());
        TextFileChange change = new TextFileChange(changeName, sourceFile);
        change.setEdit(new MultiTextEdit());
        String msg = MessageFormat.format(EDIT_SOURCE_FILE_FORMAT, sourceFile.getFullPath().toString());
        TextEditGroup replaceGroup = new TextEditGroup(msg);
        change.addTextEditGroup(replaceGroup);
        int oldDocLen = oldDocument.getLength();
        int newDocLen = newDocument.getLength();
        // Only the lengths are compared: documents of equal length produce no change even if their
        // text differs.
        if (oldDocLen != newDocLen) {
            // One edit replaces the whole old text, e.g. an old length of 120 and a new length of
            // 135 give ReplaceEdit(0, 120, <all 135 characters>).
            ReplaceEdit replaceEdit = new ReplaceEdit(0, oldDocLen, newDocument.get(0, newDocLen));
            change.addEdit(replaceEdit);
            replaceGroup.addTextEdit(replaceEdit);
            this.add(change);
        }
    }
    
    /**
     * Returns the translation (property) file for the given source file and locale.
     * 
     * @param sourceFile The source file.
     * @param locale The locale.
     * @return The property file.
     */
    protected IFile getTranslationPropertyFile(IFile sourceFile, Locale locale) {
        // A backslash is prefixed to the workspace path, e.g. "/P/a.template" becomes
        // "\/P/a.template".
        DocumentName docName = DocumentName.fromResourceName("\\" + sourceFile.getFullPath().toString());
        return this.getTranslationPropertyFile(docName, locale);
    }
    
    /**
     * Returns the translation (property) file for the given document and locale.
     * 
     * @param docName The document name.
     * @param locale The locale.
     * @return The property file.
     */
    protected IFile getTranslationPropertyFile(DocumentName docName, Locale locale) {
        IFile propFile = CommonPlugin.getInstance().getTranslationPropertyFile(docName, locale);
        return propFile;
    }

    /**
     * Builds the text change data against a property file
     * by comparing it with the new labels from the source document.
     * <p>
     * The modified lines are stored in the replace group,
     * the deleted ones in the delete group.
     * At the end the new keys are appended.
     * 
     * @param list The list.
     * @param propertyFile The property fie.
     * @throws IOException
     * @throws CoreException
     * @throws BadLocationException Thrown if the location is not correct.
     */
    @SuppressWarnings("deprecation")
    protected void createPropertyFileTextChange(InternationalLabelList list, IFile propertyFile) throws IOException,
            CoreException, BadLocationException {
        if (list == null || propertyFile == null) {
            return;
        }
        // Matched labels are removed from this clone, not from list; whatever is left after the
        // loop are labels with no line in the file.
        InternationalLabelList labelList = (InternationalLabelList) list.clone();
        TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
        // The document is obtained through the provider connection, which is released at the end
        // of the method.
        contentProvider.connect(propertyFile);

        IDocument propertyDocument = contentProvider.getDocument(propertyFile);
        String path = propertyFile.getFullPath().toString();
        String changeName = MessageFormat.format(PROPERTY_FILE_CHANGE_FORMAT, path);
        TextFileChange change = new TextFileChange(changeName, propertyFile);
        change.setEdit(new MultiTextEdit());
        TextEditGroup replaceGroup = new TextEditGroup(MessageFormat.format(REPLACE_EDITS_PROPERTY_FILE_FORMAT, path));
        change.addTextEditGroup(replaceGroup);
        TextEditGroup deleteGroup = new TextEditGroup(MessageFormat.format(DELETE_EDITS_PROPERTY_FILE_FORMAT, path));
        change.addTextEditGroup(deleteGroup);
        TextEditGroup insertGroup = new TextEditGroup(MessageFormat.format(INSERT_EDITS_PROPERTY_FILE_FORMAT, path));
        change.addTextEditGroup(insertGroup);

        // pos is the offset where the current line starts and line is its index; lineLen includes
        // the line delimiter.
        int len = propertyDocument.getLength();
        int pos = 0;
        int line = 0;
        while (pos < len) {
            int lineLen = propertyDocument.getLineLength(line);
            IRegion lineInfo = propertyDocument.getLineInformation(line);
            // The region length excludes the delimiter, so lineLenNoDelimeter lets a replace keep
            // the existing line break.
            String lineText = propertyDocument.get(pos, lineInfo.getLength());
            int lineLenNoDelimeter = lineText.length();
            // Escaped backslashes are collapsed before comparing with label values, e.g. "C:\\tmp"
            // in the file compares as "C:\tmp"; the replace text is escaped again on writing.
            lineText = lineText.replace("\\\\", "\\");
            // Only lines starting with "%" are treated as label entries; all other lines are left
            // untouched.
            if (!lineText.startsWith("%")) {
                pos += lineLen;
                line++;
                continue;
            }
            // Splitting on every "=" cuts a value at its own "=", e.g. "%k=a=b" yields value "a",
            // and "%k=" yields a single element, so value becomes "".
            String[] pair = lineText.split("=");
            if (pair.length == 0) {
                pos += lineLen;
                line++;
                continue;
            }
            String key = pair[0];
            String value;
            if (pair.length < 2) {
                value = "";
            } else {
                value = pair[1];
            }
            InternationalLabel currLab = labelList.findLabelKey(key);
            // A key without a matching label has its whole line deleted, delimiter included.
            if (currLab == null) {
                DeleteEdit deleteEdit = new DeleteEdit(pos, lineLen);
                change.addEdit(deleteEdit);
                deleteGroup.addTextEdit(deleteEdit);
                labelList.remove(currLab);
            } else if ((!currLab.getDefaultValue().equals(value)) && CommonPlugin.isToBeTranslatedPrefix(value)) {
                String text = key + "=" + currLab.getDefaultValue();
                text = text.replace("\\", "\\\\");
                // Only the text before the delimiter is replaced, so the line break stays.
                ReplaceEdit replaceEdit = new ReplaceEdit(pos, lineLenNoDelimeter, text);
                change.addEdit(replaceEdit);
                replaceGroup.addTextEdit(replaceEdit);
                labelList.remove(currLab);
            } else if (currLab.getDefaultValue().equals(value) || (!CommonPlugin.isToBeTranslatedPrefix(value))) {
                labelList.remove(currLab);
            }
            pos += lineLen;
            line++;
        }
        // Remaining labels are new keys and are appended after the last entry.
        if (!labelList.isEmpty()) {
            StringWriter text = new StringWriter();
            labelList.write(text);
            final String delimeter;
            // An empty file uses the system separator; otherwise the last line's delimiter is
            // taken, which is null when the file does not end with a line break.
            if (len == 0) {
                delimeter = Constants.getSystemLineSeparator();
            } else {
                delimeter = propertyDocument.getLineDelimiter(line - 1);
            }
            // This loop steps back over trailing lines not starting with "%" and removes them
            // directly from propertyDocument, outside the TextFileChange, so the insert lands
            // right after the last entry.
            if (delimeter != null) {
                int lineL = propertyDocument.getLineLength(line);
                String lineT = propertyDocument.get(pos, lineL);
                while (pos > 0) {
                    lineL = propertyDocument.getLineLength(line);
                    pos -= lineL;
                    lineT = propertyDocument.get(pos, lineL);
                    if (lineT.startsWith("%"))
                        break;
                    line--;
                    propertyDocument.replace(pos, lineL, "");
                }
                // pos moves past the last "%" line, so new keys follow it directly.
                pos += lineL;
                InsertEdit insertEdit = new InsertEdit(pos, text.toString());
                change.addEdit(insertEdit);
                insertGroup.addTextEdit(insertEdit);
            } else {
                // The last line has no delimiter, so a separator is prepended to keep the first
                // new key on its own line.
                InsertEdit insertEdit = new InsertEdit(pos, Constants.getSystemLineSeparator() + text.toString());
                change.addTextEditGroup(insertGroup);
                change.addEdit(insertEdit);
                insertGroup.addTextEdit(insertEdit);
            }
        }
        contentProvider.disconnect(propertyFile);
        // A property file already in line with the labels contributes no change.
        if (change.getEdit().getChildren().length != 0) {
            this.add(change);
        }
    }

}
