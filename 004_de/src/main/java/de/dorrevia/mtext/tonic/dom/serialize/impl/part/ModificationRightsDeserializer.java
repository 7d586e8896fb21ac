/*
 * Reads a "ModificationRights" element whose "Allowed" and "Denied" wrapper elements each hold
 * ModificationRight children. Each deserialized right is stored as a prop under the name of its
 * wrapper. createDeserializedObject then passes the two props, cast to iterables of rights, to the
 * ModificationRights constructor. The wrapper names mirror what ModificationRightsSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Collects its children as named props instead of filling a builder.
 */
public class ModificationRightsDeserializer extends AbstractPropDeserializer<ModificationRights> { 

	/**
	 * A factory for creating {@link ModificationRightsDeserializer} instances.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ModificationRights> {

		/**
		 * Creates a deserializer instance.
		 */
		@Override
		public ModificationRightsDeserializer createDeserializer() {
			// Gives a fresh instance each time, since props gathered during reading belong to one
			// instance.
			return new ModificationRightsDeserializer();
		}
	}

	//---------------------------------------------------------------------------------------------
    public ModificationRightsDeserializer() {
        // This is the element name ModificationRightsSerializer writes.
        super("ModificationRights");
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void initChildElementProcessors() {
    	// Inherited processors are kept before the two wrappers are added.
    	super.initChildElementProcessors();

    	// "Allowed" is only a grouping element, and its children are handled by the processors
    	// registered inside it.
    	registerChildElementProcessor(new WrapperChildElementProcessor("Allowed") {

    		@Override
    		protected void initChildElementProcessors() {
    			// Only "ModificationRight" children are registered inside "Allowed".
    			registerChildElementProcessor(new ChildElementProcessor<ModificationRight>("ModificationRight", ModificationRight.class) {

    				@Override
					public void processDeserializedChild(ModificationRight child) throws SerializationException {
    					// The prop key must equal the one read by getProp("Allowed") in
    					// createDeserializedObject.
    					addProp("Allowed", child);
    				}
    			});
    		}
    	});

    	// "Denied" is set up the same way as "Allowed", but feeds a separate prop.
    	registerChildElementProcessor(new WrapperChildElementProcessor("Denied") {

    		@Override
    		protected void initChildElementProcessors() {
    			// Only "ModificationRight" children are registered inside "Denied".
    			registerChildElementProcessor(new ChildElementProcessor<ModificationRight>("ModificationRight", ModificationRight.class) {

    				@Override
					public void processDeserializedChild(ModificationRight child) throws SerializationException {
    					// The "Denied" key keeps denied rights apart from allowed ones, and it
    					// must match getProp("Denied").
    					addProp("Denied", child);
    				}
    			});
    		}
    	});
    }

    //---------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    protected ModificationRights createDeserializedObject()  {
        // The unchecked casts treat each prop as the iterable of rights added under that key, and
        // the first argument is allowed rights, the second denied.
        return new ModificationRights((Iterable<ModificationRight>) getProp("Allowed"), (Iterable<ModificationRight>) getProp("Denied"));
    }
}
