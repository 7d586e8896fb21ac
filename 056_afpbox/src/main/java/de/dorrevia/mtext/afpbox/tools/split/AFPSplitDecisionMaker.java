/*
 * Decides, page by page, which output files a page goes to and when an output may be closed. A
 * caller asks getOutputs for a page and then isOutputFinishedAfterPage for each returned name.
 * ConstantNumPages keeps one running window of a fixed page count and draws a fresh name from the
 * filename factory when the window ends. ControlFile answers from two maps built once from a
 * parsed control file.
 */
package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.io.out.FilenameFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface AFPSplitDecisionMaker {
    Set<String> getOutputs(int pageNumber);

    boolean isOutputFinishedAfterPage(String outputName, int pageNumber);

    public static final class ConstantNumPages implements AFPSplitDecisionMaker {
        private final int mNumPages;

        private final FilenameFactory<Void> mFilenameFactory;
        private String mCurrentOutput = null;
        private int mCurrentStartPage;

        public ConstantNumPages(int numPages, final FilenameFactory<Void> filenameFactory) {
            mNumPages = numPages;
            mFilenameFactory = filenameFactory;
        }

        public Set<String> getOutputs(int page) {
            // A new window starts on the first call or once page reaches start + numPages. For
            // example, with numPages 3 and start 1, pages 1 to 3 share one name and page 4 gets a
            // new one. Only the latest window is kept.
            if (mCurrentOutput == null || (mCurrentStartPage + mNumPages) <= (page)) {
                mCurrentOutput = mFilenameFactory.newFilename(null);
                mCurrentStartPage = page;
            }

            return Collections.singleton(mCurrentOutput);
        }

        public boolean isOutputFinishedAfterPage(String output, int page) {
            if (Objects.equals(mCurrentOutput, output)) {
                // The window's last page is start + numPages - 1, so with start 1 and numPages 3
                // the output finishes after page 3. Any name other than the current one counts as
                // finished.
                return page >= (mCurrentStartPage + mNumPages - 1);
            }
            else {
                return true;
            }
        }
    }

    public static final class ControlFile implements AFPSplitDecisionMaker {
        /**
         * One page can map to several output names, so it is written to each of them.
         */
        private final Map<Integer, Set<String>> mMapPageToOutputNames = new HashMap<>();
        private final Map<String, Integer> mMapOutputNameToLastPage = new HashMap<>();

        public ControlFile(XMLSplitControlFile controlFile) {
            for (XMLSplitControlFile.Output xmlSplitOutput : controlFile.mOutputs) {
                for (Integer page : xmlSplitOutput.mPages) {
                    Set<String> pageOutputNames = mMapPageToOutputNames.get(page);
                    if (pageOutputNames == null) {
                        pageOutputNames = new HashSet<>();
                        mMapPageToOutputNames.put(page, pageOutputNames);
                    }
                    pageOutputNames.add(xmlSplitOutput.mFilename);
                }

                // This takes the list's final entry, not its maximum: pages [5, 2] give last page
                // 2, and an empty list gives 0.
                int lastPage = !xmlSplitOutput.mPages.isEmpty()
                        ? xmlSplitOutput.mPages.get(xmlSplitOutput.mPages.size() - 1)
                        : 0;
                mMapOutputNameToLastPage.put(xmlSplitOutput.mFilename, lastPage);
            }
        }

        public Set<String> getOutputs(int page) {
            // Returns null for a page that no output lists.
            return mMapPageToOutputNames.get(page);
        }

        public boolean isOutputFinishedAfterPage(String output, int page) {
            // The output name must come from the control file, since an unknown name yields null
            // and unboxing it throws.
            return mMapOutputNameToLastPage.get(output) <= page;
        }
    }
}
