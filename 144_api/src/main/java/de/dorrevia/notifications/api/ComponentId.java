/*
 * Maps a fixed set of component kinds between an integer id and a name, in both directions. The
 * constructor is private, so each kind exists only as one shared instance, created in the static
 * constants at the end. Lookups by id or by name return those instances and fall back to UNKNOWN.
 * Since equals is not overridden, comparisons and hash-map keys work by identity, which holds
 * because no other instances can be made.
 */
package de.dorrevia.notifications.api;

public class ComponentId {
    private static final int ID_UNKNOWN = 0;
    /**
     * Ids 1 and 3 are not assigned, so getFromId maps them to UNKNOWN.
     */
    private static final int ID_SERVER = 2;
    private static final int ID_TEXT = 4;
    private static final int ID_USER = 5;
    private static final int ID_CLIENT = 6;
    private static final int ID_INSTALLER = 7;
    private static final int ID_LISTKEEPER = 8;
    private static final int ID_RESOURCESTORE = 9;
    private static final int ID_ACTIVATION_LISTENER = 10;
    private static final int ID_CONTENTHUB = 11;
    
    private static final String NAME_UNKNOWN = "UNKNOWN";
    private static final String NAME_SERVER = "SERVER";
    private static final String NAME_TEXT = "TEXT";
    private static final String NAME_USER = "USER";
    private static final String NAME_CLIENT = "CLIENT";
    /**
     * INSTALLER's name differs from its constant name, so toString on INSTALLER gives this string,
     * and getFromName matches only this string.
     */
    private static final String NAME_INSTALLER = "ACTIVATIONSERVER";
    private static final String NAME_LISTKEEPER = "LISTKEEPER";
    private static final String NAME_RESOURCESTORE = "RESOURCESTORE";
    private static final String NAME_ACTIVATION_LISTENER = "ACTIVATION_LISTENER";
    private static final String NAME_CONTENTHUB = "CONTENTHUB";
    
    
    private int mId;
    private String mName;
    

    private ComponentId(int id, String name) {
        mId = id;
        mName = name;
    }


    @Override
    public String toString() {
        return mName;
    }
    
    public int getId() {
        return mId;
    }
    
    /**
     * Any id outside the listed cases, such as 1 or 42, reaches default, which falls through to
     * the ID_UNKNOWN case and returns UNKNOWN.
     */
    public static ComponentId getFromId(int id) {
        switch (id) {
        case ID_SERVER: return SERVER;
        case ID_TEXT: return TEXT;
        case ID_USER: return USER;
        case ID_CLIENT: return CLIENT;
        case ID_INSTALLER: return INSTALLER;
        case ID_LISTKEEPER: return LISTKEEPER;
        case ID_RESOURCESTORE: return RESOURCESTORE;
        case ID_ACTIVATION_LISTENER: return ACTIVATION_LISTENER;
        case ID_CONTENTHUB: return CONTENTHUB;
        default:
        case ID_UNKNOWN: return UNKNOWN;
        }
    }

    /**
     * Matching is exact and case-sensitive, and equals is called on each constant. A null or
     * unlisted name, such as "server", therefore yields UNKNOWN rather than throwing.
     */
    public static ComponentId getFromName(String name) {
        if (NAME_SERVER.equals(name)) {
            return SERVER;
        }
        if (NAME_TEXT.equals(name)) {
            return TEXT;
        }
        if (NAME_USER.equals(name)) {
            return USER;
        }
        if (NAME_CLIENT.equals(name)) {
            return CLIENT;
        }
        if (NAME_INSTALLER.equals(name)) {
            return INSTALLER;
        }
        if (NAME_LISTKEEPER.equals(name)) {
            return LISTKEEPER;
        }
        if (NAME_RESOURCESTORE.equals(name)) {
            return RESOURCESTORE;
        }
        if (NAME_ACTIVATION_LISTENER.equals(name)) {
            return ACTIVATION_LISTENER;
        }
        if (NAME_CONTENTHUB.equals(name)) {
            return CONTENTHUB;
        }
        
        return UNKNOWN;
    }
    
    
    /**
     * These are read only when a lookup runs, after class initialisation, so declaring them below
     * the methods does not matter.
     */
    public static final ComponentId UNKNOWN = new ComponentId(ID_UNKNOWN, NAME_UNKNOWN);
    public static final ComponentId SERVER = new ComponentId(ID_SERVER, NAME_SERVER);
    public static final ComponentId TEXT = new ComponentId(ID_TEXT, NAME_TEXT);
    public static final ComponentId USER = new ComponentId(ID_USER, NAME_USER);
    public static final ComponentId CLIENT = new ComponentId(ID_CLIENT, NAME_CLIENT);
    public static final ComponentId INSTALLER = new ComponentId(ID_INSTALLER, NAME_INSTALLER);
    public static final ComponentId LISTKEEPER = new ComponentId(ID_LISTKEEPER, NAME_LISTKEEPER);
    public static final ComponentId RESOURCESTORE = new ComponentId(ID_RESOURCESTORE, NAME_RESOURCESTORE);
    public static final ComponentId CONTENTHUB = new ComponentId(ID_CONTENTHUB, NAME_CONTENTHUB);
    public static final ComponentId ACTIVATION_LISTENER = new ComponentId(ID_ACTIVATION_LISTENER, NAME_ACTIVATION_LISTENER);
}
