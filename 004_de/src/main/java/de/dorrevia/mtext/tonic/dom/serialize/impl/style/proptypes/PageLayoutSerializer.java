/*
 * Writes a PageLayout as a "PageLayout" element with parentRef as an attribute. Its children
 * follow in this order: the local page size, landscape flag, paper source and output tray, the
 * renderer metadata keys, an optional region order, and the regions. These element names and this
 * nesting are what PageLayoutDeserializer reads back, so a change here needs the same change
 * there.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PageLayoutSerializer extends AbstractSerializer<PageLayout>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<PageLayout>
	{
		@Override
		public PageLayoutSerializer createSerializer()
		{
			return new PageLayoutSerializer();
		}
	}

	public PageLayoutSerializer()
	{
		super("PageLayout");
	}
	
	@Override
	protected void serializeAttributes(PageLayout value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		serializeAttribute("parentRef", value.getParentRef(), output);
	}
	
	@Override
	protected void serializeElements(PageLayout value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
	
		serializeElement("PageSize", value.getLocalPageSize(), output, context);
		// Landscape is a Boolean written as an element through BooleanConverter. The deserializer
		// reads it back with a ConverterDeserializer built on the same converter type.
		serializeElement("Landscape", new BooleanConverter(), value.getLocalLandscape(), output, context);
		serializeElement("PaperSource", value.getLocalPaperSource(), output, context);
		serializeElement("OutputTray", value.getLocalOutputTray(), output, context);
		// Metadata keys go inside a RendererMetadata wrapper element, matching the wrapper
		// processor in the deserializer.
		serializeIterable("RendererMetadata", value.getLocalRendererMetadataKeys(), output, context);
		// A RegionOrder element is written only when hasRegionOrder is true.
		if (value.hasRegionOrder())
		{
			// Each entry becomes a RegionRef element inside RegionOrder, the shape that the
			// deserializer's RegionOrder wrapper processor expects.
			serializeList("RegionOrder", "RegionRef", null, value.getRegionOrder(), output, context);
		}
		// Regions are written last and without a wrapper, directly under PageLayout.
		serializeChildrenIterable(value.getLocalRegions(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
