package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.FilenameFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * getOutputs is called once per page at page start, with page numbers rising by one.
 * isOutputFinishedAfterPage is called after each page for every open output.
 */
public interface PCLSplitDecisionMaker {
    /**
     * Ask the decision maker for the outputs of a page.
     * @param page Page number (starting with 1)
     * @return Set of output ids/filenames (or null, empty set) if page should not be saved.
     */
    Set<String> getOutputs(int page);

    /**
     * Check if the output has finished after the current page.
     *
     * @param outputId Output id
     * @param page Page number
     * @return True if output with id {@code outputId} should be finished after page {@code page}.
     */
    boolean isOutputFinishedAfterPage(String outputId, int page);

    /**
     * Decide outputs for pages based on a config file (XML)
     */
    class ControlFile implements PCLSplitDecisionMaker {
        private final Map<Integer, Set<String>> mMapPageToOutputNames = new LinkedHashMap<>();
        private final Map<String, Integer> mMapOutputNameToLastPage = new LinkedHashMap<>();

        public ControlFile(XMLSplitControlFile controlFile) {
            // Transform the control file into two internal maps:
            // 1. Map Page number to output names (list)
            // 2. Map Output filename to last page (to determine when it is last used)
            for (XMLSplitControlFile.Output xmlSplitOutput : controlFile.mOutputs) {
                // Filenames double as output ids, so a blank one is rejected.
                if (xmlSplitOutput.mFilename == null || xmlSplitOutput.mFilename.isEmpty()) {
                    throw new IllegalArgumentException("Filename cannot be blank");
                }

                // A page listed twice adds the file once. If a filename appears in several
                // entries, their pages merge, and the last entry sets its last page.
                for(Integer page : xmlSplitOutput.mPages) {
                    Set<String> pageOutputNames = mMapPageToOutputNames.computeIfAbsent(
                        page,
                        k -> new LinkedHashSet<>()
                    );
                    pageOutputNames.add(xmlSplitOutput.mFilename);
                }

                // The last page is the final list entry, so pages must be listed in ascending
                // order. An empty list gives 0, and the output is finished after any page.
                int lastPage = !xmlSplitOutput.mPages.isEmpty() ?
                    xmlSplitOutput.mPages.get(xmlSplitOutput.mPages.size() - 1) :
                    0;
                mMapOutputNameToLastPage.put(xmlSplitOutput.mFilename, lastPage);
            }
        }

        @Override
        public Set<String> getOutputs(int page) {
            // Null for pages that no output lists. The caller treats null as no output.
            return mMapPageToOutputNames.get(page);
        }

        @Override
        public boolean isOutputFinishedAfterPage(String outputId, int page) {
            // Finished once the page reaches the output's last listed page.
            return mMapOutputNameToLastPage.get(outputId) <= page;
        }
    }

    /**
     * Decide to always produce the same number of output pages in each file.
     */
    class ConstantNumPages implements PCLSplitDecisionMaker {
        /**
         * Number of pages allowed in each file
         **/
        private final int mNumPages;

        /**
         * Factory creating the output filenames
         **/
        private final FilenameFactory<Void> mFilenameFactory;

        /**
         * Current (last returned) output filename
         */
        private String mCurrentOutput = null;

        /**
         * First page in {@link #mCurrentOutput}
         **/
        private int mCurrentStartPage;

        public ConstantNumPages(int numPages, FilenameFactory<Void> filenameFactory) {
            mNumPages = numPages;
            mFilenameFactory = filenameFactory;
        }

        @Override
        public Set<String> getOutputs(int page) {
            // A new file starts when none exists or the current one is full. With mNumPages 3 and
            // start page 1, pages 1 to 3 share a file and page 4 opens the next.
            if (mCurrentOutput == null || mCurrentStartPage + mNumPages <= page) {
                mCurrentOutput = mFilenameFactory.newFilename(null);
                mCurrentStartPage = page;
            }
            return Collections.singleton(mCurrentOutput);
        }

        @Override
        public boolean isOutputFinishedAfterPage(String outputId, int page) {
            if (Objects.equals(mCurrentOutput, outputId)) {
                // With start page 1 and mNumPages 3, the file is finished after page 3.
                return page >= mCurrentStartPage + mNumPages - 1;
            } else {
                // Not the expected output (or no output at all, too), thus it is done
                return true;
            }
        }
    }
}
