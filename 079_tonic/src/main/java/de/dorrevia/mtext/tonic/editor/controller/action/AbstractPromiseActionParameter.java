/*
 * Base for action parameters that carry a script promise together with its resolve and reject
 * functions, all readable and replaceable through accessors. Subclasses add their own inputs and
 * results and build the argument array for resolving the promise.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

/**
 *	Superclass for action parameters supporting promises.
 */
public abstract class AbstractPromiseActionParameter {

	private JavaScriptObject mPromise;
	private FunctionProp mPromiseResolveFunc;
	private FunctionProp mPromiseRejectFunc;

	public AbstractPromiseActionParameter(JavaScriptObject promise,
		FunctionProp promiseResolveFunc, FunctionProp promiseRejectFunc)
	{
		mPromiseResolveFunc = promiseResolveFunc;
		mPromiseRejectFunc = promiseRejectFunc;
		mPromise = promise;
	}

	public JavaScriptObject getPromise() {
		return mPromise;
	}

	public FunctionProp getPromiseResolveFunc() {
		return mPromiseResolveFunc;
	}

	public FunctionProp getPromiseRejectFunc() {
		return mPromiseRejectFunc;
	}

	/**
	 * Builds the arguments handed to the resolve function, typically from result fields set after
	 * the constructor has run.
	 */
	public abstract Object[] createPromiseResolveParameters();

	public void setPromise(JavaScriptObject promise) {
		mPromise = promise;
	}

	public void setPromiseResolveFunc(FunctionProp promiseResolveFunc) {
		mPromiseResolveFunc = promiseResolveFunc;
	}

	public void setPromiseRejectFunc(FunctionProp promiseRejectFunc) {
		mPromiseRejectFunc = promiseRejectFunc;
	}
}
