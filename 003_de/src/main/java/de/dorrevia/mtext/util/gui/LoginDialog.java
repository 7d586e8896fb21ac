/*
 * Shows a modal Swing dialog that asks for a user name and password and hands the entered values
 * back to the caller. The static getUserAndPassword builds the dialog, using the shared
 * ApplicationFrame as owner when no frame is passed, and pre-fills the user name. It shows the
 * dialog, which blocks until the OK or Cancel action sets mResultOk and hides it, and then copies
 * the field texts into the caller's StringBuffers only on OK. jbInit lays out a label column
 * beside a field column, with the buttons at the bottom right, and binds Escape to Cancel and
 * Enter to OK.
 */
package de.dorrevia.mtext.util.gui;

import de.dorrevia.mtext.util.misc.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Dialog prompting for user name and password.
 * 
 * 
 */
public class LoginDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once when the class is initialised; if the bundle cannot be found, getBundle throws
     * MissingResourceException and the class cannot be used.
     */
    static ResourceBundle res = ResourceBundle.getBundle("de.dorrevia.mtext.util.gui.LoginDialogRes");

  private JPanel panel1 = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel2 = new JPanel();
  private JPanel jPanel3 = new JPanel();
  private FlowLayout flowLayout1 = new FlowLayout();
  private JPanel jPanel4 = new JPanel();
  private GridLayout gridLayout1 = new GridLayout();
  private GridLayout gridLayout2 = new GridLayout();
  private JLabel lblUserName = new JLabel();
  private JLabel lblPassword = new JLabel();
  private JTextField edUserName = new JTextField();
  private JPanel pnlSouth = new JPanel();
  private JButton btCancel = new JButton();
  private JButton btOk = new JButton();
  private JPasswordField edPassword = new JPasswordField();
  private OkButtonAction actionOk = new OkButtonAction();
  private CancelButtonAction actionCancel = new CancelButtonAction();

  /**
   * Widens the button panel so the two buttons share enough room even when their own preferred
   * sizes are small.
   */
  private JPanel pnlButtons =
    new JPanel()
    {
      /**
       * Make buttons not too small
       */
      public Dimension getPreferredSize()
      {
        Dimension result = super.getPreferredSize();
        if (result == null)
        {
          return result;
        }
        int   minWidth = 0;
        // min width of buttons is 2.2 times the cancel button + border
        if (btCancel != null)
        {
          Dimension buttonSize = btCancel.getPreferredSize();
          if (buttonSize != null)
          {
            // Example: a cancel button 80 pixels wide gives (int)(2.2 * 80) + 12 = 188, so a panel
            // that would be 170 wide is reported as 188 wide at the same height.
            minWidth = (int) (2.2 * buttonSize.width) + 12;
          }
        }
        if (minWidth > result.width)
        {
          return new Dimension(minWidth, result.height);
        }
        return result;
      }
    };

  /**
   * The result of dialog, if true password and username are valid
   */
  private boolean mResultOk = false;

  /**
   * Create and show a user name / password dialog
   * 
   * @param ownerFrame
   * @param caption
   * @param user
   * @param pwd
   * @param setUserNameReadOnly true -> set user name read only? (= just prompt password)
   * @return true - if entered values are valid, false - if entered were cancelled
   */
  public static boolean getUserAndPassword(Frame ownerFrame, String caption, StringBuffer user,
      StringBuffer pwd, boolean setUserNameReadOnly)
  {
    // A null owner borrows the shared frame, which raises its usage count; the finally block below
    // releases it again only in that case.
    Frame appFrame = ownerFrame == null ? ApplicationFrame.getOwnerFrame(getMainIcon()) : ownerFrame;
    LoginDialog dlg = new LoginDialog(appFrame, caption, true);
    try
    {
      dlg.setUserName(user.toString());
      // With a user name already supplied, the caret starts in the password field with its text
      // selected.
      if (user.length() > 0)
      {
        // focus password if user name not empty
        dlg.focusPassword();
      }
      if (setUserNameReadOnly)
      {
        dlg.setUserNameReadOnly();
      }
      // The dialog is modal, so this call returns only after OK or Cancel hides it or the window
      // is closed. Closing the window leaves mResultOk false and counts as a cancel.
      dlg.setVisible(true);
      dlg.toFront();
      dlg.requestFocus();
      if (dlg.mResultOk)
      {
        // okay -> get result
        user.setLength(0);
        user.append(dlg.getUserName());
        pwd.setLength(0);
        pwd.append(dlg.getPassword());
      }
      else
      {
        return false;
      }
    }
    finally
    {
      // Runs on the false return and on exceptions too, so the dialog is always disposed and a
      // borrowed frame is always released.
      dlg.dispose();
      if (ownerFrame == null)
      {
        ApplicationFrame.release();
      }
    }
    return true;
  }

  /**
   * Get main icon for this dialog
   * 
   * @return the main icon
   */
  private static ImageIcon getMainIcon()
  {
    return SwingUtil.getIcon(LoginDialogRes.class, res, "windowMain_Icon");
  }

  /**
   * Construct the frame
   */
  public LoginDialog(Frame frame, String title, boolean modal)
  {
    super(frame, title, modal);
    try
    {
      // A failure during setup is only printed, so the dialog is still constructed, possibly
      // incomplete.
      jbInit();
      pack();
      SwingUtil.setLocationRelativeTo(this, null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Construct the frame
   */
  public LoginDialog(Frame owner)
  {
    // Creates a non-modal dialog with an empty title.
    this(owner, "", false);
  }

  /**
   * Component initialization
   */
  private void jbInit() throws Exception
  {
    // assign resources of loginform
    SwingUtil.setupAction(this.actionOk, LoginDialogRes.class, res, "actionOkButton");
    // This must run before the Escape binding below, which reads the action's NAME after setup.
    SwingUtil.setupAction(this.actionCancel, LoginDialogRes.class, res, "actionCancelButton");

    panel1.setLayout(borderLayout1);
    jPanel2.setLayout(flowLayout1);
    jPanel4.setLayout(gridLayout1);
    gridLayout1.setRows(2);
    jPanel3.setLayout(gridLayout2);
    gridLayout2.setRows(2);
    lblUserName.setText(res.getString("labelUsername_Text"));
    lblPassword.setText(res.getString("labelPassword_Text"));
    edUserName.setText("");
    // Selecting all text on focus lets new typing replace the old value.
    edUserName.addFocusListener(
      new FocusAdapter()
      {
        public void focusGained(FocusEvent e)
        {
          focusUserName();
        }
      });
    GridLayout gridLayout3 = new GridLayout();
    gridLayout3.setHgap(4);
    gridLayout3.setVgap(2);
    pnlButtons.setLayout(gridLayout3);
    pnlButtons.setBorder(new EmptyBorder(2, 0, 2, 4));
    pnlSouth.setLayout(new BorderLayout());
    btCancel.setAction(this.actionCancel);
    // this code is needed to assign escape key to cancel button
    {
      ActionMap actionMap = this.rootPane.getActionMap();
      // WHEN_IN_FOCUSED_WINDOW makes Escape trigger Cancel whichever component has focus. The same
      // NAME value is the key in both maps, which links the keystroke to the action.
      InputMap inputMap = this.rootPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
      KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
      inputMap.put(escapeKey, this.actionCancel.getValue(Action.NAME));
      actionMap.put(this.actionCancel.getValue(Action.NAME), this.actionCancel);
    }
    btOk.setAction(this.actionOk);
    btOk.setDefaultCapable(true);
    flowLayout1.setAlignment(FlowLayout.LEFT);
    edPassword.setText("");
    edPassword.addFocusListener(
      new FocusAdapter()
      {
        public void focusGained(FocusEvent e)
        {
          focusPassword();
        }
      });
    getContentPane().add(panel1);
    panel1.add(jPanel2, BorderLayout.CENTER);
    jPanel2.add(jPanel4, null);
    jPanel4.add(lblUserName, null);
    jPanel4.add(lblPassword, null);
    jPanel2.add(jPanel3, null);
    jPanel3.add(edUserName, null);
    jPanel3.add(edPassword, null);
    panel1.add(pnlSouth, BorderLayout.SOUTH);
    pnlSouth.add(pnlButtons, BorderLayout.EAST);
    pnlButtons.add(btOk, null);
    pnlButtons.add(btCancel, null);
    {
      // set min size of password field dependent on font and desired chars
      Dimension pref = jPanel3.getPreferredSize();
      Font f = this.edPassword.getFont();
      // Measures a 16-digit sample in the field's font. If it is 120 pixels wide, the field column
      // still gets 160, and its height is at least 42.
      Rectangle2D stringBounds = f.getStringBounds("0123456789012345", new FontRenderContext(new AffineTransform(), true, true));
      jPanel3.setPreferredSize(new Dimension(Math.max((int)stringBounds.getWidth(), 160), Math.max(pref.height, 42)));
    }
    // The Enter key presses OK from anywhere in the dialog.
    getRootPane().setDefaultButton(btOk);
  }
  
  void setUserNameReadOnly()
  {
    this.edUserName.setEditable(false);
  }

  void setUserName(String userName)
  {
    this.edUserName.setText(userName);
  }

  public String getUserName()
  {
    return this.edUserName.getText();
  }

  public void focusPassword()
  {
    this.edPassword.requestFocus();
    this.edPassword.selectAll();
  }

  public void focusUserName()
  {
    this.edUserName.requestFocus();
    this.edUserName.selectAll();
  }

  public String getPassword()
  {
    // The field returns a char array, which is turned into a String for callers.
    return new String(this.edPassword.getPassword());
  }

  class CancelButtonAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    CancelButtonAction()
    {
      super("actionCancelButton");
    }

    public void actionPerformed(ActionEvent e)
    {
      // The flag is written before hiding, because hiding ends the modal wait in
      // getUserAndPassword, which then reads the flag.
      mResultOk = false; // cancel pressed!
      setVisible(false);
    }
  }

  class OkButtonAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    OkButtonAction()
    {
      super("actionOkButton");
    }

    public void actionPerformed(ActionEvent e)
    {
      // The flag is set before setVisible(false) so the waiting caller sees the OK result.
      mResultOk = true; // okay pressed!
      setVisible(false);
    }
  }

  /**
   * Shows the login dialog
   * 
   * @param args
   */
  public static void main(String[] args)
  {
    // Demo entry point: it borrows the shared frame, blocks on the modal dialog, then releases the
    // frame without reading the entered values.
    LoginDialog dlg =
      new LoginDialog(ApplicationFrame.getOwnerFrame(getMainIcon()), "Please login", true);
    dlg.setVisible(true);
    ApplicationFrame.release();
  }
}
