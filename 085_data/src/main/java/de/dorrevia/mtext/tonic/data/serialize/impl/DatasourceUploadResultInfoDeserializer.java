/*
 * Reads a DatasourceUploadResultInfo element whose three values are carried as attributes rather
 * than child elements. Each attribute is stored as a prop, and the result is built from the props.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DatasourceUploadResultInfoDeserializer extends AbstractPropDeserializer<DatasourceUploadResultInfo> {
    public static class Factory implements DeserializerFactory<DatasourceUploadResultInfo> {
        @Override
        public DatasourceUploadResultInfoDeserializer createDeserializer() {
            return new DatasourceUploadResultInfoDeserializer();
        }
    }

    public DatasourceUploadResultInfoDeserializer() {
        super("DatasourceUploadResultInfo");
    }

    /**
     * Attribute names are lower case while the props are capitalised. Each value is stored exactly
     * as getAttributeValue returns it.
     */
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Datasource", input.getAttributeValue("datasource"));
        setProp("Path", input.getAttributeValue("path"));
        setProp("Template", input.getAttributeValue("template"));
    }

    protected DatasourceUploadResultInfo createDeserializedObject() {
        // The constructor takes path, template and datasource in that order, which differs from
        // the order in which the attributes are read.
        return new DatasourceUploadResultInfo((String) getProp("Path"), (String) getProp("Template"), (String) getProp("Datasource"));
    }
}
