/*
 * Builds the Swing layout of a dialog with two tabs: a "Fields" tab holding a label, an "all
 * variables" check box, a multi-select list and a read-only value field, and a "Providers" tab
 * holding a label, a tree and a read-only field. Each component is created lazily by its getter on
 * first call and cached in a field, so later calls return the same instance. Building starts in
 * initialize, where getJContentPane pulls in the button panel and the tabbed pane, which in turn
 * pull in their children. The package-private getters hand the finished components to code outside
 * this file. No data or listeners beyond focus handling are set up here.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

public class SwingVariableDialog extends SwingUIDialog
{
  /**
   * Tab indexes; getTabbedPane inserts each tab at its constant, so index 0 is the fields tab and
   * index 1 the providers tab, and swapping the values would swap the tabs.
   */
  static final int VARIABLE_TAB = 0;
  static final int DATA_PROVIDER_TAB = 1;

  private static final long serialVersionUID = -8969865782086221761L;

  private JPanel jContentPane = null;

  private JPanel pnlFields = null;

  private JLabel lblFields = null;

  private JScrollPane spFields = null;

  private JList lstFields = null;

  private JTextField tfFieldValue = null;

  SwingOkCancelPanel panelButtons = null;

  private JPanel pnlLabels = null;

  private JCheckBox chkAllFields = null;

  private JTabbedPane tabbedPane = null;

  private JTree mTree = null;

  private JScrollPane mSPTree = null;

  private JPanel mTreeParts = null;

  private JLabel mTreeLabel = null;

  private JTextField mTreeTextField = null;

  /**
   * Both constructors build the content, then pack so the dialog takes its preferred size, and
   * only then centre it on the owner, since centring needs the final size.
   */
  SwingVariableDialog(Dialog owner, DialogConfiguration config, IHelpSystemProvider helpSystemProvider)
    throws HeadlessException
  {
    super(owner, config);
    initialize(helpSystemProvider);
    pack();
    setLocationRelativeTo(owner);
  }

  SwingVariableDialog(Frame owner, DialogConfiguration config, IHelpSystemProvider helpSystemProvider)
    throws HeadlessException
  {
    super(owner, config);
    initialize(helpSystemProvider);
    pack();
    setLocationRelativeTo(owner);
  }

  SwingOkCancelPanel getPanelButtons()
  {
    if (panelButtons == null)
    {
      panelButtons = new SwingOkCancelPanel();
    }
    return panelButtons;
  }

  JTabbedPane getTabbedPane()
  {
    if (tabbedPane == null)
    {
      tabbedPane = new JTabbedPane();

      // The String passed as constraints becomes the tab title and the int is the insert position;
      // the fields tab must be added first so that index 1 is valid for the second call.
      tabbedPane.add(getPnlFields(), "Fields", VARIABLE_TAB);
      tabbedPane.add(getTreeParts(), "Providers", DATA_PROVIDER_TAB);
    }
    return tabbedPane;
  }

  private JPanel getTreeParts()
  {
    if (mTreeParts == null)
    {
      mTreeParts = new JPanel();
      mTreeParts.setLayout(new BorderLayout());

      mTreeParts.add(getTreeLabel(), BorderLayout.NORTH);
      mTreeParts.add(getTreePane(), BorderLayout.CENTER);
      mTreeParts.add(getTreeTextField(), BorderLayout.SOUTH);
    }
    return mTreeParts;
  }

  JLabel getTreeLabel()
  {
    if (mTreeLabel == null)
    {
      mTreeLabel = new JLabel();
      mTreeLabel.setText("Providers list");
    }
    return mTreeLabel;
  }

  JTextField getTreeTextField()
  {
    if (mTreeTextField == null)
    {
      mTreeTextField = new JTextField();
      mTreeTextField.setEditable(false);
    }
    return mTreeTextField;
  }

  private JScrollPane getTreePane()
  {
    if (mSPTree == null)
    {
      mSPTree = new JScrollPane();
      mSPTree.setViewportView(getTree());
    }
    return mSPTree;
  }

  JTree getTree()
  {
    if (mTree == null)
    {
      // Tree nodes of type ProviderTreeNode are shown by their getLabel text, and any other value
      // falls back to the default JTree text.
      mTree = new JTree()
      {
        public String convertValueToText(Object value, boolean selected,
          boolean expanded, boolean leaf, int row,
          boolean hasFocus)
        {
          if (value instanceof SwingVariableDialogController.ProviderTreeNode)
          {
            return ((SwingVariableDialogController.ProviderTreeNode) value).getLabel();
          }
          return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }
      };
      // With the root hidden, only its children appear as top-level entries.
      mTree.setRootVisible(false);
    }
    return mTree;
  }

  /**
   * The order matters: getJContentPane is what creates panelButtons through getPanelButtons, so
   * the direct field access on the next line depends on it running first. Dialog configuration is
   * applied last, after all components exist.
   */
  private void initialize(IHelpSystemProvider helpSystem)
  {
    setContentPane(getJContentPane());
    panelButtons.setupDefaultButton(getRootPane());

    helpSystem.enableHelpKey(getRootPane(), "variableeinfgen.htm");
    applyDialogConfiguration();
  }

  private JPanel getJContentPane()
  {
    if (jContentPane == null)
    {
      jContentPane = new JPanel();
      BorderLayout borderLayout = new BorderLayout();
      jContentPane.setLayout(borderLayout);

      jContentPane.add(getPanelButtons(), BorderLayout.SOUTH);
      jContentPane.add(getTabbedPane(), BorderLayout.CENTER);
    }
    return jContentPane;
  }

  private JPanel getPnlFields()
  {
    if (pnlFields == null)
    {
      pnlFields = new JPanel();
      BorderLayout borderLayout = new BorderLayout();
      pnlFields.setLayout(borderLayout);

      pnlFields.add(getPnlLabels(), BorderLayout.NORTH);
      pnlFields.add(getSpFields(), BorderLayout.CENTER);
      pnlFields.add(getTfFieldValue(), BorderLayout.SOUTH);

      // Links the label to the list, so that an assistive or mnemonic action on the label targets
      // the list.
      getLblFields().setLabelFor(getLstFields());
    }
    return pnlFields;
  }

  private JPanel getPnlLabels()
  {
    if (pnlLabels == null)
    {
      pnlLabels = new JPanel();
      pnlLabels.setLayout(new BorderLayout());
      pnlLabels.add(getLblFields(), BorderLayout.WEST);
      pnlLabels.add(getChkAllFields(), BorderLayout.EAST);
    }
    return pnlLabels;
  }

  private JScrollPane getSpFields()
  {
    if (spFields == null)
    {
      spFields = new JScrollPane();
      spFields.setViewportView(getLstFields());
    }
    return spFields;
  }

  JLabel getLblFields()
  {
    if (lblFields == null)
    {
      lblFields = new JLabel();
      lblFields.setText("Fields list");
    }
    return lblFields;
  }

  JCheckBox getChkAllFields()
  {
    if (chkAllFields == null)
    {
      chkAllFields = new JCheckBox();
      chkAllFields.setText("Show all variables");
    }
    return chkAllFields;
  }

  JList getLstFields()
  {
    if (lstFields == null)
    {
      lstFields = new JList();
      // When the list gains focus, is non-empty and has nothing selected, row 0 is selected, so
      // focus always lands on a visible selection; an empty list is left alone.
      lstFields.addFocusListener(new FocusListener()
      {
        public void focusGained(FocusEvent e)
        {
          if (lstFields.getModel().getSize() > 0)
          {
            if (lstFields.getSelectedIndex() == -1)
            {
              lstFields.setSelectedIndex(0);
            }
          }
        }

        public void focusLost(FocusEvent e)
        {
        }
      });
      createColorFocusListener(lstFields);
      lstFields.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    return lstFields;
  }

  /**
   * The selection colour is captured when the listener is created, so the list's current selection
   * background is the one restored whenever focus returns. Losing focus switches the selection to
   * the look-and-feel colour "inactiveCaption", which shows the list as inactive.
   */
  private void createColorFocusListener(final JList table)
  {
    // Remember the default color for the selected element
    final Color selectionColor = table.getSelectionBackground();

    FocusListener listener = new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        // When focus is gained, set the default color for a selected element
        table.setSelectionBackground(selectionColor);
      }

      public void focusLost(FocusEvent e)
      {
        // Use the inactive color when focus is lost
        table.setSelectionBackground(UIManager.getColor("inactiveCaption"));
      }
    };
    table.addFocusListener(listener);
  }

  /**
   * Read-only, so the field only shows text and the user cannot type into it.
   */
  JTextField getTfFieldValue()
  {
    if (tfFieldValue == null)
    {
      tfFieldValue = new JTextField();
      tfFieldValue.setEditable(false);
    }
    return tfFieldValue;
  }
}
