package de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering.NumberingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit.MM;
import static de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit.MPT;
import static de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit.RELATIVE;

/**
 * Converter for a set of properties and the paragraph attributes for one paragraph style.
 * While the properties are separated into multiple groups for the paragraph and span style in the plain model,
 * the ParStyle only stores paragraph style properties and the SpanStyle only stores span style properties.
 * Therefore, we need to find all properties that belong to a span style and split off these for the SpanStyle.
 */
public class PropertyConverter
{
  /**
   * Handler for data resulting from a conversion.
   */
  public interface PropertyConversionHandler
  {
    /**
     * Called after a set of properties have been converted.
     * Will be called even if there is no data converted.
     * @param parStyleBuilder The converted data for the paragraph style.
     * @param spanStyleBuilder The converted data for the span style.
     */
    void processConverted(ParStyle.Builder parStyleBuilder,
                          SpanStyle.Builder spanStyleBuilder,
                          FontData fontData,
                          NumberingState numberingState,
                          Language language);
  }

  /**
   * Default font for the paragraph style.
   * Will be null after the conversion if no default font property is present.
   */
  private FontData mDefaultFont;

  /**
   * Report where problems and received properties are annotated.
   */
  private final ConversionReport mReport;

  /** Collected left indent data for ParStylreBuilder */
  private UnitValue mLeftIndent;

  /** Collected first indent data for ParStylreBuilder */
  private UnitValue mFirstIndent;

  /** Converted numbering definition */
  private NumberingState mNumberingState;

  private ParStyle.Builder mParStyleBuilder;
  private SpanStyle.Builder mSpanStyleBuilder;

  /** Converted language setting for span parts */
  private Language mLanguague;

  /** Static instance for logging */
  private final static Log LOG = LogFactory.getLog(PropertyConverter.class);

  /**
   * Creates a new property converter, initializes the paragraph and span style builder
   * and removes some properties from the paragraph and span style builder.
   * Conversions results are returned via the PropertyConversionHandler.
   */
  public PropertyConverter(ParStyle.Builder parStyleBuilder,
                           SpanStyle.Builder spanStyleBuilder,
                           NumberingState numberingState,
                           Language language,
                           ConversionReport report)
  {
    mParStyleBuilder = parStyleBuilder;
    mSpanStyleBuilder = spanStyleBuilder;

    // These properties are cleared before conversion, so a value already on the builder survives
    // only if the property map sets it again. The switch sets all of them from BIND_WITH_PREVIOUS,
    // BIND_WITH_NEXT, BREAK_BEFORE, BREAK_AFTER, NEXT_CASE_CORRECTION and REDUCE_MULTIPLE_BLANKS.
    removeSpanStyleProperty(HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS, mSpanStyleBuilder);

    removeParStyleProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, mParStyleBuilder);
    removeParStyleProperty(ContentFlowProperties.KEEP_WITH_NEXT, mParStyleBuilder);

    removeParStyleProperty(ContentFlowProperties.BREAK_AFTER, mParStyleBuilder);
    removeParStyleProperty(ContentFlowProperties.BREAK_BEFORE, mParStyleBuilder);
    removeParStyleProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, mParStyleBuilder);

    mNumberingState = numberingState;
    mReport = report;
    mLanguague = language;
  }

  /**
   * Converts properties from all groups.
   * If the tab stops or the align are null, they are ignored.
   * Collects the converted style data in the ParStylesBuilder and the SpanStyleBuilder,
   * Conversion results are returned in the PropertyConversionHandler.
   *
   * @param properties    Properties of different groups to process.
   * @param tabStops      List with tab stop settings to process.
   * @param paragraphAlign  The align attribute used for the ParStyle.
   */
  public void convert(final Map<String, Object> properties,
                      final List<TabStop> tabStops,
                      final ParagraphAlign paragraphAlign,
                      final PropertyConversionHandler propertyConversionHandler)
  {
    // An empty list is skipped, so no empty Tabs object is set on the paragraph style.
    if ((tabStops != null) && (!tabStops.isEmpty()))
    {
      Tabs tonicTabs = convertTabs(tabStops, mReport);
      if (tonicTabs != null)
      {
        getNewOrExistingParStyle().setTabs(tonicTabs);
      }
    }

    // the align is passed separately from the properties
    if (paragraphAlign != null)
    {
      Align tonicAlign = convertParagraphAlign(paragraphAlign);
      if (tonicAlign != null)
      {
        getNewOrExistingParStyle().setAlign(tonicAlign);
      }
    }

    convertProperties(properties);

    // When a bullet type other than NONE is known, the indents go to the numbering state and are
    // not set on the paragraph style. Without a bullet type, or with NONE, they go to the
    // paragraph style.
    if ((mNumberingState != null) && (mNumberingState.mBulletType != null) && (mNumberingState.mBulletType != BulletType.NONE))
    {
      // if a bullet type is specified the indents are passed on to the numbering state
      if (mFirstIndent != null)
      {
        // Only indents found in this conversion overwrite the numbering state, so values already
        // present there are kept when the property is missing.
        mNumberingState.mFirstIndent = mFirstIndent;
      }
      if (mLeftIndent != null)
      {
        mNumberingState.mLeftIndent = mLeftIndent;
      }
    }
    else
    {
      // otherwise the first indent is stored relative to the left indent
      if (mFirstIndent != null)
      {
        if (mLeftIndent != null)
        {
          // The first indent is stored relative to the left indent. For example, a first indent of
          // 10000 mpt with a left indent of 4000 mpt gives 6000 mpt, and 2000 mpt gives -2000 mpt.
          // A difference of zero sets no first indent.
          int resultingFirstIndent = mFirstIndent.getMpt() - mLeftIndent.getMpt();
          if (resultingFirstIndent != 0) {
            getNewOrExistingParStyle().setFirstIndent(UnitValue.valueOf(resultingFirstIndent, MPT));
          }
        }
        else
        {
          getNewOrExistingParStyle().setFirstIndent(mFirstIndent);
        }
      }
      // The left indent is set whenever present, even when the resulting first indent was zero and
      // left unset.
      if (mLeftIndent != null) getNewOrExistingParStyle().setLeftIndent(mLeftIndent) ;
    }

    // Line separators are stripped so each style prints on one trace line. The strings are built
    // even when trace logging is off.
    LOG.trace(String.format("Converting>     Conversion result: [%s],[%s],[%s],[%s]",
                            mParStyleBuilder != null ? mParStyleBuilder.getBuiltInstance().toString().replaceAll(System.lineSeparator(),"") : "ParStyle=null",
                            mSpanStyleBuilder != null ? mSpanStyleBuilder.getBuiltInstance().toString().replaceAll(System.lineSeparator(),"") : "SpanStyle=null",
                            "DefaultFont=" + mDefaultFont,
                            "NumberingState=" + mNumberingState
    ));

    // The handler is always called. A builder stays null if none was passed in and no property
    // needed one.
    propertyConversionHandler.processConverted(mParStyleBuilder, mSpanStyleBuilder, mDefaultFont, mNumberingState, mLanguague);
  }


  /**
   * Converts the properties into the paragraph style, the span style and the numbering state.
   * @param properties    Properties of different groups to process.
   */
  private void convertProperties(final Map<String,Object> properties)
  {
    UnitValue spaceBeforeDistance = null;
    UnitValue spaceAfterDistance = null;

    SpacingResolution spaceAfterResolution = null;
    SpacingResolution spaceBeforeResolution = null;

    // The indents are reset on every call, so a second convert() on the same instance never reuses
    // indents from the previous property map.
    mLeftIndent = null;
    mFirstIndent = null;

    for (Map.Entry<String,Object> property: properties.entrySet()) {
      final String propertyName = property.getKey();
      final Object propertyValue = property.getValue();
      LOG.trace(String.format("Converting>     property=%s, value=%s", propertyName, propertyValue));
      switch (propertyName)
      {
        case "BULLET_BG_COLOR":
          updateNumberingState(propertyName, propertyValue);
          break;
        case "BREAK_BEFORE":
          getNewOrExistingParStyle().setBreakBefore(convertBreakType((BreakType) propertyValue));
          break;
        case "FIRST_INDENT_COMPATIBILITY":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.FIRST_INDENT_COMPATIBILITY_PROPERTY"));
          break;
        case "BACKGROUND_COLOR":
          // A background color equal to the font default is dropped, so the span style holds no
          // explicit default.
          getNewOrExistingSpanStyle().setBackgroundColor(convertColor((Color)propertyValue, FontInformation.DEFAULT_BACKGROUND_COLOR));
          break;
        case "SPELLCHECK":
          getNewOrExistingSpanStyle().setSpellchecking(convertOnOff((OnOffType) propertyValue));
          break;
        case "REMOVE_BLANKS_INFRONT_PUNCTUATION":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.REMOVE_BLANKS_INFRONT_PUNCTUATION_PROPERTY"));
          break;
        case "FIRST_LEVEL_BULLET_DOT":
          updateNumberingState(propertyName, propertyValue);
          break;
        case "BULLET_DEFAULTS":
          updateNumberingState(propertyName, propertyValue);
          break;
        // PREV_WIDOWS is read but deliberately converts to nothing, without a warning.
        case "PREV_WIDOWS":
          break;
        case "WIDOWS":
          getNewOrExistingParStyle().setWidows((Integer) propertyValue);
          break;
        case "SPACE_BEFORE_RESOLUTION":
          spaceBeforeResolution = convertSpaceResolution((SpaceResolution) propertyValue);
          break;
        case "BIND_WITH_NEXT":
          getNewOrExistingParStyle().setKeepWithNext((Boolean) propertyValue);
          break;
        case "MINIMUM_SPACE":
          mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.MINIMUM_SPACE_PROPERTY"));
          break;
        case "BIND_LINES":
          getNewOrExistingParStyle().setKeepTogether((Boolean) propertyValue);
          break;
        case "INDENT_RIGHT":
          // Integer values for indents and spacing are millipoints and must be Integer, or the
          // cast fails.
          getNewOrExistingParStyle().setRightIndent(UnitValue.valueOf(((Integer) propertyValue).doubleValue(), MPT));
          break;
        case "DEFAULT_FONT":
          mDefaultFont = FontConverter.convertToFontData((FontInformation) propertyValue);
          break;
        case "BULLET_CHAR":
        case "BULLET_COLOR":
        case "BULLET_FONT":
        case "BULLET_NUMBER_VALUE":
        case "BULLET_POSTFIX":
        case "BULLET_PREFIX":
        case "BULLET_TYPE":
        case "BULLET_LEVEL":
          updateNumberingState(propertyName, propertyValue);
          break;
        case "BREAK_AFTER":
          getNewOrExistingParStyle().setBreakAfter(convertBreakType((BreakType) propertyValue));
          break;
        case "SPACE_AFTER":
          spaceAfterDistance = UnitValue.valueOf(((Integer)propertyValue).doubleValue(), MPT);
          break;
        case "MODEL_ALIGNED":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.MODEL_ALIGNED_PROPERTY"));
          break;
        case "BULLET_GRAPHICS_DATA":
          updateNumberingState(propertyName, propertyValue);
          break;
        case "ID":
          mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.ID_PROPERTY"));
          break;
        case "BIND_WITH_PREVIOUS":
          getNewOrExistingParStyle().setKeepWithPrevious((Boolean) propertyValue);
          break;
        case "BOX_END":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.BOX_END_PROPERTY"));
          break;
        case "NEXT_CASE_CORRECTION":
          convertCaseCorrectionType((CaseCorrectionType)propertyValue);
          break;
        case "SPACE_AFTER_RESOLUTION":
          spaceAfterResolution = convertSpaceResolution((SpaceResolution) propertyValue);
          break;
        case "INDENT_RIGHT_CALCULATED":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.INDENT_RIGHT_CALCULATED_PROPERTY"));
          break;
        case "INDENT_FIRST":
          mFirstIndent = UnitValue.valueOf(((Integer)propertyValue).doubleValue(), MPT);
          break;
        case "TEXT_THROUGH_EMPTY_TABS":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.TEXT_THROUGH_EMPTY_TABS_PROPERTY"));
          break;
        case "SPACE_BEFORE":
          spaceBeforeDistance = UnitValue.valueOf(((Integer)propertyValue).doubleValue(), MPT);
          break;
        case "LINE_SPACING":
          getNewOrExistingParStyle().setLineSpacing(convertLineSpacing((LineSpacing) propertyValue));
          break;
        case "REDUCE_MULTIPLE_BLANKS":
          getNewOrExistingSpanStyle().setReduceMultipleBlanks((Boolean) propertyValue);
          break;
        case "DEFAULT_COLOR":
          // A text color equal to the default font color is dropped, in the same way as the
          // background color.
          getNewOrExistingSpanStyle().setTextColor(convertColor((Color)propertyValue, FontInformation.DEFAULT_FONT_COLOR));
          break;
        case "HYPHENATION":
          getNewOrExistingSpanStyle().setHyphenation(convertOnOff((OnOffType) propertyValue));
          break;
        case "TOP_LINE_DISTANCE":
          mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.TOP_LINE_DISTANCE_PROPERTY"));
          break;
        case "UNDERLINE_THROUGH_TABS":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.UNDERLINE_THROUGH_TABS_PROPERTY"));
          break;
        case "INDENT_LEFT":
          mLeftIndent = UnitValue.valueOf(((Integer)propertyValue).doubleValue(), MPT);
          break;
        case "BOX_START":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.BOX_START_PROPERTY"));
          break;
        case "ORPHANS":
          getNewOrExistingParStyle().setOrphans((Integer) propertyValue);
          break;
        case "SPACE_AFTER_FROM_BLANK_LINE":
          mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Paragraph.SPACE_AFTER_FROM_BLANK_LINE_PROPERTY"));
          break;
        case "LOCALE":
          // String.valueOf lets the "off" check work for any value type, including null. Any other
          // value must be a Locale, or the cast throws ClassCastException.
          if ("off".equalsIgnoreCase(String.valueOf(propertyValue)))
          {
            mLanguague = null;
            // The language is cleared on an existing span builder only; no span builder is created
            // just to clear it.
            if (mSpanStyleBuilder != null) mSpanStyleBuilder.setLanguage(null);
          }
          else
          {
            Locale locale = (Locale)propertyValue;
            mLanguague = Language.newLanguage(locale.getLanguage(), locale.getCountry(), locale.getVariant());
          }
          break;
        case "ROLE":
          try
          {
            // convertRole throws IllegalArgumentException for names that are not RoleType
            // constants. The catch turns that into a report warning, so the role stays unset.
            RoleType newRole = convertRole(propertyValue);
            getNewOrExistingParStyle().setRole(newRole);
          }
          catch (IllegalArgumentException e)
          {
            // if the string is none of the known roles, nothing remains to set
            mReport.warn("Unknown accessibility role type " + propertyValue);
          }
          break;
        // Names not listed are ignored without a report entry.
        default:
          break;
      }
    }

    // Spacing is assembled after the loop because distance and resolution come as separate
    // properties in any map order. If only one of them is present, the other is taken from the
    // paragraph style.
    if ((spaceAfterDistance != null) || (spaceAfterResolution != null))
    {
      getNewOrExistingParStyle().setSpaceAfter(pullMissingSpacingValuesFromParent(spaceAfterDistance, spaceAfterResolution, BackgroundBorderProperties.SPACE_AFTER));
    }
    if ((spaceBeforeDistance != null) || (spaceBeforeResolution != null))
    {
      getNewOrExistingParStyle().setSpaceBefore(pullMissingSpacingValuesFromParent(spaceBeforeDistance, spaceBeforeResolution, BackgroundBorderProperties.SPACE_BEFORE));
    }
  }


  /**
   * Converts the given Plain DocumentRole to
   * a TONIC RoleType
   */
  public static RoleType convertRole(Object newRole) throws  IllegalArgumentException
  {
    if (newRole == null)
      return null;

    // convert the toString representation of the role into
    // an upper case representation to be able to handle lower
    // case role definitions.

    String roleStr = newRole.toString().toUpperCase(Locale.ROOT);
    // Enum.valueOf matches the exact constant name, which is why the string is upper-cased first.
    // For example, "heading" becomes "HEADING".
    return RoleType.valueOf(roleStr);
  }


  public static Spacing convertSpacing(Integer spaceDistance, SpaceResolution spaceResolution)
  {
    if ((spaceDistance == null) && (spaceResolution == null))
    {
      return null;
    }
    // A missing distance becomes 0 mm and a missing resolution becomes COMBINE. Both missing
    // yields null rather than a spacing.
    return new Spacing((spaceDistance == null) ? UnitValue.valueOf(0.0, MM) : convertUnitValue(spaceDistance),
                       (spaceResolution == null) ? SpacingResolution.COMBINE: convertSpaceResolution(spaceResolution));
  }

  public static Alignment convertVerticalAlignment(final VerticalAlignment alignment)
  {
    if (alignment == null)
    {
      return null;
    }
    switch (alignment)
    {
      // TOP and BOTTOM map to FIRST and LAST; other values give null.
      case TOP:
        return Alignment.FIRST;
      case CENTER:
        return Alignment.CENTER;
      case BOTTOM:
        return Alignment.LAST;
      default:
        return null;
    }
  }


  /**
   * Pulls in the already defined spacing properties from the paragraph style and applies them to the missing parameters of spacing distance or resolution.
   */
  private Spacing pullMissingSpacingValuesFromParent(UnitValue spacingDistance, SpacingResolution spacingResolution,
                                                     Property<Spacing, BackgroundBorderPropertyGroup> backgroundBorderPropGroup)
  {
    // Only a spacing set locally on the paragraph builder is used as the parent. A missing
    // distance becomes 0 mpt, while a missing resolution stays null when no parent spacing exists.
    Spacing parentSpacing = getParStyleProperty(backgroundBorderPropGroup);
    if ((parentSpacing != null) && (spacingDistance == null)) spacingDistance = parentSpacing.getDistance();
    if ((parentSpacing != null) && (spacingResolution == null)) spacingResolution = parentSpacing.getResolution();
    return new Spacing((spacingDistance != null) ? spacingDistance : UnitValue.valueOf(0.0, MPT), spacingResolution);
  }


  /**
   * Looks for and returns a local (!) property from the property group.
   * @param property The property to retrieve from the group.
   * @return Null if the local property could not be found.
   */
  private <T, X extends PropertyGroup> T getParStyleProperty(Property<T, X> property)
  {
    // Without a paragraph builder there is no parent value, so the callers fall back to their
    // defaults.
    if (mParStyleBuilder != null)
    {
      return mParStyleBuilder.getBuiltInstance().getLocalProperty(property);
    }
    return null;
  }


  /**
   * Removes a local (!) property from a AbstractStyle
   * @param property The property to remove from the group.
   */
  public static <T, X extends PropertyGroup> void removeStyleProperty(Property<T, X> property, AbstractStyle abstractStyle)
  {
    if (abstractStyle != null)
    {
      // The property is first set to null and then removed from the local value map, so neither a
      // null entry nor the old value stays behind.
      Object localProperty = abstractStyle.getLocalProperty(property);
      if (localProperty != null)
      {
        abstractStyle.setProperty(property, null);
      }
      abstractStyle.getLocalPropertyValues().remove(property);
    }
  }


  /**
   * Removes a local (!) property from a span style.
   * @param property The property to remove from the group.
   */
  public static <T, X extends PropertyGroup> void removeSpanStyleProperty(Property<T, X> property, SpanStyle.Builder builder)
  {
    if (builder != null)
    {
      // Works on the builder's built instance directly, in the same two steps as
      // removeStyleProperty.
      T localProperty = builder.getBuiltInstance().getLocalProperty(property);
      if (localProperty != null)
      {
        builder.getBuiltInstance().setProperty(property, null);
      }
      builder.getBuiltInstance().getLocalPropertyValues().remove(property);
    }
  }


  /**
   * Removes a local (!) property from a paragraph style.
   * @param property The property to remove from the group.
   */
  public static <T, X extends PropertyGroup> void removeParStyleProperty(Property<T, X> property, ParStyle.Builder builder)
  {
    if (builder != null)
    {
      // Works on the builder's built instance directly, in the same two steps as
      // removeStyleProperty.
      T localProperty = builder.getBuiltInstance().getLocalProperty(property);
      if (localProperty != null)
      {
        builder.getBuiltInstance().setProperty(property, null);
      }
      builder.getBuiltInstance().getLocalPropertyValues().remove(property);
    }
  }


  /**
   * Handles those given properties that are relevant to the numbering state,
   * creating a new instance the first time this method is called.
   *
   * @param propertyName The properties name to search for in the conversion table.
   * @param propertyValue The value of the property to process.
   */
  private void updateNumberingState(String propertyName, Object propertyValue)
  {
    switch(propertyName)
    {
      // Warning-only cases do not create a numbering state; only assigned values do, through
      // getNewOrExistingNumberingState.
      case "BULLET_BG_COLOR":
        mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.BULLET_BG_COLOR_PROPERTY"));
        break;
      case "BULLET_CHAR":
        getNewOrExistingNumberingState().mBulletChar = (Character)propertyValue;
        break;
      case "BULLET_COLOR":
        mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.BULLET_COLOR_PROPERTY"));
        break;
      case "BULLET_FONT":
        mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.BULLET_FONT_PROPERTY"));
        break;
      case "FIRST_LEVEL_BULLET_DOT":
        getNewOrExistingNumberingState().mFirstLevelBulletDot = (Boolean)propertyValue;
        break;
      case "BULLET_DEFAULTS":
        mReport.warn(Messages.notImplemented("PlainModelConverter.Properties.Paragraph.BULLET_DEFAULTS_PROPERTY"));
        break;
      case "BULLET_GRAPHICS_DATA":
        getNewOrExistingNumberingState().mBulletGraphicsData = (GraphicsBulletData)propertyValue;
        break;
      case "BULLET_NUMBER_VALUE":
        getNewOrExistingNumberingState().mBulletValue = (Integer)propertyValue;
        break;
      case "BULLET_POSTFIX":
        getNewOrExistingNumberingState().mBulletSuffix = (String)propertyValue;
        break;
      case "BULLET_PREFIX":
        getNewOrExistingNumberingState().mBulletPrefix = (String)propertyValue;
        break;
      case "BULLET_TYPE":
        getNewOrExistingNumberingState().mBulletType = (BulletType)propertyValue;
        break;
      case "BULLET_LEVEL":
        getNewOrExistingNumberingState().mBulletLevel = (Integer)propertyValue;
        break;
        default:
        break;
    }
  }


  private void convertCaseCorrectionType(CaseCorrectionType caseCorrectionType)
  {
    // The value must not be null, because a switch on a null enum throws NullPointerException.
    // Constants not listed leave the next case correction unset.
    switch (caseCorrectionType)
    {
      case NONE:
        getNewOrExistingParStyle().setNextCaseCorrection(NextCaseCorrection.NONE);
        break;
      case LOWER:
        getNewOrExistingParStyle().setNextCaseCorrection(NextCaseCorrection.LOWER);
        break;
      case UPPER:
        getNewOrExistingParStyle().setNextCaseCorrection(NextCaseCorrection.UPPER);
        break;
    }
  }


  /**
   * Converts a ParagraphAlign into a Align object.
   * Will return null for a non-defined ParagraphAlign value.
   * @param paragraphAlign The align to convert.
   * @return The converted Align object.
   */
  public static Align convertParagraphAlign(final ParagraphAlign paragraphAlign)
  {
    if (paragraphAlign == null)
    {
        return null;
    }
    // Numeric align values 1 to 4 map to LEFT, JUSTIFIED, RIGHT and CENTER. Any other value
    // returns null, and convert() then sets no align.
    switch (paragraphAlign.value())
    {
      case 1:
        return Align.LEFT;
      case 2:
        return Align.JUSTIFIED;
      case 3:
        return Align.RIGHT;
      case 4:
        return Align.CENTER;
      default:
        return null;
    }
  }


  /**
   * Converts a list with TabStops to a Tabs object.
   *
   * @param tabStops The tab stops to process.
   * @param report Where problems are reported to.
   * @return The converted Tabs object.
   */
  public static Tabs convertTabs(List<TabStop> tabStops, ConversionReport report)
  {
    if (tabStops == null)
    {
      return null;
    }

    List<Tab> tabs = new ArrayList<>();
    for (TabStop tabStop : tabStops)
    {
      // Tab positions are millipoints. A tab type or underline style not covered by the switches
      // becomes null in the Tab.
      tabs.add(new Tab(UnitValue.valueOf(tabStop.getPosition(), MPT),
                       convertTabType(tabStop.getType()),
                       convertTabStyle(tabStop.getUnderline(), report)));
    }

    return new Tabs(tabs);
  }


  /**
   * Converts a tab underline style to an UnderlineStyle
   */
  private static UnderlineStyle convertTabStyle(de.dorrevia.mtext.editor.model.UnderlineStyle oldTabStyle, ConversionReport report)
  {
    // The value must not be null, because a switch on a null enum throws NullPointerException.
    switch(oldTabStyle)
    {
      case DEFAULT: return UnderlineStyle.DEFAULT;
      case DOTS: return UnderlineStyle.DOTS;
      case DOUBLE: return UnderlineStyle.DOUBLE;
      case LINE: return UnderlineStyle.LINE;

      /** merge nonexisting UnderlineStyles to those that exist in the tonic model */
      case STARSLEFT:
        // Both star variants collapse to STARS. The fallback is reported only when a report is
        // given.
        if (null != report)
          report.warn(Messages.fallback("PlainModelConverter.Properties.UnderlineStyle.STARSLEFT", "PlainModelConverter.Properties.UnderlineStyle.STARS"));
        return UnderlineStyle.STARS;

      /** merge nonexisting UnderlineStyles to those that exist in the tonic model */
      case STARSRIGHT:
        if (null != report)
          report.warn(Messages.fallback("PlainModelConverter.Properties.UnderlineStyle.STARSRIGHT", "PlainModelConverter.Properties.UnderlineStyle.STARS"));
        return UnderlineStyle.STARS;
    }

    return null;
  }

  /**
   * Converts Plain-DOM's tab Types to Tonic-DOM's tab Types
  */
  private static TabType convertTabType(TabStop.Type oldTabType)
  {
    // Type ids 1 to 4 are mapped; any other id gives null.
    switch (oldTabType.getId())
    {
      case 1: return TabType.LEFT;
      case 2: return TabType.RIGHT;
      case 3: return TabType.CENTERED;
      case 4: return TabType.DECIMAL;
    }

    return null;
  }

  /**
   * Converts an OnOffType into a boolean.
   * @param onOff The onOff value to convert.
   * @return True if the value is ON.
   */
  private static boolean convertOnOff(OnOffType onOff)
  {
    // Anything but ON, null included, converts to false.
    if (onOff == OnOffType.ON)
    {
      return true;
    }
    return false;
  }


  /**
   * Conversion for doc models BreakType to tonic models BreakType.
   * Break types not supported by TONIC are returned as null.
   *
   * @return The converted TONIC break type.
   */
  @SuppressWarnings("all")
  public static de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType convertBreakType(BreakType breakType)
  {
    if (breakType == null)
    {
      return null;
    }
    // Idents 0, 1, 2 and 8 are mapped. Any other ident returns null, which clears the break on the
    // paragraph style.
    switch (breakType.getIdent())
    {
      case 2:
        return de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType.COLUMN;
      case 1:
        return de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType.PAGE;
      case 8:
        return de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType.PAGE_FORCED;
      case 0:
        return de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType.NONE;
      default:
        return null;
    }
  }


  private static SpacingResolution convertSpaceResolution(SpaceResolution spaceResolution)
  {
    // The value must not be null, because a switch on a null enum throws NullPointerException.
    // Values other than COMBINE and OVERWRITE give null.
    switch (spaceResolution)
    {
      case COMBINE:
        return SpacingResolution.COMBINE;
      case OVERWRITE:
        return SpacingResolution.OVERWRITE;
      default:
        return null;
    }
  }

  public static de.dorrevia.mtext.tonic.dom.style.proptypes.Color convertColor(Color color)
  {
    return convertColor(color, null);
  }

  public static de.dorrevia.mtext.tonic.dom.style.proptypes.Color convertColor(Color color, Color ignorableDefault)
  {
    // Returning null for the ignorable default keeps default colors out of the style. With a null
    // default, only a null color returns null here.
    if ((color == null) || (color.equals(ignorableDefault)))
    {
      return null;
    }

    // NONE is checked before the color space, so it never reaches the RGB or CMYK conversion.
    if (Color.NONE.equals(color))
    {
      return de.dorrevia.mtext.tonic.dom.style.proptypes.Color.NONE;
    }

    switch (color.getColorSpace())
    {
      case RGB:
        // RGB colors are made fully opaque, with alpha 0xff.
        return de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromRGBA(color.r(), color.g(), color.b(), 0xff);
      case CMYK:
        float[] cmyk = ((CMYKColor)color).getCMYK();
        // CMYK components are passed as floats with full opacity 1.0f. Color spaces other than RGB
        // and CMYK return null.
        return de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromCMYKFloat(cmyk[0], cmyk[1], cmyk[2], cmyk[3], 1.0f);
    }
    return null;
  }

  public static de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing convertLineSpacing(final de.dorrevia.mtext.editor.model.LineSpacing lineSpacing)
  {
    if (lineSpacing == null)
    {
      return null;
    }
    switch (lineSpacing.getType())
    {
      case DEFAULT:
        // DEFAULT and FIX values are millipoints, while PERCENT values are relative. Types not
        // listed give null.
        return new de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing(LineSpacingType.LEADING, UnitValue.valueOf(lineSpacing.getValue(), MPT));
      case FIX:
        return new de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing(LineSpacingType.FIXED, UnitValue.valueOf(lineSpacing.getValue(), MPT));
      case PERCENT:
        return new de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing(LineSpacingType.PROPORTIONAL, UnitValue.valueOf(lineSpacing.getValue(), RELATIVE));
      default:
        return null;
    }
  }

  public static UnitValue convertUnitValue(Integer distanceInMPT)
  {
    if (distanceInMPT == null)
    {
      return null;
    }
    // Millipoints go through inches into millimetres. For example, 72000 mpt is one inch, which
    // gives 25.4 mm.
    return UnitValue.valueOf(UnitValue.mptToInch(distanceInMPT.doubleValue()) * 25.4, MM);
  }

    public static UnitValue convertUnitValue(final de.dorrevia.mtext.editor.model.UnitValue unitValue)
    {
        if (unitValue == null)
        {
            return null;
        }

        de.dorrevia.mtext.editor.model.UnitValue.Unit  oldUnit = unitValue.getUnit();
        // The value is first read in its own unit. The MGRAF_UNIT, INTERNAL and fallback branches
        // then re-read it in the target unit.
        double                                      unitValueValue = unitValue.getValue(unitValue.getUnit());
        UnitValue.Unit                              unit;

        if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.MM.getId() )
        {
          unit = UnitValue.Unit.MM;
        }
        else if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.CM.getId() )
        {
          unit = UnitValue.Unit.CM;
        }
        else if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.INCH.getId() )
        {
          unit = UnitValue.Unit.INCH;
        }
        else if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.POINT.getId() )
        {
          unit = UnitValue.Unit.PT;
        }
        else if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.MGRAF_UNIT.getId() )
        {
          // MGRAF_UNIT values are expressed in millimetres.
          unit = UnitValue.Unit.MM;
          unitValueValue = unitValue.getValue(de.dorrevia.mtext.editor.model.UnitValue.MM);
        }
        else if( oldUnit.getId() == de.dorrevia.mtext.editor.model.UnitValue.INTERNAL.getId()  )
        {
          // INTERNAL values, like all unknown units, become millipoints.
          unit = UnitValue.Unit.MPT;
          unitValueValue = unitValue.getValue(de.dorrevia.mtext.editor.model.UnitValue.MILLIPOINT);
        }
        else
        {
          // all other units are converted to millipoints
          unit = UnitValue.Unit.MPT;
          unitValueValue = unitValue.getValue(de.dorrevia.mtext.editor.model.UnitValue.MILLIPOINT);
        }

        return UnitValue.valueOf(unitValueValue,unit);
    }


  /**
   * Returns the numbering state, creating a new instance if the state hasn't been initialized yet.
   * @return described.
   */
  private NumberingState getNewOrExistingNumberingState()
  {
    if (mNumberingState == null)
    {
      mNumberingState = new NumberingState();
    }

    return mNumberingState;
  }


  private ParStyle.Builder getNewOrExistingParStyle()
  {
    if (mParStyleBuilder == null)
    {
      // The builder is created lazily, only once a property actually needs to be written.
      mParStyleBuilder = ParStyle.builder();
    }
    return mParStyleBuilder;
  }

  private SpanStyle.Builder getNewOrExistingSpanStyle()
  {
    if (mSpanStyleBuilder == null)
    {
      mSpanStyleBuilder = SpanStyle.builder();
    }
    return mSpanStyleBuilder;
  }
}
