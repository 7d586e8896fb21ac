/*
 * Rebuilds a ForEachMarker from a "ForEach" element. The scope comes from the "scope" attribute
 * and the name reference comes from the element text, and both are written into the inherited
 * builder held in mBuilder. The parent hooks impose no restriction, so the marker can be read
 * under any parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link ForEachMarker} instances.
 */
public class ForEachMarkerDeserializer extends AbstractBuilderDeserializer<ForEachMarker, ForEachMarker.Builder> { 

	/**
	 * A factory for creating {@link ForEachMarkerDeserializer} instances.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ForEachMarker> {

		/**
		 * Creates a deserializer instance.
		 */
		@Override
		public ForEachMarkerDeserializer createDeserializer() { 
			// Returns a new deserializer on each call, because each one keeps its own builder
			// state in mBuilder.
			return new ForEachMarkerDeserializer();
		}
	}

	//---------------------------------------------------------------------------------------------
    public ForEachMarkerDeserializer() {
        // The element name matches the one ForEachMarkerSerializer writes, so a marker round-trips
        // through this pair.
        super("ForEach");
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    	// The inherited attributes are read first, and only then is the marker's own scope
    	// attribute added.
    	super.deserializeAttributes(input, context);
    	
        // Uses the same ForEachMarkerScopeConverter that the serializer uses to write "scope", so
        // the string form and the scope value stay in step.
        mBuilder.setScope(new ForEachMarkerScopeConverter().deconvert(input.getAttributeValue("scope")));
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
    	super.deserializeElementText(input, context);
    	// The raw element text becomes the name reference, which is the counterpart of the
    	// serializer writing getNameRef as text.
    	mBuilder.setNameRef(input.getElementText());
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected ForEachMarker.Builder createBuilder(Object parent) {
        // The parent argument is ignored here, unlike ParPart.builder(parent), so the builder has
        // no link to an enclosing object.
        return ForEachMarker.builder();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected Class<?> getParentObjectClass() { 
    	// Returning null declares no required parent type, which fits checkParentObject accepting
    	// everything.
    	return null; 
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected boolean checkParentObject(Object parent) { 
    	// Any parent, including null, passes this check.
    	return true; 
    }
}
