/*
 * Answers expression-framework tests about a server descriptor, which test first resolves from the
 * receiver. A workspace file is looked up in the plugin's descriptor registry, a descriptor is
 * used as is, and a server configuration editor supplies its own. connected reports whether that
 * descriptor's state is CONNECTED, and showConnectAs is false when OIDC is switched on and
 * otherwise defers to hasLoginProvider. Every other property yields true, even when no descriptor
 * could be resolved.
 */
package de.dorrevia.mtext.workbench.controlcenter.property;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.oidc.OIDCConfiguration;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.options.DefaultLogin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorFactory;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.editor.ServerConfigurationEditor;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;

public class ServerConfigurationFileProperties extends PropertyTester {

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[],
     *      java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // Stays null for other receiver types and when the editor fails to parse or resolve its
        // descriptor; both failures are only logged.
        IServerDescriptor descriptor = null;

        if (receiver instanceof IFile) {
            ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
            ServerDescriptorRegistry descriptorRegistry = plugin.getServerDescriptorRegistry();
            descriptor = descriptorRegistry.getDescriptor((IFile) receiver);
        } else if (receiver instanceof IServerDescriptor) {
            descriptor = (IServerDescriptor) receiver;
        } else if (receiver instanceof ServerConfigurationEditor) {
            try {
                descriptor = ((ServerConfigurationEditor) receiver).getServerDescriptor();
            } catch (ServerDescriptorFactory.ConfigurationParserException e) {
                ControlCenterPlugin.logError(ServerConfigurationFileProperties.class, e.getMessage(), e);
            } catch (ContextException e) {
                ControlCenterPlugin.logError(ServerConfigurationFileProperties.class, e.getMessage(), e);
            }
        }

        if ("connected".equals(property)) { //$NON-NLS-1$
            return descriptor == null ? false : IServerDescriptor.ServerState.CONNECTED.equals(descriptor.getState());
        } else if ("showConnectAs".equals(property)) { //$NON-NLS-1$
            // OIDC is checked first, so a descriptor with OIDC enabled hides the option even if a
            // login provider is set.
            if (isOIDCImplemented(descriptor)) {
                return false;
            } else {
                return hasLoginProvider(descriptor);
            }
        }
        return true;
    }

    /**
     * @param descriptor
     * @return {@code true} only if the {@link IServerDescriptor} has
     *         OIDC configuration and {@link OIDCConfiguration#isUseOIDC()}
     *         is {@code true}.
     */
    private boolean isOIDCImplemented(IServerDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }

        // The cast means any non-null descriptor passed here must be a ServerDescriptor, or a
        // ClassCastException follows; the OIDC settings come from the properties under
        // OIDCConfiguration.SERVER_CONNECTOR_CONFIG_PATH.
        Properties oidcProperties = ((ServerDescriptor) descriptor).getPropertyContext().getProperties(OIDCConfiguration.SERVER_CONNECTOR_CONFIG_PATH);
        OIDCConfiguration oidcConfiguration = new OIDCConfiguration(oidcProperties);
        return oidcConfiguration.isUseOIDC();
    }

    /**
     * @param descriptor
     * @return {@code true} if a login provider is defined for the descriptor, Windows is the default login or SSO
     *         is used.
     */
    private boolean hasLoginProvider(IServerDescriptor descriptor) {
        // A null descriptor gives false; otherwise any one of three conditions suffices, and the
        // Windows default-login check reads the global UI options, not the descriptor.
        return descriptor == null ? false
                : !StringUtilities.isEmpty(descriptor.getLoginProvider())
                        || DefaultLogin.WINDOWS.equals(UI.getInstance().getUIOptions().getDefaultLogin()) || descriptor.useSSO();
    }
}
