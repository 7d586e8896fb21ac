/*
 * Reads a "RowPartInstance" element into a builder whose parent is an AbstractPartInstanceParent,
 * a wider type than the Root used for root instances. It adds no attributes beyond the base
 * part-instance reader. It accepts the same seven nested part-instance kinds as
 * RootPartInstanceDeserializer, each registered by element name and class with no callback.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowPartInstanceDeserializer extends AbstractPartInstanceDeserializer<RowPartInstance, RowPartInstance.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPartInstance> {
		@Override
		public RowPartInstanceDeserializer createDeserializer() {
			return new RowPartInstanceDeserializer();
		}
	}

	public RowPartInstanceDeserializer() {
		super("RowPartInstance");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// This list matches RootPartInstanceDeserializer's. A new part-instance kind has to be
		// registered in both places to be readable under either parent.
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
	}

	@Override
	protected RowPartInstance.Builder createBuilder(Object parentObject) {
		// The cast agrees with getParentObjectClass and checkParentObject, which both require an
		// AbstractPartInstanceParent.
		return RowPartInstance.builder((AbstractPartInstanceParent) parentObject);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return AbstractPartInstanceParent.class;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		// Any AbstractPartInstanceParent passes, not only a Root. A parent outside that type is
		// rejected here.
		return parentObject instanceof AbstractPartInstanceParent;
	}
}
