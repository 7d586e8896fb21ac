/*
 * Reads a ForEach element into a ForEach through a builder. The alias attribute goes straight to
 * the builder. A Script is taken in as an adopted object: its attributes, text and elements sit on
 * the ForEach element itself, as ForEachSerializer writes them, rather than in a child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ForEachDeserializer extends AbstractBuilderDeserializer<ForEach, ForEach.Builder>
{

	public static class Factory implements DeserializerFactory<ForEach>
	{
		@Override
		public ForEachDeserializer createDeserializer()
		{
			return new ForEachDeserializer();
		}
	}

	public ForEachDeserializer()
	{
		super("ForEach");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		mBuilder.setAlias(input.getAttributeValue("alias"));
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		// The adopted Script goes to setScriptObject, the counterpart of the getScriptObject that
		// ForEachSerializer reads from.
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class)
		{
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException
			{
				mBuilder.setScriptObject(adopted);
			}
		});
	}

	@Override
	protected ForEach.Builder createBuilder(Object parent)
	{
		return ForEach.builder();
	}

	/**
	 * With no parent class and a check that accepts any object, a ForEach can be read under any
	 * parent, and createBuilder ignores parent.
	 */
	protected Class<?> getParentObjectClass()
	{
		return null;
	}

	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
