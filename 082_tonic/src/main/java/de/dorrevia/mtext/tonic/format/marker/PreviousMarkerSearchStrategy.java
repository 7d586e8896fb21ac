/*
 * Searches backward from a marker reference: initIndex starts one element before the reference's
 * index, and each moveIndex steps one further toward the start of the list.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

class PreviousMarkerSearchStrategy extends AbstractMiddlePositionMarkerSearch {

    PreviousMarkerSearchStrategy(List elements, MarkerRefCommand retrieveMarker) {
        super(elements, retrieveMarker);
    }

    @Override
    void initIndex() {
        mCurrentIndex = getMarkerRefIndex();
        moveIndex();
    }

    @Override
    void moveIndex() {
        mCurrentIndex--;
    }

}
