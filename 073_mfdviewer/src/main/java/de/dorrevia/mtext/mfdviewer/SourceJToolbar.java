/*
 * Builds the source-view toolbar for an MfdViewer: a vertical inner toolbar holding two rows of
 * buttons, followed by a find/replace toolbar. Buttons either take their actions from
 * MfdViewerFactory or call the viewer's code area directly. The replace dialog and the inline
 * replace toolbar each route their search events through an MCodeAreaSearchListener to
 * MfdSearchEngine, which reports misses in the status bar. Both search UIs clear that status
 * message when the search text changes. Package-level getters expose the save, undo and redo
 * buttons to other code.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.editor.ui.IPreviewStatusBar;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rtextarea.MfdSearchEngine;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchResult;

public class SourceJToolbar extends JToolBar {
	private static final long serialVersionUID = 1L;

	/**
	 * The owning viewer; every button action and search goes to the code area returned by its
	 * getCodeArea().
	 */
	private MfdViewer mParentFrame;
    
    private IPreviewStatusBar mStatusBar;
    
    private JButton mSourceBtnSave;
    private JToolBar mInnerToolbar;
    private JToolBar mInnerNorthToolbar;
    private JToolBar mInnerSouthToolbar;
    private JButton mSourceBtnUndo;
    private JButton mSourceBtnRedo;
    private ReplaceToolBar mReplaceToolBar;
	private ReplaceDialog mReplaceDialog;
    
    /**
     * Order matters: both inner rows are built before they are added to mInnerToolbar, and
     * initCoponents must run before add(mReplaceToolBar), because that field stays null until
     * then.
     */
    public SourceJToolbar(MfdViewer parent, Dimension d, IPreviewStatusBar statusBar) {
    	super(Messages.getString("MfdViewerStrings.SOURCE_TOOLBAR_NAME"));
    	mParentFrame = parent;
        mStatusBar = statusBar;
    	
        setSize(d);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setFloatable(false);
        setVisible(true);

        mInnerToolbar = new JToolBar();
        mInnerToolbar.setLayout(new BoxLayout(mInnerToolbar, BoxLayout.Y_AXIS));
        mInnerToolbar.setFloatable(false);
        mInnerToolbar.setVisible(true);
        
        initInnerNorthToolBar();
        initInnerSouthToolBar();
        
        mInnerToolbar.add(mInnerNorthToolbar);
        mInnerToolbar.add(mInnerSouthToolbar);

        add(mInnerToolbar);
        initCoponents();
        add(mReplaceToolBar);
	}

	private void initInnerNorthToolBar() {
		mInnerNorthToolbar = new JToolBar();
		mInnerNorthToolbar.setLayout(new BoxLayout(mInnerNorthToolbar, BoxLayout.X_AXIS));
		mInnerNorthToolbar.setFloatable(false);
		mInnerNorthToolbar.setVisible(true);
		
		mInnerNorthToolbar.add(createPrintButton());
		mInnerNorthToolbar.add(createSaveButton());
		JButton exportDestinationsButton = createExportButton();
		// The factory may return null for the export button; in that case the north row simply has
		// one button fewer.
		if (exportDestinationsButton != null) {
			mInnerNorthToolbar.add(exportDestinationsButton);
		}
		mInnerNorthToolbar.add(createFindReplaceButton());
		mInnerNorthToolbar.add(createAttachmentButton());
	}
	
	private void initInnerSouthToolBar() {
		mInnerSouthToolbar = new JToolBar();
		mInnerSouthToolbar.setLayout(new BoxLayout(mInnerSouthToolbar, BoxLayout.X_AXIS));
		mInnerSouthToolbar.setFloatable(false);
		mInnerSouthToolbar.setVisible(true);
		mInnerSouthToolbar.add(createUndoButton());
		mInnerSouthToolbar.add(createRedoButton());
		mInnerSouthToolbar.add(createCopyButton());
		mInnerSouthToolbar.add(createPasteButton());
	}

	private void initCoponents() {
		// The dialog and the toolbar each get their own listener instance, so each listener's
		// context reflects only the last search made from its own UI.
		mReplaceDialog = new MFDSearchReplaceDialog(mParentFrame.getFrame(), new MCodeAreaSearchListener());
		mReplaceToolBar = new MFDSearchReplaceToolBar(new MCodeAreaSearchListener());
		// The inline toolbar starts with a new, empty SearchContext.
		mReplaceToolBar.setSearchContext(new SearchContext());
	}
	
	private JButton createAttachmentButton() {
		// The attachment action is built from the viewer's frame and its navigation builder.
		ActionListener actionListener = MfdViewerFactory.getAttachmentActionListener(mParentFrame.getFrame(), mParentFrame.getNavigationBuilder());
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/attachment.gif"));
		JButton btnSourceAttachment = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.SHOW_ATTACHMENTS"), 
				icon, 
				true, 
				actionListener);
		return btnSourceAttachment;
	}

	private JButton createFindReplaceButton() {
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/search.gif"));
		JButton btnSourceFind = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.FIND_REPLACE"), 
				icon, 
				true, 
				MfdViewerFactory.getSearchAction(mParentFrame));
		return btnSourceFind;
	}

	private JButton createRedoButton() {
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/redo.gif"));
		mSourceBtnRedo = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.REDO"), 
				icon, 
				false, 
				null);
		// The factory gets a null listener here, so the redo action is attached afterwards; it
		// always acts on the current code area at click time.
		mSourceBtnRedo.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mParentFrame.getCodeArea().redoLastAction();
			}
		});
		return mSourceBtnRedo;
	}

	private JButton createUndoButton() {
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/undo.gif"));
		mSourceBtnUndo = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.UNDO"), 
				icon, 
				false, 
				null);
		mSourceBtnUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mParentFrame.getCodeArea().undoLastAction();
			}
		});
		return mSourceBtnUndo;
	}
		
	private JButton createSaveButton() {
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/save.gif"));
		// The save action comes from the factory rather than the code area, unlike undo, redo,
		// copy and paste.
		ActionListener actionListener = MfdViewerFactory.getSaveAction(mParentFrame);
		mSourceBtnSave = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.SAVE_MFD_FILE"),
				icon,
				false,
				actionListener);
		return mSourceBtnSave;
	}
	
	private JButton createPrintButton() {
		ImageIcon icon = new ImageIcon(MfdViewer.class.getResource("resource/print.gif"));
		JButton btnSourcePrint = MfdViewerFactory.createToolbarButton(
				Messages.getString("MfdViewerStrings.PRINT_DOCUMENT"), 
				icon, 
				true, 
				MfdViewerFactory.getPrintAction(mParentFrame));
		return btnSourcePrint;
	}
	
	private JButton createExportButton() {
		return MfdViewerFactory.createExportDestinationsButton(mParentFrame);
	}
	
	private JButton createCopyButton() {
		ImageIcon copyIcon = new ImageIcon(MfdViewer.class.getResource("resource/copy.gif"));
	    JButton btnSourceCopy = MfdViewerFactory.createToolbarButton(
	    		Messages.getString("MfdViewerStrings.COPY"),
	    		copyIcon,
	    		true,
	    		null);
	    btnSourceCopy.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mParentFrame.getCodeArea().copy();
			}
		});
		return btnSourceCopy;
	}
	
	/**
	 * Package-private, unlike the other button builders.
	 */
	JButton createPasteButton() {
	    ImageIcon pasteIcon = new ImageIcon(MfdViewer.class.getResource("resource/paste.gif"));
	    JButton btnSourcePaste = MfdViewerFactory.createToolbarButton(
	    		Messages.getString("MfdViewerStrings.PASTE"),
	    		pasteIcon,
	    		true,
	    		null);
	    btnSourcePaste.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mParentFrame.getCodeArea().paste();
			}
		});
		return btnSourcePaste;
	}
	
	JButton getSourceBtnSave() {
		return mSourceBtnSave;
	}

	/**
	 * Replacing the field does not swap the button already added to the north row; only
	 * getSourceBtnSave returns the new one.
	 */
	public void setSourceBtnSave(JButton sourceBtnSave) {
		mSourceBtnSave = sourceBtnSave;
	}
	
	JButton getSourceBtnUndo() {
		return mSourceBtnUndo;
	}
	
	JButton getSourceBtnRedo() {
		return mSourceBtnRedo;
	}
	
	class MCodeAreaSearchListener implements SearchListener {
		/**
		 * Context of the most recent event; stays null until the first search, which
		 * getSelectedText relies on.
		 */
		SearchContext context;

		/**
		 * Listens for events from our search dialogs and actually does the dirty
		 * work.
		 */
		@Override
		public void searchEvent(SearchEvent e) {

			SearchEvent.Type type = e.getType();
			context = e.getSearchContext();
			SearchResult result = null;

			// Only FIND and REPLACE check the result: a miss triggers the look-and-feel error
			// feedback and a status message. REPLACE_ALL and MARK_ALL ignore their results, and
			// any type not listed falls through to markAll.
			switch (type) {
			case FIND:
				result = MfdSearchEngine.find(mParentFrame.getCodeArea(), context, mStatusBar);
				if (!result.wasFound()) {
					UIManager.getLookAndFeel().provideErrorFeedback(mParentFrame.getCodeArea());
					notifyNotFound(context.getSearchFor());
				}
				break;
			case REPLACE:
				result = MfdSearchEngine.replace(mParentFrame.getCodeArea(), context, mStatusBar);
				if (!result.wasFound()) {
					UIManager.getLookAndFeel().provideErrorFeedback(mParentFrame.getCodeArea());
					notifyNotFound(context.getSearchFor());
				}
				break;
			case REPLACE_ALL:
				MfdSearchEngine.replaceAll(mParentFrame.getCodeArea(), context);
				break;
			case MARK_ALL:
			default:
				MfdSearchEngine.markAll(mParentFrame.getCodeArea(), context);
				break;
			}

		}

		/**
		 * Returns the text of the last search, or null if none was made yet.
		 */
		public String getSelectedText() {
			// Returns null before any search, otherwise the search text of the last event this
			// listener handled.
			String text;
			if (context != null) {
				text = context.getSearchFor();
			} else {
				text = null;
			}
			return text;
		}

		/**
		 * Shows a "not found" message for the given expression in the status bar.
		 */
		public void notifyNotFound(String expression) {
			// The message is built from a bundle pattern with the expression filled in, so a
			// search for "abc" produces a message containing "abc".
			mStatusBar.setMessage(Messages.formatString("MfdViewerStrings.STRING_NOT_FOUND", expression));
		}
	}

	public ReplaceDialog getReplaceDialog() {
		return mReplaceDialog;
	}

	private class MFDSearchReplaceDialog extends ReplaceDialog {

		public MFDSearchReplaceDialog(Frame owner, SearchListener listener) {
			super(owner, listener);
			setResizable(false);
			initSearchTextChangeListener();
		}
		
		@Override
        public void setVisible(boolean visible) {
        	super.setVisible(visible);
        	if (!visible) {
        		mStatusBar.setMessage(null);
        	}
        }
        
        public void searchTextChanged() {
        	mStatusBar.setMessage(null);
        }
        
        private void initSearchTextChangeListener() {
            
            // Selection changes in a combo box model are reported through contentsChanged, so
            // choosing an earlier search from the list also clears the status message.
            findTextCombo.getModel().addListDataListener(new ListDataListener() {
                
                @Override
                public void intervalRemoved(ListDataEvent e) {
                }
                
                @Override
                public void intervalAdded(ListDataEvent e) {
                }
                
                @Override
                public void contentsChanged(ListDataEvent e) {
                    searchTextChanged();
                }
            });
            findTextCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

                // The text is captured on key press and compared on key release, so only keys that
                // change the text clear the status. For example, typing "d" into "abc" gives
                // "abcd" and clears it, while pressing Left leaves "abc" and does not.
                String originalValue;
                @Override
                public void keyPressed(KeyEvent e) {
                    originalValue = getSearchString();
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if ((originalValue == null && getSearchString() != null) || !originalValue.equals(getSearchString())) {
                        searchTextChanged();
                    }
                }
            });

        }
	}
	
    /**
     * The inline counterpart of the dialog: it wires the same two change listeners to findCombo
     * and getFindText, but it does not override setVisible, so hiding it leaves the status message
     * as it is.
     */
    private class MFDSearchReplaceToolBar extends ReplaceToolBar {
        public MFDSearchReplaceToolBar(SearchListener listener) {
            super(listener);
            initSearchTextChangeListener();
        }

        private void initSearchTextChangeListener() {
            
            //Add listener if the combo value changes
            findCombo.getModel().addListDataListener(new ListDataListener() {
                
                @Override
                public void intervalRemoved(ListDataEvent e) {
                }
                
                @Override
                public void intervalAdded(ListDataEvent e) {
                }
                
                @Override
                public void contentsChanged(ListDataEvent e) {
                    searchTextChanged();
                }
            });
            
            //Add listener if the text field value changes
            findCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

                String originalValue;
                @Override
                public void keyPressed(KeyEvent e) {
                    originalValue = getFindText();
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if ((originalValue == null && getFindText() != null) || !originalValue.equals(getFindText())) {
                        searchTextChanged();
                    }
                }
            });

        }
        /**
         * Clearing with null removes any earlier not-found message once the search text differs.
         */
        public void searchTextChanged() {
            mStatusBar.setMessage(null);
        }
    }
}
