/*
 * Writes a UIModification in the UI namespace, with the branding colours as attributes. It then
 * writes the action, group and dialog modification lists as wrapped collections and the two
 * in-place field colours as child elements. The names used here are the ones
 * UIModificationDeserializer reads back, and every colour value passes through AlphaColorConverter
 * on both sides.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.UIModification;

public class UIModificationSerializer extends AbstractSerializer<UIModification>
{
   public UIModificationSerializer()
   {
      super("UIModification");
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:ui";
   }

   @Override
   protected void serializeAttributes(UIModification value, Output output, SerializerContext serializerContext) throws SerializationException
   {
      super.serializeAttributes(value, output, serializerContext);

      // Only branding-color goes through a converter; branding-foreground-color is a String and is
      // written as it is.
      serializeAttribute("branding-color", new AlphaColorConverter(), value.getBrandingColor(), output);
      serializeAttribute("branding-foreground-color", value.getBrandingForegroundColor(), output);
   }

   @Override
   protected void serializeElements(UIModification value, Output output, SerializerContext serializerContext) throws SerializationException
   {
      super.serializeElements(value, output, serializerContext);

      // The wrapper names written here are the ones the deserializer registers its
      // WrapperChildElementProcessors for.
      serializeIterable("ActionModifications", value.getActionModifications(), output, serializerContext);
      serializeIterable("GroupModifications", value.getGroupModifications(), output, serializerContext);
      serializeIterable("DialogModifications", value.getDialogModifications(), output, serializerContext);
      // Unlike the branding colour, these colours are written as child elements rather than
      // attributes, which is why the deserializer reads them with child processors.
      serializeElement("InplaceFieldBackgroundColor", new AlphaColorConverter(), value.getInplaceFieldBackgroundColor(), output, serializerContext);
      serializeElement("InplaceFieldTextColor", new AlphaColorConverter(), value.getInplaceFieldTextColor(), output, serializerContext);
   }

   /**
    * Returns a new UIModificationSerializer on each createSerializer call.
    */
   public static class Factory implements AbstractSerializer.SerializerFactory<UIModification>
   {
      @Override
      public UIModificationSerializer createSerializer()
      {
         return new UIModificationSerializer();
      }
   }
}
