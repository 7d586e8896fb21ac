/*
 * Tests bottom-up merging of four rectangles, two close pairs far apart, with
 * Rectangle2DMergeCalculator scoring each merge. The constant passed in shifts every pair's gain
 * by the same amount, so one layout can show merging, a stop at zero gain, and merging down to a
 * count.
 */
package de.dorrevia.mtext.unpaintable.internal.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.junit.jupiter.api.Test;

class AGNESAlgorithmTest {

    private static Rectangle2D rect(double x, double y, double w, double h) {
        return new Rectangle2D.Double(x, y, w, h);
    }

    private static AGNESAlgorithm<Rectangle2D> clustering(double constantGain) {
        AGNESAlgorithm<Rectangle2D> agnes = new AGNESAlgorithm<>(new Rectangle2DMergeCalculator(constantGain));
        // two neighbouring pairs far apart from each other
        agnes.addItems(List.of(rect(0, 0, 2, 2), rect(3, 0, 2, 2), rect(100, 100, 2, 2), rect(100, 103, 2, 2)));
        return agnes;
    }

    @Test
    void mergesNeighboursWhileGainStaysPositive() {
        // A and B: 3 + 4 + 4 - 10 = 1 gain, the far pairs lose thousands
        AGNESAlgorithm<Rectangle2D> agnes = clustering(3);
        agnes.agglomerateUntilNoPositiveGain();
        List<Rectangle2D> items = agnes.getItems();
        assertEquals(2, items.size());
        // Rectangle2D.Double compares by coordinates, so contains finds the merged bounding box of
        // the first pair, 5 wide and 2 high.
        assertTrue(items.contains(rect(0, 0, 5, 2)));
        assertTrue(items.contains(rect(100, 100, 2, 5)));
    }

    @Test
    void keepsNeighboursApartAtZeroGain() {
        // A and B: 2 + 4 + 4 - 10 = 0 gain, which is no positive gain
        AGNESAlgorithm<Rectangle2D> agnes = clustering(2);
        agnes.agglomerateUntilNoPositiveGain();
        assertEquals(4, agnes.getNumItems());
    }

    @Test
    void agglomeratesToRequestedCountByBestGainFirst() {
        // as the unpaintable processor does: down to a count, then on while merging gains
        AGNESAlgorithm<Rectangle2D> agnes = clustering(0);
        agnes.agglomerateUntilAtMost(2);
        assertEquals(List.of(rect(0, 0, 5, 2), rect(100, 100, 2, 5)), agnes.getItems());
        agnes.cleanupQueue();
        assertEquals(1, agnes.mMergeQueue.size());
        // Merging the two clusters would score 10 + 10 - 102 * 105 = -10690, so nothing changes
        // and two items stay.
        agnes.agglomerateUntilNoPositiveGain();
        assertEquals(2, agnes.getNumItems());

        agnes = clustering(0);
        agnes.agglomerateUntilAtMost(1);
        assertEquals(List.of(rect(0, 0, 102, 105)), agnes.getItems());
    }
}
