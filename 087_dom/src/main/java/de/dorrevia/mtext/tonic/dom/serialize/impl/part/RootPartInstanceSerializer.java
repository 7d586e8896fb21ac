package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Custom serializer implementation for the corresponding DOM class.
 */
public class RootPartInstanceSerializer extends AbstractPartInstanceSerializer<RootPartInstance> {

    /**
     * The class provides the serialize method for the corresponding object.
     */
    public static class Factory implements SerializerFactory<RootPartInstance> {

        @Override
        public RootPartInstanceSerializer createSerializer() {
            return new RootPartInstanceSerializer();
        }

    }

    public RootPartInstanceSerializer() {
        // The element name must match the one RootPartInstanceDeserializer registers.
        super("RootPartInstance");
    }

    /**
     * The base attributes are written before the root-specific ones. The three boolean flags are
     * left out entirely when false, so a false value and an absent attribute mean the same thing
     * to the reader.
     */
    protected void serializeAttributes(final RootPartInstance rootPartInstance, final Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(rootPartInstance, output, context);

        // attribute "systemDestination" is directly set via the object
        serializeAttribute("systemDestination", rootPartInstance.getSystemDestination(), output);

        // attribute "currentUser" is directly set via the object
        serializeAttribute("currentUser", rootPartInstance.getCurrentUser(), output);

        // attribute "documentName" is directly set via the object
        serializeAttribute("documentName", rootPartInstance.getDocumentName(), output);

        // only serialize the attribute if it is true
        if (rootPartInstance.getRegressionTest()) {
            // attribute "regressionTest" is directly set via the object
            serializeAttribute("regressionTest", new BooleanConverter(), rootPartInstance.getRegressionTest(), output);
        }
        // attribute "systemEnvPropertiesHash" is directly set via the object
        serializeAttribute("systemEnvPropertiesHash", rootPartInstance.getSystemEnvPropertiesHash(), output);

        // only serialize the attribute if it is true
        if (rootPartInstance.isNeedRecomputeChildren()) {
            // attribute "needRecomputeChildren" is directly set via the object
            serializeAttribute("needRecomputeChildren", new BooleanConverter(), rootPartInstance.isNeedRecomputeChildren(), output);
        }

        // only serialize the attribute if it is true
        if (rootPartInstance.isNeedRecomputeOnJvm()) {
            // attribute "needRecomputeOnJvm" is directly set via the object
            serializeAttribute("needRecomputeOnJvm", new BooleanConverter(), rootPartInstance.isNeedRecomputeOnJvm(), output);
        }
    }

    /**
     * The output order is FrozenCurrentUser, then the two lists, then the child part instances,
     * after whatever the base class writes. An empty list produces no wrapper element at all, so
     * readers must not require ResourceHashes or FragmentsInstance to be present.
     */
    protected void serializeElements(final RootPartInstance rootPartInstance, final Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(rootPartInstance, output, context);

        // element "FrozenCurrentUser" is directly taken from the object
        serializeElement("FrozenCurrentUser", rootPartInstance.getFrozenCurrentUser(), output, context);

        // if there are elements for that list then serialize the list
        if (rootPartInstance.hasResourceHashes()) {
            // list element "ResourceHashes" contains elements "ResourceHash" for every entry in the list
            serializeList("ResourceHashes", "ResourceHash", null, rootPartInstance.getResourceHashes(), output, context);
        }
        // if there are elements for that list then serialize the list
        if (rootPartInstance.hasFragmentsInstance()) {
            // list element "FragmentsInstance" contains elements "Fragment" for every entry in the list
            serializeList("FragmentsInstance", "Fragment", null, rootPartInstance.getFragmentsInstance(), output, context);
        }
        // delegate for serialization of the child objects to the parent class
        serializeChildrenIterable(rootPartInstance.getChildren(), output, context);
    }

    /**
     * This namespace is shared by all the part serializers shown. Changing it here alone would put
     * root instances in a different namespace from their children.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
