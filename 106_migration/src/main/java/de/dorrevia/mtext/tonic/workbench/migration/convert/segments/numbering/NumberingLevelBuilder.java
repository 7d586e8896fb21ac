/*
 * Turns one legacy NumberingState into a single numbering Level for the tonic style model.
 * fromNumberingState maps the bullet type ident, start value, prefix, suffix and indents onto the
 * builder through chained setters; each setter logs a warning when it replaces a value already
 * set. build() then turns the collected fields into either a text pattern definition or a
 * predefined symbol definition. NumberingSegment keys each builder by getLevel() and calls build()
 * once per level. The pattern buffer is only ever appended to, so build() is meant to run once per
 * instance.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

/**
 * This {@link NumberingLevelBuilder} builds a single numbering {@link Level} from a {@link NumberingState}. The corresponding
 * {@link NumberingSegment} collects one {@link NumberingLevelBuilder} per level and builds them into a single numbering style.
 */
public class NumberingLevelBuilder {

    /**
     * Only used by warnOnOverwrite, so replaced values show up in the log and not in the
     * ConversionReport.
     */
    private static final Log LOG = LogFactory.getLog(NumberingLevelBuilder.class);

    // Translated attributes
    private NumberingType mNumberingType;
    private NumberingFormat mNumberingFormat;

    /**
     * Filled by build() from prefix, level references or character, pattern and suffix, then
     * compiled; nothing in this class clears it between build() calls.
     */
    private final StringBuilder mNumberingPatternBuilder = new StringBuilder();
    /**
     * Used only for CHAR_SYMBOL levels; NUMBERING levels ignore it.
     */
    private BulletSymbol mBulletSymbol;
    /**
     * Numbering tab placed at the left indent by fromNumberingState; null when the state has no
     * left indent.
     */
    private Tab mLevelTab;
    private UnitValue mIndent;
    private UnitValue mFirstLineIndent;
    /**
     * Extra text appended after the numbering and before the suffix; fromNumberingState never sets
     * it, so it is only filled through setPattern.
     */
    private String mPattern;
    /**
     * When set, this literal text replaces the generated "%n" level references in a NUMBERING
     * pattern.
     */
    private String mCharacter;
    private String mPrefix;
    private String mSuffix;
    /**
     * 0 means "not set yet"; fromNumberingState raises it to 1, and build() emits references %1
     * through %mLevel.
     */
    private int mLevel;

    /**
     * Boxed so null can mean "not set"; build() turns a null here or in mFirstLevelDot into false.
     */
    private Boolean mMultilevel;
    private Boolean mFirstLevelDot;
    /**
     * Stays null unless the state gives a bullet value; build() passes it to TextDefinition
     * unchanged, null included.
     */
    private Integer mStartValue;

    /**
     * Requires a bullet type with a non-zero ident; idents 1 to 7 are mapped and any other ident
     * throws IllegalStateException. Prefix, suffix and indents are copied afterwards for every
     * type. Report warnings are added only for the fallback cases 5, 2 and 3.
     */
    public static NumberingLevelBuilder fromNumberingState(NumberingState numberingState, ConversionReport report) {
        // An ident of 0 is rejected the same way as a missing bullet type.
        if (numberingState.mBulletType == null || numberingState.mBulletType.getIdent() == 0) {
            throw new IllegalStateException(
                    String.format("Missing \"bulletType=\" - cannot create NumberingLevelBuilder from this NumberingState: %s", numberingState.toString()));
        }

        NumberingLevelBuilder numberingDefinitionBuilder = new NumberingLevelBuilder();

        // At this point we know a bullet type was defined
        switch (numberingState.mBulletType.getIdent()) {
        case 1: { // Aufzählung
            if (numberingState.mBulletChar != null) {
                // An explicit bullet character becomes literal text in a NUMBERING pattern, so
                // build() adds prefix and suffix around it; no NumberingFormat is set on this
                // path.
                numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING).setCharacter(numberingState.mBulletChar.toString()); // Bullet

            } else {
                // Without a character the level uses the predefined BULLET symbol, and build()
                // then ignores prefix and suffix.
                numberingDefinitionBuilder.setNumberingType(NumberingType.CHAR_SYMBOL).setBulletSymbol(BulletSymbol.BULLET); // Bullet
            }
            break;
        }
        case 2: { // Arabische Zahlen "1."
            numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING).setNumberingFormat(NumberingFormat.ARABIC_NUMERALS);
            if (numberingState.mBulletValue != null) {
                // The start value is copied only when given; otherwise mStartValue stays null.
                numberingDefinitionBuilder.setStartValue(numberingState.mBulletValue);
            }
            break;
        }
        case 3: { // Buchstaben
            numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING).setNumberingFormat(NumberingFormat.LATIN_ALPHABET_LOWER);
            if (numberingState.mBulletValue != null) {
                numberingDefinitionBuilder.setStartValue(numberingState.mBulletValue);
            }
            break;
        }
        case 4: { // Römische Zahlen groß
            numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING).setNumberingFormat(NumberingFormat.ROMAN_NUMERALS);
            if ( numberingState.mBulletValue != null) {
                numberingDefinitionBuilder.setStartValue(numberingState.mBulletValue);
            }
            break;
        }
        case 5: { // Römische Zahlen klein
            numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING).setNumberingFormat(NumberingFormat.ROMAN_NUMERALS);
            if (numberingState.mBulletValue != null) {
                numberingDefinitionBuilder.setStartValue(numberingState.mBulletValue);
            }

            // Lowercase roman numerals get the same ROMAN_NUMERALS format as case 4, so the loss
            // of case is recorded as a fallback in the conversion report.
            report.warn(Messages.fallback("PlainModelConverter.Properties.BulletType.ID_ROMAN_LOWCASE", "PlainModelConverter.Properties.NumberingFormat.ROMAN_NUMERALS"));
            break;
        }
        case 6: { // Mehrstufige Liste
            // Only this case sets a level. Null flags become false and a missing level becomes 1;
            // for example mBulletLevel 3 makes build() produce "%1.%2.%3".
            numberingDefinitionBuilder.setMultilevel(true).setNumberingType(NumberingType.NUMBERING).setNumberingFormat(NumberingFormat.ARABIC_NUMERALS)
                    .setFirstLevelDot(numberingState.mFirstLevelBulletDot == null ? false : numberingState.mFirstLevelBulletDot)
                    .setLevel(numberingState.mBulletLevel == null ? 1 : numberingState.mBulletLevel);
            
            if (numberingState.mBulletValue != null) {
                numberingDefinitionBuilder.setStartValue(numberingState.mBulletValue);
            }
            break;
        }
        case 7: { // Bildaufzählung
            if (numberingState.mBulletGraphicsData != null) {
                BulletSymbol tonicBulletSymbol = null;
                Character tonicDefinedSymbol = null;

                // Graphics bullets either map to a predefined BulletSymbol or to a literal
                // character; the two shaded box types collapse to SQUARE with a report warning.
                switch (numberingState.mBulletGraphicsData.getType().getIdent()) {
                case 0: // Bullet
                    tonicBulletSymbol = BulletSymbol.BULLET;
                    break;
                case 1: // Box
                    tonicBulletSymbol = BulletSymbol.SQUARE;
                    break;
                case 2: // Box, shaded large
                    tonicBulletSymbol = BulletSymbol.SQUARE;
                    report.warn(Messages.fallback("PlainModelConverter.Properties.GraphicsBulletType.ID_BOX_SHADE_LARGE", "PlainModelConverter.Properties.BulletSymbol.SQUARE"));
                    break;
                case 3: // Box, shaded small
                    tonicBulletSymbol = BulletSymbol.SQUARE;
                    report.warn(Messages.fallback("PlainModelConverter.Properties.GraphicsBulletType.ID_BOX_SHADE_SMALL", "PlainModelConverter.Properties.BulletSymbol.SQUARE"));
                    break;
                case 4: // Diamond
                    tonicDefinedSymbol = '♦';
                    break;
                case 5: // Triangle
                    tonicDefinedSymbol = '►';
                    break;
                default:
                    // Unknown graphics types fall back to BULLET without a report warning.
                    tonicBulletSymbol = BulletSymbol.BULLET;
                    break;
                }

                // If a character could be identified - use it
                if (tonicDefinedSymbol != null) {
                    // Diamond and triangle have no predefined symbol, so they are emitted as
                    // literal text through the NUMBERING path.
                    numberingDefinitionBuilder.setNumberingType(NumberingType.NUMBERING);
                    numberingDefinitionBuilder.setCharacter(String.valueOf(tonicDefinedSymbol));
                } else {
                    numberingDefinitionBuilder.setNumberingType(NumberingType.CHAR_SYMBOL).setBulletSymbol(tonicBulletSymbol);
                }
            } else {
                // Type 7 cannot be mapped without graphics data, so the conversion of this state
                // stops here.
                throw new IllegalStateException("BulletType.GRAPHICS specified but not bullet graphics data defined");
            }
            break;
        }
        default:
            // Reached for any ident outside 1 to 7.
            throw new IllegalStateException(String.format("Unable to determine numbering type: %s", numberingState.toString()));
        }

        // Levels start at 1; use the first level if none was set
        if (numberingDefinitionBuilder.getLevel() == 0) {
            // Every case except 6 leaves the level at 0, and setLevel does not warn when replacing
            // 0, so this default is silent.
            numberingDefinitionBuilder.setLevel(1);
        }

        // Prefix and suffix
        if (numberingState.mBulletPrefix != null) {
            numberingDefinitionBuilder.setPrefix(numberingState.mBulletPrefix);
        }

        if (numberingState.mBulletSuffix != null) {
            numberingDefinitionBuilder.setSuffix(numberingState.mBulletSuffix);
        }

        // Left indent is used as position of the numbering tab and as indent
        if (numberingState.mLeftIndent != null) {
            // The same left indent serves both as the numbering tab stop and as the paragraph
            // indent, so the text after the number lines up with the wrapped lines.
            Tab tonicFirst = new Tab(numberingState.mLeftIndent, TabType.LEFT, UnderlineStyle.DEFAULT);
            numberingDefinitionBuilder.setTab(tonicFirst);
            numberingDefinitionBuilder.setIndent(numberingState.mLeftIndent);
        }

        if (numberingState.mFirstIndent != null) {
            // The first-line indent is copied on its own; it may be present without a left indent.
            numberingDefinitionBuilder.setIndentFirstLine(numberingState.mFirstIndent);
        }

        return numberingDefinitionBuilder;
    }

    /**
     * Only logs; the caller's new value is still stored. For example, setting mNumberingType twice
     * logs "Replacing existing ..." with the old and new values, and the second value wins.
     */
    private static void warnOnOverwrite(Object existingField, String existingFieldName, Object newValue) {
        if (existingField != null) {
            LOG.warn(String.format("Replacing existing \"%s\"=\"%s\" with \"%s\"", existingFieldName, existingField, newValue));
        }
    }
    
    public NumberingLevelBuilder setNumberingType(NumberingType numberingType) {
        warnOnOverwrite(mNumberingType, "mNumberingType", numberingType);
        mNumberingType = numberingType;
        return this;
    }

    public NumberingLevelBuilder setNumberingFormat(NumberingFormat numberingFormat) {
        warnOnOverwrite(mNumberingFormat, "mNumberingFormat", numberingFormat);
        mNumberingFormat = numberingFormat;
        return this;
    }

    public NumberingLevelBuilder setBulletSymbol(BulletSymbol bulletSymbol) {
        warnOnOverwrite(mBulletSymbol, "mBulletSymbol", bulletSymbol);
        mBulletSymbol = bulletSymbol;
        return this;
    }

    public NumberingLevelBuilder setTab(Tab tab) {
        warnOnOverwrite(mLevelTab, "mLevelTab", tab);
        mLevelTab = tab;
        return this;
    }

    public NumberingLevelBuilder setIndent(UnitValue indent) {
        warnOnOverwrite(mIndent, "mIndent", indent);
        mIndent = indent;
        return this;
    }

    public NumberingLevelBuilder setIndentFirstLine(UnitValue indentFirstLine) {
        warnOnOverwrite(mFirstLineIndent, "mFirstLineIndent", indentFirstLine);
        mFirstLineIndent = indentFirstLine;
        return this;
    }

    public NumberingLevelBuilder setPattern(String pattern) {
        warnOnOverwrite(mPattern, "mPattern", pattern);
        mPattern = pattern;
        return this;
    }

    public NumberingLevelBuilder setCharacter(String character) {
        warnOnOverwrite(mCharacter, "mCharacter", character);
        mCharacter = character;
        return this;
    }

    public NumberingLevelBuilder setPrefix(String prefix) {
        warnOnOverwrite(mPrefix, "mPrefix", prefix);
        mPrefix = prefix;
        return this;
    }

    public NumberingLevelBuilder setSuffix(String suffix) {
        warnOnOverwrite(mSuffix, "mSuffix", suffix);
        mSuffix = suffix;
        return this;
    }

    public NumberingLevelBuilder setLevel(int level) {
        // The int default 0 means unset, so the first real level is stored without a log line.
        if (mLevel > 0) {
            warnOnOverwrite(mLevel, "mLevel", level);
        }

        mLevel = level;
        return this;
    }

    public NumberingLevelBuilder setFirstLevelDot(boolean firstLevelDot) {
        warnOnOverwrite(mFirstLevelDot, "mFirstLevelDot", firstLevelDot);
        mFirstLevelDot = firstLevelDot;
        return this;
    }

    public NumberingLevelBuilder setStartValue(int startValue) {
        // A null start value means unset, so the first value is stored without a log line.
        if (mStartValue != null) {
            warnOnOverwrite(mStartValue, "mStartValue", startValue);
        }

        mStartValue = startValue;
        return this;
    }

    /**
     * Also read by NumberingSegment.add as the map key, so it must hold the final level before the
     * builder is added.
     */
    public int getLevel() {
        return mLevel;
    }

    public Tab getLevelTab() {
        return mLevelTab;
    }

    public UnitValue getFirstLineIndent() {
        return mFirstLineIndent;
    }

    public UnitValue getIndent() {
        return mIndent;
    }

    public NumberingLevelBuilder setMultilevel(boolean multilevel) {
        warnOnOverwrite(mMultilevel, "mMultilevel", multilevel);
        mMultilevel = multilevel;
        return this;
    }

    /**
     * Skips null and "" so that unset prefix, suffix, pattern or character add nothing to the
     * pattern.
     */
    private void appendIfNotEmpty(String s) {
        if (s != null && !s.isEmpty()) {
            mNumberingPatternBuilder.append(s);
        }
    }

    /**
     * Only NUMBERING and CHAR_SYMBOL types can be built. Unset Boolean flags are fixed to false as
     * a side effect. The result always uses a TAB separator together with the stored tab and
     * indents.
     */
    public Level build() {
        LevelDefinition levelDefinition = null;
        // Every path of fromNumberingState sets a type, so this fails only for builders filled
        // through the setters directly.
        if (mNumberingType == null) {
            throw new IllegalStateException(String.format("Cannot build NumberingLevelDefinition from: %s", this.toString()));
        }

        if (mMultilevel == null) {
            mMultilevel = false;
        }

        if (mFirstLevelDot == null) {
            mFirstLevelDot = false;
        }

        switch (mNumberingType) {
        case NUMBERING:
            appendIfNotEmpty(mPrefix);

            // With no literal character, the pattern lists every level from 1 to mLevel joined by
            // dots; mLevel 2 with prefix "(" and suffix ")" gives "(%1.%2)".
            if (mCharacter == null) {

                // Pattern of all levels up to this one, e.g. "%1.%2.%3"
                StringBuilder sb = new StringBuilder();
                // If mLevel were still 0 the loop would not run and the pattern would hold only
                // prefix, pattern and suffix.
                for (int level = 1; level <= mLevel; level++) {
                    if (sb.length() > 0) {
                        sb.append(".");
                    }

                    sb.append("%").append(level);
                }
                appendIfNotEmpty(sb.toString());
            } else {
                appendIfNotEmpty(mCharacter);
            }

            appendIfNotEmpty(mPattern);
            appendIfNotEmpty(mSuffix);

            // For character numbering mNumberingFormat is null here, and mStartValue is null when
            // no bullet value was given.
            levelDefinition = new TextDefinition(NumberingPattern.compile(mNumberingPatternBuilder.toString()), mNumberingFormat, mStartValue, null);
            break;
        case CHAR_SYMBOL:
            // A symbol level carries only the symbol; prefix, suffix, character and start value
            // are not used.
            levelDefinition = new SymbolDefinition(mBulletSymbol);
            break;
        default:
            throw new IllegalStateException(String.format("NumberingType %s is not supported", mNumberingType));
        }

        // The trailing nulls leave the remaining Level properties unset.
        return new Level(getLevel(), levelDefinition, SeparatorType.TAB, getLevelTab(), getFirstLineIndent(), getIndent(), null, null, null, null);
    }

    @Override
    public String toString() {
        // Used in the exception messages of fromNumberingState and build, so it lists every field,
        // including the pattern buffer.
        return "NumberingLevelBuilder [mNumberingType=" + mNumberingType + ", mNumberingFormat=" + mNumberingFormat + ", mNumberingPatternBuilder="
                + mNumberingPatternBuilder + ", mBulletSymbol=" + mBulletSymbol + ", mLevelTab=" + mLevelTab + ", mIndent=" + mIndent + ", mFirstLineIndent="
                + mFirstLineIndent + ", mPattern=" + mPattern + ", mCharacter=" + mCharacter + ", mPrefix=" + mPrefix + ", mSuffix=" + mSuffix + ", mLevel="
                + mLevel + ", mMultilevel=" + mMultilevel + ", mFirstLevelDot=" + mFirstLevelDot + ", mStartValue=" + mStartValue + "]";
    }

    /**
     * Covers the same fields as equals; mStartValue and the pattern buffer are left out, so
     * builders that differ only in start value hash and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBulletSymbol == null) ? 0 : mBulletSymbol.hashCode());
        result = prime * result + ((mCharacter == null) ? 0 : mCharacter.hashCode());
        result = prime * result + ((mFirstLevelDot == null) ? 0 : mFirstLevelDot.hashCode());
        result = prime * result + ((mFirstLineIndent == null) ? 0 : mFirstLineIndent.hashCode());
        result = prime * result + ((mIndent == null) ? 0 : mIndent.hashCode());
        result = prime * result + mLevel;
        result = prime * result + ((mLevelTab == null) ? 0 : mLevelTab.hashCode());
        result = prime * result + ((mMultilevel == null) ? 0 : mMultilevel.hashCode());
        result = prime * result + ((mNumberingFormat == null) ? 0 : mNumberingFormat.hashCode());
        result = prime * result + ((mNumberingType == null) ? 0 : mNumberingType.hashCode());
        result = prime * result + ((mPattern == null) ? 0 : mPattern.hashCode());
        result = prime * result + ((mPrefix == null) ? 0 : mPrefix.hashCode());
        result = prime * result + ((mSuffix == null) ? 0 : mSuffix.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        NumberingLevelBuilder other = (NumberingLevelBuilder) obj;
        // Enums are compared by identity, which also handles null on either side.
        if (mBulletSymbol != other.mBulletSymbol) {
            return false;
        }

        if (mCharacter == null) {
            if (other.mCharacter != null) {
                return false;
            }
        } else if (!mCharacter.equals(other.mCharacter)) {
            return false;
        }

        if (mFirstLevelDot == null) {
            if (other.mFirstLevelDot != null) {
                return false;
            }
        } else if (!mFirstLevelDot.equals(other.mFirstLevelDot)) {
            return false;
        }

        if (mFirstLineIndent == null) {
            if (other.mFirstLineIndent != null) {
                return false;
            }
        } else if (!mFirstLineIndent.equals(other.mFirstLineIndent)) {
            return false;
        }

        if (mIndent == null) {
            if (other.mIndent != null) {
                return false;
            }
        } else if (!mIndent.equals(other.mIndent)) {
            return false;
        }

        if (mLevel != other.mLevel) {
            return false;
        }

        if (mLevelTab == null) {
            if (other.mLevelTab != null) {
                return false;
            }
        } else if (!mLevelTab.equals(other.mLevelTab)) {
            return false;
        }

        if (mMultilevel == null) {
            if (other.mMultilevel != null) {
                return false;
            }
        } else if (!mMultilevel.equals(other.mMultilevel)) {
            return false;
        }

        // Same identity comparison for the enum format and type.
        if (mNumberingFormat != other.mNumberingFormat) {
            return false;
        }

        if (mNumberingType != other.mNumberingType) {
            return false;
        }

        if (mPattern == null) {
            if (other.mPattern != null) {
                return false;
            }
        } else if (!mPattern.equals(other.mPattern)) {
            return false;
        }

        if (mPrefix == null) {
            if (other.mPrefix != null) {
                return false;
            }
        } else if (!mPrefix.equals(other.mPrefix)) {
            return false;
        }

        if (mSuffix == null) {
            if (other.mSuffix != null) {
                return false;
            }
        } else if (!mSuffix.equals(other.mSuffix)) {
            return false;
        }

        return true;
    }
}
