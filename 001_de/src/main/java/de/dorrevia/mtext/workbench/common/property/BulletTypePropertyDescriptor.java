/*
 * Converts between bullet types and indices into an eight-entry combo of localized bullet names,
 * where index 0 means no bullet and is stored as null.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class BulletTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements
		IPropertyValueConverter {

	/**
	 * Creates an IPropertyDescriptor for the given property.
	 */
	public BulletTypePropertyDescriptor(Object id, String displayName) {
		super(id, displayName, new String[] {
				Messages.getString("BulletTypePropertyDescriptor.BULLET_NONE"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_BULLET"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_LETTER"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_NUMBER"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_ROMAN"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_ROMAN_LOW"),
				Messages.getString("BulletTypePropertyDescriptor.BULLET_MULTILEVEL"),
				Messages.getString("BulletTypePropertyDescriptor.Graphics") });
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// The value must be an Integer; indices 1 to 7 give a bullet type in label order, while 0
		// and any out-of-range index give null.
		switch (((Integer) value).intValue()) {
			case 0:
				return null;
			case 1:
				return BulletType.BULLET;
			case 2:
				return BulletType.LETTER;
			case 3:
				return BulletType.NUMBER;
			case 4:
				return BulletType.ROMAN;
			case 5:
				return BulletType.ROMAN_LOWCASE;
			case 6:
				return BulletType.MULTILEVEL;
			case 7:
				return BulletType.GRAPHICS;
		}
		return null;
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		// A null property shows as index 0.
		if (value == null)
			return Integer.valueOf(0);
		BulletType bullet = (BulletType) value;
		// Each ident maps to the same index except 2 and 3, which are swapped: ident 2 yields
		// index 3 and ident 3 yields index 2. Idents outside 0 to 7 fall back to index 0.
		switch (bullet.getIdent()) {
			case 0:
				return Integer.valueOf(0);
			case 1:
				return Integer.valueOf(1);
			case 2:
				return Integer.valueOf(3);
			case 3:
				return Integer.valueOf(2);
			case 4:
				return Integer.valueOf(4);
			case 5:
				return Integer.valueOf(5);
			case 6:
				return Integer.valueOf(6);
			case 7:
				return Integer.valueOf(7);
		}
		return Integer.valueOf(0);
	}
}
