/*
 * Modal Swing dialog that asks for a user name and password and hands them back through the
 * StringBuffers the caller passes in. The static getUserAndPassword builds the dialog, pre-fills
 * the name and can lock it, then blocks in the modal setVisible until the OK or Cancel action
 * hides the window. It copies the fields out only when OK has set the shared result flag. Labels,
 * action texts and the window icon come from the LoginDialogRes bundle. When no owner frame is
 * given, one is borrowed from ApplicationFrame and released after the dialog is disposed.
 */
package de.dorrevia.mtext.util.gui;

import de.dorrevia.mtext.util.misc.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class LoginDialog
    extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Loaded once for the class; every key read here or in getMainIcon must exist in
	 * LoginDialogRes, or getString throws MissingResourceException.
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

  /**
   * jbInit passes both actions to SwingUtil.setupAction with the bundle and their key prefix
   * before binding them to the buttons and the Escape key.
   */
  private OkButtonAction actionOk = new OkButtonAction();
  private CancelButtonAction actionCancel = new CancelButtonAction();

  /**
   * Set true only by the OK action and false by Cancel. Closing the window through the title bar
   * hides it without either action, so the flag keeps false and the call counts as cancelled.
   */
  private boolean mResultOk = false;

  /**
   * Shows the user/password dialog asking the user to enter an username and a password. If the entering of data is
   * confirmed the entered values will be set into to the StringBuffer instances provided as parameters.
   */
  public static boolean getUserAndPassword(Frame ownerFrame, String caption, StringBuffer user, StringBuffer pwd, boolean setUserNameReadOnly) {
    // With a null owner, a frame is borrowed from ApplicationFrame; the finally block releases it
    // only in that case, so a caller's own frame is left alone.
    Frame appFrame = ownerFrame == null? ApplicationFrame.getOwnerFrame(getMainIcon()): ownerFrame;
    LoginDialog dlg = new LoginDialog(appFrame, caption, true);
    try {      
      dlg.setUserName(user.toString());
      // With a name already filled in, the password field is asked for focus and its text is
      // selected.
      if (user.length() > 0) {
        dlg.focusPassword();
      }
      if (setUserNameReadOnly) {
        dlg.setUserNameReadOnly();
      }
      // The dialog was created modal, so this call blocks until an action hides it; the flag read
      // below is final by then.
      dlg.setVisible(true);
      dlg.toFront();
      dlg.requestFocus();
      if (!dlg.mResultOk) {
        return false;
      }
      // Both buffers are cleared and refilled only on OK; after a cancel they keep their incoming
      // contents.
      user.setLength(0);
      user.append(dlg.getUserName());
      pwd.setLength(0);
      pwd.append(dlg.getPassword());
  
      return true;
    }
    finally {
      // Runs on every path, including the early false return, so the dialog is always disposed.
      dlg.dispose();
      if (ownerFrame == null) {
        ApplicationFrame.release();
      }
    }
  }

  private static ImageIcon getMainIcon() {
    return SwingUtil.getIcon(LoginDialogRes.class, res, LoginDialogRes.windowMain_Icon);
  }

  /**
   * Exceptions from building the layout are only printed, so construction still succeeds with
   * possibly incomplete content.
   */
  public LoginDialog(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    try {
      jbInit();
      pack();
      SwingUtil.setLocationRelativeTo(this, null);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Non-modal and untitled, so setVisible returns at once instead of waiting for OK or Cancel.
   */
  public LoginDialog(Frame owner) {
    this(owner, "", false);
  }

  private void jbInit() throws Exception {
    SwingUtil.setupAction(actionOk, LoginDialogRes.class, res, "actionOkButton");
    SwingUtil.setupAction(actionCancel, LoginDialogRes.class, res, "actionCancelButton");

    panel1.setLayout(borderLayout1);
    jPanel2.setLayout(flowLayout1);
    jPanel4.setLayout(gridLayout1);
    gridLayout1.setRows(2);
    jPanel3.setLayout(gridLayout2);
    gridLayout2.setRows(2);
    lblUserName.setText(res.getString("labelUsername_Text"));
    lblPassword.setText(res.getString("labelPassword_Text"));
    edUserName.setText("");

    // Every time the name field gains focus, its whole text is selected so typing replaces it.
    edUserName.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        focusUserName();
      }
    });
    GridLayout gridLayout3 = new GridLayout();
    gridLayout3.setHgap(4);
    gridLayout3.setVgap(2);
    pnlButtons.setLayout(gridLayout3);
    pnlButtons.setBorder(new EmptyBorder(2, 0, 2, 4));    

    pnlSouth.setLayout(new BorderLayout());
    
    btCancel.setAction(actionCancel);
    // Escape anywhere in the window fires the cancel action. Both maps are keyed by the same
    // current NAME value of the action, so they stay matched whatever setupAction set as the name.
    ActionMap actionMap = rootPane.getActionMap();
    InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    inputMap.put(escapeKey, actionCancel.getValue(Action.NAME));
    actionMap.put(actionCancel.getValue(Action.NAME), actionCancel);
    
    btOk.setAction(actionOk);
    btOk.setDefaultCapable(true);
    
    flowLayout1.setAlignment(FlowLayout.LEFT);
    edPassword.setText("");
    edPassword.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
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
    
    // The field column is made as wide as a 16-character string in the password font, but at least
    // 160 pixels, and at least 42 pixels high. For example, a string 130 pixels wide still gives a
    // 160-pixel column.
    Dimension pref = jPanel3.getPreferredSize();
    Rectangle2D stringBounds = edPassword.getFont().getStringBounds("0123456789012345",
        new FontRenderContext(new AffineTransform(), true, true));
    jPanel3.setPreferredSize(new Dimension(Math.max((int)stringBounds.getWidth(), 160), Math.max(pref.height, 42)));
    // Enter triggers OK through the root pane's default button.
    getRootPane().setDefaultButton(btOk);
  }

  void setUserNameReadOnly() {
    edUserName.setEditable(false);
  }

  void setUserName(String userName) {
    edUserName.setText(userName);
  }

  public String getUserName() {
    return edUserName.getText();
  }

  /**
   * Selecting all lets new typing replace an earlier entry.
   */
  public void focusPassword() {
    edPassword.requestFocus();
    edPassword.selectAll();
  }

  public void focusUserName() {
    edUserName.requestFocus();
    edUserName.selectAll();
  }

  public String getPassword() {
    return new String(edPassword.getPassword());
  }

  class CancelButtonAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	CancelButtonAction () {
      super("actionCancelButton");
    }


    /**
     * Hiding the window ends the modal setVisible in getUserAndPassword, which then sees false.
     */
    public void actionPerformed(ActionEvent e) {
      mResultOk = false;
      setVisible(false);
    }

  }


  class OkButtonAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	OkButtonAction() {
      super ("actionOkButton");
    }


    /**
     * Setting the flag before hiding matters, because the caller reads it as soon as setVisible
     * returns.
     */
    public void actionPerformed(ActionEvent e) {
      mResultOk = true;
      setVisible(false);
    }

  }
  
  
  /**
   * Standalone start: shows the dialog on a borrowed frame, ignores the result and releases the
   * frame.
   */
  public static void main(String[] args) {
    LoginDialog dlg = new LoginDialog(ApplicationFrame.getOwnerFrame(getMainIcon()), "Please login", true);
    dlg.setVisible(true);
    ApplicationFrame.release();
  }  

  /**
   * Keeps the button row at least 2.2 Cancel-button widths plus 12 pixels wide, and the grid
   * layout splits that width evenly between OK and Cancel.
   */
  private JPanel pnlButtons = new JPanel() {
    	private static final long serialVersionUID = 1L;

	public Dimension getPreferredSize() {
      Dimension result = super.getPreferredSize();
      if (result == null) {
        return result;
      }
      int minWidth = 0;
      if (btCancel != null) {
        Dimension buttonSize = btCancel.getPreferredSize();
        if (buttonSize != null) {
          // Example: a Cancel button 75 pixels wide gives (int)165.0 + 12 = 177 pixels.
          minWidth = (int)(2.2 * buttonSize.width) + 12;
        }
      }
      if (minWidth > result.width) {
        return new Dimension(minWidth, result.height);
      }
      return result;
    };
  };
  
}
