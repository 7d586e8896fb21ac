/*
 * Writes the root UI object in the UI namespace, starting with the version and the branding
 * attributes. It then writes its configuration sections as child elements in a fixed order. The
 * contribution language is the only section passed with an explicit converter,
 * ContributionLanguageConverter; the other sections are passed without one.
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
   public UISerializer()
   {
      super("UI");
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:ui";
   }

   @Override
   protected void serializeAttributes(UI value, Output output, SerializerContext serializerContext) throws SerializationException
   {
      super.serializeAttributes(value, output, serializerContext);

      // The version is wrapped with Integer.valueOf so it can be handed to IntegerConverter for
      // the attribute text.
      serializeAttribute("version", new IntegerConverter(), Integer.valueOf(value.getVersion()), output);
      // The branding attributes use the same names and conversion as UIModificationSerializer:
      // only branding-color goes through AlphaColorConverter.
      serializeAttribute("branding-color", new AlphaColorConverter(), value.getBrandingColor(), output);
      serializeAttribute("branding-foreground-color", value.getBrandingForegroundColor(), output);
   }

   @Override
   protected void serializeElements(UI value, Output output, SerializerContext serializerContext) throws SerializationException
   {
      super.serializeElements(value, output, serializerContext);

      // The sections are written in the order of these calls, so reordering them changes the order
      // of children in the output.
      serializeElement("EditorAreas", value.getEditorAreas(), output, serializerContext);
      serializeElement("PropertyPages", value.getPropertyPages(), output, serializerContext);
      serializeElement("Toolbars", value.getToolbars(), output, serializerContext);
      serializeElement("ContextMenu", value.getContextMenu(), output, serializerContext);
      serializeElement("PredefinedColors", value.getPredefinedColors(), output, serializerContext);
      serializeElement("Shortcuts", value.getShortcuts(), output, serializerContext);
      serializeElement("Settings", value.getSettings(), output, serializerContext);
      // The contribution language goes through ContributionLanguageConverter instead of being
      // passed as a plain value.
      serializeElement("UIContributionLanguage", new ContributionLanguageConverter(), value.getContributionLanguage(), output, serializerContext);
      serializeElement("SemanticsTextAnalysis", value.getSemanticsAnalysisConfiguration(), output, serializerContext);
   }

   public static class Factory implements AbstractSerializer.SerializerFactory<UI>
   {
      @Override
      public UISerializer createSerializer()
      {
         return new UISerializer();
      }
   }
}
