/*
 * Keeps, for each event type, lists of names that a splitter extension declares: requested and
 * stored user-data keys, persistent, requested and transient resource names, and parameters to
 * update. Subclasses register names through the protected add methods, and the public interface
 * getters hand them out. All six maps follow one pattern. The list for an event type is created on
 * its first add and is then appended to in call order.
 */
package de.dorrevia.moms.configuration.extension.api;

import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSplitterExtensionConfigurationValidator extends AbstractExtensionConfigurationValidator implements SplitterExtensionConfigurationValidator {

	/**
	 * Keyed by event type; the int argument is boxed to Integer for lookup. Duplicate names are
	 * kept, since adds only append.
	 */
	private Map<Integer, List<String>> keyNamesOfRequestedUserData = new HashMap<>();
	
	protected void addKeyNameOfRequestedUserData( String keyName, int eventType ) {
		List<String> parameterNames = this.keyNamesOfRequestedUserData.get( eventType );
		if( parameterNames == null ) {
			// The assignment inside put makes the same new list both the stored value and the one
			// appended to below.
			this.keyNamesOfRequestedUserData.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( keyName );
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData( int eventType ) {
		// Returns null, not an empty list, for an event type with no added names. Otherwise it
		// returns the stored list itself, so changes made through it show up in later calls.
		return this.keyNamesOfRequestedUserData.get( eventType );
	}
	
	private Map<Integer, List<String>> keyNamesOfStoredUserData = new HashMap<>();
	
	protected void addKeyNameOfStoredUserData( String keyName, int eventType ) {
		List<String> parameterNames = this.keyNamesOfStoredUserData.get( eventType );
		if( parameterNames == null ) {
			this.keyNamesOfStoredUserData.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( keyName );
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData( int eventType ) {
		return this.keyNamesOfStoredUserData.get( eventType );
	}

	private Map<Integer, List<String>> namesOfPersistentStoredResources = new HashMap<>();

	/**
	 * Same create-then-append pattern, here for names of persistent stored resources.
	 */
	protected void addNameOfPersistentStoredResources( String resourceName, int eventType ) {
		List<String> parameterNames = this.namesOfPersistentStoredResources.get( eventType );
		if( parameterNames == null ) {
			this.namesOfPersistentStoredResources.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( resourceName );
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources( int eventType ) {
		return this.namesOfPersistentStoredResources.get( eventType );
	}

	private Map<Integer, List<String>> namesOfRequestedResources = new HashMap<>();

	protected void addNameOfRequestedResources( String resourceName, int eventType ) {
		List<String> parameterNames = this.namesOfRequestedResources.get( eventType );
		if( parameterNames == null ) {
			this.namesOfRequestedResources.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( resourceName );
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources( int eventType ) {
		return this.namesOfRequestedResources.get( eventType );
	}

	private Map<Integer, List<String>> namesOfTransientPutResources = new HashMap<>();

	protected void addNameOfTransientPutResources( String resourceName, int eventType ) {
		List<String> parameterNames = this.namesOfTransientPutResources.get( eventType );
		if( parameterNames == null ) {
			this.namesOfTransientPutResources.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( resourceName );
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources( int eventType ) {
		return this.namesOfTransientPutResources.get( eventType );
	}

	/**
	 * Names of parameters to update, collected per event type like the other maps.
	 */
	private Map<Integer, List<String>> momsParameterToUpdate = new HashMap<>();

	protected void addMomsParameterToUpdate( String parameterName, int eventType ) {
		List<String> parameterNames = this.momsParameterToUpdate.get( eventType );
		if( parameterNames == null ) {
			this.momsParameterToUpdate.put( eventType, parameterNames = new ArrayList<String>() );
		}
		parameterNames.add( parameterName );
	}

	@Override
	public List<String> getMomsParametersToUpdate( int eventType ) {
		// Integer.valueOf gives the same key as the autoboxing used by the other getters.
		return this.momsParameterToUpdate.get(Integer.valueOf( eventType ) );
	}
}
