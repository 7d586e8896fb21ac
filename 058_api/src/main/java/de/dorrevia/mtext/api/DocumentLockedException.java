/*
 * Document exception that also records who holds the lock and since when; both are stored exactly
 * as passed, so either may be null.
 */
package de.dorrevia.mtext.api;

import java.security.Principal;
import java.util.Date;

public final class DocumentLockedException extends DocumentException
{
  public DocumentLockedException( final String message, final Document document,
                                  final Principal principal, final Date lockedSince )
  {
    super( message, document );
    mPrincipal = principal;
    mLockedSince = lockedSince;
  }


  public Principal getPrincipal()
  {
    return mPrincipal;
  }


  /**
   * Returns the stored Date object itself, so a caller who changes it also changes this
   * exception's value.
   */
  public Date getLockedSince()
  {
    return mLockedSince;
  }


  private final Principal mPrincipal;
  private final Date      mLockedSince;
}
