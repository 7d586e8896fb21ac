/*
 * Models one .STYLE command as a set of nullable attribute fields, turns them back into a single
 * command line, and exposes them to a generic property editor. The constructor stores every
 * attribute as passed. After that, each attribute changes only through its setter, which compares
 * the new value with the stored one and, on a real change, calls modified(), updateSnippet(true)
 * and firePropertyChangeEvent with the attribute's key. generateLine reads all fields in a fixed
 * order and hands each to the appendProperty or appendPropertyFont helpers, converting locales and
 * colors first. getPropertyValue and setPropertyValue dispatch on the same string keys the setters
 * fire. The static PROPERTY_NAMES, PROPERTY_CLASSES and PROPERTY_CATEGORIES arrays are aligned by
 * index, so a new attribute must go at the same position in all three and into both dispatch
 * methods.
 */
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

/**
 * Syntax element for a style definition (.STYLE command).
 */
public final class AtomStyleSyntax extends AtomMTextSyntax {
	/**
	 * Name of the style.
	 */
	private String mName;

	/**
	 * Style to build on.
	 */
	private String mStyle;

	/**
	 * Text alignment.
	 */
	private ParagraphAlign mAlign;

	/**
	 * Distance of the first line of the paragraph from the left border.
	 */
	private UnitValue mFirst;

	/**
	 * Distance of the paragraph to the left border.
	 */
	private UnitValue mLeft;

	/**
	 * Distance of the paragraph to the right border.
	 */
	private UnitValue mRight;

	/**
	 * Space before an element of this style.
	 */
	private UnitValue mSpaceBefore;

	/**
	 * Space after an element of this style.
	 */
	private UnitValue mSpaceAfter;

	/**
	 * List of tab stops.
	 */
	private TabStopList mTabStops;

	/**
	 * Language for spellchecking and hyphenation.
	 */
	private Locale mLanguage;

	/**
	 * Bullet used for the first character.
	 */
	private BulletType mBullet;

	/**
	 * Character used for the bullet.
	 */
	private Character mBulletChar;

	/**
	 * Characters placed infront of the bullet.
	 */
	private String mBulletPrefix;

	/**
	 * Characters placed behind a numbered bullet.
	 */
	private String mBulletSuffix;

	/**
	 * Start value of a numbered bullet.
	 */
	private Integer mBulletValue;

	/**
	 * Bullet level.
	 */
	private Integer mBulletLevel;

	/**
	 * Font of the bullet character.
	 */
	private FontInformation mBulletFont;

	/**
	 * Graphical representation of a bullet.
	 */
	private GraphicsBulletType mBulletGraphic;

	/**
	 * Color of a bullet.
	 */
	private Color mBulletColor;

	/**
	 * Background color of a bullet.
	 */
	private Color mBulletBgColor;

	/**
	 * Size of a bullet.
	 */
	private Double mBulletSize;

	/**
	 * Display a dot for first level bullet points.
	 */
	private Boolean mFirstLevelBulletDot;

	/**
	 * Keep all lines of this paragraph on the same page.
	 */
	private Boolean mKeep;

	/**
	 * Last line of this paragraph must stay with the next.
	 */
	private Boolean mKeepWithNext;

	/**
	 * First line of this paragraph must stay with the previous.
	 */
	private Boolean mKeepWithPrevious;

	/**
	 * Minimal space necessary to display parts of the paragraph on a page.
	 */
	private UnitValue mMinSpace;

	/**
	 * Forbid a first line at the bottom of a page.
	 */
	private Integer mOrphans;

	/**
	 * Forbid a last line at the top of a page.
	 */
	private Integer mWidows;

	/**
	 * Forbid that more than a given number of lines might end at a page.
	 */
	private Integer mPrevWidows;

	/**
	 * Font characteristics for text within a paragraph.
	 */
	private FontInformation mFont;

	/**
	 * Underline in tabs.
	 */
	private Boolean mUnderlineTabs;

	/**
	 * Behaviour concerning page and column changes after a paragraph.
	 */
	private BreakType mBreakAfter;

	/**
	 * Behaviour concerning page and column changes before a paragraph.
	 */
	private BreakType mBreakBefore;

	/**
	 * Distance of the top line of the paragraph to the top margin of the page.
	 */
	private UnitValue mTopDistance;

	/**
	 * Font color of a paragraph.
	 */
	private Color mColor;

	/**
	 * Font background color of a paragraph.
	 */
	private Color mTextBgColor;

	/**
	 * Handling of overlapping spaces before paragraphs.
	 */
	private SpaceResolution mSpaceBeforeResolution;

	/**
	 * Handling of overlapping spaces after paragraphs.
	 */
	private SpaceResolution mSpaceAfterResolution;

	/**
	 * Case correction for the first character of the paragraph.
	 */
	private CaseCorrectionType mNextCaseCorrection;

	/**
	 * Deletion of multiple blanks.
	 */
	private Boolean mReduceMultipleBlanks;

	/**
	 * Line spacing properties.
	 */
	private LineSpacing mLineSpacing;

	/**
	 * Switching the hyphenation on or off.
	 */
	private OnOffType mHyphenation;

	/**
	 * Switching the spellcheck on or off.
	 */
	private OnOffType mSpellcheck;

	/**
	 * Role of a paragraph (accessibility property).
	 */
	private ElementRoleType mRole;

	/**
	 * Identification string for the paragraph.
	 */
	private String mId;

	/**
	 * Removing multiple blanks to the left of punctuation.
	 */
	private Boolean mRemoveBlanksInfrontPunctuation;

	/**
	 * Border of the top area of the frame.
	 */
	private Border mFrameTop;

	/**
	 * Border of the bottom area of the frame.
	 */
	private Border mFrameBottom;

	/**
	 * Border of the left area of the frame.
	 */
	private Border mFrameLeft;

	/**
	 * Border of the right area of the frame.
	 */
	private Border mFrameRight;

	/**
	 * Background color of areas surrounded by frames.
	 */
	private Color mFrameBackgroundColor;

	/**
	 * Through spacing of areas surrounded by frames.
	 */
	private Boolean mFrameThroughSpacing;

	/**
	 * Link style.
	 */
	private LinkStyle mLinkStyle;

	/**
	 * Constructs a new style.
	 */
	public AtomStyleSyntax(ISyntaxElement parent, ISourceSnippet snippet, String name, String style, ParagraphAlign align,
			UnitValue first, UnitValue left, UnitValue right, UnitValue spaceBefore, UnitValue spaceAfter,
			TabStopList tabs, Locale language, BulletType bulletType, Character bulletChar, String bulletPrefix,
			String bulletSuffix, Integer bulletValue, Integer bulletLevel, FontInformation bulletFont,
			GraphicsBulletType bulletGraphic, Color bulletColor, Color bulletBgColor, Double bulletSize,
			Boolean firstLevelBulletDot, Boolean keep, Boolean keepWithNext, Boolean keepWithPrevious,
			UnitValue minSpace, Integer orphans, Integer widows, Integer prevWidows, FontInformation font,
			Boolean underlineTabs, BreakType breakAfter, BreakType breakBefore, UnitValue topDistance, Color color,
			Color textBgColor, SpaceResolution spaceBeforeResolution, SpaceResolution spaceAfterResolution,
			CaseCorrectionType nextCaseCorrection, Boolean reduceMultipleBlanks, LineSpacing lineSpacing,
			OnOffType hyphenation, OnOffType spellcheck, ElementRoleType role, String id,
			Boolean removeBlanksInfrontPunctuation, Border frameTop, Border frameBottom, Border frameLeft,
			Border frameRight, Color frameBackgroundColor, Boolean frameThroughSpacing, LinkStyle linkStyle) {
		// The command is fixed to MTextCommand.STYLE for every instance. The tag is the literal
		// prefix followed by whatever uniqueTagIdent() returns, so it is built once here and not
		// derived from the style name.
		super(parent, snippet, MTextCommand.STYLE, "AtomStyleSyntax" + uniqueTagIdent());
		// Each argument is stored exactly as given, with no validation, defaulting or copying, so
		// any field may start out null. Several parameters are named differently from their
		// fields: bulletType goes into mBullet and tabs into mTabStops. The assignments bypass the
		// setters, so construction neither marks the element modified nor fires any event.
		mName = name;
		mStyle = style;
		mAlign = align;
		mFirst = first;
		mLeft = left;
		mRight = right;
		mSpaceBefore = spaceBefore;
		mSpaceAfter = spaceAfter;
		mTabStops = tabs;
		mLanguage = language;
		mBullet = bulletType;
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

	/**
	 * Generates the line in MTEXT format.
	 * 
	 * @return Style in MTEXT format.
	 */
	String generateLine() {
		// An element the base class reports as empty produces no line at all, and null is returned
		// instead of a string. Callers of generateLine must therefore be ready for null rather
		// than for an empty string.
		if (isEmpty()) {
			return null;
		}
		// The command keyword comes first, then the name, then the properties. The style name is
		// the only value appended without a property key.
		StringBuffer result = new StringBuffer();
		result.append(".STYLE ");
		String name;
		// A null or empty name is replaced by "NewStyle", and that default is written back into
		// mName. Example: with mName "", the line starts with ".STYLE " plus
		// formatApposString("NewStyle"), and getName() afterwards returns "NewStyle". This
		// write-back bypasses setName, so it neither calls modified() nor fires a "name" event,
		// even though the stored state changes.
		if (mName == null || mName.isEmpty()) {
			name = "NewStyle";
			mName = name; // the default name is kept as the style's name
		} else {
			name = mName;
		}
		// The name is passed through formatApposString instead of appendProperty, which sets it
		// apart from every keyed value that follows.
		result.append(formatApposString(name));
		// The base style reference is emitted directly after the name, under the key "Style".
		appendProperty(result, "Style", mStyle);

		// The indents are emitted in the order Left, Right, First, which differs from the field
		// and constructor order (first, left, right). Reordering these calls changes the generated
		// text.
		appendProperty(result, "Align", mAlign);
		appendProperty(result, "Left", mLeft);
		appendProperty(result, "Right", mRight);
		appendProperty(result, "First", mFirst);

		// Each spacing value is followed directly by its resolution mode, so SpaceBefore and
		// SpaceBeforeResolution are adjacent in the output, and SpaceAfter and
		// SpaceAfterResolution likewise.
		appendProperty(result, "SpaceBefore", mSpaceBefore);
		appendProperty(result, "SpaceBeforeResolution", mSpaceBeforeResolution);

		appendProperty(result, "SpaceAfter", mSpaceAfter);
		appendProperty(result, "SpaceAfterResolution", mSpaceAfterResolution);

		// Tab stops, BulletChar and the four color names use the appendProperty overload with a
		// trailing false; every other value uses the shorter form. Keep that flag when moving or
		// copying one of these calls.
		appendProperty(result, "Tabs", mTabStops, false);

		appendProperty(result, "Keep", mKeep);
		appendProperty(result, "KeepWithNext", mKeepWithNext);
		appendProperty(result, "KeepWithPrevious", mKeepWithPrevious);
		appendProperty(result, "MinSpace", mMinSpace);
		appendProperty(result, "Orphans", mOrphans);
		appendProperty(result, "Widows", mWidows);
		appendProperty(result, "PrevWidows", mPrevWidows);
		// The locale is converted to a language value with Constants.localeToLanguage only when
		// one is set. A null locale is passed on as null, so the converter is never called with
		// null here.
		appendProperty(result, "Language", mLanguage == null ? null : Constants.localeToLanguage(mLanguage));
		appendProperty(result, "Bullet", mBullet);
		appendProperty(result, "BulletChar", mBulletChar, false);
		appendProperty(result, "BulletPrefix", mBulletPrefix);
		appendProperty(result, "BulletSuffix", mBulletSuffix);
		// Unlike the language, the bullet start value has no null guard: mBulletValue always goes
		// through Constants.bulletNumberValue, so that method decides what an absent value turns
		// into.
		appendProperty(result, "BulletValue", Constants.bulletNumberValue(mBulletValue));
		appendProperty(result, "BulletLevel", mBulletLevel);
		// Both font fields go through appendPropertyFont rather than appendProperty, so how a
		// FontInformation is spelled out is decided by that helper.
		appendPropertyFont(result, "BulletFont", mBulletFont);
		appendProperty(result, "BulletGraphic", mBulletGraphic);
		// Colors are written by their getName() value and not as the Color object. The null check
		// ensures getName() is only called on a color that is present.
		appendProperty(result, "BulletColor", mBulletColor == null ? null : mBulletColor.getName(), false);
		appendProperty(result, "BulletBgColor", mBulletBgColor == null ? null : mBulletBgColor.getName(), false);
		appendProperty(result, "BulletSize", mBulletSize);
		appendProperty(result, "FirstLevelBulletDot", mFirstLevelBulletDot);

		// The paragraph font is emitted after the whole bullet group, separate from BulletFont.
		appendPropertyFont(result, "Font", mFont);

		// This output key starts with a lowercase letter ("underlineInTabs") and differs from the
		// field name. The text is kept as it stands, because it is what ends up in the generated
		// line.
		appendProperty(result, "underlineInTabs", mUnderlineTabs);
		appendProperty(result, "BreakAfter", mBreakAfter);
		appendProperty(result, "BreakBefore", mBreakBefore);
		appendProperty(result, "TopDistance", mTopDistance);
		// Text color and text background color are written by name, using the same guarded
		// getName() pattern as the bullet colors.
		appendProperty(result, "Color", mColor == null ? null : mColor.getName(), false);
		appendProperty(result, "TextBgColor", mTextBgColor == null ? null : mTextBgColor.getName(), false);
		appendProperty(result, "NextCaseCorrection", mNextCaseCorrection);
		appendProperty(result, "ReduceMultipleBlanks", mReduceMultipleBlanks);
		appendProperty(result, "LineSpacing", mLineSpacing);
		appendProperty(result, "Hyphenation", mHyphenation);
		appendProperty(result, "Spellcheck", mSpellcheck);
		// Role and Id are emitted between the spellcheck switch and the punctuation blank
		// handling. Their position here does not follow the property index order used by
		// PROPERTY_NAMES.
		appendProperty(result, "Role", mRole);
		appendProperty(result, "Id", mId);
		appendProperty(result, "RemoveBlanksInfrontPunctuation", mRemoveBlanksInfrontPunctuation);
		// The four frame borders are written in the order top, bottom, left, right, followed by
		// the background color by name and the through-spacing flag.
		appendProperty(result, "FrameTop", mFrameTop);
		appendProperty(result, "FrameBottom", mFrameBottom);
		appendProperty(result, "FrameLeft", mFrameLeft);
		appendProperty(result, "FrameRight", mFrameRight);
		appendProperty(result, "FrameBackgroundColor", mFrameBackgroundColor == null ? null : mFrameBackgroundColor.getName(), false);
		appendProperty(result, "FrameThroughSpacing", mFrameThroughSpacing);
		// The link style field is written under the shorter key "Link", not "LinkStyle".
		appendProperty(result, "Link", mLinkStyle);
		// The buffer now holds the whole command on one line, because no line separators are
		// appended anywhere above.
		return result.toString();
	}

	/**
	 * Returns the stored name. Immediately after a generateLine call on an element whose name was
	 * null or empty, this is "NewStyle".
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Reports whether name differs from mName, treating two nulls as equal and a null against a
	 * non-null as different. The test matches !Objects.equals(mName, name). Example: mName "Body",
	 * name "body" gives true because String.equals is case-sensitive; mName null, name null gives
	 * false.
	 */
	public boolean isNameChanged(String name) {
		if (mName == null && name != null || mName != null && !mName.equals(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Only a real change triggers the side effects, so assigning the current value again causes no
	 * modified() call, no snippet update and no event. modified() and updateSnippet(true) run
	 * after the field is stored, so both see the new name before listeners receive the "name"
	 * event.
	 */
	public void setName(String name) {
		if (isNameChanged(name)) {
			mName = name;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "name");
		}
	}

	public String getStyle() {
		return mStyle;
	}

	/**
	 * The base style reference is compared as a case-sensitive string. Clearing it to null counts
	 * as a change when a value was set before.
	 */
	public boolean isStyleChanged(String style) {
		if (mStyle == null && style != null || mStyle != null && !mStyle.equals(style)) {
			return true;
		}
		return false;
	}

	/**
	 * The event key "style" is also index 1 in PROPERTY_NAMES. That index has no category
	 * assigned, so this property sits alongside name in the uncategorised group.
	 */
	public void setStyle(String style) {
		if (isStyleChanged(style)) {
			mStyle = style;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "style");
		}
	}

	public ParagraphAlign getAlign() {
		return mAlign;
	}

	/**
	 * ParagraphAlign values are compared with equals. For an enum that is identity, so two
	 * different constants always count as a change.
	 */
	public boolean isAlignChanged(ParagraphAlign align) {
		if (mAlign == null && align != null || mAlign != null && !mAlign.equals(align)) {
			return true;
		}
		return false;
	}

	/**
	 * Alignment is index 2 in the property tables, under the "align" category. generateLine emits
	 * it right after the base style.
	 */
	public void setAlign(ParagraphAlign align) {
		if (isAlignChanged(align)) {
			mAlign = align;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "align");
		}
	}

	public UnitValue getFirst() {
		return mFirst;
	}

	/**
	 * The first-line indent relies on UnitValue.equals. Whether two values with the same length in
	 * different units count as equal is decided by that class.
	 */
	public boolean isFirstChanged(UnitValue first) {
		if (mFirst == null && first != null || mFirst != null && !mFirst.equals(first)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "first", index 3 in the tables, category "align". In the generated line this value
	 * appears after Left and Right.
	 */
	public void setFirst(UnitValue first) {
		if (isFirstChanged(first)) {
			mFirst = first;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "first");
		}
	}

	public UnitValue getLeft() {
		return mLeft;
	}

	/**
	 * Same null-aware comparison as the other indents. Setting null on a field that is already
	 * null reports no change and fires nothing.
	 */
	public boolean isLeftChanged(UnitValue left) {
		if (mLeft == null && left != null || mLeft != null && !mLeft.equals(left)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "left", index 4, category "align". It is the first indent written by generateLine.
	 */
	public void setLeft(UnitValue left) {
		if (isLeftChanged(left)) {
			mLeft = left;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "left");
		}
	}

	public UnitValue getRight() {
		return mRight;
	}

	public boolean isRightChanged(UnitValue right) {
		if (mRight == null && right != null || mRight != null && !mRight.equals(right)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "right", index 5, category "align".
	 */
	public void setRight(UnitValue right) {
		if (isRightChanged(right)) {
			mRight = right;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "right");
		}
	}

	public UnitValue getSpaceBefore() {
		return mSpaceBefore;
	}

	/**
	 * The space before an element is compared independently of its resolution mode. Changing only
	 * the mode goes through setSpaceBeforeResolution instead.
	 */
	public boolean isSpaceBeforeChanged(UnitValue spaceBefore) {
		if (mSpaceBefore == null && spaceBefore != null || mSpaceBefore != null && !mSpaceBefore.equals(spaceBefore)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "spaceBefore", index 6, whose category is "textflow" rather than "align", unlike the
	 * indents before it.
	 */
	public void setSpaceBefore(UnitValue spaceBefore) {
		if (isSpaceBeforeChanged(spaceBefore)) {
			mSpaceBefore = spaceBefore;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceBefore");
		}
	}

	public UnitValue getSpaceAfter() {
		return mSpaceAfter;
	}

	public boolean isSpaceAfterChanged(UnitValue spaceAfter) {
		if (mSpaceAfter == null && spaceAfter != null || mSpaceAfter != null && !mSpaceAfter.equals(spaceAfter)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "spaceAfter", index 7, category "textflow". It is emitted after SpaceBeforeResolution
	 * and before its own resolution mode.
	 */
	public void setSpaceAfter(UnitValue spaceAfter) {
		if (isSpaceAfterChanged(spaceAfter)) {
			mSpaceAfter = spaceAfter;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceAfter");
		}
	}

	public TabStopList getTabStops() {
		return mTabStops;
	}

	/**
	 * TabStopList change detection depends entirely on that class's equals. Passing back the very
	 * instance already stored, even after mutating it, compares it with itself and so reports no
	 * change wherever equals is reflexive.
	 */
	public boolean isTabStopsChanged(TabStopList tabStops) {
		if (mTabStops == null && tabStops != null || mTabStops != null && !mTabStops.equals(tabStops)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "tabStops", index 8. Although the tab stops relate to text flow, the category table
	 * files them under "align".
	 */
	public void setTabStops(TabStopList tabStops) {
		if (isTabStopsChanged(tabStops)) {
			mTabStops = tabStops;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "tabStops");
		}
	}

	public Locale getLanguage() {
		return mLanguage;
	}

	/**
	 * Locale.equals compares the whole locale, so a locale with a country differs from one with
	 * only the same language. generateLine however writes only what Constants.localeToLanguage
	 * derives from it.
	 */
	public boolean isLanguageChanged(Locale language) {
		if (mLanguage == null && language != null || mLanguage != null && !mLanguage.equals(language)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "language", index 9, category "textflow".
	 */
	public void setLanguage(Locale language) {
		if (isLanguageChanged(language)) {
			mLanguage = language;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "language");
		}
	}

	public BulletType getBullet() {
		return mBullet;
	}

	/**
	 * The bullet kind is an enum compared by equals. It is the first of twelve consecutive bullet
	 * entries, indices 10 to 21, all with the category "bullet".
	 */
	public boolean isBulletChanged(BulletType bullet) {
		if (mBullet == null && bullet != null || mBullet != null && !mBullet.equals(bullet)) {
			return true;
		}
		return false;
	}

	public void setBullet(BulletType bullet) {
		if (isBulletChanged(bullet)) {
			mBullet = bullet;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bullet");
		}
	}

	public Character getBulletChar() {
		return mBulletChar;
	}

	/**
	 * Character values are compared by value through equals, so two separately boxed copies of the
	 * same character are not a change.
	 */
	public boolean isBulletCharChanged(Character bulletChar) {
		if (mBulletChar == null && bulletChar != null || mBulletChar != null && !mBulletChar.equals(bulletChar)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletChar", index 11. In generateLine this is one of the values written with the
	 * trailing false flag.
	 */
	public void setBulletChar(Character bulletChar) {
		if (isBulletCharChanged(bulletChar)) {
			mBulletChar = bulletChar;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletChar");
		}
	}

	public String getBulletPrefix() {
		return mBulletPrefix;
	}

	/**
	 * The prefix string is compared case-sensitively. An empty prefix and a null prefix differ
	 * here, so switching between them is a change.
	 */
	public boolean isBulletPrefixChanged(String bulletPrefix) {
		if (mBulletPrefix == null && bulletPrefix != null || mBulletPrefix != null && !mBulletPrefix.equals(bulletPrefix)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletPrefix", index 12, category "bullet".
	 */
	public void setBulletPrefix(String bulletPrefix) {
		if (isBulletPrefixChanged(bulletPrefix)) {
			mBulletPrefix = bulletPrefix;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletPrefix");
		}
	}

	public String getBulletSuffix() {
		return mBulletSuffix;
	}

	/**
	 * Same string comparison as the prefix. Only the suffix field is affected.
	 */
	public boolean isBulletSuffixChanged(String bulletSuffix) {
		if (mBulletSuffix == null && bulletSuffix != null || mBulletSuffix != null && !mBulletSuffix.equals(bulletSuffix)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletSuffix", index 13, category "bullet".
	 */
	public void setBulletSuffix(String bulletSuffix) {
		if (isBulletSuffixChanged(bulletSuffix)) {
			mBulletSuffix = bulletSuffix;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletSuffix");
		}
	}

	public Integer getBulletValue() {
		return mBulletValue;
	}

	/**
	 * Integer.equals compares values, so a newly boxed 1000 against a stored 1000 counts as
	 * unchanged even when the references differ.
	 */
	public boolean isBulletValueChanged(Integer bulletValue) {
		if (mBulletValue == null && bulletValue != null || mBulletValue != null && !mBulletValue.equals(bulletValue)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletValue", index 14. The value is kept raw here and only mapped through
	 * Constants.bulletNumberValue when the line is generated.
	 */
	public void setBulletValue(Integer bulletValue) {
		if (isBulletValueChanged(bulletValue)) {
			mBulletValue = bulletValue;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletValue");
		}
	}

	public Integer getBulletLevel() {
		return mBulletLevel;
	}

	/**
	 * The bullet level is compared as an Integer value. No range check is applied when it is set.
	 */
	public boolean isBulletLevelChanged(Integer bulletLevel) {
		if (mBulletLevel == null && bulletLevel != null || mBulletLevel != null && !mBulletLevel.equals(bulletLevel)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletLevel", index 15, category "bullet".
	 */
	public void setBulletLevel(Integer bulletLevel) {
		if (isBulletLevelChanged(bulletLevel)) {
			mBulletLevel = bulletLevel;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletLevel");
		}
	}

	public FontInformation getBulletFont() {
		return mBulletFont;
	}

	/**
	 * The bullet font is compared with FontInformation.equals and is independent of the paragraph
	 * font in mFont.
	 */
	public boolean isBulletFontChanged(FontInformation bulletFont) {
		if (mBulletFont == null && bulletFont != null || mBulletFont != null && !mBulletFont.equals(bulletFont)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletFont", index 16, category "bullet". The value is written through
	 * appendPropertyFont.
	 */
	public void setBulletFont(FontInformation bulletFont) {
		if (isBulletFontChanged(bulletFont)) {
			mBulletFont = bulletFont;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletFont");
		}
	}

	public GraphicsBulletType getBulletGraphic() {
		return mBulletGraphic;
	}

	/**
	 * The graphical bullet kind is compared with equals, like the other enum-typed bullet
	 * settings.
	 */
	public boolean isBulletGraphicChanged(GraphicsBulletType bulletGraphic) {
		if (mBulletGraphic == null && bulletGraphic != null || mBulletGraphic != null && !mBulletGraphic.equals(bulletGraphic)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletGraphic", index 17, category "bullet".
	 */
	public void setBulletGraphic(GraphicsBulletType bulletGraphic) {
		if (isBulletGraphicChanged(bulletGraphic)) {
			mBulletGraphic = bulletGraphic;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletGraphic");
		}
	}

	public Color getBulletColor() {
		return mBulletColor;
	}

	/**
	 * The comparison uses Color.equals, while generateLine writes only getName(). Two colors that
	 * differ under equals but share a name still count as a change here.
	 */
	public boolean isBulletColorChanged(Color bulletColor) {
		if (mBulletColor == null && bulletColor != null || mBulletColor != null && !mBulletColor.equals(bulletColor)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletColor", index 18, category "bullet".
	 */
	public void setBulletColor(Color bulletColor) {
		if (isBulletColorChanged(bulletColor)) {
			mBulletColor = bulletColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletColor");
		}
	}

	public Color getBulletBgColor() {
		return mBulletBgColor;
	}

	/**
	 * Same Color comparison as the bullet color, applied to the background color field only.
	 */
	public boolean isBulletBgColorChanged(Color bulletBgColor) {
		if (mBulletBgColor == null && bulletBgColor != null || mBulletBgColor != null && !mBulletBgColor.equals(bulletBgColor)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletBgColor", index 19, category "bullet".
	 */
	public void setBulletBgColor(Color bulletBgColor) {
		if (isBulletBgColorChanged(bulletBgColor)) {
			mBulletBgColor = bulletBgColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletBgColor");
		}
	}

	public Double getBulletSize() {
		return mBulletSize;
	}

	/**
	 * Double.equals compares bit patterns, not ==. So 0.0 against -0.0 counts as a change, while
	 * NaN against NaN does not.
	 */
	public boolean isBulletSizeChanged(Double bulletSize) {
		if (mBulletSize == null && bulletSize != null || mBulletSize != null && !mBulletSize.equals(bulletSize)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "bulletSize", index 20, class Double. setPropertyValue casts to Double, so a value
	 * passed as an Integer there fails the cast rather than being converted.
	 */
	public void setBulletSize(Double bulletSize) {
		if (isBulletSizeChanged(bulletSize)) {
			mBulletSize = bulletSize;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bulletSize");
		}
	}

	public Boolean getFirstLevelBulletDot() {
		return mFirstLevelBulletDot;
	}

	/**
	 * Boolean fields are tri-state here: null means unset and FALSE means explicitly off. Moving
	 * from null to FALSE is therefore a change.
	 */
	public boolean isFirstLevelBulletDotChanged(Boolean firstLevelBulletDot) {
		if (mFirstLevelBulletDot == null && firstLevelBulletDot != null || mFirstLevelBulletDot != null && !mFirstLevelBulletDot.equals(firstLevelBulletDot)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "firstLevelBulletDot", index 21, the last entry in the "bullet" category.
	 */
	public void setFirstLevelBulletDot(Boolean firstLevelBulletDot) {
		if (isFirstLevelBulletDotChanged(firstLevelBulletDot)) {
			mFirstLevelBulletDot = firstLevelBulletDot;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "firstLevelBulletDot");
		}
	}

	public Boolean getKeep() {
		return mKeep;
	}

	/**
	 * The same tri-state Boolean comparison applies, so clearing keep to null after TRUE or FALSE
	 * is reported as a change.
	 */
	public boolean isKeepChanged(Boolean keep) {
		if (mKeep == null && keep != null || mKeep != null && !mKeep.equals(keep)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "keep", index 22, the first of the "protection" category entries.
	 */
	public void setKeep(Boolean keep) {
		if (isKeepChanged(keep)) {
			mKeep = keep;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keep");
		}
	}

	public Boolean getKeepWithNext() {
		return mKeepWithNext;
	}

	public boolean isKeepWithNextChanged(Boolean keepWithNext) {
		if (mKeepWithNext == null && keepWithNext != null || mKeepWithNext != null && !mKeepWithNext.equals(keepWithNext)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "keepWithNext", index 23, category "protection".
	 */
	public void setKeepWithNext(Boolean keepWithNext) {
		if (isKeepWithNextChanged(keepWithNext)) {
			mKeepWithNext = keepWithNext;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepWithNext");
		}
	}

	public Boolean getKeepWithPrevious() {
		return mKeepWithPrevious;
	}

	public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious) {
		if (mKeepWithPrevious == null && keepWithPrevious != null || mKeepWithPrevious != null && !mKeepWithPrevious.equals(keepWithPrevious)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "keepWithPrevious", index 24, category "protection".
	 */
	public void setKeepWithPrevious(Boolean keepWithPrevious) {
		if (isKeepWithPreviousChanged(keepWithPrevious)) {
			mKeepWithPrevious = keepWithPrevious;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepWithPrevious");
		}
	}

	public UnitValue getMinSpace() {
		return mMinSpace;
	}

	/**
	 * The minimal space is a UnitValue compared with its own equals, like the indents and
	 * spacings.
	 */
	public boolean isMinSpaceChanged(UnitValue minSpace) {
		if (mMinSpace == null && minSpace != null || mMinSpace != null && !mMinSpace.equals(minSpace)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "minSpace", index 25. It sits between the keep flags and orphans but is categorised as
	 * "textflow" rather than "protection".
	 */
	public void setMinSpace(UnitValue minSpace) {
		if (isMinSpaceChanged(minSpace)) {
			mMinSpace = minSpace;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "minSpace");
		}
	}

	public Integer getOrphans() {
		return mOrphans;
	}

	/**
	 * Line counts are compared as Integer values. Negative or zero counts are accepted unchanged,
	 * since no range check is made.
	 */
	public boolean isOrphansChanged(Integer orphans) {
		if (mOrphans == null && orphans != null || mOrphans != null && !mOrphans.equals(orphans)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "orphans", index 26, category "protection".
	 */
	public void setOrphans(Integer orphans) {
		if (isOrphansChanged(orphans)) {
			mOrphans = orphans;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "orphans");
		}
	}

	public Integer getWidows() {
		return mWidows;
	}

	public boolean isWidowsChanged(Integer widows) {
		if (mWidows == null && widows != null || mWidows != null && !mWidows.equals(widows)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "widows", index 27, category "protection".
	 */
	public void setWidows(Integer widows) {
		if (isWidowsChanged(widows)) {
			mWidows = widows;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "widows");
		}
	}

	public Integer getPrevWidows() {
		return mPrevWidows;
	}

	public boolean isPrevWidowsChanged(Integer prevWidows) {
		if (mPrevWidows == null && prevWidows != null || mPrevWidows != null && !mPrevWidows.equals(prevWidows)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "prevWidows", index 28, the last "protection" entry.
	 */
	public void setPrevWidows(Integer prevWidows) {
		if (isPrevWidowsChanged(prevWidows)) {
			mPrevWidows = prevWidows;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "prevWidows");
		}
	}

	public FontInformation getFont() {
		return mFont;
	}

	/**
	 * The paragraph font is compared with FontInformation.equals, separately from the bullet font.
	 */
	public boolean isFontChanged(FontInformation font) {
		if (mFont == null && font != null || mFont != null && !mFont.equals(font)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "font", index 29. That index gets no category in the static initializer, so it stays
	 * null there.
	 */
	public void setFont(FontInformation font) {
		if (isFontChanged(font)) {
			mFont = font;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "font");
		}
	}

	public Boolean getUnderlineTabs() {
		return mUnderlineTabs;
	}

	/**
	 * Tri-state Boolean, compared like the other flags.
	 */
	public boolean isUnderlineTabsChanged(Boolean underlineTabs) {
		if (mUnderlineTabs == null && underlineTabs != null || mUnderlineTabs != null && !mUnderlineTabs.equals(underlineTabs)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "underlineTabs", index 30, category "align". generateLine writes it under the key
	 * "underlineInTabs".
	 */
	public void setUnderlineTabs(Boolean underlineTabs) {
		if (isUnderlineTabsChanged(underlineTabs)) {
			mUnderlineTabs = underlineTabs;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "underlineTabs");
		}
	}

	public BreakType getBreakAfter() {
		return mBreakAfter;
	}

	/**
	 * Page and column break behaviour after the paragraph is an enum compared by equals,
	 * independently of the break before it.
	 */
	public boolean isBreakAfterChanged(BreakType breakAfter) {
		if (mBreakAfter == null && breakAfter != null || mBreakAfter != null && !mBreakAfter.equals(breakAfter)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "breakAfter", index 31, category "textflow".
	 */
	public void setBreakAfter(BreakType breakAfter) {
		if (isBreakAfterChanged(breakAfter)) {
			mBreakAfter = breakAfter;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "breakAfter");
		}
	}

	public BreakType getBreakBefore() {
		return mBreakBefore;
	}

	public boolean isBreakBeforeChanged(BreakType breakBefore) {
		if (mBreakBefore == null && breakBefore != null || mBreakBefore != null && !mBreakBefore.equals(breakBefore)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "breakBefore", index 32, category "textflow". In the output it follows BreakAfter, the
	 * reverse of what the names might suggest.
	 */
	public void setBreakBefore(BreakType breakBefore) {
		if (isBreakBeforeChanged(breakBefore)) {
			mBreakBefore = breakBefore;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "breakBefore");
		}
	}

	public UnitValue getTopDistance() {
		return mTopDistance;
	}

	/**
	 * The distance to the top margin is a UnitValue compared with equals.
	 */
	public boolean isTopDistanceChanged(UnitValue topDistance) {
		if (mTopDistance == null && topDistance != null || mTopDistance != null && !mTopDistance.equals(topDistance)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "topDistance", index 33, category "textflow".
	 */
	public void setTopDistance(UnitValue topDistance) {
		if (isTopDistanceChanged(topDistance)) {
			mTopDistance = topDistance;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "topDistance");
		}
	}

	public Color getColor() {
		return mColor;
	}

	/**
	 * The font color is compared with Color.equals, but only its name reaches the generated line.
	 */
	public boolean isColorChanged(Color color) {
		if (mColor == null && color != null || mColor != null && !mColor.equals(color)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "color", index 34, which has no category assigned.
	 */
	public void setColor(Color color) {
		if (isColorChanged(color)) {
			mColor = color;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "color");
		}
	}

	public Color getTextBgColor() {
		return mTextBgColor;
	}

	public boolean isTextBgColorChanged(Color textBgColor) {
		if (mTextBgColor == null && textBgColor != null || mTextBgColor != null && !mTextBgColor.equals(textBgColor)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "textBgColor", index 35, also left without a category.
	 */
	public void setTextBgColor(Color textBgColor) {
		if (isTextBgColorChanged(textBgColor)) {
			mTextBgColor = textBgColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "textBgColor");
		}
	}

	public SpaceResolution getSpaceBeforeResolution() {
		return mSpaceBeforeResolution;
	}

	public boolean isSpaceBeforeResolutionChanged(SpaceResolution spaceBeforeResolution) {
		// The condition is split over two lines only for length; it is the same null-aware
		// inequality used by every other attribute.
		if (mSpaceBeforeResolution == null && spaceBeforeResolution != null
				|| mSpaceBeforeResolution != null && !mSpaceBeforeResolution.equals(spaceBeforeResolution)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "spaceBeforeResolution", index 36, category "textflow". The mode can be set while
	 * mSpaceBefore is null, since the two fields are independent.
	 */
	public void setSpaceBeforeResolution(SpaceResolution spaceBeforeResolution) {
		if (isSpaceBeforeResolutionChanged(spaceBeforeResolution)) {
			mSpaceBeforeResolution = spaceBeforeResolution;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceBeforeResolution");
		}
	}

	public SpaceResolution getSpaceAfterResolution() {
		return mSpaceAfterResolution;
	}

	public boolean isSpaceAfterResolutionChanged(SpaceResolution spaceAfterResolution) {
		if (mSpaceAfterResolution == null && spaceAfterResolution != null
				|| mSpaceAfterResolution != null && !mSpaceAfterResolution.equals(spaceAfterResolution)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "spaceAfterResolution", index 37, category "textflow".
	 */
	public void setSpaceAfterResolution(SpaceResolution spaceAfterResolution) {
		if (isSpaceAfterResolutionChanged(spaceAfterResolution)) {
			mSpaceAfterResolution = spaceAfterResolution;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceAfterResolution");
		}
	}

	public CaseCorrectionType getNextCaseCorrection() {
		return mNextCaseCorrection;
	}

	public boolean isNextCaseCorrectionChanged(CaseCorrectionType nextCaseCorrection) {
		if (mNextCaseCorrection == null && nextCaseCorrection != null
				|| mNextCaseCorrection != null && !mNextCaseCorrection.equals(nextCaseCorrection)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "nextCaseCorrection", index 38, category "textflow".
	 */
	public void setNextCaseCorrection(CaseCorrectionType nextCaseCorrection) {
		if (isNextCaseCorrectionChanged(nextCaseCorrection)) {
			mNextCaseCorrection = nextCaseCorrection;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "nextCaseCorrection");
		}
	}

	public Boolean getReduceMultipleBlanks() {
		return mReduceMultipleBlanks;
	}

	public boolean isReduceMultipleBlanksChanged(Boolean reduceMultipleBlanks) {
		if (mReduceMultipleBlanks == null && reduceMultipleBlanks != null
				|| mReduceMultipleBlanks != null && !mReduceMultipleBlanks.equals(reduceMultipleBlanks)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "reduceMultipleBlanks", index 39, category "textflow". Null, TRUE and FALSE are three
	 * distinct states.
	 */
	public void setReduceMultipleBlanks(Boolean reduceMultipleBlanks) {
		if (isReduceMultipleBlanksChanged(reduceMultipleBlanks)) {
			mReduceMultipleBlanks = reduceMultipleBlanks;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "reduceMultipleBlanks");
		}
	}

	public LineSpacing getLineSpacing() {
		return mLineSpacing;
	}

	/**
	 * Line spacing is compared with LineSpacing.equals, so what counts as the same spacing is
	 * decided by that class.
	 */
	public boolean isLineSpacingChanged(LineSpacing lineSpacing) {
		if (mLineSpacing == null && lineSpacing != null || mLineSpacing != null && !mLineSpacing.equals(lineSpacing)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "lineSpacing", index 40, category "textflow".
	 */
	public void setLineSpacing(LineSpacing lineSpacing) {
		if (isLineSpacingChanged(lineSpacing)) {
			mLineSpacing = lineSpacing;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "lineSpacing");
		}
	}

	public OnOffType getHyphenation() {
		return mHyphenation;
	}

	/**
	 * On/off switches are enums compared by equals. A null value leaves the switch unset rather
	 * than off.
	 */
	public boolean isHyphenationChanged(OnOffType hyphenation) {
		if (mHyphenation == null && hyphenation != null || mHyphenation != null && !mHyphenation.equals(hyphenation)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "hyphenation", index 41, category "textflow".
	 */
	public void setHyphenation(OnOffType hyphenation) {
		if (isHyphenationChanged(hyphenation)) {
			mHyphenation = hyphenation;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "hyphenation");
		}
	}

	public OnOffType getSpellcheck() {
		return mSpellcheck;
	}

	public boolean isSpellcheckChanged(OnOffType spellcheck) {
		if (mSpellcheck == null && spellcheck != null || mSpellcheck != null && !mSpellcheck.equals(spellcheck)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "spellcheck", index 42, category "textflow".
	 */
	public void setSpellcheck(OnOffType spellcheck) {
		if (isSpellcheckChanged(spellcheck)) {
			mSpellcheck = spellcheck;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spellcheck");
		}
	}

	public ElementRoleType getRole() {
		return mRole;
	}

	public boolean isRoleChanged(ElementRoleType role) {
		if (mRole == null && role != null || mRole != null && !mRole.equals(role)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "role", index 43, with no category assigned.
	 */
	public void setRole(ElementRoleType role) {
		if (isRoleChanged(role)) {
			mRole = role;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "role");
		}
	}

	public String getId() {
		return mId;
	}

	/**
	 * The identification string is compared case-sensitively. Clearing it to null after a value
	 * was set is a change.
	 */
	public boolean isIdChanged(String id) {
		if (mId == null && id != null || mId != null && !mId.equals(id)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "id", index 44, with no category assigned.
	 */
	public void setId(String id) {
		if (isIdChanged(id)) {
			mId = id;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "id");
		}
	}

	public Boolean getRemoveBlanksInfrontPunctuation() {
		return mRemoveBlanksInfrontPunctuation;
	}

	public boolean isRemoveBlanksInfrontPunctuationChanged(Boolean removeBlanksInfrontPunctuation) {
		if (mRemoveBlanksInfrontPunctuation == null && removeBlanksInfrontPunctuation != null
				|| mRemoveBlanksInfrontPunctuation != null && !mRemoveBlanksInfrontPunctuation.equals(removeBlanksInfrontPunctuation)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "removeBlanksInfrontPunctuation", index 45, category "textflow".
	 */
	public void setRemoveBlanksInfrontPunctuation(Boolean removeBlanksInfrontPunctuation) {
		if (isRemoveBlanksInfrontPunctuationChanged(removeBlanksInfrontPunctuation)) {
			mRemoveBlanksInfrontPunctuation = removeBlanksInfrontPunctuation;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "removeBlanksInfrontPunctuation");
		}
	}

	public Border getFrameTop() {
		return mFrameTop;
	}

	/**
	 * Borders are compared with Border.equals. The four sides are independent fields, so changing
	 * one side fires only that side's event.
	 */
	public boolean isFrameTopChanged(Border frameTop) {
		if (mFrameTop == null && frameTop != null || mFrameTop != null && !mFrameTop.equals(frameTop)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameTop", index 46, the first of six "frame" entries running through index 51.
	 */
	public void setFrameTop(Border frameTop) {
		if (isFrameTopChanged(frameTop)) {
			mFrameTop = frameTop;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameTop");
		}
	}

	public Border getFrameBottom() {
		return mFrameBottom;
	}

	public boolean isFrameBottomChanged(Border frameBottom) {
		if (mFrameBottom == null && frameBottom != null || mFrameBottom != null && !mFrameBottom.equals(frameBottom)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameBottom", index 47, category "frame".
	 */
	public void setFrameBottom(Border frameBottom) {
		if (isFrameBottomChanged(frameBottom)) {
			mFrameBottom = frameBottom;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameBottom");
		}
	}

	public Border getFrameLeft() {
		return mFrameLeft;
	}

	public boolean isFrameLeftChanged(Border frameLeft) {
		if (mFrameLeft == null && frameLeft != null || mFrameLeft != null && !mFrameLeft.equals(frameLeft)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameLeft", index 48, category "frame".
	 */
	public void setFrameLeft(Border frameLeft) {
		if (isFrameLeftChanged(frameLeft)) {
			mFrameLeft = frameLeft;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameLeft");
		}
	}

	public Border getFrameRight() {
		return mFrameRight;
	}

	public boolean isFrameRightChanged(Border frameRight) {
		if (mFrameRight == null && frameRight != null || mFrameRight != null && !mFrameRight.equals(frameRight)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameRight", index 49, category "frame".
	 */
	public void setFrameRight(Border frameRight) {
		if (isFrameRightChanged(frameRight)) {
			mFrameRight = frameRight;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameRight");
		}
	}

	public Color getFrameBackgroundColor() {
		return mFrameBackgroundColor;
	}

	/**
	 * The frame background is compared with Color.equals, while generateLine writes its name.
	 */
	public boolean isFrameBackgroundColorChanged(Color frameBackgroundColor) {
		if (mFrameBackgroundColor == null && frameBackgroundColor != null
				|| mFrameBackgroundColor != null && !mFrameBackgroundColor.equals(frameBackgroundColor)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameBackgroundColor", index 50, category "frame".
	 */
	public void setFrameBackgroundColor(Color frameBackgroundColor) {
		if (isFrameBackgroundColorChanged(frameBackgroundColor)) {
			mFrameBackgroundColor = frameBackgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameBackgroundColor");
		}
	}

	public Boolean getFrameThroughSpacing() {
		return mFrameThroughSpacing;
	}

	public boolean isFrameThroughSpacingChanged(Boolean frameThroughSpacing) {
		if (mFrameThroughSpacing == null && frameThroughSpacing != null
				|| mFrameThroughSpacing != null && !mFrameThroughSpacing.equals(frameThroughSpacing)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "frameThroughSpacing", index 51, the last "frame" entry.
	 */
	public void setFrameThroughSpacing(Boolean frameThroughSpacing) {
		if (isFrameThroughSpacingChanged(frameThroughSpacing)) {
			mFrameThroughSpacing = frameThroughSpacing;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "frameThroughSpacing");
		}
	}

	public LinkStyle getLinkStyle() {
		return mLinkStyle;
	}

	/**
	 * The link style is compared with LinkStyle.equals.
	 */
	public boolean isLinkStyleChanged(LinkStyle linkStyle) {
		if (mLinkStyle == null && linkStyle != null || mLinkStyle != null && !mLinkStyle.equals(linkStyle)) {
			return true;
		}
		return false;
	}

	/**
	 * Fires "linkStyle", index 52, the last table entry. It has no category and is emitted under
	 * the key "Link".
	 */
	public void setLinkStyle(LinkStyle linkStyle) {
		if (isLinkStyleChanged(linkStyle)) {
			mLinkStyle = linkStyle;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "linkStyle");
		}
	}

	/**
	 * A style has no global value.
	 * 
	 * @return Always false.
	 */
	boolean isGlobalValue() {
		// The result is a constant and does not depend on any field, so no attribute value turns a
		// style into a global value.
		return false;
	}

	/**
	 * Returns the value of a synthetic property for editing.
	 * 
	 * @param propertyName identification of the property
	 * @return value of the property
	 */
	public Object getPropertyValue(String propertyName) {
		// Each key is tested in table order and the first match returns immediately. A null or
		// unknown propertyName matches none of the literals, since "x".equals(null) is false, and
		// so reaches the final return null. Every hit goes through toObject, so editors receive
		// what toObject makes of the getter result rather than the raw field.
		if ("name".equals(propertyName)) {
			return toObject(getName());
		}
		if ("style".equals(propertyName)) {
			return toObject(getStyle());
		}
		if ("align".equals(propertyName)) {
			return toObject(getAlign());
		}
		if ("first".equals(propertyName)) {
			return toObject(getFirst());
		}
		if ("left".equals(propertyName)) {
			return toObject(getLeft());
		}
		if ("right".equals(propertyName)) {
			return toObject(getRight());
		}
		if ("spaceBefore".equals(propertyName)) {
			return toObject(getSpaceBefore());
		}
		if ("spaceAfter".equals(propertyName)) {
			return toObject(getSpaceAfter());
		}
		if ("tabStops".equals(propertyName)) {
			return toObject(getTabStops());
		}
		if ("language".equals(propertyName)) {
			return toObject(getLanguage());
		}
		if ("bullet".equals(propertyName)) {
			return toObject(getBullet());
		}
		if ("bulletChar".equals(propertyName)) {
			return toObject(getBulletChar());
		}
		if ("bulletPrefix".equals(propertyName)) {
			return toObject(getBulletPrefix());
		}
		if ("bulletSuffix".equals(propertyName)) {
			return toObject(getBulletSuffix());
		}
		if ("bulletValue".equals(propertyName)) {
			return toObject(getBulletValue());
		}
		if ("bulletLevel".equals(propertyName)) {
			return toObject(getBulletLevel());
		}
		if ("bulletFont".equals(propertyName)) {
			return toObject(getBulletFont());
		}
		if ("bulletGraphic".equals(propertyName)) {
			return toObject(getBulletGraphic());
		}
		if ("bulletColor".equals(propertyName)) {
			return toObject(getBulletColor());
		}
		if ("bulletBgColor".equals(propertyName)) {
			return toObject(getBulletBgColor());
		}
		if ("bulletSize".equals(propertyName)) {
			return toObject(getBulletSize());
		}
		if ("firstLevelBulletDot".equals(propertyName)) {
			return toObject(getFirstLevelBulletDot());
		}
		if ("keep".equals(propertyName)) {
			return toObject(getKeep());
		}
		if ("keepWithNext".equals(propertyName)) {
			return toObject(getKeepWithNext());
		}
		if ("keepWithPrevious".equals(propertyName)) {
			return toObject(getKeepWithPrevious());
		}
		if ("minSpace".equals(propertyName)) {
			return toObject(getMinSpace());
		}
		if ("orphans".equals(propertyName)) {
			return toObject(getOrphans());
		}
		if ("widows".equals(propertyName)) {
			return toObject(getWidows());
		}
		if ("prevWidows".equals(propertyName)) {
			return toObject(getPrevWidows());
		}
		if ("font".equals(propertyName)) {
			return toObject(getFont());
		}
		if ("underlineTabs".equals(propertyName)) {
			return toObject(getUnderlineTabs());
		}
		if ("breakAfter".equals(propertyName)) {
			return toObject(getBreakAfter());
		}
		if ("breakBefore".equals(propertyName)) {
			return toObject(getBreakBefore());
		}
		if ("topDistance".equals(propertyName)) {
			return toObject(getTopDistance());
		}
		if ("color".equals(propertyName)) {
			return toObject(getColor());
		}
		if ("textBgColor".equals(propertyName)) {
			return toObject(getTextBgColor());
		}
		if ("spaceBeforeResolution".equals(propertyName)) {
			return toObject(getSpaceBeforeResolution());
		}
		if ("spaceAfterResolution".equals(propertyName)) {
			return toObject(getSpaceAfterResolution());
		}
		if ("nextCaseCorrection".equals(propertyName)) {
			return toObject(getNextCaseCorrection());
		}
		if ("reduceMultipleBlanks".equals(propertyName)) {
			return toObject(getReduceMultipleBlanks());
		}
		if ("lineSpacing".equals(propertyName)) {
			return toObject(getLineSpacing());
		}
		if ("hyphenation".equals(propertyName)) {
			return toObject(getHyphenation());
		}
		if ("spellcheck".equals(propertyName)) {
			return toObject(getSpellcheck());
		}
		if ("role".equals(propertyName)) {
			return toObject(getRole());
		}
		if ("id".equals(propertyName)) {
			return toObject(getId());
		}
		if ("removeBlanksInfrontPunctuation".equals(propertyName)) {
			return toObject(getRemoveBlanksInfrontPunctuation());
		}
		if ("frameTop".equals(propertyName)) {
			return toObject(getFrameTop());
		}
		if ("frameBottom".equals(propertyName)) {
			return toObject(getFrameBottom());
		}
		if ("frameLeft".equals(propertyName)) {
			return toObject(getFrameLeft());
		}
		if ("frameRight".equals(propertyName)) {
			return toObject(getFrameRight());
		}
		if ("frameBackgroundColor".equals(propertyName)) {
			return toObject(getFrameBackgroundColor());
		}
		if ("frameThroughSpacing".equals(propertyName)) {
			return toObject(getFrameThroughSpacing());
		}
		if ("linkStyle".equals(propertyName)) {
			return toObject(getLinkStyle());
		}
		// Unknown keys end here. This method never throws for an unrecognised name.
		return null;
	}

	/**
	 * Sets a new value for a synthetic property with event creation.
	 * 
	 * @param propertyName identification of the property
	 * @param value        value of the property
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// The tests are separate if statements, not else-if, so every comparison runs on each
		// call. Because the 53 keys are distinct, at most one setter is reached. The cast must fit
		// the class at the same index in PROPERTY_CLASSES: setPropertyValue("orphans", "3") throws
		// ClassCastException. A null value casts to any type and clears the property through the
		// normal setter, including its change check and event. An unknown key is silently ignored.
		if ("name".equals(propertyName)) {
			setName((String) value);
		}
		if ("style".equals(propertyName)) {
			setStyle((String) value);
		}
		if ("align".equals(propertyName)) {
			setAlign((ParagraphAlign) value);
		}
		if ("first".equals(propertyName)) {
			setFirst((UnitValue) value);
		}
		if ("left".equals(propertyName)) {
			setLeft((UnitValue) value);
		}
		if ("right".equals(propertyName)) {
			setRight((UnitValue) value);
		}
		if ("spaceBefore".equals(propertyName)) {
			setSpaceBefore((UnitValue) value);
		}
		if ("spaceAfter".equals(propertyName)) {
			setSpaceAfter((UnitValue) value);
		}
		if ("tabStops".equals(propertyName)) {
			setTabStops((TabStopList) value);
		}
		if ("language".equals(propertyName)) {
			setLanguage((Locale) value);
		}
		if ("bullet".equals(propertyName)) {
			setBullet((BulletType) value);
		}
		if ("bulletChar".equals(propertyName)) {
			setBulletChar((Character) value);
		}
		if ("bulletPrefix".equals(propertyName)) {
			setBulletPrefix((String) value);
		}
		if ("bulletSuffix".equals(propertyName)) {
			setBulletSuffix((String) value);
		}
		if ("bulletValue".equals(propertyName)) {
			setBulletValue((Integer) value);
		}
		if ("bulletLevel".equals(propertyName)) {
			setBulletLevel((Integer) value);
		}
		if ("bulletFont".equals(propertyName)) {
			setBulletFont((FontInformation) value);
		}
		if ("bulletGraphic".equals(propertyName)) {
			setBulletGraphic((GraphicsBulletType) value);
		}
		if ("bulletColor".equals(propertyName)) {
			setBulletColor((Color) value);
		}
		if ("bulletBgColor".equals(propertyName)) {
			setBulletBgColor((Color) value);
		}
		if ("bulletSize".equals(propertyName)) {
			setBulletSize((Double) value);
		}
		if ("firstLevelBulletDot".equals(propertyName)) {
			setFirstLevelBulletDot((Boolean) value);
		}
		if ("keep".equals(propertyName)) {
			setKeep((Boolean) value);
		}
		if ("keepWithNext".equals(propertyName)) {
			setKeepWithNext((Boolean) value);
		}
		if ("keepWithPrevious".equals(propertyName)) {
			setKeepWithPrevious((Boolean) value);
		}
		if ("minSpace".equals(propertyName)) {
			setMinSpace((UnitValue) value);
		}
		if ("orphans".equals(propertyName)) {
			setOrphans((Integer) value);
		}
		if ("widows".equals(propertyName)) {
			setWidows((Integer) value);
		}
		if ("prevWidows".equals(propertyName)) {
			setPrevWidows((Integer) value);
		}
		if ("font".equals(propertyName)) {
			setFont((FontInformation) value);
		}
		if ("underlineTabs".equals(propertyName)) {
			setUnderlineTabs((Boolean) value);
		}
		if ("breakAfter".equals(propertyName)) {
			setBreakAfter((BreakType) value);
		}
		if ("breakBefore".equals(propertyName)) {
			setBreakBefore((BreakType) value);
		}
		if ("topDistance".equals(propertyName)) {
			setTopDistance((UnitValue) value);
		}
		if ("color".equals(propertyName)) {
			setColor((Color) value);
		}
		if ("textBgColor".equals(propertyName)) {
			setTextBgColor((Color) value);
		}
		if ("spaceBeforeResolution".equals(propertyName)) {
			setSpaceBeforeResolution((SpaceResolution) value);
		}
		if ("spaceAfterResolution".equals(propertyName)) {
			setSpaceAfterResolution((SpaceResolution) value);
		}
		if ("nextCaseCorrection".equals(propertyName)) {
			setNextCaseCorrection((CaseCorrectionType) value);
		}
		if ("reduceMultipleBlanks".equals(propertyName)) {
			setReduceMultipleBlanks((Boolean) value);
		}
		if ("lineSpacing".equals(propertyName)) {
			setLineSpacing((LineSpacing) value);
		}
		if ("hyphenation".equals(propertyName)) {
			setHyphenation((OnOffType) value);
		}
		if ("spellcheck".equals(propertyName)) {
			setSpellcheck((OnOffType) value);
		}
		if ("role".equals(propertyName)) {
			setRole((ElementRoleType) value);
		}
		if ("id".equals(propertyName)) {
			setId((String) value);
		}
		if ("removeBlanksInfrontPunctuation".equals(propertyName)) {
			setRemoveBlanksInfrontPunctuation((Boolean) value);
		}
		if ("frameTop".equals(propertyName)) {
			setFrameTop((Border) value);
		}
		if ("frameBottom".equals(propertyName)) {
			setFrameBottom((Border) value);
		}
		if ("frameLeft".equals(propertyName)) {
			setFrameLeft((Border) value);
		}
		if ("frameRight".equals(propertyName)) {
			setFrameRight((Border) value);
		}
		if ("frameBackgroundColor".equals(propertyName)) {
			setFrameBackgroundColor((Color) value);
		}
		if ("frameThroughSpacing".equals(propertyName)) {
			setFrameThroughSpacing((Boolean) value);
		}
		if ("linkStyle".equals(propertyName)) {
			setLinkStyle((LinkStyle) value);
		}
	}

	/**
	 * This is the master list of property keys; the order defines the index shared with
	 * PROPERTY_CLASSES and PROPERTY_CATEGORIES. Example: index 20 is "bulletSize", its class is
	 * Double and its category is "bullet". The 53 keys equal the strings the setters fire and the
	 * two dispatch methods test.
	 */
	private static final String[] PROPERTY_NAMES = { "name", "style", "align", "first", "left", "right", "spaceBefore",
			"spaceAfter", "tabStops", "language", "bullet", "bulletChar", "bulletPrefix", "bulletSuffix",
			"bulletValue", "bulletLevel", "bulletFont", "bulletGraphic", "bulletColor", "bulletBgColor", "bulletSize",
			"firstLevelBulletDot", "keep", "keepWithNext", "keepWithPrevious", "minSpace", "orphans", "widows",
			"prevWidows", "font", "underlineTabs", "breakAfter", "breakBefore", "topDistance", "color", "textBgColor",
			"spaceBeforeResolution", "spaceAfterResolution", "nextCaseCorrection", "reduceMultipleBlanks",
			"lineSpacing", "hyphenation", "spellcheck", "role", "id", "removeBlanksInfrontPunctuation", "frameTop",
			"frameBottom", "frameLeft", "frameRight", "frameBackgroundColor", "frameThroughSpacing", "linkStyle" };

	/**
	 * Sized from PROPERTY_NAMES so the two stay the same length. Entries not filled by the static
	 * initializer stay null: indices 0, 1, 29, 34, 35, 43, 44 and 52, that is name, style, font,
	 * color, textBgColor, role, id and linkStyle.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

	/**
	 * Holds 53 entries, one per key in PROPERTY_NAMES and in the same order, each naming the type
	 * setPropertyValue casts to. Example: index 8 is TabStopList for "tabStops" and index 9 is
	 * Locale for "language".
	 */
	private static final Class[] PROPERTY_CLASSES = { String.class, String.class, ParagraphAlign.class, UnitValue.class,
			UnitValue.class, UnitValue.class, UnitValue.class, UnitValue.class, TabStopList.class, Locale.class, BulletType.class,
			Character.class, String.class, String.class, Integer.class, Integer.class, FontInformation.class, GraphicsBulletType.class,
			Color.class, Color.class, Double.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, UnitValue.class, Integer.class,
			Integer.class, Integer.class, FontInformation.class, Boolean.class, BreakType.class, BreakType.class, UnitValue.class, Color.class,
			Color.class, SpaceResolution.class, SpaceResolution.class, CaseCorrectionType.class, Boolean.class, LineSpacing.class, OnOffType.class,
			OnOffType.class, ElementRoleType.class, String.class, Boolean.class, Border.class, Border.class, Border.class, Border.class, Color.class,
			Boolean.class, LinkStyle.class };

	static {
		// Runs once when the class is loaded, after the arrays above are created, since static
		// initializers run in textual order. The indices are hard-coded positions in
		// PROPERTY_NAMES, so inserting a key earlier in that list shifts the meaning of every
		// number below it.
		PROPERTY_CATEGORIES[2] = "align";
		PROPERTY_CATEGORIES[3] = "align";
		PROPERTY_CATEGORIES[4] = "align";
		PROPERTY_CATEGORIES[5] = "align";
		PROPERTY_CATEGORIES[6] = "textflow";
		PROPERTY_CATEGORIES[7] = "textflow";
		PROPERTY_CATEGORIES[8] = "align";
		PROPERTY_CATEGORIES[9] = "textflow";
		PROPERTY_CATEGORIES[10] = "bullet";
		PROPERTY_CATEGORIES[11] = "bullet";
		PROPERTY_CATEGORIES[12] = "bullet";
		PROPERTY_CATEGORIES[13] = "bullet";
		PROPERTY_CATEGORIES[14] = "bullet";
		PROPERTY_CATEGORIES[15] = "bullet";
		PROPERTY_CATEGORIES[16] = "bullet";
		PROPERTY_CATEGORIES[17] = "bullet";
		PROPERTY_CATEGORIES[18] = "bullet";
		PROPERTY_CATEGORIES[19] = "bullet";
		PROPERTY_CATEGORIES[20] = "bullet";
		PROPERTY_CATEGORIES[21] = "bullet";
		PROPERTY_CATEGORIES[22] = "protection";
		PROPERTY_CATEGORIES[23] = "protection";
		PROPERTY_CATEGORIES[24] = "protection";
		PROPERTY_CATEGORIES[25] = "textflow";
		PROPERTY_CATEGORIES[26] = "protection";
		PROPERTY_CATEGORIES[27] = "protection";
		PROPERTY_CATEGORIES[28] = "protection";
		PROPERTY_CATEGORIES[30] = "align";
		PROPERTY_CATEGORIES[31] = "textflow";
		PROPERTY_CATEGORIES[32] = "textflow";
		PROPERTY_CATEGORIES[33] = "textflow";
		PROPERTY_CATEGORIES[36] = "textflow";
		PROPERTY_CATEGORIES[37] = "textflow";
		PROPERTY_CATEGORIES[38] = "textflow";
		PROPERTY_CATEGORIES[39] = "textflow";
		PROPERTY_CATEGORIES[40] = "textflow";
		PROPERTY_CATEGORIES[41] = "textflow";
		PROPERTY_CATEGORIES[42] = "textflow";
		PROPERTY_CATEGORIES[45] = "textflow";
		PROPERTY_CATEGORIES[46] = "frame";
		PROPERTY_CATEGORIES[47] = "frame";
		PROPERTY_CATEGORIES[48] = "frame";
		PROPERTY_CATEGORIES[49] = "frame";
		PROPERTY_CATEGORIES[50] = "frame";
		PROPERTY_CATEGORIES[51] = "frame";
	}

	/**
	 * Returns the names of all properties of the instance.
	 * 
	 * @return array with the properties
	 */
	public String[] getPropertyNames() {
		// Returns the shared static array itself, so every instance reports the same keys and any
		// write a caller makes into it would be seen by all instances.
		return PROPERTY_NAMES;
	}

	/**
	 * Returns the classes of all properties of the instance.
	 * 
	 * @return array with the property classes
	 */
	public Class[] getPropertyClasses() {
		// Returns the shared class array directly. Its order matches getPropertyNames, so callers
		// can pair entries by index.
		return PROPERTY_CLASSES;
	}

	/**
	 * Returns the categories of all properties of the instance.
	 * 
	 * @return string array terms with the properties' categories
	 */
	public String[] getPropertyCategories() {
		// Returns the shared category array, in which the eight uncategorised positions hold null.
		// Callers pairing it by index with the names must be prepared for that.
		return PROPERTY_CATEGORIES;
	}
}
