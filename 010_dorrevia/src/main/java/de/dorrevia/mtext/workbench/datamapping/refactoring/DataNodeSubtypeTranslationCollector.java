package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import java.util.HashMap;
import java.util.Map;

/**
 * DataNodeSubtypeTranslationCollector collects all translations from subtypes.
 *
 * <p>This collector uses the static helpers of the {@link DataModelTranslationCollector collector}
 * to build the list of translations.
 */
public class DataNodeSubtypeTranslationCollector
{
	public DataNodeSubtypes mSubtypes;

	/**
	 * Creates a new collector of translations for the data node subtypes.
	 */
	public DataNodeSubtypeTranslationCollector(DataNodeSubtypes subtypes)
	{
		mSubtypes = subtypes;
	}

	/**
	 * Collects the translations from the subtypes and returns them as a map, the key is the
	 * resource key, the value is the actual {@link InternationalLabel}.
	 *
	 * @return map with InternationalLabels
	 */
	public Map<String, InternationalLabel> collectTranslations()
	{
		InternationalLabelList list = new InternationalLabelList();

		// Each subtype gets its own helper. Unlike datamodel leaves there is no system node check,
		// so the helper strings are always collected.
		for( final DataNodeSubtype subtype : mSubtypes.getSubtypes() )
		{
			DataModelValidationResourceBundleHelper helper =
					new DataModelValidationResourceBundleHelper(subtype, null);

			DataModelTranslationCollector.collectTranslationsFromHelper(list, helper);
			DataModelTranslationCollector.collectTranslationsFromValidation(list, helper, subtype
					.getValidation());
		}

		// Labels sharing a resource key overwrite each other, and the later one in the list wins.
		HashMap<String, InternationalLabel> result = new HashMap<String, InternationalLabel>();

		for( InternationalLabel entry : list )
		{
			result.put(entry.getResourceKey(), entry);
		}
		return result;
	}
}
