/*
 * Stack of Info objects for the elements currently being processed, with the innermost on top; the
 * stack is created on the first push.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.Stack;

public class SourceTrackInfoContext
{
  private Stack<SourceTrack.Info> mSourceTrackInfos;

  public void pushSourceTrackInfo(SourceTrack.Info value)
  {
    if (mSourceTrackInfos == null)
    {
      mSourceTrackInfos = new Stack<>();
    }
    mSourceTrackInfos.push(value);
  }

  public void popSourceTrackInfo()
  {
    if (mSourceTrackInfos != null)
    {
      // Before any push this does nothing; popping a stack that has been emptied throws
      // EmptyStackException.
      mSourceTrackInfos.pop();
    }
  }

  public SourceTrack.Info getCurrentSourceTrackInfo()
  {
    if (mSourceTrackInfos != null && !mSourceTrackInfos.empty())
    {
      return mSourceTrackInfos.peek();
    }
    else
    {
      return null;
    }
  }
}
