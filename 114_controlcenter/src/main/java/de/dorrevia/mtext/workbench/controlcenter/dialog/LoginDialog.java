/*
 * A modal login dialog that asks for a user name and password and, when it has a server
 * descriptor, connects with them before it closes. execute seeds the starting name, either from
 * its argument or from the name saved in the workbench dialog settings, then calls open(). The
 * dialog area is a three-column grid: the image, a heading, then the name and password rows.
 * createButtonBar wires the name field only after the OK button exists. okPressed stores the two
 * values, saves the name, runs the connect under a busy cursor and returns early on failure, so
 * the dialog stays open for another try.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class LoginDialog
   extends Dialog
{
   /**
    * Instance used only for image descriptor lookup; the dialog's texts come from the static
    * Messages methods.
    */
   private Messages              messages;
   /**
    * Two-element array {name, password}, filled in okPressed; it stays null until OK is pressed,
    * so execute returns null on cancel.
    */
   private String[]              mResult;
   /**
    * Name put into the name field when the button bar is built; if it is null, the dialog opens
    * with OK disabled.
    */
   private String                mStartName;
   /**
    * Server to connect to; when it is null, okPressed only records the values and closes without
    * connecting.
    */
   private IServerDescriptor     mDescriptor;
   private Text                  mPasswordEdit;
   private Text                  mNameEdit;
   /**
    * Assigned in createButtonBar; checkComplete and fillInitialName use it, so they must not run
    * before the button bar exists.
    */
   private Button                OKButton;
   /**
    * Created by this dialog and released in close.
    */
   private Image                 mLoginImage;

   public LoginDialog(Shell parent, IServerDescriptor descriptor)
   {
      super(parent);
      this.mDescriptor = descriptor;
      this.messages = new Messages();
      setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
   }

   private void addNameListener()
   {
      this.mNameEdit.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent e)
         {
            LoginDialog.this.checkComplete();
         }
      });
   }

   private void completeMNameEdit()
   {
      // The listener is added before fillInitialName so that filling in the start name fires a
      // modify event and checkComplete enables OK.
      addNameListener();
      fillInitialName();
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
    */
   @Override
   protected void configureShell(Shell newShell)
   {
      super.configureShell(newShell);
      newShell.setText(Messages.getString("LoginDialog.LOGIN_TITLE")); //$NON-NLS-1$
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
    */
   @Override
   protected Control createButtonBar(Composite parent)
   {
      Control control = super.createButtonBar(parent);
      // The OK button exists only after super.createButtonBar, and the dialog area (with the name
      // field) is built earlier, so both widgets are ready for completeMNameEdit.
      this.OKButton = getButton(IDialogConstants.OK_ID);
      completeMNameEdit();
      return control;
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.window.Window#createDialogArea(org.eclipse.swt.widgets.Composite)
    */
   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite result = (Composite) super.createDialogArea(parent);
      HelpIds.setHelpContextId(result, "ID_ServerLoginDialog"); //$NON-NLS-1$
      GridLayout layout = (GridLayout) result.getLayout();
      // Three columns: the image, the labels, and the edit fields; the heading spans the last two.
      layout.numColumns = 3;
      initialize(result);
      return result;
   }

   private void createLoginImage(Composite parent)
   {
      String imageIdent = Messages.getString("LoginDialog.IMG_LOGIN"); //$NON-NLS-1$
      ImageDescriptor desc = this.messages.getImageDescriptor(imageIdent);
      // The image belongs to this dialog and must be disposed, which close does.
      this.mLoginImage = desc.createImage();
      Label label = new Label(parent, SWT.NONE);
      GridData gd = new GridData(GridData.FILL_VERTICAL);
      // The image spans three rows (heading, name, password) so it fills the first column beside
      // all of them.
      gd.verticalSpan = 3;
      label.setLayoutData(gd);
      label.setImage(this.mLoginImage);
   }

   private Label createLoginLabel(Composite parent)
   {
      Label loginLabel = new Label(parent, SWT.NONE);
      GridData data = new GridData();
      // Spans columns two and three, next to the image in column one.
      data.horizontalSpan = 2;
      loginLabel.setLayoutData(data);
      loginLabel.setText(Messages.format(
         "LoginDialog.LOGGING_INTO", this.mDescriptor.getName())); //$NON-NLS-1$
      return loginLabel;
   }

   private Text createNameEdit(Composite parent)
   {
      this.mNameEdit = new Text(parent, SWT.BORDER);
      this.mNameEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      return this.mNameEdit;
   }

   private Label createNameLabel(Composite parent)
   {
      Label nameLabel = new Label(parent, SWT.NONE);
      nameLabel.setText(Messages.getString("LoginDialog.USER_NAME")); //$NON-NLS-1$
      return nameLabel;
   }

   private Text createPasswordEdit(Composite parent)
   {
      this.mPasswordEdit = new Text(parent, SWT.BORDER);
      this.mPasswordEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      this.mPasswordEdit.setEchoChar('*');
      // Selects the whole password on focus, so typing replaces the old value instead of adding to
      // it.
      this.mPasswordEdit.addListener(SWT.FocusIn, new Listener()
      {
         public void handleEvent(Event event)
         {
            LoginDialog.this.mPasswordEdit.setSelection(
               0, LoginDialog.this.mPasswordEdit.getText().length());
         }
      });
      return this.mPasswordEdit;
   }

   private Label createPasswordLabel(Composite parent)
   {
      Label label = new Label(parent, SWT.NONE);
      label.setText(Messages.getString("LoginDialog.PASSWORD")); //$NON-NLS-1$
      return label;
   }

   public void execute()
   {
      execute(null);
   }

   /**
    * A non-null userName wins over the saved last login; returns {name, password} after OK, or
    * null when the dialog is cancelled or closed.
    */
   public String[] execute(String userName)
   {
      if (userName != null)
         this.mStartName = userName;
      else
         restoreWidgetValues();
      int rc = open();
      if (rc == Window.OK)
         return getResult();
      return null;
   }

   private void fillInitialName()
   {
      // setText fires the modify listener, which enables OK; focus then goes to the password, the
      // only field left to fill.
      if (this.mStartName != null)
      {
         this.mNameEdit.setText(this.mStartName);
         this.mPasswordEdit.setFocus();
      }
      else
      {
         // With no start name the name field is empty, so OK starts disabled until checkComplete
         // sees text.
         this.OKButton.setEnabled(false);
      }
   }

   public String getName()
   {
      return this.mNameEdit.getText();
   }

   public String getPassword()
   {
      return this.mPasswordEdit.getText();
   }

   public String[] getResult()
   {
      return this.mResult;
   }

   /**
    * OK depends only on a non-empty name; an empty password is accepted.
    */
   private void checkComplete()
   {
      if (this.mNameEdit.getText().length() > 0)
      {
         this.OKButton.setEnabled(true);
      }
      else
      {
         this.OKButton.setEnabled(false);
      }
   }

   private void initialize(Composite parent)
   {
      createLoginImage(parent);
      createLoginLabel(parent);
      createNameLabel(parent);
      createNameEdit(parent);
      createPasswordLabel(parent);
      createPasswordEdit(parent);
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.dialogs.Dialog#okPressed()
    */
   @Override
   protected void okPressed()
   {
      // Captured before connecting because the runnable reads the values from mResult, not from
      // the widgets.
      this.mResult = new String[] { getName(), getPassword() };
      // The name is saved even if the connection attempt below fails.
      saveWidgetValues();
      if (this.mDescriptor != null)
      {
         // Each failure becomes an InvocationTargetException carrying a user-readable message.
         // Login and permission failures get fixed texts without logging, while other
         // MTextExceptions, missing classes and any remaining Throwable are logged and shown with
         // the CONNECT_FAILED text.
         IRunnableWithProgress r = new IRunnableWithProgress()
         {
            @Override
            public void run(IProgressMonitor monitor)
               throws InvocationTargetException, InterruptedException
            {
               try
               {
                  LoginDialog.this.mDescriptor.connect(
                     LoginDialog.this.mResult[0], LoginDialog.this.mResult[1]);
               }
               catch (IllegalArgumentException ex)
               {
                  /* Produce a user-friendly error message. */
                  throw new InvocationTargetException(new Exception(
                     Messages.getString("LoginDialog.INVALID_ARG"))); //$NON-NLS-1$
               }
               catch (LoginFailedException ex)
               {
                  throw new InvocationTargetException(new Exception(
                     Messages.getString("LoginDialog.INVALID_LOGIN"))); //$NON-NLS-1$
               }
               catch (InsufficientPermissionsException ex)
               {
                  throw new InvocationTargetException(new Exception(
                     Messages.getString("LoginDialog.INSUFFICIENT_RIGHTS"))); //$NON-NLS-1$
               }
               catch (MTextException ex)
               {
                  String message = Messages.format(
                     "LoginDialog.CONNECT_FAILED", ex.getLocalizedMessage()); //$NON-NLS-1$
                  ControlCenterPlugin.logError(getClass(), message, ex);
                  throw new InvocationTargetException(new Exception(message, ex));
               }
               catch (NoClassDefFoundError ex)
               {
                  String message = Messages.format(
                     "LoginDialog.CONNECT_FAILED", //$NON-NLS-1$
                     "Class not found: " + ex.getMessage()); //$NON-NLS-1$
                  ControlCenterPlugin.logError(getClass(), message, ex);
                  throw new InvocationTargetException(new Exception(message, ex));
               }
               catch (Throwable ex)
               {
                  String message = Messages.format(
                     "LoginDialog.CONNECT_FAILED", ex.getLocalizedMessage()); //$NON-NLS-1$
                  ControlCenterPlugin.logError(getClass(), message, ex);
                  throw new InvocationTargetException(new Exception(message, ex));
               }
            }
         };
         // OK and Cancel are disabled while connecting, so the user can neither submit twice nor
         // close mid-connect.
         setEnabled(false);
         try
         {
            // When busyCursorWhile returns false, okPressed returns before super.okPressed and the
            // dialog stays open. The finally block re-enables the buttons and selects the name
            // text in both cases.
            if (!CommonPlugin.busyCursorWhile(
               getShell(), Messages.format("LoginDialog.BUSY_CONNECTING", //$NON-NLS-1$
                  this.mDescriptor.getDescription()),
               r))
               return;
         }
         finally
         {
            setEnabled(true);
            this.mNameEdit.setFocus();
            this.mNameEdit.setSelection(0, this.mNameEdit.getText().length());
         }
      }
      // Closes the dialog with the OK return code, which execute turns into getResult().
      super.okPressed();
   }

   protected void restoreWidgetValues()
   {
      IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
      // A missing settings object, section or entry leaves mStartName unchanged.
      if (settings != null)
      {
         IDialogSettings loginSection = settings.getSection("LoginDialog"); //$NON-NLS-1$
         if (loginSection != null)
         {
            String lastLogin = loginSection.get("LAST_LOGIN"); //$NON-NLS-1$
            if (lastLogin != null)
               this.mStartName = lastLogin;
         }
      }
   }

   protected void saveWidgetValues()
   {
      IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
      IDialogSettings section = settings.getSection("LoginDialog"); //$NON-NLS-1$
      if (section == null)
         section = settings.addNewSection("LoginDialog"); //$NON-NLS-1$
      section.put("LAST_LOGIN", this.mNameEdit.getText()); //$NON-NLS-1$
   }

   private void setEnabled(boolean value)
   {
      getButton(IDialogConstants.OK_ID).setEnabled(value);
      getButton(IDialogConstants.CANCEL_ID).setEnabled(value);
   }

   public void setName(String name)
   {
      this.mNameEdit.setText(name);
   }

   public void setPassword(String password)
   {
      this.mPasswordEdit.setText(password);
   }

   @Override
   public boolean close()
   {
      // Nulled after disposal so a second close does not dispose the image again.
      if (this.mLoginImage != null)
      {
         this.mLoginImage.dispose();
         this.mLoginImage = null;
      }
      return super.close();
   }
}
