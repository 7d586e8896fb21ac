package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class Paragraph extends AbstractSectionContent implements Element,
        DocumentSectionElement, ParagraphProperties,
        ResolvedParagraphProperties, HasBindProperties
{
	private ArrayList mChildren = new ArrayList();
	private ParagraphAlign mAlign;
	private HashMap<String, Object> mProperties = null;
	private HashMap mPropertiesSetFromModel = null;
	/**
	 * Keys whose local values survive a style change in setStyle.
	 */
	private static final HashMap<String, String> NOT_COPY_STYLES = new HashMap<String, String>();
	/**
	 * Marker stored in mProperties to tell an explicitly cleared property from an absent one.
	 */
	static final Object EXPLICIT_NULL = new Object();
	private ParagraphStyle mStyle = null;
    private boolean mLoaded;
    private List<TabStop> mTabStops = null;
    private boolean mSplitting;
    private boolean mExplicit = false;
    private boolean mNeedReformatAfterHeader;
    private Boolean mStartsWithVariable;
    static final Set<IgnoreTextElement> IGNORE_ALL_COMMANDS;

    /**
     * Moves the last movedCount children of the preceding paragraph back to the front of this one,
     * but only if that paragraph ends in a ModelEndMark. Each element is taken from the end and
     * inserted at index 0, so the moved run keeps its original order. Local properties and flags
     * are then restored from the given values.
     */
    void undoPrepareParagraphPropertiesChange(int movedCount, 
    		boolean explicit,
    		boolean loaded,
    		HashMap propertiesSetFromModel,
    		Object topLineDistance)
    {
        AbstractDocumentSection section = getDocumentSection();
        int idx = section.indexOf(this);
        if (idx > 0 && section.getChild(idx-1) instanceof Paragraph)
        {
            Paragraph previous = (Paragraph) section.getChild(idx - 1);
            int prevChildCount = previous.getChildCount();
            if (prevChildCount > 0 && previous.getChild(prevChildCount-1) instanceof ModelEndMark)
            {
                for (int i=0; i<movedCount; i++)
                {
                    ParagraphElement element = (ParagraphElement) previous.getChild(prevChildCount - 1);
                    previous.remove(prevChildCount - 1);
                    previous.protectParagraphEnd(true);
                    add(0, element);
                    if (element instanceof ModelEndMark)
                    {
                        ((ModelEndMark) element).setShifted(false);
                    }
                    prevChildCount--;
                }
                mPropertiesSetFromModel = propertiesSetFromModel;
                if (topLineDistance != null)
                {
                    setPropertyValue("TOP_LINE_DISTANCE", topLineDistance);
                }
                setModelAligned(true);
                setExplicit(explicit);
                setLoaded(loaded);
            }
        }
    }

    private void protectParagraphEnd(boolean protect)
    {
        updatePartElementFont(mDocument.getLetterCache(), '\n',
                Constants.getProtectedFont(getElementFont(), protect));
    }

    /**
     * Ident 8 elements toggle between model and non-model ranges. A paragraph that is not
     * model-aligned must start with a ModelStartMark and is counted as outside the model until the
     * first toggle. Any other element found outside the model before position makes the result
     * false.
     */
    boolean isRangeModelGenerated(int position)
    {
        boolean inModel = true;
        if (!isModelAligned())
        {
            if (getChildCount() == 0 || !(getChild(0) instanceof ModelStartMark))
            {
                return false;
            }
            inModel = false;
        }
        // The last child is never examined. A position at or before the paragraph start skips the
        // loop and yields true.
        int to = Math.min(position - getStartOffset(), getLength() - 1);
        for (int i=0; i<to; i++)
        {
            Element e = getChild(i);
            // type ident 8 toggles between model and non-model ranges
            if (e.getType().getIdent() == 8)
            {
                inModel = !inModel;
            }
            else
            {
                if (!inModel)
                {
                    return false;
                }
            }
        }
        return true;
    }

    boolean isInsideText(int position)
    {
        int offset = position - getStartOffset();
        if (offset <= 0)
        {
            return false;
        }
        // Only positions strictly inside the paragraph, before the last child, can be between two
        // text elements.
        if (offset >= getChildCount() -1)
        {
            return false;
        }
        if (isTextElement(getChild(offset - 1), IGNORE_ALL_COMMANDS) &&
                isTextElement(getChild(offset), IGNORE_ALL_COMMANDS))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns document offsets of the first text element and one past the last. With start offset
     * 10 and children [cmd, a, b, cmd, end], this gives (11, 13). With no text it gives (-1, -1).
     */
    Point getTextStartEnd()
    {
        int count = getChildCount();
        int start = -1;
        for (int i=0; i<count; i++)
        {
            if (isTextElement(getChild(i), IGNORE_ALL_COMMANDS))
            {
                start = i;
                break;
            }
        }
        if (start == -1)
        {
            return new Point(-1, -1);
        }
        int end = start;
        for (int i=count-1; i>start; i--)
        {
            if (isTextElement(getChild(i), IGNORE_ALL_COMMANDS))
            {
                end = i;
                break;
            }
        }
        return new Point(getStartOffset() + start, getStartOffset() + end + 1);
    }

    @Override
    protected List getChildren()
    {
        return mChildren;
    }

    @Override
    protected boolean isManualSizeChangedNotification()
    {
        return true;
    }

    boolean isSplitting()
    {
        return mSplitting;
    }

    void intSetStyle(ParagraphStyle style)
    {
        mStyle = style;
    }

    public void setStyle(ParagraphStyle style, boolean checkModelAligned)
    {
        // A model-aligned paragraph ignores the style when checkModelAligned is set.
        if (!checkModelAligned || !isModelAligned())
        {
            mStyle = style;
            if (style != null)
            {
                mAlign = style.getAlign();
                mTabStops = style.getTabStops();
                // A non-null style replaces align and tab stops and drops every local property
                // except NOT_COPY_STYLES keys holding a real value. If none are kept, mProperties
                // becomes null.
                HashMap<String, Object> keepValues = null;
                if (mProperties != null)
                {
                    Iterator<String> props = NOT_COPY_STYLES.keySet().iterator();
                    while (props.hasNext())
                    {
                        String key = props.next();
                        if (mProperties.containsKey(key))
                        {
                            Object value = mProperties.get(key);
                            if (value != EXPLICIT_NULL)
                            {
                                if (keepValues == null)
                                {
                                    keepValues = new HashMap<String, Object>();
                                }
                                keepValues.put(key, value);
                            }
                        }
                    }
                }
                // These flags are set on the parent section but never cleared here. The parent
                // must be an AbstractDocumentSection.
                if (Boolean.TRUE.equals(style.getPropertyValue("BIND_WITH_PREVIOUS")))
                {
                    ((AbstractDocumentSection)getParent()).setHasBindWithPrevious(true);
                }
                if (style.getPropertyValue("PREV_WIDOWS") != null)
                {
                    ((AbstractDocumentSection)getParent()).setHasPrevWidows(true);
                }
                mProperties = keepValues;
            }
            else
            {
                // Without a style, EXPLICIT_NULL markers are removed and real local values stay.
                if (mProperties != null)
                {
                    Iterator<String> it = mProperties.keySet().iterator();
                    while (it.hasNext())
                    {
                        if (mProperties.get(it.next()) == EXPLICIT_NULL)
                        {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    public ParagraphStyle getStyle(boolean lookupParent)
    {
        // With lookupParent, a missing own style falls back to the section's default paragraph
        // style, which is null outside a section.
        if (lookupParent && mStyle == null)
        {
            return getParentStyle();
        }
        return mStyle;
    }

	public ParagraphStyle getParentStyle()
	{
	    AbstractDocumentSection documentSection = getDocumentSection();
	    if (documentSection != null)
	    {
	        return documentSection.getDefaultParagraphStyle();
	    }
	    return null;
	}

	HashMap getProperties()
	{
		// A shallow copy: callers may change the map but not this paragraph's own entries. Returns
		// null when there are no local properties.
		return mProperties == null ? null : (HashMap) mProperties.clone();
	}

    void adjustRightIndent(int adjustment)
    {
        // ALIGN_NONE paragraphs and markers keep their right indent.
        if (!ParagraphAlign.ALIGN_NONE.equals(getAlign()))
        {
        	Integer right = getRightIndent();
            setRightIndent(right.intValue() + adjustment);
        }
        int childCount = getChildCount();
        for (int i=0; i<childCount; i++)
        {
            Element e = getChild(i);
            if (e instanceof ParagraphStartMarker)
            {
                ParagraphStartMarker old = (ParagraphStartMarker) e;
                if (!ParagraphAlign.ALIGN_NONE.equals(old.getAlign()))
                {
                    // The marker is replaced by a new instance with every value copied except the
                    // adjusted right indent.
                    ParagraphStartMarker replace = new ParagraphStartMarker(
                            old.getFont(), old.getAlign(),
                            old.getLeftIndent(),
                            old.getRightIndent() + adjustment,
                            old.getFirstLineIndent(),
                            old.getExtraIndents());
                    mChildren.set(i, replace);
                }
            }
        }
    }

    @Override
    void getParagraphProperty(String propertyName, int from, int to,
            List result)
    {
        Object value = getPropertyValueOrDefault(propertyName);
        if (value != null)
        {
            result.add(value);
        }
    }

    @Override
    public Integer getOrphans()
    {
    	return (Integer) getPropertyValue("ORPHANS");
    }

    @Override
    public Integer getWidows()
    {
    	return (Integer) getPropertyValue("WIDOWS");
    }

    @Override
    public Integer getMinimumSpace()
    {
    	return (Integer) getPropertyValue("MINIMUM_SPACE");
    }

    @Override
    public Boolean getBindWithPrevious()
    {
        return (Boolean) getPropertyValue("BIND_WITH_PREVIOUS");
    }

    @Override
    public Integer getPrevWidows()
    {
        return (Integer) getPropertyValue("PREV_WIDOWS");
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void setLoaded(boolean value)
    {
        setLoaded(value, false);
    }

    public void setLoaded(boolean value, boolean undoable)
    {
    	if (undoable)
    	{
    		// An undo record is added only when the value actually changes. The change
    		// notification fires either way.
    		if (value != mLoaded)
    		{
    			getDocument().getUndoManager().addUndo(new UndoSetLoaded(false, getStartOffset(), value)); 
    		}
    	}
        mLoaded = value;
        firePartChanged();
    }

	@Override
	public Boolean getFirstLevelBulletDot()
	{
		return (Boolean) getPropertyValueOrDefault("FIRST_LEVEL_BULLET_DOT");
	}

    public boolean isExplicit()
    {
        return mExplicit;
    }

    public void setExplicit(boolean explicit)
    {
        mExplicit = explicit;
    }

	@Override
	public FontData getDefaultFont()
	{
	    return (FontData) getPropertyValue("DEFAULT_FONT");
	}

    @Override
    public Color getDefaultColor()
    {
        return (Color) getPropertyValue("DEFAULT_COLOR");
    }

    @Override
    public boolean isVisible()
    {
        return !isInvisibleParagraph();
    }

    public String getBulletValue(NumberingState state,
            int newBulletVal, int level)
    {
        StringBuffer bullet = new StringBuffer();
        bullet.append(getBulletPrefix());
        BulletType style = getBulletType();
        switch (style.getIdent())
        {
        case 1: // symbol
        {
            bullet.append(getBulletChar().charValue());
            break;
        }
        case 2: // number
        {
            String val = Integer.toString(newBulletVal);
            bullet.append(val);
            break;
        }
        case 3: // letters
        {
            int firstLetter = -1;
            // Letter bullets run a..z, then aa..zz, then three letters. Each step above 702 (26 +
            // 26*26) strips one block of 676 and advances the leading letter, so 703 gives "aaa"
            // and 1379 gives "baa".
            while(newBulletVal > 702)
            {
                newBulletVal -= 676;
                firstLetter++;
            }
            if (firstLetter > -1)
            {
                bullet.append((char)('a' + firstLetter));
            }
            // The remaining value 1..702 becomes one or two letters: 1 is "a", 26 is "z", 27 is
            // "aa", 53 is "ba" and 702 is "zz".
            char abcval = (char)('a' + newBulletVal - 1);
            firstLetter = -1;
            while(abcval > 'z')
            {
                abcval -= 'z' - 'a' + 1;
                firstLetter++;
            }
            if (firstLetter > -1)
            {
                bullet.append((char)('a' + firstLetter));
            }
            bullet.append(abcval);
            break;
        }
        case 4: // upper case roman
        {
             bullet.append(RomanNumberFormat.toRoman(newBulletVal));
             break;
        }
        case 5: // lower case roman
        {
             String romanlow = RomanNumberFormat.toRoman(newBulletVal).toLowerCase();
             bullet.append(romanlow);
             break;
        }
        case 6: // outline numbering
        {
            StringBuffer multi = new StringBuffer();
            // Outline numbers list the counter for each level from 1 to level. A counter below 1
            // shows as 1, so counters 2, 0, 4 at level 3 give "2.1.4". A trailing dot is added
            // only at level 1 when the first-level dot is on.
            for (int i=0; i<level; i++)
            {
                int digit = state.getNumbering(style, i + 1);
                if (digit < 1)
                {
                    digit = 1;
                }
                multi.append(digit);
                if ((i + 1 < level) || (level == 1 && getFirstLevelBulletDot()))
                {
                        multi.append('.');
                }
            }
            bullet.append(multi.toString());
            break;
        }
        }
        bullet.append(getBulletPostfix());
        return bullet.toString();
    }

    public int nextNumberingValue(NumberingState state, BulletType style,
            int level)
    {
        // Levels are clamped to 1..6.
        if (level < 1)
        {
            level = 1;
        }
        if (level > 6)
        {
            level = 6;
        }
        Integer value = getBulletNumberValue();
        int intval;
        // An explicit bullet number resets that level's counter in state. Without one, the counter
        // is incremented.
        if (value != null)
        {
            intval = value.intValue();
            state.setNumbering(style, level, intval);
        }
        else
        {
            intval = state.increaseNumbering(this, style, level);
        }
        return intval;
    }

    @Override
    boolean hasVisibleContent()
    {
        // An invisible paragraph still counts as visible content when it carries a page break
        // before or after.
        if (!isVisible() &&
            !BreakType.isPageBreak(getBreakAfter()) &&
            !BreakType.isPageBreak(getBreakBefore()))
        {
            return false;
        }
        return true;
    }

    @Override
    public CaseCorrectionType getNextCaseCorrection()
    {
        return (CaseCorrectionType) getPropertyValueOrDefault("NEXT_CASE_CORRECTION");
    }

    void setNextCaseCorrection(CaseCorrectionType value)
    {
        // Null resets the property instead of storing null.
        if (value == null)
        {
            resetPropertyValue("NEXT_CASE_CORRECTION", true);
        }
        else
        {
            setPropertyValue("NEXT_CASE_CORRECTION", value);
        }
    }

    public boolean isFirstLetterPosition(int documentPosition)
    {
        // The end bound is inclusive, so the position just after the last child is accepted. The
        // result is true when no printable Letter precedes the position in this paragraph.
        if (getDocumentOffset() <= documentPosition &&
            documentPosition <= getDocumentOffset() + getChildCount())
        {
            for (int i=getDocumentOffset(); i<documentPosition; i++)
            {
                Element element = getElement(i);
                if (element instanceof Letter && ((Letter)element).isPrintable())
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	@Override
	public Boolean getSpaceAfterFromBlankLine()
	{
		return null;
	}

	@Override
	public Boolean getTextThroughEmptyTabs()
	{
		return (Boolean) getPropertyValueOrDefault("TEXT_THROUGH_EMPTY_TABS");
	}

	@Override
	public boolean isTextThroughEmptyTabs() {
		return getTextThroughEmptyTabs();
	}

    @Override
    public OnOffType getSpellcheck()
    {
        return (OnOffType)getPropertyValueOrDefault("SPELLCHECK");
    }

	@Override
	public ElementRoleType getRole()
	{
		return (ElementRoleType) getPropertyValueOrDefault("ROLE");
	}

	@Override
	public String getId()
	{
	    return (String) getPropertyValue("ID");
	}

    public boolean isNeedReformatAfterHeader()
    {
        return mNeedReformatAfterHeader;
    }

	@Override
	public AttributeSet getAttributes()
	{
		// A new empty set is returned on each call.
		return new SimpleAttributeSet();
	}

    @Override
    public Boolean getRemoveBlanksInfrontPunctuation()
    {
        return (Boolean)getPropertyValueOrDefault("REMOVE_BLANKS_INFRONT_PUNCTUATION");
    }

    void setRemoveBlanksInfrontPunctuation(Boolean value)
    {
        if (value == null)
        {
            resetPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION", true);
        }
        else
        {
            setPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION", value);
        }
    }

    public int getFirstLetterOffset()
    {
        int result = getStartOffset();
        for (int i=0; i<getChildCount(); i++)
        {
            // Counts a visible Letter or any Variable. If neither exists, the paragraph start is
            // returned.
            if (getChild(i) instanceof Letter && getChild(i).isVisible() || getChild(i) instanceof Variable)
            {
                return result + i;
            }
        }
        return result;
    }

    public DocumentSection getParentTopLevelSection()
    {
        AbstractDocumentPart part = getParent();
        // Walks to the root part, which is cast to DocumentSection.
        while(part.getParent() != null)
        {
            part = part.getParent();
        }
        return (DocumentSection)part;
    }

    @Override
    public Border getFrameBottom()
    {
        return (Border) getPropertyValueOrDefault("FRAME_BOTTOM");
    }

    @Override
    public Border getFrameTop()
    {
        return (Border) getPropertyValueOrDefault("FRAME_TOP");
    }

    @Override
    public Border getFrameLeft()
    {
        return (Border) getPropertyValueOrDefault("FRAME_LEFT");
    }

    @Override
    public Border getFrameRight()
    {
        return (Border) getPropertyValueOrDefault("FRAME_RIGHT");
    }

    @Override
    public Color getFrameBackgroundColor()
    {
        return (Color) getPropertyValueOrDefault("FRAME_BACKGROUND_COLOR");
    }

    @Override
    public Boolean getFrameThroughSpacing()
    {
        return (Boolean) getPropertyValueOrDefault("FRAME_THROUGH_SPACING");
    }

    @Override
    public Color getBackgroundColor()
    {
        return (Color) getPropertyValue("BACKGROUND_COLOR");
    }

    public void setInitial(boolean initial)
    {
        mInitial = initial;
    }

    public boolean isInitial()
    {
        return mInitial;
    }
    
	private interface LetterOperation
	{
		boolean processLetter(int position, Letter l);
		boolean processOther(int position, Element e);
		void close();
		int getCorrection();
	}	
	
    private static class MatchCorrectionOperation implements LetterOperation
    {
    	private AutoCorrectionRecord.AutoCorrectionsNode autoCorrectionNode;
    	private AutoCorrectionRecord.AutoCorrectionsNode result = null;
    	private boolean nextEnd = false;
    	private final int mParagraphStart;

		public MatchCorrectionOperation(AutoCorrectionRecord.AutoCorrectionsNode corrections, int paragraphStart)
		{
			autoCorrectionNode = corrections;
			mParagraphStart = paragraphStart;
		}

		/**
		 * Called with letters from position back toward the paragraph start, walking the
		 * correction tree one character at a time. A word separator records the node reached so
		 * far as the candidate result.
		 */
		@Override
		public boolean processLetter(int position, Letter cl)
		{
			char ch = cl.getCharacter();
			if (Constants.isWordSeparator(ch))
			{
				result = autoCorrectionNode;
			}
			if (nextEnd)
			{
				return false;
			}
			autoCorrectionNode = autoCorrectionNode.getCorrection(ch);
			if (autoCorrectionNode == null)
			{
				return false;
			}
			// An empty node is accepted at once only at the paragraph start. Anywhere else, one
			// more letter is read: the node becomes the result only if that letter is a word
			// separator, otherwise the walk stops without updating the result.
			if (autoCorrectionNode.isEmpty())
			{
				if (position == mParagraphStart)
				{
					result = autoCorrectionNode;
					return false;
				}
				nextEnd = true;
			}
			return true;
		}

		@Override
		public boolean processOther(int position, Element e)
		{
			result = autoCorrectionNode;
			return false;
		}

		@Override
		public void close()
		{
		}

		@Override
		public int getCorrection()
		{
			return 0;
		}

		public AutoCorrectionRecord.AutoCorrectionsNode getResult()
		{
			return result;
		}
    }
    
	public AutoCorrectionRecord.AutoCorrectionsNode getCorrectionForPosition(int position,
			AutoCorrectionRecord.AutoCorrectionsNode corrections)
	{
		MatchCorrectionOperation op = new MatchCorrectionOperation(corrections, getStartOffset());
		forEachLetterBwd(position, getStartOffset(), op);
		return op.getResult();
	}

    @Override
    public LinkStyle getLink()
    {
        return (LinkStyle) getPropertyValueOrDefault("LINK_STYLE");
    }

    public Boolean getStartsWithVariable()
    {
        return mStartsWithVariable;
    }

    public void setStartsWithVariable(Boolean startsWithVariable)
    {
        mStartsWithVariable = startsWithVariable;
    }

	private boolean mInitial;
}
