/*
 * Decides for a template how strongly the user must pick data sources, based on the template's
 * data binding.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.format.dataprovider.TypedDocumentDataBinding;

import java.util.Iterator;

abstract class AbstractTemplateSelectionController
{
    // How far a template needs a data source selection

    enum DataSelectionNeeded
    {
        none, optional, required
    }

    /**
     * A typed binding returns required at the first non-optional source, optional if every source
     * is optional, and none if it has no sources. For example, sources [a optional, b mandatory]
     * give required. An untyped binding gives required as soon as it names any source.
     */
    DataSelectionNeeded getDataSelectionNeeded(DataMappingProvider mappingProvider, IDocumentTemplate template) throws DataBindingNotFoundException
    {
        DocumentDataBinding dataBinding = mappingProvider.getDataBinding(template, true);
        Iterator<String> names = dataBinding.getDataSourceNames();
        DataSelectionNeeded result = DataSelectionNeeded.none;
        if (dataBinding instanceof TypedDocumentDataBinding)
        {
            while (names.hasNext())
            {
                String ds = names.next();
                if (!((TypedDocumentDataBinding) dataBinding).isOptionalDataSource(ds))
                {
                    return DataSelectionNeeded.required;
                }
                else
                {
                    result = DataSelectionNeeded.optional;
                }
            }
            return result;
        }
        else
        {
            if (names.hasNext())
            {
                return DataSelectionNeeded.required;
            }
            else
            {
                return result;
            }
        }
    }

}
