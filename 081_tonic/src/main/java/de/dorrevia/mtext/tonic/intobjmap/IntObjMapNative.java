/*
 * Provides browser-side storage for an int-keyed object map whose capacity and load factor are
 * handed to the superclass. newStore is the one hook overridden here. Each NativeStore it returns
 * keeps keys in a JavaScript Int32Array and values in a plain JavaScript array, both addressed by
 * the same slot index.
 */
package de.dorrevia.mtext.tonic.intobjmap;

import com.google.gwt.core.client.JavaScriptObject;

public class IntObjMapNative extends AbstractIntObjMap {
	
	public IntObjMapNative(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	/**
	 * Keys and values share one index space, and length() reads only the key array, so both arrays
	 * are created with the same size.
	 */
	private static class NativeStore implements Store {
		
		private final JavaScriptObject mKeys;
		private final JavaScriptObject mValues;
		
		NativeStore(int size) {
			this.mKeys = newKeys(size);
			this.mValues = newValues(size);
		}
		
		/**
		 * An Int32Array starts with every slot at 0. Keys written into it are stored as 32-bit
		 * signed integers.
		 */
		private native JavaScriptObject newKeys(int length) /*-{
			return new Int32Array(length);
		}-*/;
		
		/**
		 * new Array(length) creates an array of that length with every value slot undefined.
		 */
		private native JavaScriptObject newValues(int length) /*-{
			return new Array(length);
		}-*/;
		
		private native int keysLength(JavaScriptObject keys) /*-{
			return keys.length;
		}-*/;
		
		private native int getKey(JavaScriptObject keys, int index) /*-{
			return keys[index];
		}-*/;
		
		private native void putKey(JavaScriptObject keys, int index, int key) /*-{
			keys[index] = key;
		}-*/;
		
		private native Object getValue(JavaScriptObject values, int index) /*-{
			return values[index];
		}-*/;
		
		private native Object putValue(JavaScriptObject values, int index, Object value) /*-{
			values[index] = value;
		}-*/;
		
		public int getKey(int index) {
			return getKey(mKeys, index);
		}
		
		public void putKey(int index, int key) {
			putKey(mKeys, index, key);
		}
		
		public Object getValue(int index) {
			return getValue(mValues, index);
		}
		
		public void putValue(int index, Object value) {
			putValue(mValues, index, value);
		}
		
		public int length() {
			return keysLength(mKeys);
		}
		
	}

	
	/**
	 * Each call gives a store with new key and value arrays of the requested size; nothing is
	 * carried over from an earlier store.
	 */
	protected Store newStore(int size) {
		return new NativeStore(size);
	}

	
	
}
