package de.dorrevia.moms.mdo.logging;

import de.dorrevia.moms.mdo.exceptions.ApplicationException;
import de.dorrevia.moms.mdo.util.debug.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.StaticBucketMap;

/**
 * This class acts as a container for application exception log items
 */
public class LogItemCollector implements Serializable {
	/**
	 * Make compiler warnings for missing serialVersionUID constants stop
	 */
	private static final long serialVersionUID = 5937093538569654543L;

	/**
	 * Items are kept per thread, keyed by thread id, so every method sees only the calling
	 * thread's items. Entries stay until clear() is called on that thread.
	 */
	private static StaticBucketMap<Long, Map<Integer, LogItemWrapper>> logItemCaches = new StaticBucketMap<>();

	/**
	 * Convenience method returning current thread id
	 * 
	 * @return current thread id
	 */
	private static synchronized Long getThreadId() {
		return Long.valueOf(Thread.currentThread().getId());
	}

	/**
	 * Adds an application exception to log item container
	 * 
	 * @param e
	 *            managed application exception log item
	 */
	public static void add(ApplicationException e) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			if (e == null) {
				return;
			}
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			// Wrappers are keyed by error code, so each wrapper only ever receives exceptions with
			// its own code and its add never rejects them here.
			Integer key = e.getErrorCode();
			if (logItems != null) {
				LogItemWrapper values = logItems.get(key);
				if (values != null) {
					values.add(e);
				} else {
					logItems.put(key, new LogItemWrapper(e));
				}
			} else {
				// LinkedHashMap keeps error codes in first-occurrence order, which is the order
				// get and logAll report them.
				logItems = new LinkedHashMap<>();
				logItems.put(key, new LogItemWrapper(e));
				logItemCaches.put(threadId, logItems);
			}
		}
	}

	/**
	 * Retrieves all application exceptions of the given log type managed by log
	 * item container
	 * 
	 * @param logType
	 *            type of log items to be retrieved
	 * @return collection of all log item container application exceptions
	 */
	public static Collection<ApplicationException> getAll(int logType) {
		Collection<ApplicationException> results;
		Long threadId = getThreadId();
		synchronized (threadId) {
			results = new ArrayList<>();
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				Collection<LogItemWrapper> allValues = logItems.values();
				for (LogItemWrapper values : allValues) {
					// Only log type 2 yields items. Any other type returns an empty collection,
					// and wrappers that are empty or start with null are skipped.
					if (values.size() > 0 && values.get(0) != null) {
						switch (logType) {
						case 2:
							results.addAll(values);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Retrieves the application exception collections managed by log item
	 * container for the given log type
	 * 
	 * @param logType
	 *            type of log items to be retrieved
	 * @return application exception collections of the given log type
	 */
	public static Collection<LogItemWrapper> get(int logType) {
		Collection<LogItemWrapper> results;
		Long threadId = getThreadId();
		synchronized (threadId) {
			results = new ArrayList<>();
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				Collection<LogItemWrapper> allValues = logItems.values();
				for (LogItemWrapper values : allValues) {
					// Returns the stored wrappers themselves, so changes to them change the
					// collector's content.
					if (values.size() > 0 && values.get(0) != null) {
						switch (logType) {
						case 2:
							results.add(values);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Retrieves application exception collection managed by log item container
	 * where at least one element has the given error code
	 * 
	 * @param errcode
	 *            application exception error code
	 * @return application exception collection with the given error code
	 */
	public static Collection<ApplicationException> get(Object errcode) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null && errcode != null) {
				// Keys are Integer, so only an Integer errcode can match. A Long or String with
				// the same number returns null. The live wrapper is returned.
				return logItems.get(errcode);
			} else {
				return null;
			}
		}
	}

	/**
	 * Removes all application exception log items from collector
	 */
	public static void clear() {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				// Removing the thread's map, not just emptying it, makes isEmpty() report true
				// through its null branch.
				logItems.clear();
				logItemCaches.remove(threadId);
			}
		}
	}

	/**
	 * Removes all application exception log items with given log level from the
	 * collector
	 * 
	 * @param logLevel
	 *            log level of removable exception log items
	 */
	public static void clear(int logLevel) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null && logItems.size() > 0) {
				Iterator<Integer> keys = logItems.keySet().iterator();
				if (keys != null) {
					// Keys are collected first and removed after the loop, because removing
					// through the map while iterating its keySet would throw
					// ConcurrentModificationException.
					List<Integer> removableKeys = new ArrayList<>();
					while (keys.hasNext()) {
						Integer k = keys.next();
						LogItemWrapper values = logItems.get(k);
						if (values != null && values.size() > 0 && values.get(0) != null) {
							switch (logLevel) {
							case 2:
								// Only log type 2 removes entries. Other levels leave the
								// collector unchanged.
								removableKeys.add(k);
								break;
							default:
								break;
							}
						}
					}
					for (Integer rk : removableKeys) {
						logItems.remove(rk);
					}
				}
			}
		}
	}

	/**
	 * Removes all application exception logs of specified error code from
	 * collector
	 * 
	 * @param errcode
	 *            application exception error code
	 */
	public static void clear(Object errcode) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null && errcode != null) {
				logItems.remove(errcode);
			}
		}
	}

	/**
	 * Calculates the number of all log item entries of the given log type
	 * managed by log item container
	 * 
	 * @param logType
	 *            type of log items to be counted
	 * @return length of all entries in log item container
	 */
	public static int countOf(int logType) {
		int count = 0;
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				Collection<LogItemWrapper> allValues = logItems.values();
				for (LogItemWrapper values : allValues) {
					if (values.size() > 0 && values.get(0) != null) {
						switch (logType) {
						case 2:
							// Sums item counts of all wrappers. For example, wrappers of sizes 3
							// and 4 give 7.
							count += values.size();
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Calculates the number of log item entries with same error code
	 * 
	 * @param errcode
	 *            application exception error code
	 * @return count number of log item entries with same error code
	 */
	public static int countOf(Object errcode) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null && errcode != null) {
				// As in get(Object), only an Integer errcode can match. An unknown code counts as
				// 0.
				LogItemWrapper values = logItems.get(errcode);
				if (values != null) {
					return values.size();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * Checks if there is at least one log item of the specified log type
	 * 
	 * @param logType
	 *            type of log items to be checked
	 * @return true if log item container contains a log item of the given type
	 */
	public static boolean contains(int logType) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				Collection<LogItemWrapper> allValues = logItems.values();
				for (LogItemWrapper values : allValues) {
					if (values.size() > 0) {
						for (ApplicationException singleValue : values) {
							if (singleValue != null) {
								switch (logType) {
								// True on the first non-null item, and only for type 2. Every
								// other type returns false.
								case 2:
									return true;
								}
							}
						}
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Checks if collector storage is empty
	 * 
	 * @return true if log item container does not contain any entries
	 */
	public static boolean isEmpty() {
		Long threadId = getThreadId();
		synchronized (threadId) {
			Map<Integer, LogItemWrapper> logItems = logItemCaches.get(threadId);
			if (logItems != null) {
				return logItems.isEmpty();
			} else {
				return true;
			}
		}
	}

	/**
	 * Adds all collected application exception log items of given type to log
	 * 
	 * @param logType
	 *            type of logs to be output
	 */
	public static void logAll(String headMsg, String detailMsg, int logType) {
		Long threadId = getThreadId();
		synchronized (threadId) {
			// Any type other than 2 gets an empty collection here, so nothing is logged and
			// nothing is cleared.
			Collection<LogItemWrapper> logItemsAll = LogItemCollector.get(logType);
			if (logItemsAll != null && !logItemsAll.isEmpty()) {
				Debug.log(headMsg, 4);
				for (LogItemWrapper logItems : logItemsAll) {
					if (logItems != null) {
						int size = logItems.size();
						// More than 10 items of one code are reduced to one aggregated line using
						// the first item. For example, 11 items give one line with count 11, while
						// 10 items give 10 lines.
						if (size > 10) {
							ApplicationException e = logItems.get(0);
							if (e != null) {
								// output an aggregated detail message only
								Debug.log(detailMsg, Integer.valueOf(size), getLogMessage(e), logType);
							}
						} else {
							for (ApplicationException e : logItems) {
								if (e != null) {
									Debug.message(getLogMessage(e), logType);
								}
							}
						}
					}
				}
				// Logged items are removed so a later call does not log them again.
				clear(logType);
			}
		}
	}

	/**
	 * Falls back to "ERROR " plus the error code when the exception has no message. For example,
	 * code 5 gives "ERROR 5".
	 */
	private static String getLogMessage(ApplicationException e) {
		String logMessage = e.getLocalizedMessage();
		if (logMessage == null) {
			logMessage = "ERROR " + e.getErrorCode();
		}
		return logMessage;
	}
}
