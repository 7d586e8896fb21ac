package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Locale;

/** The class provides an implementation of the atom PAR syntax element.<br> */
public final class AtomParSyntax extends AbstractAtomAlignSyntax {

  /** The style property.*/
  private String            mStyle;
  /** The align property.*/
  private ParagraphAlign    mAlign;
  /** The first property.*/
  private UnitValue         mFirst;
  /** The left property.*/
  private UnitValue         mLeft;
  /** The right property.*/
  private UnitValue         mRight;
  /** The spaceBefore property.*/
  private UnitValue         mSpaceBefore;
  /** The spaceAfter property.*/
  private UnitValue         mSpaceAfter;
  /** The tabStops property.*/
  private TabStopList       mTabStops;
  /** The language property.*/
  private Locale            mLanguage;
  /** The bullet property.*/
  private BulletType        mBullet;
  /** The bulletChar property.*/
  private Character         mBulletChar;
  /** The bulletPrefix property.*/
  private String            mBulletPrefix;
  /** The bulletSuffix property.*/
  private String            mBulletSuffix;
  /** The bulletValue property.*/
  private Integer           mBulletValue;
  /** The bulletLevel property.*/
  private Integer           mBulletLevel;
  /** The bulletFont property.*/
  private FontInformation   mBulletFont;
  /** The bulletGraphic property.*/
  private GraphicsBulletType mBulletGraphic;
  /** The bulletColor property.*/
  private Color             mBulletColor;
  /** The bulletBgColor property.*/
  private Color             mBulletBgColor;
  /** The bulletSize property.*/
  private Double            mBulletSize;
  /** The firstLevelBulletDot property.*/
  private Boolean           mFirstLevelBulletDot;
  /** The keep property.*/
  private Boolean           mKeep;
  /** The keepWithNext property.*/
  private Boolean           mKeepWithNext;
  /** The keepWithPrevious property.*/
  private Boolean           mKeepWithPrevious;
  /** The minSpace property.*/
  private UnitValue         mMinSpace;
  /** The orphans property.*/
  private Integer           mOrphans;
  /** The widows property.*/
  private Integer           mWidows;
  /** The prevWidows property.*/
  private Integer           mPrevWidows;
  /** The font property.*/
  private FontInformation   mFont;
  /** The underlineTabs property.*/
  private Boolean           mUnderlineTabs;
  /** The breakAfter property.*/
  private BreakType         mBreakAfter;
  /** The breakBefore property.*/
  private BreakType         mBreakBefore;
  /** The topDistance property.*/
  private UnitValue         mTopDistance;
  /** The color property.*/
  private Color             mColor;
  /** The textBgColor property.*/
  private Color             mTextBgColor;
  /** The spaceBeforeResolution property.*/
  private SpaceResolution   mSpaceBeforeResolution;
  /** The spaceAfterResolution property.*/
  private SpaceResolution   mSpaceAfterResolution;
  /** The nextCaseCorrection property.*/
  private CaseCorrectionType mNextCaseCorrection;
  /** The reduceMultipleBlanks property.*/
  private Boolean           mReduceMultipleBlanks;
  /** The lineSpacing property.*/
  private LineSpacing       mLineSpacing;
  /** The hyphenation property.*/
  private OnOffType         mHyphenation;
  /** The spellcheck property.*/
  private OnOffType         mSpellcheck;
  /** The role property.*/
  private ElementRoleType   mRole;
  /** The id property.*/
  private String            mId;
  /** The removeBlanksInfrontPunctuation property.*/
  private Boolean           mRemoveBlanksInfrontPunctuation;
  /** The frameTop property.*/
  private Border            mFrameTop;
  /** The frameBottom property.*/
  private Border            mFrameBottom;
  /** The frameLeft property.*/
  private Border            mFrameLeft;
  /** The frameRight property.*/
  private Border            mFrameRight;
  /** The frameBackgroundColor property.*/
  private Color             mFrameBackgroundColor;
  /** The frameThroughSpacing property.*/
  private Boolean           mFrameThroughSpacing;
  /** The linkStyle property.*/
  private LinkStyle         mLinkStyle;



  /** Create new PAR element. */
  public AtomParSyntax(ISyntaxElement parent, ISourceSnippet snippet, String style, ParagraphAlign align, UnitValue first, UnitValue left, UnitValue right, UnitValue spaceBefore, UnitValue spaceAfter, TabStopList tabStops, Locale language, BulletType bullet, Character bulletChar, String bulletPrefix, String bulletSuffix, Integer bulletValue, Integer bulletLevel, FontInformation bulletFont, GraphicsBulletType bulletGraphic, Color bulletColor, Color bulletBgColor, Double bulletSize, Boolean firstLevelBulletDot, Boolean keep, Boolean keepWithNext, Boolean keepWithPrevious, UnitValue minSpace, Integer orphans, Integer widows, Integer prevWidows, FontInformation font, Boolean underlineTabs, BreakType breakAfter, BreakType breakBefore, UnitValue topDistance, Color color, Color textBgColor, SpaceResolution spaceBeforeResolution, SpaceResolution spaceAfterResolution, CaseCorrectionType nextCaseCorrection, Boolean reduceMultipleBlanks, LineSpacing lineSpacing, OnOffType hyphenation, OnOffType spellcheck, ElementRoleType role, String id, Boolean removeBlanksInfrontPunctuation, Border frameTop, Border frameBottom, Border frameLeft, Border frameRight, Color frameBackgroundColor, Boolean frameThroughSpacing, LinkStyle linkStyle) {
    // Every PAR element is registered under MTextCommand.PAR. Its tag is "AtomParSyntax" followed
    // by the value of uniqueTagIdent(). The constructor takes parent and snippet followed by 52
    // properties, in the same order as PROPERTY_NAMES. Several neighbouring parameters share a
    // type (UnitValue, Color, Boolean, Integer, Border), so swapping two of them still compiles
    // but stores the values under the wrong properties.
    super(parent, snippet, MTextCommand.PAR, "AtomParSyntax" + uniqueTagIdent());

    // memorize configuration
    mStyle = style;
    // These assignments bypass the setters, so construction never calls modified() or
    // updateSnippet() and fires no property events. A null argument is stored as is and means that
    // property is not set.
    mAlign = align;
    mFirst = first;
    mLeft = left;
    mRight = right;
    mSpaceBefore = spaceBefore;
    mSpaceAfter = spaceAfter;
    mTabStops = tabStops;
    mLanguage = language;
    mBullet = bullet;
    mBulletChar = bulletChar;
    mBulletPrefix = bulletPrefix;
    mBulletSuffix = bulletSuffix;
    mBulletValue = bulletValue;
    mBulletLevel = bulletLevel;
    mBulletFont = bulletFont;
    mBulletGraphic = bulletGraphic;
    mBulletColor = bulletColor;
    mBulletBgColor = bulletBgColor;
    mBulletSize = bulletSize;
    mFirstLevelBulletDot = firstLevelBulletDot;
    mKeep = keep;
    mKeepWithNext = keepWithNext;
    mKeepWithPrevious = keepWithPrevious;
    mMinSpace = minSpace;
    mOrphans = orphans;
    mWidows = widows;
    mPrevWidows = prevWidows;
    mFont = font;
    mUnderlineTabs = underlineTabs;
    mBreakAfter = breakAfter;
    mBreakBefore = breakBefore;
    mTopDistance = topDistance;
    mColor = color;
    mTextBgColor = textBgColor;
    mSpaceBeforeResolution = spaceBeforeResolution;
    mSpaceAfterResolution = spaceAfterResolution;
    mNextCaseCorrection = nextCaseCorrection;
    mReduceMultipleBlanks = reduceMultipleBlanks;
    mLineSpacing = lineSpacing;
    mHyphenation = hyphenation;
    mSpellcheck = spellcheck;
    mRole = role;
    mId = id;
    mRemoveBlanksInfrontPunctuation = removeBlanksInfrontPunctuation;
    mFrameTop = frameTop;
    mFrameBottom = frameBottom;
    mFrameLeft = frameLeft;
    mFrameRight = frameRight;
    mFrameBackgroundColor = frameBackgroundColor;
    mFrameThroughSpacing = frameThroughSpacing;
    mLinkStyle = linkStyle;
  }



  /** Generate the source line of the element. */
  @Override
  String generateLine() {

    // An empty element produces no source line at all, so callers get null rather than a bare
    // ".PAR" and must handle it.
    if(isEmpty() == true) {
      return null;
    }

    // build command
    StringBuffer result = new StringBuffer();
    // The append order fixes the order of the keys in the generated line. It differs from the
    // field and PROPERTY_NAMES order: Left and Right come before First, and each resolution
    // follows its space value directly. Reordering these calls changes the text written for every
    // PAR element.
    result.append(".PAR");
    appendProperty(result, "Style",                         mStyle);
    appendProperty(result, "Align",                         mAlign);
    appendProperty(result, "Left",                          mLeft);
    appendProperty(result, "Right",                         mRight);
    appendProperty(result, "First",                         mFirst);
    appendProperty(result, "SpaceBefore",                   mSpaceBefore);
    appendProperty(result, "SpaceBeforeResolution",         mSpaceBeforeResolution);
    appendProperty(result, "SpaceAfter",                    mSpaceAfter);
    appendProperty(result, "SpaceAfterResolution",          mSpaceAfterResolution);
    // The tabStops property is written under the key "Tabs". Like BulletChar and the color keys,
    // it uses the overload with a trailing false argument.
    appendProperty(result, "Tabs",                          mTabStops, false);
    appendProperty(result, "Keep",                          mKeep);
    appendProperty(result, "KeepWithNext",                  mKeepWithNext);
    appendProperty(result, "KeepWithPrevious",              mKeepWithPrevious);
    appendProperty(result, "MinSpace",                      mMinSpace);
    appendProperty(result, "Orphans",                       mOrphans);
    appendProperty(result, "Widows",                        mWidows);
    appendProperty(result, "PrevWidows",                    mPrevWidows);
    // The Locale is turned into its language string only when it is set, so
    // Constants.localeToLanguage never receives null from here.
    appendProperty(result, "Language",                      (mLanguage == null) ? null : Constants.localeToLanguage(mLanguage));
    appendProperty(result, "Bullet",                        mBullet);
    appendProperty(result, "BulletChar",                    mBulletChar, false);
    appendProperty(result, "BulletPrefix",                  mBulletPrefix);
    appendProperty(result, "BulletSuffix",                  mBulletSuffix);
    // Unlike Language, bulletValue is passed through Constants.bulletNumberValue even when it is
    // null.
    appendProperty(result, "BulletValue",                   Constants.bulletNumberValue(mBulletValue));
    appendProperty(result, "BulletLevel",                   mBulletLevel);
    // Both fonts, BulletFont here and Font below, go through appendPropertyFont rather than
    // appendProperty.
    appendPropertyFont(result, "BulletFont",                mBulletFont);
    appendProperty(result, "BulletGraphic",                 mBulletGraphic);
    // Colors are written by name. The null guard, repeated for BulletBgColor, Color, TextBgColor
    // and FrameBackgroundColor, keeps getName() from being called on an unset color.
    appendProperty(result, "BulletColor",                   (mBulletColor == null) ? null : mBulletColor.getName(), false);
    appendProperty(result, "BulletBgColor",                 (mBulletBgColor == null) ? null : mBulletBgColor.getName(), false);
    appendProperty(result, "BulletSize",                    mBulletSize);
    appendProperty(result, "FirstLevelBulletDot",           mFirstLevelBulletDot);
    appendPropertyFont(result, "Font",                      mFont);
    // underlineTabs is written under the key "underlineInTabs", the only key here that starts in
    // lower case. It is also not the name used in events and property lookups.
    appendProperty(result, "underlineInTabs",               mUnderlineTabs);
    appendProperty(result, "BreakAfter",                    mBreakAfter);
    appendProperty(result, "BreakBefore",                   mBreakBefore);
    appendProperty(result, "TopDistance",                   mTopDistance);
    appendProperty(result, "Color",                         (mColor == null) ? null : mColor.getName(), false);
    appendProperty(result, "TextBgColor",                   (mTextBgColor == null) ? null : mTextBgColor.getName(), false);
    appendProperty(result, "NextCaseCorrection",            mNextCaseCorrection);
    appendProperty(result, "ReduceMultipleBlanks",          mReduceMultipleBlanks);
    appendProperty(result, "LineSpacing",                   mLineSpacing);
    appendProperty(result, "Hyphenation",                   mHyphenation);
    appendProperty(result, "Spellcheck",                    mSpellcheck);
    appendProperty(result, "Role",                          mRole);
    appendProperty(result, "Id",                            mId);
    appendProperty(result, "RemoveBlanksInfrontPunctuation", mRemoveBlanksInfrontPunctuation);
    appendProperty(result, "FrameTop",                      mFrameTop);
    appendProperty(result, "FrameBottom",                   mFrameBottom);
    appendProperty(result, "FrameLeft",                     mFrameLeft);
    appendProperty(result, "FrameRight",                    mFrameRight);
    appendProperty(result, "FrameBackgroundColor",          (mFrameBackgroundColor == null) ? null : mFrameBackgroundColor.getName(), false);
    appendProperty(result, "FrameThroughSpacing",           mFrameThroughSpacing);
    // linkStyle is written under the key "Link".
    appendProperty(result, "Link",                          mLinkStyle);

    return result.toString();
  }



  /** Get the style property (Style).*/
  public String getStyle() {
    return mStyle;
  }



  /** Get if the style property (Style) is to be changed. */
  public boolean isStyleChanged(String style) {
    // This is a null-safe inequality test: null against null counts as unchanged, and null against
    // any value counts as changed. String.equals is case-sensitive, so "Body" against "body"
    // counts as a change. Every is...Changed method below follows the same pattern with the equals
    // of its own type.
    if((mStyle == null && style != null) || (mStyle != null && mStyle.equals(style) == false)) {
      return true;
    }

    return false;
  }



  /** Update the style property (Style). */
  public void setStyle(String style) {
    // Setting a value equal to the current one does nothing: no modification flag, no snippet
    // update, no event. Otherwise the order is store, modified(), updateSnippet(true), then the
    // event. Listeners therefore run only after the field holds the new value and both calls have
    // returned. All setters below follow this order.
    if(isStyleChanged(style) == true) {
      mStyle = style;
      modified();
      updateSnippet(true);

      // The event name must match the key used in getPropertyValue, setPropertyValue and
      // PROPERTY_NAMES.
      firePropertyChangeEvent(this, this, "style");

    }

  }



  /** Get the align property (Align).*/
  @Override
  public ParagraphAlign getAlign() {
    return mAlign;
  }



  /** Get if the align property (Align) is to be changed. */
  public boolean isAlignChanged(ParagraphAlign align) {
    if((mAlign == null && align != null) || (mAlign != null && mAlign.equals(align) == false)) {
      return true;
    }

    return false;
  }



  /** Update the align property (Align). */
  public void setAlign(ParagraphAlign align) {
    // getAlign overrides the superclass accessor, so a new value set here is also what the
    // superclass reads through getAlign().
    if(isAlignChanged(align) == true) {
      mAlign = align;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "align");

    }

  }



  /** Get the first property (First).*/
  public UnitValue getFirst() {
    return mFirst;
  }



  /** Get if the first property (First) is to be changed. */
  public boolean isFirstChanged(UnitValue first) {
    if((mFirst == null && first != null) || (mFirst != null && mFirst.equals(first) == false)) {
      return true;
    }

    return false;
  }



  /** Update the first property (First). */
  public void setFirst(UnitValue first) {
    if(isFirstChanged(first) == true) {
      mFirst = first;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "first");

    }

  }



  /** Get the left property (Left).*/
  public UnitValue getLeft() {
    return mLeft;
  }



  /** Get if the left property (Left) is to be changed. */
  public boolean isLeftChanged(UnitValue left) {
    if((mLeft == null && left != null) || (mLeft != null && mLeft.equals(left) == false)) {
      return true;
    }

    return false;
  }



  /** Update the left property (Left). */
  public void setLeft(UnitValue left) {
    if(isLeftChanged(left) == true) {
      mLeft = left;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "left");

    }

  }



  /** Get the right property (Right).*/
  public UnitValue getRight() {
    return mRight;
  }



  /** Get if the right property (Right) is to be changed. */
  public boolean isRightChanged(UnitValue right) {
    if((mRight == null && right != null) || (mRight != null && mRight.equals(right) == false)) {
      return true;
    }

    return false;
  }



  /** Update the right property (Right). */
  public void setRight(UnitValue right) {
    if(isRightChanged(right) == true) {
      mRight = right;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "right");

    }

  }



  /** Get the spaceBefore property (SpaceBefore).*/
  public UnitValue getSpaceBefore() {
    return mSpaceBefore;
  }



  /** Get if the spaceBefore property (SpaceBefore) is to be changed. */
  public boolean isSpaceBeforeChanged(UnitValue spaceBefore) {
    if((mSpaceBefore == null && spaceBefore != null) || (mSpaceBefore != null && mSpaceBefore.equals(spaceBefore) == false)) {
      return true;
    }

    return false;
  }



  /** Update the spaceBefore property (SpaceBefore). */
  public void setSpaceBefore(UnitValue spaceBefore) {
    if(isSpaceBeforeChanged(spaceBefore) == true) {
      mSpaceBefore = spaceBefore;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "spaceBefore");

    }

  }



  /** Get the spaceAfter property (SpaceAfter).*/
  public UnitValue getSpaceAfter() {
    return mSpaceAfter;
  }



  /** Get if the spaceAfter property (SpaceAfter) is to be changed. */
  public boolean isSpaceAfterChanged(UnitValue spaceAfter) {
    if((mSpaceAfter == null && spaceAfter != null) || (mSpaceAfter != null && mSpaceAfter.equals(spaceAfter) == false)) {
      return true;
    }

    return false;
  }



  /** Update the spaceAfter property (SpaceAfter). */
  public void setSpaceAfter(UnitValue spaceAfter) {
    if(isSpaceAfterChanged(spaceAfter) == true) {
      mSpaceAfter = spaceAfter;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "spaceAfter");

    }

  }



  /** Get the tabStops property (Tabs).*/
  public TabStopList getTabStops() {
    return mTabStops;
  }



  /** Get if the tabStops property (Tabs) is to be changed. */
  public boolean isTabStopsChanged(TabStopList tabStops) {
    if((mTabStops == null && tabStops != null) || (mTabStops != null && mTabStops.equals(tabStops) == false)) {
      return true;
    }

    return false;
  }



  /** Update the tabStops property (Tabs). */
  public void setTabStops(TabStopList tabStops) {
    if(isTabStopsChanged(tabStops) == true) {
      mTabStops = tabStops;
      modified();
      updateSnippet(true);

      // The event uses the name "tabStops", while the generated line uses the key "Tabs".
      firePropertyChangeEvent(this, this, "tabStops");

    }

  }



  /** Get the language property (Language).*/
  public Locale getLanguage() {
    return mLanguage;
  }



  /** Get if the language property (Language) is to be changed. */
  public boolean isLanguageChanged(Locale language) {
    // Locale.equals compares language, country, variant and the other locale fields. A
    // language-only locale and the same language with a country are therefore a change.
    if((mLanguage == null && language != null) || (mLanguage != null && mLanguage.equals(language) == false)) {
      return true;
    }

    return false;
  }



  /** Update the language property (Language). */
  public void setLanguage(Locale language) {
    if(isLanguageChanged(language) == true) {
      mLanguage = language;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "language");

    }

  }



  /** Get the bullet property (Bullet).*/
  public BulletType getBullet() {
    return mBullet;
  }



  /** Get if the bullet property (Bullet) is to be changed. */
  public boolean isBulletChanged(BulletType bullet) {
    if((mBullet == null && bullet != null) || (mBullet != null && mBullet.equals(bullet) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bullet property (Bullet). */
  public void setBullet(BulletType bullet) {
    if(isBulletChanged(bullet) == true) {
      mBullet = bullet;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bullet");

    }

  }



  /** Get the bulletChar property (BulletChar).*/
  public Character getBulletChar() {
    return mBulletChar;
  }



  /** Get if the bulletChar property (BulletChar) is to be changed. */
  public boolean isBulletCharChanged(Character bulletChar) {
    // Character values are compared with equals, that is by char value and not by object identity.
    if((mBulletChar == null && bulletChar != null) || (mBulletChar != null && mBulletChar.equals(bulletChar) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletChar property (BulletChar). */
  public void setBulletChar(Character bulletChar) {
    if(isBulletCharChanged(bulletChar) == true) {
      mBulletChar = bulletChar;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletChar");

    }

  }



  /** Get the bulletPrefix property (BulletPrefix).*/
  public String getBulletPrefix() {
    return mBulletPrefix;
  }



  /** Get if the bulletPrefix property (BulletPrefix) is to be changed. */
  public boolean isBulletPrefixChanged(String bulletPrefix) {
    if((mBulletPrefix == null && bulletPrefix != null) || (mBulletPrefix != null && mBulletPrefix.equals(bulletPrefix) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletPrefix property (BulletPrefix). */
  public void setBulletPrefix(String bulletPrefix) {
    if(isBulletPrefixChanged(bulletPrefix) == true) {
      mBulletPrefix = bulletPrefix;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletPrefix");

    }

  }



  /** Get the bulletSuffix property (BulletSuffix).*/
  public String getBulletSuffix() {
    return mBulletSuffix;
  }



  /** Get if the bulletSuffix property (BulletSuffix) is to be changed. */
  public boolean isBulletSuffixChanged(String bulletSuffix) {
    if((mBulletSuffix == null && bulletSuffix != null) || (mBulletSuffix != null && mBulletSuffix.equals(bulletSuffix) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletSuffix property (BulletSuffix). */
  public void setBulletSuffix(String bulletSuffix) {
    if(isBulletSuffixChanged(bulletSuffix) == true) {
      mBulletSuffix = bulletSuffix;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletSuffix");

    }

  }



  /** Get the bulletValue property (BulletValue).*/
  public Integer getBulletValue() {
    return mBulletValue;
  }



  /** Get if the bulletValue property (BulletValue) is to be changed. */
  public boolean isBulletValueChanged(Integer bulletValue) {
    // Integer values are compared with equals, so two distinct Integer objects holding the same
    // number count as unchanged, even outside the small cached range.
    if((mBulletValue == null && bulletValue != null) || (mBulletValue != null && mBulletValue.equals(bulletValue) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletValue property (BulletValue). */
  public void setBulletValue(Integer bulletValue) {
    // No range check is done here or in setBulletLevel, setOrphans, setWidows or setPrevWidows.
    // Zero and negative numbers are stored and written as given.
    if(isBulletValueChanged(bulletValue) == true) {
      mBulletValue = bulletValue;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletValue");

    }

  }



  /** Get the bulletLevel property (BulletLevel).*/
  public Integer getBulletLevel() {
    return mBulletLevel;
  }



  /** Get if the bulletLevel property (BulletLevel) is to be changed. */
  public boolean isBulletLevelChanged(Integer bulletLevel) {
    if((mBulletLevel == null && bulletLevel != null) || (mBulletLevel != null && mBulletLevel.equals(bulletLevel) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletLevel property (BulletLevel). */
  public void setBulletLevel(Integer bulletLevel) {
    if(isBulletLevelChanged(bulletLevel) == true) {
      mBulletLevel = bulletLevel;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletLevel");

    }

  }



  /** Get the bulletFont property (BulletFont).*/
  public FontInformation getBulletFont() {
    return mBulletFont;
  }



  /** Get if the bulletFont property (BulletFont) is to be changed. */
  public boolean isBulletFontChanged(FontInformation bulletFont) {
    if((mBulletFont == null && bulletFont != null) || (mBulletFont != null && mBulletFont.equals(bulletFont) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletFont property (BulletFont). */
  public void setBulletFont(FontInformation bulletFont) {
    if(isBulletFontChanged(bulletFont) == true) {
      mBulletFont = bulletFont;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletFont");

    }

  }



  /** Get the bulletGraphic property (BulletGraphic).*/
  public GraphicsBulletType getBulletGraphic() {
    return mBulletGraphic;
  }



  /** Get if the bulletGraphic property (BulletGraphic) is to be changed. */
  public boolean isBulletGraphicChanged(GraphicsBulletType bulletGraphic) {
    if((mBulletGraphic == null && bulletGraphic != null) || (mBulletGraphic != null && mBulletGraphic.equals(bulletGraphic) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletGraphic property (BulletGraphic). */
  public void setBulletGraphic(GraphicsBulletType bulletGraphic) {
    if(isBulletGraphicChanged(bulletGraphic) == true) {
      mBulletGraphic = bulletGraphic;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletGraphic");

    }

  }



  /** Get the bulletColor property (BulletColor).*/
  public Color getBulletColor() {
    return mBulletColor;
  }



  /** Get if the bulletColor property (BulletColor) is to be changed. */
  public boolean isBulletColorChanged(Color bulletColor) {
    if((mBulletColor == null && bulletColor != null) || (mBulletColor != null && mBulletColor.equals(bulletColor) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletColor property (BulletColor). */
  public void setBulletColor(Color bulletColor) {
    if(isBulletColorChanged(bulletColor) == true) {
      mBulletColor = bulletColor;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletColor");

    }

  }



  /** Get the bulletBgColor property (BulletBgColor).*/
  public Color getBulletBgColor() {
    return mBulletBgColor;
  }



  /** Get if the bulletBgColor property (BulletBgColor) is to be changed. */
  public boolean isBulletBgColorChanged(Color bulletBgColor) {
    if((mBulletBgColor == null && bulletBgColor != null) || (mBulletBgColor != null && mBulletBgColor.equals(bulletBgColor) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletBgColor property (BulletBgColor). */
  public void setBulletBgColor(Color bulletBgColor) {
    if(isBulletBgColorChanged(bulletBgColor) == true) {
      mBulletBgColor = bulletBgColor;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletBgColor");

    }

  }



  /** Get the bulletSize property (BulletSize).*/
  public Double getBulletSize() {
    return mBulletSize;
  }



  /** Get if the bulletSize property (BulletSize) is to be changed. */
  public boolean isBulletSizeChanged(Double bulletSize) {
    // Double.equals counts NaN as equal to NaN and 0.0 as different from -0.0. Setting -0.0 over
    // 0.0 therefore marks the element modified and fires an event.
    if((mBulletSize == null && bulletSize != null) || (mBulletSize != null && mBulletSize.equals(bulletSize) == false)) {
      return true;
    }

    return false;
  }



  /** Update the bulletSize property (BulletSize). */
  public void setBulletSize(Double bulletSize) {
    // No range check: zero, negative or NaN sizes are stored as given.
    if(isBulletSizeChanged(bulletSize) == true) {
      mBulletSize = bulletSize;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "bulletSize");

    }

  }



  /** Get the firstLevelBulletDot property (FirstLevelBulletDot).*/
  public Boolean getFirstLevelBulletDot() {
    return mFirstLevelBulletDot;
  }



  /** Get if the firstLevelBulletDot property (FirstLevelBulletDot) is to be changed. */
  public boolean isFirstLevelBulletDotChanged(Boolean firstLevelBulletDot) {
    if((mFirstLevelBulletDot == null && firstLevelBulletDot != null) || (mFirstLevelBulletDot != null && mFirstLevelBulletDot.equals(firstLevelBulletDot) == false)) {
      return true;
    }

    return false;
  }



  /** Update the firstLevelBulletDot property (FirstLevelBulletDot). */
  public void setFirstLevelBulletDot(Boolean firstLevelBulletDot) {
    if(isFirstLevelBulletDotChanged(firstLevelBulletDot) == true) {
      mFirstLevelBulletDot = firstLevelBulletDot;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "firstLevelBulletDot");

    }

  }



  /** Get the keep property (Keep).*/
  public Boolean getKeep() {
    return mKeep;
  }



  /** Get if the keep property (Keep) is to be changed. */
  public boolean isKeepChanged(Boolean keep) {
    // Boolean null is not treated as FALSE. Going from null to Boolean.FALSE, or back, counts as a
    // change and is written or removed in the line. The same holds for every Boolean property.
    if((mKeep == null && keep != null) || (mKeep != null && mKeep.equals(keep) == false)) {
      return true;
    }

    return false;
  }



  /** Update the keep property (Keep). */
  public void setKeep(Boolean keep) {
    if(isKeepChanged(keep) == true) {
      mKeep = keep;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "keep");

    }

  }



  /** Get the keepWithNext property (KeepWithNext).*/
  public Boolean getKeepWithNext() {
    return mKeepWithNext;
  }



  /** Get if the keepWithNext property (KeepWithNext) is to be changed. */
  public boolean isKeepWithNextChanged(Boolean keepWithNext) {
    if((mKeepWithNext == null && keepWithNext != null) || (mKeepWithNext != null && mKeepWithNext.equals(keepWithNext) == false)) {
      return true;
    }

    return false;
  }



  /** Update the keepWithNext property (KeepWithNext). */
  public void setKeepWithNext(Boolean keepWithNext) {
    if(isKeepWithNextChanged(keepWithNext) == true) {
      mKeepWithNext = keepWithNext;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "keepWithNext");

    }

  }



  /** Get the keepWithPrevious property (KeepWithPrevious).*/
  public Boolean getKeepWithPrevious() {
    return mKeepWithPrevious;
  }



  /** Get if the keepWithPrevious property (KeepWithPrevious) is to be changed. */
  public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious) {
    if((mKeepWithPrevious == null && keepWithPrevious != null) || (mKeepWithPrevious != null && mKeepWithPrevious.equals(keepWithPrevious) == false)) {
      return true;
    }

    return false;
  }



  /** Update the keepWithPrevious property (KeepWithPrevious). */
  public void setKeepWithPrevious(Boolean keepWithPrevious) {
    if(isKeepWithPreviousChanged(keepWithPrevious) == true) {
      mKeepWithPrevious = keepWithPrevious;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "keepWithPrevious");

    }

  }



  /** Get the minSpace property (MinSpace).*/
  public UnitValue getMinSpace() {
    return mMinSpace;
  }



  /** Get if the minSpace property (MinSpace) is to be changed. */
  public boolean isMinSpaceChanged(UnitValue minSpace) {
    if((mMinSpace == null && minSpace != null) || (mMinSpace != null && mMinSpace.equals(minSpace) == false)) {
      return true;
    }

    return false;
  }



  /** Update the minSpace property (MinSpace). */
  public void setMinSpace(UnitValue minSpace) {
    if(isMinSpaceChanged(minSpace) == true) {
      mMinSpace = minSpace;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "minSpace");

    }

  }



  /** Get the orphans property (Orphans).*/
  public Integer getOrphans() {
    return mOrphans;
  }



  /** Get if the orphans property (Orphans) is to be changed. */
  public boolean isOrphansChanged(Integer orphans) {
    if((mOrphans == null && orphans != null) || (mOrphans != null && mOrphans.equals(orphans) == false)) {
      return true;
    }

    return false;
  }



  /** Update the orphans property (Orphans). */
  public void setOrphans(Integer orphans) {
    if(isOrphansChanged(orphans) == true) {
      mOrphans = orphans;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "orphans");

    }

  }



  /** Get the widows property (Widows).*/
  public Integer getWidows() {
    return mWidows;
  }



  /** Get if the widows property (Widows) is to be changed. */
  public boolean isWidowsChanged(Integer widows) {
    if((mWidows == null && widows != null) || (mWidows != null && mWidows.equals(widows) == false)) {
      return true;
    }

    return false;
  }



  /** Update the widows property (Widows). */
  public void setWidows(Integer widows) {
    if(isWidowsChanged(widows) == true) {
      mWidows = widows;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "widows");

    }

  }



  /** Get the prevWidows property (PrevWidows).*/
  public Integer getPrevWidows() {
    return mPrevWidows;
  }



  /** Get if the prevWidows property (PrevWidows) is to be changed. */
  public boolean isPrevWidowsChanged(Integer prevWidows) {
    if((mPrevWidows == null && prevWidows != null) || (mPrevWidows != null && mPrevWidows.equals(prevWidows) == false)) {
      return true;
    }

    return false;
  }



  /** Update the prevWidows property (PrevWidows). */
  public void setPrevWidows(Integer prevWidows) {
    if(isPrevWidowsChanged(prevWidows) == true) {
      mPrevWidows = prevWidows;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "prevWidows");

    }

  }



  /** Get the font property (Font).*/
  public FontInformation getFont() {
    return mFont;
  }



  /** Get if the font property (Font) is to be changed. */
  public boolean isFontChanged(FontInformation font) {
    if((mFont == null && font != null) || (mFont != null && mFont.equals(font) == false)) {
      return true;
    }

    return false;
  }



  /** Update the font property (Font). */
  public void setFont(FontInformation font) {
    if(isFontChanged(font) == true) {
      mFont = font;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "font");

    }

  }



  /** Get the underlineTabs property (underlineInTabs).*/
  public Boolean getUnderlineTabs() {
    return mUnderlineTabs;
  }



  /** Get if the underlineTabs property (underlineInTabs) is to be changed. */
  public boolean isUnderlineTabsChanged(Boolean underlineTabs) {
    if((mUnderlineTabs == null && underlineTabs != null) || (mUnderlineTabs != null && mUnderlineTabs.equals(underlineTabs) == false)) {
      return true;
    }

    return false;
  }



  /** Update the underlineTabs property (underlineInTabs). */
  public void setUnderlineTabs(Boolean underlineTabs) {
    if(isUnderlineTabsChanged(underlineTabs) == true) {
      mUnderlineTabs = underlineTabs;
      modified();
      updateSnippet(true);

      // The event uses the name "underlineTabs", while the generated line uses the key
      // "underlineInTabs".
      firePropertyChangeEvent(this, this, "underlineTabs");

    }

  }



  /** Get the breakAfter property (BreakAfter).*/
  public BreakType getBreakAfter() {
    return mBreakAfter;
  }



  /** Get if the breakAfter property (BreakAfter) is to be changed. */
  public boolean isBreakAfterChanged(BreakType breakAfter) {
    if((mBreakAfter == null && breakAfter != null) || (mBreakAfter != null && mBreakAfter.equals(breakAfter) == false)) {
      return true;
    }

    return false;
  }



  /** Update the breakAfter property (BreakAfter). */
  public void setBreakAfter(BreakType breakAfter) {
    if(isBreakAfterChanged(breakAfter) == true) {
      mBreakAfter = breakAfter;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "breakAfter");

    }

  }



  /** Get the breakBefore property (BreakBefore).*/
  public BreakType getBreakBefore() {
    return mBreakBefore;
  }



  /** Get if the breakBefore property (BreakBefore) is to be changed. */
  public boolean isBreakBeforeChanged(BreakType breakBefore) {
    if((mBreakBefore == null && breakBefore != null) || (mBreakBefore != null && mBreakBefore.equals(breakBefore) == false)) {
      return true;
    }

    return false;
  }



  /** Update the breakBefore property (BreakBefore). */
  public void setBreakBefore(BreakType breakBefore) {
    if(isBreakBeforeChanged(breakBefore) == true) {
      mBreakBefore = breakBefore;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "breakBefore");

    }

  }



  /** Get the topDistance property (TopDistance).*/
  public UnitValue getTopDistance() {
    return mTopDistance;
  }



  /** Get if the topDistance property (TopDistance) is to be changed. */
  public boolean isTopDistanceChanged(UnitValue topDistance) {
    if((mTopDistance == null && topDistance != null) || (mTopDistance != null && mTopDistance.equals(topDistance) == false)) {
      return true;
    }

    return false;
  }



  /** Update the topDistance property (TopDistance). */
  public void setTopDistance(UnitValue topDistance) {
    if(isTopDistanceChanged(topDistance) == true) {
      mTopDistance = topDistance;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "topDistance");

    }

  }



  /** Get the color property (Color).*/
  public Color getColor() {
    return mColor;
  }



  /** Get if the color property (Color) is to be changed. */
  public boolean isColorChanged(Color color) {
    if((mColor == null && color != null) || (mColor != null && mColor.equals(color) == false)) {
      return true;
    }

    return false;
  }



  /** Update the color property (Color). */
  public void setColor(Color color) {
    if(isColorChanged(color) == true) {
      mColor = color;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "color");

    }

  }



  /** Get the textBgColor property (TextBgColor).*/
  public Color getTextBgColor() {
    return mTextBgColor;
  }



  /** Get if the textBgColor property (TextBgColor) is to be changed. */
  public boolean isTextBgColorChanged(Color textBgColor) {
    if((mTextBgColor == null && textBgColor != null) || (mTextBgColor != null && mTextBgColor.equals(textBgColor) == false)) {
      return true;
    }

    return false;
  }



  /** Update the textBgColor property (TextBgColor). */
  public void setTextBgColor(Color textBgColor) {
    if(isTextBgColorChanged(textBgColor) == true) {
      mTextBgColor = textBgColor;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "textBgColor");

    }

  }



  /** Get the spaceBeforeResolution property (SpaceBeforeResolution).*/
  public SpaceResolution getSpaceBeforeResolution() {
    return mSpaceBeforeResolution;
  }



  /** Get if the spaceBeforeResolution property (SpaceBeforeResolution) is to be changed. */
  public boolean isSpaceBeforeResolutionChanged(SpaceResolution spaceBeforeResolution) {
    if((mSpaceBeforeResolution == null && spaceBeforeResolution != null) || (mSpaceBeforeResolution != null && mSpaceBeforeResolution.equals(spaceBeforeResolution) == false)) {
      return true;
    }

    return false;
  }



  /** Update the spaceBeforeResolution property (SpaceBeforeResolution). */
  public void setSpaceBeforeResolution(SpaceResolution spaceBeforeResolution) {
    if(isSpaceBeforeResolutionChanged(spaceBeforeResolution) == true) {
      mSpaceBeforeResolution = spaceBeforeResolution;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "spaceBeforeResolution");

    }

  }



  /** Get the spaceAfterResolution property (SpaceAfterResolution).*/
  public SpaceResolution getSpaceAfterResolution() {
    return mSpaceAfterResolution;
  }



  /** Get if the spaceAfterResolution property (SpaceAfterResolution) is to be changed. */
  public boolean isSpaceAfterResolutionChanged(SpaceResolution spaceAfterResolution) {
    if((mSpaceAfterResolution == null && spaceAfterResolution != null) || (mSpaceAfterResolution != null && mSpaceAfterResolution.equals(spaceAfterResolution) == false)) {
      return true;
    }

    return false;
  }



  /** Update the spaceAfterResolution property (SpaceAfterResolution). */
  public void setSpaceAfterResolution(SpaceResolution spaceAfterResolution) {
    if(isSpaceAfterResolutionChanged(spaceAfterResolution) == true) {
      mSpaceAfterResolution = spaceAfterResolution;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "spaceAfterResolution");

    }

  }



  /** Get the nextCaseCorrection property (NextCaseCorrection).*/
  public CaseCorrectionType getNextCaseCorrection() {
    return mNextCaseCorrection;
  }



  /** Get if the nextCaseCorrection property (NextCaseCorrection) is to be changed. */
  public boolean isNextCaseCorrectionChanged(CaseCorrectionType nextCaseCorrection) {
    if((mNextCaseCorrection == null && nextCaseCorrection != null) || (mNextCaseCorrection != null && mNextCaseCorrection.equals(nextCaseCorrection) == false)) {
      return true;
    }

    return false;
  }



  /** Update the nextCaseCorrection property (NextCaseCorrection). */
  public void setNextCaseCorrection(CaseCorrectionType nextCaseCorrection) {
    if(isNextCaseCorrectionChanged(nextCaseCorrection) == true) {
      mNextCaseCorrection = nextCaseCorrection;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "nextCaseCorrection");

    }

  }



  /** Get the reduceMultipleBlanks property (ReduceMultipleBlanks).*/
  public Boolean getReduceMultipleBlanks() {
    return mReduceMultipleBlanks;
  }



  /** Get if the reduceMultipleBlanks property (ReduceMultipleBlanks) is to be changed. */
  public boolean isReduceMultipleBlanksChanged(Boolean reduceMultipleBlanks) {
    if((mReduceMultipleBlanks == null && reduceMultipleBlanks != null) || (mReduceMultipleBlanks != null && mReduceMultipleBlanks.equals(reduceMultipleBlanks) == false)) {
      return true;
    }

    return false;
  }



  /** Update the reduceMultipleBlanks property (ReduceMultipleBlanks). */
  public void setReduceMultipleBlanks(Boolean reduceMultipleBlanks) {
    if(isReduceMultipleBlanksChanged(reduceMultipleBlanks) == true) {
      mReduceMultipleBlanks = reduceMultipleBlanks;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "reduceMultipleBlanks");

    }

  }



  /** Get the lineSpacing property (LineSpacing).*/
  public LineSpacing getLineSpacing() {
    return mLineSpacing;
  }



  /** Get if the lineSpacing property (LineSpacing) is to be changed. */
  public boolean isLineSpacingChanged(LineSpacing lineSpacing) {
    if((mLineSpacing == null && lineSpacing != null) || (mLineSpacing != null && mLineSpacing.equals(lineSpacing) == false)) {
      return true;
    }

    return false;
  }



  /** Update the lineSpacing property (LineSpacing). */
  public void setLineSpacing(LineSpacing lineSpacing) {
    if(isLineSpacingChanged(lineSpacing) == true) {
      mLineSpacing = lineSpacing;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "lineSpacing");

    }

  }



  /** Get the hyphenation property (Hyphenation).*/
  public OnOffType getHyphenation() {
    return mHyphenation;
  }



  /** Get if the hyphenation property (Hyphenation) is to be changed. */
  public boolean isHyphenationChanged(OnOffType hyphenation) {
    if((mHyphenation == null && hyphenation != null) || (mHyphenation != null && mHyphenation.equals(hyphenation) == false)) {
      return true;
    }

    return false;
  }



  /** Update the hyphenation property (Hyphenation). */
  public void setHyphenation(OnOffType hyphenation) {
    if(isHyphenationChanged(hyphenation) == true) {
      mHyphenation = hyphenation;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "hyphenation");

    }

  }



  /** Get the spellcheck property (Spellcheck).*/
  public OnOffType getSpellcheck() {
    return mSpellcheck;
  }



  /** Get if the spellcheck property (Spellcheck) is to be changed. */
  public boolean isSpellcheckChanged(OnOffType spellcheck) {
    if((mSpellcheck == null && spellcheck != null) || (mSpellcheck != null && mSpellcheck.equals(spellcheck) == false)) {
      return true;
    }

    return false;
  }



  /** Update the spellcheck property (Spellcheck). */
  public void setSpellcheck(OnOffType spellcheck) {
    if(isSpellcheckChanged(spellcheck) == true) {
      mSpellcheck = spellcheck;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "spellcheck");

    }

  }



  /** Get the role property (Role).*/
  public ElementRoleType getRole() {
    return mRole;
  }



  /** Get if the role property (Role) is to be changed. */
  public boolean isRoleChanged(ElementRoleType role) {
    if((mRole == null && role != null) || (mRole != null && mRole.equals(role) == false)) {
      return true;
    }

    return false;
  }



  /** Update the role property (Role). */
  public void setRole(ElementRoleType role) {
    if(isRoleChanged(role) == true) {
      mRole = role;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "role");

    }

  }



  /** Get the id property (Id).*/
  public String getId() {
    return mId;
  }



  /** Get if the id property (Id) is to be changed. */
  public boolean isIdChanged(String id) {
    if((mId == null && id != null) || (mId != null && mId.equals(id) == false)) {
      return true;
    }

    return false;
  }



  /** Update the id property (Id). */
  public void setId(String id) {
    // Only equality with the current id is checked. Nothing here compares the id with those of
    // other elements.
    if(isIdChanged(id) == true) {
      mId = id;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "id");

    }

  }



  /** Get the removeBlanksInfrontPunctuation property (RemoveBlanksInfrontPunctuation).*/
  public Boolean getRemoveBlanksInfrontPunctuation() {
    return mRemoveBlanksInfrontPunctuation;
  }



  /** Get if the removeBlanksInfrontPunctuation property (RemoveBlanksInfrontPunctuation) is to be changed. */
  public boolean isRemoveBlanksInfrontPunctuationChanged(Boolean removeBlanksInfrontPunctuation) {
    if((mRemoveBlanksInfrontPunctuation == null && removeBlanksInfrontPunctuation != null) || (mRemoveBlanksInfrontPunctuation != null && mRemoveBlanksInfrontPunctuation.equals(removeBlanksInfrontPunctuation) == false)) {
      return true;
    }

    return false;
  }



  /** Update the removeBlanksInfrontPunctuation property (RemoveBlanksInfrontPunctuation). */
  public void setRemoveBlanksInfrontPunctuation(Boolean removeBlanksInfrontPunctuation) {
    if(isRemoveBlanksInfrontPunctuationChanged(removeBlanksInfrontPunctuation) == true) {
      mRemoveBlanksInfrontPunctuation = removeBlanksInfrontPunctuation;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "removeBlanksInfrontPunctuation");

    }

  }



  /** Get the frameTop property (FrameTop).*/
  public Border getFrameTop() {
    return mFrameTop;
  }



  /** Get if the frameTop property (FrameTop) is to be changed. */
  public boolean isFrameTopChanged(Border frameTop) {
    if((mFrameTop == null && frameTop != null) || (mFrameTop != null && mFrameTop.equals(frameTop) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameTop property (FrameTop). */
  public void setFrameTop(Border frameTop) {
    if(isFrameTopChanged(frameTop) == true) {
      mFrameTop = frameTop;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameTop");

    }

  }



  /** Get the frameBottom property (FrameBottom).*/
  public Border getFrameBottom() {
    return mFrameBottom;
  }



  /** Get if the frameBottom property (FrameBottom) is to be changed. */
  public boolean isFrameBottomChanged(Border frameBottom) {
    if((mFrameBottom == null && frameBottom != null) || (mFrameBottom != null && mFrameBottom.equals(frameBottom) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameBottom property (FrameBottom). */
  public void setFrameBottom(Border frameBottom) {
    if(isFrameBottomChanged(frameBottom) == true) {
      mFrameBottom = frameBottom;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameBottom");

    }

  }



  /** Get the frameLeft property (FrameLeft).*/
  public Border getFrameLeft() {
    return mFrameLeft;
  }



  /** Get if the frameLeft property (FrameLeft) is to be changed. */
  public boolean isFrameLeftChanged(Border frameLeft) {
    if((mFrameLeft == null && frameLeft != null) || (mFrameLeft != null && mFrameLeft.equals(frameLeft) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameLeft property (FrameLeft). */
  public void setFrameLeft(Border frameLeft) {
    if(isFrameLeftChanged(frameLeft) == true) {
      mFrameLeft = frameLeft;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameLeft");

    }

  }



  /** Get the frameRight property (FrameRight).*/
  public Border getFrameRight() {
    return mFrameRight;
  }



  /** Get if the frameRight property (FrameRight) is to be changed. */
  public boolean isFrameRightChanged(Border frameRight) {
    if((mFrameRight == null && frameRight != null) || (mFrameRight != null && mFrameRight.equals(frameRight) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameRight property (FrameRight). */
  public void setFrameRight(Border frameRight) {
    if(isFrameRightChanged(frameRight) == true) {
      mFrameRight = frameRight;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameRight");

    }

  }



  /** Get the frameBackgroundColor property (FrameBackgroundColor).*/
  public Color getFrameBackgroundColor() {
    return mFrameBackgroundColor;
  }



  /** Get if the frameBackgroundColor property (FrameBackgroundColor) is to be changed. */
  public boolean isFrameBackgroundColorChanged(Color frameBackgroundColor) {
    if((mFrameBackgroundColor == null && frameBackgroundColor != null) || (mFrameBackgroundColor != null && mFrameBackgroundColor.equals(frameBackgroundColor) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameBackgroundColor property (FrameBackgroundColor). */
  public void setFrameBackgroundColor(Color frameBackgroundColor) {
    if(isFrameBackgroundColorChanged(frameBackgroundColor) == true) {
      mFrameBackgroundColor = frameBackgroundColor;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameBackgroundColor");

    }

  }



  /** Get the frameThroughSpacing property (FrameThroughSpacing).*/
  public Boolean getFrameThroughSpacing() {
    return mFrameThroughSpacing;
  }



  /** Get if the frameThroughSpacing property (FrameThroughSpacing) is to be changed. */
  public boolean isFrameThroughSpacingChanged(Boolean frameThroughSpacing) {
    if((mFrameThroughSpacing == null && frameThroughSpacing != null) || (mFrameThroughSpacing != null && mFrameThroughSpacing.equals(frameThroughSpacing) == false)) {
      return true;
    }

    return false;
  }



  /** Update the frameThroughSpacing property (FrameThroughSpacing). */
  public void setFrameThroughSpacing(Boolean frameThroughSpacing) {
    if(isFrameThroughSpacingChanged(frameThroughSpacing) == true) {
      mFrameThroughSpacing = frameThroughSpacing;
      modified();
      updateSnippet(true);

      firePropertyChangeEvent(this, this, "frameThroughSpacing");

    }

  }



  /** Get the linkStyle property (Link).*/
  public LinkStyle getLinkStyle() {
    return mLinkStyle;
  }



  /** Get if the linkStyle property (Link) is to be changed. */
  public boolean isLinkStyleChanged(LinkStyle linkStyle) {
    if((mLinkStyle == null && linkStyle != null) || (mLinkStyle != null && mLinkStyle.equals(linkStyle) == false)) {
      return true;
    }

    return false;
  }



  /** Update the linkStyle property (Link). */
  public void setLinkStyle(LinkStyle linkStyle) {
    if(isLinkStyleChanged(linkStyle) == true) {
      mLinkStyle = linkStyle;
      modified();
      updateSnippet(true);

      // The event uses the name "linkStyle", while the generated line uses the key "Link".
      firePropertyChangeEvent(this, this, "linkStyle");

    }

  }



  /** Check if the element represents a global PAR layout setting. */
  @Override
  boolean isGlobalValue() {

    // This element never counts as a global PAR setting, whatever properties it holds.
    return false;
  }


  /** Get the value of the given property. */
  @Override
  public Object getPropertyValue(String propertyName) {
    // The keys are the names in PROPERTY_NAMES and are matched case-sensitively. A null name
    // matches nothing, because the literal's equals returns false for null. Each value is passed
    // through toObject before it is returned.
    if("style".equals(propertyName) == true) {
      return toObject(getStyle());
    }
    if("align".equals(propertyName) == true) {
      return toObject(getAlign());
    }
    if("first".equals(propertyName) == true) {
      return toObject(getFirst());
    }
    if("left".equals(propertyName) == true) {
      return toObject(getLeft());
    }
    if("right".equals(propertyName) == true) {
      return toObject(getRight());
    }
    if("spaceBefore".equals(propertyName) == true) {
      return toObject(getSpaceBefore());
    }
    if("spaceAfter".equals(propertyName) == true) {
      return toObject(getSpaceAfter());
    }
    if("tabStops".equals(propertyName) == true) {
      return toObject(getTabStops());
    }
    if("language".equals(propertyName) == true) {
      return toObject(getLanguage());
    }
    if("bullet".equals(propertyName) == true) {
      return toObject(getBullet());
    }
    if("bulletChar".equals(propertyName) == true) {
      return toObject(getBulletChar());
    }
    if("bulletPrefix".equals(propertyName) == true) {
      return toObject(getBulletPrefix());
    }
    if("bulletSuffix".equals(propertyName) == true) {
      return toObject(getBulletSuffix());
    }
    if("bulletValue".equals(propertyName) == true) {
      return toObject(getBulletValue());
    }
    if("bulletLevel".equals(propertyName) == true) {
      return toObject(getBulletLevel());
    }
    if("bulletFont".equals(propertyName) == true) {
      return toObject(getBulletFont());
    }
    if("bulletGraphic".equals(propertyName) == true) {
      return toObject(getBulletGraphic());
    }
    if("bulletColor".equals(propertyName) == true) {
      return toObject(getBulletColor());
    }
    if("bulletBgColor".equals(propertyName) == true) {
      return toObject(getBulletBgColor());
    }
    if("bulletSize".equals(propertyName) == true) {
      return toObject(getBulletSize());
    }
    if("firstLevelBulletDot".equals(propertyName) == true) {
      return toObject(getFirstLevelBulletDot());
    }
    if("keep".equals(propertyName) == true) {
      return toObject(getKeep());
    }
    if("keepWithNext".equals(propertyName) == true) {
      return toObject(getKeepWithNext());
    }
    if("keepWithPrevious".equals(propertyName) == true) {
      return toObject(getKeepWithPrevious());
    }
    if("minSpace".equals(propertyName) == true) {
      return toObject(getMinSpace());
    }
    if("orphans".equals(propertyName) == true) {
      return toObject(getOrphans());
    }
    if("widows".equals(propertyName) == true) {
      return toObject(getWidows());
    }
    if("prevWidows".equals(propertyName) == true) {
      return toObject(getPrevWidows());
    }
    if("font".equals(propertyName) == true) {
      return toObject(getFont());
    }
    if("underlineTabs".equals(propertyName) == true) {
      return toObject(getUnderlineTabs());
    }
    if("breakAfter".equals(propertyName) == true) {
      return toObject(getBreakAfter());
    }
    if("breakBefore".equals(propertyName) == true) {
      return toObject(getBreakBefore());
    }
    if("topDistance".equals(propertyName) == true) {
      return toObject(getTopDistance());
    }
    if("color".equals(propertyName) == true) {
      return toObject(getColor());
    }
    if("textBgColor".equals(propertyName) == true) {
      return toObject(getTextBgColor());
    }
    if("spaceBeforeResolution".equals(propertyName) == true) {
      return toObject(getSpaceBeforeResolution());
    }
    if("spaceAfterResolution".equals(propertyName) == true) {
      return toObject(getSpaceAfterResolution());
    }
    if("nextCaseCorrection".equals(propertyName) == true) {
      return toObject(getNextCaseCorrection());
    }
    if("reduceMultipleBlanks".equals(propertyName) == true) {
      return toObject(getReduceMultipleBlanks());
    }
    if("lineSpacing".equals(propertyName) == true) {
      return toObject(getLineSpacing());
    }
    if("hyphenation".equals(propertyName) == true) {
      return toObject(getHyphenation());
    }
    if("spellcheck".equals(propertyName) == true) {
      return toObject(getSpellcheck());
    }
    if("role".equals(propertyName) == true) {
      return toObject(getRole());
    }
    if("id".equals(propertyName) == true) {
      return toObject(getId());
    }
    if("removeBlanksInfrontPunctuation".equals(propertyName) == true) {
      return toObject(getRemoveBlanksInfrontPunctuation());
    }
    if("frameTop".equals(propertyName) == true) {
      return toObject(getFrameTop());
    }
    if("frameBottom".equals(propertyName) == true) {
      return toObject(getFrameBottom());
    }
    if("frameLeft".equals(propertyName) == true) {
      return toObject(getFrameLeft());
    }
    if("frameRight".equals(propertyName) == true) {
      return toObject(getFrameRight());
    }
    if("frameBackgroundColor".equals(propertyName) == true) {
      return toObject(getFrameBackgroundColor());
    }
    if("frameThroughSpacing".equals(propertyName) == true) {
      return toObject(getFrameThroughSpacing());
    }
    if("linkStyle".equals(propertyName) == true) {
      return toObject(getLinkStyle());
    }

    // An unknown name also returns null, so callers cannot tell it apart from a known property
    // that is not set.
    return null;
  }



  /** Set the value of the given property. */
  @Override
  public void setPropertyValue(String propertyName, Object value) {
    // The value is cast to the property's type before the setter runs. A value of the wrong type
    // throws ClassCastException and leaves the element untouched. A null value passes the cast and
    // clears the property. Unknown or null names are ignored without error. There is no else
    // chain, so every test runs, but the names are distinct, so at most one setter is called.
    if("style".equals(propertyName) == true) {
      setStyle((String) value);
    }
    if("align".equals(propertyName) == true) {
      setAlign((ParagraphAlign) value);
    }
    if("first".equals(propertyName) == true) {
      setFirst((UnitValue) value);
    }
    if("left".equals(propertyName) == true) {
      setLeft((UnitValue) value);
    }
    if("right".equals(propertyName) == true) {
      setRight((UnitValue) value);
    }
    if("spaceBefore".equals(propertyName) == true) {
      setSpaceBefore((UnitValue) value);
    }
    if("spaceAfter".equals(propertyName) == true) {
      setSpaceAfter((UnitValue) value);
    }
    if("tabStops".equals(propertyName) == true) {
      setTabStops((TabStopList) value);
    }
    if("language".equals(propertyName) == true) {
      // A Locale is expected here, not the language string that generateLine writes.
      setLanguage((Locale) value);
    }
    if("bullet".equals(propertyName) == true) {
      setBullet((BulletType) value);
    }
    if("bulletChar".equals(propertyName) == true) {
      // A Character is required. A one-character String throws ClassCastException.
      setBulletChar((Character) value);
    }
    if("bulletPrefix".equals(propertyName) == true) {
      setBulletPrefix((String) value);
    }
    if("bulletSuffix".equals(propertyName) == true) {
      setBulletSuffix((String) value);
    }
    if("bulletValue".equals(propertyName) == true) {
      // An Integer is required. A Long or Short value throws ClassCastException, because reference
      // casts do no numeric conversion. The same applies to bulletLevel, orphans, widows and
      // prevWidows.
      setBulletValue((Integer) value);
    }
    if("bulletLevel".equals(propertyName) == true) {
      setBulletLevel((Integer) value);
    }
    if("bulletFont".equals(propertyName) == true) {
      setBulletFont((FontInformation) value);
    }
    if("bulletGraphic".equals(propertyName) == true) {
      setBulletGraphic((GraphicsBulletType) value);
    }
    if("bulletColor".equals(propertyName) == true) {
      setBulletColor((Color) value);
    }
    if("bulletBgColor".equals(propertyName) == true) {
      setBulletBgColor((Color) value);
    }
    if("bulletSize".equals(propertyName) == true) {
      // A Double is required. An Integer or Float value throws ClassCastException, because
      // reference casts do not widen numbers.
      setBulletSize((Double) value);
    }
    if("firstLevelBulletDot".equals(propertyName) == true) {
      setFirstLevelBulletDot((Boolean) value);
    }
    if("keep".equals(propertyName) == true) {
      setKeep((Boolean) value);
    }
    if("keepWithNext".equals(propertyName) == true) {
      setKeepWithNext((Boolean) value);
    }
    if("keepWithPrevious".equals(propertyName) == true) {
      setKeepWithPrevious((Boolean) value);
    }
    if("minSpace".equals(propertyName) == true) {
      setMinSpace((UnitValue) value);
    }
    if("orphans".equals(propertyName) == true) {
      setOrphans((Integer) value);
    }
    if("widows".equals(propertyName) == true) {
      setWidows((Integer) value);
    }
    if("prevWidows".equals(propertyName) == true) {
      setPrevWidows((Integer) value);
    }
    if("font".equals(propertyName) == true) {
      setFont((FontInformation) value);
    }
    if("underlineTabs".equals(propertyName) == true) {
      setUnderlineTabs((Boolean) value);
    }
    if("breakAfter".equals(propertyName) == true) {
      setBreakAfter((BreakType) value);
    }
    if("breakBefore".equals(propertyName) == true) {
      setBreakBefore((BreakType) value);
    }
    if("topDistance".equals(propertyName) == true) {
      setTopDistance((UnitValue) value);
    }
    if("color".equals(propertyName) == true) {
      setColor((Color) value);
    }
    if("textBgColor".equals(propertyName) == true) {
      setTextBgColor((Color) value);
    }
    if("spaceBeforeResolution".equals(propertyName) == true) {
      setSpaceBeforeResolution((SpaceResolution) value);
    }
    if("spaceAfterResolution".equals(propertyName) == true) {
      setSpaceAfterResolution((SpaceResolution) value);
    }
    if("nextCaseCorrection".equals(propertyName) == true) {
      setNextCaseCorrection((CaseCorrectionType) value);
    }
    if("reduceMultipleBlanks".equals(propertyName) == true) {
      setReduceMultipleBlanks((Boolean) value);
    }
    if("lineSpacing".equals(propertyName) == true) {
      setLineSpacing((LineSpacing) value);
    }
    if("hyphenation".equals(propertyName) == true) {
      setHyphenation((OnOffType) value);
    }
    if("spellcheck".equals(propertyName) == true) {
      setSpellcheck((OnOffType) value);
    }
    if("role".equals(propertyName) == true) {
      setRole((ElementRoleType) value);
    }
    if("id".equals(propertyName) == true) {
      setId((String) value);
    }
    if("removeBlanksInfrontPunctuation".equals(propertyName) == true) {
      setRemoveBlanksInfrontPunctuation((Boolean) value);
    }
    if("frameTop".equals(propertyName) == true) {
      setFrameTop((Border) value);
    }
    if("frameBottom".equals(propertyName) == true) {
      setFrameBottom((Border) value);
    }
    if("frameLeft".equals(propertyName) == true) {
      setFrameLeft((Border) value);
    }
    if("frameRight".equals(propertyName) == true) {
      setFrameRight((Border) value);
    }
    if("frameBackgroundColor".equals(propertyName) == true) {
      setFrameBackgroundColor((Color) value);
    }
    if("frameThroughSpacing".equals(propertyName) == true) {
      setFrameThroughSpacing((Boolean) value);
    }
    if("linkStyle".equals(propertyName) == true) {
      setLinkStyle((LinkStyle) value);
    }
  }



  /** Get a list with the property names of the element. */
  private final static String PROPERTY_NAMES[] = new String[] {
    "style", "align", "first", "left", "right",
    "spaceBefore", "spaceAfter", "tabStops", "language", "bullet",
    "bulletChar", "bulletPrefix", "bulletSuffix", "bulletValue", "bulletLevel",
    "bulletFont", "bulletGraphic", "bulletColor", "bulletBgColor", "bulletSize",
    "firstLevelBulletDot", "keep", "keepWithNext", "keepWithPrevious", "minSpace",
    "orphans", "widows", "prevWidows", "font", "underlineTabs",
    "breakAfter", "breakBefore", "topDistance", "color", "textBgColor",
    "spaceBeforeResolution", "spaceAfterResolution", "nextCaseCorrection", "reduceMultipleBlanks", "lineSpacing",
    "hyphenation", "spellcheck", "role", "id", "removeBlanksInfrontPunctuation",
    "frameTop", "frameBottom", "frameLeft", "frameRight", "frameBackgroundColor",
    "frameThroughSpacing", "linkStyle"
  };
  /**
   * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are parallel arrays of 52 entries:
   * index i describes the same property in all three. For example, index 19 is "bulletSize",
   * category "bullet", Double.class. A new property must go in at the same index in all three, and
   * also needs a field, a constructor parameter, branches in getPropertyValue and
   * setPropertyValue, and a key in generateLine. The same static array instance is returned on
   * every call and is shared by all PAR elements, so callers must not write to it.
   */
  @Override
  public String[] getPropertyNames() {
    return PROPERTY_NAMES;
  }



  /** Get a list with the property categories of the element. */
  private final static String PROPERTY_CATEGORIES[] = new String[] {
    null, "align", "align", "align", "align",
    "textflow", "textflow", "align", "textflow", "bullet",
    "bullet", "bullet", "bullet", "bullet", "bullet",
    "bullet", "bullet", "bullet", "bullet", "bullet",
    "bullet", "protection", "protection", "protection", "textflow",
    "protection", "protection", "protection", null, "align",
    "textflow", "textflow", "textflow", null, null,
    "textflow", "textflow", "textflow", "textflow", "textflow",
    "textflow", "textflow", null, null, "textflow",
    "frame", "frame", "frame", "frame", "frame",
    "frame", null
  };
  /**
   * A null category means the property belongs to no category. This holds for style, font, color,
   * textBgColor, role, id and linkStyle (indices 0, 28, 33, 34, 42, 43, 51). tabStops (index 7)
   * and underlineTabs (index 29) are filed under "align", not "textflow". The array is shared in
   * the same way as PROPERTY_NAMES.
   */
  @Override
  public String[] getPropertyCategories() {
    return PROPERTY_CATEGORIES;
  }



  /** Get a list with the used property classes of the element. */
  private final static Class PROPERTY_CLASSES[] = new Class[] {
    String.class, ParagraphAlign.class, UnitValue.class, UnitValue.class, UnitValue.class,
    UnitValue.class, UnitValue.class, TabStopList.class, Locale.class, BulletType.class,
    Character.class, String.class, String.class, Integer.class, Integer.class,
    FontInformation.class, GraphicsBulletType.class, Color.class, Color.class, Double.class,
    Boolean.class, Boolean.class, Boolean.class, Boolean.class, UnitValue.class,
    Integer.class, Integer.class, Integer.class, FontInformation.class, Boolean.class,
    BreakType.class, BreakType.class, UnitValue.class, Color.class, Color.class,
    SpaceResolution.class, SpaceResolution.class, CaseCorrectionType.class, Boolean.class, LineSpacing.class,
    OnOffType.class, OnOffType.class, ElementRoleType.class, String.class, Boolean.class,
    Border.class, Border.class, Border.class, Border.class, Color.class,
    Boolean.class, LinkStyle.class
  };
  /**
   * Each class must match the cast used for the same name in setPropertyValue. For example, index
   * 19 is Double.class, and setPropertyValue casts "bulletSize" to Double. A mismatch lets a value
   * of the listed class through to a ClassCastException. The array is shared in the same way as
   * PROPERTY_NAMES.
   */
  @Override
  public Class[] getPropertyClasses() {
    return PROPERTY_CLASSES;
  }


}
