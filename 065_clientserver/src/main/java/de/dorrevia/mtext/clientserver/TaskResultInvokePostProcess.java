/*
 * Returns the results of running postprocessors as a map from name to value, serialised after the
 * base task result data.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Map;

/**
 * The result of invoking postprocessors.
 */
public class TaskResultInvokePostProcess extends TaskResult
{
  Map<String, Object>  mPostProcessorResults;

  public
  TaskResultInvokePostProcess( String sTaskId ) {
    super( sTaskId );
  }

  @Override
  public void
  readFromStreamParser( StreamParser SP )
    throws StreamParserException {
    super.readFromStreamParser( SP );
    // Reads with readHashMapData what writeToStreamParser wrote with writeMixedHashMapData, and
    // replaces any map held before.
    mPostProcessorResults = SP.readHashMapData();
  }

  @Override
  public void
  writeToStreamParser( StreamParser SP )
    throws StreamParserException {
    super.writeToStreamParser( SP );
    SP.writeMixedHashMapData( mPostProcessorResults );
  }

  @Override
  public int
  getStreamParseableId() {
    return 3071;
  }

  public Map<String, Object>  getPostProcessorResults() {
    return mPostProcessorResults;
  }

  public void  setPostProcessorResults( Map<String, Object>  postProcessorResults ) {
    mPostProcessorResults = postProcessorResults;
  }  
}
