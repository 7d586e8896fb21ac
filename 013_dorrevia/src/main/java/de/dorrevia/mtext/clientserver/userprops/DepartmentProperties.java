/*
 * Describes the user properties of a department: just name and description, both visible, with the
 * name computed. A single static list backs both getters.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class DepartmentProperties extends UserProperties {

	private static List<UserProperty<?>> initAllUserProperties() {
		ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
		list.add(UserProperty.NAME);
		list.add(UserProperty.DESCRIPTION);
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
		// Any id other than NAME falls through to default and is not computed.
		switch (prop.getId()) {
		case NAME:
			return true;
		default:
			return false;
		}
	}


}
