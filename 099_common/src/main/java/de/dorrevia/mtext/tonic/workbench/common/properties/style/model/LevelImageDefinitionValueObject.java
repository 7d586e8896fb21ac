/*
 * Child value holding an ImageDefinition whose only editable part is its URI. Edits build a new
 * ImageDefinition and pass it to applyValue.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;

import java.util.List;

public class LevelImageDefinitionValueObject extends ParentedPropertyValueObject<ImageDefinition> {

	public LevelImageDefinitionValueObject( PropertyValueObjectParent parent,
			ImageDefinition value, String name ) {
		super( parent, value, name );
	}

	public void changeValue( PropertyValueObject child, String childName, Object value,
			List<Integer> sourceObjectPath ) {
		ImageDefinition imageDefinition = getValue();
		// Only a child named "Uri" takes the new value; any other name keeps the current URI,
		// which needs a non-null current value.
		String uri = childName.equals("Uri") ? (String) value : imageDefinition.getUri();
		ImageDefinition newImageDefinitionProperty = new ImageDefinition( uri );
		applyValue( newImageDefinitionProperty, sourceObjectPath );
	}

	public Object getChildDefaultValue( String childName ) {
		ImageDefinition defaultImageDefinition = getDefaultValue();
		// Requires a non-null default ImageDefinition; names other than "Uri" have no default.
		if( childName.equals( "Uri" ) )
			return defaultImageDefinition.getUri();
		return null;
	}

}
