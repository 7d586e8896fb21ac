/*
 * Describes the user properties of an attribute definition: eight properties, all of them visible,
 * with only the name computed. The list is built once by the static initializer, and the same
 * instance is returned by both getters, so every caller shares it.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class AttributeDefProperties extends UserProperties {

	public static final String ROOT_ATTRIBUTE_FOLDER_NAME = "Attribute";

	private static List<UserProperty<?>> initAllUserProperties() {
		ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
		list.add(UserProperty.NAME);
		list.add(UserProperty.DESCRIPTION);
		list.add(UserProperty.VALID_FROM);
		list.add(UserProperty.VALID_TO);
		list.add(UserProperty.VALID_ALWAYS);
		list.add(UserProperty.ATTRIBUTETYPE);
		list.add(UserProperty.COMPRESSED);
		list.add(UserProperty.ENCRYPTED);
		return list;
	}

	public static final List<UserProperty<?>> AllUserProperties = initAllUserProperties();
	
	@Override
	public List<UserProperty<?>> getAllProperties() {
		return AllUserProperties;
	}

	@Override
	public List<UserProperty<?>> getVisibleProperties() {
		return AllUserProperties;
	}

	@Override
	public boolean isComputed(UserProperty<?> prop) {
		// Only the NAME id counts as computed; description, validity, type, compression and
		// encryption all return false.
		switch (prop.getId()) {
		case NAME:
			return true;
		default:
			return false;
		}
	}

}
