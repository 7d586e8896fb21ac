/*
 * Defines the span-level style properties that a style variant can carry, stored as key/value
 * entries in the store inherited from AbstractStyleVariant. Values go in only through the nested
 * Builder, whose setters call setProperty on the instance under construction with a constant from
 * one of the propgroup classes. Values come out through getters that call getProperty with the
 * same constant. A Builder comes from either the static builder method or the shared FACTORY, and
 * both bind it to a parent SpanStyle. Because the constructor is private, code outside this class
 * cannot create a variant directly; new instances come from createInstance.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStylePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

/**
 * Implements ten property-group interfaces, and this class declares no instance fields, so every
 * value a getter reports comes from the inherited property store.
 */
public class SpanStyleVariant extends AbstractStyleVariant<Span, SpanStyle>
		implements BackgroundBorderPropertyGroup, TextFontPropertyGroup, TextCorrectionPropertyGroup,
		HyphenationSpellcheckingPropertyGroup, AccessibilityPropertyGroup, HyperlinkStylePropertyGroup,
		SpanWrapPropertyGroup, MarkerPropertyGroup, HiddenPropertyGroup, BidiPropertyGroup {

	/*********************************************************************
	 *
	 * BuilderFactory
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<SpanStyleVariant, SpanStyleVariant.Builder, Span, SpanStyle> {

		/**
		 * Lets generic code typed against AbstractStyleVariant.BuilderFactory start a span
		 * builder. Each call returns a fresh Builder bound to the given parent, so two callers
		 * never share one builder through this method.
		 */
		@Override
		public Builder builder(SpanStyle parent) {
			return new Builder(parent);
		}
		
	}

	/*********************************************************************
	 *
	 * Builder
	 */
	public static class Builder extends AbstractStyleVariant.Builder<SpanStyleVariant, SpanStyleVariant.Builder, Span, SpanStyle> {

		/**
		 * Package-private, so code outside this package gets a Builder only through
		 * SpanStyleVariant.builder or FACTORY. The parent style is passed on to the base builder
		 * unchanged.
		 */
		Builder(SpanStyle parent) {
			super(parent);
		}

		/**
		 * Overrides the base builder's instance hook with a new, empty SpanStyleVariant. Being
		 * nested, this class may call the private constructor that outside code cannot reach.
		 */
		@Override
		protected SpanStyleVariant createInstance() {
			return new SpanStyleVariant();
		}

		/**
		 * Each setter below writes into the instance under construction and returns this, so calls
		 * can be chained.
		 */
		public Builder setBackgroundColor (Color value) {
			// The key constant used here must be the same one the matching getter reads; with a
			// mismatch, a value set through the builder would never be returned by its getter.
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}
		public Builder setMargin (Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}
		public Builder setPadding (Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}
		public Builder setBorder (Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}
		public Builder setSpaceBefore (Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}
		public Builder setSpaceAfter (Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}
		public Builder setBackgroundThroughSpacing (BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		/**
		 * No setter checks its argument, so whatever value is given, null included, goes straight
		 * to setProperty under the text-font key.
		 */
		public Builder setFontSize(final FontSize value) {
			getBuiltInstance().setProperty(TextFontProperties.FONT_SIZE, value);
			return this;
		}

		public Builder setFontFamily(final FontFamily value) {
			getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, value);
			return this;
		}

		public Builder setFontStyle(final FontStyleValue value) {
			getBuiltInstance().setProperty(TextFontProperties.FONT_STYLE, value);
			return this;
		}

		public Builder setTextColor(final Color value) {
			getBuiltInstance().setProperty(TextFontProperties.TEXT_COLOR, value);
			return this;
		}

		public Builder setBaseFontSize(final BaseFontSize value) {
			getBuiltInstance().setProperty(TextFontProperties.BASE_FONT_SIZE, value);
			return this;
		}

		public Builder setCharHeight(final CharHeight value) {
			getBuiltInstance().setProperty(TextFontProperties.CHAR_HEIGHT, value);
			return this;
		}

		/**
		 * The two case-correction values are separate keys in TextCorrectionProperties, so setting
		 * one leaves the other as it was.
		 */
		public Builder setNextCaseCorrection(final NextCaseCorrection value) {
			getBuiltInstance().setProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, value);
			return this;
		}

		/**
		 * Takes a Boolean object rather than a primitive, so null can be passed through to
		 * setProperty as well as true or false.
		 */
		public Builder setIgnoreCaseCorrection(final Boolean value) {
			getBuiltInstance().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, value);
			return this;
		}

		public Builder setHyphenation(final Boolean value) {
			getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.HYPHENATION, value);
			return this;
		}

		public Builder setSpellchecking(final Boolean value) {
			getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.SPELLCHECKING, value);
			return this;
		}

		/**
		 * Language, decimal format symbols and blank reduction are stored under
		 * HyphenationSpellcheckingProperties keys, in the same group as hyphenation and
		 * spellchecking.
		 */
		public Builder setLanguage(final Language value) {
			getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.LANGUAGE, value);
			return this;
		}

		public Builder setDecimalFormats(final DecimalFormatSymbols value) {
			getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.DECIMAL_FORMATS, value);
			return this;
		}

		public Builder setReduceMultipleBlanks(final Boolean value) {
			getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS, value);
			return this;
		}

		public Builder setRole(final RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}
		/**
		 * Hyperlink underline and colour use their own keys, separate from TEXT_COLOR, so setting
		 * the text colour does not change the hyperlink colour.
		 */
		public Builder setHyperlinkUnderline (Boolean value) {
			getBuiltInstance().setProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE, value);
			return this;
		}
		public Builder setHyperlinkColor (Color value) {
			getBuiltInstance().setProperty(HyperlinkStyleProperties.HYPERLINK_COLOR, value);
			return this;
		}
		public Builder setWrap (SpanWrap value) {
			getBuiltInstance().setProperty(SpanWrapProperties.WRAP, value);
			return this;
		}
		public Builder setMarkerName (String value) {
			getBuiltInstance().setProperty(MarkerProperties.MARKER_NAME, value);
			return this;
		}
		/**
		 * Page number and page count each take a pattern and a format as two separate properties,
		 * so a caller may set a pattern without a format or the other way round.
		 */
		public Builder setPageNumberPattern (NumberingPattern value) {
			getBuiltInstance().setProperty(MarkerProperties.PAGE_NUMBER_PATTERN, value);
			return this;
		}
		public Builder setPageNumberFormat (NumberingFormat value) {
			getBuiltInstance().setProperty(MarkerProperties.PAGE_NUMBER_FORMAT, value);
			return this;
		}
		public Builder setPageCountPattern (NumberingPattern value) {
			getBuiltInstance().setProperty(MarkerProperties.PAGE_COUNT_PATTERN, value);
			return this;
		}
		public Builder setPageCountFormat (NumberingFormat value) {
			getBuiltInstance().setProperty(MarkerProperties.PAGE_COUNT_FORMAT, value);
			return this;
		}
		public Builder setHidden (Boolean value) {
			getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
			return this;
		}
		/**
		 * Stored under BidiProperties.DIRECTION; this is the only setter for the bidi group.
		 */
		public Builder setDirection (TextDirection value) {
			getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
			return this;
		}
	}

	/**
	 * Each getter adds no defaulting of its own; its result is exactly what the inherited
	 * getProperty returns for the key its builder setter writes.
	 */
	@Override
	public Color getBackgroundColor () {
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}
	@Override
	public Indents getMargin () {
		return getProperty(BackgroundBorderProperties.MARGIN);
	}
	@Override
	public Indents getPadding () {
		return getProperty(BackgroundBorderProperties.PADDING);
	}
	@Override
	public Borders getBorder () {
		return getProperty(BackgroundBorderProperties.BORDER);
	}
	@Override
	public Spacing getSpaceBefore () {
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}
	@Override
	public Spacing getSpaceAfter () {
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}
	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing () {
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}

	/**
	 * The font getters read TextFontProperties keys. The generic getProperty call is typed by the
	 * assignment to the declared return type here.
	 */
	@Override
	public FontSize getFontSize() {
		return getProperty(TextFontProperties.FONT_SIZE);
	}

	@Override
	public FontFamily getFontFamily() {
		return getProperty(TextFontProperties.FONT_FAMILY);
	}

	@Override
	public FontStyleValue getFontStyle() {
		return getProperty(TextFontProperties.FONT_STYLE);
	}

	@Override
	public Color getTextColor() {
		return getProperty(TextFontProperties.TEXT_COLOR);
	}

	@Override
	public BaseFontSize getBaseFontSize() {
		return getProperty(TextFontProperties.BASE_FONT_SIZE);
	}

	@Override
	public CharHeight getCharHeight() {
		return getProperty(TextFontProperties.CHAR_HEIGHT);
	}

	@Override
	public NextCaseCorrection getNextCaseCorrection() {
		return getProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
	}

	/**
	 * Returns a Boolean wrapper, so unboxing the result into a primitive boolean throws
	 * NullPointerException whenever getProperty yields null.
	 */
	@Override
	public Boolean getIgnoreCaseCorrection() {
		return getProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION);
	}

	@Override
	public Boolean getHyphenation() {
		return getProperty(HyphenationSpellcheckingProperties.HYPHENATION);
	}

	@Override
	public Boolean getSpellchecking() {
		return getProperty(HyphenationSpellcheckingProperties.SPELLCHECKING);
	}

	/**
	 * Reads the same LANGUAGE key that setLanguage in the Builder writes.
	 */
	@Override
	public Language getLanguage() {
		return getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
	}

	@Override
	public DecimalFormatSymbols getDecimalFormats() {
		return getProperty(HyphenationSpellcheckingProperties.DECIMAL_FORMATS);
	}

	@Override
	public Boolean getReduceMultipleBlanks() {
		return getProperty(HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS);
	}

	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}
	@Override
	public Boolean getHyperlinkUnderline () {
		return getProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE);
	}
	@Override
	public Color getHyperlinkColor () {
		return getProperty(HyperlinkStyleProperties.HYPERLINK_COLOR);
	}
	@Override
	public SpanWrap getWrap () {
		return getProperty(SpanWrapProperties.WRAP);
	};
	/**
	 * Returns the marker name as a plain String, with no conversion of what setMarkerName stored.
	 */
	@Override
	public String getMarkerName () {
		return getProperty(MarkerProperties.MARKER_NAME);
	};
	/**
	 * Each page pattern getter and format getter reads its own key, so a pattern can be present
	 * while its format is not.
	 */
	@Override
	public NumberingPattern getPageNumberPattern () {
		return getProperty(MarkerProperties.PAGE_NUMBER_PATTERN);
	};
	@Override
	public NumberingFormat getPageNumberFormat () {
		return getProperty(MarkerProperties.PAGE_NUMBER_FORMAT);
	};
	@Override
	public NumberingPattern getPageCountPattern () {
		return getProperty(MarkerProperties.PAGE_COUNT_PATTERN);
	};
	@Override
	public NumberingFormat getPageCountFormat () {
		return getProperty(MarkerProperties.PAGE_COUNT_FORMAT);
	};
	/**
	 * Boolean wrapper again, so callers should expect a null result as well as true or false.
	 */
	@Override
	public Boolean getHidden () {
		return getProperty(HiddenProperties.HIDDEN);
	}
	@Override
	public TextDirection getDirection () {
		return getProperty(BidiProperties.DIRECTION);
	}
	/**
	 * Overrides the same hook as the Builder does, so the base variant class can also get a new,
	 * empty SpanStyleVariant without going through a builder.
	 */
	@Override
	protected SpanStyleVariant createInstance() {
		return new SpanStyleVariant();
	}
	
	/**
	 * One shared factory instance. BuilderFactory declares no fields of its own, so each builder
	 * call on it is independent of earlier ones.
	 */
	public static final BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Private, so new variants come only from createInstance in this class or in its nested
	 * Builder.
	 */
	private SpanStyleVariant () {
	}

	/**
	 * Does the same as FACTORY.builder(style): it returns a new Builder bound to the given parent
	 * style, for callers that do not need the factory object.
	 */
	public static Builder builder(SpanStyle style) {
		return new Builder(style);
	}

}
