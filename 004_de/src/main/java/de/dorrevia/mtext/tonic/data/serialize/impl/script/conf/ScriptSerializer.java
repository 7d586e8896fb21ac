/*
 * Writes a Script as a Script element in the script-conf namespace, with a name attribute and an
 * inBrowser attribute. The inBrowser attribute is converted from the script's in-browser handling
 * value.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.script.conf;

import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandlingConverter;
import de.dorrevia.mtext.tonic.data.script.conf.Script;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ScriptSerializer extends AbstractSerializer<Script> {

    public static class Factory implements SerializerFactory<Script> {

        @Override
        public ScriptSerializer createSerializer() {
            return new ScriptSerializer();
        }
    }

    public ScriptSerializer() {
        super("Script");
    }

    @Override
    protected void serializeAttributes(Script value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // Unlike name, the inBrowser value goes through the overload of serializeAttribute that
        // takes an InBrowserHandlingConverter, which produces the attribute text. A new converter
        // is created on each call.
        serializeAttribute("inBrowser", new InBrowserHandlingConverter(), value.getInBrowser(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:script-conf";
    }
}
