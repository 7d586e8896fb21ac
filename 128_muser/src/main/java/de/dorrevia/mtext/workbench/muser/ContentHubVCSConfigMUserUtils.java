/*
 * Supplies user data to the ContentHub VCS configuration wizard and formats user names for
 * display. getMUserBaseData turns an MTextUser into a map whose keys pair an internal variable
 * name with a localized column label. createResolverInfo bundles two callbacks: one opens a user
 * selection dialog and maps the chosen user to a login ID by matching GUIDs against the server's
 * user list, and one refreshes the server and looks that login ID up to build the same map.
 * getMUserNameWithGuid and createResolverInfo both format names through formatMUserNameWithGuid.
 */
package de.dorrevia.mtext.workbench.muser;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.UserNotFoundException;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.clientserver.userprops.UserPropertyNotFoundException;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class ContentHubVCSConfigMUserUtils {

    /**
     * Used only to record failed user lookups in the data callback of createResolverInfo.
     */
    private static final Log LOG = LogFactory.getLog(ContentHubVCSConfigMUserUtils.class);

    /**
     * Get Base MUser Data (without properties) keyed with name and representation using {@link VCSConfigVariableResolver.UserVariableWithHint}
     *
     * @param user the MUser to fetch data from
     * @return the Base MUser Data
     */
    public static Map<VCSConfigVariableResolver.UserVariableWithHint, String> getMUserBaseData(MTextUser user) {
        // A HashMap, so iterating the result does not follow the order of the put calls below;
        // callers that need a stable order must sort.
        Map<VCSConfigVariableResolver.UserVariableWithHint, String>  properties = new HashMap<>();

        // Date-like and locale values are turned into strings, with null becoming "", while plain
        // string getters such as getAbsentReason are stored as returned.
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("absentFrom", Messages.getString("UserRightsTreeColumns.column_ABSENT_FROM")), user.getAbsentFrom() != null ?
                user.getAbsentFrom().toString() : "");
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("absentReason", Messages.getString("UserRightsTreeColumns.column_ABSENT_REASON")), user.getAbsentReason());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("absentTo", Messages.getString("UserRightsTreeColumns.column_ABSENT_TO")), user.getAbsentTo() != null ?
                user.getAbsentTo().toString() : "");
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("email", Messages.getString("UserRightsTreeColumns.column_EMAIL")), user.getEmail());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("fax", Messages.getString("UserRightsTreeColumns.column_FAX")), user.getFax());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("firstName", Messages.getString("UserRightsTreeColumns.column_FIRSTNAME")), user.getFirstName());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("guid", Messages.getString("UserRightsTreeColumns.column_GUID")), user.getGuid());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("lastName", Messages.getString("UserRightsTreeColumns.column_NAME")), user.getLastName());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("locale", Messages.getString("UserRightsTreeColumns.column_LANGUAGE")), user.getLocale() != null ?
                user.getLocale().toString() : "");
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("location", Messages.getString("UserRightsTreeColumns.column_LOCATION")), user.getLocation());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("loginId", Messages.getString("UserRightsTreeColumns.column_LOGINID")), user.getLoginId());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("position", Messages.getString("UserRightsTreeColumns.column_POSITION")), user.getPosition());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("positionNr", Messages.getString("UserRightsTreeColumns.column_POSITIONNO")), user.getPositionNr());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("presentationName", Messages.getString("UserRightsTreeColumns.column_SHORTNAME")), user.getPresentationName());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("reportsToLoginId", Messages.getString("UserRightsTreeColumns.column_REPORTSTO")), user.getReportsToLoginId());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("room", Messages.getString("UserRightsTreeColumns.column_ROOM")), user.getRoom());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("telephone", Messages.getString("UserRightsTreeColumns.column_PHONE")), user.getTelephone());
        // String concatenation turns the boolean into "true" or "false".
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("validAlways", Messages.getString("UserRightsTreeColumns.column_VALID_ALWAYS")), "" + user.getValidAlways());
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("validFrom", Messages.getString("UserRightsTreeColumns.column_VALID_FROM")), user.getValidFrom() != null ?
                user.getValidFrom().toString() : "");
        properties.put(new VCSConfigVariableResolver.UserVariableWithHint("validTo", Messages.getString("UserRightsTreeColumns.column_VALID_TO")), user.getValidTo() != null ?
                user.getValidTo().toString() : "");

        return properties;
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private ContentHubVCSConfigMUserUtils() {

    }

    /**
     * Get the full name with guid for the given owner object
     *
     * @param owner the owner object
     * @return the full name with guid for the given owner object
     * @throws UserPropertyNotFoundException if no properties could be found for the given owner object
     */
    public static String getMUserNameWithGuid(MUserObject owner) throws UserPropertyNotFoundException {
        // Reads first name, last name and GUID from the owner's user properties and casts each to
        // String before formatting.
        return formatMUserNameWithGuid((String) owner.getUserProperties().getProperty(UserProperty.FIRSTNAME),
                (String) owner.getUserProperties().getProperty(UserProperty.NAME),
                (String) owner.getUserProperties().getProperty(UserProperty.GUID));
    }

    /**
     * Picks one of three layouts by blankness, where isBlank also treats whitespace-only text as
     * blank: ("a","b","g") gives "a b (g)", ("","b","g") gives "b (g)", ("a","","g") gives "a
     * (g)", and ("","","g") gives just "g".
     */
    private static String formatMUserNameWithGuid(String firstname, String name, String guid){
        if (firstname.isBlank() && name.isBlank()) {
            return String.format("%s", guid);
        } else if (!firstname.isBlank() && !name.isBlank()){
            return String.format("%s %s (%s)", firstname, name, guid);
        } else {
            return String.format("%s (%s)", name.isBlank() ? firstname : name, guid);
        }
    }

    /**
     * Create a {@link de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils.VCSConfigMUserResolverInfo} for the given server and user selection dialog
     *
     * @param server the server
     * @param dialog the user selection dialog
     * @return the created {@link de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils.VCSConfigMUserResolverInfo}
     */
    public static VCSConfigWizardUtils.VCSConfigMUserResolverInfo createResolverInfo(MTextActivationServer server, UsersSelectionDialog dialog) {
        // Without a server, the else branch returns callbacks that do nothing useful.
        if (server != null) {
            List<VCSConfigWizardUtils.VCSConfigMUserName> names = new ArrayList<>();
            server.getMTextUsers().forEachRemaining(user -> {
                String loginId = user.getLoginId();
                String username = formatMUserNameWithGuid(Objects.toString(user.getFirstName(), ""),
                        Objects.toString(user.getLastName(), ""), user.getGuid());
                names.add(new VCSConfigWizardUtils.VCSConfigMUserName(loginId, username));
            });

            // The first lambda is the selection callback and the second the data callback; both
            // capture server and dialog, so the dialog opens again on every call of the first.
            return new VCSConfigWizardUtils.VCSConfigMUserResolverInfo(() -> {
                if (dialog.open() == Dialog.OK) {
                    // Only the first selected element is used, and only if it is an internalapi
                    // MTextUser; any other result falls through to null.
                    if (dialog.getResult().get(0) instanceof de.dorrevia.mtext.internalapi.activation.MTextUser selectedUser) {
                        String guid = selectedUser.getGuid();

                        // Walks a fresh iterator over the server's users and returns the login ID
                        // of the first user whose GUID equals the selected one.
                        ReadOnlyListIterator<MTextUser> iterator = server.getMTextUsers();
                        while (iterator.hasNext()) {
                            MTextUser user = iterator.next();
                            if (user.getGuid().equals(guid)) {
                                return user.getLoginId();
                            }
                        }
                    }
                }
                // Reached when the dialog is not confirmed with OK, the selection is not a user,
                // or no GUID matched.
                return null;
            }, (loginId) -> {
                // The server is refreshed before every lookup, so the returned data comes from the
                // refreshed user list.
                server.refresh();
                try {
                    return getMUserBaseData(server.getUserByLoginId(loginId));
                } catch (MTextInstanceClosedException | UserNotFoundException e) {
                    // A closed instance or unknown login ID is logged, and the caller gets an
                    // empty map instead of an exception.
                    LOG.error(e);
                }
                return Collections.emptyMap();
            });
        } else {
            // Note the selection callback here yields "" rather than null, and the data callback
            // ignores its login ID.
            return new VCSConfigWizardUtils.VCSConfigMUserResolverInfo(() -> "", (l) -> Collections.emptyMap());
        }
    }

    /**
     * Checks if the given {@linkplain  MUserOperationHandler} is admin
     *
     * @param operationHandler the operationHandler to check
     * @return if the operationHandler is admin
     */
    public static boolean isUserRightsAdmin(MUserOperationHandler operationHandler) {
        // Admin means the handler is not read-only; a null handler always counts as not admin.
        if (operationHandler != null) {
            return !operationHandler.isReadOnly();
        } else {
            return false;
        }
    }
}
