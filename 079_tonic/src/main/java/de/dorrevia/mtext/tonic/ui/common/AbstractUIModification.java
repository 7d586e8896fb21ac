/*
 * Property bag for UI modifications, keyed by UIElement.Property. The nested Builder writes name
 * and visibleIf into the instance under construction, and the getters read them back with casts.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Localizable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractUIModification
{
	static final UIElement.Property<String> NAME = new UIElement.Property<String>("name");
	static final UIElement.Property<String> VISIBLE_IF = new UIElement.Property<String>("visibleIf");
	static final UIElement.Property<Localizable> LOCALIZABLE_DESCRIPTION = new UIElement.Property<Localizable>("localizable_description");
	static final UIElement.Property<Localizable> LOCALIZABLE_TITLE = new UIElement.Property<Localizable>("localizable_title");
	/**
	 * A HashMap, so getProperties iterates in no fixed order, and putting the same property again
	 * overwrites the earlier value.
	 */
	private final Map<UIElement.Property<?>, Object> mProperties = new HashMap<>();
	
	public Iterator<UIElement.Property<?>> getProperties() { return mProperties.keySet().iterator();	}
	/**
	 * The cast is unchecked but holds as long as values enter only through put, which ties each
	 * value's type to its property.
	 */
	public <T> T get(UIElement.Property<T> prop) { return (T) mProperties.get(prop); }
	protected <T> void put(UIElement.Property<T> prop, T value) { mProperties.put(prop, value); }
	public String getVisibleIf() {return (String) mProperties.get(VISIBLE_IF);}
	public String getName() {return (String) mProperties.get(NAME);}
	
	/**
	 * The setters write into getBuiltInstance, so they affect only the instance this builder is
	 * building.
	 */
	public static abstract class Builder<C extends AbstractUIModification> extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<C>
	{
		public void setName(String name) {getBuiltInstance().put(NAME, name);}
		public void setVisibleIf(String visibleIf) {getBuiltInstance().put(VISIBLE_IF, visibleIf);}
	}
}
