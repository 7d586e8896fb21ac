/*
 * Writes a ScriptConf as a ScriptConf element whose children are its scripts, each written in turn
 * and without a wrapper element.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.ScriptConf;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ScriptConfSerializer extends AbstractSerializer<ScriptConf> {

    public static class Factory implements SerializerFactory<ScriptConf> {

        @Override
        public ScriptConfSerializer createSerializer() {
            return new ScriptConfSerializer();
        }
    }

    public ScriptConfSerializer() {
        super("ScriptConf");
    }

    @Override
    protected void serializeElements(ScriptConf value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        serializeChildrenIterable(value.getScripts(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This namespace differs from the provisioning serializers' tonic dom namespace, which
        // keeps script configuration elements in a vocabulary of their own.
        return "urn:dorrevia:mtext:tonic:script-conf";
    }
}
