/*
 * A wizard panel that shows the document folder tree below the provider's root folder and reports
 * the folder chosen last. Construction builds the model, the controller and the tree. The
 * controller supplies the tree's listener, which writes the chosen folder name into the model, and
 * getResult reads it back from there. Until a folder is chosen, the result is null and
 * isResultValid is false.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.ui.DocumentListComponentResource;
import de.dorrevia.mtext.editor.ui.IDocumentTreeListener;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingDocumentListTreePanel;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class FolderSelectionPanel extends JPanel implements IWizardPanelResultProvider
{
  private Localizator mLocalizator;

  private FolderSelectionPanelController mController;
  private FolderSelectionPanelModel mModel;

  private SwingDocumentListTreePanel mFolderTreePanel;

  private JPanel mPanel;

  /**
   * Propagates anything thrown by provider.getRootDocumentFolder. The localizator given here
   * serves only the title; the tree uses its own document-list localizator.
   */
  public FolderSelectionPanel(IServerSideProvider provider, Localizator localizator) throws Exception
  {
    mLocalizator = localizator;
    mModel = new FolderSelectionPanelModel(provider.getRootDocumentFolder());
    mController = new FolderSelectionPanelController(this, mModel);
    // initUI needs the model and the controller to exist already, because building the tree
    // registers the controller's listener.
    initUI();
  }

  private void initUI()
  {
    mPanel = new JPanel();
    mPanel.setLayout(new BorderLayout());

    JLabel title = new JLabel();
    title.setBorder(new EmptyBorder(new Insets(5, 0, 5, 0)));
    title.setText(mLocalizator.getString("FolderSelectionPanel_titleFolders"));

    JPanel folderTreePanel = getFolderTreePanel();

    // The vertical scrollbar is always shown; the horizontal one appears only when needed.
    JScrollPane scrollPane = new JScrollPane(folderTreePanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    mPanel.add(title, BorderLayout.NORTH);
    mPanel.add(scrollPane, BorderLayout.CENTER);

    // A single-cell GridLayout lets the inner panel fill this whole panel.
    setLayout(new GridLayout());
    add(mPanel);
  }

  public IWizardPanelResult getResult()
  {
    return mModel.getResult();
  }

  private void reregisterListener()
  {
    // Removing the previous listener first keeps at most one controller listener on the tree.
    unregisterListener();
    registerListener();
  }

  private void unregisterListener()
  {
    // Null before the first registration, so nothing is removed then.
    IDocumentTreeListener listener = mController.getDocumentTreeListener();
    if (listener != null)
    {
      mFolderTreePanel.removeDocumentTreeListener(listener);
    }
  }

  private void registerListener()
  {
    mFolderTreePanel.addDocumentTreeListener(mController.createDocumentTreeListener());
  }

  private JPanel getFolderTreePanel()
  {
    // The tree is built once; later calls return the same instance.
    if (mFolderTreePanel == null)
    {
      IDocumentFolder root = mModel.getRootFolder();

      SwingLocalizator localizator = SwingLocalizator
          .getLocalizator(DocumentListComponentResource.class.getName());

      // TODO maybe give plusErisExclMetaDocs and plusAdditionalNodes as method parameter
      // make it also part of the IServerSideProvider ?
      // sometimes it is not desired to have the possibility to add new folders below the current selected one
      mFolderTreePanel = new SwingDocumentListTreePanel(localizator, root, /* plusErisExclMetaDocs = */
          true, /* plusAdditionalNodes = */ true);
      reregisterListener();
    }
    return mFolderTreePanel;
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();

    // Detaches the controller's listener from the tree when this panel is finalized, after the
    // superclass finalizer has run.
    unregisterListener();
  }

  @Override
  public boolean isResultValid()
  {
    if (getResult() != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
