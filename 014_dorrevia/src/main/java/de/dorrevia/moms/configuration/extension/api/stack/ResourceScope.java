/*
 * Describes where a resource or parameter lives as a scope kind plus an optional group name. The
 * get factories return the shared static DOCUMENT and COLLECTION objects for those kinds and build
 * a new object for any other kind. Equality and hashing use both fields, so separately built
 * scopes with the same kind and group are interchangeable as map keys.
 */
package de.dorrevia.moms.configuration.extension.api.stack;

import java.io.Serializable;
import java.util.Objects;

/**
 * The class describes the scope of a resouce or a MoMS parameter.
 */
public class ResourceScope implements Comparable<ResourceScope>, Serializable {
 
	public enum ScopeName {
		DOCUMENT,
		GROUP,
		COLLECTION,
		DEFAULT_FOR_EVENT
	}
	
	public static ResourceScope DOCUMENT = new ResourceScope(ScopeName.DOCUMENT);
	public static ResourceScope COLLECTION = new ResourceScope(ScopeName.COLLECTION);
	
	private ScopeName scopeName;
	private String groupName;
	
	/**
	 * Only DOCUMENT and COLLECTION are accepted here; GROUP and DEFAULT_FOR_EVENT throw
	 * IllegalArgumentException.
	 */
	public static ResourceScope get(ScopeName scopeName) {
		switch(scopeName) {
		case COLLECTION: return COLLECTION;
		case DOCUMENT: return DOCUMENT;
		default:
			throw new IllegalArgumentException("ScopeName " + scopeName + " not supported.");
		}
	}
	
	/**
	 * @param scopeName
	 * @param groupName, only if the scopeName is not COLLECTION or DOCUMENT
	 */
	public static ResourceScope get(ScopeName scopeName, String groupName) {
		switch(scopeName) {
		case COLLECTION: return COLLECTION;
		case DOCUMENT: return DOCUMENT;
		default:
			// The group name is ignored for DOCUMENT and COLLECTION. Calling get(GROUP, "A") twice
			// gives two distinct objects that are still equal.
			return new ResourceScope(scopeName, groupName);
		}
	}
	

	private ResourceScope(ScopeName scopeName) {
		this(scopeName, null);
	}
	
	private ResourceScope(ScopeName scopeName, String groupName) {
		// Only GROUP demands a non-blank name; DEFAULT_FOR_EVENT may carry a null group.
		if(scopeName == ScopeName.GROUP && (groupName == null || groupName.isBlank()))
			throw new IllegalArgumentException("If parameter scopeName is " + ScopeName.GROUP + " parameter groupName must be passed also.");
		this.scopeName = scopeName;
		this.groupName = groupName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, scopeName);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		ResourceScope other = (ResourceScope) obj;
		return Objects.equals(groupName, other.groupName) && scopeName == other.scopeName;
	}
	
	@Override
	public String toString() {
		return scopeName + (scopeName == ScopeName.GROUP ? " " + groupName : "");
	}

	public ScopeName getScopeName() {
		return scopeName;
	}

	public String getGroupName() {
		return groupName;
	}

	@Override
	public int compareTo(ResourceScope o) {
		if(this.equals(o))
			return 0;
		// Two GROUP scopes are ordered by name, for example "A" before "B". Otherwise the enum
		// declaration order applies, so DOCUMENT sorts before any GROUP.
		if(scopeName == ScopeName.GROUP && o.scopeName == ScopeName.GROUP)
			return this.groupName.compareTo(o.groupName);
		return scopeName.compareTo(o.scopeName);
	}
}
