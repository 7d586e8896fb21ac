/*
 * Builds translation refactoring changes for every insertion-point rules file in a project. The
 * visitor walks the whole resource tree and queues one change object per file whose workbench
 * resource type is INSERTION_POINT_RULES. Each queued change is filled in afterwards: the file is
 * loaded into a TreeNode, its labels are created, and the re-serialized tree is diffed against the
 * file's current text. A property-file change is then added for every requested locale. Collection
 * has to finish before any change is filled in, which updateTranslations enforces by visiting
 * first and calling create second.
 */
package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractTranslationChange;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;
import de.dorrevia.mtext.workbench.searchtree.editor.InsertionPointLoader;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.xml.sax.SAXException;

/**
 * Listener entry point; the returned array holds one Change per matching file, so a project
 * without such files yields an empty array.
 */
public class InsertionPointTranslationUpdater implements TranslationChangeListener {

	/**
	 * accept must return before create runs, because create only processes the changes the visitor
	 * has queued.
	 */
	public Change[] updateTranslations(IProject project, List<Locale> languages) throws CoreException {
		ListInsertionPointRules list = new ListInsertionPointRules();
		project.accept(list);
		return list.create(languages);
	}
	
	/**
	 * Change for a single rules file; it stays empty until create(List) has been called on it.
	 */
	private static class InsertionPointTranslationChange extends AbstractTranslationChange {
		private final IFile mMipr;
		
		public InsertionPointTranslationChange(IFile mipr) {
			// The change's display name is the format constant filled with the file's full
			// workspace path.
			super(MessageFormat.format(LOCALISATION_FILES_CHANGE_FORMAT, mipr.getFullPath().toString()));
			this.mMipr = mipr;
		}

		/**
		 * Order matters here: labels are created on the loaded tree before it is saved, so the
		 * serialized text that is diffed against the file already carries those changes.
		 */
		protected void create(List<Locale> languages) throws CoreException {
			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
			try {
				TreeNode miprNode = InsertionPointLoader.loadModelTreeDocument(mMipr, resourceProvider);
				InsertionPointLoader.createInternationalLabels(miprNode);
				
				createInsertionPointRuleChange(miprNode);

				InternationalLabelList labelList = getListOfTranslatedEntries(miprNode);
				// An existing property file gets a text change against its current content, while
				// a missing one gets a creation change; with an empty locale list only the
				// rules-file change is produced.
				for(Locale locale : languages) {
					IFile propertyFile = getTranslationPropertyFile(mMipr, locale);
					if(!propertyFile.exists()) {
						createNewPropertyFileChange(labelList, propertyFile);
					}
					else {
						createPropertyFileTextChange(labelList, propertyFile);
					}
				}
			}
			catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.searchtree", e.getMessage(), e));
			} catch (SAXException e) {
				throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.searchtree", e.getMessage(), e));
			} catch (MalformedTreeException e) {
				throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.searchtree", e.getMessage(), e));
			} catch (BadLocationException e) {
				throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.searchtree", e.getMessage(), e));
			}
		}

		/**
		 * The list holds exactly one entry: the resource key of the insertion point's description,
		 * paired with its default value passed through formatToBeTranslatedLabel.
		 */
		private InternationalLabelList getListOfTranslatedEntries(TreeNode mipr) {
			InternationalLabelList list = new InternationalLabelList();

        	InternationalLabel dscLabel = new InternationalLabel(
        			InsertionPointLoader.getInsertionPointDescription(mipr));
        	String value = CommonPlugin.formatToBeTranslatedLabel(dscLabel.getDefaultValue());
        	String key = dscLabel.getResourceKey();
        	list.add(new InternationalLabel(key, value));
			
			return list;
		}

		/**
		 * Diffs the file's current document against the tree serialized to bytes. Decoding those
		 * bytes with the file's own charset keeps both sides in the same encoding.
		 */
		private void createInsertionPointRuleChange(TreeNode mipr)
				throws CoreException, IOException, SAXException, MalformedTreeException, BadLocationException {
			TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
			contentProvider.connect(mMipr);
			// The finally block pairs every connect with a disconnect, even when saving or diffing
			// throws.
			try {
				IDocument oldDocument = contentProvider.getDocument(mMipr);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InsertionPointLoader.saveModelTreeDocument(mipr, bos);
				String content = bos.toString(mMipr.getCharset());
				IDocument newDocument = new Document(content);
				createSourceFileChange(oldDocument, newDocument, mMipr);
			} finally {
				contentProvider.disconnect(mMipr);
			}
		}
	}
	
	/**
	 * Resource visitor that only collects; no change content is computed during the walk.
	 */
	private static class ListInsertionPointRules implements IResourceVisitor {
		private final ArrayList<InsertionPointTranslationChange> mList = new ArrayList<InsertionPointTranslationChange>();
		
		public boolean visit(IResource resource) throws CoreException {
			if(resource instanceof IFile) {
				WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile)resource);
				if(WorkbenchResourceType.INSERTION_POINT_RULES.equals(resourceType)) {
					mList.add(new InsertionPointTranslationChange((IFile)resource));
				}
			}
			// Returning true lets the walk descend into every folder, so rules files are found at
			// any depth.
			return true;
		}

		/**
		 * If one file fails, the CoreException aborts the loop and no array is returned for any
		 * file.
		 */
		public Change[] create(List<Locale> languages) throws CoreException {
			for(InsertionPointTranslationChange change : mList) {
				change.create(languages);
			}
			return mList.toArray(new Change[mList.size()]);
		}
	}
}
