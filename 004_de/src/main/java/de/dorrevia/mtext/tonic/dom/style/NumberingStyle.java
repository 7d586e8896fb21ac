/*
 * Defines the style for Numbering elements, carrying extra CSS classes and a Levels value. A
 * Builder fills an empty NumberingStyle under CommonProperties and NumberingProperties keys, and
 * the getters read the same keys back through getProperty. Support for property groups is decided
 * by name against a fixed string set. Instances come only from builder() or FACTORY.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

import java.util.HashSet;
import java.util.Set;

/**
 * Each interface getter is backed by exactly one key, so adding a group means adding its setters,
 * its getters and its name in PROPERTY_GROUPS together.
 */
public class NumberingStyle extends AbstractStyle<Numbering> implements CommonPropertyGroup, NumberingPropertyGroup {
   
   public static class BuilderFactory extends AbstractStyle.BuilderFactory<NumberingStyle, Builder, Numbering> {
      
      @Override
      public Builder builder() {
         return new Builder();
      }
   }
   
   public static class Builder extends AbstractStyle.Builder<NumberingStyle, Builder, Numbering> {
      
      @Override
      protected NumberingStyle createInstance() {
         return new NumberingStyle();
      }
      
      public Builder setAdditionalCssClasses(String value) {
         getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
         return this;
      }
      
      /**
       * All numbering levels are held as one Levels value under a single key, so a call here
       * replaces the whole set rather than a single level.
       */
      public Builder setLevels(Levels value) {
         getBuiltInstance().setProperty(NumberingProperties.LEVELS, value);
         return this;
      }
   }
   
   /**
    * Filled once in the static block with the simple names of the two implemented group
    * interfaces; any other name is reported as unsupported.
    */
   private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
   
   static {
      PROPERTY_GROUPS.add("CommonPropertyGroup");
      PROPERTY_GROUPS.add("NumberingPropertyGroup");
   }
   
   public static boolean supportsPropertyGroup(String groupName) {
      return PROPERTY_GROUPS.contains(groupName);
   }
   
   @Override
   public boolean isPropertyGroupSupported(String groupName) {
      return PROPERTY_GROUPS.contains(groupName);
   }
   
   @Override
   public <T extends ContentElement> boolean isFor(T contentElement) {
      // Uses instanceof, so subclasses of Numbering also match, and null gives false.
      return contentElement instanceof Numbering;
   }
   
   @Override
   public Iterable<Style<?>> getChildElementsStyles() {
      return super.getChildElementsStyles();
   }
   
   /**
    * Narrows the variant type to NumberingStyleVariant and delegates to the base class.
    */
   @Override
   public Iterable<NumberingStyleVariant> getVariants() {
      return super.getVariants();
   }
   
   @Override
   public String getAdditionalCssClasses() {
      return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
   }
   
   @Override
   public Levels getLevels() {
      return getProperty(NumberingProperties.LEVELS);
   }
   
   @Override
   protected NumberingStyle createInstance() {
      return new NumberingStyle();
   }
   
   private NumberingStyle() {
   
   }
   
   public static Builder builder() {
      return new Builder();
   }
   
   public static final BuilderFactory FACTORY = new BuilderFactory();
   
}
