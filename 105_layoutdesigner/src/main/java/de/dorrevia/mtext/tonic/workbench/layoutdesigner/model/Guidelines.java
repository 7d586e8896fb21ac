/*
 * Holds a page's guidelines together with a background image path, and reports itself as null-like
 * when both are absent.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A guideline holder class. Consists of a list of guidelines and the path of the background image
 * 
 *
 */
public class Guidelines implements Nullable {
    /**
     * The constructor replaces this initial list, so a null argument leaves the field null.
     */
    List<Guideline> mGuidelinesList = new ArrayList<>();
    String mBackgroundImage;
    
    public Guidelines(List<Guideline> guidelines, String backgroundImage) {
        mGuidelinesList = guidelines;
        mBackgroundImage = backgroundImage;
    }
    
    public List<Guideline> getGuidelines() {
        return mGuidelinesList;
    }
    
    @Override
    public boolean isNull() {
        // True only when the list is null or empty and the image path is null or empty; either one
        // present makes the holder non-null.
        if ((mGuidelinesList == null || mGuidelinesList.isEmpty()) && (mBackgroundImage == null || mBackgroundImage.isEmpty())) {
            return true;
        }
        return false;
    }
    
    public String getBackgroundImage() {
        return mBackgroundImage;
    }

}
