/*
 * Describes the print layout of one page: duplex mode, side, orientation, paper source, output
 * tray, dimensions and stapling. Every field is set through the nested Builder and read through a
 * matching getter. Fields that are never set keep Java defaults: null for the object fields, 0 for
 * width, height and staple, and false for stapled.
 */
package de.dorrevia.mtext.tonic.oms;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

/**
 * A page object.
 */
public class Page {

    private DuplexMode mDuplexMode;
    private PageSide mPageSide;
    private PageOrientation mOrientation;
    private String mPaperSource;
    private String mOutputTray;
    /**
     * Width and height carry no unit in this code; they are plain ints copied from the builder
     * with no range check, so zero or negative values pass through unchanged.
     */
    private int mPageWidth;
    private int mPageHeight;
    /**
     * Explicitly starts at 0, the same as the int default, and is only changed by setStaple.
     */
    private int mStaple = 0;
    private boolean mStapled;

    public DuplexMode getDuplexMode() {
        return mDuplexMode;
    }

    public PageSide getPageSide() {
        return mPageSide;
    }

    public PageOrientation getOrientation() {
        return mOrientation;
    }

    public String getPaperSource() {
        return mPaperSource;
    }

    public String getOutputTray() {
        return mOutputTray;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public int getStaple() {
        return mStaple;
    }

    /**
     * String conversion helper.
     */
    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Provide builder to build new {@link Page} instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Page> {

        public Builder setDuplexMode(DuplexMode value) {
            getBuiltInstance().mDuplexMode = value;
            return this;
        }

        public Builder setPageSide(PageSide value) {
            getBuiltInstance().mPageSide = value;
            return this;
        }

        public Builder setOrientation(PageOrientation value) {
            getBuiltInstance().mOrientation = value;
            return this;
        }

        public Builder setPaperSource(String value) {
            getBuiltInstance().mPaperSource = value;
            return this;
        }

        public Builder setOutputTray(String value) {
            getBuiltInstance().mOutputTray = value;
            return this;
        }

        public Builder setPageWidth(int value) {
            getBuiltInstance().mPageWidth = value;
            return this;
        }

        public Builder setPageHeight(int value) {
            getBuiltInstance().mPageHeight = value;
            return this;
        }

        public Builder setStaple(int value) {
            getBuiltInstance().mStaple = value;
            return this;
        }

        public Builder setStapled(boolean stapled) {
            getBuiltInstance().mStapled = stapled;
            return this;
        }

        @Override
        protected Page createInstance() {
            return new Page();
        }
    }

    /**
     * Create new {@link Page} builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the flag set through setStapled; it is stored separately from mStaple, and neither
     * value is computed from the other.
     */
    public boolean isStapled() {
        return mStapled;
    }
}
