package de.dorrevia.mtext.tonic.editor.controller;

/**
 * <h3>Editor.</h3>
 * <p>
 * Common editor view.
 * </p>
 *
 */
public interface AbstractEditor {

    /**
     * Get the overall scroll position of the editor.<br>
     * The method also takes the gaps between pages into consideration and
     * translates them to a scroll position within pages, which covers the
     * whole scroll area enclosed by them.<br>
     * If e.g. the document consists of two pages (height p both) with an
     * interpage-gap of g and a left and bottom padding of pt resp. pl,
     * which are visible within the range {gs, ge}, the range {gs, ge}
     * is translated to the range {p * scale + pt, 2 * p * scale + g +
     * pt + pl}.
     * @param localCoordinates if <code>true</code> the coordinated will be returned in terms of the local
     *            canvas sized, i.e. the size in document space.
     *            Else they will refer the DOM-Node space used by the editor view, and will therefore depend
     *            on the applied scaling.
     * @return scrollPosition
     */
    int getPageScrollPosition(boolean localCoordinates);

    /**
     * Getter for the gap between two pages.
     * @return the interPageGap
     */
    int getInterPageGap();

    /**
     * Get the gap between top of the canvas and the top of the first page layout canvas.
     * @return the document's layout offset in space unit.
     */
    int getFirstPageGap();

    /**
     * Getter for the editor view width.
     * @return view width
     */
    int getWidth();

    /**
     * Whether the editor is an end-user editor. If <code>false</code> it is something like a merge editor.
     * @return yes, if is end-user editor, else <code>false</code>
     */
    boolean isEndUserEditor();
}
