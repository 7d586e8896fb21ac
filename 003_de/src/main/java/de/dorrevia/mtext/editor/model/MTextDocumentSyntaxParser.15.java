package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.util.localization.UserLanguage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses command parameters into results. mRelaxed decides whether duplicates are rejected and
 * whether errors are kept in the result.
 */
public class MTextDocumentSyntaxParser {

  private static final Object PAR_ID_LOWERCASE = "id".toLowerCase();
  private static final String PAR_SPELLCHECK_PROPERTY_LOWERCASE = "spellcheck".toLowerCase();
  private static final String PAR_HYPHENATION_PROPERTY_LOWERCASE = "hyphenation".toLowerCase();
  private static final String PAR_BREAK_BEFORE_LOWERCASE = "breakBefore".toLowerCase();
  private static final String PAR_BREAK_AFTER_LOWERCASE = "breakAfter".toLowerCase();
  private static final String PAR_LINE_SPACING_LOWERCASE = "lineSpacing".toLowerCase();

  private static final String PAR_NEXT_CASE_CORRECTION_LOWERCASE = "nextCaseCorrection".toLowerCase();

  private static final String PAR_SPACEBEFORE_LOWERCASE = "spaceBefore".toLowerCase();
  private static final String PAR_SPACEAFTER_LOWERCASE = "spaceAfter".toLowerCase();
  public static final String PAR_SPACEBEFORE_RESOLUTION_LOWERCASE =
      "spaceBeforeResolution".toLowerCase();
  public static final String PAR_SPACEAFTER_RESOLUTION_LOWERCASE =
      "spaceAfterResolution".toLowerCase();
  public static final String PAR_KEEPWITHNEXT_ATTRIBUTE =
      "keepWithNext".toLowerCase();
  public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE =
      "keepWithPrevious".toLowerCase();
  private static final String PAR_TOP_DISTANCE_LOWERCASE =
      "TopDistance".toLowerCase();
  private static final String PAR_UNDERLINE_TABS = "underlineInTabs".toLowerCase();

  private final RelaxedModeLevel mRelaxed;
  private final MTextDocumentSyntaxHandler mHandler;
  protected final CommandParameterParser mParamParser = new CommandParameterParser();

  public enum RelaxedModeLevel {
    STRICT,
    SYNTAX_CHECK,
    SYNTAX_TREE;
  }

  /**
   * Reads the name=value pairs that remain in mParamParser into a ParagraphPropertiesParseResult.
   * Names match without regard to case, and many names have short aliases.
   */
  ParagraphPropertiesParseResult parseParagraphProperties(
      final String line, MTextFormatException previousError) throws MTextFormatException {
    FontInformation bulletFont = null;
    Color defaultBulletFontColor = null;
    Color defaultBulletFontBgColor = null;
    GraphicsBulletData bulletGraphicsData = null;
    boolean bulletGraphicsDataOccurence = false;
    boolean bulletSizeOccurence = false;
    // Duplicate detection is on only for exactly SYNTAX_CHECK. STRICT and SYNTAX_TREE accept
    // repeated parameters, and with a plain HashMap a later value can overwrite an earlier one.
    final boolean noDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);
    final Map<String, Object> graphicsBulletProperties =
        noDuplicates ? new UniqueParamMap<String, Object>()
            : new HashMap<String, Object>();

    final ParagraphPropertiesParseResult result =
        new ParagraphPropertiesParseResult(noDuplicates);

    final List<MTextFormatException> exceptions =
        new ArrayList<MTextFormatException>();
    // previousError is placed first, so it precedes this line's own errors in the collected list.
    if (previousError != null) {
      exceptions.add(previousError);
    }

    // With no parameters, the result is returned as constructed, and previousError is not recorded
    // anywhere.
    if (mParamParser.hasMore()) {
      while (mParamParser.hasMore()) {
        try {
          final String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();

          boolean found = false;
          // Dispatch is on the lowercased name's first letter. A name whose first letter has no
          // case leaves found false and is reported below.
          switch (next.charAt(0)) {
          case 'a':
            // A one-letter name is shorthand for the long name tested with it in the same case:
            // "a" means align, "b" means bullet, and so on.
            if ((next.length() == 1) || "align".equals(next)) {
              result.setAlign(parseParagraphAlign(line));
              found = true;
            }
            break;
          case 'b':
            if (PAR_BREAK_BEFORE_LOWERCASE.equals(next)) {
              final BreakType bt = parseBreakType(line, true, mParamParser);
              addParPropertyResult(result, "BREAK_BEFORE", bt, next);
              found = true;
            } else if (PAR_BREAK_AFTER_LOWERCASE.equals(next)) {
              final BreakType bt = parseBreakType(line, true, mParamParser);
              addParPropertyResult(result, "BREAK_AFTER", bt, next);
              found = true;
            } else if ((next.length() == 1) || "bullet".equals(next)) {
              final BulletType bt = parseBulletType(line);
              addParPropertyResult(result, "BULLET_TYPE", bt, next);
              found = true;
            } else if ("bc".equals(next) || "bulletchar".equals(next)) {
              final String value = mParamParser.nextParam(true);
              // The bullet character must be exactly one character long. Longer values are
              // rejected.
              if (value.length() == 1) {
                addParPropertyResult(result, "BULLET_CHAR", value.charAt(0), next);
              } else {
                throw invalidParameter(mParamParser.getCommand(), line, next, mParamParser.getLastTokenOffset(),
                    ParserTokenType.SINGLE_CHARACTER);
              }
              found = true;
            } else if ("bp".equals(next) || "bulletprefix".equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "BULLET_PREFIX", value, next);
              found = true;
            } else if ("bs".equals(next) || "bulletsuffix".equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "BULLET_POSTFIX", value, next);
              found = true;
            } else if ("bv".equals(next) || "bulletvalue".equals(next)) {
              final String value = mParamParser.nextParam(true);
              int bulletValue;
              if ("continue".equalsIgnoreCase(value)) {
                // "continue" is stored as Integer.MAX_VALUE rather than as a number.
                bulletValue = Integer.MAX_VALUE;
              } else {
                try {
                  bulletValue = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                  if (value.indexOf('*') > -1) {
                    bulletValue = Integer.MAX_VALUE;
                  }
                  throw invalidNumericParameter(mParamParser.getCommand(), mParamParser.getOriginalLine(), value,
                      mParamParser.getLastTokenOffset());
                }
              }
              addParPropertyResult(result, "BULLET_NUMBER_VALUE", bulletValue, next);
              found = true;

            } else if ("bl".equals(next) || "bulletlevel".equals(next)) {
              final int value = mParamParser.nextIntParam(0, true);
              addParPropertyResult(result, "BULLET_LEVEL", value, next);
              found = true;

            } else if ("bf".equals(next) || "bulletfont".equals(next)) {
              // Bullet colors already read are applied to the new font. "bo" and "br" also update
              // an existing font, so their order relative to "bf" does not matter.
              bulletFont = parseBulletFont(line, result);
              if (defaultBulletFontColor != null) {
                bulletFont.setColor(defaultBulletFontColor);
              }
              if (defaultBulletFontBgColor != null) {
                bulletFont.setBackgroundColor(defaultBulletFontBgColor);
              }
              found = true;
            } else if ("bg".equals(next) || "bulletgraphic".equals(next)) {
              try {
                // A repeated key in the map is only a marker here and its exception is swallowed.
                // The occurrence flag checked after parsing is what reports the duplicate.
                graphicsBulletProperties.put(next, null);
              } catch (DuplicateParameterException ex) {
                // ignored
              }
              // The graphic is parsed before the duplicate check, so a repeated "bg" still
              // consumes its value and leaves the parser at the next parameter.
              bulletGraphicsData = parseGraphicsBulletType(line, bulletGraphicsData);
              if (noDuplicates && bulletGraphicsDataOccurence) {
                throw new DuplicateParameterException(next);
              }
              bulletGraphicsDataOccurence = true;
              found = true;
            } else if ("bo".equals(next) || "bulletcolor".equals(next)) {
              try {
                graphicsBulletProperties.put(next, null);
              } catch (DuplicateParameterException ex) {
                // ignored
              }
              defaultBulletFontColor =
                  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BULLET_COLOR", defaultBulletFontColor, next);
              // Applies the color to graphic data built by an earlier "bg" or "bz". For graphic
              // data created later by "bz", the color is taken from defaultBulletFontColor
              // instead.
              if (bulletGraphicsData != null) {
                bulletGraphicsData = bulletGraphicsData.modify(defaultBulletFontColor);
              }
              if (bulletFont != null) {
                bulletFont.setColor(defaultBulletFontColor);
              }
              found = true;
            } else if ("br".equals(next) || "bulletbgcolor".equals(next)) {
              defaultBulletFontBgColor =
                  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BULLET_BG_COLOR", defaultBulletFontBgColor, next);
              if (bulletFont != null) {
                bulletFont.setBackgroundColor(defaultBulletFontBgColor);
              }
              found = true;
            } else {
              if ("bz".equals(next) || "bulletsize".equals(next)) {
                try {
                  graphicsBulletProperties.put(next, null);
                } catch (DuplicateParameterException ex) {
                  // duplicates are detected by the occurrence flag below
                }
                // The size is read before the duplicate check so the value's tokens are consumed
                // even when the repeat is reported.
                final double size = mParamParser.nextNumericParam(0.0, true);
                if (noDuplicates && bulletSizeOccurence) {
                  throw new DuplicateParameterException(next);
                }
                bulletSizeOccurence = true;
                // Without a prior graphic, "bz" creates one of the default type, colored by "bo"
                // if seen. Otherwise it keeps the existing type and color and replaces only the
                // size.
                if (bulletGraphicsData == null) {
                  if (defaultBulletFontColor == null) {
                    bulletGraphicsData = new GraphicsBulletData(GraphicsBulletData.DEFAULT_TYPE,
                        size);
                  } else {
                    bulletGraphicsData = new GraphicsBulletData(GraphicsBulletData.DEFAULT_TYPE,
                        defaultBulletFontColor, size);
                  }
                } else {
                  bulletGraphicsData = new GraphicsBulletData(bulletGraphicsData.getType(),
                      bulletGraphicsData.getColor(), size);
                }
                found = true;
              }
            }
            break;
          case 'c':
            if ("color".equals(next)) {
              final Color color = mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "DEFAULT_COLOR", color, next);
              found = true;
            }
            break;
          case 'f':
            if ((next.length() == 1) || "first".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_FIRST", value, next);
              found = true;
            } else if ("font".equals(next)) {
              String value;
              try {
                value = mParamParser.nextParamToRightBracket(false);
              } catch (InvalidParameterValueException ex) {
                throw invalidParameter(MTextCommand.PAR, line, ex.getParameter(),
                    mParamParser.getLastTokenOffset(), ParserTokenType.BULLET_FONT);
              }
              // The offset is captured before parsing the font, so errors about the prefix point
              // at the start of the value.
              int fontParamOffset = mParamParser.getLastTokenOffset();
              // The value must start with "(" (pos 0) or with "font(" in any case (pos 4). For
              // example, "font(Arial,10)" gives pos 4. A value without "(" gives pos -1 and fails
              // one of the two checks.
              int pos = value.indexOf('(');
              if (pos != 0) {
                String prefix = value.substring(0, Math.min(4, value.length()));
                if (!prefix.equalsIgnoreCase("font")) {
                  throw invalidParameter(MTextCommand.PAR, line, value, fontParamOffset,
                      ParserTokenType.BULLET_FONT);
                }
                if (pos != 4) {
                  throw invalidParameter(MTextCommand.PAR, line, value, fontParamOffset, "(");
                }
              }

              final FontInformation font = mParamParser.parseFontInformation(line,
                  value, mParamParser.getLastTokenOffset(), pos, isRelaxed(RelaxedModeLevel.SYNTAX_CHECK),
                  mHandler.getDestinationFontNameAliases());
              addParPropertyResult(result, "DEFAULT_FONT", font, next);
              // The font is recorded before the closing bracket is checked, so a missing ")" is
              // reported while the font property stays set.
              if (!value.endsWith(")")) {
                throw invalidParameter(MTextCommand.PAR, line, value, mParamParser.getPos(), ")");
              }
              found = true;
            } else if ("firstlevelbulletdot".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "FIRST_LEVEL_BULLET_DOT", value, next);
              found = true;
            } else if ("firstindentcompatibility".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "FIRST_INDENT_COMPATIBILITY", value, next);
              found = true;
            } else if ("frameleft".equals(next)) {
              final Border frameLeft = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_LEFT", frameLeft, next);
              found = true;
            } else if ("frameright".equals(next)) {
              final Border frameRight = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_RIGHT", frameRight, next);
              found = true;
            } else if ("frametop".equals(next)) {
              final Border frameTop = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_TOP", frameTop, next);
              found = true;
            } else if ("framebottom".equals(next)) {
              final Border frameBottom = mParamParser.parseBorder(line);
              addParPropertyResult(result, "FRAME_BOTTOM", frameBottom, next);
              found = true;
            } else if ("framebackgroundcolor".equals(next)) {
              final Color frameBackground = mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "FRAME_BACKGROUND_COLOR", frameBackground, next);
              found = true;
            } else if ("framethroughspacing".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(true, false);
              addParPropertyResult(result, "FRAME_THROUGH_SPACING", value, next);
              found = true;
            }
            break;
          case 'h':
            if (PAR_HYPHENATION_PROPERTY_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              OnOffType onOffType = null;
              // Only "On" or "Off" are accepted, compared without regard to case. Any other value
              // is rejected with those two listed.
              if (OnOffType.ON.getAsString().equalsIgnoreCase(value)) {
                onOffType = OnOffType.ON;
              } else if (OnOffType.OFF.getAsString().equalsIgnoreCase(value)) {
                onOffType = OnOffType.OFF;
              }
              if (onOffType == null) {
                throw invalidParameter(mParamParser.getCommand(),
                    line, value, mParamParser.getLastTokenOffset(), new String[] {
                        "On", "Off"
                    });

              }
              addParPropertyResult(result, "HYPHENATION", onOffType, next);
              found = true;
            }
            break;
          case 'i':
            if (PAR_ID_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              addParPropertyResult(result, "ID", value, next);
              found = true;
            }
            break;
          case 'k':
            if ((next.length() == 1) || "keep".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_LINES", value, next);
              found = true;
            } else if ("kn".equals(next) || PAR_KEEPWITHNEXT_ATTRIBUTE.equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_WITH_NEXT", value, next);
              found = true;
            } else if ("kp".equals(next) || PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, true);
              addParPropertyResult(result, "BIND_WITH_PREVIOUS", value, next);
              found = true;
            }
            break;
          case 'l':
            if ((next.length() == 1) || "left".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_LEFT", value, next);
              found = true;
            } else if ("lng".equals(next) || "language".equals(next)) {
              // Uppercasing makes "on" and "off" match regardless of case. These two select the
              // hyphenation locales, and any other value must be a language known to UserLanguage.
              final String lang = mParamParser.nextParam(true).toUpperCase();
              Locale locale = null;
              if ("ON".equals(lang)) {
                locale = Constants.DEFAULT_HYPHENATION_LOCALE;
              } else if ("OFF".equals(lang)) {
                locale = Constants.NO_HYPHENATION_LOCALE;
              } else {
                locale = UserLanguage.getLanguageLocale(lang);
              }
              // A language that maps to no locale is rejected, and the error names the parameter
              // rather than the value.
              if (locale != null) {
                addParPropertyResult(result, "LOCALE", locale, next);
              } else {
                throw invalidParameter(mParamParser.getCommand(),
                    line, next, mParamParser.getLastTokenOffset(),
                    ParserTokenType.LANGUAGE);
              }
              found = true;
            } else if (PAR_LINE_SPACING_LOWERCASE.equals(next)) {
              int value;
              LineSpacing.LineSpacingType type = LineSpacing.LineSpacingType.FIX;
              final String stringParam = mParamParser.nextParam(true);

              // "DEFAULT" gives value 1 of type DEFAULT, and "120%" gives 120 of type PERCENT.
              // Anything else is a length whose unit defaults to centimetres.
              if ("DEFAULT".equalsIgnoreCase(stringParam)) {
                type = LineSpacing.LineSpacingType.DEFAULT;
                value = 1;
              } else if (stringParam.contains("%")) {
                type = LineSpacing.LineSpacingType.PERCENT;
                value = Integer.parseInt(stringParam.substring(0, stringParam.indexOf("%")));
              } else {
                final int ofs = mParamParser.getLastTokenOffset();
                value = mParamParser.parseUnitValue(line, next, ofs, stringParam,
                    Constants.MTextUnit.CM);
              }

              final LineSpacing lineSpacing = new LineSpacing(value, type);
              addParPropertyResult(result, "LINE_SPACING", lineSpacing, next);
              found = true;
            } else if ("link".equals(next)) {
              final LinkStyle linkStyle = mParamParser.parseLinkStyle(line);
              addParPropertyResult(result, "LINK_STYLE",  linkStyle, next);
              found = true;
            }
            break;
          case 'm':
            if ((next.length() == 1) || "minspace".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "MINIMUM_SPACE", value, next);
              found = true;
            }
            break;

          case 'n':
            if ((next.length() == 1) || PAR_NEXT_CASE_CORRECTION_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextParam(true);
              CaseCorrectionType caseCorrectionType = CaseCorrectionType.NONE;
              try {
                caseCorrectionType = CaseCorrectionType.valueOf(value.toUpperCase());
              } catch (IllegalArgumentException ex) {
                throw invalidParameter(mParamParser.getCommand(), value, next,
                    mParamParser.getLastTokenOffset(), getAllowedEnumValues(CaseCorrectionType.class, true));
              }
              addParPropertyResult(result, "NEXT_CASE_CORRECTION", caseCorrectionType, next);
              found = true;
            }
            break;

          case 'o':
            if ((next.length() == 1) || "orphans".equals(next)) {
              final int value = mParamParser.nextIntParam(2, true);
              addParPropertyResult(result, "ORPHANS", value, next);
              found = true;
            }
            break;
          case 'p':
            if ((next.length() == 1) || "prevwidows".equals(next)) {
              final int value = mParamParser.nextIntParam(0, true);
              addParPropertyResult(result, "PREV_WIDOWS", value, next);
              found = true;
            }
            break;
          case 'r':
            if ((next.length() == 1) || "right".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "INDENT_RIGHT", value, next);
              found = true;
            } else if ("ReduceMultipleBlanks".toLowerCase().equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "REDUCE_MULTIPLE_BLANKS", value, next);
              found = true;
            } else if ("Role".toLowerCase().equals(next)) {
              final ElementRoleType role = getElementRoleParam(line, mParamParser);
              addParPropertyResult(result, "ROLE", role, next);
              found = true;
            } else if ("RemoveBlanksInfrontPunctuation".toLowerCase().equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              result.setProperty("REMOVE_BLANKS_INFRONT_PUNCTUATION", value, next);
              found = true;
            }
            break;
          case 's':
            if ((next.length() == 1) || "style".equals(next)) {
              // The flag is taken before addParStyleResult, which records the name. The value is
              // still consumed, so the parser stays aligned when the duplicate error is thrown.
              final boolean throwException = noDuplicates && result.getStyleName() != null;
              addParStyleResult(result, mParamParser.nextAposParam(true));
              if (throwException) {
                throw new DuplicateParameterException(next);
              }
              found = true;
            } else if (PAR_SPACEBEFORE_LOWERCASE.equals(next) || "sb".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "SPACE_BEFORE", value, next);
              found = true;
            } else if (PAR_SPACEAFTER_LOWERCASE.equals(next) || "sa".equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "SPACE_AFTER", value, next);
              found = true;
            } else if (PAR_SPACEAFTER_RESOLUTION_LOWERCASE.equals(next) || "sar".equals(next)) {
              final SpaceResolution resolution = getResolutionParam(next, mParamParser);
              addParPropertyResult(result, "SPACE_AFTER_RESOLUTION", resolution, next);
              found = true;
            } else if (PAR_SPACEBEFORE_RESOLUTION_LOWERCASE.equals(next) || "sbr".equals(next)) {
              final SpaceResolution resolution = getResolutionParam(next, mParamParser);
              addParPropertyResult(result, "SPACE_BEFORE_RESOLUTION", resolution, next);
              found = true;
            } else if (PAR_SPELLCHECK_PROPERTY_LOWERCASE.equals(next)) {
              final String value = mParamParser.nextAposParam(true);
              OnOffType spellcheck = null;
              if (OnOffType.ON.getAsString().equalsIgnoreCase(value)) {
                spellcheck = OnOffType.ON;
              } else if (OnOffType.OFF.getAsString().equalsIgnoreCase(value)) {
                spellcheck = OnOffType.OFF;
              }
              if (spellcheck == null) {
                throw invalidParameter(mParamParser.getCommand(),
                    line, value, mParamParser.getLastTokenOffset(), new String[] {
                        "On", "Off"
                    });

              }
              addParPropertyResult(result, "SPELLCHECK", spellcheck, next);
              found = true;
            }
            break;
          case 't':
            if ((next.length() == 1) || "tabs".equals(next)) {
              // The check runs before setTabs replaces the tabs. A repeated "tabs" still parses
              // and keeps its stop list, then reports the duplicate.
              final boolean throwException = noDuplicates && result.getTabs() != null;
              result.setTabs(parseTabStops(line));
              if (throwException) {
                throw new DuplicateParameterException(next);
              }
              found = true;
            } else if (PAR_TOP_DISTANCE_LOWERCASE.equals(next)) {
              final int value = mParamParser.parseUnitValue(line, next);
              addParPropertyResult(result, "TOP_LINE_DISTANCE", value, next);
              found = true;
            } else if ("textthroughemptytabs".equals(next)) {
              final boolean value = mParamParser.nextBooleanParam(false, false);
              addParPropertyResult(result, "TEXT_THROUGH_EMPTY_TABS", value, next);
              found = true;
            } else if ("textbgcolor".equals(next)) {
              final Color bgColor =  mParamParser.parseColor(MTextCommand.PAR, line, false);
              addParPropertyResult(result, "BACKGROUND_COLOR", bgColor, next);
              found = true;
            }
            break;
          case 'u':
            if (PAR_UNDERLINE_TABS.equals(next)) {
              addParPropertyResult(result, "UNDERLINE_THROUGH_TABS",
                  mParamParser.nextBooleanParam(false, true), next);
              found = true;
            }
            break;
          case 'w':
            if ((next.length() == 1) || "widows".equals(next)) {
              final int value = mParamParser.nextIntParam(2, true);
              addParPropertyResult(result, "WIDOWS", value, next);
              found = true;
            }
            break;
          default:
            break;
          }
          if (!found) {
            // The offset is taken before skipRightEqPart, so the error points at the parameter
            // name. The skip consumes the unknown parameter's value so the loop continues at the
            // next one.
            final int offset = mParamParser.getLastTokenOffset();
            mParamParser.skipRightEqPart();
            throw invalidParameter(mParamParser.getCommand(),
                line, next, offset, new String[] {
                    "align", "bullet", "bulletchar", "bulletprefix", "bulletsuffix", "bulletvalue",
                    "bulletlevel", "bulletfont", "bulletgraphic", "bulletcolor", "bulletbgcolor",
                    "bulletsize", "first", "keep", PAR_KEEPWITHNEXT_ATTRIBUTE, PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "left",
                    "language", "minspace", "orphans", "prevwidows", "right", "style", "spaceBefore",
                    "spaceBeforeResolution", "spaceAfter", "spaceAfterResolution", "tabs", "widows",
                    "TopDistance", "font", "color", "hyphenation", "lineSpacing", "spellcheck", "link"
                });
          }
        } catch (final MTextFormatException ex) {
          // Each parameter's error is collected rather than thrown, so one bad parameter does not
          // stop the remaining ones from being parsed.
          exceptions.add(ex);
        }
      }
      // The graphic data is stored once after the loop because "bo" and "bz" may replace it after
      // "bg" was read. Storing it inside the loop would record an outdated value.
      if (bulletGraphicsData != null) {
        addParPropertyResult(result, "BULLET_GRAPHICS_DATA", bulletGraphicsData, "bulletgraphic");
      }
      // the first line indent defaults to the left indent
      final Object leftIndent = result.getProperty("INDENT_LEFT");
      final Object firstIndent = result.getProperty("INDENT_FIRST");
      // This runs after the loop, so "left" and "first" may appear in either order. An explicit
      // "first" always wins.
      if (firstIndent == null && leftIndent != null) {
        addParPropertyResult(result, "INDENT_FIRST", leftIndent, "first");
      }

      // Collected errors, including previousError, either go into the result or go to
      // checkExceptions together. This way every error on the line is reported at once.
      if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
        result.mException = buildMultiException(exceptions);
      } else {
        checkExceptions(exceptions);
      }
    }

    return result;
  }

  /**
   * A HashMap that rejects a second put for a key already present with
   * DuplicateParameterException. The first put stores the value normally.
   */
  public static class UniqueParamMap<K, V> extends HashMap<K, V> {
    public V put(K key, V value, final String propName) throws MTextFormatException {
      if (containsKey(key)) {
        String errPropName = propName;
        // With no explicit name, the error names the key: ImageProperty by getName(),
        // FormFieldProperty by its enum name(), anything else by toString().
        if (propName == null) {
          if (key instanceof ImageProperty) {
            errPropName = ((ImageProperty) key).getName();
          } else if (key instanceof FormFieldProperty) {
            errPropName = ((FormFieldProperty) key).name();
          } else {
            errPropName = key.toString();
          }
        }
        throw new DuplicateParameterException(errPropName);
      }
      return super.put(key, value);
    }

    /**
     * Because this override declares MTextFormatException and an override cannot add checked
     * exceptions, MTextFormatException must be unchecked. This is also why a plain put through the
     * Map interface can throw DuplicateParameterException.
     */
    @Override
    public V put(K key, V value) throws MTextFormatException {
      return put(key, value, null);
    }
  }

}
