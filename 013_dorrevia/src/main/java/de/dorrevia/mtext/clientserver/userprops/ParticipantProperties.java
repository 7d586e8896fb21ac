/*
 * Lists the user properties of a participant in a fixed order and derives a visible subset from
 * it, both built once in the static initializer and shared by every instance. GUID and SHORTNAME
 * are reported as computed.
 */
package de.dorrevia.mtext.clientserver.userprops;

import java.util.ArrayList;
import java.util.List;

public class ParticipantProperties extends UserProperties
{
    // <editor-fold defaultstate="collapsed" desc="static ...">
    public static final List<UserProperty<?>> AllUserProperties;
    public static final List<UserProperty<?>> VisibleUserProperties;
    
    private static List<UserProperty<?>> initAllUserProperties() {
        ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
        list.add(UserProperty.GUID);
        list.add(UserProperty.SHORTNAME);
        list.add(UserProperty.FIRSTNAME);
        list.add(UserProperty.NAME);
        list.add(UserProperty.LOCATION);
        list.add(UserProperty.ROOM);
        list.add(UserProperty.PHONE);
        list.add(UserProperty.COMPANY);
        list.add(UserProperty.DEPARTMENT);
        list.add(UserProperty.LOGINID);
        list.add(UserProperty.FAX);
        list.add(UserProperty.POSITION);
        list.add(UserProperty.POSITIONNO);
        list.add(UserProperty.LANGUAGE);
        list.add(UserProperty.REPORTSTO);
        list.add(UserProperty.PROXY_USERS);
        list.add(UserProperty.TITLE);
        list.add(UserProperty.VALID_FROM);
        list.add(UserProperty.VALID_TO);
        list.add(UserProperty.VALID_ALWAYS);
        list.add(UserProperty.ABSENT_FROM);
        list.add(UserProperty.ABSENT_TO);
        list.add(UserProperty.ABSENT_REASON);
        list.add(UserProperty.EMAIL);
        list.add(UserProperty.PASSWORD);
        list.add(UserProperty.ATTRIBUTES);
        list.add(UserProperty.ROLES);
        list.add(UserProperty.MTXDEFAULTFOLDER);
        return list;
    }
    
    /**
     * Copies the full list and drops five entries, so 28 properties become 23 visible ones in the
     * same order; each remove takes out the first equal element.
     */
    private static List<UserProperty<?>> initVisibleUserProperties() {
        List<UserProperty<?>> result = new ArrayList<UserProperty<?>>();
        result.addAll(AllUserProperties);
        result.remove(UserProperty.COMPANY);
        result.remove(UserProperty.DEPARTMENT);
        result.remove(UserProperty.ATTRIBUTES);
        result.remove(UserProperty.ROLES);
        result.remove(UserProperty.MTXDEFAULTFOLDER);
        return result;
    }
    
    // </editor-fold>
    static {
        // Must stay first: initVisibleUserProperties copies this list, and swapping the lines
        // would hand null to addAll.
        AllUserProperties       = initAllUserProperties();
        VisibleUserProperties   = initVisibleUserProperties();
    }
    /**
     * Both getters hand out the shared ArrayList itself, so a caller that modifies it changes it
     * for all instances.
     */
    public List<UserProperty<?>> getAllProperties() { return AllUserProperties; }
    public List<UserProperty<?>> getVisibleProperties() { return VisibleUserProperties; }

    /**
     * Only SHORTNAME and GUID return true; every other property, including NAME, returns false.
     */
    public boolean isComputed(UserProperty<?> prop) {
        switch(prop.getId()) {
            case SHORTNAME:
            case GUID: return true;
            default: return false;
        }
    }
}
