/*
 * Edits a list-valued HTML events property as a tree of child value objects. No method changes the
 * current HTMLEvents; each one builds a new list, wraps it with HTMLEvents.builder() and passes it
 * to applyValue with a path into the style tree. deleteChild and addChildValue rebuild the whole
 * list from the children or the current value, while changeValue swaps out one entry by position.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.ArrayList;
import java.util.List;

public class HTMLEventsPropertyObject extends ParentedPropertyObject<HTMLEvents>
		implements	ITypeListAbstractPropertyObject {

	public HTMLEventsPropertyObject( IStyleObject parent, Property<HTMLEvents, ?> property,
			HTMLEvents propertyValue ) {
		super( parent, property, propertyValue );
	}

	/**
	 * Delete the given child property (value) object.
	 */
	public void deleteChild( PropertyValueObject child ) {
		// Copies the value of every child except the given one, keeping their order; children [a,
		// b, c] with b deleted give [a, c].
		List<HTMLEvent> eventsList = new ArrayList<HTMLEvent>();
		for (Object childObject : mChildren) {
			PropertyValueObject childElement = (PropertyValueObject) childObject;
			// Compares by reference, so another child holding an equal event is kept.
			if( childElement != child )
				eventsList.add( (HTMLEvent) childElement.getValue() );
		}
		// The path ends at this property object itself, since the deleted child no longer has a
		// position to point to.
		List<Integer> pathToParent = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		HTMLEvents events = HTMLEvents.builder().setValues( eventsList ).build();
		applyValue( events, pathToParent );
	}

	public void changeValue( PropertyValueObject propertyValueObject, String childName, Object childValue,
			List<Integer> sourceObjectPath ) {
		HTMLEvents events = getValue();
		// Entry i of the old list is taken to belong to child i, so the children and the stored
		// events must have the same order and length.
		List<HTMLEvent> oldEvents = (ArrayList<HTMLEvent>) events.getValues();
		List<HTMLEvent> newEvents = new ArrayList<HTMLEvent>();
		List<PropertyValueObject> children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			PropertyValueObject childPropertyValueObject = children.get(i);
			// Uses equals here, unlike the reference check in deleteChild.
			if(childPropertyValueObject.equals(propertyValueObject))
				newEvents.add((HTMLEvent) childValue);
			else
				newEvents.add(oldEvents.get(i));
		}
		HTMLEvents newEventsProperty = HTMLEvents.builder().setValues( newEvents ).build();
		applyValue( newEventsProperty, sourceObjectPath );
	}

	public Object getChildDefaultValue(String childName) {
		// Events have no per-child default.
		return null;
	}

	/**
	 * Add a new child (event) to the property.
	 * This method will not modify the current style, it will create a new property and apply this
	 * property to the parent.
	 */
	public void addChildValue() {
		List<HTMLEvent> eventsList = new ArrayList<HTMLEvent>();
		HTMLEvents oldEvents = getValue();
		// With no current value the list starts empty, so the new property holds only the default
		// event.
		if( oldEvents != null )
			for( HTMLEvent event : oldEvents.getValues() )
				eventsList.add( event );
		eventsList.add( DefaultValueFactories.createDefaultValue(HTMLEvent.class, null) );

		List<Integer> pathToParent = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		// Points at the appended entry: with two existing events the size becomes 3 and index 2 is
		// added to the path.
		pathToParent.add( eventsList.size()-1 );	// add path to the new element
		HTMLEvents events = HTMLEvents.builder().setValues( eventsList ).build();
		applyValue( events, pathToParent );
	}

}
