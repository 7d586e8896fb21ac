/*
 * Fills a TestUserInformation from a server's user administration. It looks up the operation
 * handler registered for the given server descriptor, finds the user by GUID, and copies each user
 * property into the target through its setters. The manager's login id, role full names and
 * attribute full names are resolved through the handler's user helper. Roles and attributes are
 * rebuilt from scratch on each call, while scalar fields are overwritten.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TestUserInformationReader {

	public static boolean loadUserInfo(IServerDescriptor activeServerDescriptor, String guid, TestUserInformation testUserInformation) {

		// A missing handler skips the whole load and still returns true, leaving the target
		// unchanged.
		MUserOperationHandler mUserOperationHandler = (MUserOperationHandler) ControlCenterPlugin.getDefault().getMUserOperations()
				.getUserOperationHandlerMap().get(activeServerDescriptor);
		if (mUserOperationHandler != null) {
			MTextUser localUser = mUserOperationHandler.getMUserHelper().getUserByGUID(guid);

			if (localUser != null) {

				// All properties are fetched once and passed to every getPropertyValue call below;
				// each cast must match the property's value type or a ClassCastException is
				// thrown.
				List<UserProperty<?>> properties = localUser.getUserProperties().getAllProperties();

				testUserInformation.setAbsentFrom((Date) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ABSENT_FROM, properties));
				testUserInformation.setAbsentTo((Date) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ABSENT_TO, properties));
				testUserInformation.setAbsentReason((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ABSENT_REASON, properties));

				testUserInformation.setValidFrom((Date) mUserOperationHandler.getPropertyValue(localUser, UserProperty.VALID_FROM, properties));
				testUserInformation.setValidTo((Date) mUserOperationHandler.getPropertyValue(localUser, UserProperty.VALID_TO, properties));
				Boolean mIsValidAlways = (Boolean) mUserOperationHandler.getPropertyValue(localUser, UserProperty.VALID_ALWAYS, properties);
				// A missing valid-always value is stored as false.
				testUserInformation.setValidAlways(mIsValidAlways == null ? false : mIsValidAlways.booleanValue());
				testUserInformation.setEmail((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.EMAIL, properties));
				testUserInformation.setFax((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.FAX, properties));
				testUserInformation.setFirstName((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.FIRSTNAME, properties));
				testUserInformation.setGuid((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.GUID, properties));
				// The language arrives as an integer id and is converted to a short name before
				// setLanguage normalizes it.
				testUserInformation
						.setLanguage(UserLanguage.getLanguageShortName((Integer) mUserOperationHandler.getPropertyValue(localUser, UserProperty.LANGUAGE, properties)));
				testUserInformation.setLastName((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.NAME, properties));
				testUserInformation.setTitle((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.TITLE, properties));
				testUserInformation.setLocation((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.LOCATION, properties));
				testUserInformation.setLoginId((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.LOGINID, properties));
				testUserInformation.setPosition((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.POSITION, properties));
				testUserInformation.setPositionNr((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.POSITIONNO, properties));
				// The presentation name comes from the user object, not the property list.
				testUserInformation.setPresentationName(localUser.getPresentationName());
				testUserInformation.setRoom((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ROOM, properties));
				testUserInformation.setTelephone((String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.PHONE, properties));

				String mReportsToGUID = (String) mUserOperationHandler.getPropertyValue(localUser, UserProperty.REPORTSTO, properties);
				testUserInformation.setReportsToGUID(mReportsToGUID);

				String mReportsToLoginId = "";

				// An empty reports-to GUID, or one for which no user is found, leaves the manager
				// login id as an empty string.
				if (mReportsToGUID.isEmpty() == false) {
					MTextUser reportsTo = mUserOperationHandler.getMUserHelper().getUserByGUID(mReportsToGUID);
					if (reportsTo != null) {
						mReportsToLoginId = (String) mUserOperationHandler.getPropertyValue(reportsTo, UserProperty.LOGINID, properties);
					}
				}
				testUserInformation.setReportsToLoginId(mReportsToLoginId);

				// Clearing before adding keeps repeated loads into the same cached instance from
				// piling up roles and attributes.
				testUserInformation.clear();

				// Roles
				Map<Object, Object> roles = ((KeyBasedProperty) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ROLES, properties)).getElements();

				for (Entry<Object, Object> e : roles.entrySet()) {
					// Entries marked as removed are skipped; each remaining key is turned into its
					// full role name.
					if (!(e.getValue() instanceof ResultRemovedValue)) {
						testUserInformation.addRole(mUserOperationHandler.getMUserHelper().getRoleFullName(e.getKey()));
					}
				}

				// Attribute
				Map<Object, Object> userRolesAttributeValues = mUserOperationHandler.getUserRolesAttributeValues(localUser);
				Map<Object, Object> elements = ((KeyBasedProperty) mUserOperationHandler.getPropertyValue(localUser, UserProperty.ATTRIBUTES, properties))
						.getElements();
				// Attribute values from the user's roles are merged with the user's own
				// attributes; for a key in both, putAll makes the user's own value win.
				userRolesAttributeValues.putAll(elements);
				addAttributes(testUserInformation, mUserOperationHandler, userRolesAttributeValues);

			} else {
				CommonPlugin.logWarning(TestUserInformationReader.class, "Cannot load user with GUID " + guid);
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one attribute per entry whose value is a ResultAttributeInformation, named by the key's
	 * full attribute name and carrying its inner value. Other values are ignored, and order
	 * follows the map's iteration order.
	 */
	private static void addAttributes(TestUserInformation testUserInformation, MUserOperationHandler mUserOperationHandler, Map<Object, Object> attributes) {
		for (Entry<Object, Object> e : attributes.entrySet()) {
			Object elementValue = e.getValue();
			if (elementValue instanceof ResultAttributeInformation) {
				Object value = ((ResultAttributeInformation) elementValue).getValue();
				testUserInformation.addAttribute(new ExtendedDocumentUserInformation.Attribute(mUserOperationHandler.getMUserHelper().getAttributeFullName(e.getKey()), value));
			}
		}
	}
}
