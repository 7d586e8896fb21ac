package de.dorrevia.mtext.docstore.model;

import java.util.Date;

/**
 * One row of the eraser table: an eraser's ident, name, state, the time it is scheduled at and
 * the time it last reported to be alive.
 */
public class EraserInfo
{
  private final long mId;
  private final String mName;
  private final int mState;
  private final Date mScheduledAt;
  private final Date mAliveTimestamp;

  public EraserInfo(long id, String name, int state, Date scheduledAt, Date aliveTimestamp)
  {
    mId = id;
    mName = name;
    mState = state;
    mScheduledAt = scheduledAt;
    mAliveTimestamp = aliveTimestamp;
  }

  public long getId()
  {
    return mId;
  }

  public String getName()
  {
    return mName;
  }

  public int getState()
  {
    return mState;
  }

  public Date getScheduledAt()
  {
    return mScheduledAt;
  }

  public Date getAliveTimestamp()
  {
    return mAliveTimestamp;
  }
}
