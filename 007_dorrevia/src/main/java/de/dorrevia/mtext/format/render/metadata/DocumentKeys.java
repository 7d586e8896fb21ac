/*
 * Keeps key/value pairs in a separate index for each Occurrence scope and looks a name up from the
 * current scope or a lower-priority one. setScope picks the scope that setKeys fills and that
 * getKey starts from. getKey reads the scope's priority, so setScope must be called first. Keys
 * set for the "group" scope are merged into its index, while every other scope's index is
 * replaced. clone copies the maps, the scopes and every pair.
 */
package de.dorrevia.mtext.format.render.metadata;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.fop.pdf.vt.data.IKeyValueRetrieve;

public class DocumentKeys implements IKeyValueRetrieve, Cloneable {

	@SuppressWarnings("serial")
	private static class Index extends HashMap<String, KeyValuePair> {
	}

	/**
	 * Occurrence equality uses only the id, so two scopes with the same id but different
	 * priorities share one index.
	 */
	private Map<KeyHandler.Occurrence, Index> mKeys = new HashMap<KeyHandler.Occurrence, Index>();

	private KeyHandler.Occurrence mScope;

	public void setKeys(Iterator<KeyValuePair> keys) {
		// The index is created on first use; a null scope is stored under a null map key.
		Index index = mKeys.get(mScope);
		if (index == null) {
			index = new Index();
			mKeys.put(mScope, index);
		}
		// Old entries are dropped first except in the group scope; for repeated names the last
		// pair read wins.
		clearIndexEntriesIfDesired(index);
		while (keys.hasNext()) {
			KeyValuePair key = keys.next();
			index.put(key.getKey(), key);
		}
	}

	/**
	 * The scope must already have an index, or this throws NullPointerException.
	 */
	public void clearScopeKeys(KeyHandler.Occurrence scope) {
		Index index = mKeys.get(scope);
		index.clear();
	}

	private void clearIndexEntriesIfDesired(Index index) {
		if (index == null) {
			return;
		}
		String scopeId = mScope == null ? "" : mScope.getId();
		if (!KeyMetadataHandler.OCCURRENCE_GROUP.getId().equals(scopeId)) {
			index.clear();
		}
	}

	/**
	 * Returns the previous scope so callers can restore it afterwards.
	 */
	public KeyHandler.Occurrence setScope(KeyHandler.Occurrence occurrence) {
		if (occurrence == null) {
			throw new NullPointerException("The occurrence should not be null!");
		}
		KeyHandler.Occurrence current = mScope;
		mScope = occurrence;
		return current;
	}

	public KeyHandler.Occurrence getScope() {
		return mScope;
	}

	/**
	 * Scopes above the current priority are skipped, and the current scope wins at once. Otherwise
	 * the highest-priority lower scope holding the name is used. Example with current "document"
	 * (100): "page" (1000) is skipped; if "job" (10) has the name it is taken, with
	 * currentPriority 10, and a later "document" hit replaces it and stops the loop. Between two
	 * other scopes of equal priority, the one HashMap iteration reaches first wins.
	 */
	public KeyValuePair getKey(String name) {
		KeyValuePair currentKey = null;
		int currentPriority = Integer.MIN_VALUE;

		for (Map.Entry<KeyHandler.Occurrence, Index> e : mKeys.entrySet()) {
			KeyHandler.Occurrence scope = e.getKey();
			int priority = scope.getPriority();
			boolean scopesEqual = mScope.equals(scope);

			if (priority > mScope.getPriority() // exclude priority items higher than current scope
					|| priority < currentPriority // exclude priority items lower than most current
					|| (priority == currentPriority && !scopesEqual)) // we already found a key with same priority
			{
				continue;
			}

			Index index = e.getValue();
			KeyValuePair key = index.get(name);
			if (key == null) {
				continue;
			}
			currentKey = key;
			if (scopesEqual) {
				break;
			}
			currentPriority = priority;
		}
		return currentKey;
	}

	/**
	 * Returns null for an unknown name and, when tracing is on, logs every stored pair of every
	 * scope.
	 */
	public String getValue(String name) {
		KeyValuePair found = getKey(name);
		if (found == null) {
			Debug.message("Document key " + name + " not found.", 3);
			if (Debug.isTraceEnabled()) {
				Debug.message("Current keys: ", 4);
				Iterator<Index> itIndices = mKeys.values().iterator();
				while (itIndices.hasNext()) {
					Index index = itIndices.next();
					Iterator<KeyValuePair> itIndex = index.values().iterator();
					while (itIndex.hasNext()) {
						KeyValuePair value = itIndex.next();
						Debug.message("    " + value, 4);
					}
				}
			}
			return null;
		}
		return found.getValue();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DocumentKeys clonedEntity = new DocumentKeys();
		clonedEntity.mScope = cloneObject(this.mScope);
		clonedEntity.mKeys = cloneKeys(this.mKeys);
		return clonedEntity;
	}

	private Map<KeyHandler.Occurrence, Index> cloneKeys(Map<KeyHandler.Occurrence, Index> oldKeys)
			throws CloneNotSupportedException {
		Map<KeyHandler.Occurrence, Index> newKeys = new HashMap<KeyHandler.Occurrence, Index>();
		Set<Map.Entry<KeyHandler.Occurrence, Index>> oldKeysEntries = oldKeys.entrySet();
		for (Map.Entry<KeyHandler.Occurrence, Index> indexByOccurrence : oldKeysEntries) {
			newKeys.put(cloneObject(indexByOccurrence.getKey()), cloneIndex(indexByOccurrence.getValue()));
		}
		return newKeys;
	}

	private Index cloneIndex(Index oldIndex) throws CloneNotSupportedException {
		Index newIndex = new Index();
		if (oldIndex != null) {
			Set<Map.Entry<String, KeyValuePair>> keyValuePairsByKeys = oldIndex.entrySet();
			for (Map.Entry<String, KeyValuePair> keyValuePairByKey : keyValuePairsByKeys) {
				newIndex.put(keyValuePairByKey.getKey(), cloneObject(keyValuePairByKey.getValue()));
			}
		}
		return newIndex;
	}

	/**
	 * Null passes through so null scopes and values clone as null; only Occurrence and
	 * KeyValuePair are copied, and any other type throws.
	 */
	private <T extends Cloneable> T cloneObject(T obj) throws CloneNotSupportedException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof KeyHandler.Occurrence) {
			return (T) ((KeyHandler.Occurrence) obj).clone();
		} else if (obj instanceof KeyValuePair) {
			return (T) ((KeyValuePair) obj).clone();
		}
		throw new CloneNotSupportedException("CloneNotSupported for " + obj);
	}
}
