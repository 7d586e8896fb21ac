/*
 * Rebuilds a SymbolDefinition whenever its child changes. "Symbol" is the only child name it
 * recognizes. The new bullet symbol comes from the change when the name matches and from the
 * current definition otherwise. The new definition then goes to applyValue together with the
 * source path.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;

import java.util.List;

/**
 * Value object for the level symbol definition.
 * 
 * 
 */
public class LevelSymbolDefinitionValueObject extends ParentedPropertyValueObject<SymbolDefinition> {

	public LevelSymbolDefinitionValueObject(PropertyValueObjectParent parent, SymbolDefinition value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		SymbolDefinition objectValue = getValue();

		// For any other name, the new definition carries the current bullet symbol.
		BulletSymbol symbol = name.equals("Symbol") ? (BulletSymbol) value : objectValue.getBulletSymbol();

		SymbolDefinition newSymbolDefinition = new SymbolDefinition(symbol);

		applyValue(newSymbolDefinition, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		SymbolDefinition defaultSymbolDefinition = getDefaultValue();

		if (name.equals("Symbol")) {
			return defaultSymbolDefinition.getBulletSymbol();
		}
		// Names other than "Symbol" have no default and get null.
		return null;
	}
}
