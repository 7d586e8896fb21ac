/*
 * Checks the top of the tree. validateRoot accepts only a root of type 0 or 0x00D3A8A5.
 * validatePrintFile walks the children of such a node in order, counting resource groups and
 * documents and tracking whether the previous child was a document index. After the walk it
 * reports a second resource group, a missing document, a resource group after a document or index,
 * and an index not followed by a document. The whole print-file walk is skipped when the injected
 * config sets mValidateAsDocumentPart.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

/**
 * The rules for print files
 */
public class ValidatePrintFiles {

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@InjectAFPValidationConfig
	private AFPValidationConfig mConfig;

	@AFPValidation
	public void validateRoot(@InjectAFPRootNode AFPObjectNode root) {
		int rootID = root.getTypeID();

		if (rootID != 0 && rootID != 0x00D3A8A5) {
			mContext.logError(root, "Wrong root node type: %s", AFPValidationUtils.typeAsString(rootID));
		}
	}

	@AFPValidation
	public void validatePrintFile(@WithAFPNodes(value = { 0x00D3A8A5, 0 }, parent = -1) AFPObjectNode printFileNode) {
		if (mConfig.mValidateAsDocumentPart)
			return;

		int resourceGroupsCount = 0;
		int documentsCount = 0;
		boolean resourceAfterIndexOrDocument = false;
		// True only while the most recent counted child was a document index. 0x00D3EEEE children
		// leave it unchanged, so the sequence index, 0x00D3EEEE, document still pairs up.
		boolean lastWasDocumentIndex = false;

		for (AFPNode child : printFileNode.getChildren()) {
			int childID = child.getTypeID();

			switch (childID) {

			case 0x00D3A8C6: // Resource Group -- Begin
				resourceGroupsCount++;

				// Example: children resource group, index, document, resource group give
				// resourceGroupsCount 2 and set this flag on the second group, so two errors
				// follow the loop.
				if (documentsCount > 0 || lastWasDocumentIndex) {
					resourceAfterIndexOrDocument = true;
				}

				lastWasDocumentIndex = false;
				break;

			case 0x00D3A8A7: // Document Index
				// Two indexes in a row are logged here at once. A trailing index is caught after
				// the loop instead.
				if (lastWasDocumentIndex) {
					mContext.logError(printFileNode, "%s is not followed by a %s", AFPValidationUtils.typeAsString(0x00D3A8A7), AFPValidationUtils.typeAsString(0x00D3A8A8));
				}

				lastWasDocumentIndex = true;
				break;

			case 0x00D3A8A8: // Document
				documentsCount++;
				lastWasDocumentIndex = false;
				break;

			case 0x00D3EEEE:
				// ignore
				break;

			default:
				mContext.logError(printFileNode, "Unexpected second level node type: %s", AFPValidationUtils.typeAsString(childID));
				break;
			}
		}

		if (resourceGroupsCount > 1) {
			mContext.logError(printFileNode, "Only a single resource group is permitted at the print file level");
		}

		if (documentsCount == 0) {
			mContext.logError(printFileNode, "No %s found", AFPValidationUtils.typeAsString(0x00D3A8A8));
		}

		if (resourceAfterIndexOrDocument) {
			mContext.logError(printFileNode, "%s should be before Index + Document", AFPValidationUtils.typeAsString(0x00D3A8C6));
		}

		if (lastWasDocumentIndex) {
			mContext.logError(printFileNode, "%s is not followed by a %s", AFPValidationUtils.typeAsString(0x00D3A8A7), AFPValidationUtils.typeAsString(0x00D3A8A8));
		}
	}
}
