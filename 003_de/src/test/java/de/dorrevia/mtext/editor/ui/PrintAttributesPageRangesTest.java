/*
 * Builds print request attributes from PrintCommandParameters with a stub preview that reports
 * only a page count, then reads back the PageRanges attribute as an array of start and end pairs.
 * Ranges are added to the parameters by alternating rangeStart and rangeEnd calls, each pair
 * forming one range. The page count decides which ranges appear in the result.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.SearchOptions;
import de.dorrevia.mtext.editor.ui.dialog.PrintAttributes;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.render.IPreviewRenderer;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Collections;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.junit.jupiter.api.Test;

/**
 * The page ranges of a print command reach the print request attributes.
 */
class PrintAttributesPageRangesTest {

    @Test
    void everyRequestedRangeIsPrinted() {
        PrintCommandParameters parameters = new PrintCommandParameters();
        // Each rangeStart and rangeEnd pair makes one range. The second pair adds another range
        // instead of replacing the first, giving {2,3} and {6,8} within 10 pages.
        parameters.rangeStart(2);
        parameters.rangeEnd(3);
        parameters.rangeStart(6);
        parameters.rangeEnd(8);

        assertArrayEquals(new int[][] { { 2, 3 }, { 6, 8 } }, pageRanges(parameters, 10));
    }

    @Test
    void aRangeBeyondTheLastPageLeavesTheOthers() {
        PrintCommandParameters parameters = new PrintCommandParameters();
        parameters.rangeStart(1);
        parameters.rangeEnd(2);
        // Pages 20 to 30 lie wholly past page 12, so only {1,2} is expected; a range that
        // straddles the last page is not covered here.
        parameters.rangeStart(20);
        parameters.rangeEnd(30);

        assertArrayEquals(new int[][] { { 1, 2 } }, pageRanges(parameters, 12));
    }

    /**
     * If createDefaultAttributes adds no PageRanges, get returns null and getMembers throws
     * NullPointerException instead of an assertion failure.
     */
    private static int[][] pageRanges(PrintCommandParameters parameters, int pageCount) {
        PrintRequestAttributeSet attributes = PrintAttributes.createDefaultAttributes(preview(pageCount), parameters);
        return ((PageRanges) attributes.get(PageRanges.class)).getMembers();
    }

    /**
     * Only getPageCount carries data. Every other member returns zero, null or an empty list, so
     * the page count is the only input the preview supplies.
     */
    private static IPreview preview(final int pageCount) {
        return new IPreview() {
            public int getPageCount() {
                return pageCount;
            }

            public List<MTextFormatException> getErrors() {
                return Collections.emptyList();
            }

            public int getEndOffset() {
                return 0;
            }

            public Point findString(String text, SearchOptions options) {
                return null;
            }

            public int getDocumentCount() {
                return 0;
            }

            public IPreviewDocument getDocument(int i) {
                return null;
            }

            public IPreviewView createPreviewView() {
                return null;
            }

            public FolderName getOriginalProject() {
                return null;
            }

            public IPreviewRenderer getPreviewRenderer() {
                return null;
            }
        };
    }
}
