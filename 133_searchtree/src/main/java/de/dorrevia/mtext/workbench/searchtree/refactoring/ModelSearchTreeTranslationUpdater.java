/*
 * Produces translation refactoring changes for search-tree files in a project, chosen by exact
 * file name rather than by resource type. A visitor walks the project and queues one change per
 * file named modelsearchtree.mst, templatetree.mst or documenttree.dst. Each change then loads its
 * file as a ModelTreeNode, creates the tree's labels, records a diff between the file and the
 * re-serialized tree, and adds a property-file change for each locale. updateTranslations runs the
 * walk first and fills in the queued changes second.
 */
package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractTranslationChange;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeLoader;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

public class ModelSearchTreeTranslationUpdater implements TranslationChangeListener {

	/**
	 * Returns one Change per matching file in visiting order; a project without such files gives
	 * an empty array.
	 */
	public Change[] updateTranslations(IProject project, List<Locale> translations) throws CoreException {
		ListModelSearchTrees list = new ListModelSearchTrees();
		project.accept(list);
		return list.create(translations);
	}
	
	/**
	 * Change for one search-tree file; it is empty until create(List) has been called.
	 */
	private static class ModelSearchTreeTranslationChange extends AbstractTranslationChange {
		private final IFile mSearchTree;
		
		public ModelSearchTreeTranslationChange(IFile searchTree) {
			super(MessageFormat.format(LOCALISATION_FILES_CHANGE_FORMAT, searchTree.getFullPath().toString()));
			this.mSearchTree = searchTree;
		}

		/**
		 * Labels are created before the tree is saved, so the diff written by
		 * createModelSearchTreeDocumentChange includes whatever that step changed in the tree.
		 */
		protected void create(List<Locale> languages) throws CoreException {
			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
			try {
				ModelTreeNode modelTreeNode = ModelTreeLoader.loadModelTreeDocument(mSearchTree, resourceProvider);
				// The root node is passed as both arguments.
				ModelTreeLoader.createInternationalLabels(modelTreeNode, modelTreeNode);
				
				createModelSearchTreeDocumentChange(modelTreeNode);

				InternationalLabelList labelList = getListOfTranslatedEntries(modelTreeNode);
				// For each locale the property file is either created, when absent, or edited
				// against its current text; all locales share the same label list.
				for(Locale locale : languages) {
					IFile propertyFile = getTranslationPropertyFile(mSearchTree, locale);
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
		 * Builds one entry per value of the tree's translated-entries map, keyed by the label's
		 * resource key and holding its formatted default value; the entries follow the map's
		 * iteration order, and an empty map gives an empty list.
		 */
		private InternationalLabelList getListOfTranslatedEntries(ModelTreeNode modelTreeNode) {
			Map<String, InternationalLabel> translatedEntriesMap = ModelTreeLoader.getTranslatedEntriesMap(modelTreeNode);
			Collection<InternationalLabel> values = translatedEntriesMap.values();
			InternationalLabelList list = new InternationalLabelList();
			for(InternationalLabel label : values) {
	        	String value = CommonPlugin.formatToBeTranslatedLabel(label.getDefaultValue());
	        	String key = label.getResourceKey();
	        	list.add(new InternationalLabel(key, value));
			}
			return list;
		}

		/**
		 * The old document is the file's current text from the document provider, and the new one
		 * is the tree serialized and decoded with the file's charset.
		 */
		private void createModelSearchTreeDocumentChange(ModelTreeNode modelTreeNode)
				throws CoreException, IOException, SAXException, MalformedTreeException, BadLocationException {
			TextFileDocumentProvider contentProvider = new TextFileDocumentProvider();
			contentProvider.connect(mSearchTree);
			// disconnect in finally balances connect even when saving or diffing fails.
			try {
				IDocument oldDocument = contentProvider.getDocument(mSearchTree);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ModelTreeLoader.saveModelTreeDocument(modelTreeNode, bos);
				String content = bos.toString(mSearchTree.getCharset());
				IDocument newDocument = new Document(content);
				createSourceFileChange(oldDocument, newDocument, mSearchTree);
			} finally {
				contentProvider.disconnect(mSearchTree);
			}
		}
	}
	
	private static class ListModelSearchTrees implements IResourceVisitor {
		private final ArrayList<ModelSearchTreeTranslationChange> mList = new ArrayList<ModelSearchTreeTranslationChange>();
		
		public boolean visit(IResource resource) throws CoreException {
			if(resource instanceof IFile) {
				String name = resource.getName();
				// Only these three exact names match; a renamed file or a different letter case is
				// skipped.
				if(name.equals("modelsearchtree.mst") || name.equals("templatetree.mst") || name.equals("documenttree.dst")) {
					mList.add(new ModelSearchTreeTranslationChange((IFile)resource));
				}
			}
			// Returning true keeps the walk going into every subfolder.
			return true;
		}

		/**
		 * A CoreException from any single change stops the loop and discards every change
		 * collected so far.
		 */
		public Change[] create(List<Locale> languages) throws CoreException {
			for(ModelSearchTreeTranslationChange change : mList) {
				change.create(languages);
			}
			return mList.toArray(new Change[mList.size()]);
		}
	}
}
