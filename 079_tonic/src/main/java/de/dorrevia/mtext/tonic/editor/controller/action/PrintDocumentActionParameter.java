/*
 * Promise-backed parameter for a print action that also carries two results filled in after
 * construction: the print container and the print result as a JSON string. Both stay null until
 * their setters run.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.editor.controller.event.DocumentPrintContainer;

public class PrintDocumentActionParameter extends AbstractPromiseActionParameter
{
	private DocumentPrintContainer mPrintContainer;
	private String mPrintResultJson;
	
	public PrintDocumentActionParameter(JavaScriptObject promise, FunctionProp promiseResolveFunc,
			FunctionProp promiseRejectFunc)
	{
		super(promise, promiseResolveFunc, promiseRejectFunc);
	}

	/**
	 * Resolves with null rather than with an array of arguments.
	 */
	@Override
	public Object[] createPromiseResolveParameters()
	{
		return null;
	}

	public void setPrintContainer(DocumentPrintContainer printContainer)
	{
		mPrintContainer = printContainer;
	}

	public DocumentPrintContainer getPrintContainer()
	{
		return mPrintContainer;
	}

	public void setPrintResultJson(String json)
	{
		mPrintResultJson = json;
	}

	public String getPrintResultJson()
	{
		return mPrintResultJson;
	}
}
