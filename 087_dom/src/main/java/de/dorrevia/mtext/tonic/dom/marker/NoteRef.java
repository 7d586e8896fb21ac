/*
 * Represents an inline reference to a note inside a span. It stores the referenced note's id, an
 * optional hyperlink flag and the text last pushed in through updateValue, which is what it
 * resolves to and measures. Builder.initialize gives each instance that lacks one an id from
 * ElementIdGenerator, kept separate from the note id. The note id and the hyperlink flag are
 * changed through Operations built by setSpanItemProperty with a property setter, while
 * updateValue writes the displayed text directly. Builder copies carry the note id and hyperlink
 * flag; undelete also restores the displayed text.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementIdGenerator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class NoteRef extends AbstractSpanItem implements Undeletable<NoteRef>
{
   private String mId;
   /**
    * Text shown for the reference; it starts empty, only updateValue changes it, and both
    * resolveText and length read it.
    */
   private String mUpdateValue = "";
   
   /**
    * Tri-state: null means not set and reads as false in isProduceHyperlink, while
    * getProduceHyperlink exposes the raw value as a serialized attribute.
    */
   private Boolean mProduceHyperlink;
   
   /**
    * Transient, so Java serialization leaves it out; it is assigned in Builder.initialize.
    */
   private transient Long mGeneratedId;
   
   private static final String ID_PROPERTY = "NoteRef.Id";
   
   
   private NoteRef()
   {
      
   }
   
   public String getId()
   {
      return mId;
   }
   

   /**
    * Convenience getter for easy access if a hyperlink should be added to this NoteRef
    * @return true, if this NoteRef should produce a hyperlink
    */
   public boolean isProduceHyperlink()
   {
      return mProduceHyperlink == null ? false : mProduceHyperlink;
   }
   
   @Attribute
   public Boolean getProduceHyperlink()
   {
      return mProduceHyperlink;
   }

   /**
    * Length of the current value, at least 1.
    */
   @Override
   public int length(AbstractPartInstance instance, Language language)
   {
      // An empty text still counts as one position: "" gives 1, "12" gives 2.
      int length = mUpdateValue.length();
      return length < 1 ? 1 : length;
   }


   @Override
   public String resolveText(AbstractPartInstance instance, Language language)
   {
      return mUpdateValue;
   }


   public Long getGeneratedId()
   {
      return mGeneratedId;
   }


   public static Builder builder(SpanItemParent parent)
   {
      return new Builder(parent);
   }
   
   /**
    * @see de.dorrevia.mtext.tonic.dom.AbstractSpanItem#getBulder(de.dorrevia.mtext.tonic.dom.SpanItemParent)
    */
   @Override
   public Builder getBulder(SpanItemParent parent)
   {
      return builder(parent);
   }
   
   public static class Builder extends Span.SpanItemBuilder<NoteRef, Builder>
   {
      protected Builder(SpanItemParent parent)
      {
         super(parent);
      }
      
      public Builder setId(String item)
      {
         getBuiltInstance().mId = item;
         return this;
      }

      @Override
      protected NoteRef createInstance()
      {
         return new NoteRef();
      }
      
      public Builder setProduceHyperlink(Boolean value)
      {
         getBuiltInstance().mProduceHyperlink = value;
         return this;
      }

      /** 
       * Assigns a generated identifier, separate from the note id, if none is set yet.
       */
      @Override
      protected void initialize(NoteRef builtInstance)
      {
         super.initialize(builtInstance);
         // Only a missing id is filled, so running initialize again on the same instance keeps its
         // first generated id.
         if (builtInstance.getGeneratedId() == null)
         {
            builtInstance.mGeneratedId = ElementIdGenerator.getInstance().getGeneratedId();
         }
      }
      
      @Override
      public Builder copyFrom(NoteRef instanceToCopy)
      {
         // Copies only the note id and the hyperlink flag; the displayed text is not copied, so a
         // copy resolves to an empty string until updateValue is called, and its generated id is
         // left to initialize.
         super.copyFrom(instanceToCopy);
         setId(instanceToCopy.mId);
         setProduceHyperlink(instanceToCopy.mProduceHyperlink);
         return this;
      }
   }
   
   @Override
   public String toString()
   {
      return "Note [" + mId + "]";
   }


   static class UndeleteImpl implements Undelete<NoteRef>
   {
      /**
       * Built with no parent. The note id, the hyperlink flag and the displayed text are recorded for the restored reference.
       */
      private Builder mBuilder = NoteRef.builder(null); 
      private String mUpdateValue;
      
      public UndeleteImpl(NoteRef noteRef)
      {
         initializeBuilder(noteRef);
      }

      private void initializeBuilder(NoteRef noteRef)
      {
         mBuilder.setId(noteRef.getId());
         mBuilder.setProduceHyperlink(noteRef.getProduceHyperlink());
         // The displayed text is kept apart from the builder, which has no setter for it, and is
         // applied again in create.
         mUpdateValue = noteRef.mUpdateValue;
      }

      /**
       * @see de.dorrevia.mtext.tonic.dom.Undelete#create(de.dorrevia.mtext.tonic.dom.element.Element)
       */
      @Override
      public NoteRef create(Element dom)
      {
         // Builds from the recorded builder, then restores the displayed text through updateValue.
         NoteRef result = mBuilder.build();
         result.updateValue(mUpdateValue);
         return result;
      }
   }

   /* (non-Javadoc)
    * @see de.dorrevia.mtext.tonic.dom.Undeletable#createUndelete()
    */
   @Override
   public Undelete<NoteRef> createUndelete()
   {
      return new UndeleteImpl(this);
   }
   
   /**
    * Sets the id of the footnote to a new id.
    */
   public Operation setNoteId(String newId, Span parent)
   {
      // NoteRefPropertySetter writes mId, so this operation changes the note id, with ID_PROPERTY
      // naming the change.
      return setSpanItemProperty(parent, mId, newId, new NoteRefPropertySetter<NoteRef, String>(ID_PROPERTY));
   }
   
   public Operation setProduceHyperlink(Boolean value, Span parent)
   {
      // The anonymous setter writes the raw value, so a null passed here is stored and later reads
      // as false in isProduceHyperlink.
      return setSpanItemProperty(parent, mProduceHyperlink, value, new AbstractElement.PropertySetter<NoteRef, Boolean>()
      {
         @Override
         public void setProperty(NoteRef element, Boolean prop)
         {
            element.mProduceHyperlink = prop;
         }

         @Override
         public String getPropertyName()
         {
            return "NoteRef.ProduceHyperlink";
         }});
   }
   
   /**
    * Generic over element and value type to fit PropertySetter, yet it only ever writes
    * NoteRef.mId, casting the element to NoteRef.
    */
   private class NoteRefPropertySetter<T, V> implements AbstractElement.PropertySetter<T, V>
   {
      private final String propName;

      public NoteRefPropertySetter(String propertyName)
      {
         this.propName = propertyName;
      }

      @SuppressWarnings("unchecked")
      /**
       * This is runtime safe
       * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement.PropertySetter#setProperty(de.dorrevia.mtext.tonic.dom.element.AbstractElement, java.lang.Object)
       */
      @Override
      public void setProperty(T element, V value)
      {
         // A value that is neither a String nor null is ignored and the id stays unchanged.
         if (value instanceof String || value == null)
         {
            ((NoteRef) element).mId = (String) value;
         }
      }

      /**
       * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement.PropertySetter#getPropertyName()
       */
      @Override
      public String getPropertyName()
      {
         return propName;
      }
   }
   
   @Override
   public SpanItem cloneSpanItem(Span parent)
   {
      // Clone built through copyFrom under the new span, so it shares the note id and hyperlink
      // flag but not the displayed text.
      return new Builder(parent).copyFrom(this).build();
   }   
   
   public void updateValue(String value)
   {
      // Written directly rather than through an Operation; length and resolveText reflect the new
      // text at once.
      mUpdateValue = value;
   }
}
