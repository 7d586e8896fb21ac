/*
 * Carries the settings for one JavaScript: a script URL with its character set, the script text
 * itself, which engine runs it, and two flags for handing client objects to the script. It is a
 * plain bean on top of Node, and each field is read and written only through its getter and
 * setter, with no checks.
 */
package de.dorrevia.moms.configuration.extension.jsextension;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class JavaScriptBaseConfiguration extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private String scriptUrl;
	private String charSet;
	private String javaScript;
	private boolean provideMomsClient;
	private boolean provideMdoClient;
	/**
	 * Null until set; the choices are FROM_INI, RHINO and JRE_DEFAULT.
	 */
	private JavaScriptEngineSelection engineSelection;


	public String getScriptUrl() {
		return scriptUrl;
	}

	public void setScriptUrl(String scriptUrl) {
		this.scriptUrl = scriptUrl;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public void setJavaScript(String javaScript) {
		this.javaScript = javaScript;
	}

	public String getJavaScript() {
		return javaScript;
	}

	public boolean isProvideMomsClient() {
		return provideMomsClient;
	}

	public void setProvideMomsClient(boolean provideMomsClient) {
		this.provideMomsClient = provideMomsClient;
	}

	public boolean isProvideMdoClient() {
		return provideMdoClient;
	}

	public void setProvideMdoClient(boolean provideMdoClient) {
		this.provideMdoClient = provideMdoClient;
	}

	public JavaScriptEngineSelection getEngineSelection() {
		return engineSelection;
	}

	public void setEngineSelection(JavaScriptEngineSelection engineSelection) {
		this.engineSelection = engineSelection;
	}
}
