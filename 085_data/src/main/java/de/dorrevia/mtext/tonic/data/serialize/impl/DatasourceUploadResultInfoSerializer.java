/*
 * Writes a DatasourceUploadResultInfo as an element in the tonic dom namespace carrying
 * datasource, path and template attributes. These are the same lower-case names that
 * DatasourceUploadResultInfoDeserializer reads.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DatasourceUploadResultInfoSerializer extends AbstractSerializer<DatasourceUploadResultInfo> {
    public static class Factory implements SerializerFactory<DatasourceUploadResultInfo> {
        @Override
        public DatasourceUploadResultInfoSerializer createSerializer() {
            return new DatasourceUploadResultInfoSerializer();
        }
    }

    public DatasourceUploadResultInfoSerializer() {
        super("DatasourceUploadResultInfo");
    }

    /**
     * Base attributes are written first, then the three values. No child elements are written, so
     * all the data travels as attribute text.
     */
    protected void serializeAttributes(DatasourceUploadResultInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("datasource", value.getDatasource(), output);
        serializeAttribute("path", value.getPath(), output);
        serializeAttribute("template", value.getTemplate(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
