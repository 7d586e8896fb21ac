/*
 * Reads the guidelines of a set of page layouts, which is one Guidelines child each for First,
 * Front, Back and DefaultPageLayout. Each named child is deserialized as Guidelines by its own
 * processor and stored under a prop with the same name. createDeserializedObject then passes the
 * four props to the PageLayoutsGuidelines constructor in that order.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;

public class PageLayoutsGuidelinesDeserializer extends AbstractPropDeserializer<PageLayoutsGuidelines> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<PageLayoutsGuidelines> {

		public PageLayoutsGuidelinesDeserializer createDeserializer() {
			return new PageLayoutsGuidelinesDeserializer();
		}
	}

	public PageLayoutsGuidelinesDeserializer() {
		super("PageLayoutsGuidelines");
	}

	@Override
	protected void initChildElementProcessors() {
		// Calling super first keeps any processors the base class registers alongside the four
		// named ones.
		super.initChildElementProcessors();

		// Each processor binds one element name to one prop key. Both must stay identical to the
		// names that PageLayoutsGuidelinesSerializer writes.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Guidelines>("First", Guidelines.class) {
			@Override
			public void processDeserializedChild(Guidelines child) throws SerializationException {
				PageLayoutsGuidelinesDeserializer.this.setProp("First", child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Guidelines>("Front", Guidelines.class) {
			@Override
			public void processDeserializedChild(Guidelines child) throws SerializationException {
				PageLayoutsGuidelinesDeserializer.this.setProp("Front", child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Guidelines>("Back", Guidelines.class) {
			@Override
			public void processDeserializedChild(Guidelines child) throws SerializationException {
				PageLayoutsGuidelinesDeserializer.this.setProp("Back", child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Guidelines>("DefaultPageLayout", Guidelines.class) {
			@Override
			public void processDeserializedChild(Guidelines child) throws SerializationException {
				PageLayoutsGuidelinesDeserializer.this.setProp("DefaultPageLayout", child);
			}
		});
	}

	@Override
	protected PageLayoutsGuidelines createDeserializedObject() {
		// The argument order is First, Front, Back, DefaultPageLayout. All four props have the
		// same type, so swapping two of them here would compile and silently swap those layouts.
		return new PageLayoutsGuidelines((Guidelines) getProp("First"), (Guidelines) getProp("Front"),
				(Guidelines) getProp("Back"), (Guidelines) getProp("DefaultPageLayout"));
	}
}
