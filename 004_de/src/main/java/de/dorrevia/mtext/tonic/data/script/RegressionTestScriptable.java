package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

// A scriptable whose outcome differs when run in regression test mode, i.e. the context RegressionTestContext
// must be present, vs. run in normal mode. The context provides the value which will be the return value of valueOf()
// in regression test mode; in normal mode valueOf() returns false.
public class RegressionTestScriptable extends AbstractScriptable implements PrimitiveTypeScriptable {
	public interface RegressionTestAccessListener {
		void regressionTestAccessed(boolean regressionTestValue);
	}

	private RegressionTestAccessListener mAccessListener;
	private boolean mValue= false;

	public RegressionTestScriptable() {
		this(null);
	}

	public RegressionTestScriptable(RegressionTestAccessListener accessListener) {
		mAccessListener= accessListener;
		init();
	}

	private void init() {
		// Read once at construction; a context registered later does not affect this instance.
		RegressionTestContext regressionTestContext= ContextRegistry.getInstance().get(RegressionTestContext.class);
		if (regressionTestContext != null) {
			mValue= regressionTestContext.getRegressionTestValue();
		}
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		return null;
	}

	@Override
	public Object valueOf() {
		// The listener is notified on every read with the value being returned.
		if (mAccessListener != null)
			mAccessListener.regressionTestAccessed(mValue);

		return Boolean.valueOf(mValue);
	}

	public static void addRegressionTestScriptable(ExpressionContext expressionContext, RegressionTestAccessListener accessListener) {
		expressionContext.addScriptable(new RegressionTestScriptable(accessListener), "$regressionTest");
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}
}
