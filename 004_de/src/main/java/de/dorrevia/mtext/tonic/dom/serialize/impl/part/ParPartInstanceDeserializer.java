/*
 * Reads a "ParPartInstance" element into a ParPartInstance built against an
 * AbstractPartInstanceParent parent. After the processors from AbstractPartInstanceDeserializer,
 * it registers the part-instance kinds that may appear as children: container, document, par,
 * root, row, section and table. The parent type is declared, tested with instanceof and then cast
 * when the builder is created, so all three hooks must change together if the parent type changes.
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

/**
 * Deserializer for {@link ParPartInstance} instances.
 */
public class ParPartInstanceDeserializer extends AbstractPartInstanceDeserializer<ParPartInstance, ParPartInstance.Builder> { 

	/**
	 * A factory for creating {@link ParPartInstanceDeserializer} instances.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPartInstance> {

		/**
		 * Creates a deserializer instance.
		 */
		@Override
		public ParPartInstanceDeserializer createDeserializer() {
			// Returns a new deserializer for each use.
			return new ParPartInstanceDeserializer();
		}
	}

	//---------------------------------------------------------------------------------------------
    public ParPartInstanceDeserializer() {
		// "ParPartInstance" is the element name this deserializer handles.
		super("ParPartInstance");
	}

    //---------------------------------------------------------------------------------------------
	@Override
	protected void initChildElementProcessors() { 
		// The base class's processors stay registered, and the seven instance kinds are added
		// after them.
		super.initChildElementProcessors();

		// None of these processors overrides processDeserializedChild, so each child is handled by
		// the default ChildElementProcessor.
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
		// ParPartInstance is listed among its own children, so instances can nest to any depth the
		// input has.
		registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
		// TablePartInstance is the last of the seven registered kinds, and a child element with
		// any other name has no processor here.
		registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected ParPartInstance.Builder createBuilder(Object parent) { 
		// The cast assumes the parent is an AbstractPartInstanceParent, the same type
		// checkParentObject tests for.
		return ParPartInstance.builder((AbstractPartInstanceParent)parent);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected Class<?> getParentObjectClass() { 
		// Reports the required parent type, kept consistent with the cast and the check.
		return AbstractPartInstanceParent.class;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean checkParentObject(Object parent) { 
		// A null parent or one of another type is rejected here.
		return parent instanceof AbstractPartInstanceParent;
	}
}
