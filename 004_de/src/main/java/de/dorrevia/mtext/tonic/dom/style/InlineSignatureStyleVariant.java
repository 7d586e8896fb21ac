/*
 * Defines the style variant for inline signature elements, which always hangs off a parent
 * InlineSignatureStyle. A Builder creates an empty variant and each of its setters writes one
 * value into that instance under a constant key from BackgroundBorderProperties or
 * StretchProperties. The public getters read the values back through getProperty using the same
 * keys. The constructor is private, so instances come only from the nested Builder or from
 * createInstance. Callers reach a Builder through the static builder method or through the shared
 * FACTORY, and both pass the parent style in.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Implements both property group interfaces, and every interface getter is backed by the key of
 * the same name, so the variant exposes only the background/border and stretch groups.
 */
public class InlineSignatureStyleVariant extends AbstractStyleVariant<InlineSignature, InlineSignatureStyle>
      implements BackgroundBorderPropertyGroup, StretchPropertyGroup {
   
   /**
    * Lets generic code get a builder for a given parent style without naming this class; each call
    * returns a new Builder, so the factory itself holds no state.
    */
   public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<InlineSignatureStyleVariant, Builder, InlineSignature, InlineSignatureStyle> {
      
      @Override
      public Builder builder(InlineSignatureStyle parent) {
         return new Builder(parent);
      }
   }
   
   /**
    * Each setter returns this so calls can be chained, and stores its value in the instance under
    * construction; the key a setter uses must be the one its matching getter reads, or values set
    * here will not be seen there.
    */
   public static class Builder extends AbstractStyleVariant.Builder<InlineSignatureStyleVariant, Builder, InlineSignature, InlineSignatureStyle> {
      
      /**
       * Package-private, so code outside this package must go through builder(parent) or
       * FACTORY.builder(parent).
       */
      Builder(InlineSignatureStyle parent) {
         super(parent);
      }
      
      @Override
      protected InlineSignatureStyleVariant createInstance() {
         return new InlineSignatureStyleVariant();
      }
      
      /**
       * The setters from here through setBackgroundThroughSpacing all fill the background/border
       * group, each under its own BackgroundBorderProperties key.
       */
      public Builder setBackgroundColor(Color value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
         return this;
      }
      
      public Builder setMargin(Indents value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
         return this;
      }
      
      public Builder setPadding(Indents value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
         return this;
      }
      
      public Builder setBorder(Borders value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
         return this;
      }
      
      public Builder setSpaceBefore(Spacing value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
         return this;
      }
      
      public Builder setSpaceAfter(Spacing value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
         return this;
      }
      
      public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
         getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
         return this;
      }
      
      /**
       * The setters from here on fill the stretch group under StretchProperties keys; width and
       * height take a UnitValue.
       */
      public Builder setWidth(UnitValue value) {
         getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
         return this;
      }
      
      public Builder setHeight(UnitValue value) {
         getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
         return this;
      }
      
      /**
       * Takes the Boolean wrapper rather than boolean, so null can be passed through to
       * setProperty as well as true or false.
       */
      public Builder setFillContainerWidth(Boolean value) {
         getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
         return this;
      }
      
      public Builder setFillContainerHeight(Boolean value) {
         getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
         return this;
      }
      
      public Builder setStretch(Stretch value) {
         getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
         return this;
      }
      
      public Builder setVerticalAlignment(AlignmentInParent value) {
         getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
         return this;
      }
      
      public Builder setHorizontalAlignment(AlignmentInParent value) {
         getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
         return this;
      }
   }
   
   /**
    * Each getter asks getProperty for a single key, and the key's type fixes what is returned, for
    * example Color for BACKGROUND_COLOR.
    */
   @Override
   public Color getBackgroundColor() {
      return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
   }
   
   @Override
   public Indents getMargin() {
      return getProperty(BackgroundBorderProperties.MARGIN);
   }
   
   @Override
   public Indents getPadding() {
      return getProperty(BackgroundBorderProperties.PADDING);
   }
   
   @Override
   public Borders getBorder() {
      return getProperty(BackgroundBorderProperties.BORDER);
   }
   
   @Override
   public Spacing getSpaceBefore() {
      return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
   }
   
   @Override
   public Spacing getSpaceAfter() {
      return getProperty(BackgroundBorderProperties.SPACE_AFTER);
   }
   
   @Override
   public BackgroundThroughSpacing getBackgroundThroughSpacing() {
      return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
   }
   
   @Override
   public UnitValue getWidth() {
      return getProperty(StretchProperties.WIDTH);
   }
   
   @Override
   public UnitValue getHeight() {
      return getProperty(StretchProperties.HEIGHT);
   }
   
   @Override
   public Boolean getFillContainerWidth() {
      return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
   }
   
   @Override
   public Boolean getFillContainerHeight() {
      return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
   }
   
   @Override
   public Stretch getStretch() {
      return getProperty(StretchProperties.STRETCH);
   }
   
   @Override
   public AlignmentInParent getVerticalAlignment() {
      return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
   }
   
   @Override
   public AlignmentInParent getHorizontalAlignment() {
      return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
   }
   
   /**
    * This is separate from the Builder's createInstance and is also overridden at class level;
    * both produce an empty variant through the private constructor.
    */
   @Override
   protected InlineSignatureStyleVariant createInstance() {
      return new InlineSignatureStyleVariant();
   }
   
   /**
    * Shared factory instance; it keeps no fields, so one copy can be used everywhere.
    */
   public static final BuilderFactory FACTORY = new BuilderFactory();
   
   private InlineSignatureStyleVariant() {
   }
   
   /**
    * Has the same effect as FACTORY.builder(parent) and returns a fresh Builder on each call.
    */
   public static Builder builder(InlineSignatureStyle parent) {
      return new Builder(parent);
   }
   
}
