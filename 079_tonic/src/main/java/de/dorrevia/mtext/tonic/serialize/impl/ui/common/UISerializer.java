/*
 * Writes a UI configuration object to an Output under the element name "UI". The base class's
 * attributes come first, then the version and the two branding colors. After the base class's
 * child elements come nested elements for editor areas, property pages, toolbars, context menu,
 * predefined colors, shortcuts, settings, contribution language and semantic text analysis.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.UI;

public class UISerializer extends AbstractSerializer<UI>
{
	/**
	 * Hands out a new UISerializer on every call, so callers never share a serializer instance.
	 */
	public static class Factory implements SerializerFactory<UI> 
	{
		@Override
		public UISerializer createSerializer(){return new UISerializer();}
	}

	public UISerializer()
	{
		super("UI");
	}

	@Override
	protected void serializeAttributes(UI value, Output output, SerializerContext context) throws SerializationException 
	{
		// Calling super first keeps the inherited attributes ahead of the UI-specific ones in the
		// written output.
		super.serializeAttributes(value, output, context);

		serializeAttribute("version", new IntegerConverter(), value.getVersion(), output);
		serializeAttribute("branding-color", new AlphaColorConverter(), value.getBrandingColor(), output);
		// Unlike the branding color above, the foreground color goes through the
		// serializeAttribute overload that takes no explicit converter.
		serializeAttribute("branding-foreground-color", value.getBrandingForegroundColor(), output);
	}

	@Override
	protected void serializeElements(UI value, Output output, SerializerContext context) throws SerializationException 
	{
		super.serializeElements(value, output, context);
		
		// Child elements are written in exactly this order after the inherited ones, so reordering
		// these calls reorders the output.
		serializeElement("EditorAreas", value.getEditorAreas(), output, context);
		serializeElement("PropertyPages", value.getPropertyPages(), output, context);
		serializeElement("Toolbars", value.getToolbars(), output, context);
		serializeElement("ContextMenu", value.getContextMenu(), output, context);
		serializeElement("PredefinedColors", value.getPredefinedColors(), output, context);
		serializeElement("Shortcuts", value.getShortcuts(), output, context);
		serializeElement("Settings", value.getSettings(), output, context);
		
		// The contribution language is the only element here written through an explicit
		// converter.
		serializeElement("UIContributionLanguage", new ContributionLanguageConverter(), value.getContributionLanguage(), output, context);
		serializeElement("SemanticsTextAnalysis", value.getSemanticsAnalysisConfiguration(), output, context);	
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
