/*
 * Describes the style of an inline image as six property groups: common, background/border,
 * stretch, accessibility, hidden and content wrapping. Each value is read through a typed getter
 * keyed by a group constant and written through the nested fluent Builder. A static initializer
 * fills the supported group names once, when the class loads. It also registers the defaults
 * overrides, which set fill-container-height to TRUE for inline images. The static
 * supportsPropertyGroup and the instance isPropertyGroupSupported both answer from that one name
 * set. The constructor is private, so new instances come from the Builder or createInstance.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides value getters and a builder for all inline image properties of the text document properties.
 */
public class InlineImageStyle
		extends AbstractStyle<InlineImage>
		implements CommonPropertyGroup, BackgroundBorderPropertyGroup, StretchPropertyGroup,
		AccessibilityPropertyGroup, HiddenPropertyGroup, ContentWrappingPropertyGroup {

	// Supported property groups:

	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

	static {
		// The names are the simple interface names held as plain strings and matched by exact,
		// case-sensitive equality. A group renamed in the implements list must be renamed here
		// too, or it will be reported as unsupported.
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
		PROPERTY_GROUPS.add("StretchPropertyGroup");
		PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
		PROPERTY_GROUPS.add("HiddenPropertyGroup");
		PROPERTY_GROUPS.add("ContentWrappingPropertyGroup");

		// Runs once at class initialisation. The PropertyValues built by
		// InlineImageStyleDefaultsOverrides holds a single entry, FILL_CONTAINER_HEIGHT = TRUE,
		// and is stored in mDefaultsOverrides under the key InlineImageStyle.class.
		mDefaultsOverrides.put(InlineImageStyle.class, new InlineImageStyleDefaultsOverrides().createDefaultsOverrides());
	}

	/**
	 * Returns whether inline image style supports a specific property group.
	 *
	 * @param groupId The class name of the searched property group.
	 * @return Returns true if the property group is supported, false otherwise.
	 */
	public static boolean supportsPropertyGroup(String groupId) {
		// Static form that needs no instance. A null groupId returns false, because HashSet allows
		// null lookups and no null was added.
		return PROPERTY_GROUPS.contains(groupId);
	}

	/**
	 * Returns whether inline image style supports a specific property group.
	 *
	 * @param groupId The class name of the searched property group.
	 * @return Returns true if the property group is supported, false otherwise.
	 */
	@Override
	public boolean isPropertyGroupSupported(String groupId) {
		// Same lookup as supportsPropertyGroup, given as an override so callers holding only the
		// base type get this class's set.
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		// Uses instanceof, so a null element yields false and any subclass of InlineImage is
		// accepted.
		return contentElement instanceof InlineImage;
	}

	// Style variants:

	@Override
	public Iterable<InlineImageStyleVariant> getVariants() {
		// This holds only while every variant added to this style is an InlineImageStyleVariant.
		return super.getVariants();
	}

	// Getters:

	@Override
	public String getAdditionalCssClasses() {
		// Each getter reads one key from its group's constants class. The key, not the method
		// name, decides which stored value comes back, so a getter and its Builder setter must use
		// the same constant.
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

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

	/**
	 * FILL_CONTAINER_HEIGHT is the one key this class registers a defaults override for, with the
	 * value TRUE.
	 */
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
	 * The accessibility and hidden groups add one property each: the role as a RoleType and the
	 * hidden flag as a boxed Boolean.
	 */
	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}

	@Override
	public Boolean getHidden() {
		return getProperty(HiddenProperties.HIDDEN);
	}

	/**
	 * The content-wrapping group holds the wrap mode plus two UnitValue offsets, SHIFT_X and
	 * SHIFT_Y.
	 */
	@Override
	public WrapText getWrapText() {
		return getProperty(ContentWrappingProperties.WRAP_TEXT);
	}

	@Override
	public UnitValue getShiftX() {
		return getProperty(ContentWrappingProperties.SHIFT_X);
	}

	@Override
	public UnitValue getShiftY() {
		return getProperty(ContentWrappingProperties.SHIFT_Y);
	}

	/**
	 * Returns a new style from the private constructor, so inherited code that asks for an
	 * instance gets the concrete type.
	 */
	@Override
	protected InlineImageStyle createInstance() {
		return new InlineImageStyle();
	}

	// Builder:

	public static class BuilderFactory
			extends AbstractStyle.BuilderFactory<InlineImageStyle, Builder, InlineImage> {

		/**
		 * Returns a new Builder on each call, just as the static builder() does. Unlike the field
		 * variant's factory, it takes no parent argument.
		 */
		@Override
		public Builder builder() {
			return new Builder();
		}
	}

	/** Factory instance for a suitable builder. */
	public static final BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Private, so only code inside this class, the nested Builder included, can construct an
	 * InlineImageStyle.
	 */
	private InlineImageStyle() {
	}

	/**
	 * Each call starts a separate Builder with its own instance to fill.
	 */
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder
			extends AbstractStyle.Builder<InlineImageStyle, Builder, InlineImage> {

		/**
		 * Tells the base builder which concrete class to build; the setters below write into the
		 * object returned by getBuiltInstance.
		 */
		@Override
		protected InlineImageStyle createInstance() {
			return new InlineImageStyle();
		}

		/**
		 * The setters mirror the getters one to one and return this for chaining, e.g.
		 * builder().setHidden(Boolean.TRUE).setWrapText(w).
		 */
		public Builder setAdditionalCssClasses(String value) {
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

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

		public Builder setRole(RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		public Builder setHidden(Boolean value) {
			getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
			return this;
		}

		public Builder setWrapText(WrapText value) {
			getBuiltInstance().setProperty(ContentWrappingProperties.WRAP_TEXT, value);
			return this;
		}

		public Builder setShiftX(UnitValue value) {
			getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_X, value);
			return this;
		}

		/**
		 * A property added to one of the six groups needs a getter above and a setter here using
		 * the same constant, with its group name kept in PROPERTY_GROUPS.
		 */
		public Builder setShiftY(UnitValue value) {
			getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_Y, value);
			return this;
		}
	}
}
