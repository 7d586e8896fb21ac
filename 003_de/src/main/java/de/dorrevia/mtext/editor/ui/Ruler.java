/*
 * Draws an editor ruler and turns mouse gestures on it into paragraph indents and tab stops.
 * setRulerMark loads five fixed marks and a list of tab marks from a ParagraphIndents; render
 * draws the section extent, default tabs, the centimetre scale, the marks and the tabs. mouseDown
 * stores the grabbed mark in mCollision, mouseDragged moves it within checkDragExtent limits while
 * showing a guide line in the editor view, and mouseUp builds new indents from the marks and
 * passes them to the caret. Subclasses supply drawing, hit tests and sizes; setEditor must be
 * called before mouse events arrive.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.ScrollBarListener;

import java.awt.Dimension;
import java.util.ArrayList;

/** The ruler showing paragraph indents, section margins and tab stops.
 */
public abstract class Ruler extends AbstractRuler implements ScrollBarListener 
{ 
    /**
     * Used by the mouse handlers for the caret, the editor view's guide line, focus and action
     * updates; it stays null until setEditor is called.
     */
    protected Editor mEditor = null;
    
    private final RulerMark mLeftMark;
    private final RulerMark mFirstLeftMark;
    private final RulerMark mRightMark;
    private final RulerMark mSectionLeftMark;
    private final RulerMark mSectionRightMark;    
    /**
     * The left inset reported by ParagraphIndents; mouse coordinates are reduced by it, so marks
     * work relative to this origin.
     */
    private int mLeftMargin;
    private int mPagePosLeft;
    /**
     * Equals mLeftMargin inside a table and 0 otherwise; it is passed to marks and tabs as their
     * shift.
     */
    private int mLeftInset;
    private int mColumn;
    /**
     * Hit-test order in mouseDown and mouseMoved: first-line, left, right, section left, section
     * right.
     */
    private final RulerMark[] mAllMarks = new RulerMark[5];
    /**
     * The mark grabbed by the last mouseDown, or null; mouseDragged moves it and mouseUp applies
     * and clears it.
     */
    private Mark mCollision = null;
    private int mDefaultTabStop = Constants.DEFAULT_TAB_WIDTH;
    /**
     * Holds only TabMark objects; setRulerMark rebuilds it and mouse clicks add or remove entries.
     */
    private ArrayList mTabs = new ArrayList();
    private TabStop.Type mActiveTabType;
    private boolean mInsideTable;

    Ruler(Device referenceDevice) {
        super(referenceDevice);
        mFirstLeftMark = new RulerMark(this, 1, true);
        mLeftMark = new RulerMark(this, 0, true);
        mRightMark = new RulerMark(this, 2, true);
        mSectionLeftMark = new RulerMark(this, 3, false);
        mSectionRightMark = new RulerMark(this, 4, false);
        // Tabs created by clicking use this type until setActualTabType changes it.
        mActiveTabType = TabStop.LEFT;
        mAllMarks[0] = mFirstLeftMark;
        mAllMarks[1] = mLeftMark;
        mAllMarks[2] = mRightMark;
        mAllMarks[3] = mSectionLeftMark;
        mAllMarks[4] = mSectionRightMark;
    }

    TabStop.Type getActualTabType() {
        return mActiveTabType;
    }
    
    void setActualTabType(TabStop.Type type) {
        mActiveTabType = type;
    }
    
    void setEditor(Editor editor) {
        mEditor = editor;
    }


    /**
     * Copies the given indents into the marks and tabs and repaints only when some value has
     * changed.
     */
    void setRulerMark(ParagraphIndents indents) {
        boolean changed = false;
        mColumn = indents.getColumn();
        mLeftMargin = indents.getLeftInset();
        mPagePosLeft = indents.getPagePosLeft();
        mInsideTable = indents.isInsideTable();
        // The ruler is shifted by the left inset only inside a table; a change of that shift alone
        // forces a repaint.
        int leftShift = 0;
        if (indents.isInsideTable()) {
            leftShift += mLeftMargin;
        }
        if (leftShift != mLeftInset) {
            changed = true;
            mLeftInset = leftShift;
        }
        
        // The section right mark is enabled inside a table or when a column index above -1 is
        // given.
        mSectionRightMark.setEnabled(indents.isInsideTable() || indents.getColumn() > -1);
        int sectionLeft = indents.getSectionLeft() + mPagePosLeft;
        changed |= mSectionLeftMark.setPosition(sectionLeft, 0);
        int rightInset = indents.getRightInset();
        int sectionWidth = indents.getSectionWidth();
        int sectionRight = sectionLeft + sectionWidth;
        changed |= mFirstLeftMark.setValue(indents.getFirstValue(), mLeftInset);
        changed |= mLeftMark.setValue(indents.getLeftValue(), mLeftInset);
        // The section right mark sits at the section end plus the right inset and the table shift.
        changed |= mSectionRightMark.setPosition(sectionRight + rightInset + mLeftInset, 0);
        
        mDefaultTabStop = indents.getDefaultTabStop();
        ParagraphIndents.Value val = indents.getRightValue();
        // The right mark is left untouched when the right value is not set. Otherwise its position
        // counts from the left: with section width 9000, shift 0 and right value 500 it is placed
        // at 8500.
        if (val.isSet()) {
            int pageWidth = indents.getSectionWidth();
            int rightPos = val.getPosition();
            pageWidth += mLeftInset;
            int pos = pageWidth - rightPos;
            changed |= mRightMark.setPosition(pos, mLeftInset);
            if (val.isIndeterminate() != mRightMark.isIndeterminate()) {
                mRightMark.setIndeterminate(val.isIndeterminate());
                changed = true;
            }
        }
        
        int oldTabsCount = mTabs.size();
        int tabsCount = indents.getTabCount();
        // Tabs are rebuilt from scratch on each call, so a change in their count alone marks the
        // ruler changed.
        if (oldTabsCount != tabsCount) {
            changed = true;
        }
        mTabs.clear();
        
        // When the selection has differing values, the tab list stays empty.
        if(!indents.isDifferentInMultiselect()) 
        {
			for(int i = 0 ; i < tabsCount ; i ++)
			{
				ParagraphIndents.TabValue tab = indents.getTabulatorAt(i);
				TabMark tabMark = new TabMark(this, tab.getType(), tab.getPosition(), tab.getUnderline(), mLeftInset, tab.isIndeterminate(), false);
				// A tab equal to one already added is dropped, yet every tab still sets changed,
				// so a paragraph with tabs always repaints.
				if(!mTabs.contains(tabMark))
					mTabs.add(tabMark);
				changed = true;
			}
        }
        else
        {
            changed = true; //Extent always changes with a different selection.
        }

        if (changed) {
            repaint();
        }
    }

    /**
     * Draws in this order: section extent, default tab marks, scale, the five marks, then the
     * tabs.
     */
    void render() {
		boolean longLine = true;


		drawSectionExtent(getSectionInnerLeft(), getSectionWidth());

		double start = 0;
		double end = Constants.inchToTwips(39.37007874015748);
		end += mScrollPosition;
		double step = Constants.inchToTwips(0.19685039370078738);
		// One centimeter:
		final int r10m = 1000;

		// cm is minus the number of whole r10m units that cover mLeftMargin, so start lies at or
		// left of twips 0. Example: a margin worth 2500 mgraf gives cm = -3 and a start 500 mgraf
		// left of 0.
		int cm = -(int)Math.ceil(Constants.twipsToMGraf(mLeftMargin) / (double) r10m);

		start = Constants.mgrafToTwips(cm * r10m) + mLeftMargin;

		int lastTab = 0;
		for (int i = 0; i < mTabs.size(); i++) {
			AbstractMark tab = (AbstractMark) mTabs.get(i);
			if (tab.getPosition() > lastTab) {
				lastTab = tab.getPosition();
			}
		}
		// Default tab marks begin at the first multiple of mDefaultTabStop past the last explicit
		// tab: with stop 720 and last tab 1000 the first is at 1440, and with no tabs it is at
		// 720. mDefaultTabStop must be positive, since zero makes this division throw.
		int pos = (1 + lastTab / mDefaultTabStop) * mDefaultTabStop;
		while (pos < end) {
			drawDefaultTabMark(pos);
			pos += mDefaultTabStop;
		}

		int digitWidth = getStringWidth("0");
		// When two digits are wider than one step, only every fifth label is written as a number,
		// other labels become middle lines, and the steps in between draw nothing.
		final boolean small = digitWidth * 2 > step;

		// Steps alternate between labelled and plain positions and cm advances only on labelled
		// ones, so each label lies two steps after the previous one.
		for (double i = start; i < end; i += step) {
			if (longLine) {
				if (small && (cm % 5 != 0)) {
					drawLine((int) i, LINETYPE_MIDDLE);
				} else {
					drawText((int) i, Integer.toString(cm));
				}
				cm ++;
			
			} else if (!small) {
				drawLine((int) i, LINETYPE_MIDDLE);			
			}
			longLine = !longLine;
		}

		for (int i = 0; i < mAllMarks.length; i++) {
			mAllMarks[i].render();
		}
		
		//Tabulatoren rendern:
		for (int i = 0; i < mTabs.size(); i++) {
			AbstractMark tab = (AbstractMark) mTabs.get(i);
			tab.render();
		}
    }    

    abstract void drawSectionExtent(int left, int width);

    /** Line types */
    static final byte LINETYPE_LONG = 1;
    static final byte LINETYPE_MIDDLE = 2;
    static final byte LINETYPE_SMALL = 3;

    /** Draw a measure unit line on the screen
     * @param position The position in twips
     * @param type Line size
     */
    abstract void drawLine(int position, byte type);

    /** Draw a number on the screen
     * @param position Left start position in twips
     * @param text The text to draw
     */
    abstract void drawText(int position, String text);

    /** Render a mark on the ruler
     * @param position Left position of the mark in twips
     * @param shift Distance between left and right mark in twips
     * @param indeterminate Render as of not-determinate state
     */
    abstract void drawRulerMark(int position, int shift, boolean indeterminate);


    /**
     * Render a tab mark
     * @param position Left position in mgraf
     * @param type The tab type
     * @param underline If true the tab underline is drawn
     * @param invisible Not drawn if true
     */
    abstract void drawTabMark(int position, TabStop.Type type, boolean underline, boolean invisible);

    /**
     * Render a default tab mark
     *
     * @param position Left position in mgraf
     */
    abstract void drawDefaultTabMark(int position);


    /** Get the width of a string in Twips
     * @param text The string
     * @return The string width
     */
    abstract int getStringWidth(String text);

    /**
     * Result of a hit test; equality and hash use the id, and the shown code creates only the
     * three constants below.
     */
    static class CollisionPosition {
        private final int mId;

        private CollisionPosition(int id) {
            mId = id;
        }

        public boolean equals(Object o) {
            if (o instanceof CollisionPosition) {
                if (mId == ((CollisionPosition)o).mId) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        public int hashCode() {
            return mId;
        }

        static final CollisionPosition NONE = new CollisionPosition(0);
        static final CollisionPosition TOP_HALF = new CollisionPosition(1);
        static final CollisionPosition INSIDE = new CollisionPosition(2);
    }
    
    /**
     * x arrives in twips already reduced by mLeftMargin.
     */
    abstract CollisionPosition checkCollision(AbstractMark mark, int sectionLeft, int x, int y);
    
    abstract boolean checkInTabArea(int x, int y);

    abstract int getRulerTwipsHeight(); 

    abstract Dimension getComponentSize();
    
    /**
     * Ignored when disabled. The left mark is tested first: its top half grabs it alone, while its
     * inside grabs it together with the first-line mark.
     */
    public void mouseDown(int x, int y, int modifier) {
		if(!isEnabled())
			return;
		
		int sectionLeft = getSectionOuterLeft();
		x = deviceToTwipsX(x) - mLeftMargin;
		y = deviceToTwipsY(y);
		CollisionPosition check = checkCollision(mLeftMark, sectionLeft, x, y);
		if (CollisionPosition.TOP_HALF.equals(check)) {
			mCollision = mLeftMark;
			return;
		}
		if (CollisionPosition.INSIDE.equals(check)) {
			mCollision = new LeftAndFirstMark(mLeftMark, mFirstLeftMark);
			return;
		}
		// Otherwise the first hit among the five marks, and then among the tabs, is grabbed.
		for (int i = 0; i < mAllMarks.length; i++) {
			if (!CollisionPosition.NONE.equals(checkCollision(mAllMarks[i], sectionLeft, x, y))) {
				mCollision = mAllMarks[i];
				return;
			}
		}
		for (int i = 0; i < mTabs.size(); i++) {
			TabMark mark = (TabMark) mTabs.get(i);
			if (!CollisionPosition.NONE.equals(checkCollision(mark, sectionLeft, x, y))) {
				mCollision = mark;
				return;
			}
		}
		
		// A click on empty tab area right of the origin creates a tab of the active type, measured
		// from the section left and the table shift, and grabs it at once.
		if ((x > 0) && checkInTabArea(x, y)) {
			// Neuen Tab anlegen:
			TabMark tab = new TabMark(this, mActiveTabType, x - sectionLeft - mLeftInset, UnderlineStyle.DEFAULT, mLeftInset, false, false);
			mTabs.add(tab);
			mCollision = tab;
			repaint();
		}
		// The guide line uses absolute twips, so the margin subtracted above is added back.
		if(mCollision != null)
			mEditor.getEditorView().setVerticalLine(x + mLeftMargin);		
    }
    
	/**
	 * Applies the grabbed mark by building a fresh ParagraphIndents that holds the column, the
	 * table flag, the changed mark's values and every remaining tab.
	 */
	public void mouseUp(int x, int y, int modifier) {
		if(!isEnabled())
			return;

		// Unlike in mouseDown, the section left here includes the table shift, and the section
		// width runs from there to the section right mark.
		int sectionLeft = getSectionOuterLeft() + mLeftInset;
		int sectionWidth = mSectionRightMark.getPosition() - sectionLeft;

		x = deviceToTwipsX(x) - mLeftMargin;
		y = deviceToTwipsY(y);
		if (mCollision != null) {
			Caret caret = mEditor.getCaret();

			ParagraphIndents newIndents = new ParagraphIndents();
			newIndents.setColumn(mColumn);
			newIndents.setInsideTable(mInsideTable);
			if(mCollision instanceof TabMark) {
				// A tab released below the ruler height is deleted, matching the hidden state
				// mouseDragged gives it.
				if(y > getRulerTwipsHeight())
				{
					mTabs.remove(mCollision);
					repaint();
				}
			} else {
				// Non-tab marks get the table shift less the page position, while the tabs below
				// get the plain table shift.
				mCollision.setResultIndents(mLeftInset - mPagePosLeft, sectionLeft, sectionWidth, newIndents);
			}

			// Every tab is written, not only the moved one, so the new indents carry the whole tab
			// set.
			for (int i = 0; i < mTabs.size(); i++) {
				TabMark tab = (TabMark) mTabs.get(i);
				tab.setResultIndents(mLeftInset, sectionLeft, sectionWidth, newIndents);
			}

			newIndents.setTabSet(mCollision.isRelativeToSection());
			caret.setSelectionIndents(newIndents);
			// Clearing the grab ends the gesture; later drags without a new mouseDown are ignored.
			mCollision = null;
			mEditor.getEditorView().setVerticalLine(null);
			mEditor.requestFocus();
			// update undo in icon bar:
			mEditor.updateActions();
		}
	}

	/**
	 * Smallest distance kept during drags between the larger of the two left indents and the right
	 * mark.
	 */
	private final int MIN_PARAGRAPH_WIDTH = Constants.inchToTwipsI(0.2);

	/**
	 * Clamps a drag position x for the given mark so the paragraph stays at least
	 * MIN_PARAGRAPH_WIDTH wide; tabs pass unchanged.
	 */
	private int checkDragExtent(Mark dragged, int x) {
		if (mRightMark == dragged) {
			int left = Math.max(mLeftMark.getPosition(), mFirstLeftMark.getPosition());
			return Math.max(left + MIN_PARAGRAPH_WIDTH, x);
		}
		// Es wird im Text der linke Rand und der erste Rand
		// verschoben. Da die beiden Werte gleich
		// sind, kann einer beliebig gewaehlt werden.
		else if ((dragged == mFirstLeftMark) || (dragged == mLeftMark) ) {
			return Math.min(mRightMark.getPosition() - MIN_PARAGRAPH_WIDTH, x);
		}
		else if (dragged instanceof LeftAndFirstMark) {
			// Beide verschieben sich in der gleichen Richtung,
			// also reicht es zur Bestimmung der maximalen
			// Distanz diejenige Marke zu nehmen,
			// deren Position an der Bildschirmstelle
			int diff = mFirstLeftMark.getPosition() - mLeftMark.getPosition();
			// diff is how far the first-line mark lies right of the left mark. With first at 1000,
			// left at 500 and right at 8000, x is capped at 8000 - MIN_PARAGRAPH_WIDTH - 500,
			// which keeps the first-line mark clear of the right mark.
			if (diff < 0) {
				diff = 0;
			}
			return Math.min(mRightMark.getPosition() - MIN_PARAGRAPH_WIDTH - diff, x);
		}
		// Wenn die Marken nur innerhalb des Abschnittes verschoben werden
		// koennen, dann wird die Grenze ueber die Differenz
		// der beiden Positionen bestimmt und nicht
		// ueber die Seitenposition, da diese unter
		// Umstaenmden nicht veraendert werden kann:
		else if (dragged == mSectionLeftMark) {
			int diff = Math.max(mLeftMark.getRelativePosition(), mFirstLeftMark.getRelativePosition());
			return Math.min(mRightMark.getPosition() + mSectionLeftMark.getPosition() - MIN_PARAGRAPH_WIDTH - diff, x);
		}
		// Entsprechend der Abschnittslinken Grenze, kann der Abschnittsrand
		// nur veraendert werden, wenn noch eine bestimmte Distanz zu
		// dem rechten Rand bzw. linken Rand verbleibt:
		else if (dragged == mSectionRightMark) {
			// diff is the gap between the section right mark and the right mark, so the section
			// edge must stay that gap plus the minimum width beyond the left indents.
			int diff = mSectionRightMark.getPosition() - mRightMark.getPosition();
			int left = Math.max(mLeftMark.getPosition(), mFirstLeftMark.getPosition());
			return Math.max(left + MIN_PARAGRAPH_WIDTH + diff, x);
		}
		else {
			return x;
		}    	
    }
    
	/**
	 * Has no enabled check; it acts only while a mark grabbed by mouseDown is held.
	 */
	public void mouseDragged(int x, int y, int modifier) {
		if (mCollision == null)
			return;

		x = deviceToTwipsX(x);
		x -= mLeftMargin;
		// Section-relative marks are converted to section coordinates and capped at the section
		// width.
		if (mCollision.isRelativeToSection()) {
			x -= getSectionOuterLeft();
			int w = getSectionWidth();
			if (x > w) {
				x = w;
			}
		}
		x = checkDragExtent(mCollision, x);
		y = deviceToTwipsY(y);
		// After the extent check the section left mark may not go left of the page origin, and
		// every other mark may not go left of the table shift.
		if (mCollision == mSectionLeftMark) {
			if (x + mLeftMargin < 0) {
				x = -mLeftMargin;
			}
		} else if (x - mLeftInset < 0) {
			x = mLeftInset;
		}

		int oldPos = mCollision.getPosition();
		mCollision.setPosition(x);
		int xDif = x - oldPos;
		int rightMarkPos = mRightMark.getPosition();
		// Moving a section edge shifts the right mark by the same amount, against the move for the
		// left edge and with it for the right edge; dragging the section right edge 300 twips
		// right moves the right mark 300 twips right.
		if (mCollision == mSectionLeftMark) {
			mRightMark.setPosition(rightMarkPos - xDif);
		} else if (mCollision == mSectionRightMark) {
			mRightMark.setPosition(rightMarkPos + xDif);
		}
		int line = x + mLeftMargin;
		// The guide line is converted back to absolute twips, adding the section left for
		// section-relative marks.
		if (mCollision.isRelativeToSection()) {
			line += mSectionLeftMark.getPosition();
		}
		if (mCollision instanceof TabMark) {
			TabMark mark = (TabMark) mCollision;
			// Dragging a tab below the ruler hides it and removes the guide line; moving it back
			// up shows it again.
			if (y > getRulerTwipsHeight()) {
				mark.setInvisible(true);
				mEditor.getEditorView().setVerticalLine(null);
				repaint();
			} else {
				mark.setInvisible(false);
				mEditor.getEditorView().setVerticalLine(line);
				repaint();
			}
		} else {
			mEditor.getEditorView().setVerticalLine(line);
			repaint();
		}
	}
       
    abstract void setCursorShape(CursorShape cursor);

    
	/**
	 * Shows a resize cursor only over the five fixed marks; tabs keep the default cursor.
	 */
	public void mouseMoved(int x, int y, int modifier) {
		if(!isEnabled())
			return;
		
		int sectionLeft = getSectionOuterLeft();
		x = deviceToTwipsX(x) - mLeftMargin;
		y = deviceToTwipsY(y);
		for (int i = 0; i < mAllMarks.length; i++) {
			if (!CollisionPosition.NONE.equals(checkCollision(mAllMarks[i], sectionLeft, x, y))) {
				setCursorShape(CursorShape.W_RESIZE_CURSOR);
				return;
			}
		}
		setCursorShape(CursorShape.DEFAULT_CURSOR);
	}
	
	int getSectionOuterLeft() {
		return mSectionLeftMark.getPosition();
	}

	/** Get the left section position, including the left margin
	 */
	int getSectionInnerLeft() {
		return getSectionOuterLeft() + mLeftMargin;
	}

	int getSectionWidth() {
		// Includes the section right mark's shift, so the width reaches the shifted end of that
		// mark.
		return mSectionRightMark.getPosition() + mSectionRightMark.getShift() - getSectionOuterLeft();
	}
	
    /** Moves the left mark and the first-line mark together. */
    private static class LeftAndFirstMark implements Mark {
        /**
         * Grabbed when the inside of the left mark is hit, so both indents move as one; position
         * and relative position come from the left mark.
         */
        private final Mark mLeft;
        private final Mark mFirst;

        LeftAndFirstMark(Mark left, Mark first) {
            mLeft = left;
            mFirst = first;
        }

        public int getPosition() {
            return mLeft.getPosition();
        }

        public boolean setPosition(int position, int shift) {
            int ori = mLeft.getPosition();
            boolean result = mLeft.setPosition(position, shift);
            // The first-line mark moves by the same delta as the left mark, measured from the left
            // position read before the move; the single | makes sure both marks are set.
            result = mFirst.setPosition(mFirst.getPosition() + position - ori, shift) | result;
            return result;
        }

        public void setResultIndents(int leftInset, int sectionLeft, int sectionWidth,
                ParagraphIndents indents) {
            mLeft.setResultIndents(leftInset, sectionLeft, sectionWidth, indents);
            mFirst.setResultIndents(leftInset, sectionLeft, sectionWidth, indents);
        }

        public boolean isRelativeToSection() {
            return mLeft.isRelativeToSection();
        }

        public int getRelativePosition() {
            return mLeft.getRelativePosition();
        }

        public void setPosition(int value) {
            setPosition(value, 0);
        }
    }
}
