/*
 * User dictionary whose only difference from its base class is reporting
 * ObjectType.ATTR_DICTIONARY; key, name, parent key and read-only flag pass unchanged to the base.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;

public class MAttrDictionaryImpl extends MUserDictionaryImpl {

    public MAttrDictionaryImpl(int key, String name, int parentKey, boolean readOnly) {
        super(key, name, parentKey, readOnly);
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.ATTR_DICTIONARY;
    }
}
