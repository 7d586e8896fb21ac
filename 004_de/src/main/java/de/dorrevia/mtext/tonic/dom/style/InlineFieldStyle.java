/*
 * Holds the style settings for inline field elements. A Builder writes each value through
 * setProperty on the instance it is building, under a key constant from one of seven property
 * groups, and each getter on the style reads the same key back through getProperty. A static set
 * of group-name strings is filled once during class initialization and answers both
 * supportsPropertyGroup and isPropertyGroupSupported. The constructor is private, so instances
 * come only from a Builder (from builder() or FACTORY) or from createInstance. isFor matches any
 * content element that is an InlineField.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the style for an {@link InlineField} element and its variants.
 */
public class InlineFieldStyle extends AbstractStyle<InlineField>
		implements CommonPropertyGroup, BackgroundBorderPropertyGroup, StretchPropertyGroup, PDFEventsPropertyGroup,
		PDFFieldPropertyGroup, PDFTextFieldPropertyGroup, HTMLEventsPropertyGroup {

	/**
	 * Each call to builder() returns a new Builder, so separate callers never share a half-built
	 * style. The class has no fields of its own, which lets the single FACTORY instance be shared.
	 */
	public static class BuilderFactory
			extends AbstractStyle.BuilderFactory<InlineFieldStyle, InlineFieldStyle.Builder, InlineField> {

		/**
		 * Calls the Builder constructor directly. The result is the same as calling the static
		 * InlineFieldStyle.builder().
		 */
		@Override
		public Builder builder() {
			return new InlineFieldStyle.Builder();
		}
	}

	/**
	 * Every setter stores its argument under exactly one property key on the instance returned by
	 * getBuiltInstance and then returns this, so calls chain, as in
	 * builder().setWidth(w).setHeight(h). No two setters share a key, so the order of calls to
	 * different setters does not change which key holds which value.
	 */
	public static class Builder extends AbstractStyle.Builder<InlineFieldStyle, Builder, InlineField> {

		@Override
		protected InlineFieldStyle createInstance() {
			return new InlineFieldStyle();
		}

		/**
		 * The CSS class list is stored as one String under the common group and is not split or
		 * checked here.
		 */
		public Builder setAdditionalCssClasses(String value) {
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		/**
		 * The setters from here through setBackgroundThroughSpacing write keys from
		 * BackgroundBorderProperties. Margin and padding both take Indents, but each goes under
		 * its own key.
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

		/**
		 * Space before and space after are independent Spacing values stored under separate keys.
		 */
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
		 * The setters from here through setHorizontalAlignment write keys from StretchProperties.
		 * Sizes are UnitValue objects, and the fill flags are Boolean wrappers passed through
		 * unchanged, so a null argument is handed to setProperty as is.
		 */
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

		/**
		 * Vertical and horizontal alignment share the AlignmentInParent type but use separate
		 * keys.
		 */
		public Builder setVerticalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		public Builder setHorizontalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
			return this;
		}

		/**
		 * The PDF event setters each take a String and store it unparsed under a
		 * PDFEventsProperties key. Nothing here checks its content.
		 */
		public Builder setPdfOnBlur(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_BLUR, value);
			return this;
		}

		public Builder setPdfOnFocus(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FOCUS, value);
			return this;
		}

		public Builder setPdfOnValidate(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_VALIDATE, value);
			return this;
		}

		public Builder setPdfOnMousePressed(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED, value);
			return this;
		}

		public Builder setPdfOnMouseReleased(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED, value);
			return this;
		}

		public Builder setPdfOnModify(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MODIFY, value);
			return this;
		}

		public Builder setPdfOnClick(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_CLICK, value);
			return this;
		}

		public Builder setPdfOnFormat(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FORMAT, value);
			return this;
		}

		/**
		 * The setters from here through setRequired write keys from PDFFieldProperties: two
		 * colours followed by five Boolean flags.
		 */
		public Builder setFieldBorderColor(Color value) {
			getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BORDER_COLOR, value);
			return this;
		}

		public Builder setFieldBackgroundColor(Color value) {
			getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR, value);
			return this;
		}

		public Builder setHidden(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.HIDDEN, value);
			return this;
		}

		public Builder setReadOnly(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.READ_ONLY, value);
			return this;
		}

		public Builder setPrintable(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.PRINTABLE, value);
			return this;
		}

		public Builder setTransparent(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.TRANSPARENT, value);
			return this;
		}

		public Builder setRequired(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.REQUIRED, value);
			return this;
		}

		/**
		 * The setters from here through setProduceValidationInPdf write keys from
		 * PDFTextFieldProperties.
		 */
		public Builder setAlign(Align value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.ALIGN, value);
			return this;
		}

		/**
		 * The Integer is stored as given. No range or sign check happens in this setter.
		 */
		public Builder setMaxLength(Integer value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.MAX_LENGTH, value);
			return this;
		}

		public Builder setCharWidth(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.CHAR_WIDTH, value);
			return this;
		}

		/**
		 * CombType selects the comb mode. The comb line, zone and first/last line setters below
		 * each store a separate value under their own key.
		 */
		public Builder setComb(CombType value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB, value);
			return this;
		}

		public Builder setMultiline(Boolean value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.MULTILINE, value);
			return this;
		}

		public Builder setSuppressScrollbar(Boolean value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.SUPPRESS_SCROLLBAR, value);
			return this;
		}

		public Builder setPassword(Boolean value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.PASSWORD, value);
			return this;
		}

		public Builder setCombLineColor(Color value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_LINE_COLOR, value);
			return this;
		}

		public Builder setCombFirstLineHeight(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_FIRST_LINE_HEIGHT, value);
			return this;
		}

		public Builder setCombFirstLineWidth(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_FIRST_LINE_WIDTH, value);
			return this;
		}

		public Builder setCombLastLineHeight(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_LAST_LINE_HEIGHT, value);
			return this;
		}

		public Builder setCombLastLineWidth(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_LAST_LINE_WIDTH, value);
			return this;
		}

		/**
		 * This setter does not copy the array. The same reference the caller passed is handed to
		 * setProperty.
		 */
		public Builder setCombZones(Integer[] value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_ZONES, value);
			return this;
		}

		public Builder setCombZoneLineWidth(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_ZONE_LINE_WIDTH, value);
			return this;
		}

		public Builder setCombZoneLineHeight(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_ZONE_LINE_HEIGHT, value);
			return this;
		}

		public Builder setCombLineHeight(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_LINE_HEIGHT, value);
			return this;
		}

		public Builder setCombLineWidth(UnitValue value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.COMB_LINE_WIDTH, value);
			return this;
		}

		/**
		 * The flag is stored like the other Boolean settings. This class does nothing further with
		 * it.
		 */
		public Builder setProduceValidationInPdf(Boolean value) {
			getBuiltInstance().setProperty(PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF, value);
			return this;
		}

		/**
		 * The whole HTMLEvents object is stored under a single key from HTMLEventsProperties.
		 */
		public Builder setHTMLEvents(HTMLEvents value) {
			getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, value);
			return this;
		}
	}

	/**
	 * Filled by the static block at the end of the class. That block runs after this initializer
	 * because of their textual order. Afterwards the set is only read through contains.
	 */
	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

	/**
	 * Lets callers ask about group support without an instance. Matching is an exact,
	 * case-sensitive String comparison: "StretchPropertyGroup" returns true, while
	 * "stretchPropertyGroup" returns false. A null argument returns false, since HashSet.contains
	 * accepts null.
	 */
	public static boolean supportsPropertyGroup(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public boolean isPropertyGroupSupported(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		return (contentElement instanceof InlineField);
	}

	@Override
	public Iterable<Style<?>> getChildElementsStyles() {
		return super.getChildElementsStyles();
	}

	@Override
	public Iterable<InlineFieldStyleVariant> getVariants() {
		return super.getVariants();
	}

	@Override
	public String getAdditionalCssClasses() {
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

	/**
	 * Width and height come back as the UnitValue objects that were stored. No conversion happens
	 * here.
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
	public String getPdfOnBlur() {
		return getProperty(PDFEventsProperties.PDF_ON_BLUR);
	}

	@Override
	public String getPdfOnFocus() {
		return getProperty(PDFEventsProperties.PDF_ON_FOCUS);
	}

	@Override
	public String getPdfOnValidate() {
		return getProperty(PDFEventsProperties.PDF_ON_VALIDATE);
	}

	@Override
	public String getPdfOnMousePressed() {
		return getProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED);
	}

	@Override
	public String getPdfOnMouseReleased() {
		return getProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED);
	}

	@Override
	public String getPdfOnModify() {
		return getProperty(PDFEventsProperties.PDF_ON_MODIFY);
	}

	@Override
	public String getPdfOnClick() {
		return getProperty(PDFEventsProperties.PDF_ON_CLICK);
	}

	@Override
	public String getPdfOnFormat() {
		return getProperty(PDFEventsProperties.PDF_ON_FORMAT);
	}

	@Override
	public Color getFieldBorderColor() {
		return getProperty(PDFFieldProperties.FIELD_BORDER_COLOR);
	}

	@Override
	public Color getFieldBackgroundColor() {
		return getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR);
	}

	@Override
	public Boolean isHidden() {
		return getProperty(PDFFieldProperties.HIDDEN);
	}

	@Override
	public Boolean isReadOnly() {
		return getProperty(PDFFieldProperties.READ_ONLY);
	}

	@Override
	public Boolean isPrintable() {
		return getProperty(PDFFieldProperties.PRINTABLE);
	}

	@Override
	public Boolean isTransparent() {
		return getProperty(PDFFieldProperties.TRANSPARENT);
	}

	@Override
	public Boolean isRequired() {
		return getProperty(PDFFieldProperties.REQUIRED);
	}

	@Override
	public Align getAlign() {
		return getProperty(PDFTextFieldProperties.ALIGN);
	}

	@Override
	public Integer getMaxLength() {
		// Returned as an Integer wrapper. The same unboxing caution applies as for the Boolean
		// flags.
		return getProperty(PDFTextFieldProperties.MAX_LENGTH);
	}

	@Override
	public UnitValue getCharWidth() {
		return getProperty(PDFTextFieldProperties.CHAR_WIDTH);
	}

	@Override
	public CombType getComb() {
		return getProperty(PDFTextFieldProperties.COMB);
	}

	@Override
	public Boolean isMultiline() {
		return getProperty(PDFTextFieldProperties.MULTILINE);
	}

	@Override
	public Boolean isSuppressScrollbar() {
		return getProperty(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
	}

	@Override
	public Boolean isPassword() {
		return getProperty(PDFTextFieldProperties.PASSWORD);
	}

	@Override
	public Color getCombLineColor() {
		return getProperty(PDFTextFieldProperties.COMB_LINE_COLOR);
	}

	@Override
	public UnitValue getCombFirstLineHeight() {
		return getProperty(PDFTextFieldProperties.COMB_FIRST_LINE_HEIGHT);
	}

	@Override
	public UnitValue getCombFirstLineWidth() {
		return getProperty(PDFTextFieldProperties.COMB_FIRST_LINE_WIDTH);
	}

	@Override
	public UnitValue getCombLastLineHeight() {
		return getProperty(PDFTextFieldProperties.COMB_LAST_LINE_HEIGHT);
	}

	@Override
	public UnitValue getCombLastLineWidth() {
		return getProperty(PDFTextFieldProperties.COMB_LAST_LINE_WIDTH);
	}

	@Override
	public Integer[] getCombZones() {
		// Returns whatever array reference getProperty yields, with no copy made in this method.
		return getProperty(PDFTextFieldProperties.COMB_ZONES);
	}

	@Override
	public UnitValue getCombZoneLineWidth() {
		return getProperty(PDFTextFieldProperties.COMB_ZONE_LINE_WIDTH);
	}

	@Override
	public UnitValue getCombZoneLineHeight() {
		return getProperty(PDFTextFieldProperties.COMB_ZONE_LINE_HEIGHT);
	}

	@Override
	public UnitValue getCombLineHeight() {
		return getProperty(PDFTextFieldProperties.COMB_LINE_HEIGHT);
	}

	@Override
	public UnitValue getCombLineWidth() {
		return getProperty(PDFTextFieldProperties.COMB_LINE_WIDTH);
	}

	@Override
	public Boolean isProduceValidationInPdf() {
		return getProperty(PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF);
	}

	@Override
	public HTMLEvents getHTMLEvents() {
		return getProperty(HTMLEventsProperties.HTMLEVENTS);
	}

	@Override
	protected InlineFieldStyle createInstance() {
		return new InlineFieldStyle();
	}

	/**
	 * Private, so code outside this class cannot construct a style directly and must go through a
	 * Builder or createInstance.
	 */
	private InlineFieldStyle() {
		super();
	}

	/**
	 * A single shared factory. BuilderFactory has no fields, so one instance can serve every
	 * caller.
	 */
	public static final BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Returns a new Builder on every call, so each style under construction has its own builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	static {
		// Seven names, one for each group interface this class implements, spelled as the
		// interface simple names. Group ids passed to the support checks must match these strings
		// exactly.
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
		PROPERTY_GROUPS.add("StretchPropertyGroup");
		PROPERTY_GROUPS.add("PDFEventsPropertyGroup");
		PROPERTY_GROUPS.add("PDFFieldPropertyGroup");
		PROPERTY_GROUPS.add("PDFTextFieldPropertyGroup");
		PROPERTY_GROUPS.add("HTMLEventsPropertyGroup");
	}
}
