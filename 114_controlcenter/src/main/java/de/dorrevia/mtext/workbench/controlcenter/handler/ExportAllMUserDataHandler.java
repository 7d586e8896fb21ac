package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.internalapi.activation.GetExportedUsersException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler exporting all M/user data packages (i.e. users and groups).
 * 
 */
public class ExportAllMUserDataHandler extends ServerConfigHandler implements IHandler
{
	/**
	 * Visitor for the export command.
	 */
	private static class ExportMuserDataPackagesVisitor implements ServerDescriptorVisitor
	{
		/**
		 * Stays false unless a file was chosen and written. execute reads it after run.
		 */
		boolean mDone = false;

		@Override
		public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
		{
			try
			{
				mDone = exportMUserData(descriptor);
			}
			catch (Exception e)
			{
				ControlCenterPlugin.logError(ExportAllMUserDataHandler.class, "Export M/User data failed.", e); //$NON-NLS-1$
				throw new ExecutionException("Export M/User data failed.", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Only users with the user rights admin permission may export.
	 */
	@Override
	protected boolean checkPermissions(MText server)
	{
		return server.isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		ExportMuserDataPackagesVisitor visitor = new ExportMuserDataPackagesVisitor();
		run(event, visitor);

		// The success message appears only after a completed export. Cancelling or a failed write,
		// which has already been reported, shows nothing.
		if (visitor.mDone)
		{
			CommonPlugin.displayMessage(null, Messages.getString("ExportMUserDataHandler.INFO_TITLE"),
					Messages.getString("ExportMUserDataHandler.INFO_MESSAGE"));
		}

		return null;
	}

	/**
	 * Returns the bytes of the given file.
	 * 
	 * @param file File to read.
	 * 
	 * @return The bytes of the file.
	 * 
	 * @throws IOException If an I/O-error occures.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked for, so it loops until the array is full or the
		// stream ends (-1).
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
		{
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length)
		{
			// Reached when the stream ends before file.length() bytes were read.
			is.close();
			throw new IOException("Could not completely read file " + file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * Exports all users of the server into a file selected by the user.
	 * 
	 * @param descriptor Descriptor of server to export from.
	 * 
	 * @return <code>true</code> if the users were exported, <code>false</code> otherwise.
	 */
	private static boolean exportMUserData(IServerDescriptor descriptor)
	{
		// A descriptor without an MText returns false before any dialog is shown.
		MTextActivationServer mtext = (MTextActivationServer) descriptor.getMText();
		if (mtext != null)
		{
			// Select the file to export to.
			FileDialog dialog = new FileDialog(Workbench.getInstance().getActiveWorkbenchWindow().getShell(),
					SWT.SAVE);
			// SWT asks the user to confirm before replacing an existing file.
			dialog.setOverwrite(true);
			dialog.setText(Messages.getString("ExportAllMUserDataHandler.EXPORT_USERS_TITLE")); //$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
			dialog.setFilterNames(new String[] { Messages.getString("ExportAllMUserDataHandler.XML_FILES_TYPE") }); //$NON-NLS-1$

			String val = dialog.open();
			if (val != null)
			{
				try
				{
					// Users are fetched only after a file was chosen.
					byte[] exportedUsers = mtext.getAllExportedUsers();
					FileOutputStream out = new FileOutputStream(val);
					out.write(exportedUsers);
					out.close();
				}
				catch (GetExportedUsersException e)
				{
					// Errors are shown to the user here. Returning false suppresses the success
					// message.
					CommonPlugin.errorMessage(ExportAllMUserDataHandler.class, "Error", e.getLocalizedMessage()); //$NON-NLS-1$
					return false;
				}
				catch (IOException e)
				{
					CommonPlugin.errorMessage(ExportAllMUserDataHandler.class, "Error", e.getLocalizedMessage()); //$NON-NLS-1$
					return false;
				}

				// Trigger update of descriptor.
				ServerDescriptorRegistry registry = getServerDescriptorRegistry();
				if (registry != null)
				{
					// Listeners are notified only after the file was written.
					registry.fireActiveServerDescriptorUpdated(descriptor);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@link IServerDescriptor.ServerState#CONNECTED}.
	 */
	@Override
	protected IServerDescriptor.ServerState getEnabledState()
	{
		return IServerDescriptor.ServerState.CONNECTED;
	}
}
