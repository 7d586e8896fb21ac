/*
 * Turns a page-group tree from an AFP summary into a split control file with one output per group.
 * Each output is named after its group with ".afp" appended.
 */
package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;

import java.util.ArrayList;
import java.util.List;

public class XMLSplitControlFileUtil {
    private XMLSplitControlFileUtil() {
    }

    public static XMLSplitControlFile makeSplitIntoPageGroups(List<AFPSummary.AFPSummaryPageGroup> pageGroups) {
        final XMLSplitControlFile splitControlFile = new XMLSplitControlFile();
        addPageGroupsToSplitControlFile(splitControlFile, pageGroups);
        return splitControlFile;
    }

    private static void addPageGroupsToSplitControlFile(
            XMLSplitControlFile splitControlFile,
            List<AFPSummary.AFPSummaryPageGroup> pageGroups) {
        for (AFPSummary.AFPSummaryPageGroup pageGroup : pageGroups) {
            final List<Integer> pages = new ArrayList<>();
            // Lists every page from first to last inclusive: first 4 and last 6 give [4, 5, 6]. A
            // last page below the first gives an empty list.
            for (int pageNumber = pageGroup.mFirstPageNumber; pageNumber <= pageGroup.mLastPageNumber; pageNumber++) {
                pages.add(pageNumber);
            }

            splitControlFile.mOutputs.add(new XMLSplitControlFile.Output(pageGroup.mName + ".afp", pages));

            // Children are added right after their parent, so outputs follow a depth-first
            // pre-order of the group tree.
            addPageGroupsToSplitControlFile(splitControlFile, pageGroup.mChildPageGroups);
        }
    }
}
