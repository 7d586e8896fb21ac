/*
 * Named group of stack extensions that keeps a list of extensions and a separate list of
 * extension-or-reference entries. Both lists start empty, so a fresh pack returns null for neither
 * list unless a setter stores null.
 */
package de.dorrevia.moms.configuration.model;

import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReferenceBase;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPack extends Node {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * The setters replace these references rather than copying the lists, so later changes to a
	 * passed list show up here.
	 */
	private List<StackExtension> stackExtensions = new ArrayList<StackExtension>();
	private List<StackExtensionOrReferenceBase> stackExtensionOrReferences = new ArrayList<StackExtensionOrReferenceBase>();


	/**
	 * Shows only the extension list and leaves out the extension-or-reference list.
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " " + name + ": " + stackExtensions;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setStackExtensions(List<StackExtension> extensions) {
		stackExtensions = extensions;
	}


	public List<StackExtension> getStackExtensions() {
		return stackExtensions;
	}


	public List<StackExtensionOrReferenceBase> getStackExtensionOrReferences() {
		return stackExtensionOrReferences;
	}


	public void setStackExtensionOrReferences(List<StackExtensionOrReferenceBase> stackExtensionOrReferences) {
		this.stackExtensionOrReferences = stackExtensionOrReferences;
	}

}
