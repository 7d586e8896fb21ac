/*
 * Bundles a layout image's width, height, drawing configuration, regions and guidelines, all fixed
 * at construction. The constructor copies the region and guideline lists, so later changes to the
 * caller's lists do not reach this object.
 */
package de.dorrevia.mtext.tonic.pli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents an image for a predefined layout of pages.
 */
public class PageLayoutImage {

    private final int mWidth;

    private final int mHeight;

    private final PageLayoutImageConfiguration mConfiguration;

    private final List<Region> mRegions;

    private final List<Guideline> mGuidelines;

    public PageLayoutImage(int width, int height, PageLayoutImageConfiguration configuration, List<Region> regions, List<Guideline> guidelines) {
        this.mWidth = width;
        this.mHeight = height;
        this.mConfiguration = configuration;
        // A null list becomes an unmodifiable empty list, so the getters never return null. A
        // non-null list is copied into a new ArrayList, and getRegions hands out that copy
        // directly.
        this.mRegions = regions == null ? Collections.<Region>emptyList() : new ArrayList<>(regions);
        this.mGuidelines = guidelines == null ? Collections.<Guideline>emptyList() : new ArrayList<>(guidelines);
    }

    public PageLayoutImageConfiguration getConfiguration() {
        return mConfiguration;
    }

    public List<Region> getRegions() {
        return mRegions;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public List<Guideline> getGuidelines() {
        return mGuidelines;
    }

}
