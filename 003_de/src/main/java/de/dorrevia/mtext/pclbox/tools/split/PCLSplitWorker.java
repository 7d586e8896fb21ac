package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Processes the PCL-split tool. This means, the workflow for parsing is
 * set up.
 * 
 */
public class PCLSplitWorker
{
  private final InputStream mIn;
  private final OutputStreamFactory<String> mOut;
  private final PCLSplitDecisionMaker mSplitDecisionMaker;
  /**
   * Both formats stay null unless the setters are called before run(), so by default no page
   * comments are written.
   */
  private String mPageStartCommentFormat = null;
  private String mPageEndCommentFormat = null;

  /**
   * Constructor.
   * 
   * @param in Input stream to process
   * @param out Factory to create output streams depending on the split-decision maker
   * @param splitDecisionMaker Decision maker, when to split to the other output
   */
  public PCLSplitWorker(InputStream in, OutputStreamFactory<String> out, PCLSplitDecisionMaker splitDecisionMaker)
  {
    mIn = in;
    mOut = out;
    mSplitDecisionMaker = splitDecisionMaker;
  }
  
  /**
   * @param pageStartCommentFormat Format of the comment; if <code>null</code>, no 
   *        comment will be placed in the split files
   */
  public void setPageStartCommentFormat(String pageStartCommentFormat)
  {
    mPageStartCommentFormat = pageStartCommentFormat;
  }

  /**
   * @param pageEndCommentFormat Format of the comment; if <code>null</code>, no 
   *        comment will be placed in the split files
   */
  public void setPageEndCommentFormat(String pageEndCommentFormat)
  {
    mPageEndCommentFormat = pageEndCommentFormat;
  }
  
  /**
   * Runs the split-tool.
   * 
   * @throws IOException Error reading the input or writing the outputs
   */
  public void run() throws IOException
  {
    // A new handler is built on every run and shares the output factory and the decision maker.
    final PCLRawHandlerSplit pclRawHandlerSplit = new PCLRawHandlerSplit(mOut, mSplitDecisionMaker);
    // A null format passes through unchanged and disables only that comment.
    pclRawHandlerSplit.setCommentConfig(
      new PCLSplitCommentConfig(mPageStartCommentFormat, mPageEndCommentFormat));
    final PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled();
    
    // The parser is closed when parseAll returns and also when it throws.
    try (final PCLRawParser parser = new PCLRawParser(mIn, pclRawHandlerSplit, parserConfig))
    {
      parser.parseAll();
    }
  }
}
