/*
 * Describes an attribute definition as a user object keyed by an integer. It keeps the
 * compression, attribute type, owning dictionary key, encryption, name and read-only flag in
 * AttributeDefProperties. The constructor reaches the map through getUserProperties, which creates
 * it lazily on first call. The three is...Attribute methods classify the definition by ranges of
 * its numeric attribute type.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.AttributeDefProperties;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;

/**
 * MUserAttributeDefinitionImpl provides the implementation of
 * MUserAttributeDefinition to access properties of an Attribute Definition.
 */
public class MUserAttributeDefinitionImpl extends MUserObjectImpl implements MUserAttributeDefinition {

    public MUserAttributeDefinitionImpl(int key, boolean active, int attributeType, boolean compressed,
        Integer dictionaryKey, boolean encrypted, String name, boolean readOnly) {
        super(Integer.valueOf(key), active);
        // Goes through getUserProperties rather than the field because the field is still null at
        // this point; this first call creates the AttributeDefProperties instance.
        getUserProperties().setProperty(null, UserProperty.COMPRESSED, Boolean.valueOf(compressed));
        getUserProperties().setProperty(null, UserProperty.ATTRIBUTETYPE, Integer.valueOf(attributeType));
        getUserProperties().setProperty(null, UserProperty.PARENTKEY, dictionaryKey);
        getUserProperties().setProperty(null, UserProperty.ENCRYPTED, Boolean.valueOf(encrypted));
        getUserProperties().setProperty(null, UserProperty.NAME, name);
        getUserProperties().setProperty(null, UserProperty.READONLY, Boolean.valueOf(readOnly));
    }

    @Override
    public String toString() {
        return "MUserAttributeDefinition(" + mKey + ") : " + this.getDictionaryKey() + ": " + this.getAttributeType()
            + ": " + this.getCompressed() + ": " + this.getEncrypted() + " : " + this.getName();
    }

    // ///////////////////////////////////////////////////////////
    // Interface Implementation
    // ///////////////////////////////////////////////////////////

    @Override
    public int getAttributeType() {
        // Falls back to type 0 when none is stored, which lies outside every range tested below,
        // so all three classification methods then return false.
        return mUserProperties.getProperty(UserProperty.ATTRIBUTETYPE, Integer.valueOf(0)).intValue();
    }

    @Override
    public boolean getCompressed() {
        return mUserProperties.getProperty(UserProperty.COMPRESSED, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public int getDictionaryKey() {
        return mUserProperties.getProperty(UserProperty.PARENTKEY, Integer.valueOf(-1)).intValue();
    }

    @Override
    public boolean getEncrypted() {
        return mUserProperties.getProperty(UserProperty.ENCRYPTED, Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public String getName() {
        return mUserProperties.getProperty(UserProperty.NAME, "");
    }

    @Override
    public UserProperties getUserProperties() {
        if (mUserProperties == null) {
            mUserProperties = new AttributeDefProperties();
        }
        return mUserProperties;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.ATTRIBUTE_DEF;
    }

    @Override
    public boolean isSimpleAttribute() {
        // && binds tighter than ||, so the test is (1 <= type <= 5) or type == 19; for example
        // types 3 and 19 are simple, type 6 is not.
        if (this.getAttributeType() >= 1 && this.getAttributeType() <= 5 || this.getAttributeType() == 19)
            return true;
        else
            return false;
    }

    @Override
    public boolean isListAttribute() {
        // List types are the closed range 14 to 18; type 19 is counted as simple, not as a list.
        if (this.getAttributeType() >= 14 && this.getAttributeType() <= 18)
            return true;
        else
            return false;
    }

    @Override
    public boolean isRangeAttribute() {
        // Range types are 10 to 13 inclusive; types 6 to 9 match none of the three checks.
        if (this.getAttributeType() >= 10 && this.getAttributeType() <= 13)
            return true;
        else
            return false;
    }
}
