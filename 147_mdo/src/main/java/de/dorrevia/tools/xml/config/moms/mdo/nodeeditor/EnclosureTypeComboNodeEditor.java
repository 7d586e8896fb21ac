/*
 * Fills a combo from the configuration document with every EnclosureType, labelled with a
 * localized prefix, " | " and its name. TemporaryEnclosure aliases follow, but only those whose
 * value is not already listed. Both lists are resolved by NodeEditorUtils through the dynamic data
 * provider, with the superclass entries passed as the last argument.
 */
package de.dorrevia.tools.xml.config.moms.mdo.nodeeditor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.moms.mdo.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorUtils;

import java.util.ArrayList;
import java.util.List;

public class EnclosureTypeComboNodeEditor extends ComboNodeEditor
{

	/**
	 * local-name() matches the elements whatever namespace prefix the document uses.
	 */
	private static final String XPATH_ENCLOSURE_TYPES = "/*[local-name()='Configuration']/" + //$NON-NLS-1$
	"*[local-name()='DocumentMasterData']/" + //$NON-NLS-1$
	"*[local-name()='EnclosureTypes']/" + //$NON-NLS-1$
	"*[local-name()='EnclosureType']"; //$NON-NLS-1$

	private static final String XPATH_TEMPORARY_ENCLOSURES = "/*[local-name()='Configuration']/" + //$NON-NLS-1$
	"*[local-name()='DocumentMasterData']/" + //$NON-NLS-1$
	"*[local-name()='TemporaryEnclosures']/" + //$NON-NLS-1$
	"*[local-name()='TemporaryEnclosure']"; //$NON-NLS-1$

	/**
	 * Shared by both lookups, with xpathName producing the label and xpathValue the stored value.
	 */
	private List<NameValuePair> resolveEntryNamesAndValues(String xpathExpression, String xpathName, String xpathValue)
	{
		CommonPlugin.logTrace(getClass(), "resolveEntryNamesAndValues : xpathExpression = " + xpathExpression + //$NON-NLS-1$
		", xpathName = " + xpathName + ", xpathValue = " + xpathValue); //$NON-NLS-1$ //$NON-NLS-2$
		return NodeEditorUtils.resolveEntryNamesAndValues(getDynamicDataProvider(), xpathExpression, xpathName, xpathValue, null, super._resolveEntryNamesAndValues());

	}

	private boolean containsValue(String value, List<NameValuePair> nameValuePairs)
	{
		for (NameValuePair nameValuePair : nameValuePairs)
		{
			if (nameValuePair.isEqualValue(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Enclosure types keep their order and are never dropped. Each alias is tested against the
	 * growing result, so duplicates among the aliases collapse too. For example, types A, B and
	 * aliases B, C, C give A, B, C.
	 */
	private List<NameValuePair> filter(List<NameValuePair> enclosureTypes, List<NameValuePair> temporaryEnclosures)
	{
		List<NameValuePair> filteredNamesAndValues = new ArrayList<NameValuePair>();
		filteredNamesAndValues.addAll(enclosureTypes);

		for (NameValuePair nameValuePair : temporaryEnclosures)
		{
			if (!containsValue(nameValuePair.getValue(), filteredNamesAndValues))
			{
				filteredNamesAndValues.add(nameValuePair);
			}
		}
		return filteredNamesAndValues;
	}

	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues()
	{
		// The label becomes the localized ENCLOSURE text, " | " and the name, while the stored
		// value is the bare @name.
		List<NameValuePair> enclosureTypes = resolveEntryNamesAndValues(XPATH_ENCLOSURE_TYPES,
				"concat('" + Messages.getString("EnclosureTypeComboNodeEditor.ENCLOSURE") + "', ' | ', @name)", "@name"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Aliases are labelled with the ALIAS text and use @aliasName as their value, which filter
		// compares with enclosure names.
		List<NameValuePair> temporaryEnclosures = resolveEntryNamesAndValues(XPATH_TEMPORARY_ENCLOSURES,
				"concat('" + Messages.getString("EnclosureTypeComboNodeEditor.ALIAS")  +"', ' | ', @aliasName)", "@aliasName"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return filter(enclosureTypes, temporaryEnclosures);

	}
}
