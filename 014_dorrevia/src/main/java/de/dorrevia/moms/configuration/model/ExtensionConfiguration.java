/*
 * Abstract base for an extension's settings: an optional display name, an implementation class
 * name, a validator class name and an untyped configuration object. getName falls back to the
 * simple class name when no name is set. copyTo lets subclasses fill a clone field by field after
 * the parent's fields.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

public abstract class ExtensionConfiguration extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;

	private String className;
	private String validatorClassName;

	private Object extensionConfiguration;


	/**
	 * Copies the parent's state first, then this level's fields. The configuration object is
	 * shared by reference, not duplicated.
	 */
	protected void copyTo( ExtensionConfiguration clone ) {
		super.copyTo( clone );

		clone.name = name;

		clone.className = className;
		clone.validatorClassName = validatorClassName;

		clone.extensionConfiguration = extensionConfiguration;
	}


	public Object getExtensionConfiguration() {
		return extensionConfiguration;
	}


	public void setExtensionConfiguration(Object extensionConfiguration) {
		this.extensionConfiguration = extensionConfiguration;
	}


	public String getClassName() {
		return className;
	}


	public void setClassName(String className) {
		this.className = className;
	}


	public String getValidatorClassName() {
		return validatorClassName;
	}


	public void setValidatorClassName(String validatorClassName) {
		this.validatorClassName = validatorClassName;
	}


	/**
	 * A null or empty name yields the simple class name, so com.x.Foo gives Foo.
	 */
	public String getName()  {
		if ( name == null || name.equals( "" ) ) {
			return getExtensionSimpleClassName( className );
		}

		return name;
	}


	/**
	 * Returns the raw stored name without the fallback, so callers can tell when no name was set.
	 */
	public String _getName()  {
		return name;
	}


	public void setName(String name)  {
		this.name = name;
	}


	/**
	 * Null gives a placeholder text. No dot or a trailing dot returns the input unchanged, so Foo.
	 * stays Foo. Otherwise the part after the last dot is returned.
	 */
	public static String getExtensionSimpleClassName( String className ) {
		if ( className == null ) {
			return "(name not available)" ;
		}

		int i = className.lastIndexOf( '.' );
		if ( i == -1 || i == className.length() - 1 )
			return className;

		return className.substring( i + 1 );
	}


	public String getSimpleClassName() {
		return getExtensionSimpleClassName( className );
	}

}
