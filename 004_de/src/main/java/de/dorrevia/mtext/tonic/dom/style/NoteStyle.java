/*
 * Defines the style for Note elements, offering the common group (extra CSS classes) and the note
 * group (numbering format, pattern, separator, tab and indents). A Builder fills an empty
 * NoteStyle by writing each value under a CommonProperties or NoteProperties key, and the getters
 * read the same keys back through getProperty. Support for property groups is checked by name
 * against a fixed set of strings, and the answer is the same through the static method or the
 * instance method. Instances come only from the Builder, obtained through builder() or FACTORY.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NoteProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NotePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

import java.util.HashSet;
import java.util.Set;

/**
 * Each interface getter maps one-to-one onto a property key, so the group interfaces and the keys
 * below have to stay in step.
 */
public class NoteStyle extends AbstractStyle<Note> implements CommonPropertyGroup, NotePropertyGroup {
   
   public static class BuilderFactory extends AbstractStyle.BuilderFactory<NoteStyle, Builder, Note> {
      
      @Override
      public Builder builder() {
         return new Builder();
      }
   }
   
   /**
    * Setters chain by returning this, and each stores its value in the instance under the key its
    * matching getter reads.
    */
   public static class Builder extends AbstractStyle.Builder<NoteStyle, Builder, Note> {
      
      @Override
      protected NoteStyle createInstance() {
         return new NoteStyle();
      }
      
      public Builder setAdditionalCssClasses(String value) {
         getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
         return this;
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
    * Holds the simple names of the two group interfaces this class implements; it is filled once
    * in the static block and only read after that, so a group name not listed here is reported as
    * unsupported.
    */
   private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
   
   static {
      PROPERTY_GROUPS.add("CommonPropertyGroup");
      PROPERTY_GROUPS.add("NotePropertyGroup");
   }
   
   /**
    * Static counterpart of isPropertyGroupSupported, so support can be checked by name without
    * holding a NoteStyle instance.
    */
   public static boolean supportsPropertyGroup(String groupName) {
      return PROPERTY_GROUPS.contains(groupName);
   }
   
   @Override
   public boolean isPropertyGroupSupported(String groupName) {
      return PROPERTY_GROUPS.contains(groupName);
   }
   
   @Override
   public <T extends ContentElement> boolean isFor(T contentElement) {
      // Uses instanceof, so subclasses of Note match too, and a null element gives false.
      return contentElement instanceof Note;
   }
   
   /**
    * Only delegates to the base class; the override adds no behaviour.
    */
   @Override
   public Iterable<Style<?>> getChildElementsStyles() {
      return super.getChildElementsStyles();
   }
   
   /**
    * Narrows the element type to NoteStyleVariant and still delegates to the base class.
    */
   @Override
   public Iterable<NoteStyleVariant> getVariants() {
      return super.getVariants();
   }
   
   @Override
   public String getAdditionalCssClasses() {
      return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
   }
   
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
   
   @Override
   protected NoteStyle createInstance() {
      return new NoteStyle();
   }
   
   /**
    * Private, so a NoteStyle can only be created through the Builder or createInstance.
    */
   private NoteStyle() {
   
   }
   
   public static Builder builder() {
      return new Builder();
   }
   
   /**
    * Shared, stateless factory; each builder() call on it returns a fresh Builder.
    */
   public static final BuilderFactory FACTORY = new BuilderFactory();
   
}
