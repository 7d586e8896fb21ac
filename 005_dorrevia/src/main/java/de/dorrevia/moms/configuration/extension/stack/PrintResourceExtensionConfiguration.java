/*
 * Holds the settings for one print resource extension. These are a resource name, a printer queue
 * given directly or through a named parameter of a given type, a flag for the default queue name,
 * a print file name prefix and a reference to print system parameters. Event and group handling
 * are inherited from SingleEventConfiguration. The class itself is a plain bean with no logic.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.print.model.PrintSystemParameterRefConfiguration;

public class PrintResourceExtensionConfiguration extends SingleEventConfiguration {
	
	private static final long serialVersionUID = 1L;
	
	private String resourceName;
	private String printerQueue;
	/**
	 * This is the ParameterType imported from the dynval package, which shadows the same-named
	 * enum of this package, so the stack enum's constants and conversion methods do not apply
	 * here.
	 */
	private ParameterType queueNameParameterType;
	private String queueNameParameterName;
	private boolean useDefaultQueueName;
	private String printFileNamePrefix;
	private PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration;
	
	public String getResourceName() {
		return resourceName;
	}
	
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	
	public String getPrinterQueue() {
		return printerQueue;
	}
	
	public void setPrinterQueue(String printerQueue) {
		this.printerQueue = printerQueue;
	}
	
	public ParameterType getQueueNameParameterType() {
		return queueNameParameterType;
	}
	
	public void setQueueNameParameterType(ParameterType queueNameParameterType) {
		this.queueNameParameterType = queueNameParameterType;
	}
	
	public String getQueueNameParameterName() {
		return queueNameParameterName;
	}
	
	public void setQueueNameParameterName(String queueNameParameterName) {
		this.queueNameParameterName = queueNameParameterName;
	}

	public boolean isUseDefaultQueueName() {
		return useDefaultQueueName;
	}

	public void setUseDefaultQueueName(boolean useDefaultQueueName) {
		this.useDefaultQueueName = useDefaultQueueName;
	}

	public String getPrintFileNamePrefix() {
		return printFileNamePrefix;
	}

	public void setPrintFileNamePrefix(String printFileNamePrefix) {
		this.printFileNamePrefix = printFileNamePrefix;
	}

	public PrintSystemParameterRefConfiguration getPrintSystemParameterRefConfiguration() {
		return printSystemParameterRefConfiguration;
	}

	public void setPrintSystemParameterRefConfiguration(PrintSystemParameterRefConfiguration printSystemParameterRefConfiguration) {
		this.printSystemParameterRefConfiguration = printSystemParameterRefConfiguration;
	}
	
}
