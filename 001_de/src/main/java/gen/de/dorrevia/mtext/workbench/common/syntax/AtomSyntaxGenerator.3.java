package gen.de.dorrevia.mtext.workbench.common.syntax;
import de.dorrevia.mtext.editor.model.MTextCommand;
import gen.de.dorrevia.mtext.workbench.common.syntax.AtomSyntaxData.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies, per syntax element, the text of Java expressions that write a command keyword and its
 * properties, plus the Parameter lists describing the fields. Every string is copied verbatim, so
 * nothing here is checked by the compiler; a typo only shows where the text is compiled.
 */
public class AtomSyntaxGenerator
{
    private final static String[] createCombGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        // The first entry is a quoted literal holding the command keyword. Each later entry adds
        // one property.
        result.add("\".GRF .COMB\"");
        result.add("appendProperty(result, \"CharactersCount\", mCharactersCount)");
        result.add("appendProperty(result, \"Width\", mWidth)");
        result.add("appendProperty(result, \"StartLineHeight\", mStartLineHeight)");
        result.add("appendProperty(result, \"EndLineHeight\", mEndLineHeight)");
        result.add("appendProperty(result, \"InnerLineHeight\", mInnerLineHeight)");
        result.add("appendProperty(result, \"SeparatorLineHeight\", mSeparatorLineHeight)");
        result.add("appendProperty(result, \"SeparatorPositions\", mSeparatorPositions)");
        result.add("appendProperty(result, \"OuterLineWidth\", mOuterLineWidth)");
        result.add("appendProperty(result, \"InnerLineWidth\", mInnerLineWidth)");
        result.add("appendProperty(result, \"SeparatorLineWidth\", mSeparatorLineWidth)");
        result.add("appendProperty(result, \"Color\", formatColor(mColor, \"\"), false)");
        result.add("appendProperty(result, \"TextColor\", formatColor(mTextColor, \"\"), false)");
        result.add("appendProperty(result, \"BackgroundColor\", formatColor(mBackgroundColor, \"\"), false)");
        // Text is written only when isSet(mText) holds. The other properties go straight to
        // appendProperty.
        result.add("if(isSet(mText)) appendProperty(result, \"Text\", mText)");
        result.add("appendPropertyFont(result, \"Font\", mFont)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Top\", mTop)");
        // Unlike the other lines, Id is built inline: an unset id gives an empty string, and a set
        // one gives " Id=" followed by the raw value.
        result.add("isSet(mId) ? \" Id=\" + mId : \"\"");
        return result.toArray(new String[result.size()]);
    }
    private final static Parameter[] createCombParameters()
    {
        ArrayList<Parameter> result = new ArrayList<Parameter>();
        // The order matches the comb generate lines, and each name is the field name there without
        // the m prefix, e.g. charactersCount for mCharactersCount.
        result.add(new Parameter("int", "charactersCount"));
        result.add(new Parameter("UnitValue", "width"));
        result.add(new Parameter("UnitValue", "startLineHeight"));
        result.add(new Parameter("UnitValue", "endLineHeight"));
        result.add(new Parameter("UnitValue", "innerLineHeight"));
        result.add(new Parameter("UnitValue", "separatorLineHeight"));
        result.add(new Parameter("Set<Integer>", "separatorPositions"));
        result.add(new Parameter("int", "outerLineWidth"));
        result.add(new Parameter("int", "innerLineWidth"));
        result.add(new Parameter("int", "separatorLineWidth"));
        result.add(new Parameter("Color", "color"));
        result.add(new Parameter("Color", "textColor"));
        result.add(new Parameter("Color", "backgroundColor"));
        result.add(new Parameter("String", "text"));
        result.add(new Parameter("FontInformation", "font"));
        result.add(new Parameter("UnitValue", "left"));
        result.add(new Parameter("UnitValue", "top"));
        result.add(new Parameter("String", "id"));
        return result.toArray(new Parameter[result.size()]);
    }
    private final static String[] createImageGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("\".IMAGE\"");
        result.add("appendProperty(result, \"Url\", mUrl)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Top\", mTop)");
        result.add("appendProperty(result, \"AnchorX\", mAnchorX)");
        result.add("appendProperty(result, \"AnchorY\", mAnchorY)");
        result.add("appendProperty(result, \"Width\", mWidth)");
        result.add("appendProperty(result, \"Height\", mHeight)");
        result.add("appendProperty(result, \"Rotation\", mRotation)");
        result.add("appendProperty(result, \"Border\", mBorder)");
        result.add("appendProperty(result, \"Hidden\", mHidden)");
        result.add("appendProperty(result, \"Bottom\", mBottom)");
        result.add("appendProperty(result, \"Layer\", mLayer)");
        result.add("appendProperty(result, \"Wrap\", mWrap)");
        // Image and table keys mix case, e.g. "breakBefore" here but "BreakBefore" for paragraphs.
        // Keys are written exactly as given, so changing the spelling changes the output.
        result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
        result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
        result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"minSpace\", mMinSpace)");
        result.add("appendProperty(result, \"prevWidows\", mPrevWidows)");
        result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution)");
        result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution)");
        result.add("appendProperty(result, \"role\", mRole)");
        result.add("appendProperty(result, \"id\", mId)");
        // The description is written only when set, and it is wrapped by formatImgApposString
        // before appendProperty receives it.
        result.add("if(isSet(mDescription)) appendProperty(result, \"description\", formatImgApposString(mDescription), false)");
        result.add("appendProperty(result, \"link\", mLink)");
        return result.toArray(new String[result.size()]);
    }
    private final static String[] createTableGenerateLines()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("\".TABLE\"");
        // Rows and Cols are written only for positive counts, so zero or a negative value leaves
        // the property out.
        result.add("if(mRows > 0) appendProperty(result, \"Rows\", mRows)");
        result.add("if(mColumns > 0) appendProperty(result, \"Cols\", mColumns)");
        // Keys differ from field names here: Left reads mLeftIndent, Cols reads mColumns, Widths
        // reads mColumnWidths and Style reads mBorderStyle.
        result.add("appendProperty(result, \"Left\", mLeftIndent)");
        result.add("appendProperty(result, \"SpaceBefore\", mSpaceBefore)");
        result.add("appendProperty(result, \"SpaceAfter\", mSpaceAfter)");
        result.add("appendProperty(result, \"Widths\", mColumnWidths)");
        result.add("appendProperty(result, \"Style\", mBorderStyle)");
        result.add("appendProperty(result, \"bgColor\", formatColor(mBackgroundColor, \"\"), false)");
        result.add("appendProperty(result, \"columnColors\", mColumnColors)");
        result.add("appendProperty(result, \"parStyle\", mParStyle)");
        result.add("appendProperty(result, \"columnParStyles\", mColumnStyles, false)");
        result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"vAlign\", mVAlign)");
        result.add("appendProperty(result, \"minSpace\", mMinSpace)");
        result.add("appendProperty(result, \"role\", mRole)");
        result.add("appendProperty(result, \"id\", mId)");
        result.add("appendProperty(result, \"keep\", mKeep)");
        result.add("appendProperty(result, \"widows\", mWidows)");
        result.add("appendProperty(result, \"orphans\", mOrphans)");
        return result.toArray(new String[result.size()]);
    }
    private final static String[] createParagraphGenerateLines(boolean style)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (style)
        {
            // The trailing space keeps the keyword apart from the name written by the next line.
            // ".PAR" has no name and so no trailing space.
            result.add("\".STYLE \"");
            // The expression assigns "NewStyle" to mName when the name is null or empty, so the
            // default stays in the field and does not just appear in the output. It must come
            // right after the ".STYLE " line.
            result.add("formatApposString(mName == null || mName.isEmpty() ? mName = \"NewStyle\" : mName)");
        }
        else
        {
            result.add("\".PAR\"");
        }
        result.add("appendProperty(result, \"Style\", mStyle)");
        result.add("appendProperty(result, \"Align\", mAlign)");
        result.add("appendProperty(result, \"Left\", mLeft)");
        result.add("appendProperty(result, \"Right\", mRight)");
        result.add("appendProperty(result, \"First\", mFirst)");
        result.add("appendProperty(result, \"SpaceBefore\", mSpaceBefore)");
        result.add("appendProperty(result, \"SpaceBeforeResolution\", mSpaceBeforeResolution)");
        result.add("appendProperty(result, \"SpaceAfter\", mSpaceAfter)");
        result.add("appendProperty(result, \"SpaceAfterResolution\", mSpaceAfterResolution)");
        result.add("appendProperty(result, \"Tabs\", mTabStops, false)");
        result.add("appendProperty(result, \"Keep\", mKeep)");
        result.add("appendProperty(result, \"KeepWithNext\", mKeepWithNext)");
        result.add("appendProperty(result, \"KeepWithPrevious\", mKeepWithPrevious)");
        result.add("appendProperty(result, \"MinSpace\", mMinSpace)");
        result.add("appendProperty(result, \"Orphans\", mOrphans)");
        result.add("appendProperty(result, \"Widows\", mWidows)");
        result.add("appendProperty(result, \"PrevWidows\", mPrevWidows)");
        // A null locale passes null. Any other locale is first converted by
        // Constants.localeToLanguage.
        result.add("appendProperty(result, \"Language\", mLanguage == null ? null : Constants.localeToLanguage(mLanguage))");
        result.add("appendProperty(result, \"Bullet\", mBullet)");
        result.add("appendProperty(result, \"BulletChar\", mBulletChar, false)");
        result.add("appendProperty(result, \"BulletPrefix\", mBulletPrefix)");
        result.add("appendProperty(result, \"BulletSuffix\", mBulletSuffix)");
        result.add("appendProperty(result, \"BulletValue\", Constants.bulletNumberValue(mBulletValue))");
        result.add("appendProperty(result, \"BulletLevel\", mBulletLevel)");
        result.add("appendPropertyFont(result, \"BulletFont\", mBulletFont)");
        result.add("appendProperty(result, \"BulletGraphic\", mBulletGraphic)");
        // Paragraph colors are written by name behind a null guard, whereas comb, table and form
        // fields go through formatColor with an empty default.
        result.add("appendProperty(result, \"BulletColor\", mBulletColor == null ? null : mBulletColor.getName(), false)");
        result.add("appendProperty(result, \"BulletBgColor\", mBulletBgColor == null ? null : mBulletBgColor.getName(), false)");
        result.add("appendProperty(result, \"BulletSize\", mBulletSize)");
        result.add("appendProperty(result, \"FirstLevelBulletDot\", mFirstLevelBulletDot)");
        result.add("appendPropertyFont(result, \"Font\", mFont)");
        result.add("appendProperty(result, \"underlineInTabs\", mUnderlineTabs)");
        result.add("appendProperty(result, \"BreakAfter\", mBreakAfter)");
        result.add("appendProperty(result, \"BreakBefore\", mBreakBefore)");
        result.add("appendProperty(result, \"TopDistance\", mTopDistance)");
        result.add("appendProperty(result, \"Color\", mColor == null ? null : mColor.getName(), false)");
        result.add("appendProperty(result, \"TextBgColor\", mTextBgColor == null ? null : mTextBgColor.getName(), false)");
        result.add("appendProperty(result, \"NextCaseCorrection\", mNextCaseCorrection)");
        result.add("appendProperty(result, \"ReduceMultipleBlanks\", mReduceMultipleBlanks)");
        result.add("appendProperty(result, \"LineSpacing\", mLineSpacing)");
        result.add("appendProperty(result, \"Hyphenation\", mHyphenation)");
        result.add("appendProperty(result, \"Spellcheck\", mSpellcheck)");
        result.add("appendProperty(result, \"Role\", mRole)");
        result.add("appendProperty(result, \"Id\", mId)");
        result.add("appendProperty(result, \"RemoveBlanksInfrontPunctuation\", mRemoveBlanksInfrontPunctuation)");
        result.add("appendProperty(result, \"FrameTop\", mFrameTop)");
        result.add("appendProperty(result, \"FrameBottom\", mFrameBottom)");
        result.add("appendProperty(result, \"FrameLeft\", mFrameLeft)");
        result.add("appendProperty(result, \"FrameRight\", mFrameRight)");
        result.add("appendProperty(result, \"FrameBackgroundColor\", mFrameBackgroundColor == null ? null : mFrameBackgroundColor.getName(), false)");
        result.add("appendProperty(result, \"FrameThroughSpacing\", mFrameThroughSpacing)");
        // The Link key reads mLinkStyle, just as underlineInTabs reads mUnderlineTabs.
        result.add("appendProperty(result, \"Link\", mLinkStyle)");
        return result.toArray(new String[result.size()]);
    }
    private final static Parameter[] createParagraphParameters(boolean style)
    {
        ArrayList<Parameter> result = new ArrayList<Parameter>();
        if (style)
        {
            // Only styles take a name parameter, matching the extra name line in
            // createParagraphGenerateLines(true). It is always the first parameter.
            result.add(new Parameter("String", "name"));
        }
        // Unlike comb, the order here differs from the generate lines: tabStops comes before
        // language here but after SpaceAfterResolution there. The third argument sorts parameters
        // into groups such as "align" and "bullet", while font, color, role, id and linkStyle
        // carry none.
        result.add(new Parameter("String", "style"));
        result.add(new Parameter("ParagraphAlign", "align", "align"));
        result.add(new Parameter("UnitValue", "first", "align"));
        result.add(new Parameter("UnitValue", "left", "align"));
        result.add(new Parameter("UnitValue", "right", "align"));
        result.add(new Parameter("UnitValue", "spaceBefore", "textflow"));
        result.add(new Parameter("UnitValue", "spaceAfter", "textflow"));
        result.add(new Parameter("TabStopList", "tabStops", "align"));
        result.add(new Parameter("Locale", "language", "textflow"));
        result.add(new Parameter("BulletType", "bullet", "bullet"));
        result.add(new Parameter("Character", "bulletChar", "bullet"));
        result.add(new Parameter("String", "bulletPrefix", "bullet"));
        result.add(new Parameter("String", "bulletSuffix", "bullet"));
        result.add(new Parameter("Integer", "bulletValue", "bullet"));
        result.add(new Parameter("Integer", "bulletLevel", "bullet"));
        result.add(new Parameter("FontInformation", "bulletFont", "bullet"));
        result.add(new Parameter("GraphicsBulletType", "bulletGraphic", "bullet"));
        result.add(new Parameter("Color", "bulletColor", "bullet"));
        result.add(new Parameter("Color", "bulletBgColor", "bullet"));
        result.add(new Parameter("Double", "bulletSize", "bullet"));
        result.add(new Parameter("Boolean", "firstLevelBulletDot", "bullet"));
        result.add(new Parameter("Boolean", "keep", "protection"));
        result.add(new Parameter("Boolean", "keepWithNext", "protection"));
        result.add(new Parameter("Boolean", "keepWithPrevious", "protection"));
        result.add(new Parameter("UnitValue", "minSpace", "textflow"));
        result.add(new Parameter("Integer", "orphans", "protection"));
        result.add(new Parameter("Integer", "widows", "protection"));
        result.add(new Parameter("Integer", "prevWidows", "protection"));
        result.add(new Parameter("FontInformation", "font"));
        result.add(new Parameter("Boolean", "underlineTabs", "align"));
        result.add(new Parameter("BreakType", "breakAfter", "textflow"));
        result.add(new Parameter("BreakType", "breakBefore", "textflow"));
        result.add(new Parameter("UnitValue", "topDistance", "textflow"));
        result.add(new Parameter("Color", "color"));
        result.add(new Parameter("Color", "textBgColor"));
        result.add(new Parameter("SpaceResolution", "spaceBeforeResolution", "textflow"));
        result.add(new Parameter("SpaceResolution", "spaceAfterResolution", "textflow"));
        result.add(new Parameter("CaseCorrectionType", "nextCaseCorrection", "textflow"));
        result.add(new Parameter("Boolean", "reduceMultipleBlanks", "textflow"));
        result.add(new Parameter("LineSpacing", "lineSpacing", "textflow"));
        result.add(new Parameter("OnOffType", "hyphenation", "textflow"));
        result.add(new Parameter("OnOffType", "spellcheck", "textflow"));
        result.add(new Parameter("ElementRoleType", "role"));
        result.add(new Parameter("String", "id"));
        result.add(new Parameter("Boolean", "removeBlanksInfrontPunctuation", "textflow"));
        result.add(new Parameter("Border", "frameTop", "frame"));
        result.add(new Parameter("Border", "frameBottom", "frame"));
        result.add(new Parameter("Border", "frameLeft", "frame"));
        result.add(new Parameter("Border", "frameRight", "frame"));
        result.add(new Parameter("Color", "frameBackgroundColor", "frame"));
        result.add(new Parameter("Boolean", "frameThroughSpacing", "frame"));
        result.add(new Parameter("LinkStyle", "linkStyle"));
        return result.toArray(new Parameter[result.size()]);
    }
    // Maps the ident of an alignment command to the name of the matching ParagraphAlign constant.
    static String alignFromCommand(MTextCommand command)
    {
        switch (command.getIdent())
        {
            case 99:
                return "ParagraphAlign.ALIGN_LEFT";
            case 11:
                return "ParagraphAlign.ALIGN_CENTER";
            case 102:
                return "ParagraphAlign.ALIGN_JUSTIFY";
            case 105:
                return "ParagraphAlign.ALIGN_TABBED";
            case 29:
                return "ParagraphAlign.ALIGN_NONE";
            default:
                // Idents not listed give an empty string instead of an exception, so callers must
                // treat "" as no matching alignment.
                return "";
        }
    }
    /**
     * Builds the property lines shared by form fields. It returns the ArrayList itself rather than
     * an array, so callers can still append lines.
     */
    private static List<String> createFormFieldGenerateLinesCommon(boolean showCategoryEditorInteractivity)
    {
        ArrayList<String> result = new ArrayList<String>();
        // x and y are written inline with their own leading space, and a null coordinate writes
        // nothing.
        result.add("mX == null ? \"\" : \" x=\" + mX.toString()");
        result.add("mY == null ? \"\" : \" y=\" + mY.toString()");
        result.add("appendProperty(result, true, \"name\", mName)");
        result.add("appendProperty(result, true, \"alternateName\", mAlternateName)");
        result.add("appendProperty(result, \"backgroundColor\", formatColor(mBackgroundColor, \"\"), false)");
        result.add("appendProperty(result, \"borderColor\", formatColor(mBorderColor, \"\"), false)");
        result.add("appendProperty(result, \"color\", formatColor(mColor, \"\"), false)");
        result.add("appendProperty(result, \"hidden\", mHidden, false)");
        result.add("appendProperty(result, \"readonly\", mReadonly, false)");
        result.add("appendProperty(result, \"printable\", mPrintable, false)");
        // Each handler is converted with toString only when it is non-null, so an absent handler
        // passes null to appendProperty.
        result.add("appendProperty(result, \"onFocus\", mOnFocus == null ? null : mOnFocus.toString() , true)");
        result.add("appendProperty(result, \"onFormat\", mOnFormat == null ? null : mOnFormat.toString() , true)");
        result.add("appendProperty(result, \"onBlur\", mOnBlur == null ? null : mOnBlur.toString(), true)");
        result.add("appendProperty(result, \"onValidate\", mOnValidate == null ? null : mOnValidate.toString(), true)");
        result.add("appendProperty(result, \"onMousePressed\", mOnMousePressed == null ? null : mOnMousePressed.toString(), true)");
        result.add("appendProperty(result, \"onMouseReleased\", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true)");
        result.add("appendProperty(result, \"onModify\", mOnModify == null ? null : mOnModify.toString(), true)");
        result.add("appendProperty(result, \"onClick\", mOnClick == null ? null : mOnClick.toString(), true)");
        if (showCategoryEditorInteractivity)
        {
            // editorValue and applyChanges are added last, and only when
            // showCategoryEditorInteractivity is true.
            result.add("appendProperty(result, \"editorValue\", mEditorValue, false)");
            result.add("appendProperty(result, \"applyChanges\", mApplyChanges, false)");
        }
        return result;
    }
}
