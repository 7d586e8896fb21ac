/*
 * Turns menu, logout, version and editor-ready actions into navigation and button-state changes.
 * NavigationActionHandler dispatches each action code. Tree and editor actions mark their menu
 * button as selected and then notify every registered NavigationEventListener. The first listener,
 * added in the constructor, forwards to the FlowControl singleton, so FlowControl.init must have
 * run before such actions arrive. Logout and version queries go to the server through
 * LoadRequestBuilder and react only in their callbacks, while selection and visibility of action
 * buttons are kept through the shared ActionStateManager.
 */
package de.dorrevia.mtext.tonic.navigation;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionCode.ActionCodeGroup;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.ActionStateManager;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.module.SimpleActionStateManager;
import de.dorrevia.mtext.tonic.navigation.FlowControl.RemoteComponentRequest;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.ComponentUI.UIComponentKey;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for core root level navigation.
 */
public class NavigationController implements ModuleController<NavigationController.NavigationEventListener> {

    private final Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(getClass());

    private final ActionHandler<ActionCode> mActionHandler;
    private final ActionStateManager mActionStateManager;
    private final List<NavigationEventListener> mEventListeners;

    /**
     * The menu buttons that setSelectedMenuAction treats as mutually exclusive: selecting one of
     * them clears the other two.
     */
    private final ActionCodeGroup mMenuCodeGroup = new ActionCodeGroup(new ActionCode[]{ActionCode.SHOW_EDITOR_BTN,
            ActionCode.SHOW_DOCUMENT_TREE,
            ActionCode.SHOW_TEMPLATE_TREE});

    public NavigationController(ActionManager actionManager) {
        mActionHandler = new NavigationActionHandler();
        mEventListeners = new ArrayList<>();
        mActionStateManager = new SimpleActionStateManager(actionManager);

        // Added first, so FlowControl performs the navigation before any listener added later
        // through addControllerEventListener is notified, since navigateToComponent walks the list
        // in insertion order.
        mEventListeners.add(new NavigationEventListenerImpl());
    }

    @Override
    public HandlerRegistration addControllerEventListener(NavigationEventListener l) {
        mEventListeners.add(l);

        // The registration removes this listener by equals, so if the same listener was added
        // twice, only its first entry goes.
        return new HandlerRegistration() {
            public void removeHandler() {
                removeControllerEventListener(l);
            }
        };
    }

    public void removeControllerEventListener(NavigationEventListener l) {
        mEventListeners.remove(l);
    }

    public ActionHandler<ActionCode> getActionHandler() {
        return mActionHandler;
    }

    private class NavigationActionHandler implements ActionHandler<ActionCode> {

        public void performAction(Action<ActionCode> action) {
            if (action != null) {
                ActionCode actionCode = action.getCode();
                switch (actionCode) {
                    case LOGOUT:
                        logout();
                        break;
                    case SHOW_TEMPLATE_TREE:
                        // Tree actions pass a remote request so FlowControl can redirect the
                        // browser when no factory for the key is registered or lazily loadable.
                        // The selection calls after it set the template tree selected and the
                        // document tree unselected once the listeners have run.
                        navigateToComponent(UIComponentKey.TEMPLATE_TREE, actionCode, new TemplateComponentRequest());
                        mActionStateManager.setActionSelectedState(ActionCode.SHOW_TEMPLATE_TREE, true);
                        mActionStateManager.setActionSelectedState(ActionCode.SHOW_DOCUMENT_TREE, false);
                        break;
                    case SHOW_DOCUMENT_TREE:
                        navigateToComponent(UIComponentKey.DOCUMENT_TREE, actionCode, new DocumentComponentRequest());
                        mActionStateManager.setActionSelectedState(ActionCode.SHOW_TEMPLATE_TREE, false);
                        mActionStateManager.setActionSelectedState(ActionCode.SHOW_DOCUMENT_TREE, true);
                        break;
                    case SHOW_EDITOR_BTN:
                        // Without a remote request, an editor that is neither cached nor creatable
                        // ends in FlowControl's error dialog instead of a redirect.
                        navigateToComponent(UIComponentKey.EDITOR_CONTAINER, actionCode, null);
                        break;
                    case EDITOR_INITIALIZED:
                        // Sent once the editor exists: its button becomes selected, the tree
                        // buttons are cleared, and the button is made visible.
                        setSelectedMenuAction(ActionCode.SHOW_EDITOR_BTN);
                        setEditorButtonVisibility(true);
                        break;
                    case VERSION:
                        showServerVersion();
                        break;
                    default:
                        break;
                }
            }
        }


        @Override
        public void setActionShortcut(ActionCode actionCode, Object parameter, Shortcut shortcut) {
            // NO OP
        }
    }

    private void navigateToComponent(UIComponentKey code, ActionCode action, RemoteComponentRequest remoteRequest) {
        setSelectedMenuAction(action);
        for (NavigationEventListener l : mEventListeners) {
            l.navigateToComponent(code, remoteRequest);
        }
    }

    private void setSelectedMenuAction(ActionCode currentCode) {
        // For example, with SHOW_DOCUMENT_TREE the document button is selected while
        // SHOW_EDITOR_BTN and SHOW_TEMPLATE_TREE are unselected; a code outside the group
        // unselects all three.
        for (ActionCode menuCode : mMenuCodeGroup.getCodeGroup()) {
            if (menuCode.equals(currentCode)) {
                mActionStateManager.setActionSelectedState(currentCode, true);
            } else {
                mActionStateManager.setActionSelectedState(menuCode, false);
            }
        }
    }

    private void setEditorButtonVisibility(boolean isVisible) {
        mActionStateManager.setActionVisibleState(ActionCode.SHOW_EDITOR_BTN, isVisible);
    }

    private void logout() {
        try {
            // The login screen appears only from the callback; if the request cannot be sent, the
            // exception is logged and the user stays on the current screen.
            LoadRequestBuilder.logout(new LogoutRequestCallback());
        } catch (RequestException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Navigates to login whenever any response arrives, without checking its status and without
     * calling the base callback's handling.
     */
    static class LogoutRequestCallback extends DefaultResponseCallback {

        @Override
        public void onResponseReceived(Request request, Response response) {
            FlowControl.get().navigateToLogin();
        }
    }

    public interface NavigationEventListener {

        void navigateToComponent(UIComponentKey code, RemoteComponentRequest remoteRequest);
    }

    static class NavigationEventListenerImpl implements NavigationEventListener {

        @Override
        public void navigateToComponent(UIComponentKey code, RemoteComponentRequest remoteRequest) {
            // Passing a null init container means FlowControl skips Initializable.init for the
            // target, so the component is only attached or created.
            FlowControl.get().navigateTo(code, null, remoteRequest);
        }
    }

    private class TemplateComponentRequest extends RemoteComponentRequest {

        @Override
        String buildComponentURL() {
            // The URL FlowControl assigns to the window location when it redirects to the template
            // tree.
            return LoadRequestBuilder.buildTemplatesUiQuery();
        }
    }

    private class DocumentComponentRequest extends RemoteComponentRequest {

        @Override
        String buildComponentURL() {
            // The URL FlowControl assigns to the window location when it redirects to the document
            // tree.
            return LoadRequestBuilder.buildDocumentsUiQuery(null);
        }
    }

    private void showServerVersion() {
        try {
            LoadRequestBuilder.showVersion(
                new DefaultResponseCallback() {
                    @Override
                    public void onResponseReceived(Request request, Response response) {
                        // The base handling runs first, then the response text is shown in an INFO
                        // dialog with the parameter "VERSION".
                        super.onResponseReceived(request, response);
                        FlowControl.get().showDialog(DialogCode.INFO, "VERSION", response.getText());
                    }
                }
            );
        } catch (RequestException e) {
            // If the request cannot be sent, the exception message takes the place of the version
            // text in the same dialog.
            FlowControl.get().showDialog(DialogCode.INFO, "VERSION", e.getMessage());
        }
    }
}
