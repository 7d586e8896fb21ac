/*
 * Defines a variant of a NoteStyle that carries only the note group: numbering format, pattern,
 * separator, tab, first-line indent and indent. A Builder, always created with its parent
 * NoteStyle, fills an empty variant by writing each value under a NoteProperties key, and the
 * getters read the same keys back through getProperty. Builders are obtained through the static
 * builder method or the shared FACTORY.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NoteProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NotePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

/**
 * Implements NotePropertyGroup but not CommonPropertyGroup, so unlike NoteStyle a variant has no
 * setter or getter for additional CSS classes.
 */
public class NoteStyleVariant extends AbstractStyleVariant<Note, NoteStyle>
      implements NotePropertyGroup {
   
   public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<NoteStyleVariant, Builder, Note, NoteStyle> {
      
      @Override
      public Builder builder(NoteStyle parent) {
         return new Builder(parent);
      }
   }
   
   /**
    * Each setter returns this for chaining and writes to the instance under construction under the
    * same key its matching getter reads.
    */
   public static class Builder extends AbstractStyleVariant.Builder<NoteStyleVariant, Builder, Note, NoteStyle> {
      
      /**
       * Package-private, so code outside this package must use builder(parent) or FACTORY.
       */
      Builder(NoteStyle parent) {
         super(parent);
      }
      
      @Override
      protected NoteStyleVariant createInstance() {
         return new NoteStyleVariant();
      }
      
      public Builder setNumberingFormat(NumberingFormat value) {
         getBuiltInstance().setProperty(NoteProperties.NUMBERING_FORMAT, value);
         return this;
      }
      
      public Builder setNumberingPattern(NumberingPattern value) {
         getBuiltInstance().setProperty(NoteProperties.NUMBERING_PATTERN, value);
         return this;
      }
      
      public Builder setSeparator(SeparatorType value) {
         getBuiltInstance().setProperty(NoteProperties.SEPARATOR, value);
         return this;
      }
      
      public Builder setTab(Tab value) {
         getBuiltInstance().setProperty(NoteProperties.TAB, value);
         return this;
      }
      
      public Builder setFirstLineIndent(UnitValue value) {
         getBuiltInstance().setProperty(NoteProperties.FIRST_LINE_INDENT, value);
         return this;
      }
      
      public Builder setIndent(UnitValue value) {
         getBuiltInstance().setProperty(NoteProperties.INDENT, value);
         return this;
      }
   }
   
   /**
    * These getters use the same six NoteProperties keys as NoteStyle, which keeps the property
    * names the same on a style and on its variants.
    */
   @Override
   public NumberingFormat getNumberingFormat() {
      return getProperty(NoteProperties.NUMBERING_FORMAT);
   }
   
   @Override
   public NumberingPattern getNumberingPattern() {
      return getProperty(NoteProperties.NUMBERING_PATTERN);
   }
   
   @Override
   public SeparatorType getSeparator() {
      return getProperty(NoteProperties.SEPARATOR);
   }
   
   @Override
   public Tab getTab() {
      return getProperty(NoteProperties.TAB);
   }
   
   @Override
   public UnitValue getFirstLineIndent() {
      return getProperty(NoteProperties.FIRST_LINE_INDENT);
   }
   
   @Override
   public UnitValue getIndent() {
      return getProperty(NoteProperties.INDENT);
   }
   
   /**
    * Overridden at class level as well as in the Builder; both return an empty variant through the
    * private constructor.
    */
   @Override
   protected NoteStyleVariant createInstance() {
      return new NoteStyleVariant();
   }
   
   /**
    * Stateless factory shared by all callers; each call returns a new Builder tied to the parent
    * it is given.
    */
   public static final BuilderFactory FACTORY = new BuilderFactory();
   
   private NoteStyleVariant() {
   }
   
   /**
    * Gives the same result as FACTORY.builder(parent).
    */
   public static Builder builder(NoteStyle parent) {
      return new Builder(parent);
   }
   
}
