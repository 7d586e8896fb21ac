package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The Property Section for the User Attributes.
 * Because the Attributes are displayed grouped by their parent attribute dictionaries,
 * we have to use a special property source with an additional tree column and the offset for grouping.
 */
public class AttributesPropertySection extends MUserAdvancedPropertySection {

    /**
     * depending on the Selected Object, determine the property source for the attributes view
     */
    @Override
    IPropertySource getKeyBasePropertySource(MUserObject userObj) {
        // With no handler there is nothing to request, and the section gets no property source.
        if (mOperationHandler != null) { // validate cached data
            mOperationHandler.requestKeyBasedProperty(userObj, UserProperty.ATTRIBUTES);

            // The request above is issued before the connection check. A disconnected handler
            // still receives it, but the section then gets null.
            if (mOperationHandler.isConnected())
                return new AttributesPropertySource(userObj, userObj.getUserProperties(), UserProperty.ATTRIBUTES,
                        true, true,
                        getMUserAttributeDicitionaryRootKey(), null);
        }

        return null;
    }

    /**
     * extract the id of an attribute dictionary root
     * needed to determine the offset for grouping the attributes by their dictionaries
     * @return the id
     */
    private Integer getMUserAttributeDicitionaryRootKey() {
        // Null when there is no handler or it is not connected.
        if (mOperationHandler != null && mOperationHandler.isConnected())
            return (Integer) mOperationHandler.getMUserHelper().getAttributeDicitionaryRoot().getKey();

        return null;
    }

}
