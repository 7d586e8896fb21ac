/*
 * Static helpers for TONIC data bindings. One scans a root part's data definitions for a required
 * parameter bound to a given data source; the other extracts the TONIC definition behind a
 * document data binding.
 */
package de.dorrevia.mtext.tonic.format.data;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

public class TonicDataBindingUtils {
    private TonicDataBindingUtils() {
    }

    /**
     * Returns true at the first ParamDef whose effective optional flag is false (true is passed as
     * the default) and whose effective data source name equals sourceName. Other definition kinds
     * are skipped, and an empty definition list gives false.
     */
    public static boolean hasMandatoryParamDef(final String sourceName, final RootPart rootPart) {
        for (AbstractDataNodeDef def : rootPart.getDataDefinition()) {
            if (def instanceof ParamDef paramDef) {
                if (!paramDef.getOptionalEffectiveValue(true)) {
                    if (sourceName.equals(paramDef.getEffectiveDataSourceName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null unless the binding is a DocumentDataBindingImpl whose definition is a
     * TonicDataBindingDefinition.
     */
    public static TonicDataBindingDefinition getDataBindingDef(DocumentDataBinding dataBinding) {
        if (dataBinding instanceof DocumentDataBindingImpl implementation) {
            DataBindingDefinition definition = implementation.getDefinition();
            if (definition instanceof TonicDataBindingDefinition) {
                return (TonicDataBindingDefinition) definition;
            }
        }
        return null;
    }
}
