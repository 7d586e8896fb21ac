package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Cell editor validator for model tree folder name.
 */
public class ModelTreeFolderValidator implements ICellEditorValidator,
		ResourceBundleStringPropertyDialog.IValidatorInfoReceiver {

	/**
	 * List of forbidden characters
	 */
	private static final Character[] invalidChars = { '"', ':', '/', '\\', '<', '>', '?', '*' };

	/**
	 * Selected item in tree viewer
	 */
	private TreeNode mSelectedTreeNode;

	/**
	 * Parent node of edited node
	 */
	private TreeNode mParentTreeNode;

	/**
	 * Content of name translations
	 */
	private IResourceBundleStringEditorHelper mNameTranslationKeyProvider;

	/**
	 * Property dialog
	 */
	private ResourceBundleStringPropertyDialog mResourceBundleStringPropertyDialog;

	/**
	 * Name of document
	 */
	private DocumentName mDocumentName;

	@Override
	public String isValid(Object value) {
		String stripped = CommonPlugin.stripTranslatePrefix(value.toString());
		// The limit applies to the name after the translate prefix is stripped: 127 characters
		// pass and 128 fail.
		if (stripped != null && stripped.length() >= 128) {
			return Messages.getString("ModelTreeFolderValidator.FolderNameTooLong");
		}

		if (mSelectedTreeNode != null) {
			String error = validateDuplicity(stripped, mSelectedTreeNode, mParentTreeNode);
			if (error != null) {
				// Name is duplicity
				return error;
			}
		} else {
			String error = validateDuplicity(stripped, null, mParentTreeNode);
			if (error != null) {
				// Name is duplicity
				return error;
			}
		}

		// Runs after the duplicate check, so a duplicate name that also has forbidden characters
		// gets the duplicate message.
		if (stripped == null || stripped.isBlank() || Arrays.stream(invalidChars).anyMatch(ch -> stripped.contains(ch.toString()))) {
			return Messages.getString("ModelTreeFolderValidator.InvalidFolderName");
		}

		// Filename is valid
		return null;
	}

	/**
	 * Checks if name is duplicity within nodes of same parent.
	 *
	 * @param name                The name, that is compared
	 * @param selectedTreeNode    The selected node in tree viewer
	 * @param existingTreeParentNode Parent node of edited node
	 * @return If name is duplicity in parent node, returns error, that name is duplicity, else null
	 */
	private String validateDuplicity(String name, TreeNode selectedTreeNode, TreeNode existingTreeParentNode) {
		if (selectedTreeNode != null) {
			if (mResourceBundleStringPropertyDialog == null && !hasPrefix(name)) {
				return compareNameWithoutTranslation(name, selectedTreeNode, existingTreeParentNode);
			} else {

				if (existingTreeParentNode == null) {
					return null;
				}
				if (mResourceBundleStringPropertyDialog == null) {
					for (TreeNode child : existingTreeParentNode.getChildren()) {
						// Identity check that skips the edited node, so keeping its current name
						// is not a duplicate.
						if (selectedTreeNode != child) {
							String temp = child.getName();
							// Plain text is compared first. The translation lookup only decides
							// when the texts differ.
							if (cutOffPrefix(temp).equals(cutOffPrefix(name)) ||
									findDuplicityInChildren(selectedTreeNode, child, null, null)) {
								return Messages.getString("ModelTreeFolderValidator.FolderNameDuplicite");
							}
						}
					}
				} else {
					// Takes the language from the row selected in the dialog, which is expected to
					// be a LanguageValue.
					Locale dialogLocale = ((ResourceBundleStringPropertyDialog.LanguageValue) mResourceBundleStringPropertyDialog
							.getSelection().getFirstElement()).getLanguage();
					for (TreeNode child : existingTreeParentNode.getChildren()) {
						if (selectedTreeNode != child) {
							String temp = child.getName();
							if (cutOffPrefix(temp).equals(cutOffPrefix(name)) ||
									findDuplicityInChildren(selectedTreeNode, child, dialogLocale, name)) {
								return Messages.getString("ModelTreeFolderValidator.FolderNameDuplicite");
							}
						}
					}
				}
				return null;
			}
		} else {
			// A new node (no selection) is only compared by plain text, and translations are
			// ignored.
			return compareNameWithoutTranslation(name, selectedTreeNode, existingTreeParentNode);
		}
	}

	/**
	 * Compares name without translation for equal name.
	 *
	 * @param name                The name, that is compared
	 * @param selectedTreeNode    The selected node in tree viewer
	 * @param existingTreeParentNode Parent node of edited node
	 * @return If name is duplicity in nodes below parent node, returns error, that name is duplicity
	 */
	private String compareNameWithoutTranslation(String name, TreeNode selectedTreeNode, TreeNode existingTreeParentNode) {
		// No parent means there are no siblings to clash with, so the name is accepted.
		if (existingTreeParentNode == null) {
			return null;
		}
		for (TreeNode child : existingTreeParentNode.getChildren()) {
			if (selectedTreeNode != child) {
				String temp = child.getName();
				if (cutOffPrefix(temp).equals(cutOffPrefix(name))) {
					return Messages.getString("ModelTreeFolderValidator.FolderNameDuplicite");
				}
			}
		}
		return null;
	}

	/**
	 * Finds duplicity in name translations of the translation resource bundles.
	 *
	 * @param treeNodeOriginal Original node before change
	 * @param treeNode2        Node, that is compared
	 * @param dialogLocale     Locale of property dialog
	 * @param name             The name of compared node
	 * @return If the names are equal in the first translation that resolves both keys, returns true, else false
	 */
	private boolean findDuplicityInChildren(TreeNode treeNodeOriginal, TreeNode treeNode2, Locale dialogLocale, String name) {
		try {
			List<Locale> availableTranslations = new ArrayList<>();
			// With a dialog locale, only that language is compared. Otherwise every available
			// translation is tried in the order the provider returns them.
			if (dialogLocale != null) {
				availableTranslations.add(dialogLocale);
			} else {
				availableTranslations.addAll(mNameTranslationKeyProvider.getAvailableTranslations(null));
			}
			for (Locale locale : availableTranslations) {
				ResourceBundle bundle = CommonPlugin.getInstance().getTranslationResourceBundle(mDocumentName, locale, false);
				if (bundle != null) {
					// A node without a "%Label" key yields null, and that locale is then skipped.
					String treeNodeOriginalName = getPrefix(treeNodeOriginal.getName());
					String treeNode2Name = getPrefix(treeNode2.getName());
					if (treeNodeOriginalName != null && treeNode2Name != null) {
						String value1;
						if (name != null) {
							value1 = name;
						} else {
							value1 = bundle.getString(treeNodeOriginalName);
						}
						String value2 = bundle.getString(treeNode2Name);
						// Returns on the first locale whose bundle exists and where both nodes
						// carry a key, so later locales are never checked. When a name is passed,
						// the typed text is compared with the sibling's translation instead of the
						// edited node's own translation.
						return value1.equals(value2);
					}
				}
			}
		} catch (CoreException | MissingResourceException e) {
			// A failure while loading bundles or a missing key counts as no duplicate.
			return false;
		}
		return false;
	}

	/**
	 * Cuts of prefix of key translation.
	 *
	 * @param name The name to cut off
	 * @return The name without prefix
	 */
	private String cutOffPrefix(String name) {
		if (name.startsWith("%Label")) {
			// For example, "%Label1;Folder" becomes "Folder". Without ';' the whole name is
			// returned.
			return name.substring(name.indexOf(';') + 1);
		} else {
			return name;
		}
	}

	/**
	 * Returns prefix from translation key name.
	 *
	 * @param name The name to get prefix from
	 * @return The prefix without ';', or null for a name without "%Label" or without ';'
	 */
	private String getPrefix(String name) {
		if (name.startsWith("%Label") && name.indexOf(';') >= 0) {
			// For example, "%Label1;Folder" becomes "%Label1".
			return name.substring(0, name.indexOf(';'));
		} else {
			return null;
		}
	}

	/**
	 * Checks if given name contains a prefix.
	 *
	 * @param name The name to be checked
	 * @return If name contains a prefix, returns true, else false
	 */
	private boolean hasPrefix(String name) {
		// Finds the marker anywhere in the name, unlike the other helpers, which only look at the
		// start.
		return name.contains("%Label");
	}

	/**
	 * Resets all fields.
	 */
	private void resetInfo() {
		mNameTranslationKeyProvider = null;
		mSelectedTreeNode = null;
		mParentTreeNode = null;
		mResourceBundleStringPropertyDialog = null;
	}

	@Override
	public void setInfo(IResourceBundleStringEditorHelper nameTranslationKeyProvider, DocumentName documentName, Object selectedTreeNode,
						Object parentTreeNode) {
		// Clears the previous edit's state first. The document name is not reset but always
		// overwritten.
		resetInfo();
		mNameTranslationKeyProvider = nameTranslationKeyProvider;
		mDocumentName = documentName;
		mSelectedTreeNode = (selectedTreeNode instanceof TreeNode ? (TreeNode) selectedTreeNode : null);
		// Arguments that are not TreeNodes become null. Without a usable parent, the selected
		// node's parent is used.
		mParentTreeNode = (parentTreeNode instanceof TreeNode ? (TreeNode) parentTreeNode
				: (mSelectedTreeNode != null ? mSelectedTreeNode.getParentNode() : null));
	}

	/**
	 * Sets the {@link ResourceBundleStringPropertyDialog}.
	 *
	 * @param resourceBundleStringPropertyDialog The dialog as {@link ResourceBundleStringPropertyDialog}
	 */
	public void setDialog(ResourceBundleStringPropertyDialog resourceBundleStringPropertyDialog) {
		this.mResourceBundleStringPropertyDialog = resourceBundleStringPropertyDialog;
	}
}
