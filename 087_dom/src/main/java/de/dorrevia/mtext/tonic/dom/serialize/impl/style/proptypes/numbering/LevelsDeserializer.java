/*
 * Reads a "Levels" element by collecting each nested Level child into the Levels property through
 * addProp. The collected values are then handed to the Levels constructor as an Iterable.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class LevelsDeserializer extends AbstractPropDeserializer<Levels> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<Levels> {
		public LevelsDeserializer createDeserializer() {
			return new LevelsDeserializer();
		}
	}

	public LevelsDeserializer() {
		super("Levels");
	}

	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		registerChildElementProcessor(new ChildElementProcessor<Level>("Level", Level.class) {

			public void processDeserializedChild(Level child) throws SerializationException {
				// addProp is used here, rather than the setProp used in the other deserializers,
				// because one Levels element carries many Level children under a single property.
				LevelsDeserializer.this.addProp("Levels", child);
			}
		});
	}

	@Override
	protected Levels createDeserializedObject() {
		// The cast relies on the Levels property holding the Level values gathered by addProp.
		return new Levels((Iterable<Level>) getProp("Levels"));
	}
}
