package de.dorrevia.mtext.workbench.wsdatasourcedef.webservice;

import java.util.List;

/**
 * A port type of a web service, as read from its WSDL: its operations (the name is not kept).
 */
public class WebServiceServiceInfo {

	private final List<WebServiceOperationInfo> mOperations;

	public WebServiceServiceInfo(String name, List<WebServiceOperationInfo> operations) {
		mOperations = operations;
	}

	public List<WebServiceOperationInfo> getOperations() {
		return mOperations;
	}
}
