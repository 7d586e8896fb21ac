/*
 * Reads a Shortcuts container element. It collects Action and ComplexAction children into one
 * Children list, in the order they appear. It then builds a Shortcuts object from that list and
 * the Optional and Name props.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.Shortcuts;

import java.util.List;

public class ShortcutsDeserializer extends UIElementContainerDeserializer<Shortcuts> {
	public static class Factory implements DeserializerFactory<Shortcuts> {
		@Override
		public ShortcutsDeserializer createDeserializer() {
			return new ShortcutsDeserializer();			
		}
	}
	
	public ShortcutsDeserializer() {
		super("Shortcuts");
	}
	
	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {

			@Override
			public void processDeserializedChild(Action child) throws SerializationException {
				// addProp appends rather than overwrites, so repeated Action elements accumulate.
				// Both processors use the Children key, so Actions and ComplexActions keep their
				// relative document order.
				addProp("Children", child);
			}
		
		});
		registerChildElementProcessor(new ChildElementProcessor<ComplexAction>("ComplexAction", ComplexAction.class) {

			@Override
			public void processDeserializedChild(ComplexAction child) throws SerializationException {
				addProp("Children", child);
			}
		
		});
	}	
	
	@Override
	protected Shortcuts createDeserializedObject() {
		// Optional and Name are read under keys this class never sets, so their values come from
		// the parent container deserializer.
		return new Shortcuts((List)getProp("Children"), (Boolean)getProp("Optional"), (String)getProp("Name"));
	}
}
