/*
 * Tracks output settings per page in three parts: implicit values carried over from the previous
 * page, overrides for the current page, and the resolved merge of both, where any set override
 * field wins. It also follows the duplex page side and two new-sheet flags, one from the page
 * sequence and one from overrides. Callers advance with nextPage, add overrides or require a new
 * sheet, then ask getBlankPageRequired. After a blank page is emitted, blankPageGenerated advances
 * the implicit side again.
 */
package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;

/**
 * Calculates the result of the output control settings in the MTEXT document and the configuration.
 *
 */

public class OutputControlProcessor {

    // mImplicit: tatsächliche implizite Werte
    // mOverride: "Input-Werte" == Override durch Input-Cfg, Controls, ...
    // mResolved: tatsächlich verwendete Werte
    private OutputControl mImplicit = new OutputControl();
    /**
     * Reset on each nextPage, so it holds only the overrides of the current page.
     */
    private OutputControl mOverride = new OutputControl();
    /**
     * Rebuilt by updateResolved after every change; the getters hand out copies.
     */
    private OutputControl mResolved = new OutputControl();

    /**
     * Starts true so that the first page counts as a new sheet.
     */
    private boolean mIsImplicitNewSheet = true;
    private boolean mIsOverrideNewSheet = true;

    public OutputControlProcessor() {
        mImplicit.setPageSide(PageSide.FRONT);
        updateResolved();
    }

    /**
     * A page side set explicitly in the override is kept; otherwise the page is forced to the
     * front of a new sheet.
     */
    void requireNewSheet() {
        mIsOverrideNewSheet = true;
        if(!isPageSideExplicit(mOverride.getPageSide())) {
            mOverride.setPageSide(PageSide.FRONT);
        }
        updateResolved();
    }

    void addOverride(OutputControl outputControl) {
        mergeOutputControls(mOverride, outputControl);

        // An explicit FRONT override means a new sheet even when the implicit side is already
        // FRONT.
        if(mOverride.getPageSide() == PageSide.FRONT) {
            mIsOverrideNewSheet = true;
        }

        if(!isPageSideExplicit(mOverride.getPageSide())) {

            // A field counts as changed only if the override sets it to a value different from the
            // implicit one; unset override fields are ignored.
            boolean paperHandlingChanged =
                    !isLeftNullOrEquals(mOverride.getDuplexMode(), mImplicit.getDuplexMode()) ||
                    !isLeftNullOrEquals(mOverride.getNumCopies(), mImplicit.getNumCopies()) ||
                    !isLeftNullOrEquals(mOverride.getOutputTray(), mImplicit.getOutputTray()) ||
                    !isLeftNullOrEquals(mOverride.getPaperSource(), mImplicit.getPaperSource());

            if(paperHandlingChanged) {
                mIsOverrideNewSheet = true;
            }

            if(mImplicit.getPageSide() == PageSide.FRONT) {
                // Implizit beginnt hier ohnehin ein neues Blatt.
                mIsOverrideNewSheet = true;
            }

            // Also takes effect when an earlier call on the same page already asked for a new
            // sheet.
            if(mIsOverrideNewSheet) {
                mOverride.setPageSide(PageSide.FRONT);
            }
        }

        updateResolved();
    }

    void nextPage() {
        // The previous page's settings, overrides included, become the implicit values of the new
        // page.
        mImplicit = new OutputControl(mResolved);
        // neue Seite ist zunächst (wegen nextPage()-Aufruf) KEIN neues Sheet.
        mIsImplicitNewSheet = false;
        doNextImplicitPageSide();
        // The description is not carried over to the next page.
        mImplicit.setDescription(null);

        mOverride = new OutputControl();
        mIsOverrideNewSheet = false;

        updateResolved();
    }

    public boolean isNewSheet() {
        return mIsImplicitNewSheet || mIsOverrideNewSheet;
    }

    public OutputControl getImplicit() {
        return new OutputControl(mImplicit);
    }

    public OutputControl getOverride() {
        return new OutputControl(mOverride);
    }

    public OutputControl getResolved() {
        return new OutputControl(mResolved);
    }

    /**
     * Returns the side a blank page must fill, or null. E.g. in duplex with implicit BACK and an
     * override forcing FRONT it returns BACK; blankPageGenerated then turns the implicit side to
     * FRONT with a new sheet, and the next call returns null.
     */
    public PageSide getBlankPageRequired() {
        if(mImplicit.getPageSide() == mResolved.getPageSide() &&
           (mIsImplicitNewSheet || !mIsOverrideNewSheet)) {
            return null;
        }
        return mImplicit.getPageSide();
    }

    /**
     * Lets doNextImplicitPageSide, which reads the implicit duplex mode, use the new mode before
     * the next nextPage.
     */
    public void duplexModeUpdated() {
        mImplicit.setDuplexMode(mResolved.getDuplexMode());
    }

    public void blankPageGenerated() {
        doNextImplicitPageSide();
        updateResolved();
    }

    private void updateResolved() {
        mResolved = new OutputControl(mImplicit);
        if(mOverride == null)
            return;

        mergeOutputControls(mResolved, mOverride);

        // PageSide besonders behandeln: Wenn im Override nicht auf Explizit gesetzt, wird mResolved immer auf mImplicit gesetzt.
        if(!isPageSideExplicit(mResolved.getPageSide())) {
            mResolved.setPageSide(mImplicit.getPageSide());
        }
    }

    private void doNextImplicitPageSide() {

        // In simplex or with no duplex mode set, the page side is left as it is.
        if(mImplicit.getDuplexMode() == null || mImplicit.getDuplexMode() == DuplexMode.SIMPLEX) {
            // Ohne Duplex beginnt jede Seite ein neues Blatt.
            mIsImplicitNewSheet = true;
            return;
        }

        PageSide pageSide = mImplicit.getPageSide();
        switch (pageSide) {
            case FRONT:
                mImplicit.setPageSide(PageSide.BACK);
                break;
            case BACK:
                mIsImplicitNewSheet = true;
                mImplicit.setPageSide(PageSide.FRONT);
                break;
            default:
                throw new IllegalStateException("Only front or back page-side can be set here...");
        }
    }

    /**
     * Copies only the fields that are set in src; a page side is copied only if it is FRONT or
     * BACK, so other values never overwrite dst.
     */
    private static void mergeOutputControls(OutputControl dst, OutputControl src) {
        if(src.getOutputTray() != null)
            dst.setOutputTray(src.getOutputTray());

        if(src.getPaperSource() != null)
            dst.setPaperSource(src.getPaperSource());

        if(src.getDuplexMode() != null)
            dst.setDuplexMode(src.getDuplexMode());

        if(isPageSideExplicit(src.getPageSide()))
            dst.setPageSide(src.getPageSide());

        if(src.getDocumentNumCopies() != null)
            dst.setDocumentNumCopies(src.getDocumentNumCopies());

        if(src.getNumCopies() != null)
            dst.setNumCopies(src.getNumCopies());

        if(src.getCollate() != null)
            dst.setCollate(src.getCollate());

        if(src.getDescription() != null)
            dst.setDescription(src.getDescription());
    }

    /**
     * An unset left value counts as no change.
     */
    private static boolean isLeftNullOrEquals(Object left, Object right) {
        if(left == null)
            return true;

        return left.equals(right);
    }

    private static boolean isPageSideExplicit(PageSide pageSide) {
        if(pageSide == PageSide.FRONT || pageSide == PageSide.BACK)
            return true;

        return false;
    }
}
