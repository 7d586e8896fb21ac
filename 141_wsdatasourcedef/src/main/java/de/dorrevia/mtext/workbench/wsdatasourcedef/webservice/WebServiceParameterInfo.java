package de.dorrevia.mtext.workbench.wsdatasourcedef.webservice;

/**
 * An input parameter of a web service operation: its name and XML schema type name.
 */
public class WebServiceParameterInfo {

	private final String mName;
	private final String mDataType;

	public WebServiceParameterInfo(String name, String dataType) {
		mName = name;
		mDataType = dataType;
	}

	public String getName() {
		return mName;
	}

	public String getDataType() {
		return mDataType;
	}
}
