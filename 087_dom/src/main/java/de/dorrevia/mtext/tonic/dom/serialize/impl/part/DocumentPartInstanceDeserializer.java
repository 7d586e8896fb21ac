/*
 * Reads a DocumentPartInstance element into a DocumentPartInstance through a builder tied to its
 * AbstractPartInstanceParent. Beyond what AbstractPartInstanceDeserializer reads, it only
 * registers seven part-instance element names as allowed children. DocumentPartInstance is among
 * them, so instances can nest.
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

public class DocumentPartInstanceDeserializer
	extends AbstractPartInstanceDeserializer<DocumentPartInstance, DocumentPartInstance.Builder>
{

	public static class Factory implements DeserializerFactory<DocumentPartInstance>
	{
		@Override
		public DocumentPartInstanceDeserializer createDeserializer()
		{
			return new DocumentPartInstanceDeserializer();
		}
	}


	public DocumentPartInstanceDeserializer()
	{
		super("DocumentPartInstance");
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();

		// None of these processors is overridden, so ChildElementProcessor's own processing
		// handles each child. DocumentPartInstanceSerializer writes these children from
		// getChildren.
		registerChildElementProcessor(
			new ChildElementProcessor("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPartInstance", DocumentPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("SectionPartInstance", SectionPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor("TablePartInstance", TablePartInstance.class));
	}

	@Override
	protected DocumentPartInstance.Builder createBuilder(Object parent)
	{
		// Parent must be an AbstractPartInstanceParent, the type checkParentObject tests; another
		// type makes this cast throw ClassCastException.
		return DocumentPartInstance.builder((AbstractPartInstanceParent)parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return AbstractPartInstanceParent.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof AbstractPartInstanceParent;
	}
}
