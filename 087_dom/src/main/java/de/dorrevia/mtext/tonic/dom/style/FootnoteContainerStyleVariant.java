/*
 * Defines the style variant for a footnote container: a typed view over a generic property store
 * inherited from AbstractStyleVariant. Each getter reads one value from that store by a key
 * constant taken from one of seven property groups: background/border, content flow, columns,
 * accessibility, overflow, vertical alignment and horizontal position. The nested Builder writes
 * the same keys through setProperty on the instance it is building, so every getter has a setter
 * with the same key. Instances can only be created inside this class, reached through the static
 * builder method or the shared FACTORY. Each route creates a Builder tied to a parent
 * FootnoteContainerStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

/**
 * FootnoteContainer style class
 */
public class FootnoteContainerStyleVariant extends AbstractStyleVariant<FootnoteContainer, FootnoteContainerStyle>
   implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup
{
   // region background border property group
   // implementation of BackgroundBorderPropertyGroup

   @Override
   public Color getBackgroundColor( )
   {
      // Returns whatever getProperty yields for this key. Any defaulting or lookup beyond this
      // variant happens in the inherited getProperty, not here.
      return getProperty( BackgroundBorderProperties.BACKGROUND_COLOR );
   }

   @Override
   public Indents getMargin( )
   {
      return getProperty( BackgroundBorderProperties.MARGIN );
   }

   @Override
   public Indents getPadding( )
   {
      return getProperty( BackgroundBorderProperties.PADDING );
   }

   @Override
   public Borders getBorder( )
   {
      return getProperty( BackgroundBorderProperties.BORDER );
   }

   @Override
   public Spacing getSpaceBefore( )
   {
      return getProperty( BackgroundBorderProperties.SPACE_BEFORE );
   }

   @Override
   public Spacing getSpaceAfter( )
   {
      return getProperty( BackgroundBorderProperties.SPACE_AFTER );
   }

   @Override
   public BackgroundThroughSpacing getBackgroundThroughSpacing( )
   {
      // Like the other getters in this group, the key here must match the one used by the Builder
      // setter. If they differ, a value that was set would never be read back.
      return getProperty( BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING );
   }
   // endregion

   // region ContentFlow property group
   // implementation of ContentFlowPropertyGroup

   @Override
   public Boolean getKeepWithNext( )
   {
      // The boxed Boolean return type allows null as well as true and false. Callers that unbox it
      // to a primitive must handle the null case.
      return getProperty( ContentFlowProperties.KEEP_WITH_NEXT );
   }

   @Override
   public Boolean getKeepWithPrevious( )
   {
      return getProperty( ContentFlowProperties.KEEP_WITH_PREVIOUS );
   }

   @Override
   public Boolean getKeepTogether( )
   {
      return getProperty( ContentFlowProperties.KEEP_TOGETHER );
   }

   @Override
   public BreakType getBreakBefore( )
   {
      // Break before and break after share the BreakType type but use separate keys. Setting one
      // does not touch the other.
      return getProperty( ContentFlowProperties.BREAK_BEFORE );
   }

   @Override
   public BreakType getBreakAfter( )
   {
      return getProperty( ContentFlowProperties.BREAK_AFTER );
   }

   @Override
   public AlignmentInParent getVerticalPosition( )
   {
      // Vertical position lives in the content-flow group, not the vertical-alignment group. It
      // uses the same AlignmentInParent type as getHorizontalPosition, but a different key.
      return getProperty( ContentFlowProperties.VERTICAL_POSITION );
   }
   // endregion

   // region column property group
   // implementation of ColumnPropertyGroup

   @Override
   public ColumnsDefinition getColumnsDefinition( )
   {
      // The whole column layout is read as one ColumnsDefinition value under a single key, not as
      // separate per-column properties.
      return getProperty( ColumnProperties.COLUMNS_DEFINITION );
   }

   // endregion

   // region accessibility property group
   // implementation of AccessibilityPropertyGroup

   @Override
   public RoleType getRole( )
   {
      // The role is the only property this class reads from the accessibility group.
      return getProperty( AccessibilityProperties.ROLE );
   }
   // endregion

   // region overflow property group
   // implementation of OverflowPropertyGroup

   @Override
   public ElementSize getHeight( )
   {
      // Height is grouped with the overflow settings, so it is read through the same group of keys
      // as vertical and horizontal overflow.
      return getProperty( OverflowProperties.HEIGHT );
   }

   @Override
   public VerticalOverflow getVerticalOverflow( )
   {
      return getProperty( OverflowProperties.VERTICAL_OVERFLOW );
   }

   @Override
   public HorizontalOverflow getHorizontalOverflow( )
   {
      return getProperty( OverflowProperties.HORIZONTAL_OVERFLOW );
   }

   @Override
   public Rotation getContentRotation( )
   {
      // Content rotation is also keyed in the overflow group, even though it is not an overflow
      // setting itself.
      return getProperty( OverflowProperties.CONTENT_ROTATION );
   }
   // endregion

   // region VerticalAlignment property group
   // implementation of VerticalAlignmentPropertyGroup

   @Override
   public Alignment getVerticalAlignment( )
   {
      // This alignment value is separate from the vertical position returned by
      // getVerticalPosition; the two use different types and keys.
      return getProperty( VerticalAlignmentProperties.VERTICAL_ALIGNMENT );
   }
   // endregion

   // region HorizontalPosition property group
   // implementation of HorizontalPositionPropertyGroup

   @Override
   public AlignmentInParent getHorizontalPosition( )
   {
      // Horizontal position has a property group of its own, while the matching vertical position
      // sits in the content-flow group.
      return getProperty( HorizontalPositionProperties.HORIZONTAL_POSITION );
   }
   // endregion

   // region factory methods
   @Override
   protected FootnoteContainerStyleVariant createInstance( )
   {
      // Returns a fresh, empty variant. Calling the private constructor is allowed here because
      // the method belongs to this class.
      return new FootnoteContainerStyleVariant();
   }

   /**
    * Binds the generic factory to this variant, its Builder, FootnoteContainer and
    * FootnoteContainerStyle. Code typed against AbstractStyleVariant.BuilderFactory can then get
    * this typed Builder.
    */
   public static class BuilderFactory
         extends
         AbstractStyleVariant.BuilderFactory<FootnoteContainerStyleVariant, FootnoteContainerStyleVariant.Builder, FootnoteContainer, FootnoteContainerStyle>
   {
      @Override
      public Builder builder( FootnoteContainerStyle parent )
      {
         // Produces the same result as the static builder(parent): a new Builder for the given
         // parent on each call.
         return new Builder( parent );
      }
   }

   /**
    * A single shared factory with no fields of its own. It can be handed to generic code that
    * needs builders for this variant.
    */
   public static final BuilderFactory FACTORY = new BuilderFactory();

   /**
    * Being private, this constructor stops code outside this class from creating variants. New
    * instances come only from the createInstance overrides.
    */
   private FootnoteContainerStyleVariant( )
   {
   }

   /**
    * A direct entry point for callers that know this class. Each call returns a separate Builder,
    * so two builders never share the instance they are building.
    */
   public static Builder builder( FootnoteContainerStyle parent )
   {
      return new Builder( parent );
   }
   // endregion

   // region builder class

   public static class Builder
         extends
         AbstractStyleVariant.Builder<FootnoteContainerStyleVariant, Builder, FootnoteContainer, FootnoteContainerStyle>
   {
      /**
       * The constructor is package-private, so code outside this package must obtain a Builder
       * through builder(parent) or FACTORY.
       */
      Builder( FootnoteContainerStyle parent )
      {
         super( parent );
      }

      @Override
      protected FootnoteContainerStyleVariant createInstance( )
      {
         // The Builder supplies its own fresh variant through this override, separate from the
         // variant's createInstance. As a nested class it may call the private constructor.
         return new FootnoteContainerStyleVariant();
      }

      // region Background border property group setters
      // implementation of BackgroundBorderPropertyGroup

      public Builder setBackgroundColor( Color value )
      {
         // Writes straight into the instance under construction. The value is passed on as given,
         // without checks here.
         getBuiltInstance().setProperty( BackgroundBorderProperties.BACKGROUND_COLOR, value );
         // Returning the same Builder lets calls be chained, for example
         // builder(parent).setMargin(m).setPadding(p).
         return this;
      }

      public Builder setMargin( Indents value )
      {
         getBuiltInstance().setProperty( BackgroundBorderProperties.MARGIN, value );
         return this;
      }

      public Builder setPadding( Indents value )
      {
         getBuiltInstance().setProperty( BackgroundBorderProperties.PADDING, value );
         return this;
      }

      public Builder setBorder( Borders value )
      {
         getBuiltInstance().setProperty( BackgroundBorderProperties.BORDER, value );
         return this;
      }

      public Builder setSpaceBefore( Spacing value )
      {
         getBuiltInstance().setProperty( BackgroundBorderProperties.SPACE_BEFORE, value );
         return this;
      }

      public Builder setSpaceAfter( Spacing value )
      {
         getBuiltInstance().setProperty( BackgroundBorderProperties.SPACE_AFTER, value );
         return this;
      }

      public Builder setBackgroundThroughSpacing( BackgroundThroughSpacing value )
      {
         // The key matches the one read by getBackgroundThroughSpacing, so a value set here comes
         // back from that getter.
         getBuiltInstance().setProperty( BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value );
         return this;
      }
      // endregion

      // region ContentFlow property group setters
      // implementation of ContentFlowPropertyGroup

      public Builder setKeepWithNext( Boolean value )
      {
         // Takes a boxed Boolean, so null can be passed as well as true or false.
         getBuiltInstance().setProperty( ContentFlowProperties.KEEP_WITH_NEXT, value );
         return this;
      }

      public Builder setKeepWithPrevious( Boolean value )
      {
         getBuiltInstance().setProperty( ContentFlowProperties.KEEP_WITH_PREVIOUS, value );
         return this;
      }

      public Builder setKeepTogether( Boolean value )
      {
         getBuiltInstance().setProperty( ContentFlowProperties.KEEP_TOGETHER, value );
         return this;
      }

      public Builder setBreakBefore( BreakType value )
      {
         getBuiltInstance().setProperty( ContentFlowProperties.BREAK_BEFORE, value );
         return this;
      }

      public Builder setBreakAfter( BreakType value )
      {
         getBuiltInstance().setProperty( ContentFlowProperties.BREAK_AFTER, value );
         return this;
      }

      public Builder setVerticalPosition( AlignmentInParent value )
      {
         // Writes the content-flow key for vertical position, not the horizontal-position key used
         // by setHorizontalPosition.
         getBuiltInstance().setProperty( ContentFlowProperties.VERTICAL_POSITION, value );
         return this;
      }
      // endregion

      // region column property group setters
      // implementation of ColumnPropertyGroup

      public Builder setColumnsDefinition( ColumnsDefinition value )
      {
         // Stores the whole columns definition as one value under a single key.
         getBuiltInstance().setProperty( ColumnProperties.COLUMNS_DEFINITION, value );
         return this;
      }
      // endregion

      // region accessibility property group setters
      // implementation of AccessibilityPropertyGroup

      public Builder setRole( RoleType value )
      {
         getBuiltInstance().setProperty( AccessibilityProperties.ROLE, value );
         return this;
      }
      // endregion

      // region overflow property group setters
      // implementation of OverflowPropertyGroup

      public Builder setHeight( ElementSize value )
      {
         // Height is written under the overflow group's key, the same one read by getHeight.
         getBuiltInstance().setProperty( OverflowProperties.HEIGHT, value );
         return this;
      }

      public Builder setVerticalOverflow( VerticalOverflow value )
      {
         getBuiltInstance().setProperty( OverflowProperties.VERTICAL_OVERFLOW, value );
         return this;
      }

      public Builder setHorizontalOverflow( HorizontalOverflow value )
      {
         getBuiltInstance().setProperty( OverflowProperties.HORIZONTAL_OVERFLOW, value );
         return this;
      }

      public Builder setContentRotation( Rotation value )
      {
         getBuiltInstance().setProperty( OverflowProperties.CONTENT_ROTATION, value );
         return this;
      }
      // endregion

      // region VerticalAlignment property group setters
      // implementation of VerticalAlignmentPropertyGroup

      public Builder setVerticalAlignment( Alignment value )
      {
         // Writes the vertical-alignment key, which is separate from the vertical position set by
         // setVerticalPosition.
         getBuiltInstance().setProperty( VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value );
         return this;
      }
      // endregion

      // region HorizontalPosition property group setters
      // implementation of HorizontalPositionPropertyGroup

      public Builder setHorizontalPosition( AlignmentInParent value )
      {
         // This is the last group setter. All seven groups declared by the outer class now have
         // matching setters.
         getBuiltInstance().setProperty( HorizontalPositionProperties.HORIZONTAL_POSITION, value );
         // Returns this Builder like every other setter, so the chain can continue.
         return this;
      }
      // endregion

   }
   // endregion

}
