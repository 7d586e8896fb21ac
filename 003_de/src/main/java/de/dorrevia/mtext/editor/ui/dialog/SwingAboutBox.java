package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.ManifestUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

public class SwingAboutBox extends SwingUIDialog implements DialogResources.AboutDialogStrings {

  private static final long serialVersionUID = -4324963089010957398L;

  private JPanel jContentPane = null;

  private JLabel labelSplash = null;

  private JPanel panelBottom = null;

  private JButton buttonOk = null;

  private JPanel panelInfo = null;

  private JLabel labelProduct = null;

  private JLabel labelVersion = null;

  private JLabel labelCopyright1 = null;

  private JLabel labelCopyright2 = null;

  private Action mActionOK;

  /**
   * MessageFormat pattern loaded in initDialog(); used for both the client version and the server
   * version labels.
   */
  private String mVersionFormat;

  private JPanel panelInfoSplash = null;

  private JLabel mLabelServerVersion = null;

  private JLabel mLabelServerName = null;

  private JLabel mLabelServerDesc = null;

  /**
   * MessageFormat pattern loaded in initDialog() and applied by setServerName().
   */
  private String mServerNameFormat;

  public SwingAboutBox(Dialog owner, DialogConfiguration configuration, Localizator localizator,
      IHelpSystemProvider helpSystem) throws HeadlessException {
    super(owner, true, configuration);
    // Must run before initDialog(), which dereferences labels that only exist once
    // getPanelInfoSplash() has run.
    initialize();
    // Centres on the owner only after initialize() has set the final size, so the placement uses
    // the 501x430 bounds.
    setLocationRelativeTo(owner);
    initDialog(localizator, helpSystem);
  }

  public SwingAboutBox(Frame owner, DialogConfiguration configuration, Localizator localizator,
      IHelpSystemProvider helpSystem) throws HeadlessException {
    super(owner, true, configuration);
    initialize();
    setLocationRelativeTo(owner);
    initDialog(localizator, helpSystem);
  }

  private void initDialog(Localizator localizator, IHelpSystemProvider helpSystem) {
    // Help
    helpSystem.enableHelpKey(getRootPane(), "versionsinfo.htm");

    // Creates the shared OK action if needed; the button already holds it, so setting NAME below
    // also relabels the button.
    Action actionOK = getActionOK();
    actionOK.putValue(javax.swing.Action.NAME, localizator.getString("AboutDialogOK_BUTTON"));
    String date = ManifestUtilities.getReleaseDate(this.getClass());
    String year = date.substring(0, 4);
    labelCopyright1.setText(localizator.formatString("AboutDialogCOPYRIGHT1", year));
    labelCopyright2.setText(localizator.getString("AboutDialogCOYPRIGHT2"));
    // Both format strings are read with the extra true flag, unlike the other texts, and are only
    // used later by the setters.
    this.mServerNameFormat = localizator.getString("AboutDialogSERVER_FORMAT", true);
    this.mVersionFormat = localizator.getString("AboutDialogVERSION_FORMAT", true);
    labelProduct.setText(localizator.getString("AboutDialogPRODUCT"));
    URL url = localizator.getResourceUrl(localizator.getString("AboutDialogSPLASH_ICON"));
    // A missing splash resource leaves the label without an icon instead of failing.
    if ( url != null ) {
      labelSplash.setIcon(new ImageIcon(url));
    }
    setTitle(localizator.getString("AboutDialogDIALOG_TITLE"));

    // Escape and Enter both map to the same action in the window-wide input map, so either key
    // closes the dialog wherever focus is.
    String actionName = "actionOK";
    final JPanel contentPane = getJContentPane();
    contentPane.getActionMap().put(actionName, actionOK);
    contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), actionName);
    contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), actionName);
  }

  /**
   * This method initializes panelBottom
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getPanelBottom() {
    if ( panelBottom == null ) {
      panelBottom = new JPanel();
      panelBottom.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
      panelBottom.add(getButtonOk(), null);
    }
    return panelBottom;
  }

  private Action getActionOK() {
    if ( mActionOK == null ) {
      mActionOK = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
          // Only hides the dialog; the modal show() call in the caller returns at this point.
          hide();
        }

      };
    }
    return mActionOK;
  }

  /**
   * This method initializes buttonOk
   * 
   * @return javax.swing.JButton
   */
  private JButton getButtonOk() {
    if ( buttonOk == null ) {
      buttonOk = new JButton();
      buttonOk.setText("OK");
      buttonOk.setPreferredSize(new Dimension(80, 27));
      // setAction takes its text from the action, so the literal "OK" above is replaced by the
      // action's NAME (empty until initDialog sets it).
      buttonOk.setAction(getActionOK());
    }
    return buttonOk;
  }

  /**
   * This method initializes panelInfo
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getPanelInfo() {
    if ( panelInfo == null ) {
      panelInfo = new JPanel();
      panelInfo.setLayout(new BorderLayout());
      panelInfo.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
      panelInfo.setBackground(Color.white);

      panelInfo.add(getPanelInfoSplash(), BorderLayout.NORTH);
    }
    return panelInfo;
  }

  /**
   * This method initializes this
   * 
   */
  private void initialize() {
    // Fixed size, matched to the 450x290 splash panel plus the bottom button bar; the dialog
    // cannot be resized.
    this.setSize(501, 430);
    this.setResizable(false);
    this.setTitle("About");
    this.setContentPane(getJContentPane());
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if ( jContentPane == null ) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      // Calling getPanelBottom() and getPanelInfo() here is what creates all labels, since each
      // getter builds its part on first call.
      jContentPane.add(getPanelBottom(), BorderLayout.SOUTH);
      jContentPane.add(getPanelInfo(), BorderLayout.CENTER);
    }
    return jContentPane;
  }

  void setVersion(String value) {
    // The value fills the {0} placeholder; for example, a pattern of "Version {0}" with "4.2"
    // shows "Version 4.2".
    labelVersion.setText(MessageFormat.format(mVersionFormat, new Object[] { value }));
  }

  void setServerName(String name) {
    mLabelServerName.setText(MessageFormat.format(mServerNameFormat, new Object[] { name }));
  }

  void setServerVersion(String value) {
    // A null server version hides the label rather than formatting a null value; any non-null
    // value makes it visible again.
    if ( value == null ) {
      mLabelServerVersion.setVisible(false);
    } else {
      mLabelServerVersion.setVisible(true);
      // Uses the same pattern as the client version, so both lines read alike.
      mLabelServerVersion.setText(MessageFormat.format(mVersionFormat, new Object[] { value }));
    }
  }

  void setServerDesc(String desc) {
    mLabelServerDesc.setText(desc);
  }

  /**
   * Picks a font family in order of preference: "Arial Narrow" is returned as soon as it is found,
   * otherwise Arial, then Helvetica, then the logical "SansSerif" family. For example, with
   * installed families {"Helvetica", "Arial"}, the loop ends with both set and Arial is returned.
   */
  String findArialNarrow() {
    String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    String arial = null;
    String helvetica = null;
    for (int i = 0; i < fonts.length; i++) {
      if ( "Arial Narrow".equals(fonts[i]) ) {
        return fonts[i];
      }
      if ( "Arial".equals(fonts[i]) ) {
        arial = fonts[i];
      }
      if ( "Helvetica".equals(fonts[i]) ) {
        helvetica = fonts[i];
      }
    }
    if ( arial != null ) {
      return arial;
    } else if ( helvetica != null ) {
      return helvetica;
    } else {
      return "SansSerif";
    }
  }

  /**
   * This method initializes panelInfoSplash
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getPanelInfoSplash() {
    if ( panelInfoSplash == null ) {
      // Labels are placed absolutely from x=17: product at y=100, version at 118, server name at
      // 142, server version at 156 and description at 170, so each step adds the height of the
      // line above plus spacing.
      int x, y;
      x = 17;
      y = 100;
      int copyrightY = 256;
      labelSplash = new JLabel();
      labelSplash.setText("");
      labelSplash.setPreferredSize(new Dimension(450, 290));
      // With a null layout, the splash label needs an explicit size and location, otherwise it
      // would have zero size and not paint.
      labelSplash.setSize(new Dimension(450, 290));
      labelSplash.setLocation(new Point(0, 0));
      labelSplash.setVisible(true);

      labelProduct = new JLabel();
      labelProduct.setFont(new Font(findArialNarrow(), Font.BOLD, 16));
      labelProduct.setForeground(Color.red);
      labelProduct.setHorizontalAlignment(SwingConstants.LEFT);
      labelProduct.setSize(new Dimension(180, 19));
      labelProduct.setLocation(new Point(x, y));
      // Placeholder texts starting with "--" are overwritten by initDialog() or the setters.
      labelProduct.setText("-- JEdi for M/TEXT");
      y += 18;

      labelVersion = new JLabel();
      labelVersion.setFont(new Font("Arial", Font.PLAIN, 12));
      labelVersion.setLocation(new Point(x, y));
      labelVersion.setHorizontalAlignment(SwingConstants.LEFT);
      labelVersion.setSize(new Dimension(180, 16));
      labelVersion.setText("-- Version 0.0.0.3");
      y += 24;

      mLabelServerName = new JLabel();
      mLabelServerName.setFont(new Font("Arial", Font.PLAIN, 12));
      mLabelServerName.setLocation(new Point(x, y));
      mLabelServerName.setHorizontalAlignment(SwingConstants.LEFT);
      mLabelServerName.setSize(new Dimension(180, 16));
      mLabelServerName.setText("-- Server name");
      y += 14;

      mLabelServerVersion = new JLabel();
      mLabelServerVersion.setFont(new Font("Arial", Font.PLAIN, 12));
      mLabelServerVersion.setLocation(new Point(x, y));
      mLabelServerVersion.setHorizontalAlignment(SwingConstants.LEFT);
      mLabelServerVersion.setSize(new Dimension(180, 16));
      mLabelServerVersion.setText("-- Server version");
      y += 14;

      mLabelServerDesc = new JLabel();
      mLabelServerDesc.setFont(new Font("Arial", Font.PLAIN, 12));
      mLabelServerDesc.setLocation(new Point(x, y));
      mLabelServerDesc.setHorizontalAlignment(SwingConstants.LEFT);
      mLabelServerDesc.setSize(new Dimension(180, 16));
      mLabelServerDesc.setText("-- Server description");

      labelCopyright2 = new JLabel();
      labelCopyright2.setHorizontalAlignment(SwingConstants.LEFT);
      labelCopyright2.setSize(new Dimension(200, 16));
      labelCopyright2.setLocation(new Point(x, copyrightY + 14));
      labelCopyright2.setText("-- Sample Vendor Ltd");
      labelCopyright1 = new JLabel();
      labelCopyright1.setHorizontalAlignment(SwingConstants.LEFT);
      labelCopyright1.setSize(new Dimension(200, 16));
      labelCopyright1.setLocation(new Point(x, copyrightY));
      labelCopyright1.setText("-- Copyright (c) 1980-2006");
      panelInfoSplash = new JPanel();
      // Null layout, so every child keeps the bounds set above.
      panelInfoSplash.setLayout(null);
      // The panel takes the splash size (450x290) because a null layout gives no preferred size of
      // its own.
      panelInfoSplash.setPreferredSize(labelSplash.getPreferredSize());
      panelInfoSplash.add(labelProduct, null);
      panelInfoSplash.add(labelVersion, null);
      panelInfoSplash.add(mLabelServerName, null);
      panelInfoSplash.add(mLabelServerVersion, null);
      panelInfoSplash.add(mLabelServerDesc, null);
      panelInfoSplash.add(labelCopyright1, null);
      panelInfoSplash.add(labelCopyright2, null);
      // Added last so it has the highest index and Swing paints it beneath the text labels, which
      // makes it act as the background image.
      panelInfoSplash.add(labelSplash, null);
    }
    return panelInfoSplash;
  }

}
