/*
 * Holds the box start and end markers of a paragraph, plus a sorted list of box-start positions.
 * The two markers are tri-state Booleans where null means unset, while isBoxStart and isBoxEnd
 * treat null as false. Positions added through addParam are snapped to a half-character grid
 * before being stored.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;

public class ParagraphBox {
    private Boolean mBoxStart;
    private Boolean mBoxEnd;
    private final ArrayList mBoxStartParams = new ArrayList();

    public Boolean getBoxStart() {
        return mBoxStart;
    }

    public boolean isBoxStart() {
        if (mBoxStart != null && mBoxStart.booleanValue()) {
            return true;
        }
        return false;
    }
    
    public void setBoxStart(Boolean boxStart) {
        this.mBoxStart = boxStart;
    }

    public Boolean getBoxEnd() {
        return mBoxEnd;
    }
    
    public boolean isBoxEnd() {
        if (mBoxEnd != null && mBoxEnd.booleanValue()) {
            return true;
        }
        return false;
    }
    
    public void setBoxEnd(Boolean boxEnd) {
        this.mBoxEnd = boxEnd;
    }

    public int getParamCount() {
        return mBoxStartParams.size();
    }

    public int getParamAt(int index) {
        return ((Integer)mBoxStartParams.get(index)).intValue();
    }

    public void addParam(int param) {
        // snap the position to the nearest half-character grid position
        int halfChar = Constants.mtextToTwipsX(1, false)/2;
        int lValueChars = Constants.twipsToMTextX(param - halfChar, true);
        int lValue = Constants.mtextToTwipsX(lValueChars, true) + halfChar;
        int rValue = Constants.mtextToTwipsX(lValueChars + 1, true) + halfChar;
        // lValue and rValue are adjacent grid points around param; the nearer one wins, and an
        // exact tie goes to rValue.
        if (param - lValue < rValue - param) {
            param = lValue;
        }
        else {
            param = rValue;
        }
        
        // Sorting after each add keeps getParamAt indices in ascending position order rather than
        // insertion order; duplicate positions are kept.
        mBoxStartParams.add(param);
        Collections.sort(mBoxStartParams);
    }

    public void clearParams() {
        mBoxStartParams.clear();
    }
}
