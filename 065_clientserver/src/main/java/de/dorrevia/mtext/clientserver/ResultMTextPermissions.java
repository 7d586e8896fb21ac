/*
 * Packs one boolean per UserPermission into an int bitmask, with a second mask recording which
 * bits hold a value. A permission's bit is 1 shifted left by its ordinal. Both masks are streamed
 * as two ints, flags first.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.UserPermission;

public class ResultMTextPermissions implements StreamParserReadWrite {

    private int mFlags;
    private int mValuesSet;

    /**
     * Every permission is set to its default, which also marks each one in mValuesSet. So after
     * construction isExplicitlySet returns true for all of them, until readFromStreamParser
     * replaces both masks.
     */
    public ResultMTextPermissions() {
        // Attributes without explicit user values must have the value from UserPermission#getDefaultValue()
        for(UserPermission permission : UserPermission.values()) {
            set(getBitMask(permission), permission.getDefaultValue());
        }
    }

    public static int getBitMask(UserPermission permission) {
        return 1 << permission.ordinal();
    }

    private void set(int mask, boolean value) {
        // Example: with flags 0b101 and mask 0b010, true gives 0b111 and false leaves 0b101.
        // Either way the mask bit is added to mValuesSet.
        mFlags = value ? (mFlags | mask) : (mFlags & ~mask);
        mValuesSet |= mask;
    }

    private boolean get(int mask) {
        return (mFlags & mask) != 0;
    }

    public boolean getValueSet(int mask) {
        return (mValuesSet & mask) != 0;
    }

    public int getFlags() {
        return mFlags;
    }
    public int getValuesSet() {
        return mValuesSet;
    }

    public boolean isGranted(UserPermission permission) {
        return get(getBitMask(permission));
    }

    public boolean isExplicitlySet(UserPermission permission) {
        return getValueSet(getBitMask(permission));
    }

    public void setValue(UserPermission permission, boolean value) {
        set(getBitMask(permission), value);
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException  {
        mFlags = parser.readIntData();
        mValuesSet = parser.readIntData();
    }
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeIntData(mFlags);
        parser.writeIntData(mValuesSet);
    }

}
