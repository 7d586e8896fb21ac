/*
 * Records the value each writable data provider had before a dialog changed it, so the changes can
 * later be rolled back or turned into one undo step. putOriginalValue keeps only the first value
 * per provider, along with the full name the provider was reached by. restoreDataProviderValues
 * writes those values back, detaches node instances whose original is null, recomputes the
 * affected root instances and clears the record. createUndo instead builds one undo entry per
 * recorded provider, sorts them by name and instance index, and adds them to the document as one
 * group. Subclasses decide whether originals are kept and how saving is done.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Specializes implementation of how writable data providers are
 * used if they are changed in a dialog.
 */
public abstract class DialogDataProviderValuesHandler {
	/**
	 * Marker searched for in node names; the digits between it and the next ')' are read as the
	 * instance index used when sorting undo entries.
	 */
	private static final String INSTANCE = ".instance(";

	// allow that every writable data provider is changed at most one time in the
	// dialog run (storing the original value)
	private Map<WritableDataProvider,String> mOriginalValues = new HashMap<WritableDataProvider, String>();
	
	// needed for undo logic (use the original full name)
	private Map<WritableDataProvider,String> mProviderNames = new HashMap<WritableDataProvider, String>();
	
	/**
	 * Rolls back a dialog run; afterwards the record is empty, so a later createUndo adds nothing.
	 */
	public void restoreDataProviderValues(DataProviderManager dataProviderManager, IResourceProvider resourceProvider, EmbeddedObjects embeddedObjects) throws ScriptEvalException {
		// restore all writable data providers to their original values
		Set<DataModelNodeInstance> toReset = new HashSet<DataModelNodeInstance>();
		for (Map.Entry<WritableDataProvider, String> entry : mOriginalValues.entrySet()) {
			WritableDataProvider provider = entry.getKey();
			restoreValue(provider, entry.getValue(), toReset);
		}

		// now may need to recalculate rules in dependent instances
		for (DataModelNodeInstance instance : toReset) {
			// The set merges roots shared by several restored providers, so each root is
			// recomputed once, with computed values cleared before computeAll.
			instance.resetComputed();
			instance.computeAll(dataProviderManager, resourceProvider, embeddedObjects);
		}
		
		// reset original values
		clearOriginalValues();
	}
	
	/**
	 * With a null original no value is written; a node instance is then detached from its parent,
	 * and any other provider is left as it is.
	 */
	private void restoreValue(WritableDataProvider provider, String originalValue, Set<DataModelNodeInstance> toReset) {
		if (provider != null) {
			if (originalValue != null) {
				provider.setValue(originalValue);
			}
			if (provider instanceof DataModelNodeInstance) {
				DataModelNodeInstance instance = (DataModelNodeInstance) provider;
				if (originalValue != null) {
					instance.setValueModified(false);
					// Queues the root instance rather than this one for the recomputation pass.
					toReset.add(instance.getRootInstance(false));
				}
				else {
					// previously even the node instance was added
					DataModelNodeInstance parent = instance.getParent();
					// An instance without a parent is neither detached nor queued for
					// recomputation.
					if (parent != null) {
						parent.remove(instance);
						toReset.add(parent.getRootInstance(false));
					}
				}
			}
		}
	}
	
	/**
	 * A later call for the same provider is ignored, so restoring returns to the value from before
	 * the first change, not an intermediate one.
	 */
	public void putOriginalValue(String fullName, WritableDataProvider provider, String value) {
		if (!mOriginalValues.containsKey(provider)) {
			mOriginalValues.put(provider, value);
			mProviderNames.put(provider, fullName);
		}
	}
	
	/**
	 * Only the value map is cleared; recorded names stay until the same provider is recorded
	 * again.
	 */
	public void clearOriginalValues() {
		mOriginalValues.clear();
	}
	
	public void createUndo(Document document) {
		if (!mOriginalValues.isEmpty()) {
			ArrayList<UndoSetDataProviderValue> undos = new ArrayList<UndoSetDataProviderValue>();
			for (Map.Entry<WritableDataProvider, String> entry : mOriginalValues.entrySet()) {
				WritableDataProvider provider = entry.getKey();
				// Each entry is built from the recorded full name, the stored original value and
				// the provider's current value.
				undos.add(new UndoSetDataProviderValue(false, mProviderNames.get(provider), entry.getValue(), provider.getValue()));
			}
			// Sorts by the name part before the marker, then by instance index, so instances come
			// out in numeric order. For "a.instance(10)" and "a.instance(2)" both bases are "a",
			// and 2 - 10 = -8 puts instance 2 first. A name without the marker or without a
			// closing ')' keeps index -1 and its full text as base. Non-digit text inside the
			// brackets makes parseInt throw.
			Collections.sort(undos, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					String name1 = ((UndoSetDataProviderValue) o1).getNodeName();
					String name2 = ((UndoSetDataProviderValue) o2).getNodeName();
					int instance1 = -1;
					int instance2 = -1;

					int idx = name1.indexOf(INSTANCE);
					if (idx > -1) {
						int end = name1.indexOf(')', idx);
						if (end > -1) {
							instance1 = Integer.parseInt(name1.substring(idx + INSTANCE.length(), end));
							name1 = name1.substring(0, idx);
						}
					}

					idx = name2.indexOf(INSTANCE);
					if (idx > -1) {
						int end = name2.indexOf(')', idx);
						if (end > -1) {
							instance2 = Integer.parseInt(name2.substring(idx + INSTANCE.length(), end));
							name2 = name2.substring(0, idx);
						}
					}
					
					int result = name1.compareTo(name2);
					if (result == 0) {
						result = instance1 - instance2;
					}
					
					return result;
				}
			});

			// The sorted entries are added to one group, which is registered with the undo manager
			// as a single entry.
			UndoGroup undo = new UndoGroup();
			for (UndoSetDataProviderValue v : undos) {
				undo.add(v);
			}
			document.getUndoManager().addUndo(undo);
		}
	}
	
	/**
	 * Checked by DialogDataProvidersSaver before each putOriginalValue call; false means no
	 * originals are recorded.
	 */
	public abstract boolean canSaveOriginalValues();
	
	/**
	 * Called from DialogDataProvidersSaver.save with that saver, after its change flag is reset
	 * and before the collected roots are recomputed.
	 */
	public abstract void saveDataProviderValues(DialogDataProvidersSaver originalSaver) throws ScriptEvalException;
}
