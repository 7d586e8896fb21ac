/*
 * Attaches a suggestion popup to a text field and its button. Typing hands the whole text to a
 * background worker thread. The first query runs 1 ms after the worker starts, and later queries
 * run once 250 ms pass with no further edit. Each query asks a DynamicQueryParameter for matching
 * facets, and the result rebuilds the popup on the Swing thread. Each facet name becomes a
 * read-only row. Choosing a row writes it into the field with the document listener switched off,
 * so the write does not start a new search. Enter commits the query through the callback, both in
 * the field and in the popup.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.resource.IFacet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class SearchQueryDropDownMenu extends JPopupMenu {
	private final SearchQueryValuesOperation mSqo;

	private SwingDocumentListTreePanel.IQueryParametersCommit mQueryCommit;
	
	private JTextField mText;
	private JButton mButton;
	private JTextField mPopupSelection;

	/**
	 * Cleared while a chosen row's text is written into mText, so that setText is not handled as
	 * typing. Every place that clears it sets it back to true right afterwards.
	 */
	private boolean mDocumentListenerEnabled = true;
	
	/**
	 * Popup padding in pixels on each side. It is also subtracted from the popup's y position, so
	 * the popup overlaps the field's bottom edge by this much.
	 */
	private static final int DEFAULT_INSET = 2;

	public SearchQueryDropDownMenu(JTextField parentText, JButton parentButton, DynamicQueryParameter parameter,
		SwingDocumentListTreePanel.IQueryParametersCommit commit) {
		super();
		mText = parentText;
		mButton = parentButton;
		mQueryCommit = commit;

		// The worker starts with the field's current text. Its listener is called from the worker
		// thread each time a query finishes and rebuilds the popup on the Swing thread.
		mSqo = new SearchQueryValuesOperation(parameter, mText.getText(), new IResultListener() {
			public void notifyResultReady(final List<IFacet> values) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SearchQueryDropDownMenu.this.show(values);
					}
				});
			}
		});

		initButton();
		initText();

		init();
	}
	
	
	/**
	 * The button shows whatever result is stored, starting the worker first if needed.
	 */
	private void initButton() {
		mButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SearchQueryDropDownMenu.this.show(getQueryResult());
			}
		});
	}
	
	
	private void initText() {
		mText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				if (key == KeyEvent.VK_ENTER) {
					mQueryCommit.queryCommit();
				}
				// Down opens the popup if it is hidden. If it is open, focus moves into it and the
				// first row is selected. Every list passed to show holds at least one entry, so a
				// first row exists.
				if (key == KeyEvent.VK_DOWN) {
					if (!isVisible()) {
						SearchQueryDropDownMenu.this.show(getQueryResult());
					}
					else {
						requestFocus();
						Component comp = getComponent(0);
						if (comp != null) {
							setSelected(comp);
						}
					}
				}
			}
		});
		
		mText.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				updateSearch(e);
			}
			
			public void insertUpdate(DocumentEvent e) {
				updateSearch(e);
			}
			
			public void changedUpdate(DocumentEvent e) {
				updateSearch(e);
			}
			
			// Passes the full text to the worker, which restarts its delay. The previous result,
			// or the waiting placeholder, is shown at once, and the new result replaces it when
			// the worker calls back.
			private void updateSearch(DocumentEvent e) {
				if (mDocumentListenerEnabled) {
					Document doc = e.getDocument();
					try {
						String txt = doc.getText(0, doc.getLength());
						mSqo.updateValue(txt);
						SearchQueryDropDownMenu.this.show(getQueryResult());
					} 
					catch (BadLocationException ex) {}
				}
			}
		});
	}
	
	private void init() {
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Copies the selected row into the field with the listener off, hides the
					// popup and commits. The listener is re-enabled only after the commit.
					int index = getSelectionModel().getSelectedIndex();
					JTextField tf = (JTextField)getComponent(index);
					mDocumentListenerEnabled = false;
					mText.setText(tf.getText());
					setVisible(false);
					mQueryCommit.queryCommit();
					mDocumentListenerEnabled = true;
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// Moves to the next row, wrapping around. With 3 rows and row 2 selected,
					// index 3 is not below 3, so row 0 is chosen. With nothing selected, -1
					// becomes 0.
					int index = getSelectionModel().getSelectedIndex();
					index++;
					Component[] menu = getComponents();
					setSelected(menu[index < menu.length ? index : 0]);
				}
				else if (e.getKeyCode() == KeyEvent.VK_UP) {
					int index = getSelectionModel().getSelectedIndex();
					// Up on the first row closes the popup instead of wrapping.
					if (index == 0) {
						setVisible(false);
					}
					else {
						setSelected(getComponent(--index));
					}
				}
			}
		});
		
		// Turns the newly selected row light gray and returns the previously highlighted row to
		// white.
		getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (mPopupSelection != null) {
					mPopupSelection.setBackground(new Color(255,255,255));
				}
				
				int index = getSelectionModel().getSelectedIndex();
				if (index >= 0) {
					Component comp = getComponent(index);
					if (comp instanceof JTextField) {
						mPopupSelection = (JTextField)comp;
						mPopupSelection.setBackground(new Color(235,235,235));
					}				
				}
			}

		});
	}
	
	
	public Insets getInsets() {
		return new Insets(DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET);
	}
	
	/**
	 * The popup width follows the field's current width; the height stays the computed one.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		return new Dimension(mText.getWidth(), d.height);
	}
	
	
	/**
	 * Showing forgets the highlighted row, because after removeAll in show(List) that row belongs
	 * to a list that is no longer displayed.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			mPopupSelection = null;
		}
	}
	
	
	/**
	 * Builds one borderless, read-only, white row as wide as mText.
	 */
	private JTextField createTextField(String caption) {
		JTextField textField = new JTextField(caption) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return new Dimension(mText.getWidth(), d.height);
			}
			
			public Insets getInsets() {
				return new Insets(0, 0, 0, 0);
			}
			
			public Border getBorder() {
				return BorderFactory.createEmptyBorder();
			}
		};
		
		textField.setEditable(false);
		textField.setBackground(new Color(255,255,255));
		textField.addMouseListener(new MouseListener() {
			private boolean pressed = false;

			// Releasing the mouse copies the row into the field and hides the popup, but unlike
			// Enter it does not commit the query.
			public void mouseReleased(MouseEvent e) {
				if(pressed) {
					pressed = false;
				}
				mDocumentListenerEnabled = false;
				mText.setText(textField.getText());
				setVisible(false);
				mDocumentListenerEnabled = true;
			}

			public void mousePressed(MouseEvent e) {
				pressed = true;
			}

			public void mouseExited(MouseEvent e) {
				pressed = false;
			}

			// Hovering selects the row, which drives the highlight through the selection listener.
			public void mouseEntered(MouseEvent e) {
				setSelected(textField);
			}

			public void mouseClicked(MouseEvent e) {}
		});
		
		return textField;
	}
	
	/**
	 * Starts the worker on first use, then returns its latest result without waiting. Before any
	 * query has finished, this is a one-row "waiting for results..." list.
	 */
	protected List<IFacet> getQueryResult() {
		if (!mSqo.isAlive()) {
			synchronized(mSqo) {
				mSqo.start();
			}
		}
		return mSqo.getResult();
	}
	
	
	
	
	/**
	 * Hides the popup, drops the old rows and adds one row per facet, then reopens it below the
	 * field. For example, a field at y 40 with height 20 gives a popup y of 58. Focus returns to
	 * the field so typing continues.
	 */
	public void show(List<IFacet> values) {
		if (isVisible()) {
			setVisible(false);
		}
		
		removeAll();
		
		JTextField[] fields = new JTextField[values.size()];
		for (int j = 0; j < fields.length; j++) {
			JTextField t = createTextField(values.get(j).getName());
			fields[j] = t;
			add(t);
		}
		show(mText.getParent(), mText.getX(), mText.getY() + mText.getHeight() - DEFAULT_INSET);
		mText.requestFocus();
	}
	
	
	private interface IResultListener {
		void notifyResultReady(List<IFacet> values);
	}
	
	
	/**
	 * Worker thread that loops forever, running one query at a time and waiting between queries
	 * until updateValue wakes it.
	 */
	private static class SearchQueryValuesOperation extends Thread {
		/**
		 * Delay in ms before the next query: 1 for the first run and after each query, 250 after
		 * an edit.
		 */
		private int mTimer = 1;
		/**
		 * Set true at the start of each delay and false by updateValue. If it is still true when
		 * the delay ends, no edit arrived and the query runs.
		 */
		private boolean mReady = false;
		private DynamicQueryParameter mParameter;
		private String mValuePart;
		private List<IFacet> mResult;
		private IResultListener mListener;
		
		
		public SearchQueryValuesOperation(DynamicQueryParameter parameter, String value, IResultListener listener) {
			mParameter = parameter;
			mValuePart = value;
			mListener = listener;
		}
		
		/**
		 * For example, edits at 0 ms and 100 ms each wake the thread with mReady false, so it
		 * waits again. With no edit by 350 ms, the wait times out with mReady true and the query
		 * runs for the latest text.
		 */
		public void run() {
			while (true) {
				try {
					while (true) {
						mReady = true;
						//wait a time (mTimer) for new updates
						synchronized (this) {
							wait(mTimer);
						}
						if (mReady) {
							mResult = mParameter.getValues(mValuePart);
							// An empty answer becomes one blank facet, so the popup always gets at
							// least one row.
							if (mResult.size() == 0) {
								mResult.add(new Facet("",""));
							}
							
							mTimer = 1;
							notifyResultReady();
							
							// Waits until updateValue notifies, so no further query runs until the
							// text changes.
							synchronized (this) {
								wait();
							}
						}
					}
				}
				catch (InterruptedException e) {}
			}
		}

		
		/**
		 * Stores the text, sets a 250 ms delay and wakes the worker, which ends its current wait
		 * and restarts the delay. Before the thread is started, it only stores the values.
		 */
		protected void updateValue(String value) {
			mValuePart = value;
			mTimer = 250;
			mReady = false;
			if (isAlive()) {
				synchronized (this) {
					notify();
				}
			}
		}
		
		
		protected void notifyResultReady() {
			mListener.notifyResultReady(mResult);
		}
		
		
		/**
		 * Creates the placeholder list only while no query has finished.
		 */
		protected List<IFacet> getResult() {
			if (mResult == null) {
				mResult = new ArrayList<IFacet>();
				mResult.add(new Facet("waiting for results...", ""));
			}
			return mResult;
		}
	}
	
}
