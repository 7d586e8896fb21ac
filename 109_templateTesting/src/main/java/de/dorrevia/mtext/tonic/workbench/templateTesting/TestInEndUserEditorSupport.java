/*
 * Adapts the editor's designer support to the workbench, so editor operations use workbench
 * services instead of those of the MTextServer passed in. Every resource-provider lookup returns
 * one static provider, built lazily as a WorkspaceListResourceProvider layered over the workbench
 * provider. OMS export, formatter configuration and user information are delegated to workbench
 * plug-ins. Data provisioning runs in the local JVM and its result is serialized to UTF-8 XML
 * bytes. A timeout listener reports the error and then reconnects the active server descriptor.
 */
package de.dorrevia.mtext.tonic.workbench.templateTesting;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorJVM;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.format.AbstractDesignerSupport;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceListResourceProvider;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.handler.ConnectHandler;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Designer support implementation which injects workbench-specific functionality into the editor.
 */
public class TestInEndUserEditorSupport extends AbstractDesignerSupport implements DesignerSupport
{
    /**
     * Static, so it is built once and shared by every instance of this class.
     */
    private static IResourceProvider mDecoratedWorkbenchResourceProvider = null;

    IResourceProvider getResourceProvider()
    {
        if( mDecoratedWorkbenchResourceProvider == null )
        {
            // The workbench provider becomes the decorated base of the provider built in the next
            // step.
            mDecoratedWorkbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

            // Wraps it with a WorkspaceListResourceProvider using the FIRST_NONRESOLVING mode.
            mDecoratedWorkbenchResourceProvider = ResourceProviderDecorator.decorate( new WorkspaceListResourceProvider(),
                                                                                      mDecoratedWorkbenchResourceProvider,
                                                                                      ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
        }
        return mDecoratedWorkbenchResourceProvider;
    }

    /**
     * @inheritDoc
     */
    @Override
    public IResourceProvider getResourceProvider( IResourceProvider mtextResourceProvider )
    {
        // The provider passed in is ignored; the shared workbench provider is returned instead.
        return getResourceProvider();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected IResourceProvider getResourceProvider(MTextServer mtext)
    {
        // The server argument is ignored, as in the overload above.
        return getResourceProvider();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Map<String,Object> exportToOMS(MTextServer mtext, DocumentName documentName, byte[] mfd, Map userData) throws OperationFailedException
    {
        // Only the document bytes and the user data are passed on; the server and the document
        // name are not used.
        return TestDestinationActionHelper.exportToOms(mfd, userData);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected FormatterConfiguration getFormatterConfiguration(MTextServer mtext)
    {
        // Always reads the editor UI's formatter configuration, with null as its argument.
        return UI.getInstance().getFormatterConfiguration(null);
    }

    /**
     * @inheritDoc
     */
    @Override
    public DocumentUserInformationProvider getUserInformationProvider(MTextServer mtext)
    {
        // Documents are formatted with the test user data of the workbench test-user plug-in.
        return TestUserPlugin.getDefault().getTestUserProvider();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean canUse(MTextServer mtext)
    {
        // Accepts any server, including null.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public byte[] executeDataProvisioning(String dataProvisioningName, String folderName, Map<String,String> dataProvisioningParameters, String dataMappingName, Map<String,String> dataMappingParameters) throws DataProvisioningException
    {
        // Calling getResourceProvider here also makes sure the static field used on the next line
        // has been built.
        DataProvisioningExecutorJVM dpExecutor = new DataProvisioningExecutorJVM(getResourceProvider(), false);

        ResourceLoaderContext resourceLoaderContext = new ResourceProviderResourceLoader(mDecoratedWorkbenchResourceProvider);
        try
        {

            // The folder is given as a project name; an invalid one raises
            // InvalidFolderNameException, which is caught below.
            DataProvisioningResultNode result = dpExecutor.execute( resourceLoaderContext, dataProvisioningName, dataProvisioningParameters, FolderName.fromProjectName(folderName),
                    dataMappingName, dataMappingParameters );
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter( stream, "UTF-8");
            new Writer().write( result, new XMLStreamWriterOutput(streamWriter));
            return stream.toByteArray();
        }
        catch (InvalidFolderNameException | XMLStreamException | FactoryConfigurationError | SerializationException e)
        {
            // Each serialization and folder-name failure is wrapped with the provisioning name so
            // the caller sees which run failed.
            throw new DataProvisioningException(dataProvisioningName, e.getMessage(), e);
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isUseResourceStoreTimestamp()
    {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getServerDatabaseName( MTextServer mtext )
    {
        // Returns an empty string when the shared provider is not a BaseDefaultResourceProvider.
        IResourceProvider resourceProvider = getResourceProvider();
        if (resourceProvider instanceof BaseDefaultResourceProvider )
        {
            return ((BaseDefaultResourceProvider)resourceProvider).getDatabaseServerName();
        }
        return "";
    }

    /**
     * @inheritDoc
     */
    @Override
    public Runnable getCommunicationTimeoutExpiredListener()
    {
        // The active descriptor is read each time the listener runs, not when the listener is
        // created.
        return () ->
        {
            ServerDescriptor descriptor = TestDestinationActionHelper.getActiveServerDescriptor();
            try
            {
                CommonPlugin.errorMessage(this.getClass(),
                        de.dorrevia.mtext.workbench.common.Messages.getString("CommunicationTimeoutExpired.title"),
                        de.dorrevia.mtext.workbench.common.Messages.getString("CommunicationTimeoutExpiredRepeatAction.message"));
                // Reconnects only after the error message has been shown.
                ConnectHandler.reconnect(descriptor, false);
            }
            catch (MTextException e)
            {
                // A failed reconnect is logged with the exception's message and its cause.
                ControlCenterPlugin.logError(this.getClass(), e.getMessage(), e.getCause());
            }
        };
    }
}
