/*
 * Collects and restores the state of groups of objects through the PCLStateful interface, for
 * arrays, lists, maps and lists keyed by class name. Each getter builds one state map per item,
 * with null for items that are not PCLStateful. Each setter walks the items and hands each one its
 * map, skipping null maps so that stateless items survive a round trip. mergeStates combines
 * several flat state maps into one.
 */
package de.dorrevia.mtext.pclbox.raw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PCLStateUtil {

	private PCLStateUtil() {
		// Do not instantiate me!
	}

	public static List<Map<String, Object>> getStateOfArray(Object[] items, PCLStateful.PCLStateType stateType) {
		List<Map<String, Object>> states = new ArrayList<Map<String, Object>>();
		// The result keeps array order and has one entry per item, so it can be passed back to
		// setStateOfArray for the same array.
		for (int i = 0; i < items.length; i++) {
			Map<String, Object> state = getStateOfObject(items[i], stateType);
			states.add(state);
		}
		return states;
	}

	public static void setStateOfArray(Object[] items, List<Map<String, Object>> states) throws IOException {
		// Sizes must match. States are applied by index, so they must be in the order
		// getStateOfArray produced.
		if (items.length != states.size()) {
			throw new IllegalArgumentException("Number of items and number of states mismatch.");
		}
		int i = 0;
		for (Map<String, Object> state : states) {
			setStateOfObject(items[i], state);
			i++;
		}
	}

	public static List<Map<String, Object>> getStateOfList(List<?> items, PCLStateful.PCLStateType stateType) {
		List<Map<String, Object>> states = new ArrayList<Map<String, Object>>();
		for (Object item : items) {
			Map<String, Object> state = getStateOfObject(item, stateType);
			states.add(state);
		}
		return states;
	}

	public static void setStateOfList(List<?> items, List<Map<String, Object>> states) throws IOException {
		if (items.size() != states.size()) {
			throw new IllegalArgumentException("Number of items and number of states mismatch.");
		}
		Iterator<?> itemsIterator = items.iterator();
		Iterator<Map<String,Object>> statesIterator = states.iterator();
		// Both iterators advance together, so the list must iterate in the same order it did when
		// the states were taken.
		while (itemsIterator.hasNext()) {
			Object item = itemsIterator.next();
			Map<String, Object> state = statesIterator.next();
			setStateOfObject(item, state);
		}
	}

	public static Map<String, Object> getStateOfMap(Map<?, ?> items, PCLStateful.PCLStateType stateType) {
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : items.entrySet()) {
			// Keys are turned into strings. Two keys with the same toString text share one entry,
			// and the later one wins.
			String key = entry.getKey().toString();
			Object item = entry.getValue();
			Map<String, Object> itemState = getStateOfObject(item, stateType);
			state.put(key, itemState);
		}
		return state;
	}

	public static void setStateOfMap(Map<?, ?> items, Map<String, Object> state) throws IOException {
		// Only the counts are compared. A key with no entry in the state map yields null, and that
		// item is skipped.
		if (items.size() != state.size()) {
			throw new IllegalArgumentException("Number of items and number of states mismatch.");
		}
		for (Map.Entry<?, ?> entry : items.entrySet()) {
			String key = entry.getKey().toString();
			Object item = entry.getValue();
			@SuppressWarnings("unchecked")
			Map<String, Object> itemState = (Map<String, Object>) state.get(key);
			setStateOfObject(item, itemState);
		}
	}

    public static Map<String, Object> getStateMapByClasses(List<?> items, PCLStateful.PCLStateType stateType) {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            // Simple class names are the keys, so classes from different packages that share a
            // simple name collide.
            String key = item.getClass().getSimpleName();
			Map<String, Object> itemState = getStateOfObject(item, stateType);
            // A repeated class name is allowed only when both states are null, as for stateless
            // items. Two stateful items of the same class throw.
            if (state.containsKey(key) && (itemState != null || state.get(key) != null)) {
                throw new IllegalArgumentException(String.format("Classname key collision: %s", key));
            }
            state.put(key, itemState);
        }
        return state;
    }

    public static void setStateMapByClasses(List<?> items, Map<String, Object> states) throws IOException {
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            String key = item.getClass().getSimpleName();
            // Every non-null item's class name must be present in the map, but extra keys in the
            // map are ignored.
            if (!states.containsKey(key)) {
                throw new IllegalArgumentException(String.format("Classname key missing: %s", key));
            }
			Map<String, Object> itemState = (Map<String, Object>) states.get(key);
			setStateOfObject(item, itemState);
        }
    }

	public static Map<String, Object> mergeStates(Map<String, Object>... states) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map<String, Object> state : states) {
			// Later maps overwrite earlier ones on equal keys. The copy is shallow, so nested maps
			// are shared with the inputs.
			result.putAll(state);
		}
		return result;
	}

	private static Map<String, Object> getStateOfObject(Object item, PCLStateful.PCLStateType stateType) {
		// A null item falls through to null, since instanceof is false for null.
		if (item instanceof PCLStateful) {
			return ((PCLStateful) item).getState(stateType);
		}
		return null;
	}

	private static void setStateOfObject(Object item, Map<String, Object> state) throws IOException {
		// The null check comes before the type check, so a stateless item paired with a null state
		// is skipped rather than rejected.
		if (state == null) {
			 return;
		}
		if (!(item instanceof PCLStateful)) {
			throw new IllegalArgumentException("Tried to set state of a stateless object.");
		}
		((PCLStateful) item).setState(state);
	}


}
