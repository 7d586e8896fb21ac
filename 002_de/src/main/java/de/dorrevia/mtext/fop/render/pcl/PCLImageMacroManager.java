package de.dorrevia.mtext.fop.render.pcl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.fop.render.pcl.PCLPrintEnvironment;

/**
 * Storage for macros generated for PCL images.
 */
public class PCLImageMacroManager {
	/** Load factor of internal hash maps */
	private static final float HASH_MAP_LOAD_FACTOR = 0.75f;

	/** Macro IDs mapped to id key */
	private Map<String, Integer> mIDs;
	
	/** Set of IDs that are already defined as permanent macros */
	private Set<Integer> mPermanentIDs;
	
	/** PCL macro range */
	private PCLMacroIDRange mPCLMacroIDRange;
	
	/** Cached value config */
	private int mMaxNumIDs;
	private int mNextFreeID;
	private String mCurrentMacroKey;
	private int mInvocation = PCLMacroResource.MACRO_INVOCATION_CALL;
	private Map<String, PCLPrintEnvironment> mPrintEnvironments;
	
	/**
	 * Constructor.
	 * 
	 * @param macroRange macro range
	 * @throws ConfigurationException if config is invalid
	 */
	public PCLImageMacroManager(Configuration macroRange) throws ConfigurationException {
		configure(macroRange);
		// Access order is on: get() moves a key to the end, so iteration starts at the least
		// recently used key, which removeLRUEntryID depends on.
		mIDs = new LinkedHashMap<String, Integer>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR, true);
		mPermanentIDs = new LinkedHashSet<Integer>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR);
		mPrintEnvironments = new LinkedHashMap<String, PCLPrintEnvironment>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR, true);
	}

	/**
	 * Clone instance.
	 * 
	 * @param src source to clone
	 */
	public PCLImageMacroManager(PCLImageMacroManager src) {
		// The permanent-ID set is not copied, so the copy starts with no permanent IDs. An open
		// recording key is carried over.
		mIDs = new LinkedHashMap<String, Integer>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR, true);
		mIDs.putAll(src.mIDs);
		mPermanentIDs = new LinkedHashSet<Integer>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR);
		mPCLMacroIDRange = src.mPCLMacroIDRange;
		mMaxNumIDs = src.mMaxNumIDs;
		mNextFreeID = src.mNextFreeID;
		mCurrentMacroKey = src.mCurrentMacroKey;
		mInvocation = src.mInvocation;
		mPrintEnvironments = new LinkedHashMap<String, PCLPrintEnvironment>(mMaxNumIDs, HASH_MAP_LOAD_FACTOR, true);
		mPrintEnvironments.putAll(src.mPrintEnvironments);
	}

	/**
	 * Find macro ID. Can be different across sessions.
	 * 
	 * @param macroKey macro key
	 * @return macro ID
	 */
	private int getMacroID(String macroKey) {
		// -1 means unknown; configured IDs are never negative. This lookup also marks the key as
		// recently used.
		Integer macroId = mIDs.get(macroKey);
		return macroId == null ? -1 : macroId.intValue();
	}
	
	/**
	 * Get a new macro ID that can be used for the current session.
	 * 
	 * @param macroKey macro key of current session
	 * @return macro ID to be used
	 */
	private int getFreeMacroID(String macroKey) {
		// IDs are handed out in order from 'from'. For from=100, to=102 the keys get 100, 101 and
		// 102, and a fourth key reuses the ID of the least recently used key.
		if (mIDs.size() < mMaxNumIDs) {
			int macroID = mNextFreeID++;
			mIDs.put(macroKey, macroID);
			return macroID;
		}
		Integer macroID = removeLRUEntryID();
		mPermanentIDs.remove(macroID);
		mIDs.put(macroKey, macroID);
		return macroID;
	}
	
	/** Removes the least recently used entry and returns its macro ID. */
	private Integer removeLRUEntryID() {
		Iterator<Integer> it = mIDs.values().iterator();
		// Called only when the map holds mMaxNumIDs entries; an empty map would throw
		// NoSuchElementException.
		Integer macroID = it.next();
		it.remove();
		return macroID;
	}

	/**
	 * Check whether the macro ID of a command is in the PCL interpreter ranges
	 * (note: we avoid macro IDs that would be needed by the printer to execute
	 * its defaults via macros).
	 * 
	 * @param macroID marco ID used in command
	 * @return true if in range
	 */
	public boolean isMacroIDInRange(int macroID) {
		return mPCLMacroIDRange.contains(macroID);
	}
	
	public PCLMacroIDRange getRange() {
		return mPCLMacroIDRange;
	}

	/**
	 * Configure manager from configuration.
	 * 
	 * @param macroRange macro range
	 * @throws ConfigurationException if config is invalid
	 */
	private void configure(Configuration macroRange) throws ConfigurationException {
		// A null configuration leaves the range unset and the ID limit at 0.
		if (macroRange != null) {
			String from = macroRange.getAttribute("from", null);
			int firstMacroID = -1;
			int lastMacroID  = -1;
			if (null == from) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'from=' is missing");
			}
			try {
				firstMacroID = Integer.parseInt(from);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'from=' is not a numeric type", e);
			}
			if (firstMacroID < 0 || firstMacroID > 32767) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'from=' must be a number in interval <0,32767>");
			}
			String to = macroRange.getAttribute("to", null);
			if (null == to) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'to=' is missing");
			}
			try {
				lastMacroID = Integer.parseInt(to);
			} catch (NumberFormatException e) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'to=' is not a numeric type", e);
			}
			if (lastMacroID < 0 || lastMacroID > 32767) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'to=' must be a number in interval <0,32767>");
			}
			if (firstMacroID > lastMacroID) {
				throw new ConfigurationException(macroRange.getName() + " configuration attribute 'from=' cannot be greater than 'to'");
			}
			// initialize with new values
			mPCLMacroIDRange = new PCLMacroIDRange(firstMacroID, lastMacroID);
			// Inclusive count, e.g. from=10, to=19 gives 10 IDs.
			mMaxNumIDs = lastMacroID - firstMacroID + 1;
			mNextFreeID = firstMacroID;
			// invocation
			String invocation = macroRange.getAttribute("invocation", null);
			// Matched case-insensitively; a missing attribute keeps call invocation.
			if (invocation != null) {
				if (invocation.compareToIgnoreCase("execute") == 0) {
					this.mInvocation = PCLMacroResource.MACRO_INVOCATION_EXECUTE;
				} else if (invocation.compareToIgnoreCase("call") == 0) {
					this.mInvocation = PCLMacroResource.MACRO_INVOCATION_CALL;
				} else {
					throw new ConfigurationException("Macro invocation '" + invocation + "' is not supported!");
				}
			}
		}
	}
	
	/**
	 * PCL builtin macro IDs range implementation.
	 */
	public static class PCLMacroIDRange {
		private final int mFirstID;
		private final int mLastID;
		
		public PCLMacroIDRange(int firstID, int lastID) {
			this.mFirstID = firstID;
			this.mLastID  = lastID;
		}
		
		/**
		 * Check if ID is in range
		 * 
		 * @param id if to check
		 * @return true if in range
		 */
		public boolean contains(int id) {
			return id >= mFirstID && id <= mLastID;
		}
	}

	/**
	 * Start recording macro.
	 * 
	 * @param macroKey key to map macro ID to
	 * @param gen PCL generator
	 * @throws IOException if IO error occurs
	 */
	public void startMacro(String macroKey, org.apache.fop.render.pcl.PCLGenerator gen) throws IOException {
		// Only one macro is recorded at a time. A start while recording, or for a key that already
		// has an ID, writes nothing.
		if (mCurrentMacroKey == null) {
			int macroId = getMacroID(macroKey);
			if (macroId == -1) {
				macroId = getFreeMacroID(macroKey);
				gen.setMacroID(macroId);
				// start macro definition
				gen.setMacroControl(0);
				mCurrentMacroKey = macroKey;
			}
		}
	}

	/**
	 * Stop recording macro.
	 * 
	 * @param macroKey macro key to end
	 * @param gen PCL generator
	 * @param env print environment
	 * @throws IOException if IO error occurs
	 */
	public void endMacro(String macroKey, org.apache.fop.render.pcl.PCLGenerator gen, PCLPrintEnvironment env) throws IOException {
		// A key that does not match the open recording is ignored, so no stop command is written.
		if (macroKey.equals(mCurrentMacroKey)) {
			// stop macro definition
			gen.setMacroControl(1);
			// Invokes the macro just defined, so its first occurrence is printed too.
			gen.setMacroControl(mInvocation);
			mCurrentMacroKey = null;
			// Environments are kept only for execute invocation, whose changes stay in effect
			// after the macro runs.
			if (mInvocation == PCLMacroResource.MACRO_INVOCATION_EXECUTE) {
				mPrintEnvironments.put(macroKey, env);
			}
		}
	}
	
	/**
	 * Invoke already recorded macro.
	 * 
	 * @param macroKey macro key
	 * @param gen PCL generator
	 * @throws IOException if IO error occurs
	 */
	public void invokeMacro(String macroKey, org.apache.fop.render.pcl.PCLGenerator gen) throws IOException {
		int macroId = getMacroID(macroKey);
		// An unknown key writes nothing.
		if (macroId != -1) {
			gen.setMacroID(macroId);
			gen.setMacroControl(mInvocation);
		}
	}
	
	/**
	 * Find recorded macro.
	 * 
	 * @param macroKey macro key
	 * @return true if macro found
	 */
	public boolean findMacro(String macroKey) {
		return getMacroID(macroKey) != -1;
	}
	
	/**
	 * Make all currently stored macros permanent. If permanent macros are
	 * present in the PCL stream, the data is reduced a lot by subsequent
	 * invocations of the IDs.
	 * 
	 * @param gen PCL generator
	 * @throws IOException if IO error occurs
	 */
	public void makeAllMacrosPermanent(org.apache.fop.render.pcl.PCLGenerator gen) throws IOException {
		// Only IDs not yet permanent get the permanent command; already permanent ones are
		// skipped.
		Set<Integer> temporaryIDs = new LinkedHashSet<Integer>(mIDs.values());
		temporaryIDs.removeAll(mPermanentIDs);
		for (Integer id : temporaryIDs) {
			gen.setMacroID(id);
			// make macro permanent
			gen.setMacroControl(10);
		}
		mPermanentIDs.addAll(temporaryIDs);
	}

	/**
	 * Make all installed macros as temporary data.
	 * 
	 * @param gen PCL generator
	 * @throws IOException if IO error occurs
	 */
	public void makeAllMacrosTemporary(org.apache.fop.render.pcl.PCLGenerator gen) throws IOException {
		for (Integer id : mPermanentIDs) {
			gen.setMacroID(id);
			// make macro temporary
			gen.setMacroControl(9);
		}
		mPermanentIDs.clear();
	}

	/**
	 * Get print environment stored with macro.
	 * 
	 * @param macroKey macro key
	 * @return print environment
	 * @throws IOException if IO error occurs
	 */
	public PCLPrintEnvironment getMacroPrintEnvironment(String macroKey) throws IOException {
		// Always null with call invocation.
		if (mInvocation == PCLMacroResource.MACRO_INVOCATION_EXECUTE) {
			return mPrintEnvironments.get(macroKey);
		}
		return null;
	}
}
