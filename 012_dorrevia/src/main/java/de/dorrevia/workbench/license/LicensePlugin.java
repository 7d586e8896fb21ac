/*
 * Keeps the workbench license, loaded once and then cached in mLicense. The first validate call
 * either builds a fixed test license for development bundles or validates a license file named by
 * a system property, and then warns when it is close to expiry. It then compares that file with
 * license.xml in the workspace project "Configuration". If the project does not exist yet, a
 * resource listener copies the file in once the project appears. If the copy is missing, older or
 * unreadable, a Yes/No dialog offers to overwrite it. Every dialog opens through syncExec, and a
 * failed validation shows an error and then ends the VM.
 */
package de.dorrevia.workbench.license;

import de.dorrevia.license.Address;
import de.dorrevia.license.Company;
import de.dorrevia.license.License;
import de.dorrevia.license.LicenseType;
import de.dorrevia.license.LicenseUser;
import de.dorrevia.license.Licensee;
import de.dorrevia.license.Product;
import de.dorrevia.license.ProductType;
import de.dorrevia.license.validate.LicenseValidation;
import de.dorrevia.license.validate.LicenseValidationException;
import de.dorrevia.workbench.license.dialogs.OptionalMessageDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * <p>Plugin Activator.</p>
 */
public class LicensePlugin extends AbstractUIPlugin
{
	/**
	 * File name used when dorrevia.env.license is unset; as a relative java.io.File it is resolved
	 * against the process working directory.
	 */
	private static final String LICENSE_FILE_NAME = "license.xml";

	/**
	 * Set only in start, so it is null until the bundle has been started.
	 */
	public static LicensePlugin INSTANCE;
	
	/**
	 * Null until validate succeeds; once set it is never cleared, so validation and its dialogs
	 * happen at most once per session.
	 */
	private License mLicense;

	/**
	 * Preference key; while true, checkWorkspaceLicense is skipped. An unset key reads as false,
	 * so the workspace check runs by default.
	 */
	private static final String NO_WORKBENCH_LICENSE_CHECK_PREFERENCE = "NoWorkbenchLicenseCheck";

	/**
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext aContext) throws Exception
	{
		super.start(aContext);
		INSTANCE = this;
	}

	public static LicensePlugin getDefault()
	{
		return INSTANCE;
	}
	
	/**
	 * <p>Validiert die Lizenz und liest die Lizenzdaten ein.</p>
	 */
	public void validate()
	{
		// Guards the whole check, which makes repeated getLicense calls cheap and keeps the
		// dialogs from showing again.
		if(mLicense == null)
		{
			Version lVersion = getBundle().getVersion();
			
			boolean lForceLicense = "true".equals(System.getProperty("dorrevia.env.forcelicense"));
			// A bundle whose qualifier is still the literal "qualifier" gets a built-in test
			// license instead of a file check. Setting dorrevia.env.forcelicense to "true" disables
			// this.
			if(!lForceLicense && "qualifier".equals(lVersion.getQualifier()))
			{
				mLicense = new License("1.1", new Date(), new Date(), null, LicenseType.TEST, "000001", new Licensee(
					new Company("HRB 0000", "Example Software GmbH", "Development"), 
					new Address(Arrays.asList())), 
					new LicenseUser(
							new Company("HRB 0000", "Example Software GmbH", "Development")),
					Arrays.asList(
						new Product(null, ProductType.WORKBENCH, "6.0", "9.9", null, null),
						new Product(null, ProductType.MTEXT_SERVER, "6.0", "9.9", null, null), 
						new Product(null, ProductType.MOMS_SERVER, "6.0", "9.9", null, null), 
						new Product(null, ProductType.MOMS_DO_DISPATCH, "6.0", "9.9", null, null)));
			}
			else
			{
				LicenseValidation lValidator = new LicenseValidation();
				try
				{
					String lPath = System.getProperty("dorrevia.env.license");
					// Only major and minor are kept; for bundle version 6.2.1 this gives "6.2",
					// which is used for the path and for the dialog key.
					String lTrimmedVersion = lVersion.getMajor() + "." + lVersion.getMinor();
					if(lPath == null || lPath.isEmpty())
					{
						lPath = LICENSE_FILE_NAME;
					}
					else
					{
						// Substitutes every ${version} placeholder, so
						// "/lic/${version}/license.xml" with bundle 6.2.1 becomes
						// "/lic/6.2/license.xml".
						lPath = lPath.replaceAll("\\$\\{version}", lTrimmedVersion);
					}
					
					File lFile = new File(lPath);
					// Validation is limited to the bundle's major and minor version and to the
					// WORKBENCH product; any failure surfaces as LicenseValidationException.
					mLicense = lValidator.validate(lFile, lVersion.getMajor(), lVersion.getMinor(), new ProductType[] {
						ProductType.WORKBENCH
					});
					if(mLicense.getExpires() != null)
					{
						long lCurrentTime = System.currentTimeMillis();
						long lLicenseTime = mLicense.getExpires().getTime();
						int lMillisPerDay = 1000 * 60 * 60 * 24;
						// Integer division truncates toward zero. A license that expires in 36
						// hours gives 1, which shows the "soon" message with 2 days; one that
						// expires in 12 hours gives 0, which shows the "today" message with 1.
						long lRemainingDays = (lLicenseTime - lCurrentTime) / lMillisPerDay;
						if(lRemainingDays < 10)
						{
							DateFormat lDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
							if(lRemainingDays < 1)
							{
								showExpirationWarning(lTrimmedVersion, 
										Messages.getString("LicensePlugin.LicenseExpirationWarningTitle"), 
										MessageFormat.format(
												Messages.getString("LicensePlugin.LicenseExpiresTodayWarningMessage"), 
												(lRemainingDays + 1), 
												lDateFormat.format(mLicense.getExpires())));
							}
							else
							{
								showExpirationWarning(lTrimmedVersion, 
									Messages.getString("LicensePlugin.LicenseExpirationWarningTitle"), 
									MessageFormat.format(
										Messages.getString("LicensePlugin.LicenseExpiratesSoonWarningMessage"), 
										(lRemainingDays + 1), 
										lDateFormat.format(mLicense.getExpires())));
							}
						}
					}
					// Runs after any expiry warning has closed, because syncExec blocks until the
					// dialog returns.
					if(!getPreferenceStore().getBoolean(NO_WORKBENCH_LICENSE_CHECK_PREFERENCE))
					{
						checkWorkspaceLicense(mLicense, lFile, lValidator);
					}
				}
				catch(LicenseValidationException lEx)
				{
					showErrorMessage(Messages.getString("LicensePlugin.LicenseErrorDialogTitle"), lEx.getLocalizedMessage());
					// The error dialog has already been closed by this point, since syncExec
					// waited for it, and the workbench then ends without any license.
					System.exit(0);
				}
			}
		}
	}
	
	private String getDownloadLicenseMessage()
	{
		// Prepends a line break so the download hint starts on its own line below the main
		// message.
		return MessageFormat.format("\n" + Messages.getString("LicensePlugin.DownloadInfoMessage"), "<a>https://downloads.example/license</a>");
	}
	
	private void showExpirationWarning(String aVersion, final String aTitle, final String aMessage)
	{
		Runnable lRunnable = new Runnable() {
			public void run()
			{
				// The version string is passed through to OptionalMessageDialog here, while
				// showErrorMessage passes null in the same position.
				OptionalMessageDialog.open(
					aVersion,
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
					aTitle, 
					null, 
					aMessage + getDownloadLicenseMessage(), 
					MessageDialog.WARNING, 
					new String[] { IDialogConstants.OK_LABEL }, 
					0);
			}
		};
		
		syncExec(lRunnable);
	}
	
	private void showErrorMessage(final String aTitle, final String aMessage)
	{
		Runnable lRunnable = new Runnable() {
			public void run()
			{
				OptionalMessageDialog.open(
					null,
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
					aTitle, 
					null, 
					aMessage + getDownloadLicenseMessage(), 
					MessageDialog.ERROR, 
					new String[] { IDialogConstants.OK_LABEL }, 
					0,
					null);
			}
		};

		syncExec(lRunnable);
	}

	/**
	 * <p>Führt die Runnable in dem SWT-Interface-Thread aus, falls erforderlich.</p>
	 * @param aRunnable ein Runnable, darf nicht <code>null</code> sein.
	 */
	private static void syncExec(Runnable aRunnable)
	{
		// A non-null current display means the caller is already on the UI thread, so the runnable
		// runs inline. Otherwise the caller blocks until the workbench display has run it.
		Display lDisplay = Display.getCurrent();
		if(lDisplay == null)
		{
			IWorkbench lWorkbench = PlatformUI.getWorkbench();
			lDisplay = lWorkbench.getDisplay();
			lDisplay.syncExec(aRunnable);
		}
		else
		{
			aRunnable.run();
		}
	}

	public License getLicense()
	{
		// Triggers lazy validation; if it fails, the VM exits before this returns.
		validate();
		return mLicense;
	}
	
	private void checkWorkspaceLicense(final License aCurrentLicense, final File aRunningLicensefile, LicenseValidation aValidator)
	{
		IProject lCfgProject = ResourcesPlugin.getWorkspace().getRoot().getProject("Configuration");
		// A handle is taken before the existence check. Handles do not require the resource to
		// exist, so the same handle also serves as the copy target later.
		final IFile lWsLicenseFile = lCfgProject.getFile("license.xml");
		if(lCfgProject.exists())
		{
			String lMessage = null;
			if(lWsLicenseFile.exists())
			{
				try(InputStream lIn = new BufferedInputStream(lWsLicenseFile.getContents()))
				{
					final License lLicense = aValidator.load(lWsLicenseFile.getFullPath().toString(), lIn);
					Date lLicenseVersion = lLicense.getCreated();
					Date lCurrentVersion = aCurrentLicense.getCreated();
					// A missing creation date on either license counts as outdated, as does a
					// workspace copy created earlier than the running license.
					if(lLicenseVersion == null || lCurrentVersion == null || lLicenseVersion.before(lCurrentVersion))
					{
						lMessage = Messages.getString("LicensePlugin.WorkbenchLicenseFileOld");
					}
				}
				catch(IOException | CoreException | LicenseValidationException lEx)
				{
					lMessage = Messages.getString("LicensePlugin.WorkbenchLicenseFileCorrupted");
				}
			}
			else
			{
				lMessage = Messages.getString("LicensePlugin.WorkbenchLicenseFileMissing");
			}
			if(lMessage != null)
			{
				// Offers to overwrite; copying happens only if the user answers Yes.
				syncExec(createTransferRunnable(lMessage, aRunningLicensefile, lWsLicenseFile));
			}
		}
		else
		{
			// The project does not exist yet, so copying is deferred until it is created.
			prepareConfigurationListener(lCfgProject, aRunningLicensefile, lWsLicenseFile);
		}
	}


	private void prepareConfigurationListener(final IProject aCfgProject, final File aRunningLicensefile, final IFile aWsLicenseFile)
	{
		IWorkspace lCfgWorkspace = aCfgProject.getWorkspace();
		lCfgWorkspace.addResourceChangeListener(new IResourceChangeListener() {
			// State kept per listener: once the project has been seen, the visitor stops
			// descending and the listener removes itself.
			boolean mCfgFound = false;
			
			public void resourceChanged(IResourceChangeEvent aEvent)
			{
				try
				{
					aEvent.getDelta().accept(new IResourceDeltaVisitor() {
						
						public boolean visit(IResourceDelta aDelta) throws CoreException
						{
							if(aCfgProject.equals(aDelta.getResource()))
							{
								if(aCfgProject.exists())
								{
									mCfgFound = true;
								}
							}
							// Returning false prunes the rest of the delta walk after the project
							// has been found.
							return !mCfgFound;
						}
					});
				}
				catch(CoreException lEx)
				{
					//ignore
				}
				if(mCfgFound)
				{
					aCfgProject.getWorkspace().removeResourceChangeListener(this);
					// The listener detaches before copying so the copy runs only once. Overwrite
					// is false, so an existing license.xml that appeared in the meantime is kept,
					// and asyncExec moves the copy and its possible error dialog onto the UI
					// thread.
					Display.getDefault().asyncExec(() -> copyLicenseFile(aRunningLicensefile, aWsLicenseFile, false));
				}
			}
		});
	}

	private Runnable createTransferRunnable(final String aMessage, final File aRunningLicensefile, final IFile aWsLicenseFile)
	{
		return new Runnable() {
			public void run()
			{
				WorkspaceLicenseTransferDialog lDialog = new WorkspaceLicenseTransferDialog(null, 
					Messages.getString("LicensePlugin.WorkspaceLicenseTransferDialogTitle"),
					aMessage, 
					0);
				if(lDialog.open() == 0)
				{
					copyLicenseFile(aRunningLicensefile, aWsLicenseFile, true);
				}
			}
		};
	}

	private void copyLicenseFile(final File aRunningLicensefile, final IFile aWsLicenseFile, boolean aOverwrite)
	{
		// The source is opened first, so an unreadable running license file ends in the silently
		// ignored IOException and nothing is written.
		try(FileInputStream lIn = new FileInputStream(aRunningLicensefile))
		{
			if(aWsLicenseFile.exists())
			{
				if(aOverwrite)
				{
					aWsLicenseFile.setContents(lIn, IFile.NONE, null);
				}
			}
			else
			{
				aWsLicenseFile.create(lIn, IFile.NONE, null);
			}
		}
		catch(CoreException lEx)
		{
			MessageDialog.openError(null, Messages.getString("LicensePlugin.LicenseTransferError"),
				Messages.getString("LicensePlugin.CouldNotWriteWorkspaceLicense") + "\n" + lEx.getLocalizedMessage());
			// A failed write clears the opt-out flag, so the workspace check runs again on the
			// next validation.
			getPreferenceStore().setValue(NO_WORKBENCH_LICENSE_CHECK_PREFERENCE, false);
		}
		catch(IOException lEx)
		{
			// ignore
		}
	}
	
	private class WorkspaceLicenseTransferDialog extends MessageDialog
	{
		private boolean mDoNotShowAgain = false;

		/**
		 * Button index 0 is Yes, so open() returning 0 means the user accepted the transfer.
		 */
		public WorkspaceLicenseTransferDialog(Shell aParentShell, String aDialogTitle, String aDialogMessage, int aDefaultIndex)
		{
			super(aParentShell, aDialogTitle, null, aDialogMessage, QUESTION, aDefaultIndex, IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL);
		}

		/**
		 * @see org.eclipse.jface.dialogs.MessageDialog#createCustomArea(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Control createCustomArea(Composite aParent)
		{
			final Button lButton = new Button(aParent, SWT.CHECK);
			lButton.setText(Messages.getString("OptionalMessageDialog.DoNotShowAgain"));
			lButton.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent aEvent) 
				{
					mDoNotShowAgain = lButton.getSelection();
				}
			});
			
			return aParent;
		}

		@Override
		protected void buttonPressed(int buttonId)
		{
			// Stores the checkbox state for either button, so ticking it and answering No still
			// turns off later workspace checks.
			getPreferenceStore().setValue(NO_WORKBENCH_LICENSE_CHECK_PREFERENCE, mDoNotShowAgain);
			super.buttonPressed(buttonId);
		}
	}
}
