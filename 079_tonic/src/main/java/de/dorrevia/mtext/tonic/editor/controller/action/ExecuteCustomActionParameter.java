/*
 * Promise parameter for a custom action: name, parameter string and base folder are fixed at
 * construction. The result string is set afterwards and is passed as the only resolve argument,
 * which is null until it is set.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

/**
 * DocumentAction parameter for executing custom actions.
 */
public class ExecuteCustomActionParameter extends AbstractPromiseActionParameter {

	private final String mCustomActionName;
	private final String mParameter;
	private final FolderName mBase;

	private String mCustomActionResult;

	public ExecuteCustomActionParameter(String name, String parameter, FolderName base, JavaScriptObject promise,
		FunctionProp promiseResolveFunc, FunctionProp promiseRejectFunc)
	{
		super(promise, promiseResolveFunc, promiseRejectFunc);
		mCustomActionName = name;
		mParameter = parameter;
		mBase = base;
	}

	@Override
	public Object[] createPromiseResolveParameters() {
		return new Object[]{ mCustomActionResult };
	}

	public String getCustomActionName() {
		return mCustomActionName;
	}

	public String getParameter() {
		return mParameter;
	}

	public String getCustomActionResult() {
		return mCustomActionResult;
	}

	public void setCustomActionResult(String customActionResult) {
		mCustomActionResult = customActionResult;
	}

	public FolderName getBase() {
		return mBase;
	}
}
