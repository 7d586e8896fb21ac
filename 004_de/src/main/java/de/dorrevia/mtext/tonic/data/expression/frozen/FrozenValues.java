package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.hasher.HasherFactory;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the values frozen for expressions, keyed by a hash of expression and context. Keys are
 * exported through getValues and restored through the Builder, so get and put must hash the same
 * inputs in the same order.
 */
public class FrozenValues {
	/**
	 * Helper to build an instance of {@link FrozenValues} from a return value of
	 * {@link #getValues()}.
	 */
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<FrozenValues> {

		/**
		 * @param parent The parent handle resolver to build an instance for.
		 */
		public Builder(DataNodeHandleResolver parent) {
			super();

			// createInstance passes null as parent, so the parent is set here afterwards.
			getBuiltInstance().mParent = parent;
		}

		@Override
		protected FrozenValues createInstance() {
			return new FrozenValues(null);
		}

		/**
		 * Adds a value to the frozen values. A value flagged as collision marks its key as a
		 * collision.
		 * 
		 * @param value The value to add.
		 */
		public void addValue(FrozenValue value) {
			getBuiltInstance().addValue(value);
		}
	}

	private final Map<String, Object> mValues;
	private final Set<String> mCollisions;
	private DataNodeHandleResolver mParent;
	private final HasherFactory mHasherFactory;

	/**
	 * Frozen values must be constructed by a builder.
	 */
	protected FrozenValues(DataNodeHandleResolver parent) {
		mValues = new HashMap<String, Object>();
		mCollisions = new HashSet<>();

		mHasherFactory = ServiceRegistry.getInstance().getService(HasherFactory.class);

		mParent = parent;
	}

	public Object get(String expression, ExpressionContext context) {
		// Try fast hash mechanism first:
		Hasher fastHasher = mHasherFactory.createFastHasher();
		// A fresh hasher is created for every key, since a hasher accumulates everything added to
		// it.
		String key = getKey(fastHasher, expression, context);
		Object value = mValues.get(key);
		if (mCollisions.contains(key)) {
			// Use slow hash mechanism:
			Hasher slowHasher = mHasherFactory.createSlowHasher();
			String slowKey = getKey(slowHasher, expression, context);
			Object slowValue = mValues.get(slowKey);

			// Fall back to original result if the slow key is not mapped.
			if (mValues.containsKey(slowKey)) {
				// A collision key whose slow key is not mapped keeps the value found under the
				// fast key.
				key = slowKey;
				value = slowValue;
			}
		}
		// If there is no mapping we fail to indicate a structural error:
		if (value == null && !mValues.containsKey(key)) {
			// A key mapped to null is a valid frozen value; only a missing key is an error.
			throw new IllegalStateException("No frozen value found for expression: " + expression + ", hash: " + key);
		}
		if (value instanceof DataNodeHandle) {
			DataNodeHandle handle = (DataNodeHandle) value;

			// Data nodes are stored as handles and turned back into scriptables through the
			// parent.
			value = mParent.resolve(handle).getScriptable();
		}

		return value;
	}

	public void put(String expression, ExpressionContext context, Object value) {
		if (value instanceof DataNode) {
			DataNode dataNode = (DataNode) value;

			DataNodeHandle handle = dataNode.getNode().getHandle();

			// If this is a current user value, we need freeze the current user handle as well:
			if (handle.getInstancePath().isCurrentUser())
				mParent.freezeCurrentUser();

			// Store the handle:
			value = handle;
		}

		// Compute quick hash first:
		Hasher quickHasher = mHasherFactory.createFastHasher();
		String key = getKey(quickHasher, expression, context);

		// Use slower mechanism to compute the key if there was a quick check collision.
		if (mValues.containsKey(key)) {
			Object existingValue = mValues.get(key);
			// The same value under the same quick key is not a collision:
			if (!Objects.equals(value, existingValue)) {
				// The first value stays under the fast key; later differing values go under the
				// slow key, and the fast key is flagged so get also tries the slow key.
				mCollisions.add(key);
				// Use slower hash mechanism:
				Hasher slowHasher = mHasherFactory.createSlowHasher();
				key = getKey(slowHasher, expression, context);
			}
		}
		mValues.put(key, value);
	}

	private String getKey(Hasher hasher, String expression, ExpressionContext context) {
		hasher.addString(expression);
		// A value from an extension must be distinguished from a value without extension:
		hasher.addBoolean(context.isFromExtension());
		// Only add parent context elements to the hash if they allow hashing:
		if (context.isAllowHashing())
			hasher.addHashable(context);
		if (context.getAdditionalHash() != null)
			hasher.addHashable(context.getAdditionalHash());

		return hasher.computeHash();
	}

	/**
	 * Just for builder: add a value to the map.
	 */
	protected void addValue(FrozenValue value) {
		// Restores the collision flag written by getValues, so collision keys still trigger the
		// slow lookup after a rebuild.
		mValues.put(value.getKey(), value.getValue());
		if (value.isCollision())
			mCollisions.add(value.getKey());
	}

	public Iterable<FrozenValue> getValues() {
		List<FrozenValue> result = new ArrayList<FrozenValue>();

		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			String key = entry.getKey();
			// Each entry carries its collision flag so the Builder can rebuild mCollisions.
			result.add(new FrozenValue(key, entry.getValue(), mCollisions.contains(key)));
		}

		return result;
	}

	public static Builder builder(DataNodeHandleResolver parent) {
		return new Builder(parent);
	}

	public DataNodeHandleResolver getParent() {
		return mParent;
	}
}
