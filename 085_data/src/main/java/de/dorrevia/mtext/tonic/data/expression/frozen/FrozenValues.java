package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.hasher.HasherFactory;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class stores the frozen values of the script (or expression) results, keyed by a hash
 * of the expression and its context. Data node results are stored as {@link DataNodeHandle}s and
 * resolved again by the parent {@link DataNodeHandleResolver} when read.
 *
 */
public class FrozenValues {
	private final Map<String, Object> mValues;
	private final Set<String> mCollisions;
	private final HasherFactory mHasherFactory;
	private DataNodeHandleResolver mParent;
	
	/**
	 * Returns a frozen value corresponding to the expression and context.
	 * 
	 * @param expression    expression string, for which the frozen value is returned
     * @param context       the context in which the frozen value is needed
	 * @return the frozen result of the expression execution
	 * @throws IllegalStateException    is thrown when there is no frozen value for the expression and context
	 */
	public Object get(String expression, ExpressionContext context) {
		var key = getKey(mHasherFactory.createFastHasher(), expression, context);
		var value = mValues.get(key);
		
		// A key in mCollisions once held two different values. The later value sits under the slow
		// hash and the first stays under the fast hash, so a missing slow entry falls back to the
		// fast value.
		if (mCollisions.contains(key)) {
			// use slow hasher when collision occured for the fast algorithm
			final var slowKey = getKey(mHasherFactory.createSlowHasher(), expression, context);
			final var slowValue = mValues.get(slowKey);
			
			if (mValues.containsKey(slowKey)) {
				key = slowKey;
				value = slowValue;
			}
		}
		
		// A stored null is a valid frozen result; only an absent key is an error.
		if (value == null && !mValues.containsKey(key)) {
			throw new IllegalStateException("No frozen value found for expression: " + expression + ", hash: " + key);
		}		
		if (value instanceof DataNodeHandle) {
			// Handles are resolved through the parent on each read, and the node's scriptable is
			// returned instead of the handle.
			value = mParent.resolve((DataNodeHandle) value).getScriptable();
		}
		
		return value;
	}
	
	/**
	 * Stores the expression execution result in frozen values. Data nodes are replaced by their handles
	 * before storing. 
	 *  
	 * @param expression      expression string, for which the value is stored
	 * @param context         the context in which the expression was executed
	 * @param value           the result of the expression. This value will be stored in frozen values
	 */
	public void put(String expression, ExpressionContext context, Object value) {
		// Data nodes are stored as handles. A node of the current user also tells the parent to
		// freeze the current user.
		if (value instanceof DataNode) {
			final var handle = ((DataNode) value).getNode().getHandle();

			if (handle.getInstancePath().isCurrentUser()) {
			    mParent.freezeCurrentUser();
			}
			
			value = handle;
		}
		
		var key = getKey(mHasherFactory.createFastHasher(), expression, context);
		if (mValues.containsKey(key)) {
			// Only a differing value counts as a collision. Two expressions with the same fast
			// hash and an equal value share one entry, which get returns correctly for both.
			if (!Objects.equals(value, mValues.get(key))) {
				// collision detected, mark the fast hash as collision and store the value with the slow hash
				mCollisions.add(key);
				
				key = getKey(mHasherFactory.createSlowHasher(), expression, context);
			}
		}
		mValues.put(key, value);
	}
	
	/**
	 * Key inputs, in this order: expression, extension flag, context when hashing is allowed,
	 * additional hash. Keys are persisted through getValues and addValue, so changing the inputs
	 * or their order makes previously frozen values unfindable.
	 */
	private String getKey(Hasher hasher, String expression, ExpressionContext context) {
		hasher.addString(expression);
		hasher.addBoolean(context.isFromExtension());

		if (context.isAllowHashing()) {
			hasher.addHashable(context);
		}

		if (context.getAdditionalHash() != null) {
			hasher.addHashable(context.getAdditionalHash());
		}

		return hasher.computeHash();
	}
	
	protected FrozenValues(DataNodeHandleResolver parent) {
		mValues = new HashMap<String, Object>();
    	mCollisions = new HashSet<String>();
    	mHasherFactory = ServiceRegistry.getInstance().getService(HasherFactory.class);
        mParent = parent;
    }

	/**
	 * Keys are taken as stored, without rehashing.
	 */
	protected void addValue(FrozenValue value) {
		mValues.put(value.getKey(), value.getValue());
		if (value.isCollision()) {
			mCollisions.add(value.getKey());
		}
	}
	
	public Iterable<FrozenValue> getValues() {
		final var result = new ArrayList<FrozenValue>();
		
		for (final var entry : mValues.entrySet()) {
			final var key = entry.getKey();
			// The collision flag is carried along so addValue can restore both the entry and the
			// slow-hash lookup.
			result.add(new FrozenValue(key, entry.getValue(), mCollisions.contains(key)));
		}
		
		return result;
	}
	
	public static Builder builder(DataNodeHandleResolver parent) {
		return new Builder(parent);
	}
	
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<FrozenValues> {
		public Builder(DataNodeHandleResolver parent) {
			// createInstance takes no arguments, so the parent is set on the built instance
			// afterwards.
			getBuiltInstance().mParent = parent;
		}

		@Override
        protected FrozenValues createInstance() {
            return new FrozenValues(null);
        }

        public void addValue(FrozenValue value) {
            getBuiltInstance().addValue(value);
        }
    }

    public DataNodeHandleResolver getParent() {
        return mParent;
    }
	
}
