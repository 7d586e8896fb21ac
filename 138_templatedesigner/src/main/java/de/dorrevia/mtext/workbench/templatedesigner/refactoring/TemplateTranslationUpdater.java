package de.dorrevia.mtext.workbench.templatedesigner.refactoring;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractTranslationChange;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

/**
 * The template translation updater creates a change hierarchy for all template data bindings within a project
 * which contain internationalized labels. For each language specified a new Change object is created, respectively
 * an existing Change object for an already existing translation file is detected and enhanced.
 */
public class TemplateTranslationUpdater implements TranslationChangeListener {
	/**
	 * Visits every resource in the project, then builds the changes. One change is returned per
	 * data binding file, even if that file has no internationalized labels and so gets no child
	 * changes.
	 */
	public Change[] updateTranslations(IProject project, List<Locale> languages) throws CoreException {
		ListDataBindings list = new ListDataBindings();
		project.accept(list);
		return list.create(languages);
	}

	/**
	 * The data binding translation change assembles all translation files which belong to a specific data binding.
	 * For each language it will create a specific TextFileChange respectively TextFileCreateChange containing
	 * the translations which have to be added to the translation file for the specific locale.
	 */
	private static class DataBindingTranslationChange extends AbstractTranslationChange {
		private final IFile mDataBinding;


		public DataBindingTranslationChange(IFile dataBinding) {
			super(MessageFormat.format(LOCALISATION_FILES_CHANGE_FORMAT, dataBinding.getFullPath()));
			mDataBinding = dataBinding;
		}


		/**
		 * Adds nothing when the binding has no internationalized labels. Otherwise it adds the
		 * data binding document change first, then one change per requested locale.
		 */
		protected void create(List<Locale> languages) throws CoreException {
			final DataBindingHelper helper = new DataBindingHelper(false);
			helper.loadFromFile(mDataBinding);

			InternationalLabelList list = helper.createLabels();

			try {
				if (!list.isEmpty()) {
					// 1st step - create change representing the update of the document data binding (internationalized
					// script object labels)
					createDataBindingDocChange(helper);

					for (Locale locale : languages) {
						IFile propFile = getTranslationPropertyFile(mDataBinding, locale);
						// A missing translation file for a locale gets a create change. An
						// existing file gets a text edit that adds the missing entries.
						if (!propFile.exists()) {
							createNewPropertyFileChange(list, propFile);
						}
						else {
							createPropertyFileTextChange(list, propFile);
						}
					}
				}
			}
			catch (IOException e) {
				// IOException and BadLocationException are wrapped as an ERROR status under the
				// plugin id, so callers see only CoreException.
				throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.templatedesigner", e.getMessage(), e));
			}
			catch (BadLocationException e) {
				throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.templatedesigner", e.getMessage(), e));
			}
		}


		/**
		 * The new content is the helper's stream decoded with the data binding file's own charset.
		 * It is compared against the document the provider currently holds for the file.
		 */
		private void createDataBindingDocChange(DataBindingHelper helper) throws CoreException, MalformedTreeException, BadLocationException {
			final InputStream stream = helper.getDataBindingContentStream();

			CharArrayReaderWriter buffer = new CharArrayReaderWriter();
			try {
				InputStreamReader reader = CharsetHelper.newInputStreamReader(stream, mDataBinding.getCharset());
				buffer.loadFrom(reader);
			}
			catch (IOException e) {
				// A read failure is logged and adds no document change. The per-locale translation
				// changes are still created by the caller.
				CommonPlugin.logError(getName(), e.getLocalizedMessage(), e);
				buffer.close();
				return;
			}
			final String val = new String(buffer.toCharArray());
			buffer.close();

			IDocument newDocument = new Document(val);
			final TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
			// load oldDocument either from ContentProvider or from IFile
			contentProvider.connect(mDataBinding);
			try {
				// This only returns the document while the file is connected, so it must come after
				// connect and before disconnect.
				IDocument oldDocument = contentProvider.getDocument(mDataBinding);

				createSourceFileChange(oldDocument, newDocument, mDataBinding);
			}
			finally {
				contentProvider.disconnect(mDataBinding);
			}
		}
	}

	private static class ListDataBindings implements IResourceVisitor {
		private final ArrayList<DataBindingTranslationChange> mList = new ArrayList<DataBindingTranslationChange>();

		public boolean visit(IResource resource) throws CoreException {
			if (resource instanceof IFile) {
				WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile) resource);
				if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType)) {
					mList.add(new DataBindingTranslationChange((IFile) resource));
				}
			}
			// Returning true lets the visitor descend into folders, so bindings at any depth are
			// found.
			return true;
		}

		public Change[] create(List<Locale> languages) throws CoreException {
			for (DataBindingTranslationChange change : mList) {
				change.create(languages);
			}
			// The array keeps the order in which the files were visited.
			return mList.toArray(new Change[mList.size()]);
		}
	}

}
