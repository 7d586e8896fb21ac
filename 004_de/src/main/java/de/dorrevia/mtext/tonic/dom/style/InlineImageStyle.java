/*
 * Defines the style for inline images: a property bag covering the common, background/border,
 * stretch, accessibility, hidden and content-wrapping groups. It is built through a nested Builder
 * whose setters write into the instance, and its getters read back under the same keys. During
 * class initialization a static block records the supported group names and registers defaults
 * overrides for this class in mDefaultsOverrides. Group support is checked by simple interface
 * name against that set, both statically and per instance, while isFor matches the style to
 * InlineImage elements and getVariants exposes the variants typed as InlineImageStyleVariant.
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
 * Each implemented group interface also appears by simple name in PROPERTY_GROUPS. Adding an
 * interface here without adding its name there would make isPropertyGroupSupported report that
 * group as unsupported.
 */
public class InlineImageStyle extends AbstractStyle<InlineImage> implements CommonPropertyGroup, BackgroundBorderPropertyGroup, StretchPropertyGroup, AccessibilityPropertyGroup, HiddenPropertyGroup, ContentWrappingPropertyGroup
{
	/**
	 * Takes no arguments because the nested Builder has only its implicit no-argument constructor.
	 */
	public static InlineImageStyle.Builder builder() { return new InlineImageStyle.Builder(); }

	/**
	 * Lets generic code typed on AbstractStyle.BuilderFactory obtain InlineImageStyle builders;
	 * builder() forwards to the static method.
	 */
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<InlineImageStyle, Builder, InlineImage>
	{
		public Builder builder()
		{
			return InlineImageStyle.builder();
		}
	}

	/**
	 * Stores names rather than Class objects, so lookups must use the getSimpleName() form:
	 * "StretchPropertyGroup" matches, while the fully qualified interface name does not.
	 */
	private final static Set<String> PROPERTY_GROUPS = new HashSet<>();
	/**
	 * Runs once when the class is initialized. PROPERTY_GROUPS is declared earlier in the file, so
	 * it is already assigned when this block runs.
	 */
	static
	{
		PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(BackgroundBorderPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(StretchPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(AccessibilityPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(HiddenPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(ContentWrappingPropertyGroup.class.getSimpleName());

		// Registers this style's defaults overrides keyed by InlineImageStyle.class. Because
		// createDefaultsOverrides() runs during class initialization, an exception there makes
		// initialization fail and leaves InlineImageStyle unusable.
		mDefaultsOverrides.put(InlineImageStyle.class, new InlineImageStyleDefaultsOverrides().createDefaultsOverrides());
	}

	/**
	 * Declared after the static block, which does not read it, so its later initialization does
	 * not matter.
	 */
	public final static BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Static form of the group check, usable without an instance. For example,
	 * "HiddenPropertyGroup" gives true, while "HTMLEventsPropertyGroup" gives false because this
	 * style does not list that group.
	 */
	public static boolean supportsPropertyGroup(String propertyGroup) { return PROPERTY_GROUPS.contains(propertyGroup); }

	/**
	 * Overrides the base-class check with the same static set, so every InlineImageStyle gives the
	 * same answer.
	 */
	@Override
	public boolean isPropertyGroupSupported(String propertyGroup) { return PROPERTY_GROUPS.contains(propertyGroup); }

	/**
	 * Matches by instanceof, so a null element yields false and any subclass of InlineImage also
	 * matches.
	 */
	@Override
	public <T extends ContentElement> boolean isFor(T contentElement)
	{
		return (contentElement instanceof InlineImage);
	}

	/**
	 * Narrows the element type of the base class's variants. The cast is unchecked, so it holds
	 * only while every variant stored for this style is an InlineImageStyleVariant.
	 */
	@Override
	public Iterable<InlineImageStyleVariant> getVariants()
	{
		return (Iterable<InlineImageStyleVariant>)super.getVariants();
	}

	/**
	 * Reads ADDITIONAL_CSS_CLASSES from the common group, the only String-typed property in this
	 * style.
	 */
	public String getAdditionalCssClasses()
	{
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

	/**
	 * The background/border getters that follow each read the key of the same name from
	 * BackgroundBorderProperties.
	 */
	public Color getBackgroundColor()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}

	public Indents getMargin()
	{
		return getProperty(BackgroundBorderProperties.MARGIN);
	}

	public Indents getPadding()
	{
		return getProperty(BackgroundBorderProperties.PADDING);
	}

	public Borders getBorder()
	{
		return getProperty(BackgroundBorderProperties.BORDER);
	}

	public Spacing getSpaceBefore()
	{
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}

	public Spacing getSpaceAfter()
	{
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}

	public BackgroundThroughSpacing getBackgroundThroughSpacing()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}

	/**
	 * Stretch-group getters. The fill-container flags among them are boxed Boolean, so a stored
	 * null would throw if unboxed into boolean.
	 */
	public UnitValue getWidth()
	{
		return getProperty(StretchProperties.WIDTH);
	}

	public UnitValue getHeight()
	{
		return getProperty(StretchProperties.HEIGHT);
	}

	public Boolean getFillContainerWidth()
	{
		return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
	}

	public Boolean getFillContainerHeight()
	{
		return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
	}

	public Stretch getStretch()
	{
		return getProperty(StretchProperties.STRETCH);
	}

	public AlignmentInParent getVerticalAlignment()
	{
		return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
	}

	public AlignmentInParent getHorizontalAlignment()
	{
		return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
	}

	/**
	 * Reads the accessibility role stored under AccessibilityProperties.ROLE.
	 */
	public RoleType getRole()
	{
		return getProperty(AccessibilityProperties.ROLE);
	}

	/**
	 * Returned boxed, so a caller that unboxes it must handle null.
	 */
	public Boolean getHidden()
	{
		return getProperty(HiddenProperties.HIDDEN);
	}

	/**
	 * Content-wrapping group: the wrap mode here, followed by the SHIFT_X and SHIFT_Y offsets
	 * given as UnitValue.
	 */
	public WrapText getWrapText()
	{
		return getProperty(ContentWrappingProperties.WRAP_TEXT);
	}

	public UnitValue getShiftX()
	{
		return getProperty(ContentWrappingProperties.SHIFT_X);
	}

	public UnitValue getShiftY()
	{
		return getProperty(ContentWrappingProperties.SHIFT_Y);
	}

	/**
	 * Returns a fresh, empty style of this concrete type for the base class. The Builder needs its
	 * own override because it is a separate class.
	 */
	@Override
	protected InlineImageStyle createInstance()
	{
		return new InlineImageStyle();
	}

	/**
	 * Each setter writes one key into getBuiltInstance() and returns this for chaining, e.g.
	 * builder().setHidden(true).setWidth(w).
	 */
	public static class Builder extends AbstractStyle.Builder<InlineImageStyle, Builder, InlineImage>
	{
		/**
		 * The nested class can call the private constructor, which code outside InlineImageStyle
		 * cannot.
		 */
		@Override
		protected InlineImageStyle createInstance()
		{
			return new InlineImageStyle();
		}

		/**
		 * Writes the CSS-class string under the same key that getAdditionalCssClasses reads.
		 */
		public Builder setAdditionalCssClasses(String value)
		{
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		public Builder setBackgroundColor(Color value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public Builder setMargin(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public Builder setPadding(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public Builder setBorder(Borders value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public Builder setSpaceBefore(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public Builder setSpaceAfter(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		public Builder setWidth(UnitValue value)
		{
			getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
			return this;
		}

		public Builder setHeight(UnitValue value)
		{
			getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
			return this;
		}

		public Builder setFillContainerWidth(Boolean value)
		{
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
			return this;
		}

		public Builder setFillContainerHeight(Boolean value)
		{
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
			return this;
		}

		public Builder setStretch(Stretch value)
		{
			getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
			return this;
		}

		public Builder setVerticalAlignment(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		public Builder setHorizontalAlignment(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
			return this;
		}

		public Builder setRole(RoleType value)
		{
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		public Builder setHidden(Boolean value)
		{
			getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
			return this;
		}

		/**
		 * Content-wrapping setters. SHIFT_X and SHIFT_Y take UnitValue, the same type as width and
		 * height.
		 */
		public Builder setWrapText(WrapText value)
		{
			getBuiltInstance().setProperty(ContentWrappingProperties.WRAP_TEXT, value);
			return this;
		}

		public Builder setShiftX(UnitValue value)
		{
			getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_X, value);
			return this;
		}

		public Builder setShiftY(UnitValue value)
		{
			getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_Y, value);
			return this;
		}
	}

	/**
	 * Private, so instances come only from the two createInstance overrides in this class and its
	 * Builder.
	 */
	private InlineImageStyle()
	{
	}
}
