/*
 * Reads a "TablePartInstance" element into a TablePartInstance through its builder, on top of
 * AbstractPartInstanceDeserializer. It accepts the same seven part instance child elements as
 * SectionPartInstanceDeserializer, so a table instance may hold ContainerPartInstance,
 * DocumentPartInstance, ParPartInstance, RootPartInstance, RowPartInstance, SectionPartInstance
 * and TablePartInstance children, the last recursively. The parent must be an
 * AbstractPartInstanceParent, which createBuilder casts to and both parent checks report. The
 * instance is therefore built against that parent, not against a TableElement as in
 * TablePartDeserializer.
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

public class TablePartInstanceDeserializer extends AbstractPartInstanceDeserializer<TablePartInstance, TablePartInstance.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartInstance>
	{
		public TablePartInstanceDeserializer createDeserializer()
		{
			// Each call returns a new instance rather than a shared one.
			return new TablePartInstanceDeserializer();
		}
	}

	public TablePartInstanceDeserializer()
	{
		super("TablePartInstance");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// The base registrations run first so they are kept next to the instance types below.
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
	}

	@Override
	protected TablePartInstance.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any other parent; checkParentObject tests the
		// same type.
		return TablePartInstance.builder((AbstractPartInstanceParent)parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return AbstractPartInstanceParent.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return (parent instanceof AbstractPartInstanceParent);
	}
}
