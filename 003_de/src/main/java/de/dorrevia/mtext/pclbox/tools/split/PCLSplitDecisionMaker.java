package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.FilenameFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <p>Interface for a class to decide, when a split occurs during print job processing.
 * 
 */
public interface PCLSplitDecisionMaker
{
  /**
   * <p>Called <i>once for each page</i>. Returns the set of output names, which are
   * affected by the page to be processed. If the set contains one or more output names,
   * the implementation guarantees that always the same set is returned for that page,
   * meaning:<ul>
   * <li>When returning a non-empty set for a page, no set must be returned for that same 
   * page earlier on</li>
   * <li>The set of output filenames returned for a page <b>must not</b>
   * contain output names already returned for a previous page</li>
   * </ul>
   * <p>
   * These conditions are especially important, when the decision maker decides
   * to split the pages into groups based on the number of pages and provides for
   * every N-th page (N=1, 2, ...) a particular set of output files.
   * 
   * @param pageNo Current page to be processed
   * @return Set of output filenames; may be empty or <code>null</code>.
   */
  public Set<String> getOutputs(int pageNo);

  /**
   * <p>Called <i>once for each page</i> after processing the page denoted by the page
   * number and for each output returned by {@link #getOutputs(int)}. Must return, if
   * the last page for the output is passed, i.e. the output-file is closed after the
   * page.
   * 
   * @param outputName Name of the output file (corresponding to a filename of
   *        the output)
   * @param pageNo Page number just been processed
   * @return <code>true</code>, if the output must be closed after the page, <code>false</code>
   *         otherwise
   */
  public boolean isOutputFinishedAfterPage(String outputName, int pageNo);

  /**
   * <p>Split decision maker, which divides the output into chunks consisting of
   * a constant number of pages.
   * 
   */
  static class ConstantNumPages implements PCLSplitDecisionMaker
  {
    private final int mNumPages;
    private final FilenameFactory<Void> mFilenameFactory;
    private String mCurrentOutput = null;
    private int mCurrentStartPage;

    /**
     * Constructor.
     * 
     * @param numPages Number of pages per file
     * @param filenameFactory Factory to create output filenames
     */
    public ConstantNumPages(int numPages, FilenameFactory<Void> filenameFactory)
    {
      mNumPages = numPages;
      mFilenameFactory = filenameFactory;
    }

    @Override
    public Set<String> getOutputs(int pageNo)
    {
      // A new output starts when there is none yet or when the page lies past the current chunk.
      // With mNumPages 3 and a chunk starting at page 1, pages 1 to 3 share one output, and page 4
      // (1 + 3 <= 4) starts a new one.
      if (mCurrentOutput == null || (mCurrentStartPage + mNumPages) <= pageNo)
      {
        // The factory is asked for a name only here, once per chunk.
        mCurrentOutput = mFilenameFactory.newFilename(null);
        mCurrentStartPage = pageNo;
      }

      return Collections.singleton(mCurrentOutput);
    }
    
    @Override
    public boolean isOutputFinishedAfterPage(String filename, int pageNo)
    {
      if (Objects.equals(mCurrentOutput, filename))
      {
        // The chunk's last page is start + numPages - 1. With start 1 and numPages 3, the output
        // is finished after page 3.
        return (pageNo >= mCurrentStartPage + mNumPages - 1);
      }

      // Any name other than the current output is reported as finished.
      return true;
    }
  }

  /**
   * <p>Split decision maker, which assigns pages to outputs as defined
   * by a split control file.
   *
   */
  static class ControlFile implements PCLSplitDecisionMaker
  {
    private final Map<Integer, Set<String>> mMapPageToOutputNames = new LinkedHashMap<>();
    private final Map<String, Integer> mMapOutputNameToLastPage = new LinkedHashMap<>();
    
    
    /**
     * Constructor based on control file
     * 
     * @param splitControlFile Definition of the split buckets
     */
    public ControlFile(XMLSplitControlFile splitControlFile)
    {
      // Setup mapping data structures
      for (XMLSplitControlFile.Output xmlSplitOutput : splitControlFile.mOutputs)
      {
        if (xmlSplitOutput.mFilename == null || xmlSplitOutput.mFilename.isEmpty())
          throw new IllegalArgumentException("Filename cannot be blank");
        
        for (Integer page : xmlSplitOutput.mPages)
        {
          // A page listed under several outputs is written to each of them. The set keeps control
          // file order and adds a repeated filename only once.
          Set<String> pageOutputNames = mMapPageToOutputNames.computeIfAbsent(page, k -> new LinkedHashSet<>());
          pageOutputNames.add(xmlSplitOutput.mFilename);
        }
        
        // The last list entry is taken as the output's last page, not the largest one. An empty
        // page list gives 0, so that output counts as finished after any page.
        int lastPage = (!xmlSplitOutput.mPages.isEmpty() ? xmlSplitOutput.mPages.get(xmlSplitOutput.mPages.size() - 1) : 0);
        // If a filename appears in several outputs, their pages are merged, but the later entry
        // sets the last page.
        mMapOutputNameToLastPage.put(xmlSplitOutput.mFilename, lastPage);
      }
    }
    
    @Override
    public Set<String> getOutputs(int pageNo)
    {
      // Returns null for a page that no output lists, which the interface allows.
      return mMapPageToOutputNames.get(pageNo);
    }

    @Override
    public boolean isOutputFinishedAfterPage(String filename, int pageNo)
    {
      // The name must come from the control file, because the looked-up last page is unboxed for
      // the comparison.
      if (mMapOutputNameToLastPage.get(filename) <= pageNo)
        return true;
      
      return false;
    }
  }  
}
