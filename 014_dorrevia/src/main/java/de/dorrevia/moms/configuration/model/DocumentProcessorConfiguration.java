/*
 * Holds the settings for one document processor: a type, a factory class name, and the name and
 * section of an INI parameter, all as plain strings. Instances are filled either through the
 * four-argument constructor or through setters. isConfigured reports whether the INI lookup pair
 * is complete. No value is checked or trimmed on the way in.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

public class DocumentProcessorConfiguration extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private String documentProcessorFactoryClassName;
	private String documentProcessorFactoryConfigurationUrlIniParameterName;
	private String documentProcessorFactoryConfigurationUrlIniParameterSectionName;
	private String type;


	public DocumentProcessorConfiguration() {
		super();
	}


	/**
	 * Lists all four fields on one line and prints null for any field that is unset.
	 */
	@Override
	public String toString() {
		return "DocumentProcessorConfiguration: type: " + type + ", factoryClassName: " + documentProcessorFactoryClassName
				+ ", factoryConfigurationUrlIniParameterName: " + documentProcessorFactoryConfigurationUrlIniParameterName
				+ ", factoryConfigurationUrlIniParameterSectionName: " + documentProcessorFactoryConfigurationUrlIniParameterSectionName;
	}


	/**
	 * Arguments map by position to type, factory class name, INI parameter name and section name,
	 * which is not the order of the field declarations. Calls that swap two string arguments still
	 * compile but mix up the values.
	 */
	public DocumentProcessorConfiguration(String type, String factoryClassName, String factoryConfigurationUrlIniParameter,
			String factoryConfigurationUrlIniParameterSectionName) {
		this.type = type;
		this.documentProcessorFactoryClassName = factoryClassName;
		this.documentProcessorFactoryConfigurationUrlIniParameterName = factoryConfigurationUrlIniParameter;
		documentProcessorFactoryConfigurationUrlIniParameterSectionName = factoryConfigurationUrlIniParameterSectionName;
	}


	/**
	 * True only when both the INI parameter name and its section name are non-null and non-empty;
	 * the factory class name and type play no part. For example, a set name with an empty section
	 * gives false. A value of only spaces counts as set, because nothing is trimmed.
	 */
	public boolean isConfigured() {
		return ( ( documentProcessorFactoryConfigurationUrlIniParameterName != null )
				&& ( ! documentProcessorFactoryConfigurationUrlIniParameterName.equals( "" ) ) )
			&& ( ( documentProcessorFactoryConfigurationUrlIniParameterSectionName != null )
				&& ( ! documentProcessorFactoryConfigurationUrlIniParameterSectionName.equals( "" ) ) );
	}


	public String getDocumentProcessorFactoryConfigurationUrlIniParameterSectionName() {
		return documentProcessorFactoryConfigurationUrlIniParameterSectionName;
	}


	public void setDocumentProcessorFactoryConfigurationUrlIniParameterSectionName(String documentProcessorFactoryConfigurationUrlIniParameterSectionName) {
		this.documentProcessorFactoryConfigurationUrlIniParameterSectionName = documentProcessorFactoryConfigurationUrlIniParameterSectionName;
	}


	public String getDocumentProcessorFactoryConfigurationUrlIniParameterName() {
		return documentProcessorFactoryConfigurationUrlIniParameterName;
	}

	public void setDocumentProcessorFactoryConfigurationUrlIniParameterName(String documentProcessorFactoryConfigurationUrlIniParameter) {
		documentProcessorFactoryConfigurationUrlIniParameterName = documentProcessorFactoryConfigurationUrlIniParameter;
	}

	public String getType() {
		return type;
	}

	public void setType(String documentType) {
		type = documentType;
	}

	public String getDocumentProcessorFactoryClassName() {
		return documentProcessorFactoryClassName;
	}

	public void setDocumentProcessorFactoryClassName(String factoryClassName) {
		documentProcessorFactoryClassName = factoryClassName;
	}

}
