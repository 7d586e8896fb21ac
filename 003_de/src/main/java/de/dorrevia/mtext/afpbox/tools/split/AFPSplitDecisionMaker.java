package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.io.out.FilenameFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maker that makes the decisions how to split the AFP. Can be implemented specifically to support custom requirements.
 */
public interface AFPSplitDecisionMaker {
    /**
     * Delivers the set of outputs to which the given page is appended.
     * 
     * @param pageIdx the page index
     * @return output filenames
     */
    public Set<String> getOutputs(int pageIdx);

    /**
     * Determines if the output is finished after the given page.
     * 
     * @param output the output filename
     * @param pageIdx the page index
     * @return if the output is finished after the given page
     */
    public boolean isOutputFinishedAfterPage(String output, int pageIdx);

    /**
     * Implementation of {@link AFPSplitDecisionMaker} for splitting the AFP into a constant number of pages.
     */
    final class ConstantNumPages implements AFPSplitDecisionMaker {
        private final int mNumPages;
        private final FilenameFactory<Void> mFilenameFactory;
        private String mCurrentOutput = null;
        private int mCurrentStartPage;

        /**
         * Constructor.
         * 
         * @param numPages the constant number of pages per output
         * @param filenameFactory the filename factory creating the output filenames
         */
        public ConstantNumPages(int numPages, FilenameFactory<Void> filenameFactory) {
            mNumPages = numPages;
            mFilenameFactory = filenameFactory;
        }

        @Override
        public Set<String> getOutputs(int pageIdx) {
            // A new output starts on the first call or once pageIdx reaches start plus numPages.
            // With 10 pages per output and a start of 0, page 10 opens the next output. This state
            // assumes pages are asked for in ascending order.
            if (mCurrentOutput == null || mCurrentStartPage + mNumPages <= pageIdx) {
                mCurrentOutput = mFilenameFactory.newFilename(null);
                mCurrentStartPage = pageIdx;
            }

            return Collections.singleton(mCurrentOutput);
        }

        @Override
        public boolean isOutputFinishedAfterPage(String output, int pageIdx) {
            if (Objects.equals(mCurrentOutput, output)) {
                // The output is finished at the last page of its block. With a start of 20 and 10
                // pages per output, this returns true from page 29 on.
                if (pageIdx >= (mCurrentStartPage + mNumPages - 1))
                    return true;
                else
                    return false;
            } else {
                // Any output other than the current one counts as already finished.
                return true;
            }
        }
    }

    /**
     * Implementation of {@link AFPSplitDecisionMaker} reading the mapping of outputs to pages from a
     * {@link XMLSplitControlFile control file}.
     */
    final class ControlFile implements AFPSplitDecisionMaker {
        private final Map<Integer, Set<String>> mMapPageToOutputNames = new HashMap<>();
        private final Map<String, Integer> mMapOutputNameToLastPage = new HashMap<>();

        /**
         * Constructor.
         * 
         * @param controlFile the parsed control file
         */
        public ControlFile(XMLSplitControlFile controlFile) {
            for (XMLSplitControlFile.Output xmlSplitOutput : controlFile.mOutputs) {
                for (Integer pageIdx : xmlSplitOutput.mPages) {
                    Set<String> pageOutputNames = mMapPageToOutputNames.get(pageIdx);
                    if (pageOutputNames == null) {
                        pageOutputNames = new HashSet<>();
                        mMapPageToOutputNames.put(pageIdx, pageOutputNames);
                    }
                    pageOutputNames.add(xmlSplitOutput.mFilename);
                }

                // The last page is the last list entry, not the largest, so this relies on the
                // page list's order. An output with no pages records 0.
                int lastPage = !xmlSplitOutput.mPages.isEmpty() ? xmlSplitOutput.mPages.get(xmlSplitOutput.mPages.size() - 1) : 0;
                // If two outputs share a filename, the later one's last page wins here, while
                // their pages are merged in the page map.
                mMapOutputNameToLastPage.put(xmlSplitOutput.mFilename, lastPage);
            }
        }

        @Override
        public Set<String> getOutputs(int pageIdx) {
            // Returns null for a page that no output lists.
            return mMapPageToOutputNames.get(pageIdx);
        }

        @Override
        public boolean isOutputFinishedAfterPage(String output, int pageIdx) {
            // Unboxing throws NullPointerException for an output name that the control file does
            // not contain.
            if (mMapOutputNameToLastPage.get(output) <= pageIdx)
                return true;
            else
                return false;
        }
    }
}
