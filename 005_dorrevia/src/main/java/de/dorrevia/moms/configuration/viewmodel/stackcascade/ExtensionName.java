/*
 * Names an extension by an optional display name and its simple class name. An empty display name
 * is treated as absent, and toString falls back to the class name alone.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import java.io.Serializable;
import java.util.Optional;

/**
 * Name of an extension
 */
public class ExtensionName implements Serializable {
	static final long serialVersionUID = 1L;
	private String name;
	private String simpleClassName;

	public ExtensionName(String name, String simpleClassName) {
		// For example, ("Foo", "FooExt") prints "Foo (FooExt)", while ("", "FooExt") prints
		// "FooExt".
		this.name = name!=null && !name.isEmpty() ? name : null;
		this.simpleClassName = simpleClassName;
	}

	@Override
	public String toString() {
		if (name != null) {
			return name+" ("+simpleClassName+")";
		}
		return simpleClassName;
	}

	public Optional<String> getName() {
		return Optional.ofNullable(name);
	}

	public String getSimpleClassName() {
		return simpleClassName;
	}
}
