package de.dorrevia.mtext.docstore.storage;

import java.util.Date;

/**
 * Pairs a local document id with its remote id and remote version time. The Date is stored and
 * returned as the same reference, so changes to it are visible here.
 */
public class OfflineDocumentInfo
{
  // localDocId
  private final long mLocalIdent;
  // documentId
  private final long mRemoteIdent;
  // versionDate
  private final Date mRemoteTimestamp;

  public OfflineDocumentInfo(long localIdent, long remoteIdent, Date remoteTimestamp)
  {
    this.mLocalIdent = localIdent;
    this.mRemoteIdent = remoteIdent;
    this.mRemoteTimestamp = remoteTimestamp;
  }

  /**
   * Gets the local document identifier
   * 
   * @return local document identifier
   */
  public long getLocalIdent()
  {
    return this.mLocalIdent;
  }

  /**
   * Returns the remote (online) document identifier
   * 
   * @return remote document identifier
   */
  public long getRemoteIdent()
  {
    return this.mRemoteIdent;
  }

  /**
   * Returns the time of the last (remote) document modification 
   * 
   * @return the time of the last document modification
   */
  public Date getRemoteTimestamp()
  {
    return this.mRemoteTimestamp;
  }
}
