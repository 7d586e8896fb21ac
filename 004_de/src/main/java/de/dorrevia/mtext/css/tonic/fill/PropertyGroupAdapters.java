/*
 * Exposes a PropertyValues map through the typed PropertyGroup interfaces, with one nested adapter
 * class per group. Each adapter extends PropertiesAdapter, which keeps the PropertyValues
 * reference handed to its constructor. Every getter is a single lookup keyed by a Property
 * constant from the matching *Properties holder class. Nothing is cached or converted here: each
 * getter call goes straight to PropertyValues.get and returns its result as is. Fillers such as
 * StretchPropertyGroupFiller build these adapters in their adapt method, so code written against a
 * group interface can read values held in the generic map; the outer class only groups the
 * adapters and cannot be instantiated.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStylePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

/**
 * Adapter classes converting a {@link PropertyValues} instance to a {@link PropertyGroup}
 * instance.
 *
 *
 */
public class PropertyGroupAdapters {

	/**
	 * Provides values from the underlying {@link PropertyValues} instance.
	 *
	 *
	 */
	abstract static class PropertiesAdapter {

		/**
		 * This is the only state an adapter holds. It is final and set once in the constructor, so
		 * an adapter stays bound to one PropertyValues instance for its lifetime, and all of its
		 * getters read from that instance.
		 */
		private final PropertyValues mProperties;

		/**
		 * Constructor for the <em>PropertiesAdapter</em>.
		 *
		 * @param properties the {@link PropertyValues} instance to bridge to the {@link PropertyGroup}
		 */
		public PropertiesAdapter(final PropertyValues properties) {
			// The reference is stored as given, without a null check; a null here is not noticed
			// until the first getter call, when the lookup dereferences it and throws a
			// NullPointerException.
			mProperties = properties;
		}

		/**
		 * Returns the requested property value.
		 *
		 * @param key the property to get the value of
		 * @param <T> the type of the property value
		 * @param <X> the property group the property to retrieve belongs to
		 * @return the value of the requested property
		 */
		public <T, X extends PropertyGroup>
		T getPropertyValue(final Property<T, X> key) {
			// Property<T, X> carries the value type T, so the result needs no cast and each
			// getter's declared return type is checked against its key at compile time. X only has
			// to be some PropertyGroup, so nothing in this signature ties a key to the adapter's
			// own group; the key constant chosen in each getter alone decides which entry is read.
			return mProperties.get(key);
		}

	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>AlignIndentPropertyGroup</em>.
	 *
	 *
	 */
	public static class AlignIndentPropertiesAdapter extends PropertiesAdapter
		implements AlignIndentPropertyGroup {

		/**
		 * Constructor for <em>AlignIndentPropertiesAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public AlignIndentPropertiesAdapter(final PropertyValues properties) {
			// Passes the map up unchanged; like every adapter below, this class adds no fields of
			// its own and relies entirely on the reference kept by PropertiesAdapter.
			super(properties);
		}

		/**
		 * Each getter in this class reads exactly one AlignIndentProperties key. The return type
		 * only has to match the key's value type, so swapping two keys of the same type, such as
		 * LEFT_INDENT and RIGHT_INDENT, still compiles and silently changes which value callers
		 * see.
		 */
		@Override
		public Align getAlign() {
			return getPropertyValue(AlignIndentProperties.ALIGN);
		}

		@Override
		public UnitValue getLeftIndent() {
			return getPropertyValue(AlignIndentProperties.LEFT_INDENT);
		}

		@Override
		public UnitValue getRightIndent() {
			return getPropertyValue(AlignIndentProperties.RIGHT_INDENT);
		}

		@Override
		public UnitValue getFirstIndent() {
			return getPropertyValue(AlignIndentProperties.FIRST_INDENT);
		}

		@Override
		public LineSpacing getLineSpacing() {
			return getPropertyValue(AlignIndentProperties.LINE_SPACING);
		}

		@Override
		public Tabs getTabs() {
			return getPropertyValue(AlignIndentProperties.TABS);
		}

		@Override
		public String getNextStyle() {
			return getPropertyValue(AlignIndentProperties.NEXT_STYLE);
		}

		/**
		 * Integer and Boolean are wrapper types returned exactly as the lookup yields them; a
		 * caller that assigns the result to an int or boolean unboxes it and gets a
		 * NullPointerException if the lookup returned null.
		 */
		@Override
		public Integer getAllowVerticalTruncation() {
			return getPropertyValue(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION);
		}

		@Override
		public Boolean getWrap() {
			return getPropertyValue(AlignIndentProperties.WRAP);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>BackgroundBorderPropertyGroup</em>.
	 *
	 *
	 */
	public static class BackgroundBorderPropertiesAdapter extends PropertiesAdapter
		implements BackgroundBorderPropertyGroup {

		/**
		 * Constructor for <em>BackgroundBorderPropertiesAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public BackgroundBorderPropertiesAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * MARGIN and PADDING both hold Indents, and SPACE_BEFORE and SPACE_AFTER both hold
		 * Spacing, yet each getter reads its own key. These pairs are independent entries, so
		 * setting margin never fills padding through this adapter.
		 */
		@Override
		public Color getBackgroundColor() {
			return getPropertyValue(BackgroundBorderProperties.BACKGROUND_COLOR);
		}

		@Override
		public Indents getMargin() {
			return getPropertyValue(BackgroundBorderProperties.MARGIN);
		}

		@Override
		public Indents getPadding() {
			return getPropertyValue(BackgroundBorderProperties.PADDING);
		}

		@Override
		public Borders getBorder() {
			return getPropertyValue(BackgroundBorderProperties.BORDER);
		}

		@Override
		public Spacing getSpaceBefore() {
			return getPropertyValue(BackgroundBorderProperties.SPACE_BEFORE);
		}

		@Override
		public Spacing getSpaceAfter() {
			return getPropertyValue(BackgroundBorderProperties.SPACE_AFTER);
		}

		@Override
		public BackgroundThroughSpacing getBackgroundThroughSpacing() {
			return getPropertyValue(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
		}

	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>ColumnPropertyGroup</em>.
	 *
	 *
	 */
	public static class ColumnPropertyGroupAdapter extends PropertiesAdapter
		implements ColumnPropertyGroup {

		/**
		 * Constructor for <em>ColumnPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public ColumnPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * The whole column layout of the group comes back as one ColumnsDefinition value under a
		 * single key, so this adapter does no per-column lookups.
		 */
		@Override
		public ColumnsDefinition getColumnsDefinition() {
			return getPropertyValue(ColumnProperties.COLUMNS_DEFINITION);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>ContentWrappingPropertyGroup</em>.
	 *
	 *
	 */
	public static class ContentWrappingPropertyGroupAdapter extends PropertiesAdapter
		implements ContentWrappingPropertyGroup {

		/**
		 * Constructor for <em>ContentWrappingPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public ContentWrappingPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		@Override
		public WrapText getWrapText() {
			return getPropertyValue(ContentWrappingProperties.WRAP_TEXT);
		}

		/**
		 * SHIFT_X and SHIFT_Y are separate UnitValue keys read independently; a shift set on one
		 * axis leaves the other getter returning whatever the map holds for its own key.
		 */
		@Override
		public UnitValue getShiftX() {
			return getPropertyValue(ContentWrappingProperties.SHIFT_X);
		}

		@Override
		public UnitValue getShiftY() {
			return getPropertyValue(ContentWrappingProperties.SHIFT_Y);
		}

	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>HyperlinkStylePropertyGroup</em>.
	 *
	 *
	 */
	public static class HyperlinkStylePropertyGroupAdapter extends PropertiesAdapter
		implements HyperlinkStylePropertyGroup {

		/**
		 * Constructor for <em>HyperlinkStylePropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public HyperlinkStylePropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * The underline flag is a Boolean wrapper passed through unboxed, so a missing value
		 * reaches the caller as whatever the lookup yields, not as false.
		 */
		@Override
		public Boolean getHyperlinkUnderline() {
			return getPropertyValue(HyperlinkStyleProperties.HYPERLINK_UNDERLINE);
		}

		@Override
		public Color getHyperlinkColor() {
			return getPropertyValue(HyperlinkStyleProperties.HYPERLINK_COLOR);
		}

	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>NumberingPropertyGroup</em>.
	 *
	 *
	 */
	public static class NumberingPropertyGroupAdapter extends PropertiesAdapter
		implements NumberingPropertyGroup {

		/**
		 * Constructor for <em>NumberingPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public NumberingPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * All numbering levels are returned together as one Levels object from a single key; this
		 * adapter does not look up levels individually.
		 */
		@Override
		public Levels getLevels() {
			return getPropertyValue(NumberingProperties.LEVELS);
		}

	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>OverflowPropertyGroup</em>.
	 *
	 *
	 */
	public static class OverflowPropertyGroupAdapter extends PropertiesAdapter
		implements OverflowPropertyGroup {

		/**
		 * Constructor for <em>OverflowPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public OverflowPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * This getHeight reads OverflowProperties.HEIGHT and returns an ElementSize.
		 * StretchPropertiesAdapter.getHeight reads StretchProperties.HEIGHT and returns a
		 * UnitValue, so the two heights are stored and read independently of each other.
		 */
		@Override
		public ElementSize getHeight() {
			return getPropertyValue(OverflowProperties.HEIGHT);
		}

		@Override
		public VerticalOverflow getVerticalOverflow() {
			return getPropertyValue(OverflowProperties.VERTICAL_OVERFLOW);
		}

		@Override
		public HorizontalOverflow getHorizontalOverflow() {
			return getPropertyValue(OverflowProperties.HORIZONTAL_OVERFLOW);
		}

		@Override
		public Rotation getContentRotation() {
			return getPropertyValue(OverflowProperties.CONTENT_ROTATION);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>PDFTextFieldPropertyGroup</em>.
	 *
	 *
	 */
	public static class PDFTextFieldPropertyGroupAdapter extends PropertiesAdapter
		implements PDFTextFieldPropertyGroup {

		/**
		 * Constructor for <em>PDFTextFieldPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public PDFTextFieldPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * Reads PDFTextFieldProperties.ALIGN, not AlignIndentProperties.ALIGN. Both keys hold an
		 * Align, but they are separate entries, so paragraph alignment and text-field alignment
		 * are not linked through these adapters.
		 */
		@Override
		public Align getAlign() {
			return getPropertyValue(PDFTextFieldProperties.ALIGN);
		}

		@Override
		public Integer getMaxLength() {
			return getPropertyValue(PDFTextFieldProperties.MAX_LENGTH);
		}

		@Override
		public UnitValue getCharWidth() {
			return getPropertyValue(PDFTextFieldProperties.CHAR_WIDTH);
		}

		@Override
		public CombType getComb() {
			return getPropertyValue(PDFTextFieldProperties.COMB);
		}

		/**
		 * The is-prefixed getters still return Boolean wrappers straight from the lookup, like the
		 * get-prefixed ones; the prefix changes nothing about how the value is obtained.
		 */
		@Override
		public Boolean isMultiline() {
			return getPropertyValue(PDFTextFieldProperties.MULTILINE);
		}

		@Override
		public Boolean isSuppressScrollbar() {
			return getPropertyValue(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
		}

		@Override
		public Boolean isPassword() {
			return getPropertyValue(PDFTextFieldProperties.PASSWORD);
		}

		@Override
		public Color getCombLineColor() {
			return getPropertyValue(PDFTextFieldProperties.COMB_LINE_COLOR);
		}

		@Override
		public UnitValue getCombFirstLineHeight() {
			return getPropertyValue(PDFTextFieldProperties.COMB_FIRST_LINE_HEIGHT);
		}

		@Override
		public UnitValue getCombFirstLineWidth() {
			return getPropertyValue(PDFTextFieldProperties.COMB_FIRST_LINE_WIDTH);
		}

		@Override
		public UnitValue getCombLastLineHeight() {
			return getPropertyValue(PDFTextFieldProperties.COMB_LAST_LINE_HEIGHT);
		}

		@Override
		public UnitValue getCombLastLineWidth() {
			return getPropertyValue(PDFTextFieldProperties.COMB_LAST_LINE_WIDTH);
		}

		/**
		 * Returns the Integer[] exactly as the lookup yields it; this adapter neither copies the
		 * array nor checks its length or contents.
		 */
		@Override
		public Integer[] getCombZones() {
			return getPropertyValue(PDFTextFieldProperties.COMB_ZONES);
		}

		@Override
		public UnitValue getCombZoneLineWidth() {
			return getPropertyValue(PDFTextFieldProperties.COMB_ZONE_LINE_WIDTH);
		}

		@Override
		public UnitValue getCombZoneLineHeight() {
			return getPropertyValue(PDFTextFieldProperties.COMB_ZONE_LINE_HEIGHT);
		}

		@Override
		public UnitValue getCombLineHeight() {
			return getPropertyValue(PDFTextFieldProperties.COMB_LINE_HEIGHT);
		}

		@Override
		public UnitValue getCombLineWidth() {
			return getPropertyValue(PDFTextFieldProperties.COMB_LINE_WIDTH);
		}

		@Override
		public Boolean isProduceValidationInPdf() {
			return getPropertyValue(PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>StretchPropertyGroup</em>.
	 *
	 *
	 */
	public static class StretchPropertiesAdapter extends PropertiesAdapter
		implements StretchPropertyGroup {

		/**
		 * Constructor for <em>StretchPropertiesAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public StretchPropertiesAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * StretchPropertyGroupFiller reads getWidth and getHeight through this adapter to decide
		 * how width is written. Changing which keys these two getters read therefore changes the
		 * generated CSS width and height.
		 */
		@Override
		public UnitValue getWidth() {
			return getPropertyValue(StretchProperties.WIDTH);
		}

		@Override
		public UnitValue getHeight() {
			return getPropertyValue(StretchProperties.HEIGHT);
		}

		@Override
		public Boolean getFillContainerWidth() {
			return getPropertyValue(StretchProperties.FILL_CONTAINER_WIDTH);
		}

		@Override
		public Boolean getFillContainerHeight() {
			return getPropertyValue(StretchProperties.FILL_CONTAINER_HEIGHT);
		}

		@Override
		public Stretch getStretch() {
			return getPropertyValue(StretchProperties.STRETCH);
		}

		@Override
		public AlignmentInParent getVerticalAlignment() {
			return getPropertyValue(StretchProperties.VERTICAL_ALIGNMENT);
		}

		@Override
		public AlignmentInParent getHorizontalAlignment() {
			return getPropertyValue(StretchProperties.HORIZONTAL_ALIGNMENT);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>TableColumnPropertyGroup</em>.
	 *
	 *
	 */
	public static class TableColumnPropertyGroupAdapter extends PropertiesAdapter
		implements TableColumnPropertyGroup {

		/**
		 * Constructor for <em>TableColumnPropertyGroupAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public TableColumnPropertyGroupAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * Like the column group, this group has a single key; the column width comes back as one
		 * ColumnWidth value.
		 */
		@Override
		public ColumnWidth getColumnWidth() {
			return getPropertyValue(TableColumnProperties.COLUMN_WIDTH);
		}
	}

	/**
	 * Adapter from <em>PropertyValues</em> to <em>TextFontPropertyGroup</em>.
	 *
	 *
	 */
	public static class TextFontPropertiesAdapter extends PropertiesAdapter
		implements TextFontPropertyGroup {

		/**
		 * Constructor for <em>TextFontPropertiesAdapter</em>.
		 *
		 * @param properties the properties to bridge from
		 */
		public TextFontPropertiesAdapter(final PropertyValues properties) {
			super(properties);
		}

		/**
		 * FONT_SIZE, BASE_FONT_SIZE and CHAR_HEIGHT are distinct keys with distinct value types,
		 * so each getter reads its own entry and none is derived from another here.
		 */
		@Override
		public FontSize getFontSize() {
			return getPropertyValue(TextFontProperties.FONT_SIZE);
		}

		@Override
		public FontFamily getFontFamily() {
			return getPropertyValue(TextFontProperties.FONT_FAMILY);
		}

		@Override
		public FontStyleValue getFontStyle() {
			return getPropertyValue(TextFontProperties.FONT_STYLE);
		}

		@Override
		public Color getTextColor() {
			return getPropertyValue(TextFontProperties.TEXT_COLOR);
		}

		@Override
		public BaseFontSize getBaseFontSize() {
			return getPropertyValue(TextFontProperties.BASE_FONT_SIZE);
		}

		@Override
		public CharHeight getCharHeight() {
			return getPropertyValue(TextFontProperties.CHAR_HEIGHT);
		}
	}

	/**
	 * Private constructor.
	 */
	private PropertyGroupAdapters() {

	}

}
