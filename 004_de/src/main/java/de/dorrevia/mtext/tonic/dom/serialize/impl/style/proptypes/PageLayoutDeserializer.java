/*
 * Rebuilds a PageLayout from a "PageLayout" element by filling a PageLayout.Builder, built by
 * createBuilder and held in the inherited mBuilder field that every processor writes into. The
 * parentRef attribute goes straight to the builder. Child elements are dispatched by name to
 * processors registered in initChildElementProcessors, and each processor hands its value to one
 * builder setter or adder. RendererMetadata and RegionOrder are wrapper elements whose inner
 * processors collect Key and RegionRef children, while Region children are added directly.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PageLayoutDeserializer extends AbstractBuilderDeserializer<PageLayout, PageLayout.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<PageLayout>
	{
		@Override
		public PageLayoutDeserializer createDeserializer()
		{
			return new PageLayoutDeserializer();
		}
	}

	public PageLayoutDeserializer()
	{
		super("PageLayout");
	}
	
	/**
	 * Returning null here, together with checkParentObject returning true for every input, means
	 * no parent type is demanded and any parent object is accepted.
	 */
	@Override
	protected Class<?> getParentObjectClass()
	{
		return null;
	}
	
	@Override
	protected boolean checkParentObject(Object parent)
	{
		return true;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
	
		// The attribute text is stored as it is read, mirroring the parentRef attribute that
		// PageLayoutSerializer writes.
		mBuilder.setParentRef(input.getAttributeValue("parentRef"));
	}
	
	@Override
	protected void initChildElementProcessors()
	{
		// The base processors are registered first, and the PageLayout-specific ones are added
		// after them.
		super.initChildElementProcessors();
	
		// PageSize uses the default deserializer for its class; among these processors only
		// Landscape overrides createDeserializer.
		registerChildElementProcessor(new ChildElementProcessor<PageSize>("PageSize", PageSize.class)
		{
			@Override
			public void processDeserializedChild(PageSize child) throws SerializationException
			{
				mBuilder.setLocalPageSize(child);
			}
		});
		
		// Landscape overrides createDeserializer to parse its text with BooleanConverter, matching
		// the BooleanConverter that PageLayoutSerializer uses to write it.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Landscape", Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setLocalLandscape(child);
			}
			
			@Override
			public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<Boolean>(new BooleanConverter());
			}
		});
		
		// PaperSource and OutputTray are read as plain strings, each set on the builder as a local
		// value.
		registerChildElementProcessor(new ChildElementProcessor<String>("PaperSource", String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setLocalPaperSource(child);
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<String>("OutputTray", String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setLocalOutputTray(child);
			}
		});
		
		// RendererMetadata is only a wrapper. Its inner processor takes each Key child and adds it
		// to the builder one at a time.
		registerChildElementProcessor(new WrapperChildElementProcessor("RendererMetadata")
		{
			@Override
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(new ChildElementProcessor<Key>("Key", Key.class)
				{
					@Override
					public void processDeserializedChild(Key child) throws SerializationException
					{
						mBuilder.addLocalRendererMetadataKey(child);
					}
				});
			}
		});
		
		// RegionOrder likewise wraps RegionRef strings, and each one is passed to addRegionRef as
		// it is read.
		registerChildElementProcessor(new WrapperChildElementProcessor("RegionOrder")
		{
			@Override
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class)
				{
					@Override
					public void processDeserializedChild(String child) throws SerializationException
					{
						mBuilder.addRegionRef(child);
					}
				});
			}
		});
		
		// Region elements have no wrapper and appear directly under PageLayout, matching the
		// serializer's serializeChildrenIterable call for regions.
		registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class)
		{
			@Override
			public void processDeserializedChild(Region child) throws SerializationException
			{
				mBuilder.addLocalRegion(child);
			}
		});
	}

	@Override
	protected PageLayout.Builder createBuilder(Object parent)
	{
		// Each call starts a new builder. The parent becomes its context and may be any object,
		// since checkParentObject accepts all parents.
		PageLayout.Builder result = PageLayout.builder();
		
		result.setContext(parent);
		
		return result;
	}
}
