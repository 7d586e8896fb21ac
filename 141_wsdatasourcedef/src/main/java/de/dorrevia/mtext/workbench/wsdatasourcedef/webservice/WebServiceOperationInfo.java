package de.dorrevia.mtext.workbench.wsdatasourcedef.webservice;

import java.util.List;

/**
 * An operation of a web service port type with its input parameters.
 */
public class WebServiceOperationInfo {

	private final String mName;
	private final List<WebServiceParameterInfo> mParameters;

	public WebServiceOperationInfo(String name, List<WebServiceParameterInfo> parameters) {
		mName = name;
		mParameters = parameters;
	}

	public String getName() {
		return mName;
	}

	public List<WebServiceParameterInfo> getParameters() {
		return mParameters;
	}
}
