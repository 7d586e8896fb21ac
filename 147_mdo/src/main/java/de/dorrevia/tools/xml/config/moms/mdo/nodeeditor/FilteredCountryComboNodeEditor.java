/*
 * Lists only the countries that belong to a transport-procedure group chosen by another node's
 * value. The "parameters-condition" parameter gives an XPath and a value expression; the first
 * result names the group. The group's TransportProcedure @country values are matched against each
 * Country's @isoAlpha2, keeping the country order. Replacing the value provider rebuilds the
 * entries.
 */
package de.dorrevia.tools.xml.config.moms.mdo.nodeeditor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FilteredCountryComboNodeEditor extends ComboNodeEditor
{

	private static final String PARAM_NAME_CONDITION = "parameters-condition";
	private static final String PARAM_NAME_COUNTRYGROUP_XPATH = "parameters-countrygroup-xpath";
	private static String COUNTRYGOUP_XPATH_CONDITION = "[@name='%s']/TransportProcedure";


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

	private List<NameValuePair> filter(List<NameValuePair> countries, List<NameValuePair> transportProcedures)
	{
		List<NameValuePair> filteredNamesAndValues = new ArrayList<NameValuePair>();

		for (NameValuePair country : countries)
		{
			if (containsValue(country.getValue(), transportProcedures))
			{
				filteredNamesAndValues.add(country);
			}
		}
		return filteredNamesAndValues;
	}

	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues()
	{
		// The parameter must hold two non-empty parts separated by ';', such as "xpath;@name". The
		// second part serves as both label and value expression.
		String[] condition = StringUtils.split(getEditorParamValue(PARAM_NAME_CONDITION), ';');

		CommonPlugin.logTrace(getClass(), "_resolveEntryNamesAndValues : condition=" + Arrays.toString(condition));
		List<NameValuePair> conditionValue = resolveEntryNamesAndValues(condition[0], condition[1], condition[1]);
		if (conditionValue.isEmpty())
		{
			return new ArrayList<NameValuePair>();
		}

		// Without a condition result the list is empty; otherwise only the first one picks the
		// group. For example, value "EU" appends "[@name='EU']/TransportProcedure".
		List<NameValuePair> transportProcedures = resolveEntryNamesAndValues(getEditorParamValue(PARAM_NAME_COUNTRYGROUP_XPATH)
				+ String.format(COUNTRYGOUP_XPATH_CONDITION, conditionValue.get(0).getValue()),
				"@country", "@country");
		
		// Here @isoAlpha2 is the value that filter compares with the procedures' @country, and
		// @name is the label shown.
		List<NameValuePair> allCountries = resolveEntryNamesAndValues(
					"/Configuration/Countries/Country",
					"@name", "@isoAlpha2");

		return filter(allCountries, transportProcedures);

	}
	
	@Override
	protected void loadEditorParameters() {
		setReloadItemsOnRefreshValue(true);
		super.loadEditorParameters();
	}

	@Override
	public void setValueProvider(INodeValueProvider valueProvider)
	{
		super.setValueProvider(valueProvider);
		// The entries are re-resolved right after the provider is replaced, so the list is rebuilt
		// against the new provider.
		refreshControlEntries();
	}
}
