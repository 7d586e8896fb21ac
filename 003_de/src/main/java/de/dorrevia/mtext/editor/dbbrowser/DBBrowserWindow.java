/*
 * Modal Swing dialog that shows a query result as a single-selection table and lets the user
 * search, jump to the first or last row, reset the filter, and confirm or cancel. Construction
 * builds and localizes the layout, wires all handlers, then sizes and positions the window from
 * the form setup. selectValues attaches the result to the table and blocks in setVisible until OK,
 * Cancel or closing hides the dialog. The button handler records the outcome in mIsConfirmed,
 * which selectValues returns. Listeners on the table model, the table selection and the search
 * text keep the buttons' enabled states in step.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DBBrowserWindow extends JDialog 
{
	private static final long serialVersionUID = 4277798858307500335L;

	private static final String ACTION_NAME_CANCEL = "dorrevia_action_cancel";


	protected JLabel  		labelStatus = new JLabel();
	protected JButton 		buttonSearch = new JButton();
	protected JButton 		buttonFirst = new JButton();
	protected JButton 		buttonLast = new JButton();
	protected JButton 		buttonOrigin = new JButton();
	protected JButton 		buttonOK = new JButton();
	protected JButton 		buttonCancel = new JButton();
	protected JTextField 	textSearch = new JTextField();
	protected JTable 		table = new JTable();
	protected JScrollPane 	tableScroll = null;

	protected QueryResult 	mQueryResult = null;
	protected FormSetup 	mFormSetup = null;
	protected boolean 		mIsConfirmed = false;


	// ===============================================================
	// Section init {
	// ===============================================================

	protected DBBrowserWindow(Frame parent, FormSetup form)
	{
		// Passing true makes the dialog modal, so setVisible in selectValues blocks until the
		// dialog is hidden again.
		super(parent, true);
		init(form);
	}

	protected DBBrowserWindow(Dialog parent, FormSetup form)
	{
		super(parent, true);
		init(form);
	}

	private void init(FormSetup form)
	{
		// Kept so that selectValues can hand the configured columns to the query result.
		mFormSetup = form;

		// Load the localized resources for all visible texts
		Resources.init(form);

		String title = form.getTitle();		 
		// A null title leaves the dialog's default title unchanged.
		if (title != null)
		{
			setTitle(title);	
		}
		Resources.setButtonText(buttonSearch, "BUTTON_CAPTION_SEARCH");
		Resources.setButtonText(buttonFirst, "BUTTON_CAPTION_FIRST");
		Resources.setButtonText(buttonLast, "BUTTON_CAPTION_LAST");
		Resources.setButtonText(buttonOrigin, "BUTTON_CAPTION_ORIGIN");
		Resources.setButtonText(buttonOK, "BUTTON_CAPTION_OK");
		Resources.setButtonText(buttonCancel, "BUTTON_CAPTION_CANCEL");

		// Panel for displaying the action buttons
		JPanel panelButtons = new JPanel(new GridLayout(1, 6, 3, 3));
		panelButtons.setBorder(new EmptyBorder(3, 3, 3, 1));
		panelButtons.add(buttonSearch);
		panelButtons.add(buttonFirst);
		panelButtons.add(buttonLast);
		panelButtons.add(buttonOrigin);
		panelButtons.add(buttonOK);
		panelButtons.add(buttonCancel);

		// Panel for the text field for searching
		JPanel panelText = new JPanel(new BorderLayout());
		panelText.setBorder(new EmptyBorder(5, 0, 5, 0));
		panelText.add(textSearch, BorderLayout.NORTH);
		// Enter in the search field starts a search only while the search button is enabled, which
		// SearchFieldHandler allows only when the field holds text.
		textSearch.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e) 
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER && buttonSearch.isEnabled())
				{
					buttonSearch.doClick();
				}
			}
		});

		JLabel labelSearch = new JLabel();
		labelSearch.setBorder(new EmptyBorder(0, 3, 0, 3));
		String label = Resources.getLocalizedString("LABEL_SEARCH");
		SwingLocalizator.setLabelTitle(label, labelSearch);
		labelSearch.setLabelFor(textSearch);

		JPanel panelControls = new JPanel(new BorderLayout());
		panelControls.add(labelSearch, BorderLayout.WEST);
		panelControls.add(panelText, BorderLayout.CENTER);
		panelControls.add(panelButtons, BorderLayout.EAST);

		// Scroll pane for displaying the table
		table = new JTable();
		// Only one row can be selected, so OK confirms a single row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With auto resize off, columns keep their own widths and the scroll pane scrolls
		// horizontally when they exceed the view.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Unbinding Enter and Escape in the table's ancestor input map stops JTable's own handling
		// of these keys, so KeyboardHandler and the root pane's Escape binding decide what they
		// do.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
		
		tableScroll = new JScrollPane(table);
		JPanel panelTable = new JPanel(new BorderLayout());
		panelTable.add(tableScroll, BorderLayout.CENTER);
		panelTable.setBorder(new EmptyBorder(2, 2, 0, 2));

		// Main panel
		JPanel panelMain = new JPanel(new BorderLayout());
		panelMain.add(panelTable, BorderLayout.CENTER);
		panelMain.add(panelControls, BorderLayout.SOUTH);

		// Panel for the status line
		labelStatus = new JLabel(Resources.getLocalizedString("LABEL_STATUS"));
		labelStatus.setBorder(new EmptyBorder(0, 3, 0, 3));
		JPanel panelStatus = new JPanel(new BorderLayout());
		panelStatus.add(labelStatus, BorderLayout.CENTER);
		panelStatus.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		// Mount the components to the visible window
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(panelMain, BorderLayout.CENTER);
		contentPane.add(panelStatus, BorderLayout.SOUTH);

		// The basic button state should be no selection possible (except cancel)
		buttonCancel.setEnabled(true);
		// OK waits for a selected row, Search for typed text, First and Last for a model with
		// rows, and Origin for an applied search.
		buttonOK.setEnabled(false);
		buttonSearch.setEnabled(false);
		buttonFirst.setEnabled(false);
		buttonLast.setEnabled(false);
		buttonOrigin.setEnabled(false);

		// Register the event handlers
		ActionListener buttonsHandler = new ButtonsHandler();
		// One shared handler serves all six buttons and tells them apart by the event source.
		buttonSearch.addActionListener(buttonsHandler);
		buttonFirst.addActionListener(buttonsHandler);
		buttonLast.addActionListener(buttonsHandler);
		buttonOrigin.addActionListener(buttonsHandler);
		buttonOK.addActionListener(buttonsHandler);
		buttonCancel.addActionListener(buttonsHandler);
		
		// Register Keyboard Handler
		KeyListener keyHandler = new KeyboardHandler();
		// Maps Tab to focus traversal and Enter or Escape key releases to OK or Cancel while the
		// table has focus.
		table.addKeyListener(keyHandler);

		// Register button "OK" as default button 
		getRootPane().setDefaultButton(buttonOK);
		// Register ESC key as button cancel
		ActionMap actionMap = rootPane.getActionMap();
		// The binding works whenever the dialog has focus, so Escape clicks Cancel from any child
		// component.
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		inputMap.put(escapeKey, ACTION_NAME_CANCEL);
		actionMap.put(ACTION_NAME_CANCEL, new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				buttonCancel.doClick();
			}
		});

		// Each finished selection change re-evaluates whether OK may be pressed.
		ListSelectionListener tableHandler = new TableSelectionHandler();
		table.getSelectionModel().addListSelectionListener(tableHandler);

		DocumentListener searchFieldHandler = new SearchFieldHandler();
		textSearch.getDocument().addDocumentListener(searchFieldHandler);

		// Window size and position handling
		pack();
		// The first pack gives a preferred layout, which setSize either refines and packs again or
		// replaces with the configured fixed size.
		setSize(form);
		setPosition(form);
	}

	private void setSize(FormSetup form)
	{
		Integer height = form.getHeight();
		Integer width = form.getWidth();
		// A fixed size needs both width and height; if either is null the dialog is packed to its
		// preferred size and stays resizable.
		if (height == null || width == null)
		{
			Dimension dimension = textSearch.getPreferredSize();
			// Widens the search field to eight times its preferred height; for example a field 20
			// pixels high becomes 160 pixels wide before the second pack.
			dimension.setSize(dimension.getHeight() * 8, dimension.getHeight());
			textSearch.setPreferredSize(dimension); 
			setResizable(true);
			pack();
		}
		else
		{
			// A configured size is kept fixed, so resizing is turned off.
			setSize(width, height);
			setResizable(false);
		}
	}


	private void setPosition(FormSetup form)
	{
		Integer posX = form.getPosX();
		Integer posY = form.getPosY();
		// Both coordinates are needed for an explicit position; otherwise
		// setLocationRelativeTo(null) centers the dialog on the screen.
		if (posX == null || posY == null)
		{
			setLocationRelativeTo(null);
		}
		else
		{
			setLocation(posX, posY);
		}
	}


	// ===============================================================
	// Section select values {
	// ===============================================================

	/**
	 * Selects the result values.
	 * 
	 * @param result the result to be processed
	 * @return true if the user confirmed the selection
	 * @throws Exception in case of any error
	 */
	protected boolean selectValues(QueryResult result) throws Exception
	{
		mQueryResult = result;
		// First and Last are enabled only by this listener, on model change events that find the
		// table non-empty.
		mQueryResult.addTableModelListener(new DataModelHandler());
		mQueryResult.attachTable(table, mFormSetup.getColumns());
		// Reset before showing so that Cancel or closing the window reports false.
		mIsConfirmed = false;
		// Blocks because the dialog is modal and returns once a button handler or the window close
		// hides it.
		setVisible(true);
		return mIsConfirmed;
	}
	
	// Returns the real table size. We need this because the number of rows is not
	// always correct if the proxy method to read the table data is used !!
	private int getTableRealSize()
	{
		int size = table.getRowCount();
		// An empty table needs no probing, which also avoids reading row -1.
		if (size <= 0)
		{
			return 0;
		}
		
		int oldSize;
		do
		{
			oldSize = size;
			table.getValueAt(size - 1, 0);
			size = table.getRowCount();
		} while (oldSize != size);
		return size;
	}

	private class DataModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent e) 
		{
			boolean notEmpty = table.getRowCount() > 0;
			buttonFirst.setEnabled(notEmpty);
			buttonLast.setEnabled(notEmpty);
		}
	}
	
	private class TableSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e) 
		{
			// Ignoring adjusting events toggles OK once per completed selection change, not on
			// every step of a mouse drag.
			if (!e.getValueIsAdjusting())
			{
				buttonOK.setEnabled(table.getSelectedRowCount() > 0);
			}
		}
	}

	private class SearchFieldHandler implements DocumentListener
	{
		/**
		 * Attribute changes leave the text length unchanged, so they cannot affect the Search
		 * button.
		 */
		public void changedUpdate(DocumentEvent e) 
		{
		}

		public void insertUpdate(DocumentEvent e) 
		{
			adjustButtons(e);
		}

		public void removeUpdate(DocumentEvent e) 
		{
			adjustButtons(e);
		}

		private void adjustButtons(DocumentEvent e)
		{
			// Any text, even a single space, enables Search; an empty field disables it.
			buttonSearch.setEnabled(e.getDocument().getLength() > 0);
		}
	}

	private class ButtonsHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == buttonCancel)
			{
				mIsConfirmed = false;
				setVisible(false);
			}
			else
			if(source == buttonFirst)
			{
				// Selects row 0 and scrolls it into view; an empty table just clears the
				// selection.
				if (table.getRowCount() > 0)
				{
					table.getSelectionModel().setSelectionInterval(0, 0);
					table.scrollRectToVisible(table.getCellRect(0, 0, false));
				}
				else
				{
					table.clearSelection();
				}
			}
			else
			if(source == buttonLast)
			{
				// Uses the probed size instead of getRowCount so that rows loaded on demand are
				// included; with no rows lastRow is -1 and the selection is cleared.
				int lastRow = getTableRealSize() - 1;
				if (lastRow >= 0)
				{
					table.getSelectionModel().setSelectionInterval(lastRow, lastRow);
					table.scrollRectToVisible(table.getCellRect(lastRow, 0, false));
				}
				else
				{
					table.clearSelection();
				}
			}
			else
			if(source == buttonOK)
			{
				mIsConfirmed = true;
				setVisible(false);
			}
			else
			if(source == buttonOrigin)
			{
				// Clearing the text fires removeUpdate, which also disables Search; the filter is
				// then removed and Origin disabled until the next search.
				textSearch.setText(null);
				mQueryResult.setFilterMask(null);
				buttonOrigin.setEnabled(false);
			}
			else
			if(source == buttonSearch)
			{
				// Applies the typed text as the filter mask and enables Origin so the unfiltered
				// result can be restored.
				mQueryResult.setFilterMask(textSearch.getText());
				buttonOrigin.setEnabled(true);
			}
		}
	}

	private class KeyboardHandler implements KeyListener
	{
		public void keyTyped(KeyEvent e) 
		{
		}

		public void keyPressed(KeyEvent e) 
		{
			// Special handling to „untreat” table fields for using the TAB key !!
			if (e.getKeyCode() == KeyEvent.VK_TAB)
			{
				// Shift+Tab moves focus backward and Tab forward, so Tab leaves the table instead
				// of moving between its cells.
				if (e.isShiftDown())
				{
					table.transferFocusBackward();
				}
				else
				{
					table.transferFocus();
				}
			}
		}

		public void keyReleased(KeyEvent e) 
		{
			// Acting on release, with the table's own Enter binding removed, makes Enter confirm
			// only when OK is enabled, that is when a row is selected.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				if (buttonOK.isEnabled())
				{
					buttonOK.doClick();
				}
			}
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				if (buttonCancel.isEnabled())
				{
					buttonCancel.doClick();
				}
			}
		}

	}
}
