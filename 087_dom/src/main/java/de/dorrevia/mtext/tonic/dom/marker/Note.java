/*
 * Models a footnote or endnote as a DOM container whose styling is inherited from the footnote or
 * endnote container of its enclosing Section. The type starts as FOOTNOTE. The Builder can change
 * it while building, or setType can return an Operation whose setter writes the type and resets
 * child style properties, because the style parent depends on the type. Copies, undeletes and the
 * generic builder hook all go through Note.Builder, which adds the type to the state copied by
 * AbstractContainer.Builder. Visitors see each note as a start and end callback pair.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class Note
     extends AbstractContainer<Note, NoteStyle, AbstractContainer> implements ContainerChild<ContainerParent, ContainerChild>
{
   /**
    * Default for every new note; the Builder's setType skips null, so passing null there leaves
    * this value in place.
    */
   private NoteType mType = NoteType.FOOTNOTE;   
   
   /**
    * Property name reported by NoteTypePropertySetter, identifying this change within the
    * SetPropertyOperation.
    */
   private static final String NOTE_TYPE_PROPERTY = "Note.NoteType";
   
   protected Note(ContainerParent parent)
   {
      super(parent);
   }
   
   @Attribute
   public NoteType getType()
   {
      return mType;
   }
   
   /**
    * Sets the type for this note.
    */
   public Operation setType(NoteType newType)
   {
      // Does not touch mType here; the returned operation carries the current type, the new type
      // and the setter that writes it, so the change happens only when that operation is executed.
      return new AbstractElement.SetPropertyOperation<Note, NoteType>(
            new TreePosition(this), mType, newType, new NoteTypePropertySetter());
   }
   
   /**
    * Factory method to get a builder for note elements.
    */
   public static Builder builder(ContainerParent parent)
   {
      return new Builder(parent);
   }   
   
   /**
    * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement#getParentStyleElement()
    */
   @Override
   public AbstractElement getParentStyleElement()
   {
      // Styles inherit from the note container matching the type, so this is null when the note
      // has no enclosing Section.
      return getNoteContainer();
   }

   /**
    * @see de.dorrevia.mtext.tonic.dom.AbstractContainer#getParentStyleContentElement()
    */
   @Override
   public AbstractContainer getParentStyleContentElement()
   {
      return getNoteContainer();
   }

   /**
    * Picks the section's footnote container for FOOTNOTE and its endnote container for ENDNOTE
    * through the OrDefault getters of Section; returns null if getSection finds no Section
    * ancestor.
    */
   public AbstractContainer getNoteContainer()
   {
      Section section = getSection();
      AbstractContainer result = null;
      if (section != null)
      {
         switch (getType())
         {
            case FOOTNOTE:
               result = section.getFootnoteContainerOrDefault();
               break;
            case ENDNOTE:
               result  = section.getEndnoteContainerOrDefault();
         }
      }
      return result;
   }
   
   public Section getSection()
   {
      // Walks upward starting at the parent, not at this note, and returns the nearest Section;
      // null once the root is passed without finding one.
      for (Element parent = getParent(); parent != null; parent = parent.getParent())
      {
         if (parent instanceof Section)
         {
            return (Section) parent;
         }
      }
      return null;
   }
   
   @Override
   public Builder getBuilder(ContainerParent parent)
   {
      return builder(parent);
   }
   
   public static class Builder extends AbstractContainer.Builder<Note,Note.Builder>
   {
      protected Builder(ContainerParent parent)
      {
         super(parent);
      }

      /**
       * @see de.dorrevia.mtext.tonic.dom.AbstractContainer.Builder#setElement(de.dorrevia.mtext.tonic.dom.AbstractContainer)
       */
      @Override
      public Builder setElement(Note element)
      {
         // Besides the state set by the base builder, reuses the element's own id so the built
         // note keeps it.
         return super.setElement(element).setId(element.mId);
      }

      
      public Builder setType(NoteType type)
      {
         // A null type is ignored, leaving whatever type the built instance already has, FOOTNOTE
         // for a fresh one.
         if (type != null)
         {
            getBuiltInstance().mType = type;
         }
         return this;
      }
      
      /**
       * @see de.dorrevia.mtext.tonic.dom.AbstractContainer.Builder#copyFrom(de.dorrevia.mtext.tonic.dom.AbstractContainer)
       */
      @Override
      public Builder copyFrom(Note instanceToCopy)
      {
         // Base state first, then the type, which AbstractContainer.Builder does not copy.
         super.copyFrom(instanceToCopy);
         setType(instanceToCopy.getType());
         return this;
      }
      
      /**
       * @see de.dorrevia.mtext.tonic.dom.AbstractContainer.Builder#createInstance()
       */
      @Override
      protected Note createInstance()
      {
         // mParent is the parent given to the Builder constructor, which is null when UndeleteImpl
         // creates the builder.
         return new Note(mParent);
      }
   }

   /**
    * Writes the type for SetPropertyOperation. Resetting the child style properties after the
    * write matters because getNoteContainer, and with it the style parent, switches between the
    * footnote and endnote container with the type.
    */
   private static class NoteTypePropertySetter implements AbstractElement.PropertySetter<Note, NoteType>
   {
      /**
       * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement.PropertySetter#setProperty(de.dorrevia.mtext.tonic.dom.element.AbstractElement, java.lang.Object)
       */
      @Override
      public void setProperty(Note element, NoteType value)
      {
         element.mType = value;
         element.resetChildElementStyleProperties();
      }

      /**
       * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement.PropertySetter#getPropertyName()
       */
      @Override
      public String getPropertyName()
      {
         return NOTE_TYPE_PROPERTY; 
      }
   }
   
   @Override
   public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
         throws DOMVisitorException
   {
      // Dispatch pairs visitNoteStart here with visitNoteEnd in doEndVisit, which also receives
      // the result produced so far.
      return visitor.visitNoteStart(this, userData);
   }

   @Override
   public DOMVisitorResult doEndVisit(DOMVisitor visitor,
         DOMVisitorResult currentResult) throws DOMVisitorException
   {
      return visitor.visitNoteEnd(this, currentResult);
   }

   @Override
   public Undelete<Note> createUndelete()
   {
      // Records the note together with its current parent for the base undelete implementation.
      return new UndeleteImpl(this, getParent()); 
   }

   @Override
   public Class<NoteStyle> getStyleType()
   {
      return NoteStyle.class;
   }
   
   @Override
   protected NoteStyle createEmptyStyle()
   {
      // Builds an empty NoteStyle bound to this note.
      return NoteStyle.builder().setElement(this).build();
   }
   
   private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Note, Note.Builder>
   {
      protected UndeleteImpl(Note element, ContainerParent parent)
      {
         super(element, parent);
      }

      @Override
      protected Note.Builder createBuilder()
      {
         // Parentless builder; initializeBuilder then fills it from the deleted note.
         return Note.builder(null);
      }

      @Override
      protected void initializeBuilder(Note element, Note.Builder builder)
      {
         // Base state first, then the type, so a restored ENDNOTE is not left at the builder's
         // FOOTNOTE default.
         super.initializeBuilder(element, builder);
         builder.setType(element.getType());
      }
   }
   
   @Override
   protected Note.Builder createCopyBuilder(ContainerParent parent)
   {
      // Copies are built under the given parent through the same Builder used by builder and
      // getBuilder.
      return Note.builder(parent);
   }
}
