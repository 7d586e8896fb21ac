/*
 * Holds the background/border, stretch and HTML-events values of one inline field style variant.
 * Typed getters read them, and a nested fluent Builder writes them. Every getter and every setter
 * is tied to one key constant from a property-group class, and each getter shares its key with the
 * setter of the same name. The constructor is private, so callers get instances through a Builder.
 * They reach it through the static builder method or the shared FACTORY, and both need the parent
 * InlineFieldStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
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
 * This class provides value getters and a builder for all inline field variants of text document properties that
 * define style variants of inline fields.
 */
public class InlineFieldStyleVariant
		extends AbstractStyleVariant<InlineField, InlineFieldStyle>
		implements BackgroundBorderPropertyGroup, StretchPropertyGroup, HTMLEventsPropertyGroup {

	// Getters:

	@Override
	public Color getBackgroundColor() {
		// Looks up the background-color key through the inherited getProperty. This getter and the
		// six after it cover the group declared by BackgroundBorderPropertyGroup.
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

	/**
	 * The getters from here to getHorizontalAlignment read the StretchProperties keys. The two
	 * fill-container flags use the boxed Boolean type, which can hold null as well as true and
	 * false.
	 */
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

	@Override
	public HTMLEvents getHTMLEvents() {
		return getProperty(HTMLEventsProperties.HTMLEVENTS);
	}

	/**
	 * Returns a new variant made by the private constructor, so inherited code that asks for an
	 * instance gets this concrete type.
	 */
	@Override
	protected InlineFieldStyleVariant createInstance() {
		return new InlineFieldStyleVariant();
	}

	// Builder:

	public static class BuilderFactory
			extends AbstractStyleVariant.BuilderFactory<InlineFieldStyleVariant, Builder, InlineField, InlineFieldStyle> {

		/**
		 * Returns a new Builder for the given parent on each call, just as the static builder
		 * method does. This form serves code that holds only the generic
		 * AbstractStyleVariant.BuilderFactory type.
		 */
		@Override
		public Builder builder(InlineFieldStyle parent) {
			return new Builder(parent);
		}
	}

	/** Factory instance for a suitable builder. */
	public static final BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Private, so only code inside this class can call it; the nested Builder is included, because
	 * nested classes share access to private members.
	 */
	private InlineFieldStyleVariant() {
	}

	public static Builder builder(InlineFieldStyle parent) {
		return new Builder(parent);
	}

	public static class Builder
			extends AbstractStyleVariant.Builder<InlineFieldStyleVariant, Builder, InlineField, InlineFieldStyle> {

		/**
		 * Package-private, so code outside this package gets a builder through builder(parent) or
		 * FACTORY; the parent style goes to the base builder unchanged.
		 */
		Builder(InlineFieldStyle parent) {
			super(parent);
		}

		@Override
		protected InlineFieldStyleVariant createInstance() {
			return new InlineFieldStyleVariant();
		}

		/**
		 * Each setter stores its value under the same key the matching getter reads and returns
		 * this builder for chaining, e.g. builder(parent).setWidth(w).setHeight(h).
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

		public Builder setWidth(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
			return this;
		}

		public Builder setHeight(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
			return this;
		}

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

		/**
		 * A property added to one of the three implemented groups needs a getter above and a
		 * setter here that use the same key constant.
		 */
		public Builder setHTMLEvents(HTMLEvents value) {
			getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, value);
			return this;
		}
	}
}
