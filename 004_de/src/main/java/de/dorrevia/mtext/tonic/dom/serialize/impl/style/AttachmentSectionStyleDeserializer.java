/*
 * Reads an AttachmentSectionStyle element into its builder. initChildElementProcessors maps each
 * child element name to one builder call. Variants arrive inside a "Variants" wrapper and are
 * added one at a time. Booleans, strings, page layouts, the responsive layout reference and the
 * region use the deserializer resolved for their class. Values with a text syntax (page number
 * start, page side, duplex mode, width, height, stretch and both alignments) get a
 * ConverterDeserializer built on the matching converter. The builder is created without casting
 * the parent, which is only stored as context, so any parent is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageNumberStartConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AttachmentSectionStyleDeserializer
      extends AbstractStyleDeserializer<AttachmentSectionStyle, AttachmentSectionStyle.Builder>
{
   /**
    * Each call returns a new deserializer, so every read gets its own mBuilder.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<AttachmentSectionStyle>
   {
      public AttachmentSectionStyleDeserializer createDeserializer()
      {
         return new AttachmentSectionStyleDeserializer();
      }
   }

   /** Create a new deserializer instance */
   public AttachmentSectionStyleDeserializer()
   {
      super("AttachmentSectionStyle");
   }

   @Override
   protected void initChildElementProcessors()
   {
      // Processors from AbstractStyleDeserializer are registered before the attachment-specific
      // ones below.
      super.initChildElementProcessors();
      // "Variants" is only a wrapper element, and it carries its own processor table. This
      // deserializer registers the variant element name only inside that wrapper.
      registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants")
      {
         @Override
         protected void initChildElementProcessors()
         {
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AttachmentSectionStyleVariant>
                  (
                        "AttachmentSectionStyleVariant", AttachmentSectionStyleVariant.class)
            {
               public void processDeserializedChild(AttachmentSectionStyleVariant child)
                     throws SerializationException
               {
                  // addVariant is called once for each AttachmentSectionStyleVariant element found
                  // inside the wrapper.
                  mBuilder.addVariant(child);
               }
            });
         }
      });
      // The CSS class text is taken as a single string and handed to the builder as read.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class)
            {
               public void processDeserializedChild(String child) throws SerializationException
               {
                  mBuilder.setAdditionalCssClasses(child);
               }
            });
      // PageLayouts has no createDeserializer override, so its value comes from the deserializer
      // the base resolves for that class.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<PageLayouts>("PageLayouts", PageLayouts.class)
            {
               public void processDeserializedChild(PageLayouts child) throws SerializationException
               {
                  mBuilder.setPageLayouts(child);
               }
            });
      // Declared as Integer, but the overridden createDeserializer parses the text with
      // PageNumberStartConverter instead of the default deserializer for Integer.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<Integer>("PageNumberStart", Integer.class)
            {
               public void processDeserializedChild(Integer child) throws SerializationException
               {
                  mBuilder.setPageNumberStart(child);
               }

               @Override
               public Deserializer<Integer> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  // A new converter and wrapper are built on each call.
                  return new ConverterDeserializer<Integer>(new PageNumberStartConverter());
               }
            });
      // PageSide follows the same pattern, with the element text parsed by PageSideConverter.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<PageSide>("PageSide", PageSide.class)
            {
               public void processDeserializedChild(PageSide child) throws SerializationException
               {
                  mBuilder.setPageSide(child);
               }

               @Override
               public Deserializer<PageSide> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<PageSide>(new PageSideConverter());
               }
            });
      // DuplexMode is parsed by DuplexModeConverter in the same way.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<DuplexMode>("DuplexMode", DuplexMode.class)
            {
               public void processDeserializedChild(DuplexMode child) throws SerializationException
               {
                  mBuilder.setDuplexMode(child);
               }

               @Override
               public Deserializer<DuplexMode> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<DuplexMode>(new DuplexModeConverter());
               }
            });
      // A Boolean with no converter override, so it is read by the default deserializer for
      // Boolean. The same applies to FillContainerWidth, FillContainerHeight and OriginalPageSizes
      // below.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<Boolean>("EnforceLastBackPage", Boolean.class)
            {
               public void processDeserializedChild(Boolean child) throws SerializationException
               {
                  mBuilder.setEnforceLastBackPage(child);
               }
            });
      // No createDeserializer override here either, so ResponsiveLayoutRef is read as an object of
      // its class rather than through a converter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ResponsiveLayoutRef>(
            "ResponsiveLayoutRef", ResponsiveLayoutRef.class)
      {
         public void processDeserializedChild(ResponsiveLayoutRef child) throws SerializationException
         {
            mBuilder.setResponsiveLayoutRef(child);
         }
      });
      // Width and Height both parse through a fresh UnitValueConverter. They differ only in
      // element name and setter.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<UnitValue>("Width", UnitValue.class)
            {
               public void processDeserializedChild(UnitValue child) throws SerializationException
               {
                  mBuilder.setWidth(child);
               }

               @Override
               public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
               }
            });
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<UnitValue>("Height", UnitValue.class)
            {
               public void processDeserializedChild(UnitValue child) throws SerializationException
               {
                  mBuilder.setHeight(child);
               }

               @Override
               public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
               }
            });
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
            {
               public void processDeserializedChild(Boolean child) throws SerializationException
               {
                  mBuilder.setFillContainerWidth(child);
               }
            });
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
            {
               public void processDeserializedChild(Boolean child) throws SerializationException
               {
                  mBuilder.setFillContainerHeight(child);
               }
            });
      // Stretch is parsed from text by StretchConverter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>("Stretch", Stretch.class)
      {
         public void processDeserializedChild(Stretch child) throws SerializationException
         {
            mBuilder.setStretch(child);
         }

         @Override
         public Deserializer<Stretch> createDeserializer(DeserializerContext context)
               throws SerializationException
         {
            return new ConverterDeserializer<Stretch>(new StretchConverter());
         }
      });
      // VerticalAlignment and HorizontalAlignment share type and converter and differ only in
      // element name and setter, so swapping the names would swap the two alignments.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalAlignment",
                  AlignmentInParent.class)
            {
               public void processDeserializedChild(AlignmentInParent child) throws SerializationException
               {
                  mBuilder.setVerticalAlignment(child);
               }

               @Override
               public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
               }
            });
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalAlignment",
                  AlignmentInParent.class)
            {
               public void processDeserializedChild(AlignmentInParent child) throws SerializationException
               {
                  mBuilder.setHorizontalAlignment(child);
               }

               @Override
               public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                     throws SerializationException
               {
                  return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
               }
            });
      // RegionRef carries a string, while Region below carries a full Region object. The two are
      // registered independently, and this code does not make them exclusive of each other.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<String>("RegionRef", String.class)
            {
               public void processDeserializedChild(String child) throws SerializationException
               {
                  mBuilder.setRegionRef(child);
               }
            });
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Region>("Region", Region.class)
      {
         public void processDeserializedChild(Region child) throws SerializationException
         {
            mBuilder.setRegion(child);
         }
      });
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<Boolean>("OriginalPageSizes", Boolean.class)
            {
               public void processDeserializedChild(Boolean child) throws SerializationException
               {
                  mBuilder.setOriginalPageSizes(child);
               }
            });
      // Registered without overriding processDeserializedChild or createDeserializer, so no code
      // in this class passes the deserialized StaticContainerStyle to mBuilder.
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<StaticContainerStyle>("StaticContainerStyle",
                  StaticContainerStyle.class));
   }

   protected AttachmentSectionStyle.Builder createBuilder(Object parent)
   {
      // The parent is not cast. It is kept through setContext, which is why this class needs no
      // parent type.
      AttachmentSectionStyle.Builder result = AttachmentSectionStyle.builder();
      result.setContext(parent);
      return result;
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // Returning null declares no required parent type. This pairs with checkParentObject
      // accepting every parent.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
