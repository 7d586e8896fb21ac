/*
 * Builds a scrollable wizard page with one labeled text field and browse button per data source,
 * and one labeled text field per parameter. Both name lists come from the controller for the
 * template chosen on the application selection page. Each text field's document feeds a model
 * entry, so typing updates the model and fires a change event, and getResult wraps the model's
 * lists. initUI rebuilds the model and the rows together, first in the constructor and again on
 * reload. One file chooser is shared by all browse actions and is created lazily on first browse
 * or path set.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Panel to choose data source(s) and parameter(s) for a specific
 * application.
 */
public class DataSelectionPanel extends JPanel implements IWizardPanelResultProvider
{
	/**
	 * Key under which the F2 keystroke and the browse action are linked in each component's input
	 * and action maps.
	 */
	private static final String BROWSE_ACTION_ID = "browse";

// instance data ---------------------------------------------------------------------------------

	private Localizator mLocalizator;
	private DataSelectionPanelController mController;
	private DataSelectionPanelModel mModel;
	/**
	 * Caches one browse button per text component, keyed by that component, so getButtonBrowse
	 * returns the same button on repeat calls.
	 */
	private HashMap mButtons = new HashMap();
	/**
	 * Created on first use by getFileChooser; stays null if creation failed, so callers check for
	 * null.
	 */
	private JFileChooser mFileChooser;
	/**
	 * The first data source text field of the current layout, focused when the panel is shown;
	 * null when there are no data sources.
	 */
	private JComponent mInitialFocusComponent;

	public DataSelectionPanel(DataMappingProvider provider, IWizardPanelResultProvider applicationSelectionPanel,
		Localizator localizator, PropertyChangeSupport propertyChangeSupport) throws Exception
	{
		mLocalizator = localizator;
		// The model must exist before the controller and initUI, because the controller is handed
		// the model and initUI clears it and fills it with one entry per row.
		mModel = new DataSelectionPanelModel(propertyChangeSupport);
		mController = new  DataSelectionPanelController(this, mModel, provider, applicationSelectionPanel);
		initUI();

		addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				// set the initial focus when the panel is shown
				if (mInitialFocusComponent != null)
					mInitialFocusComponent.requestFocusInWindow();
			}
		});
	}

	/**
	 * Creates the chooser on first call. A NullPointerException from the JFileChooser constructor
	 * is logged and swallowed, leaving the field null, so the caller gets null and the next call
	 * tries again.
	 */
	private JFileChooser getFileChooser()
	{
		if (mFileChooser == null)
		{
			try
			{
				mFileChooser = new JFileChooser();
			}
			catch (NullPointerException e)
			{
				Debug.message("Cannot create file chooser. See http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6973685", 2);
			}
		}
		return mFileChooser;
	}

	/**
	 * Returns null until a chooser exists, so asking for the path never forces the chooser to be
	 * created.
	 */
	public String getFileChooserCurrentPath()
	{
		if (mFileChooser == null)
			return null;

		return getFileChooser().getCurrentDirectory().getAbsolutePath();
	}

	/**
	 * A null value keeps the chooser's current directory, or falls back to the empty string when
	 * no chooser exists yet. The chooser is created here if needed, and nothing is set if creation
	 * fails.
	 */
	@SuppressFBWarnings("SECPTI")
	public void setFileChooserCurrentPath(String value)
	{
		if (value == null)
			value = getFileChooserCurrentPath();
		if (value == null)
			value = "";

		File currentDir = new File(value);
		JFileChooser fileChooser = getFileChooser();
		if (fileChooser != null)
			fileChooser.setCurrentDirectory(currentDir);
	}

	/**
	 * Clears the component tree and the model together, so the model's entries stay in the same
	 * order as the rows built after them; reload relies on this to rebuild from the currently
	 * selected application.
	 */
	private void initUI()
	{
		removeAll();
		mModel.clear();
		mInitialFocusComponent = null;

		JPanel mainPanel = new JPanel();
		JPanel helperPanel = new JPanel();
		// Placing mainPanel at the NORTH of helperPanel keeps the rows at their preferred height
		// at the top of the viewport, instead of spreading them over the full height.
		JScrollPane scrollPane = new JScrollPane(helperPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		
		setLayout(new GridLayout());
		add(scrollPane);
		helperPanel.setLayout(new BorderLayout());
		helperPanel.add(mainPanel, BorderLayout.NORTH);
		mainPanel.setLayout(new GridBagLayout());

		// One constraints object is shared and mutated by every create method. Each row sets the
		// fields it needs, and gridy only grows, so rows never overlap.
		GridBagConstraints cc = new GridBagConstraints();
		cc.insets = new Insets(5, 5, 5, 5);
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.gridy = 0;

		createTitle(mainPanel, cc, "DataSelectionPanel_titleDatasources");
		cc.gridy++;
		createDatasourcesPanel(mainPanel, cc);
		cc.gridy++;
		createSeparator(mainPanel, cc);
		cc.gridy++;
		createTitle(mainPanel, cc, "DataSelectionPanel_titleParameters");
		cc.gridy++;
		createParametersPanel(mainPanel, cc);
	}

// IWizardPanelResultProvider --------------------------------------------------------------------

	/**
	 * @see de.dorrevia.mtext.util.gui.IWizardPanelResultProvider#getResult()
	 */
	public IWizardPanelResult getResult()
	{
		// The result holds the model's own lists, not copies, so it reflects later edits and is
		// emptied by the next initUI.
		return mModel.getResult();
	}

// internal methods ------------------------------------------------------------------------------

	private void createTitle(JPanel panel, GridBagConstraints cc, String textId)
	{
		JLabel title = new JLabel();
		title.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		title.setText(mLocalizator.getString(textId));

		cc.gridy++;
		cc.gridx = 0;
		cc.gridwidth = 3;
		cc.weightx = 0.8;
		panel.add(title, cc);
	}

	/**
	 * Like createTitle, starts a fresh row and spans all three columns.
	 */
	private void createSeparator(JPanel panel, GridBagConstraints cc)
	{
		cc.gridy++;
		cc.gridx = 0;
		cc.gridwidth = 3;
		cc.weightx = 0.8;
		panel.add(new JSeparator(), cc);
	}
	
	/**
	 * Adds a row with label, text field and browse button for each data source.
	 * 
	 * @param panel			the panel to add the components to
	 * @param cc 			constraints object for the layout manager
	 */
	private void createDatasourcesPanel(JPanel panel, GridBagConstraints cc)
	{
		// The iterator is empty when no template is selected or no binding is found; then only the
		// titles and the separator appear.
		Iterator<String> it = mController.loadDataSourceNames();
		while (it.hasNext())
		{
			String dsName = it.next();
			
			cc.gridy++;

			// label
			cc.weightx=0.1;
			cc.gridx=0;
			cc.gridwidth=1;
			panel.add(new JLabel(dsName), cc);

			// text field
			cc.weightx=0.9;
			cc.gridx=1;
			JTextField dsTextField = new JTextField();
			// Only the first data source field becomes the initial focus target.
			if (mInitialFocusComponent == null)
				mInitialFocusComponent = dsTextField;
			// The model entry is the field's document listener, so each edit in this field writes
			// the whole text into the entry's value.
			DataSelectionPanelModel.DatasourceInformation dsi = mModel.addDatasource(dsName);
			dsTextField.getDocument().addDocumentListener(dsi);
			panel.add(dsTextField, cc);
	
			// button
			cc.weightx=0;
			cc.gridx=2;
			JButton buttonBrowse = getButtonBrowse(dsTextField);
			panel.add(buttonBrowse, cc);
			// A second BrowseAction for the same field is made for the F2 binding. It opens the
			// same shared chooser and writes into the same field as the button's action.
			Action actionBrowse = getActionBrowse(dsTextField);

			// Support for F2
			setupF2Shortcut(dsTextField, actionBrowse);
			setupF2Shortcut(buttonBrowse, actionBrowse);
		}
	}

	/**
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F2 fire while the target or anything inside it has
	 * focus; the keystroke triggers on key press, not on release.
	 */
	private void setupF2Shortcut(JComponent target, Action actionBrowse) 
	{
		InputMap inputMap = target.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, false), BROWSE_ACTION_ID);
		
		ActionMap actionMap = target.getActionMap();
		actionMap.put(BROWSE_ACTION_ID, actionBrowse);
	}

	/**
	 * Creates the button to browse a file name (or gets the one created by a prior call before). 
	 */
	private JButton getButtonBrowse(JTextComponent textComponent) 
	{
		JButton button = (JButton) mButtons.get(textComponent);
		if (button == null)
		{
			button = new JButton(getActionBrowse(textComponent));
			mButtons.put(textComponent, button);
		}
		return button;
	}

	private Action getActionBrowse(JTextComponent textComponent) 
	{
		return new BrowseAction(textComponent);
	}

	/**
	 * Fills its text field with the absolute path of a file picked in the shared chooser, starting
	 * in the directory of the path already typed.
	 */
	class BrowseAction extends AbstractAction
	{
		private final JTextComponent mTextComponent;

		public BrowseAction(JTextComponent textComponent)
		{
			super(mLocalizator.getString("..."));
			mTextComponent  = textComponent;
		}

		/** 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			// find owner dialog
			Dialog parentDialog = null;
			// getParent here is the enclosing panel's, since AbstractAction has none. The walk
			// stops at the first Dialog ancestor, which becomes the chooser's owner, or leaves
			// null if the panel is not inside a dialog.
			for (Container parent = getParent(); parent != null; parent = parent.getParent())
			{
				if (parent instanceof java.awt.Dialog)
				{
					parentDialog = (java.awt.Dialog)parent;
					break;
				}
			}

			String fullPath = mTextComponent.getText();
			JFileChooser dialog = getFileChooser();
			if (dialog == null)
				return;

			if (fullPath != null && ! "".equals(fullPath))
			{
				// Keeps everything up to and including the last separator: with separator / the
				// text /data/in.xml gives /data/. Text without a separator gives index -1 and so
				// an empty string.
				int index = fullPath.lastIndexOf(File.separator);
				String dirName = fullPath.substring(0, index+1);
				setFileChooserCurrentPath(dirName);
			}
			else
				setFileChooserCurrentPath(null);

			dialog.setDialogTitle(mLocalizator.getString("DataSelectionPanel_titleOpenDatasourceFile"));
			dialog.setDialogType(JFileChooser.OPEN_DIALOG);
			dialog.setMultiSelectionEnabled(false);

			// Get information from user
			if (dialog.showOpenDialog(parentDialog) == JFileChooser.APPROVE_OPTION)
			{
				// A cancelled dialog or a null selection leaves the field unchanged. Setting the
				// text fires the field's document listener and so updates the model.
				File selectedFile = dialog.getSelectedFile();
				if( selectedFile != null )
					mTextComponent.setText(selectedFile.getAbsolutePath());
			}
		}
	}


	/**
	 * Adds a row with label and text field for each parameter.
	 * 
	 * @param panel			the panel to add the components to
	 * @param cc 			constraints object for the layout manager
	 */
	private void createParametersPanel(JPanel panel, GridBagConstraints cc)
	{
		// Parameter fields span columns 1 and 2, because parameters have no browse button.
		Iterator<String> it = mController.loadParameterNames();
		while (it.hasNext())
		{
			String parameterName = it.next();
	
			cc.gridy++;

			// label
			cc.weightx=0.2;
			cc.gridx=0;
			cc.gridwidth=1;
			panel.add(new JLabel(parameterName), cc);

			// text field
			cc.weightx=0.8;
			cc.gridx=1;
			cc.gridwidth=2;
			JTextField paramTextField = new JTextField();
			// As with data sources, the entry listens to the field's document and takes its full
			// text on each edit.
			DataSelectionPanelModel.ParameterInformation pi = mModel.addParameter(parameterName);
			paramTextField.getDocument().addDocumentListener(pi);
			panel.add(paramTextField, cc);
		}
	}

	/**
	 * Reloads the data source names and parameters from the
	 * data binding of the currently active application.
	 */
	public void reload()
	{
		initUI();
	}

	/**
	 * getResult builds a new result object on each call, so for this panel this always returns
	 * true.
	 */
	public boolean isResultValid()
	{
		if (getResult() != null)
			return true;

		return false;
	}
	
	public DataSelectionPanelController getController()
	{
		return mController;
	}

}
