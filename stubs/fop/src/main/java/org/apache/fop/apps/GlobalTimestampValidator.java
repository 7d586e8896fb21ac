package org.apache.fop.apps;

import java.util.Date;

/**
 * Stand-in for an interface of a FOP build that the served FOP does not hold: a resolver that
 * can tell whether content cached under a global timestamp is still valid.
 */
public interface GlobalTimestampValidator
{
	boolean isValidGlobalTimestamp(Date globalTimestamp);
}
