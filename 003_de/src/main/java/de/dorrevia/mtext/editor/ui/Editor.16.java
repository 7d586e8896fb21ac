package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.EditorExplainListener;
import de.dorrevia.mtext.api.editor.EditorExtensionListener;
import de.dorrevia.mtext.api.editor.EditorExtensionServiceProvider;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.IncrementalFormatter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.util.options.OptionStorage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class Editor extends AbstractWindow 
						implements IEditorWindow, IProgressParent, IFavouritesLoadedListener {
	
    private int mMaxReloadDocumentTime = 15000; 

	private IEditorExtension mEditorExtension;

	// opcia
	EditorOptions mOptions;

    private StyleListUpdater mStyleListUpdater;
    
    private LayoutListUpdater mLayoutListUpdater;
    
    private ArrayList<EditorExtensionListener> mExtensionListeners;

    private ArrayList<EditorExplainListener> mExplainListeners;
    
    private ArrayList<InternalEditorExtensionListener> mInternalExtensionListeners;
    
    private boolean mOpenFromStandaloneUI;
    
	private VerticalRulerListener mVerticalRulerListener;
    
    protected StatusLineFont mStatusLineFont;
    
    protected StatusLineModified mStatusLineModified;
    
    protected StatusLinePageNumber mStatusLinePageNumber;
    
    protected StatusLineAccessMode mStatusLineAccessMode;
    
    protected StatusLineBullets mStatusLineBullets;
    
    protected StatusLineLabel mStatusLineMessage;
    
    protected PositionsMap mPositionsMap;
    
    private boolean mExplaining;
    
    private boolean mOnCloseExecuting;
    
    private boolean mDisposed;
    
    private ArrayList<ResourceInfo> mDoneModels;
    
    private boolean mModelParagraphEditing;
    
    private boolean mMouseInputEnabled = true;
    
    private static enum BlockClose {
    	PERFORM, 
    	POSTPONE,
    	IGNORE;
	}

	private static enum AttachmentValidationType {
    	BEFORE_INSERT,
    	AFTER_INSERT,
    	BEFORE_EDIT,
    	AFTER_EDIT;
	}
    
    public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName, SourceContent input, 
    		String variable90Value, java.util.List loadErrors) 
    			throws OperationFailedException {
    	IncrementalFormatter incrementalFormatter = getIncrementalFormatter();	
        MTextDocumentReaderConfiguration config = newReaderConfiguration();
        MTextFormattingDocumentReader reader = createFormattingDocumentReader();
        
        // With a null loadErrors the errors go into a local list that this method never returns to
        // the caller.
        List errors = loadErrors == null ? new ArrayList() : loadErrors;
        
    	try {
	    	GlobalSettings globalSettings = getGlobalSettings();        	
			Document result = new Document(user, documentName, 
					config.getNonProportionalFont(), globalSettings, getConfiguration().getEncoding());
			
			// Formatting options are applied to the empty document before the reader fills it, so
			// the loaded content is read with these settings.
			applyFormattingOptions(result);
			
	    	result.setVariable90Value(variable90Value);
			
			// The reader returns the document to use from here on; result is replaced by it, not
			// edited in place.
			result = reader.loadDocument(result, config, globalSettings,
					documentName, input, errors, -1, incrementalFormatter);
	        
	        if (loadErrors == null && !errors.isEmpty()) {
	            MTextFormatException[] errorArray = new MTextFormatException[errors.size()];
	            for (int i = 0; i < errorArray.length; i++) {
	                errorArray[i] = (MTextFormatException) errors.get(i);
	            }
	        }
	        
	        // The document is marked unmodified only after loading, so a freshly loaded document
	        // never starts out as modified.
	        result.setModified(false);
	        
	        return result;
		} catch (UnsupportedEncodingException ex) {
			throw new OperationFailedException(ex);
		} catch (IOException ex) {
			throw new OperationFailedException(ex);
		}
    }
    
    MTextDocumentReaderConfiguration newReaderConfiguration() {
    	return getUI().newReaderConfiguration(getMTextClient());
    }
    
	@Override
	void setOptionValue(String option, OptionStorage storage, Object value) {
		Option opt = mOptions.getOption(option);
		// Names not known to mOptions are ignored.
		if (opt != null) {
			opt.setValue(value);
		}
	}

    protected boolean isSourceLocationSupported() {
		if (mPositionsMap != null) {
			return true;
		}
		return false;
	}
    
    public abstract Iterator<StyleListListener.StyleInfo> listStyles();

	public void addStyleListListener(StyleListListener listener) {
		Caret caret = getCaret();
		
		// The updater is created once and registered on the caret once. Later listeners share it.
		if (mStyleListUpdater == null) {
			mStyleListUpdater = new StyleListUpdater();
			caret.addCaretListener(mStyleListUpdater);
		}
		mStyleListUpdater.addStyleListListener(listener);
		
		// A new listener gets the current selection or caret position right away, with -1 as
		// previous positions, instead of waiting for the next caret move.
		if (getDocument() != null) {
			if (caret.isSomethingSelected()) {
				mStyleListUpdater.selectionChanged(caret, 
						getDocument(), -1, -1, caret.getSelectionStart(), caret.getSelectionEnd());
			} else {
				mStyleListUpdater.positionChanged(caret, getDocument(),
						-1, caret.getActivePosition());
			}
		}
	}

    public void addLayoutListListener(LayoutListListener listener) {
        Caret caret = getCaret();
        
        if (mLayoutListUpdater == null) {
            mLayoutListUpdater = new LayoutListUpdater();
            caret.addCaretListener(mLayoutListUpdater);
        }
        mLayoutListUpdater.addLayoutListListener(listener);
        
        // Like addStyleListListener, but only the caret position is pushed, never the selection.
        if (getDocument() != null) {
            mLayoutListUpdater.positionChanged(caret, getDocument(),
                    -1, caret.getActivePosition());
        }
    }
	
	public void removeStyleListListener(StyleListListener listener) {
		if (mStyleListUpdater != null) {
			mStyleListUpdater.removeStyleListListener(listener);
		}
	}

    public void removeLayoutListListener(LayoutListListener listener) {
        if (mLayoutListUpdater != null) {
            mLayoutListUpdater.removeLayoutListListener(listener);
        }
    }
    
    @Override
    public boolean isDisposed() {
		return mDisposed;
	}

	public int getMaxReloadDocumentTime() {
		return mMaxReloadDocumentTime;
	}

	public void setMaxReloadDocumentTime(int maxReloadDocumentTime) {
		// When the system property dorrevia.env.debug is "true", the stored value is -1 whatever is
		// passed in. The default is 15000.
		boolean debug = "true".equals(System.getProperty("dorrevia.env.debug"));
		if (debug) {
			mMaxReloadDocumentTime = -1;
		} else {
			mMaxReloadDocumentTime = maxReloadDocumentTime;
		}
	}

	private void registerExtensionListeners() {
		Iterator<EditorExtensionServiceProvider> providers = getUI().getExtensionServiceProviders(
				EditorExtensionServiceProvider.class);
		
		synchronized(getUI()) {
			// The listener lists are created only when at least one provider exists. Otherwise
			// they stay null, and the notify and unregister methods check for that. One shared
			// context with BlockClose.IGNORE is given to every listener.
			if (providers.hasNext()) {
				mExtensionListeners = new ArrayList<EditorExtensionListener>();
				mInternalExtensionListeners = new ArrayList<InternalEditorExtensionListener>();
				mExplainListeners = new ArrayList<EditorExplainListener>();
				
				EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
				while (providers.hasNext()) {
					EditorExtensionServiceProvider next = providers.next();
					
					// za kazdeho providera pouzijem jeho EditorExtensionListener
					EditorExtensionListener listener = next.newEditorExtensionListener();
					// A provider may return no listener; it is skipped. One listener can end up in
					// both the internal list and the explain list.
					if (listener != null) {
						mExtensionListeners.add(listener);
						
						listener.register(editorContext);
						
						if (listener instanceof InternalEditorExtensionListener) {
							mInternalExtensionListeners.add(
								(InternalEditorExtensionListener) listener);
						}
						
						if (listener instanceof EditorExplainListener) {
							mExplainListeners.add((EditorExplainListener) listener);
						}
					}
				}
			}
		}
	}
	
    private void unregisterExtensionListeners() {
        if (mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            
            // Listeners are unregistered with an IGNORE context. Removing them from the internal
            // and explain lists stops further explain notifications to them.
            EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
            for (int i = 0; i < cnt; i++) {
                EditorExtensionListener listener = mExtensionListeners.get(i);
                
                listener.unregister(editorContext);
                
                if (listener instanceof InternalEditorExtensionListener) {
                    mInternalExtensionListeners.remove(
                        (InternalEditorExtensionListener) listener);
                }
                
                if (listener instanceof EditorExplainListener) {
                    mExplainListeners.remove(
                        (EditorExplainListener) listener);
                }
            }
        }
    }
	
    private EContext getEditorContext(
    		DocumentName documentName, BlockClose blockClose) {
        return new EContext(documentName, blockClose);
    }
	
    /**
     * Each call creates a new context. This one uses BlockClose.PERFORM, unlike the IGNORE and
     * POSTPONE contexts used for extension listeners.
     */
    EditorContext getEditorContext() {
    	return new EContext(getDocumentName(), BlockClose.PERFORM);
    }
    
    @Override
	protected UIWindowContext createWindowContext() {
		return getEditorContext();
	}
    
    List<ResourceInfo> getDoneModels() {
    	return mDoneModels;
    }
    
    
    /*
     * Vrati true, ak je vykonavanie prave v onClose ovladaci.
     */ 
    public boolean isOnCloseExecuting() {                          
		return mOnCloseExecuting;
	}
    
    private InsertionPointRules getCurrentInsertionPointRules(Locale locale) throws ProviderException {
    	int documentPosition = getEditorInput().getCaret().getActivePosition();
    	return getInsertionPointRules(locale, documentPosition);
    }
   
    protected InsertionPointRules getInsertionPointRules(Locale locale, int documentPosition) throws ProviderException {
    	Document document = getDocument();

    	return getInsertionPointRules(locale, document.getInsertionPointAt(documentPosition));
    }

    protected InsertionPointRules getInsertionPointRules(Locale locale, InsertionPointRange ip) throws ProviderException {
    	InsertionPointRules ipRules = null;
    	// A null range gives null rules. Otherwise the rules filter is loaded for the current
    	// user's roles and the locale, with values resolved from the start X of the range.
    	if (ip != null) {
        	ipRules = ip.getRules();
        	Document document = getDocument();        	
        	ipRules.loadFilter(document.getBase(), 
    			getResourceProvider(), document.getUserProvider().getCurrent().getUserRoles(),
    			locale, new EditorInsertionPointValueResolver(
    					document.getVariableValues(), ip.getX(),
    					document.getDataProviderManager()));
        }
    	return ipRules;
    }
    
    public boolean isExplaining() {
		return mExplaining;
	}
    
    protected void setExplaining(boolean explaining) {
		// Toolbars are disabled for as long as explaining is on.
		this.mExplaining = explaining;
		enableToolbars(!explaining);
	}

    protected abstract void enableToolbars(boolean enable);
	
	protected void enableMouseInput(boolean enable) {
    	mMouseInputEnabled = enable;
    }
    
    public boolean isMouseInputEnabled() {
		return mMouseInputEnabled;
	}

	public boolean isOpenFromStandaloneUI() {
		return mOpenFromStandaloneUI;
	}

	public void setOpenFromStandaloneUI(boolean openFromStandaloneUI) {
		// Nothing happens unless the value changes. Next and previous document actions are shown
		// and enabled only for editors opened from the standalone UI.
		if (openFromStandaloneUI != mOpenFromStandaloneUI) {
			this.mOpenFromStandaloneUI = openFromStandaloneUI;
			
			showAction(EditorAction.NEXT_DOCUMENT, null, ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(EditorAction.NEXT_DOCUMENT, null, openFromStandaloneUI);

			showAction(EditorAction.PREVIOUS_DOCUMENT, null, ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(EditorAction.PREVIOUS_DOCUMENT, null, openFromStandaloneUI);
			
		}
	}
	
	ModelDialogFactory.BookmarkSearchCallback getBookmarkSearchCallback() {
		return new ModelDialogFactory.BookmarkSearchCallback() {
			
			@Override
			public void locateBookmark(String name) {
				performSearchBookmark(name, false);
				
				getCaret().scrollToView(true);
			}
		};
	}

	public void setStatusLinePageNumber(StatusLinePageNumber component) {
		this.mStatusLinePageNumber = component;
	}

    public void setStatusLineFont(StatusLineFont statusLineFont) {
        this.mStatusLineFont = statusLineFont;
    }

    public void setStatusLineModified(StatusLineModified statusLineModified) {
        this.mStatusLineModified = statusLineModified;
    }

    public void setStatusLineAccessMode(StatusLineAccessMode statusLineAccessMode) {
        this.mStatusLineAccessMode = statusLineAccessMode;
    }
    
    public void setStatusLineBullets(StatusLineBullets statusLineBullets) {
        this.mStatusLineBullets = statusLineBullets;
    }
    
    public void setStatusLineMessage(StatusLineLabel statusLineMessage) {
        this.mStatusLineMessage = statusLineMessage;
    }
    
    boolean isAppletExtensionConfigured() {
    	return mEditorExtension instanceof IAppletEditorExtension;
    }
    
    public VerticalRulerListener getVerticalRulerListener() {
    	// Created on first request; every later call returns the same instance.
    	if (mVerticalRulerListener == null) {
    		mVerticalRulerListener = createVerticalRulerListener();
    	}
		return mVerticalRulerListener;
	}

	abstract boolean isInsertImagesAllowed();

    abstract void showInsertionPointPopupMenu(
    		VerticalRuler source, int x, int y, boolean showHelp, boolean explain);
    
	private InsertionPointRange locateInsertionPoint(int documentPosition, boolean force) {
		Caret caret = getCaret();
		
		InsertionPointRange ip = getDocument().getInsertionPointAt(documentPosition);
		
		// The caret moves only when forced, or when it lies outside the range X..Y of the
		// insertion point. A caret already inside it stays where the user put it. The range is
		// returned even when the caret did not move, and null when there is no insertion point at
		// the position.
		if (ip != null && (force || (ip.getX() > caret.getActivePosition()) || (ip.getY() < caret.getActivePosition()))) {
			caret.setDocumentPosition(documentPosition, Drift.BOTTOM);
			caret.scrollToView(false);
		}
		return ip;
	}
	
	private VerticalRulerListener createVerticalRulerListener() {
		return new VerticalRulerListener() {

			@Override
			public void insertionPointSelected(VerticalRuler source, int documentPosition, int modifiers) {
				// The ruler reports a position one below the one looked up in the document. With
				// Ctrl held the caret is not forced onto the insertion point.
				locateInsertionPoint(documentPosition + 1, 
						!isInsertModelModifier(modifiers));
			}

			@Override
			public void insertionPointClicked(VerticalRuler source, int documentPosition, int clickCount, 
					int modifiers) {
			    
			    InsertionPointRange ip = locateInsertionPoint(documentPosition + 1, 
						!isInsertModelModifier(modifiers));
				
				if (ip != null && ip.isInsertModelsAllowed()) {
			    	List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);				

					// Ctrl or an insertion point with no models opens the insert dialog. A double
					// click on one that already holds models explains it instead. A single plain
					// click only places the caret.
					if (modelPositions.isEmpty() || isInsertModelModifier(modifiers)) {
					    safePerformAction(EditorAction.INSERT_MODEL_DIALOG, null);
					} else if (!modelPositions.isEmpty() && clickCount > 1) {
						safePerformAction(EditorAction.EXPLAIN_INSERTION_POINT, null);
					} 
				} 
			}

			private boolean isInsertModelModifier(int modifiers) {
				return MouseEventModifiers.isCtrl(modifiers);
			}

			@Override
			public void showPopupMenu(VerticalRuler source, int documentPosition, int x, int y) {
				InsertionPointRange ip = locateInsertionPoint(documentPosition + 1, false);
				
				InsertionPointRules rules;
				try {
					// A provider failure or an absent insertion point shows no popup at all. Rules
					// are only non-null when ip is non-null, so ip is set below.
					rules = getInsertionPointRules(getExplainLocale(), ip);
				} catch (ProviderException e) {
					return;
				}
				
				if (rules == null) {
					return;
				}
				
				if (rules.isModelInsertionAllowed()) {
					List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);
					// The explain entry is offered only when models already sit in the insertion
					// point.
					showInsertionPointPopupMenu(source, x, y, true, !modelPositions.isEmpty());
				}
			}

			@Override
			public void showHint(VerticalRuler source, int documentPosition, int x, int y) {
				String description = null;
				// On a provider failure the hint is still shown, with a null description, the same
				// as cancelHint.
				try {
					InsertionPointRules rules = getInsertionPointRules(getExplainLocale(), documentPosition + 1);
					if (rules != null) {
						description = rules.getDescription();
					}
				} catch (ProviderException e) {
				}
				showInsertionPointHint(source, x, y, description);
			}

			@Override
			public void cancelHint(VerticalRuler source, int x, int y) {
				showInsertionPointHint(source, x, y, null);
			}		
		};
	}
	
	/**
	 * Povoli alebo zakaze aj paragraph editovanie v klientza modelu.
	 */
	public void setModelParagraphEditing(boolean enable) {
		mModelParagraphEditing = enable;
		
		// The flag is kept for later use, and is applied to the current document too when one is
		// loaded. Actions are refreshed after either change.
		Document document = getDocument();
		if (document != null) {
			document.setAllowParagraphEditing(enable);
		}

		updateActions();
	}
	
	abstract void showInsertionPointHint(VerticalRuler source, int x, int y, String description);

	public boolean isModelParagraphEditing() {
		return mModelParagraphEditing;
	}
    
	
    private void notifyExplainStart(DocumentName documentName) {
		if (mExplainListeners != null) {
			int cnt = mExplainListeners.size();
			if (cnt > 0) {
				// zakazem uzivatelovy vstup cez GUI
				CursorShape cursor = disableUserInput();
				
				EContext editorContext = null;
				try {
					editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
					
					for (int i = 0; i < cnt; i++) {
						EditorExplainListener listener = mExplainListeners.get(i);
						listener.beforeExplain(editorContext);
					}
				} finally {
					// znova povolit GUI
					enableUserInput(cursor);
					
					if (editorContext != null) {
						editorContext.fireCloseEvent();
					}
				}
			}
		}
	}
    
    private void notifyExplainEnd(DocumentName documentName) throws OperationFailedException {
		if (mExplainListeners != null) {
			int cnt = mExplainListeners.size();
			if (cnt > 0) {
				// zakazem uzivatelovy vstup cez GUI
				CursorShape cursor = disableUserInput();
				
				EContext editorContext = null;
				try {
					editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
					
					for (int i = 0; i < cnt; i++) {
						EditorExplainListener listener = mExplainListeners.get(i);
						listener.afterExplain(editorContext);
					}
				} finally {
					// znova povolit GUI
					enableUserInput(cursor);
					
					if (editorContext != null) {
						editorContext.fireCloseEvent();
					}
				}
			}
		}
	}

}
