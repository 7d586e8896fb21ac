/*
 * Collects the translatable strings of a data model tree into an InternationalLabelList, each
 * paired with a resource key from a DataModelValidationResourceBundleHelper and its text passed
 * through CommonPlugin.formatToBeTranslatedLabel. getDefaultLabelList starts a recursive walk at
 * the root holder's node, and matching nodes feed the two static helpers. Those helpers are public
 * so other collectors, such as DataNodeSubtypeTranslationCollector, can reuse them. Empty strings
 * never produce a label.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeRef;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import org.eclipse.core.runtime.CoreException;

/**
 * DataModelTranslationCollector scans a datamodel for translatable strings and returns the found
 * values as list of {@link InternationalLabel}s, which then can be put in the translation provider.
 */
public class DataModelTranslationCollector
{
	protected final IDataModelNodeHolder mRoot;

	public DataModelTranslationCollector(IDataModelNodeHolder rootNode)
	{
		mRoot = rootNode;
	}

	public DataModelTranslationCollector(DataNodeSubtype subtype)
	{
		mRoot = null;
	}

	/**
	 * Recurses depth first, appending to the caller's list in tree order.
	 */
	private void getDefaultLabelListInternal(DataModelNode root, InternationalLabelList list)
	{
		// Only leaves are collected, and a metadata leaf only when it is top level.
		if( root.isLeaf() &&
				(!(root instanceof MetadataNode) || ((MetadataNode) root).isTopLevel()) )
		{
			// For system metadata the error message, label and pattern are skipped, but list
			// validation values are still collected.
			boolean systemMetadata = root instanceof MetadataNode ? ((MetadataNode) root)
					.isSystemNode() : false;
			DataModelValidationResourceBundleHelper resourceBundleHelper =
					new DataModelValidationResourceBundleHelper(root, null);
			if( !systemMetadata )
			{
				collectTranslationsFromHelper(list, resourceBundleHelper);
			}
			DataModelNodeValidation validation = root.getValidation();
			collectTranslationsFromValidation(list, resourceBundleHelper, validation);
		}
		for( DataModelNode child : root.getChildren() )
		{
			// Nodes of type DataModelNodeRef are not descended into, so their subtrees add no
			// labels.
			if( child instanceof DataModelNodeRef )
			{
				continue;
			}
			getDefaultLabelListInternal(child, list);
		}
	}

	/**
	 * Does nothing unless the validation is a LIST validation with values. For each value it adds
	 * up to two labels: the value text when the helper reports it as localizable, and the
	 * description.
	 */
	public static void collectTranslationsFromValidation(InternationalLabelList list,
			DataModelValidationResourceBundleHelper resourceBundleHelper,
			DataModelNodeValidation validation)
	{
		if( validation == null ||
				validation.getValidationType() != DataModelNodeValidation.ValidationType.LIST )
		{
			return;
		}
		validation.generateValidationValueIDs();
		DataModelNodeValidation.ValidationValue[] values = validation.getValues();
		if( values == null )
		{
			return;
		}

		for( DataModelNodeValidation.ValidationValue validationVal : values )
		{
			// The helper keeps state. The current value and the current value key choose which
			// string getDefaultLanguageValue and getFreeTranslationResourceKey return, so each key
			// must be set before those getters are called.
			resourceBundleHelper.setCurrentValidationValue(validationVal);

			if( resourceBundleHelper.localizableValue() )
			{
				resourceBundleHelper.setCurrentValueKey("__VAL_LI_VALUE__"); //$NON-NLS-1$
				String defaultLanguageValue = resourceBundleHelper.getDefaultLanguageValue();
				if( !StringUtilities.isEmpty(defaultLanguageValue) )
				{
					list.add(new InternationalLabel(resourceBundleHelper
							.getFreeTranslationResourceKey(), CommonPlugin
							.formatToBeTranslatedLabel(defaultLanguageValue)));
				}
			}

			// The description is tried for every value, localizable or not.
			resourceBundleHelper
					.setCurrentValueKey("__VAL_LI_DESC__"); //$NON-NLS-1$
			String defaultLanguageValue = resourceBundleHelper.getDefaultLanguageValue();
			if( !StringUtilities.isEmpty(defaultLanguageValue) )
			{
				list.add(new InternationalLabel(resourceBundleHelper.getFreeTranslationResourceKey(),
						CommonPlugin.formatToBeTranslatedLabel(defaultLanguageValue)));
			}
		}
	}

	/**
	 * Adds up to three labels, for the error message, the label and the pattern, skipping any that
	 * are empty.
	 */
	public static void collectTranslationsFromHelper(InternationalLabelList list,
			DataModelValidationResourceBundleHelper resourceBundleHelper)
	{
		String validationErrorMessage = resourceBundleHelper.getValidationErrorMessage();
		if( !StringUtilities.isEmpty(validationErrorMessage) )
		{
			list.add(new InternationalLabel(resourceBundleHelper.getFreeTranslationResourceKey(),
					CommonPlugin.formatToBeTranslatedLabel(validationErrorMessage)));
		}
		String validationLabel = resourceBundleHelper.getValidationLabel();
		if( !StringUtilities.isEmpty(validationLabel) )
		{
			list.add(new InternationalLabel(resourceBundleHelper.getFreeTranslationResourceKey(),
					CommonPlugin.formatToBeTranslatedLabel(validationLabel)));
		}
		String validationPattern = resourceBundleHelper.getValidationPattern();
		if( !StringUtilities.isEmpty(validationPattern) )
		{
			list.add(new InternationalLabel(resourceBundleHelper.getFreeTranslationResourceKey(),
					CommonPlugin.formatToBeTranslatedLabel(validationPattern)));
		}
	}

	/**
	 * Appends to the given list without clearing it.
	 */
	public void getDefaultLabelList(InternationalLabelList list) throws CoreException
	{
		getDefaultLabelListInternal(mRoot.getNode(), list);
	}
}
