/*
 * Describes the user properties of a dictionary: a fixed list of name and description that serves
 * as both the full and the visible set, with the name reported as computed.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class DicitionaryProperties extends UserProperties
{
    // <editor-fold defaultstate="collapsed" desc="static ...">
    public static final List<UserProperty<?>> AllUserProperties;
    private static List<UserProperty<?>> initAllUserProperties() {
        ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
        list.add(UserProperty.NAME);
        list.add(UserProperty.DESCRIPTION);
        return list;
    }
    
    public static final String ROOT_DICTIONARY_NAME = "Templates";
    // </editor-fold>
    static {
        AllUserProperties = initAllUserProperties();
    }
    public List<UserProperty<?>> getAllProperties() { return AllUserProperties; }
    public List<UserProperty<?>> getVisibleProperties() { return AllUserProperties; }

    /**
     * Only NAME counts as computed; DESCRIPTION and any other property return false.
     */
    public boolean isComputed(UserProperty<?> prop) {
        switch(prop.getId()) {
            case NAME: return true;
            default: return false;
        }
    }
}
