/*
 * Describes the property set of a role: a fixed list of seven properties, a visible subset that
 * hides the attribute and user collections, and a rule that only the name counts as computed.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class RoleProperties extends UserProperties {
    /**
     * Built once when the class loads and returned as-is by getAllProperties, so every caller gets
     * this same mutable list.
     */
    public static final List<UserProperty<?>> AllUserProperties
                                        = initAllUserProperties();

    private static List<UserProperty<?>> initAllUserProperties() {
        ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
        
        list.add(UserProperty.NAME);
        list.add(UserProperty.DESCRIPTION);
        list.add(UserProperty.VALID_FROM);
        list.add(UserProperty.VALID_TO);
        list.add(UserProperty.VALID_ALWAYS);
        list.add(UserProperty.ATTRIBUTES);
        list.add(UserProperty.USERS);
        
        return list;
    }

    @Override
    public List<UserProperty<?>> getAllProperties() {
        return AllUserProperties;
    }

    @Override
    public List<UserProperty<?>> getVisibleProperties() {
        // A fresh copy is made on each call, so removing ATTRIBUTES and USERS leaves the shared
        // list untouched; the other five keep their order.
        List<UserProperty<?>> result = new ArrayList<UserProperty<?>>();
        
        result.addAll(AllUserProperties);
        result.remove(UserProperty.ATTRIBUTES);
        result.remove(UserProperty.USERS);
        
        return result;
    }

    @Override
    public boolean isComputed(UserProperty<?> prop) {
        // NAME is the only computed case; any other id, even one not in this role's list, yields
        // false.
        switch (prop.getId()) {
        case NAME: return true;
        default: return false;
        }
    }

}
