/*
 * Maps validation type enum constants to and from their lower-case attribute text, and when
 * reading also accepts the name DATAMODEL_NODE as an alias for DATA_NODE.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class ValidationTypeConverter implements Converter<DataNodeValidation.ValidationType> {
    public static final String DATA_MODEL_NODE = "DATAMODEL_NODE";
    
    /**
     * Writes the lower-cased constant name, e.g. DECIMAL_NUMBER becomes "decimal_number"; the type
     * must not be null.
     */
    public String convert(DataNodeValidation.ValidationType validationType) throws SerializationException {
        return validationType.name().toLowerCase(Locale.ROOT);
    }
    
    public DataNodeValidation.ValidationType deconvert(String xmlContent) throws SerializationException {
        // A missing attribute reads as ANY_VALUE; other text is upper-cased for valueOf, and an
        // unknown name becomes a SerializationException.
        if (xmlContent == null) {
            return DataNodeValidation.ValidationType.ANY_VALUE;
        } else if (DATA_MODEL_NODE.equalsIgnoreCase(xmlContent)) {
            return DataNodeValidation.ValidationType.DATA_NODE;
        } else {
            try {
                return DataNodeValidation.ValidationType.valueOf(xmlContent.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new SerializationException("Invalid validation type '" + xmlContent + "'", e);
            }
        }
    }
}
