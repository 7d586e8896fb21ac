/*
 * Runs a Swing spell-check dialog. It shows the word under check, lets the user type a correction
 * or pick one from a suggestion list, and offers replace, ignore, back, forward, suggestion and
 * close commands. Each command is an Action that only forwards to a SpellDialogController made in
 * the constructor, and the controller drives the dialog back through the setters and getters
 * below. Construction follows a fixed order: fields, then the component tree, then localized texts
 * and listeners, then stored options. The auto-suggest flag and the window size are read from and
 * written to a "spelldialog" sub-storage, and registered listeners are told when the window opens
 * and closes.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.ui.EditorProgress;
import de.dorrevia.mtext.editor.ui.IProgress;
import de.dorrevia.mtext.editor.ui.IProgressParent;
import de.dorrevia.mtext.editor.ui.ProgressOptions;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Component fields are created lazily by the private getters below and stay null until initialize
 * builds the content pane; each later getter call returns the same instance.
 */
class SwingSpellDialog extends SwingUIDialog implements ISpellcheckDialog, DialogResources.SpellDialogStrings, ISpellDialogUI
{

	private static final long serialVersionUID = 8738004813374823430L;

	private JPanel jContentPane = null;

	private JPanel panelRight = null;

	private JPanel panelMain = null;

	private JPanel panelButtons = null;

	private JButton buttonReplaceAll = null;

	private JButton buttonReplace = null;

	private JButton buttonIgnoreAll = null;

	private JButton buttonIgnore = null;

	private JButton buttonBack = null;

	private JButton buttonForward = null;

	private JButton buttonSuggestions = null;

	private JButton buttonClose = null;

	private JPanel panelOptions = null;

	private JCheckBox buttonAutoSuggest = null;
	
	/**
	 * Stays null when the engine reports an empty blacklist for the word locale, because
	 * getPanelOptions then never creates it; every use of it checks for null first.
	 */
	private JCheckBox buttonBlacklistErrorsOnly = null;

	private JPanel panelOptionsContainer = null;

	private JLabel labelLanguage = null;

	/**
	 * Index 0 holds the string "default" and later entries hold Locales; getCurrentLocale and the
	 * renderer both rely on this layout.
	 */
	private JComboBox comboLanguages = null;

	private JLabel labelWord = null;

	private JTextField editWord = null;

	private JLabel labelCorrection = null;

	private JTextField editCorrection = null;

	private JLabel labelSuggestions = null;

	private JScrollPane scrollSuggestions = null;

	private JList listSuggestions = null;

	/**
	 * Kept as a field so initDialog can replace the placeholder title of the main panel's border
	 * with the localized one.
	 */
	private TitledBorder correctionGroupTitle;

	private Action actionClose;

	private Action actionSuggestions;

	private Action actionNext;

	private Action actionPrevious;

	private Action actionReplace;

	private Action actionReplaceAll;

	private Action actionIgnore;

	private Action actionIgnoreAll;

	private SwingLocalizator mLocalizator;

	/**
	 * Receives every user command; it is created before initialize because building the options
	 * panel and the language combo already queries it.
	 */
	final private SpellDialogController mController;
	
	/**
	 * Kept for pack and hide, which reload and save options without being handed a storage.
	 */
	private OptionStorage mOptionStorage;
	
	/**
	 * Initial checked state of the blacklist-errors checkbox, applied when that checkbox is
	 * created.
	 */
	private boolean mShowOnlyBlackListErrors;

	/**
	 * Raw list of ISpellcheckDialogListener in registration order; a listener added twice is
	 * notified twice per event.
	 */
	private ArrayList mListeners = new ArrayList();

	private final DialogFactory mDialogFactory;
	
	/**
	 * Queried by getPanelOptions during initialize, so it must be assigned before initialize runs.
	 */
	private SpellcheckerEngine mSpellcheckerEngine;

	/**
	 * The order of steps matters: the controller and engine must exist before initialize, since
	 * getPanelOptions and getComboLanguages call them; initDialog needs the components that
	 * initialize creates; loadOptions needs the auto-suggest checkbox.
	 */
	SwingSpellDialog(final Frame parent,
			final DialogFactory dialogFactory,
			DialogConfiguration configuration,
			SpellcheckerEngine spell,
			OptionStorage optionStorage,
			IHelpSystemProvider helpSystem,
			boolean showOnlyBlackListErrors) throws HeadlessException
	{
		super(parent, configuration);
		mController = new SpellDialogController(this, spell);
		mOptionStorage = optionStorage;
		mDialogFactory = dialogFactory;
		mShowOnlyBlackListErrors = showOnlyBlackListErrors;
		mSpellcheckerEngine = spell;
		initialize();
		initDialog(helpSystem);
		loadOptions(optionStorage);
	}
	
	/**
	 * Same construction sequence as the Frame constructor, for a dialog owned by another dialog.
	 */
	SwingSpellDialog(final Dialog parent,
			final DialogFactory dialogFactory,
			DialogConfiguration configuration,
			SpellcheckerEngine spell,
			OptionStorage optionStorage,
			IHelpSystemProvider helpSystem,
			boolean showOnlyBlackListErrors) throws HeadlessException
	{
		super(parent, configuration);
		mController = new SpellDialogController(this, spell);
		mOptionStorage = optionStorage;
		mDialogFactory = dialogFactory;
		mShowOnlyBlackListErrors = showOnlyBlackListErrors;
		mSpellcheckerEngine = spell;
		initialize();
		initDialog(helpSystem);
		loadOptions(optionStorage);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		// Fetched first because initDialog and the language renderer both read from it.
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class
				.getName());

		this.setContentPane(getJContentPane());
		// Placeholder title; initDialog replaces it with the localized one.
		this.setTitle("-- Spellcheck");
		applyDialogConfiguration();
	}

	/**
	 * Applies the stored auto-suggest flag and window size. With no storage, or with a stored
	 * width or height that is not positive, the current size is kept and only grown to fit the
	 * blacklist checkbox.
	 */
	void loadOptions(OptionStorage optionStorage)
	{
		boolean windowSizeSet = false;

		if (optionStorage != null)
		{
			optionStorage = optionStorage.getSubStorage("spelldialog");
			SpellDialogOptions options = new SpellDialogOptions();
			options.load(optionStorage);
			// setSelected on the checkbox fires no action event, so restoring the flag here does
			// not itself request suggestions.
			if (options.isShowSuggestions() != isAutoSuggestions())
				setAutoSuggestions(options.isShowSuggestions());

			Dimension d = new Dimension(options.getWindowWidth(), options.getWindowHeight());
			// Zero or negative means no size was stored, so, for example, a stored 0 x 0 skips
			// this branch.
			if (d.width > 0 && d.height > 0)
			{
				windowSizeSet = true;
				setSize(d);
				
				// Update dialog location
				Container parent = getParent();
				// Centers on screen first, then relative to the parent; Swing also centers on
				// screen when the parent is null or not showing.
				setLocationRelativeTo(null);
				setLocationRelativeTo(parent);
			}
		}

		// Without a stored size the height grows by the checkbox's preferred height, e.g. 400 x
		// 300 with a 23-pixel checkbox becomes 400 x 323. The += acts on the copy that getSize
		// returns, so only setSize changes the dialog.
		if (!windowSizeSet && buttonBlacklistErrorsOnly != null)
			setSize(getSize().width, getSize().height += buttonBlacklistErrorsOnly.getPreferredSize().height);
	}

	/**
	 * Loads the stored options before changing them so the object starts from the stored state;
	 * only the auto-suggest flag and the current width and height are replaced before storing.
	 */
	void saveOptions(OptionStorage optionStorage)
	{
		if (optionStorage != null)
		{
			optionStorage = optionStorage.getSubStorage("spelldialog");
			SpellDialogOptions options = new SpellDialogOptions();
			options.load(optionStorage);
			options.setShowSuggestions(isAutoSuggestions());

			Dimension d = getSize();
			options.setWindowHeight(d.height);
			options.setWindowWidth(d.width);

			options.store(optionStorage);
		}

	}

	/**
	 * Must run after initialize. It localizes the components built there, wraps each command in an
	 * Action, and wires the list, checkbox, Escape key and window listeners.
	 */
	private void initDialog(IHelpSystemProvider helpSystem)
	{

		helpSystem.enableHelpKey(getRootPane(), "gezielterechtschreibprfungaufrufen.htm");

		setTitle(mLocalizator.getString("SpellDialogDIALOG_TITLE"));

		mLocalizator.setupLabel("SpellDialogSUGGESTIONS_CAPTION",
				labelSuggestions);
		// Linking each label to its field lets the label's mnemonic move focus to that field.
		labelSuggestions.setLabelFor(listSuggestions);
		mLocalizator.setupLabel("SpellDialogWORD_CAPTION", labelWord);
		labelWord.setLabelFor(editWord);
		correctionGroupTitle.setTitle(mLocalizator
				.getString("SpellDialogCORRECTION_GROUP"));
		mLocalizator.setupLabel("SpellDialogCORRECTION_CAPTION", labelCorrection);
		labelCorrection.setLabelFor(editCorrection);
		mLocalizator.setupLabel("SpellDialogLANGUAGE_CAPTION", labelLanguage);
		labelLanguage.setLabelFor(comboLanguages);

		mLocalizator.setupButtonText("SpellDialogSHOW_SUGGESTIONS_CAPTION",
				buttonAutoSuggest);

		// The checkbox exists only for a non-empty blacklist; see getPanelOptions.
		if (buttonBlacklistErrorsOnly != null)
			mLocalizator.setupButtonText("SpellDialogBLACKLIST_ERRORS_ONLY",
					buttonBlacklistErrorsOnly);

		// Setup Actions
		actionClose = new AbstractAction()
		{

			private static final long serialVersionUID = 8268778338735442577L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performClose();
			}

		};
		mLocalizator.setupAction("SpellDialogac_CLOSE", actionClose);
		SwingLocalizator.setButtonAction(buttonClose, actionClose);

		actionSuggestions = new AbstractAction()
		{

			private static final long serialVersionUID = -242600181080994132L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performSuggestions();
			}

		};
		mLocalizator.setupAction("SpellDialogac_SUGGESTIONS", actionSuggestions);
		SwingLocalizator.setButtonAction(buttonSuggestions, actionSuggestions);

		actionNext = new AbstractAction()
		{

			private static final long serialVersionUID = 814973402663167979L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performNext();
			}

		};
		mLocalizator.setupAction("SpellDialogac_NEXT", actionNext);
		SwingLocalizator.setButtonAction(buttonForward, actionNext);

		actionPrevious = new AbstractAction()
		{

			private static final long serialVersionUID = 6178612467466691167L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performPrevious();
			}

		};
		mLocalizator.setupAction("SpellDialogac_PREVIOUS", actionPrevious);
		SwingLocalizator.setButtonAction(buttonBack, actionPrevious);

		actionReplace = new AbstractAction()
		{

			private static final long serialVersionUID = 6377343238926278672L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performReplace();
			}

		};
		mLocalizator.setupAction("SpellDialogac_REPLACE", actionReplace);
		SwingLocalizator.setButtonAction(buttonReplace, actionReplace);

		actionReplaceAll = new AbstractAction()
		{

			private static final long serialVersionUID = -9069776982527546968L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performReplaceAll();
			}

		};
		mLocalizator.setupAction("SpellDialogac_REPLACEALL", actionReplaceAll);
		SwingLocalizator.setButtonAction(buttonReplaceAll, actionReplaceAll);

		actionIgnore = new AbstractAction()
		{

			private static final long serialVersionUID = -6454233432971211614L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performIgnore();
			}

		};
		mLocalizator.setupAction("SpellDialogac_IGNORE", actionIgnore);
		SwingLocalizator.setButtonAction(buttonIgnore, actionIgnore);

		actionIgnoreAll = new AbstractAction()
		{
			private static final long serialVersionUID = 1139253050892806923L;

			public void actionPerformed(ActionEvent e)
			{

				mController.performIgnoreAll();
			}
		};
		mLocalizator.setupAction("SpellDialogac_IGNOREALL", actionIgnoreAll);
		SwingLocalizator.setButtonAction(buttonIgnoreAll, actionIgnoreAll);
		// A separate label key sets the Ignore all button's text after the Action was bound, so
		// the button text can differ from the action's own name.
		mLocalizator.setupButtonText("SpellDialogac_IGNOREALL_label",
				buttonIgnoreAll);

		// Setup single selection model for suggestion list
		listSuggestions.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		listSuggestions.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{

					public void valueChanged(ListSelectionEvent e)
					{

						// Acts only after the selection has settled. An index of -1, as when
						// setSuggestions installs a new model and the selection is cleared, leaves
						// the correction field unchanged.
						if (!e.getValueIsAdjusting())
						{
							int index = listSuggestions.getSelectionModel()
									.getMaxSelectionIndex();
							if (index > -1)
							{
								String value = (String) listSuggestions
										.getModel().getElementAt(index);
								editCorrection.setText(value);
							}

						}
					}

				});

		// Setup action for doubleclick on suggestion list
		listSuggestions.addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent e)
			{

				// The selection listener has put the clicked suggestion into the correction field;
				// a double click then runs replace, but only while replace is enabled. The event
				// carries the action's name as its command.
				if (e.getClickCount() == 2 && actionReplace.isEnabled())
					actionReplace.actionPerformed(new ActionEvent(
							listSuggestions, ActionEvent.ACTION_PERFORMED,
							(String) actionReplace.getValue(Action.NAME)));
			}

			public void mouseEntered(MouseEvent e)
			{

			}

			public void mouseExited(MouseEvent e)
			{

			}

			public void mousePressed(MouseEvent e)
			{

			}

			public void mouseReleased(MouseEvent e)
			{

			}
		});

		// Add listener for auto-suggest checkbox
		buttonAutoSuggest.getModel().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{

				// Only checking the box requests suggestions at once; unchecking does nothing here
				// and just stops later automatic requests that depend on isAutoSuggestions.
				if (buttonAutoSuggest.isSelected())
					mController.performSuggestions();
			}
		});

		// Setup action for escape key
		ActionMap actions = getRootPane().getActionMap();
		String name = (String) actionClose.getValue(Action.NAME);
		actions.put(name, actionClose);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), name);

		getRootPane().getActionMap().put(name, actionClose);

		// Forwards the window's opened and closed events to the registered spell-check dialog
		// listeners.
		addWindowListener(new WindowAdapter()
		{

			public void windowClosed(WindowEvent e)
			{
				fireWindowClosed();
			}

			public void windowOpened(WindowEvent e)
			{
				fireWindowOpened();
			}

		});
	}

	public void setVisible(boolean value)
	{

		// Computed before super.setVisible, because afterwards isVisible already reports the new
		// state. It disposes only when a visible dialog is hidden under DISPOSE_ON_CLOSE, which
		// execute sets; hiding a dialog that is already hidden does not dispose it.
		boolean dispose = !value && value != isVisible()
				&& getDefaultCloseOperation() == DISPOSE_ON_CLOSE;

		super.setVisible(value);

		if (dispose)
			dispose();
	}

	public String getCurrentWord()
	{

		return editWord.getText();
	}

	public void currentLanguageChanged()
	{
		// The renderer draws the "default" entry from the controller's current word locale, so a
		// repaint is needed when that locale changes.
		getComboLanguages().repaint();
	}

	public void setCurrentWord(String word)
	{

		editWord.setText(word);
	}

	/**
	 * Selects the first wordLength characters so typing overwrites them; e.g. "Haus" with length 4
	 * selects the whole text.
	 */
	public void setEditCorrection(String word, int wordLength)
	{

		editCorrection.setText(word);
		editCorrection.select(0, wordLength);
	}

	public void setEnableReplaceAll(boolean value)
	{

		actionReplaceAll.setEnabled(value);
	}

	public void setEnableReplace(boolean value)
	{

		actionReplace.setEnabled(value);
	}

	public void setSuggestions(List suggestions)
	{

		// Replaces the whole model; JList clears the selection, which the selection listener
		// ignores.
		listSuggestions.setModel(getSuggestionListModel(suggestions));
	}

	public String getCorrectedWord()
	{

		return editCorrection.getText();
	}

	public boolean isAutoSuggestions()
	{
		return buttonAutoSuggest.isSelected();
	}

	public void setAutoSuggestions(boolean value)
	{

		buttonAutoSuggest.setSelected(value);
	}

	/**
	 * Reports false when the checkbox was never created.
	 */
	public boolean isBlacklistErrorsOnly()
	{
		if (buttonBlacklistErrorsOnly != null)
			return buttonBlacklistErrorsOnly.isSelected();
		
		return false;
	}
	
	public void setBlacklistErrorsOnly(boolean value)
	{
		if (buttonBlacklistErrorsOnly != null)
			buttonBlacklistErrorsOnly.setSelected(value);
	}
	
	/**
	 * Starts a wait-cursor progress on this dialog and returns it as an opaque token; hand that
	 * token to restoreCursor to stop it.
	 */
	public Object showWaitCursor()
	{
		IProgress result = new EditorProgress(createProgressParent(), ProgressOptions.OPTIONS_WAIT_CURSOR);
		result.start();
		return result;
	}

	/**
	 * customData must be the object returned by showWaitCursor; anything else fails the cast.
	 */
	public void restoreCursor(Object customData)
	{
		((IProgress) customData).stop();
	}
	
	public Locale getCurrentLocale()
	{
		// Index 0 is the "default" entry and yields null; any other index yields its Locale, e.g.
		// index 2 is the second installed language.
		int selected = getComboLanguages().getSelectedIndex();
		if (selected == 0) // default locale
			return null;
		else
			return (Locale)getComboLanguages().getModel().getElementAt(selected);
	}
	
	/**
	 * Reads the given list directly instead of copying it, so the list must not be null and later
	 * changes to it show up when the JList next queries the model.
	 */
	private ListModel getSuggestionListModel(List suggestions)
	{
		final List suggestionList = suggestions;
		ListModel result = new AbstractListModel()
		{

			private static final long serialVersionUID = -7943750761080565778L;

			public int getSize()
			{
				return suggestionList.size();
			}

			public Object getElementAt(int index)
			{
				return suggestionList.get(index);
			}

		};

		return result;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{

		// Buttons and options sit on the east side; the main panel in the center takes any extra
		// space.
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getPanelButtons(), BorderLayout.EAST);
			jContentPane.add(getPanelMain(), BorderLayout.CENTER);
		}

		return jContentPane;
	}

	/**
	 * This method initializes panelRight
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelButtons()
	{

		// Puts the button grid at the top and the options below it, with a vertical gap of 5 and a
		// 6-pixel top border.
		if (panelRight == null)
		{
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(5);

			panelRight = new JPanel();
			panelRight.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
			panelRight.setLayout(borderLayout);
			panelRight.add(getPanel(), BorderLayout.NORTH);
			panelRight.add(getPanelOptionsContainer(), BorderLayout.CENTER);
		}

		return panelRight;
	}

	/**
	 * This method initializes panelMain
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelMain()
	{

		if (panelMain == null)
		{
			// Column 0 holds labels anchored top-left and column 1 holds fields stretched
			// horizontally. Rows are word (0), correction (1) and suggestions (2); only the
			// suggestion list has vertical weight, so extra height goes to it.
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.fill = GridBagConstraints.BOTH;
			gridBagConstraints6.gridy = 2;
			gridBagConstraints6.weightx = 1.0;
			gridBagConstraints6.weighty = 1.0;
			gridBagConstraints6.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints6.gridx = 1;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints5.insets = new Insets(5, 0, 0, 5);
			gridBagConstraints5.gridy = 2;
			labelSuggestions = new JLabel();
			labelSuggestions.setText("-- Suggestions");
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints4.gridx = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints3.insets = new Insets(5, 0, 0, 5);
			gridBagConstraints3.gridy = 1;
			labelCorrection = new JLabel();
			labelCorrection.setText("-- Correction");
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints1.insets = new Insets(0, 0, 0, 5);
			gridBagConstraints1.gridy = 0;
			labelWord = new JLabel();
			labelWord.setText("-- Word");
			panelMain = new JPanel();
			panelMain.setLayout(new GridBagLayout());
			// Kept in correctionGroupTitle so initDialog can replace the placeholder title.
			correctionGroupTitle = BorderFactory.createTitledBorder(null,
					"-- Correction", TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null);
			panelMain.setBorder(correctionGroupTitle);
			panelMain.add(labelWord, gridBagConstraints1);
			panelMain.add(getEditWord(), gridBagConstraints2);
			panelMain.add(labelCorrection, gridBagConstraints3);
			panelMain.add(getEditCorrection(), gridBagConstraints4);
			panelMain.add(labelSuggestions, gridBagConstraints5);
			panelMain.add(getScrollSuggestions(), gridBagConstraints6);
		}

		return panelMain;
	}

	/**
	 * This method initializes panelButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanel()
	{

		if (panelButtons == null)
		{
			// Four rows of two buttons, filled row by row: Replace all and Replace, Ignore all and
			// Ignore, Back and Forward, Suggestions and Close.
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(4);
			gridLayout.setColumns(2);
			panelButtons = new JPanel();
			panelButtons.setLayout(gridLayout);
			panelButtons.add(getButtonReplaceAll(), null);
			panelButtons.add(getButtonReplace(), null);
			panelButtons.add(getButtonIgnoreAll(), null);
			panelButtons.add(getButtonIgnore(), null);
			panelButtons.add(getButtonBack(), null);
			panelButtons.add(getButtonForward(), null);
			panelButtons.add(getButtonSuggestions(), null);
			panelButtons.add(getButtonClose(), null);
		}

		return panelButtons;
	}

	/**
	 * This method initializes buttonReplaceAll
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonReplaceAll()
	{

		if (buttonReplaceAll == null)
		{
			buttonReplaceAll = new JButton();
			buttonReplaceAll.setText("-- Replace all");
		}

		return buttonReplaceAll;
	}

	/**
	 * This method initializes buttonReplace
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonReplace()
	{

		if (buttonReplace == null)
		{
			buttonReplace = new JButton();
			buttonReplace.setText("-- Replace");
		}

		return buttonReplace;
	}

	/**
	 * This method initializes buttonIgnoreAll
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonIgnoreAll()
	{

		if (buttonIgnoreAll == null)
		{
			buttonIgnoreAll = new JButton();
			buttonIgnoreAll.setText("-- Ignore all");
		}

		return buttonIgnoreAll;
	}

	/**
	 * This method initializes buttonIgnore
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonIgnore()
	{

		if (buttonIgnore == null)
		{
			buttonIgnore = new JButton();
			buttonIgnore.setText("-- Ignore");
		}

		return buttonIgnore;
	}

	/**
	 * This method initializes buttonBack
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonBack()
	{

		if (buttonBack == null)
		{
			buttonBack = new JButton();
			buttonBack.setText("-- Back");
		}

		return buttonBack;
	}

	/**
	 * This method initializes buttonForward
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonForward()
	{

		if (buttonForward == null)
		{
			buttonForward = new JButton();
			buttonForward.setText("-- Forward");
		}

		return buttonForward;
	}

	/**
	 * This method initializes buttonSuggestions
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonSuggestions()
	{

		if (buttonSuggestions == null)
		{
			buttonSuggestions = new JButton();
			buttonSuggestions.setText("-- Suggestions");
		}

		return buttonSuggestions;
	}

	/**
	 * This method initializes buttonClose
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonClose()
	{

		if (buttonClose == null)
		{
			buttonClose = new JButton();
			buttonClose.setText("-- Close");
		}

		return buttonClose;
	}

	/**
	 * This method initializes panelOptions
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelOptions()
	{

		if (panelOptions == null)
		{
			labelLanguage = new JLabel();
			labelLanguage.setText("-- Language");
			GridLayout gridLayout1 = new GridLayout();
			gridLayout1.setColumns(1);
			// Zero rows with one column makes a single column with as many rows as there are
			// children.
			gridLayout1.setRows(0);
			panelOptions = new JPanel();
			panelOptions.setLayout(gridLayout1);
			panelOptions.add(getButtonAutoSuggest(), null);
			// The blacklist checkbox is added only when the engine has blacklist entries for the
			// controller's word locale; otherwise its field stays null.
			if (!mSpellcheckerEngine.isBlackListEmpty(mController.getWordLocale()))
				panelOptions.add(getButtonBlacklistErrorsOnly(), null);
			panelOptions.add(labelLanguage, null);
			panelOptions.add(getComboLanguages(), null);
		}

		return panelOptions;
	}

	/**
	 * This method initializes buttonAutoSuggest
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getButtonAutoSuggest()
	{

		if (buttonAutoSuggest == null)
		{
			buttonAutoSuggest = new JCheckBox();
			buttonAutoSuggest.setText("-- Show suggestions automatically");
		}

		return buttonAutoSuggest;
	}

	/**
	 * This method initializes buttonBlacklistErrorsOnly
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getButtonBlacklistErrorsOnly()
	{
		if (buttonBlacklistErrorsOnly == null)
		{
			buttonBlacklistErrorsOnly = new JCheckBox();
			buttonBlacklistErrorsOnly.setText("-- Blacklist errors only");
			// Sets the model directly, which fires no action event.
			buttonBlacklistErrorsOnly.getModel().setSelected(mShowOnlyBlackListErrors);
		}
		
		return buttonBlacklistErrorsOnly;
	}
	
	/**
	 * This method initializes panelOptionsContainer
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelOptionsContainer()
	{

		if (panelOptionsContainer == null)
		{
			panelOptionsContainer = new JPanel();
			panelOptionsContainer.setLayout(new BorderLayout());
			// Placing the options at NORTH keeps them at their preferred height at the top of the
			// container.
			panelOptionsContainer.add(getPanelOptions(), BorderLayout.NORTH);
		}

		return panelOptionsContainer;
	}

	/**
	 * This method initializes comboLanguages
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getComboLanguages()
	{

		if (comboLanguages == null)
		{
			comboLanguages = new JComboBox();
			DefaultComboBoxModel model = (DefaultComboBoxModel) comboLanguages
					.getModel();

			// Include 'default'
			model.addElement("default");

			Locale[] languages = mController.getInstalledLanguages();
			for (int i = 0; i < languages.length; i++)
			{
				model.addElement(languages[i]);
			}

			comboLanguages.setRenderer(getLanguageComboRenderer());
			comboLanguages.setEditable(false);
		}

		return comboLanguages;
	}

	private Icon getLocaleIcon(Locale locale)
	{
		return mLocalizator.getLocaleIcon(locale);
	}
	
	ListCellRenderer getLanguageComboRenderer()
	{
		// One label and one border are shared by all cells and reconfigured on every call, as is
		// usual for Swing renderers.
		final JLabel label = new JLabel();
		final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		
		ListCellRenderer result = new ListCellRenderer()
		{

			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus)
			{
				// Installed languages show their own icon and name.
				if (value instanceof Locale)
				{
					label.setIcon(getLocaleIcon((Locale)value));
					
					String text = getLocaleLabel((Locale)value);
					label.setText(text);
				}
				else
				{
					// The "default" entry is drawn as the controller's current word locale inside
					// the localized default-language text.
					value = mController.getWordLocale();
					label.setIcon(getLocaleIcon((Locale)value));
					
					String text = mLocalizator.formatString("SpellDialogDEFAULT_LANGUAGE", new Object[] { getLocaleLabel((Locale)value) });
					label.setText(text);
				}
				
				label.setOpaque(true);
				
				if (isSelected)
				{
					label.setBackground(list.getSelectionBackground());
					label.setForeground(list.getSelectionForeground());
				}
				else
				{
					label.setBackground(list.getBackground());
					label.setForeground(list.getForeground());
				}
				
				// Uses the look-and-feel focus border for the focused cell and a 1-pixel empty
				// border otherwise.
				label.setBorder((cellHasFocus) ? UIManager
						.getBorder("List.focusCellHighlightBorder")
						: noFocusBorder);

				return label;
			}

			// Looks up a localized label under "SpellDialog" plus the locale string, e.g.
			// "SpellDialogde_DE", and falls back to the locale's display name in the UI locale
			// when none exists.
			private String getLocaleLabel(Locale value)
			{
				String text = mLocalizator.getLabel("SpellDialog" + value.toString());
				if (text == null)
					text = value.getDisplayName(UI.getInstance().getLocale());
				
				return text;
			}

		};
		
		return result;
	}

	/**
	 * This method initializes editWord
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEditWord()
	{

		if (editWord == null)
		{
			editWord = new JTextField();
			// The word under check is shown read-only; the controller sets it through
			// setCurrentWord.
			editWord.setEnabled(false);
		}

		return editWord;
	}

	/**
	 * This method initializes editCorrection
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getEditCorrection()
	{

		if (editCorrection == null)
		{
			editCorrection = new JTextField();
		}

		return editCorrection;
	}

	/**
	 * This method initializes scrollSuggestions
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollSuggestions()
	{

		if (scrollSuggestions == null)
		{
			scrollSuggestions = new JScrollPane();
			scrollSuggestions.setViewportView(getListSuggestions());
		}

		return scrollSuggestions;
	}

	/**
	 * This method initializes listSuggestions
	 * 
	 * @return javax.swing.JList
	 */
	private JList getListSuggestions()
	{

		if (listSuggestions == null)
		{
			listSuggestions = new JList();
		}

		return listSuggestions;
	}

	/**
	 * After packing, the Replace all button is given a height of at least 26 pixels, and stored
	 * options are reapplied so a saved size replaces the packed size.
	 */
	public void pack()
	{

		super.pack();

		Dimension size = buttonReplaceAll.getSize();
		// e.g. a packed height of 22 becomes 26, while 30 stays 30. GridLayout sizes every cell
		// from its largest preferred child, so this raises the whole button grid.
		size.height = Math.max(size.height, 26);
		buttonReplaceAll.setPreferredSize(size);
		buttonReplaceAll.setSize(size);

		loadOptions(mOptionStorage);
	}

	public ISpellDocument getDocument()
	{

		return mController.getDocument();
	}

	public void setDocument(ISpellDocument document)
	{

		mController.setDocument(document);
	}

	/**
	 * Searches for the first word before showing the dialog. It returns 128 and disposes when the
	 * controller finds none, and returns 1 after the dialog has been shown.
	 */
	public int execute()
	{

		int result = 1;

		Container parent = getParent();
		// The parent shows a wait cursor during the search; the finally block restores it even
		// when findNextWord throws.
		if (parent != null)
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			// Set before the search so that later hiding, through the setVisible override,
			// disposes the dialog.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			if (!mController.findNextWord(true, true))
			{
				dispose();
				return 128;
			}
		}
		finally
		{
			if (parent != null)
				parent.setCursor(Cursor.getDefaultCursor());
		}

		setVisible(true);

		return result;
	}

	/**
	 * Swing routes setVisible(false) through hide, so options are saved on every close of a
	 * visible dialog; hiding an already hidden one saves nothing.
	 */
	public void hide()
	{

		if (isVisible())
			saveOptions(mOptionStorage);

		super.hide();
	}

	public void dispose()
	{

		// Clears the localizator, then releases the controller, then the window resources.
		mLocalizator = null;

		mController.dispose();

		super.dispose();
	}

	public ISpellCaret getCaret()
	{
		return mController.getCaret();
	}

	public void setCaret(ISpellCaret caret)
	{
		mController.setCaret(caret);
	}
	
	/**
	 * Adapts this dialog's AWT cursor to the editor's progress interface. There is no IWindow, and
	 * the update hooks do nothing, so isUpdating always reports false.
	 */
	IProgressParent createProgressParent()
	{
		final IProgressParent result = new IProgressParent()
		{

			public CursorShape getCursor()
			{
				return SwingDeviceUtil.awtCursorToCursorShape(SwingSpellDialog.this.getCursor());
			}

			public IWindow getWindow()
			{
				return null;
			}

			public void setCursor(CursorShape value)
			{
				SwingSpellDialog.this.setCursor(SwingDeviceUtil.cursorShapeToAwtCursor(value));
			}

			public void beginUpdate()
			{
			}

			public void endUpdate()
			{
			}

			public boolean isUpdating()
			{
				return false;
			}

		};

		return result;
	}
	
	/**
	 * Listeners are notified in the order added; removing one removes its first occurrence.
	 */
	public void addSpellcheckDialogListener(ISpellcheckDialogListener l)
	{
		mListeners.add(l);
	}
	
	public void removeSpellcheckDialogListener(ISpellcheckDialogListener l)
	{
		mListeners.remove(l);
	}
	
	private void fireWindowOpened()
	{
		// Reads the count once and notifies each listener by index in registration order.
		int count = mListeners.size();
		for (int i = 0; i < count; i++)
		{
			ISpellcheckDialogListener l = (ISpellcheckDialogListener)mListeners.get(i);
			l.windowOpened(this);
		}
	}
	
	private void fireWindowClosed()
	{
		int count = mListeners.size();
		for (int i = 0; i < count; i++)
		{
			ISpellcheckDialogListener l = (ISpellcheckDialogListener)mListeners.get(i);
			l.windowClosed(this);
		}
	}

	public boolean showRestartConfirmation()
	{
		// Asks the dialog factory for a yes or no answer, using the localized confirmation text
		// and title and this dialog's parent window.
		return mDialogFactory.yesNoConfirm("", mDialogFactory.getParentWindow(this), mLocalizator.getString( "SpellDialogRESTART_CONFIRMATION" ), mLocalizator.getString( "SpellDialogCONFIRMATION_TITLE" ), 2);
	}

	public boolean isReplaceEnabled()
	{
		// Reads the same enabled state that gates the double-click replace on the suggestion list.
		return actionReplace.isEnabled();
	}
}
