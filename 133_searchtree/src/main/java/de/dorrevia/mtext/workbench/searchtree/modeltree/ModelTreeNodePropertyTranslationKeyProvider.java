/*
 * Feeds a resource-bundle string editor with the default value of one property, name or
 * description, of a tree node. The translation key and the connected locales come from the editor
 * operations object passed in. The document name is read once at construction. setCurrentNode can
 * retarget the node while the property stays fixed.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.ISearchTreeEditorOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;

public class ModelTreeNodePropertyTranslationKeyProvider implements
		IResourceBundleStringEditorHelper {

	private TreeNode.IDescriptionTreeNode mTreeNode;

	private DocumentName mDocumentName;

	private CommonTreeEditorUndoRedoOperations.NodeProperty mNodeProperty;

	private ISearchTreeEditorOperations mEditor;

	public ModelTreeNodePropertyTranslationKeyProvider(
			ISearchTreeEditorOperations editor,
			TreeNode.IDescriptionTreeNode modelTreeNode, CommonTreeEditorUndoRedoOperations.NodeProperty nodeProperty) {
		mTreeNode = modelTreeNode;
		mNodeProperty = nodeProperty;
		mEditor = editor;
		// Read once here and reused by getAvailableTranslations.
		mDocumentName = mEditor.getDocumentName();
	}

	public String getFreeTranslationResourceKey() {
		return mEditor.getFreeTranslationResourceKey();
	}

	/**
	 * Deliberately a no-op: edits to the default language value are not written back to the node.
	 */
	public void setDefaultLanguageValue(String value) {
		// default language value cannot be set here.
	}

	/**
	 * Never returns null. An empty string comes back when there is no node, when the property is
	 * neither name nor description, or when the node's value is null.
	 */
	public String getDefaultLanguageValue() {
		String value = null;
		if (mTreeNode != null) {
			switch (mNodeProperty) {
			case name:
				value = mTreeNode.getName();
				break;
			case description:
				value = mTreeNode.getDescription();
				break;
			default:
				break;
			}
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	public Locale getCurrentLocale() {
		return null; // select default locale
	}

	public List<Locale> getAvailableTranslations(
			DocumentName documentName) throws CoreException {
		// Ignores the documentName argument and queries with the name stored at construction.
		return mEditor.getConnectedTranslations(mDocumentName);
	}

	/**
	 * Sets the current treeNode
	 * 
	 * @param currentNode
	 */
	public void setCurrentNode(TreeNode.IDescriptionTreeNode currentNode) {
		mTreeNode = currentNode;
	}

	public TreeNode.IDescriptionTreeNode getTreeNode() {
		return mTreeNode;
	}

}
