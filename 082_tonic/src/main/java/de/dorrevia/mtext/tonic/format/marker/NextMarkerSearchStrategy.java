/*
 * Searches forward from the reference's own position in the group list. moveIndex advances by one,
 * and initIndex starts at the reference and moves once, so the reference itself is skipped.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

class NextMarkerSearchStrategy extends AbstractMiddlePositionMarkerSearch {

    NextMarkerSearchStrategy(List elements, MarkerRefCommand retrieveMarker) {
        super(elements, retrieveMarker);
    }

    @Override
    void initIndex() {
        mCurrentIndex = getMarkerRefIndex();
        moveIndex();
    }

    @Override
    void moveIndex() {
        ++mCurrentIndex;
    }
}
