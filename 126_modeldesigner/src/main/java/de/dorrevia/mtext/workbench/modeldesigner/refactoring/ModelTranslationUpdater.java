/*
 * Reacts to a change of a project's translation locales by building one refactoring change per
 * model file in the project. A resource visitor first walks the project and records a
 * ModelTranslationChange for each file whose workbench resource type is MODEL. After the walk,
 * each recorded change is filled in for the requested locales. Filling in parses the model into a
 * syntax tree and fills one label list through ModelDesignerEditor.writeTranslatableStrings. For
 * each locale it then adds either a creation change or a text change for the property file, and
 * finally adds line edits for the model source itself.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractTranslationChange;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerEditor;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

public class ModelTranslationUpdater implements TranslationChangeListener {
    @Override
    public Change[] updateTranslations(IProject project, List<Locale> translations) throws CoreException {
        // The visitor only records files here; the expensive per-model work waits until create, so
        // the whole walk finishes before any model is parsed.
        ListModels models = new ListModels();
        project.accept(models);
        // The array has one entry per model file found; a project without model files yields an
        // empty array.
        return models.create(translations);
    }

    /**
     * The record list is shared between the visit pass and create, so create must run after
     * project.accept has finished.
     */
    private static class ListModels implements IResourceVisitor {
        private final ArrayList<ModelTranslationChange> mList = new ArrayList<>();

        @Override
        public boolean visit(IResource resource) throws CoreException {
            if (resource instanceof IFile) {
                WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile) resource);
                if (WorkbenchResourceType.MODEL.equals(resourceType)) {
                    mList.add(new ModelTranslationChange((IFile) resource));
                }
            }
            // Returning true lets the walk descend into every folder; folders themselves and
            // non-model files are skipped without being recorded.
            return true;
        }

        public Change[] create(List<Locale> languages) throws CoreException {
            // The first CoreException from a model stops the loop and propagates, so no array is
            // returned even if earlier models succeeded.
            for (ModelTranslationChange change : mList) {
                change.create(languages);
            }
            return mList.toArray(new Change[mList.size()]);
        }
    }

    /**
     * A composite change for one model file, titled with the file's full path; the inherited add
     * collects the property-file and source-file child changes built in create.
     */
    private static class ModelTranslationChange extends AbstractTranslationChange {
        private final IFile mModel;

        public ModelTranslationChange(IFile model) {
            super(MessageFormat.format(ModelTranslationChange.LOCALISATION_FILES_CHANGE_FORMAT, model.getFullPath()));
            mModel = model;
        }

        protected void create(List<Locale> languages) throws CoreException {
            MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
            try {
                MTextDocumentSyntax syntaxTree = syntaxFactory.resolveSyntax(mModel,
                        CommonPlugin.getWorkbenchResourceProvider(), false);
                InternationalLabelList list = new InternationalLabelList();
                // The label list is filled once per model and then reused for every locale below.
                ModelDesignerEditor.writeTranslatableStrings(syntaxTree, list, new HashSet<>(), new HashSet<>(), null);
                for (Locale locale : languages) {
                    // The property file's location is derived from the document name held in the
                    // syntax tree, together with the locale.
                    IFile file = getTranslationPropertyFile(syntaxTree.getDocumentName(), locale);
                    // A missing property file gets a creation change and an existing one gets a
                    // text change, never both for the same locale.
                    if (!file.exists()) {
                        createNewPropertyFileChange(list, file);
                        continue;
                    }
                    createPropertyFileTextChange(list, file);
                }
                // Source edits are computed once per model after all locales, so they are added
                // even when the language list is empty.
                createSourceCodeChange(syntaxTree);
            } catch (InvalidFolderNameException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", e.getMessage(), e));
            } catch (IOException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", e.getMessage(), e));
            } catch (BadLocationException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner", e.getMessage(), e));
            }
        }

        /**
         * Compares the model's current document line by line with the lines of the syntax tree's
         * source code, and replaces each line whose text differs.
         */
        private void createSourceCodeChange(MTextDocumentSyntax syntaxTree) throws CoreException, BadLocationException {
            ISourceCodeLine[] lines = syntaxTree.getSourceCode().getLines();

            TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
            // connect is paired with disconnect in the finally block, so the provider releases the
            // file's document even when an exception is thrown.
            contentProvider.connect(mModel);
            try {
                IDocument document = contentProvider.getDocument(mModel);
                int len = document.getLength();
                // pos is the document offset where the current line starts; line indexes both the
                // document and the lines array, so lines needs at least as many entries as the
                // document has lines.
                int pos = 0;
                int line = 0;
                TextFileChange change = new TextFileChange(SOURCE_FILE_CHANGE_FORMAT, mModel);
                MultiTextEdit mainEdit = new MultiTextEdit();
                change.setEdit(mainEdit);
                String path = mModel.getFullPath().toString();

                TextEditGroup replaceGroup = new TextEditGroup(MessageFormat.format(EDIT_SOURCE_FILE_FORMAT, path));
                change.addTextEditGroup(replaceGroup);

                while (pos < len) {
                    // getLineLength includes the line delimiter, but the region length does not,
                    // so the edit replaces only the text and keeps the original ending. For
                    // example, "abc\r\n" at offset 10 gives lineLen 5 and region length 3: the
                    // edit covers 10 to 13 and the next line starts at 15.
                    int lineLen = document.getLineLength(line);
                    IRegion lineInfo = document.getLineInformation(line);
                    String lineText = document.get(pos, lineInfo.getLength());
                    int lineLenNoDelimeter = lineText.length();
                    String newLineText = lines[line].getText();
                    if (!newLineText.equals(lineText)) {
                        ReplaceEdit replaceEdit = new ReplaceEdit(pos, lineLenNoDelimeter, newLineText);
                        // The edit goes into both the root MultiTextEdit and the group, so the
                        // preview lists it under the group's label.
                        change.addEdit(replaceEdit);
                        replaceGroup.addTextEdit(replaceEdit);
                    }
                    pos += lineLen;
                    line++;
                }
                // The source change is added to this composite only when at least one line
                // differs.
                if (change.getEdit().getChildren().length != 0) {
                    add(change);
                }
            } finally {
                contentProvider.disconnect(mModel);
            }
        }
    }
}
