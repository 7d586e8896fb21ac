/*
 * Writes a RootPartInstance as a "RootPartInstance" element in the dom namespace, the counterpart
 * of RootPartInstanceDeserializer. The string attributes are written every time. The three boolean
 * flags appear only when true. Then come the frozen current user, the resource-hash and fragment
 * lists when present, and finally the child part instances.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RootPartInstanceSerializer extends AbstractPartInstanceSerializer<RootPartInstance> {
	public static class Factory implements SerializerFactory<RootPartInstance> {
		@Override
		public RootPartInstanceSerializer createSerializer() {
			return new RootPartInstanceSerializer();
		}
	}

	public RootPartInstanceSerializer() {
		super("RootPartInstance");
	}

	@Override
	protected void serializeAttributes(RootPartInstance object, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(object, output, context);

		serializeAttribute("systemDestination", object.getSystemDestination(), output);
		serializeAttribute("currentUser", object.getCurrentUser(), output);
		serializeAttribute("documentName", object.getDocumentName(), output);
        // A false flag is left out entirely, so a reader has to treat a missing regressionTest as
        // false.
        if ( object.getRegressionTest() ) {
            serializeAttribute("regressionTest", new BooleanConverter(), object.getRegressionTest(), output);
        }
		serializeAttribute("systemEnvPropertiesHash", object.getSystemEnvPropertiesHash(), output);
        // The two recompute flags follow the same true-only rule.
        if ( object.isNeedRecomputeChildren() ) {
            serializeAttribute("needRecomputeChildren", new BooleanConverter(), object.isNeedRecomputeChildren(), output);
        }
        if ( object.isNeedRecomputeOnJvm() ) {
            serializeAttribute("needRecomputeOnJvm", new BooleanConverter(), object.isNeedRecomputeOnJvm(), output);
        }
	}

	@Override
	protected void serializeElements(RootPartInstance object, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(object, output, context);

		// FrozenCurrentUser is passed to serializeElement with no null check here.
		serializeElement("FrozenCurrentUser", object.getFrozenCurrentUser(), output, context);

        // A list becomes one wrapper element holding one named entry per item. For example, three
        // hashes give one ResourceHashes element with three ResourceHash elements. The lists are
        // skipped when empty, as reported by the has-methods.
        if ( object.hasResourceHashes() ) {
            serializeList("ResourceHashes", "ResourceHash", null, object.getResourceHashes(), output, context);
        }
        if ( object.hasFragmentsInstance() ) {
            serializeList("FragmentsInstance", "Fragment", null, object.getFragmentsInstance(), output, context);
        }

		// Child part instances come last, after the wrapped lists.
		serializeChildrenIterable(object.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
