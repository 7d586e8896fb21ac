/*
 * Edits an Indents property whose four sides, Top, Right, Left and Bottom, appear as named child
 * value objects. Each edit reads the current Indents and copies the untouched sides. It puts a
 * new, default or null value into the named side, builds a new Indents and passes it to applyValue
 * with a tree path. createMenuItems adds one push item per name in mPropertyNames, disabled while
 * that side is set. Choosing an item calls addChildValue, which uses getChildIndexByName to find
 * where the new child is placed among the existing ones.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.PropertyValuesNames;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class IndentsPropertyObject extends ParentedPropertyObject<Indents>
		implements	ISingleTemplateTypeListAbstractPropertyObject {

	/**
	 * Side names in the order children are expected to appear; getChildIndexByName ranks children
	 * by their position here, and createMenuItems lists items in this order.
	 */
	private List<String> mPropertyNames;

	public IndentsPropertyObject( IStyleObject parent, Property<Indents, ?> property, Indents propertyValue ) {
		super( parent, property, propertyValue );

		mPropertyNames = PropertyValuesNames.getIndentsPropertiesListNames();
	}

	public void changeValue( PropertyValueObject propertyValueObject, String childName, Object childValue,
			List<Integer> sourceObjectPath ) {
		// A name that is none of the four sides falls through to copying all current sides, so the
		// applied value equals the current one.
		UnitValue top = null, right = null, left = null, bottom = null;
		Indents indents = getValue();
		if( childName.equals("Top")) {
			top = ( UnitValue )childValue;
			right = indents.getRight();
			left = indents.getLeft();
			bottom = indents.getBottom();
		} else if( childName.equals("Right")) {
			right = ( UnitValue )childValue;
			top = indents.getTop();
			left = indents.getLeft();
			bottom = indents.getBottom();
		} else if( childName.equals("Left")) {
			left = ( UnitValue )childValue;
			top = indents.getTop();
			right = indents.getRight();
			bottom = indents.getBottom();
		} else if( childName.equals("Bottom")) {
			bottom = ( UnitValue )childValue;
			top = indents.getTop();
			right = indents.getRight();
			left = indents.getLeft();
		} else {
			top = indents.getTop();
			right = indents.getRight();
			left = indents.getLeft();
			bottom = indents.getBottom();
		}
		// The constructor takes left, top, right, bottom, which is not the order the branches
		// above assign them in.
		Indents newIndents = new Indents( left, top, right, bottom );
		applyValue( newIndents, sourceObjectPath );
	}

	public void addChildValue( String propertyValueName ) {
		// The default comes from the same side of the property's default Indents and may be null.
		UnitValue defaultValue = ( UnitValue )getChildDefaultValue( propertyValueName );
		UnitValue top = null, right = null, left = null, bottom = null;
		// The getters below are called without a null check, so a current Indents value is
		// required here.
		Indents indents = getValue();
		if( propertyValueName.equals("Top")) {
			top 	= defaultValue;
			right 	= indents.getRight();
			left 	= indents.getLeft();
			bottom 	= indents.getBottom();
		} else if( propertyValueName.equals("Right")) {
			right 	= defaultValue;
			top 	= indents.getTop();
			left 	= indents.getLeft();
			bottom 	= indents.getBottom();
		} else if( propertyValueName.equals("Left")) {
			left = defaultValue;
			top = indents.getTop();
			right = indents.getRight();
			bottom = indents.getBottom();
		} else if( propertyValueName.equals("Bottom")) {
			bottom 	= defaultValue;
			top 	= indents.getTop();
			right 	= indents.getRight();
			left  	= indents.getLeft();
		} else {
			top 	= indents.getTop();
			right 	= indents.getRight();
			left  	= indents.getLeft();
			bottom 	= indents.getBottom();
		}
		List<Integer> pathToParent = StyleTreeModelUtils.createPathToParentPropertyObject( this );
		// Example, if the names were ordered Top, Right, Left, Bottom and the children were Top
		// and Bottom: adding Left gives index 1, placing the new child between them.
		int index = getChildIndexByName( propertyValueName );
		pathToParent.add( index );	// add path to the new element
		Indents indent = new Indents( left, top, right, bottom );
		applyValue(indent, pathToParent );
	}




	/**
	 * Builds one item per side name, in list order.
	 */
	public void createMenuItems( Menu parentMenu ) {
		for( String propertyValueName : mPropertyNames )
			addMenuItem( parentMenu, propertyValueName );
	}

	private void addMenuItem( Menu parentMenu, String properyValueName ) {
		MenuItem menuItem = new MenuItem( parentMenu, SWT.PUSH );
		// The label comes from the message key "StyleView.<name>Property".
		menuItem.setText( Messages.getString( "StyleView." + properyValueName + "Property" ) );
		// The side name is stored on the widget and read back from it in the listener.
		menuItem.setData( properyValueName );
		menuItem.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent selectionEvent ) {
				MenuItem selectedMenuItem = ( MenuItem )selectionEvent.widget;
				Object data = selectedMenuItem.getData();
				// The instanceof check alone already rules out null.
				if( data != null && data instanceof String )
					addChildValue( ( String )data );
			}
		} );
		// An item is disabled while its side is set, so adding only ever fills an empty side.
		menuItem.setEnabled( !( isChildPropertyValueSet( properyValueName ) ) );
	}

	/**
	 * Names that are not one of the four sides count as unset; getValue() must be non-null for a
	 * known name.
	 */
	private boolean isChildPropertyValueSet( String propertyValueName ) {
		if( "Top".equals( propertyValueName ) )
			return getValue().getTop() != null ? true : false;
		else if( "Right".equals( propertyValueName ) )
			return getValue().getRight() != null ? true : false;
		else if( "Left".equals( propertyValueName ) )
			return getValue().getLeft() != null ? true : false;
		else if( "Bottom".equals( propertyValueName ) )
			return getValue().getBottom() != null ? true : false;
		return false;
	}

	/**
	 * Returns the position of the first child whose name ranks after the given name in
	 * mPropertyNames, otherwise the child count, so the new child is appended.
	 */
	public int getChildIndexByName( String propertyValueName ) {
		int index = 0;
		// A name not in the list ranks as -1, so the first child with a known name ends the search
		// at index 0.
		int expectedIndex = mPropertyNames.indexOf( propertyValueName );
		for( int i = 0; i < this.getChildren().size(); i++ ) {
			index = i;
			PropertyValueObject property = this.getChildren().get( i );
			int expectedChildIndex = mPropertyNames.indexOf( property.getName() );
			if( expectedChildIndex > expectedIndex )
				return index;
		}
		// Reached when no child ranks later, including when there are no children.
		return this.getChildren().size();
	}

	/**
	 * The named side is left null and the other three are copied; with no current value every side
	 * is null.
	 */
	public void deleteChild( PropertyValueObject child ) {
		UnitValue top = null, right = null, left = null, bottom = null;
		Indents indents = getValue();
		String propertyName = child.getName();
		if( propertyName.equals("Top")) {
			right = indents != null ? indents.getRight() : null;
			left = indents != null ? indents.getLeft() : null;
			bottom = indents != null ? indents.getBottom() : null;
		} else if( propertyName.equals("Right")) {
			top = indents != null ? indents.getTop() : null;
			left = indents != null ? indents.getLeft() : null;
			bottom = indents != null ? indents.getBottom() : null;
		} else if( propertyName.equals("Left")) {
			top = indents != null ? indents.getTop() : null;
			right = indents != null ? indents.getRight() : null;
			bottom = indents != null ? indents.getBottom() : null;
		} else if( propertyName.equals("Bottom")) {
			top = indents != null ? indents.getTop() : null;
			right = indents != null ? indents.getRight() : null;
			left = indents != null ? indents.getLeft() : null;
		} else {
			top = indents != null ? indents.getTop() : null;
			right = indents != null ? indents.getRight() : null;
			left = indents != null ? indents.getLeft() : null;
			bottom = indents != null ? indents.getBottom() : null;
		}
		// The path ends at this property object, with no child index appended.
		List<Integer> pathToParent = StyleTreeModelUtils.createPathToParentPropertyObject( this );
		Indents newIndent = new Indents( left, top, right, bottom );
		applyValue( newIndent, pathToParent );
	}


	public Object getChildDefaultValue(String childName) {
		// Reads the named side from the property's default Indents, which must be non-null.
		Indents defaultIndents = getDefaultValue();
		if( childName.equals( "Top" ) )
			return defaultIndents.getTop();
		else if( childName.equals( "Right" ) )
			return defaultIndents.getRight();
		else if( childName.equals( "Left" ) )
			return defaultIndents.getLeft();
		else if( childName.equals( "Bottom" ) )
			return defaultIndents.getBottom();
		// Names that are not one of the four sides have no default.
		return null;
	}

}
