/*
 * Splits a PCL input stream into separate outputs by handing a split handler, built from the
 * output factory and the split decision maker, to a raw parser with macro expansion enabled. The
 * comment formats must be set before run(), which reads them once to build the handler's comment
 * config and then parses the whole input.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;

public class PCLSplitWorker {
  private final InputStream mIn;
  private final OutputStreamFactory<String> mOut;
  private final PCLSplitDecisionMaker mSplitDecisionMaker;

  private String mPageStartCommentFormat = null;
  private String mPageEndCommentFormat = null;


  public PCLSplitWorker(
    InputStream in,
    OutputStreamFactory<String> out,
    PCLSplitDecisionMaker splitDecisionMaker
  ) {

    mIn = in;
    mOut = out;
    mSplitDecisionMaker = splitDecisionMaker;
  }


  /**
   * Takes effect only if called before run(), because run() copies the field into the comment
   * config when it builds the handler.
   */
  public void setPageStartCommentFormat(String pageStartCommentFormat) {
    mPageStartCommentFormat = pageStartCommentFormat;
  }


  /**
   * Like the start format, this must be set before run() to reach the handler.
   */
  public void setPageEndCommentFormat(String pageEndCommentFormat) {
    mPageEndCommentFormat = pageEndCommentFormat;
  }


  public void run() throws IOException {
    var pclRawHandlerSplit = new PCLRawHandlerSplit(mOut, mSplitDecisionMaker);
    pclRawHandlerSplit.setCommentConfig(
      new PCLSplitCommentConfig(
        mPageStartCommentFormat,
        mPageEndCommentFormat
      )
    );

    var parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled();

    // The try-with-resources closes the parser even when parseAll() throws, and the IOException
    // still propagates to the caller.
    try (var parser = new PCLRawParser(mIn, pclRawHandlerSplit, parserConfig)) {
      parser.parseAll();
    }
  }
}
