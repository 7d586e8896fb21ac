/*
 * Rebuilds a UIModification from its serialized form, reading the same attribute and element names
 * that UIModificationSerializer writes. Attributes and child elements are first collected as named
 * props. Wrapper elements hold the repeated action, group and dialog modifications, whose items
 * are gathered with addProp. Two colour children are parsed with the alpha colour converter and
 * stored with setProp. createDeserializedObject then reads all seven props and passes them to the
 * UIModification constructor, and the nested Factory hands out a new deserializer per call.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;
import de.dorrevia.mtext.tonic.ui.common.UIModification;

public class UIModificationDeserializer extends AbstractPropDeserializer<UIModification>
{
   public UIModificationDeserializer()
   {
      // This matches the name UIModificationSerializer passes to its base class.
      super("UIModification");
   }

   @Override
   protected void deserializeAttributes(Input input, DeserializerContext deserializerContext) throws SerializationException
   {
      super.deserializeAttributes(input, deserializerContext);
      // branding-color is written through AlphaColorConverter, so deconvert turns the attribute
      // text back into a Color here.
      setProp("BrandingColor", new AlphaColorConverter().deconvert(input.getAttributeValue("branding-color")));
      // The foreground colour is written unconverted by the serializer, so it stays a raw String
      // and is not parsed.
      setProp("BrandingForegroundColor", input.getAttributeValue("branding-foreground-color"));
   }

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // The wrapper name matches the one serializeIterable writes, and each ActionModification
      // inside it goes through addProp under ActionModifications, which createDeserializedObject
      // reads back as an Iterable.
      registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("ActionModifications")
      {

         @Override
         protected void initChildElementProcessors()
         {
            registerChildElementProcessor(
                     new AbstractDeserializer.ChildElementProcessor<ActionModification>("ActionModification", ActionModification.class)
                     {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void processDeserializedChild(ActionModification deserialized) throws SerializationException
                        {
                           addProp("ActionModifications", deserialized);
                        }
                     });
         }

      });

      // The prop name GroupModifications differs from the item element name
      // PropertyGroupModification, and createDeserializedObject reads the prop name, so the two
      // must not be confused when renaming.
      registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("GroupModifications")
      {
         @Override
         protected void initChildElementProcessors()
         {
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<PropertyGroupModification>(
                     "PropertyGroupModification", PropertyGroupModification.class)
            {
               @SuppressWarnings("unchecked")
               @Override
               public void processDeserializedChild(PropertyGroupModification deserialized) throws SerializationException
               {
                  addProp("GroupModifications", deserialized);
               }
            });
         }
      });

      // Dialog modifications follow the same wrapper-and-item pattern under the
      // DialogModifications prop.
      registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("DialogModifications")
      {
         @Override
         protected void initChildElementProcessors()
         {
            registerChildElementProcessor(
                     new AbstractDeserializer.ChildElementProcessor<DialogModification>("DialogModification", DialogModification.class)
                     {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void processDeserializedChild(DialogModification deserialized) throws SerializationException
                        {
                           addProp("DialogModifications", deserialized);
                        }
                     });
         }
      });

      // These colour elements are written through AlphaColorConverter, so createDeserializer
      // replaces the default deserializer with a ConverterDeserializer using the same converter.
      registerChildElementProcessor(
               new AbstractDeserializer.ChildElementProcessor<Color>("InplaceFieldBackgroundColor", Color.class)
               {
                  @Override
                  public void processDeserializedChild(Color deserialized) throws SerializationException
                  {
                     setProp("InplaceFieldBackgroundColor", deserialized);
                  }

                  @Override
                  public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
                  {
                     return new ConverterDeserializer<Color>(new AlphaColorConverter());
                  }
               });
      
      // Same converter override for the in-place field text colour, stored under its own prop.
      registerChildElementProcessor(
               new AbstractDeserializer.ChildElementProcessor<Color>("InplaceFieldTextColor", Color.class)
               {
                  @Override
                  public void processDeserializedChild(Color deserialized) throws SerializationException
                  {
                     setProp("InplaceFieldTextColor", deserialized);
                  }

                  @Override
                  public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
                  {
                     return new ConverterDeserializer<Color>(new AlphaColorConverter());
                  }
               });   }

   @SuppressWarnings("unchecked")
   @Override
   protected UIModification createDeserializedObject()
   {
      // The casts follow what was stored above: Iterables for the three addProp lists, String for
      // the raw foreground colour and Color for the converted values. The argument order must
      // match the UIModification constructor.
      return new UIModification((Iterable<ActionModification>) getProp("ActionModifications"), //
               (Iterable<PropertyGroupModification>) getProp("GroupModifications"), //
               (Iterable<DialogModification>) getProp("DialogModifications"), //
               (Color) getProp("BrandingColor"), //
               (String) getProp("BrandingForegroundColor"), //
               (Color) getProp("InplaceFieldBackgroundColor"), //
               (Color) getProp("InplaceFieldTextColor"));
   }

   /**
    * Each createDeserializer call returns a new UIModificationDeserializer rather than a shared
    * instance.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<UIModification>
   {
      @Override
      public UIModificationDeserializer createDeserializer()
      {
         return new UIModificationDeserializer();
      }
   }

}
