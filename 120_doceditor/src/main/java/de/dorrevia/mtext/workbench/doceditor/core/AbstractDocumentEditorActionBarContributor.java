/*
 * Builds the toolbar, menus and status-line fields that drive an embedded Swing document editor
 * from the Eclipse workbench, and rebinds them whenever another document editor becomes active.
 * Each entry is described by an ActionWithParameter key; wrapAction turns a key into a cached
 * SwingAction that forwards to the Swing editor's own action. Font, size and style controls are
 * SWT widgets kept in step through listeners on the Swing side. Those updates are posted back with
 * CommonPlugin.asyncExec, while work for the editor is queued on the AWT EventQueue.
 * setDocumentEditor must run before activation finishes so global handlers, listeners and status
 * fields point at the new editor, and deactivate removes them again.
 */
package de.dorrevia.mtext.workbench.doceditor.core;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorComponentResource;
import de.dorrevia.mtext.editor.ui.StatusLineAccessMode;
import de.dorrevia.mtext.editor.ui.StatusLineBullets;
import de.dorrevia.mtext.editor.ui.StatusLineFont;
import de.dorrevia.mtext.editor.ui.StatusLineLabel;
import de.dorrevia.mtext.editor.ui.StatusLineModified;
import de.dorrevia.mtext.editor.ui.StatusLinePageNumber;
import de.dorrevia.mtext.editor.ui.StyleListListener;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.IAbstractDocumentEditor;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.swt.IconTextCombo;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.action.RefreshAction;
import de.dorrevia.mtext.workbench.doceditor.action.TestDestinationsDropDownAction;
import de.dorrevia.mtext.workbench.doceditor.action.ToggleAutoUpdateAction;
import de.dorrevia.mtext.workbench.doceditor.editors.DocumentEditorActionBarContributor;
import de.dorrevia.mtext.workbench.doceditor.editors.SwingAction;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public abstract class AbstractDocumentEditorActionBarContributor extends AbstractSinglePageActionBarContributor {
	/**
	 * Ids of the status-line items; contributeToStatusLine registers items under these names and
	 * each StatusLineFieldDelegate looks its item up by the same name.
	 */
	private static final String CURRENT_PAGE_STATUSLINE_FIELD = "currentPage";
	private static final String FONT_INFO_STATUSLINE_FIELD = "fontInfo";
	private static final String BULLETS_STATUSLINE_FIELD = "bulletInfo";
	private static final String MODIFIED_STATUSLINE_FIELD = "modifiedInfo";
	private static final String ACCESSMODE_STATUSLINE_FIELD = "accessMode";

	/**
	 * Placeholder text placed in a newly created style combo; the first style update overwrites it
	 * or removes it.
	 */
	private static final String COMBO_SPACER = "--------------------------";

	/**
	 * Matched by identity: the constructor maps this key to the zoom drop-down, which wrapAction
	 * fetches through getMenuCreator because the style is AS_DROP_DOWN_MENU.
	 */
	private final static ActionWithParameter ZOOM_ACTION = new ActionWithParameter(EditorAction.ZOOM_IN, null,
			IAction.AS_DROP_DOWN_MENU);
	/**
	 * addActions compares keys against this constant with ==, and a match puts the shared bullet
	 * drop-down on the toolbar in place of a wrapped action.
	 */
	private final static ActionWithParameter BULLET_ACTION = new ActionWithParameter(EditorAction.TOGGLE_BULLET,
			BulletType.BULLET, IAction.AS_DROP_DOWN_MENU);
	/**
	 * Static map from global or generated action id to key, shared by every instance;
	 * setDocumentEditor installs a global handler for each entry, and getAction(String) resolves
	 * ids through it.
	 */
	private static final Map<String, ActionWithParameter> ACTION_IDS = new HashMap<String, ActionWithParameter>();
	/**
	 * Cache of wrapped actions. ActionWithParameter does not override equals or hashCode, so
	 * lookups match only the same key object, never an equal-looking new one.
	 */
	private final Map<ActionWithParameter, IAction> mActionMap = new HashMap<>();
	/**
	 * Drop-down menu creators by key; only the zoom key is registered, so every other drop-down
	 * key gets a null menu creator.
	 */
	private final Map<ActionWithParameter, IMenuCreator> mActionMenuCreatorMap = new HashMap<>();
	private SwingEditor mSwingEditor;
	private ToggleAutoUpdateAction mToggleAutoUpdateAction;
	private IStatusLineManager mStatusLine;
	/**
	 * Set while font widgets are being updated, in either direction. The widget listeners and the
	 * caret listener check it, so a programmatic update does not send a font change back to the
	 * editor.
	 */
	private boolean mFontChanging;
	private Spinner mFontSizeSpin;
	private IconTextCombo mStyleSelectionCombo;
	private final Image mParagraphIcon;
	private final Image mFontIcon;
	/**
	 * Styles in the same order as the style combo items, so a selected combo index maps straight
	 * to a style name.
	 */
	private final ArrayList<StyleListListener.StyleInfo> mCurrentStyles = new ArrayList<StyleListListener.StyleInfo>();
	private Combo mFontSelectionCombo;
	private IActionBars mActionBars;
	private StyleListListener mStyleListListener;
	/**
	 * Swing property listeners by action, kept so removeSwingActionListener can detach them from
	 * the editor's action later.
	 */
	private final HashMap<EditorAction, PropertyChangeListener> mActionListeners = new HashMap<EditorAction, PropertyChangeListener>();
	private TestDestinationsDropDownAction mTestDestinationsDropDownAction;
	/**
	 * Items that addActions placed into the shared "edit" menu; removeMenuContribution takes
	 * exactly these out again.
	 */
	private IContributionItem[] mEditMenuContributions;
	private IContributionItem[] mToolbarContributions;
	/**
	 * Created during field initialisation, before any editor is set, so its first bullet action is
	 * wrapped with no editor; setDocumentEditor calls refresh to rebind it.
	 */
	private ToggleBulletDropDownCreator mBulletDropDown = new ToggleBulletDropDownCreator();
	private final HashMap<String, StatusLineContributionItem> mStatusLineContributions = new HashMap<String, StatusLineContributionItem>();
	/**
	 * Status-line items that were visible before this contributor's fields were added; they are
	 * shown again on removal.
	 */
	private final ArrayList<IContributionItem> mHiddenStatusItems = new ArrayList<>();
	/**
	 * Undo handle for the caret listener; non-null means a listener is installed, which blocks
	 * setupFontListener from adding a second one.
	 */
	HandlerRegistration mCaretListenerRegistration;
	private AbstractDocumentEditor mDocumentEditor;
	/**
	 * Actions created here lazily; dispose disposes those that implement IDisposable.
	 */
	private Set<IAction> mCreatedActions = new HashSet<>();

	/**
	 * Base for drop-down actions that rebuild their menu each time it is requested.
	 */
	private abstract class DropDownCreator extends org.eclipse.jface.action.Action implements IMenuCreator {
		private Menu mMenu;

		@Override
		public void dispose() {
			if (mMenu != null) {
				mMenu.dispose();
				mMenu = null;
			}
		}

		/**
		 * Disposes any earlier menu first, so only one menu exists at a time and its contents
		 * reflect current state, such as the zoom check marks.
		 */
		@Override
		public Menu getMenu(Control parent) {
			dispose();
			mMenu = new Menu(parent);
			fillMenu(mMenu);
			return mMenu;
		}

		@Override
		public Menu getMenu(Menu parent) {
			dispose();
			mMenu = new Menu(parent);
			fillMenu(mMenu);
			return mMenu;
		}

		protected abstract void fillMenu(Menu parent);

		/**
		 * Position -1 appends the item at the end of the menu.
		 */
		protected void addActionToMenu(Menu parent, IAction action) {
			ActionContributionItem item = new ActionContributionItem(action);
			item.fill(parent, -1);
		}
	}

	/**
	 * Offers fixed zoom factors; each ZoomAction is created per menu build, so its check mark
	 * compares against the editor's zoom at that moment.
	 */
	private class ZoomDropDownCreator extends DropDownCreator implements IMenuCreator {
		@Override
		protected void fillMenu(Menu parent) {
			// Labels come from the percentage: 0.5 shows 50 and 1.3 shows 130, after rounding 100
			// times the factor.
			addActionToMenu(parent, new ZoomAction(0.5));
			addActionToMenu(parent, new ZoomAction(0.8));
			addActionToMenu(parent, new ZoomAction(1.0));
			addActionToMenu(parent, new ZoomAction(1.3));
			addActionToMenu(parent, new ZoomAction(1.5));
		}
	}

	/**
	 * Toolbar proxy whose text, image, tooltip, enablement and run all come from mDefaultAction,
	 * the bullet type used last; its menu lists all five bullet types.
	 */
	private class ToggleBulletDropDownCreator extends DropDownCreator implements IMenuCreator, IAction {
		private IAction mDefaultAction;

		/**
		 * mDefaultAction must be assigned before setDefaultAction runs, because setDefaultAction
		 * compares against it and reads from it.
		 */
		public ToggleBulletDropDownCreator() {
			super();
			mDefaultAction = createBulletTypeAction(BulletType.BULLET);
			setMenuCreator(this);
			setDefaultAction(createBulletTypeAction(BulletType.BULLET));
		}

		/**
		 * Builds a check-box action for one bullet type. Each call makes a new key, so wrapAction
		 * always creates a new SwingAction, and removing it from the cache again keeps mActionMap
		 * from growing on every menu build.
		 */
		IAction createBulletTypeAction(BulletType bulletType) {
			final ActionWithParameter key = new ActionWithParameter(EditorAction.TOGGLE_BULLET, bulletType,
					IAction.AS_CHECK_BOX);
			final IAction result = wrapAction(mSwingEditor, key);
			mActionMap.remove(key);
			// Whenever a bullet action runs (RESULT) or becomes checked, it becomes the toolbar
			// face, so the button reflects the bullet type under the caret or the one last chosen.
			result.addPropertyChangeListener(new IPropertyChangeListener() {
				@Override
				public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
					if (IAction.RESULT.equals(event.getProperty())) {
						setDefaultAction(result);
					} else if (IAction.CHECKED.equals(event.getProperty())) {
						if (Boolean.TRUE.equals(event.getNewValue())) {
							setDefaultAction(result);
						}
					}
				}
			});
			return result;
		}

		/**
		 * Called on every getMenu, so a new set of five actions is built and wrapped each time the
		 * menu opens.
		 */
		@Override
		protected void fillMenu(Menu parent) {
			addActionToMenu(parent, createBulletTypeAction(BulletType.BULLET));
			addActionToMenu(parent, createBulletTypeAction(BulletType.LETTER));
			addActionToMenu(parent, createBulletTypeAction(BulletType.NUMBER));
			addActionToMenu(parent, createBulletTypeAction(BulletType.ROMAN));
			addActionToMenu(parent, createBulletTypeAction(BulletType.MULTILEVEL));
		}

		/**
		 * Rebinds the face to a BULLET action wrapped against the current editor after an editor
		 * switch.
		 */
		void refresh() {
			setDefaultAction(createBulletTypeAction(BulletType.BULLET));
		}

		/**
		 * These getters delegate to mDefaultAction, so whoever shows this proxy sees whichever
		 * bullet action is current.
		 */
		@Override
		public String getDescription() {
			return mDefaultAction.getDescription();
		}

		@Override
		public String getId() {
			return mDefaultAction.getId();
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return mDefaultAction.getImageDescriptor();
		}

		@Override
		public String getText() {
			return mDefaultAction.getText();
		}

		@Override
		public String getToolTipText() {
			return mDefaultAction.getToolTipText();
		}

		@Override
		public boolean isEnabled() {
			return mDefaultAction.isEnabled();
		}

		@Override
		public void run() {
			mDefaultAction.run();
		}

		/**
		 * Nothing happens when result equals the current action; otherwise the swap fires TEXT,
		 * IMAGE, TOOL_TIP_TEXT and ENABLED changes with the old action's values so toolbar items
		 * redraw.
		 */
		public void setDefaultAction(IAction result) {
			if (!mDefaultAction.equals(result)) {
				IAction previous = mDefaultAction;
				mDefaultAction = result;
				firePropertyChange(IAction.TEXT, previous.getText(), getText());
				firePropertyChange(IAction.IMAGE, previous.getImageDescriptor(), getImageDescriptor());
				firePropertyChange(IAction.TOOL_TIP_TEXT, previous.getToolTipText(), getToolTipText());
				firePropertyChange(IAction.ENABLED, previous.isEnabled(), isEnabled());
			}
		}
	}

	/**
	 * Runs its work on the AWT event thread instead of the SWT caller's thread, because the work
	 * calls into the Swing editor.
	 */
	private abstract class AbstractEditorAction extends org.eclipse.jface.action.Action implements IAction {
		public AbstractEditorAction(String text) {
			super(text);
		}

		/**
		 * Final so every subclass goes through the queued path; run returns before performAction
		 * has executed.
		 */
		@Override
		public final void run() {
			Runnable r = new Runnable() {
				public void run() {
					try {
						performAction();
					} catch (OperationFailedException e) {
						// A failed operation shows an error dialog only when the exception asks
						// for it; otherwise it is dropped without notice.
						if (e.isShowError()) {
							CommonPlugin.errorMessage(DocumentEditorActionBarContributor.class,
									Messages.getString("DocumentEditorActionBarContributor.ERROR_TITLE"),
									e.getLocalizedMessage());
						}
					}
				}
			};
			EventQueue.invokeLater(r);
		}

		abstract void performAction() throws OperationFailedException;
	}

	/**
	 * Sets one fixed zoom factor on the editor when chosen.
	 */
	private class ZoomAction extends AbstractEditorAction {
		private final double mZoom;

		public ZoomAction(double zoom) {
			super(Messages.formatString("DocumentEditorActionBarContributor.ZOOM_PERCENTAGE",
					(int) Math.round(100.0 * zoom)));
			mZoom = zoom;
			// Exact double comparison: the item is checked only when the editor zoom is exactly
			// this factor, for example 1.0 and not 0.9999.
			setChecked(zoom == mSwingEditor.getZoom());
		}

		void performAction() throws OperationFailedException {
			mSwingEditor.performAction(EditorAction.ZOOM, mZoom);
		}
	}

	/**
	 * Binds the standard workbench Properties command to the editor's document properties dialog;
	 * setDocumentEditor registers it as a handler through ActionHandler.
	 */
	private class PropertiesAction extends AbstractEditorAction {
		public PropertiesAction() {
			super("");
			setId(ActionFactory.PROPERTIES.getId());
			setActionDefinitionId("org.eclipse.ui.file.properties");
		}

		@Override
		void performAction() throws OperationFailedException {
			mSwingEditor.performAction(EditorAction.DOCUMENT_PROPERTIES_DIALOG, null);
		}
	}

	/**
	 * Immutable key for one editor action plus optional parameter, button style and icon path; it
	 * keeps Object identity for equality.
	 */
	private static class ActionWithParameter {
		private final EditorAction mAction;
		private final Object mParameter;
		private final int mStyle;
		private final String mIconImage;

		ActionWithParameter(EditorAction action) {
			this(action, null, IAction.AS_PUSH_BUTTON, null);
		}

		ActionWithParameter(EditorAction action, Object parameter) {
			this(action, parameter, IAction.AS_PUSH_BUTTON, null);
		}

		ActionWithParameter(EditorAction action, Object parameter, int style) {
			this(action, parameter, style, null);
		}

		ActionWithParameter(EditorAction action, Object parameter, int style, String iconImage) {
			mAction = action;
			mParameter = parameter;
			mStyle = style;
			mIconImage = iconImage;
		}

		public EditorAction getAction() {
			return mAction;
		}

		public Object getParameter() {
			return mParameter;
		}

		/**
		 * Action name followed by the parameter's toString, if any; wrapAction builds the command
		 * id from it and addActions builds generated ids from it.
		 */
		public String getName() {
			StringBuffer result = new StringBuffer(mAction.getName());
			if (mParameter != null) {
				result.append(mParameter);
			}
			return result.toString();
		}

		/**
		 * Used by wrapAction as the JFace action id, in the form action[parameter], with null
		 * shown as the parameter when absent.
		 */
		@Override
		public String toString() {
			return mAction.toString() + "[" + mParameter + "]";
		}

		public int getStyle() {
			return mStyle;
		}

		public String getIconImage() {
			return mIconImage;
		}
	}

	/**
	 * Registers the zoom drop-down before any wrapping, so ZOOM_ACTION gets its menu creator
	 * whenever it is wrapped.
	 */
	public AbstractDocumentEditorActionBarContributor() {
		mActionMenuCreatorMap.put(ZOOM_ACTION, new ZoomDropDownCreator());
		EditorPluginImageHelper imageHelper = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.doceditor");
		mParagraphIcon = imageHelper.getImage("icons/paragraphstyle.gif");
		mFontIcon = imageHelper.getImage("icons/fontstyle.gif");
	}

	/**
	 * Rebinds to the new editor before super runs, so global handlers already point at it, and
	 * activates the editor's handlers only after super finishes.
	 */
	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		setDocumentEditor(targetEditor);
		if (targetEditor instanceof IAbstractDocumentEditor) {
			((IAbstractDocumentEditor) targetEditor).forceFocus();
		}
		super.setActiveEditor(targetEditor);
		if (mDocumentEditor != null) {
			mDocumentEditor.activateHandlers();
		}
	}

	/**
	 * Same order as setActiveEditor: bind first, then super, then the editor's handlers.
	 */
	@Override
	public void activate(IEditorPart part) {
		setDocumentEditor(part);
		super.activate(part);
		if (mDocumentEditor != null) {
			mDocumentEditor.activateHandlers();
		}
	}

	/**
	 * Synchronized on the same monitor as the queued style-listener registration, so that
	 * registration either finishes before the references are cleared or sees a null editor and
	 * skips.
	 */
	@Override
	public synchronized void deactivate(IEditorPart part) {
		if (mDocumentEditor != null) {
			mDocumentEditor.deactivateHandlers();
		}
		// Clears the global handlers that setDocumentEditor installed, so Undo, Copy and the
		// others stop reaching this editor.
		getActionBars().clearGlobalActionHandlers();
		super.deactivate(part);
		removeFontListener();
		removeStyleListener();
		// Dropping the widget references means setupFontListener and setupStyleListener do nothing
		// until the widgets are created again.
		mSwingEditor = null;
		mFontSelectionCombo = null;
		mStyleSelectionCombo = null;
		mFontSizeSpin = null;
	}

	/**
	 * Acts only on AbstractDocumentEditor parts; any other part leaves the current binding as it
	 * is.
	 */
	private void setDocumentEditor(IEditorPart part) {
		if (part instanceof AbstractDocumentEditor) {
			// Old listeners are removed while mSwingEditor still points at the previous editor,
			// because removal looks up that editor's actions.
			removeFontListener();
			removeStyleListener();
			removeSwingActionListener(EditorAction.STYLE);
			removeSwingActionListener(EditorAction.FONT_NAME);
			mDocumentEditor = (AbstractDocumentEditor) part;
			mDocumentEditor.setActionContributor(this);
			mSwingEditor = mDocumentEditor.getEditor();
			IActionBars actionBars = getActionBars();
			// Covers the standard workbench ids and every id that addActions registered, so
			// wrapAction rebinds each cached SwingAction to the new editor's Swing action.
			for (String actionId : ACTION_IDS.keySet()) {
				IAction action = wrapAction(mSwingEditor, ACTION_IDS.get(actionId));
				actionBars.setGlobalActionHandler(actionId, action);
			}
			// The lazily created actions below were made with whatever editor was current then, so
			// each one receives the new editor here.
			mBulletDropDown.refresh();
			getToggleAutoUpdateAction().setEditor(mDocumentEditor);
			getRefreshAction().setEditor(mDocumentEditor);
			getTestDestinationAction().setEditor(mDocumentEditor);
			setupStyleListener();
			setupFontListener();
			setupStatusLine();
			// A new Properties handler is registered on each switch, tied to this contributor's
			// current mSwingEditor.
			mDocumentEditor.registerActionHandler(new ActionHandler(new PropertiesAction()));
		}
	}

	/**
	 * Gives the Swing editor a set of label objects whose refresh pushes text into this
	 * contributor's status-line items.
	 */
	private void setupStatusLine() {
		if (mSwingEditor != null) {
			mSwingEditor.setStatusLinePageNumber(new StatusLinePageNumberField());
			mSwingEditor.setStatusLineFont(new StatusLineFontInfoField());
			mSwingEditor.setStatusLineBullets(new StatusLineBulletsField());
			mSwingEditor.setStatusLineModified(new StatusLineModifiedField());
			mSwingEditor.setStatusLineAccessMode(new StatusLineAccessModeField());
			mSwingEditor.setStatusLineMessage(new StatusLineMessageField());
		}
	}

	/**
	 * Shows the editor's message text as the status-line message instead of in a named field.
	 */
	private class StatusLineMessageField extends StatusLineLabel {
		public StatusLineMessageField() {
			super(null);
		}

		@Override
		public void refresh() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mStatusLine != null) {
						mStatusLine.setMessage(getText());
					}
				}
			};
			CommonPlugin.asyncExec(r);
		}

		@Override
		public int getType() {
			return 7;
		}
	}

	/**
	 * The four field classes below differ only in base class and target item; each forwards
	 * refresh to a delegate.
	 */
	private class StatusLineAccessModeField extends StatusLineAccessMode {
		private final StatusLineFieldDelegate mDelegate;

		public StatusLineAccessModeField() {
			super(null, SwingLocalizator.getLocalizator(EditorComponentResource.class.getName()));
			mDelegate = new StatusLineFieldDelegate(this, ACCESSMODE_STATUSLINE_FIELD, null);
		}

		@Override
		public void refresh() {
			// mDelegate is still null while the superclass constructor runs, so any refresh during
			// construction is ignored.
			if (null != mDelegate) {
				mDelegate.refresh();
			}
		}
	}

	private class StatusLineModifiedField extends StatusLineModified {
		private final StatusLineFieldDelegate mDelegate;

		public StatusLineModifiedField() {
			super(null);
			mDelegate = new StatusLineFieldDelegate(this, MODIFIED_STATUSLINE_FIELD, null);
		}

		@Override
		public void refresh() {
			if (mDelegate != null) {
				mDelegate.refresh();
			}
		}
	}

	private class StatusLineBulletsField extends StatusLineBullets {
		private final StatusLineFieldDelegate mDelegate;

		public StatusLineBulletsField() {
			super(null);
			mDelegate = new StatusLineFieldDelegate(this, BULLETS_STATUSLINE_FIELD, null);
		}

		@Override
		public void refresh() {
			if (mDelegate != null) {
				mDelegate.refresh();
			}
		}
	}

	private class StatusLineFontInfoField extends StatusLineFont {
		private final StatusLineFieldDelegate mDelegate;

		public StatusLineFontInfoField() {
			super(null, SwingLocalizator.getLocalizator(EditorComponentResource.class.getName()));
			mDelegate = new StatusLineFieldDelegate(this, FONT_INFO_STATUSLINE_FIELD, null);
		}

		@Override
		public void refresh() {
			if (mDelegate != null) {
				mDelegate.refresh();
			}
		}
	}

	private class StatusLinePageNumberField extends StatusLinePageNumber {
		private final StatusLineFieldDelegate mDelegate;

		public StatusLinePageNumberField() {
			super(null);
			mDelegate = new StatusLineFieldDelegate(this, CURRENT_PAGE_STATUSLINE_FIELD,
					Messages.getString("AbstractDocumentEditorActionBarContributor.PageInfoStatus"));
		}

		@Override
		public void refresh() {
			if (mDelegate != null) {
				mDelegate.refresh();
			}
		}
	}

	/**
	 * Copies a label's text into the status-line item named mStatusAreaName, optionally formatted
	 * with mMessage.
	 */
	private class StatusLineFieldDelegate {
		private final StatusLineLabel mOwner;
		private final String mStatusAreaName;
		private final String mMessage;

		public StatusLineFieldDelegate(StatusLineLabel owner, String statusAreaName, String message) {
			mOwner = owner;
			mStatusAreaName = statusAreaName;
			mMessage = message;
		}

		/**
		 * The text is read on the calling thread and applied later. With a pattern, the label text
		 * fills {0}, for example the page label text placed in the localized page pattern.
		 */
		public void refresh() {
			String text = mMessage == null ? mOwner.getText() : MessageFormat.format(mMessage, mOwner.getText());
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// The item is looked up when the runnable runs, so after
					// removeStatusLineContribution clears the map the update does nothing.
					StatusLineContributionItem item = mStatusLineContributions.get(mStatusAreaName);
					if (item != null) {
						item.setText(text);
					}
				}
			};
			CommonPlugin.asyncExec(r);
		}
	}

	/**
	 * Creates at most one style listener per editor binding. The STYLE enable listener is attached
	 * on each call, including when a listener already exists.
	 */
	private void setupStyleListener() {
		if (mSwingEditor != null && mStyleListListener == null) {
			mStyleListListener = new StyleListListener() {
				@Override
				public void stylesChanged(final ParagraphStyle currentStyle, final Iterator<StyleInfo> styles) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// The update is queued, so the combo may be gone or disposed by the
							// time it runs.
							if (null == mStyleSelectionCombo || mStyleSelectionCombo.isDisposed()) {
								return;
							}
							// Stays -1 when no listed style matches, and select(-1) then leaves
							// the combo with no selection.
							int selectionIndex = -1;
							String currentStyleName = currentStyle == null ? "" : currentStyle.getName();
							boolean modified = false;
							ParagraphStyle style = currentStyle;
							if (style != null) {
								// Walks up from automatic or built-in styles to the first named
								// ancestor and marks the entry as modified. If the chain runs out
								// (null), the original style name is kept but the entry is still
								// marked modified.
								while (style.isAutomatic() || style.isBuiltIn()) {
									style = style.getParent();
									modified = true;
									if (style == null) {
										break;
									}
								}
								if (style != null) {
									currentStyleName = style.getName();
								}
							}
							int index = 0;
							mCurrentStyles.clear();
							boolean separator = true;
							while (styles.hasNext()) {
								StyleInfo next = styles.next();
								String label = next.getDisplayName();
								// A separator goes after the last leading inline entry: for
								// [inline A, inline B, paragraph C] it is set at index 1 when C
								// arrives at index 2. It is set at most once, and never before the
								// first item.
								if (separator && !next.isInline() && index > 0) {
									mStyleSelectionCombo.setSeparator(index - 1);
									separator = false;
								}
								// The matching entry gets the modified label when the walk above
								// climbed, and its index becomes the selection.
								if (currentStyleName.equals(next.getStyleName())) {
									if (modified) {
										label = Messages.formatString("AbstractDocumentEditorActionBarContributor.MODIFIED_STYLE",
												next.getDisplayName());
									}
									selectionIndex = index;
								}
								// Existing combo items are reused and rewritten only when their
								// label differs, which limits flicker; items past the end are
								// appended.
								if (index >= mStyleSelectionCombo.getItemCount() || !label.equals(mStyleSelectionCombo.getItem(index))) {
									Image icon = next.isInline() ? mFontIcon : mParagraphIcon;
									if (index >= mStyleSelectionCombo.getItemCount()) {
										mStyleSelectionCombo.add(label, icon);
									} else {
										mStyleSelectionCombo.setItem(index, label, icon);
									}
								}
								index++;
								mCurrentStyles.add(next);
							}
							// Drops leftover items from an earlier, longer list, including the
							// initial spacer when no styles arrive.
							while (index < mStyleSelectionCombo.getItemCount()) {
								mStyleSelectionCombo.remove(index);
							}
							mStyleSelectionCombo.select(selectionIndex);
							mDocumentEditor.forceFocus();
						}
					};
					CommonPlugin.asyncExec(r);
				}
			};
			// Sets the combo's enablement from the Swing STYLE action's state at registration
			// time; later changes arrive through addSwingActionListener.
			final Action styleAction = mSwingEditor.getAction(EditorAction.STYLE);
			if (styleAction != null) {
				enableControl(mStyleSelectionCombo, styleAction.isEnabled());
			}
			// the listener is registered on the Swing event thread
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Added on the AWT thread; mSwingEditor is checked again under the lock
					// because deactivate may have cleared it after this was queued.
					synchronized (AbstractDocumentEditorActionBarContributor.this) {
						if (mSwingEditor != null) {
							mSwingEditor.addStyleListListener(mStyleListListener);
						}
					}
				}
			});
		}
		// Does nothing while no combo exists; createStyleSelectionCombo calls this method again
		// once the combo exists.
		addSwingActionListener(EditorAction.STYLE, mStyleSelectionCombo);
	}

	/**
	 * Returns the cached SwingAction for this key or creates one, then rebinds it to the editor's
	 * current Swing action and applies menu creator, icon, id and command binding.
	 */
	private IAction wrapAction(SwingEditor editor, ActionWithParameter actionId) {
		// Identity lookup: only the same key object reuses a wrapped action.
		SwingAction result = (SwingAction) mActionMap.get(actionId);
		if (result == null) {
			Action action = null;
			if (editor != null) {
				action = findEditorAction(editor, actionId);
			}
			result = new SwingAction(action, actionId.getStyle());
			mActionMap.put(actionId, result);
		}
		// Without an editor the action gets an empty description and a blank icon, so it can
		// appear as a placeholder before an editor is set.
		if (editor != null) {
			result.setSwingAction(findEditorAction(editor, actionId));
		} else {
			result.setDescription("");
			result.setImageDescriptor(ImageDescriptor.createFromFile(DocEditor.class, "icons/emptyIcon.gif"));
		}
		// Drop-down keys other than ZOOM_ACTION find no creator here and get a null menu creator.
		if (actionId.getStyle() == IAction.AS_DROP_DOWN_MENU) {
			result.setMenuCreator(getMenuCreator(actionId));
		}
		if (actionId.getIconImage() != null) {
			result.setImageDescriptor(ImageDescriptor.createFromFile(DocEditor.class, actionId.getIconImage()));
		}
		// Each key is bound to a workbench command only if a command with the name-derived id is
		// defined, so key bindings reach only declared commands.
		result.setId(actionId.toString());
		String commandId = "de.dorrevia.mtext.workbench.doceditor." + actionId.getName();
		Workbench workbench = Workbench.getInstance();
		final ICommandService commands = (ICommandService)workbench.getService(ICommandService.class);
		if (commands.getCommand(commandId).isDefined()) {
			result.setActionDefinitionId(commandId);
		}
		return result;
	}

	/**
	 * Tries the parameterised Swing action first, then falls back to the plain one, so keys that
	 * share an action type but differ in parameter can map to one general action.
	 */
	private Action findEditorAction(SwingEditor editor, ActionWithParameter actionId) {
		Action action = editor.getAction(actionId.getAction(), actionId.getParameter());
		if (action == null) {
			action = editor.getAction(actionId.getAction());
		}
		return action;
	}

	private IMenuCreator getMenuCreator(ActionWithParameter actionId) {
		return mActionMenuCreatorMap.get(actionId);
	}

	/**
	 * Toolbar layout in order; null entries become separators, and STYLE, FONT_NAME and FONT_SIZE
	 * become SWT controls in addActions.
	 */
	private static final ActionWithParameter[] TOOLBAR = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.INSERT_MODEL_DIALOG), new ActionWithParameter(EditorAction.EXPLAIN),
			null, new ActionWithParameter(EditorAction.SEARCH_DIALOG),
			new ActionWithParameter(EditorAction.SPELLCHECK_DIALOG, null, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.STYLE), null, new ActionWithParameter(EditorAction.FONT_NAME),
			new ActionWithParameter(EditorAction.FONT_SIZE), new ActionWithParameter(EditorAction.FONT_DIALOG),
			new ActionWithParameter(EditorAction.FONT_BOLD, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.FONT_ITALIC, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.FONT_UNDERLINED, null, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.ALIGNMENT_LEFT, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_JUSTIFY, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_CENTERED, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_RIGHT, null, IAction.AS_CHECK_BOX), BULLET_ACTION,
			new ActionWithParameter(EditorAction.INC_INDENT), new ActionWithParameter(EditorAction.DEC_INDENT), null,
			new ActionWithParameter(EditorAction.INSERT_FIELD), new ActionWithParameter(EditorAction.INSERT_HYPERLINK),
			new ActionWithParameter(EditorAction.PARAGRAPH_SETTINGS_DIALOG),
			new ActionWithParameter(EditorAction.BULLET_SETTINGS_DIALOG),
			null, new ActionWithParameter(EditorAction.ZOOM_OUT), ZOOM_ACTION,
			new ActionWithParameter(EditorAction.TOGGLE_VISIBILITY, ElementType.PARAGRAPH, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_DOCUMENT_STRUCTURE, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BOOKMARK_LIST, null, IAction.AS_CHECK_BOX), };

	/**
	 * Entries of the View menu; contributeToMenu appends the refresh and auto-update actions after
	 * them.
	 */
	private static final ActionWithParameter[] VIEW = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.CONFIGURATION_DIALOG),
			new ActionWithParameter(EditorAction.TOGGLE_VISIBILITY, ElementType.PARAGRAPH, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_VISIBILITY, ElementType.MODEL_MARK, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_VISIBILITY, ElementType.IMAGE, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_VISIBILITY, ElementType.VARIABLE, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.TOGGLE_ONLINE_SPELLCHECK, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_DOCUMENT_STRUCTURE, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BOOKMARK_LIST, null, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.ZOOM_IN), new ActionWithParameter(EditorAction.ZOOM_OUT), null };

	/**
	 * Entries of the Insert menu; the single null separates the break and mark items from the
	 * rest.
	 */
	private static final ActionWithParameter[] INSERT = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.INSERT_MODEL_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_TABLE_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_FIELD),
			new ActionWithParameter(EditorAction.INSERT_IMAGE_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_IMAGE_FILE),
			new ActionWithParameter(EditorAction.INSERT_ATTACHMENT_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_ATTACHMENT_FILE),
			new ActionWithParameter(EditorAction.SYMBOL_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_NAMED_BOOKMARK),
			new ActionWithParameter(EditorAction.INSERT_HYPERLINK),
			new ActionWithParameter(EditorAction.INSERT_INLINE_IMAGE_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_INLINE_IMAGE_FILE), null,
			new ActionWithParameter(EditorAction.INSERT_PAGEBREAK), new ActionWithParameter(EditorAction.INSERT_COLUMNBREAK),
			new ActionWithParameter(EditorAction.INSERT_HYPHENATION_MARK), };

	private static final ActionWithParameter[] FAVOURITES = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.ORGANIZE_FAVOURITES_DIALOG),
			new ActionWithParameter(EditorAction.FAVOURITE_FROM_SELECTION_DIALOG),
			new ActionWithParameter(EditorAction.INSERT_FAVOURITE_DIALOG), };

	/**
	 * These are the entries added into the existing "edit" menu, the only menu items tracked for
	 * removal.
	 */
	private static final ActionWithParameter[] EDIT = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.SEARCH_DIALOG), new ActionWithParameter(EditorAction.SEARCH_BOOKMARK),
			new ActionWithParameter(EditorAction.SPELLCHECK_DIALOG, null, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.GOTO_SOURCE_LINE), new ActionWithParameter(EditorAction.GOTO_IMAGE_SOURCE),
			new ActionWithParameter(EditorAction.OPEN_INPLACE_EDITOR), new ActionWithParameter(EditorAction.CREATE_MODEL),
			new ActionWithParameter(EditorAction.APPLY_CHANGES_2_STYLE), };

	private static final ActionWithParameter[] FORMAT = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.PARAGRAPH_SETTINGS_DIALOG),
			new ActionWithParameter(EditorAction.BULLET_SETTINGS_DIALOG),
			new ActionWithParameter(EditorAction.COLUMN_SETUP_DIALOG),
			new ActionWithParameter(EditorAction.SETUP_IMAGE_DIALOG),
			new ActionWithParameter(EditorAction.TABLE_CELL_BORDERS_DIALOG),
			null, new ActionWithParameter(EditorAction.ALIGNMENT_LEFT, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_JUSTIFY, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_CENTERED, null, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.ALIGNMENT_RIGHT, null, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.TOGGLE_BULLET, BulletType.BULLET, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BULLET, BulletType.LETTER, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BULLET, BulletType.NUMBER, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BULLET, BulletType.ROMAN, IAction.AS_CHECK_BOX),
			new ActionWithParameter(EditorAction.TOGGLE_BULLET, BulletType.MULTILEVEL, IAction.AS_CHECK_BOX), null,
			new ActionWithParameter(EditorAction.TOGGLE_NO_CASECORRECTION_MARK, null, IAction.AS_CHECK_BOX), };

	/**
	 * TRUE and FALSE are passed to the editor as the parameter of the two insert actions, so one
	 * editor action serves both menu items.
	 */
	private static final ActionWithParameter[] TABLE_ROW = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE),
			new ActionWithParameter(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE),
			new ActionWithParameter(EditorAction.TABLE_DELETE_ROW), };

	private static final ActionWithParameter[] TABLE_COLUMN = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE),
			new ActionWithParameter(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE),
			new ActionWithParameter(EditorAction.TABLE_DELETE_COLUMN), };

	private static final ActionWithParameter[] TABLE = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.TABLE_CELL_BORDERS_DIALOG),
			new ActionWithParameter(EditorAction.TABLE_MERGE_CELLS),
			new ActionWithParameter(EditorAction.TABLE_SPLIT_CELL), new ActionWithParameter(EditorAction.DELETE_TABLE), };

	private static final ActionWithParameter[] FONT = new ActionWithParameter[] {
			new ActionWithParameter(EditorAction.FONT_BOLD), new ActionWithParameter(EditorAction.FONT_ITALIC),
			new ActionWithParameter(EditorAction.FONT_UNDERLINED), new ActionWithParameter(EditorAction.FONT_STRIKEOUT),
			new ActionWithParameter(EditorAction.FONT_REVERSED), new ActionWithParameter(EditorAction.FONT_BOOKMARK), null,
			new ActionWithParameter(EditorAction.FONT_DIALOG), };

	static {
		// Maps the standard workbench action ids to editor actions; setDocumentEditor installs
		// these as global handlers.
		ACTION_IDS.put(ActionFactory.UNDO.getId(), new ActionWithParameter(EditorAction.UNDO));
		ACTION_IDS.put(ActionFactory.REDO.getId(), new ActionWithParameter(EditorAction.REDO));
		ACTION_IDS.put(ActionFactory.CUT.getId(), new ActionWithParameter(EditorAction.CUT));
		ACTION_IDS.put(ActionFactory.COPY.getId(), new ActionWithParameter(EditorAction.COPY));
		ACTION_IDS.put(ActionFactory.PASTE.getId(), new ActionWithParameter(EditorAction.PASTE));
		ACTION_IDS.put(ActionFactory.SELECT_ALL.getId(), new ActionWithParameter(EditorAction.SELECT_ALL));
		ACTION_IDS.put(ActionFactory.FIND.getId(), new ActionWithParameter(EditorAction.SEARCH_DIALOG));
		ACTION_IDS.put(ActionFactory.PRINT.getId(), new ActionWithParameter(EditorAction.PRINT_DIALOG));
	}

	/**
	 * Adds each key in order to the manager as a separator, SWT control, drop-down or wrapped
	 * action, and returns the created items in the same order.
	 */
	private IContributionItem[] addActions(IContributionManager toolBarManager, ActionWithParameter[] actions) {
		ArrayList<IContributionItem> result = new ArrayList<>();
		for (int i = 0; i < actions.length; i++) {
			ActionWithParameter action = actions[i];
			if (action == null) {
				result.add(addToolbarSeparator(toolBarManager));
			} else if (EditorAction.FONT_NAME.equals(action.getAction())) {
				result.add(addControlContribution(toolBarManager, createFontSelectionCombo()));
			} else if (EditorAction.FONT_SIZE.equals(action.getAction())) {
				result.add(addControlContribution(toolBarManager, createFontSizeSpin()));
			} else if (EditorAction.STYLE.equals(action.getAction())) {
				result.add(addControlContribution(toolBarManager, createStyleSelectionCombo()));
			} else if (EditorAction.CLOSE_MLE.equals(action.getAction())) {
				result.add(createCloseMleAction(toolBarManager, action));
			} else if (BULLET_ACTION == action) {
				result.add(addToolbarAction(toolBarManager, mBulletDropDown));
			} else {
				result.add(addToolbarAction(toolBarManager, wrapAction(mSwingEditor, action)));
			}
		}
		// Registers every key under its name plus identity hash code, so setDocumentEditor rebinds
		// these actions on each editor switch and getAction(String) can find them.
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] != null) {
				ACTION_IDS.put(actions[i].getName() + actions[i].hashCode(), actions[i]);
			}
		}
		return result.toArray(new IContributionItem[result.size()]);
	}

	/**
	 * Forces the label text to show next to the icon on the toolbar button.
	 */
	private ActionContributionItem createCloseMleAction(IContributionManager toolBarManager, ActionWithParameter action) {
		ActionContributionItem closeAction = addToolbarAction(toolBarManager, wrapAction(mSwingEditor, action));
		closeAction.setMode(closeAction.getMode() + ActionContributionItem.MODE_FORCE_TEXT);
		return closeAction;
	}

	private IContributionItem addToggleAutoUpdateAction(IContributionManager toolBarManager) {
		return addToolbarAction(toolBarManager, getToggleAutoUpdateAction());
	}

	private IContributionItem addRefreshAction(IContributionManager toolBarManager) {
		return addToolbarAction(toolBarManager, getRefreshAction());
	}

	private IContributionItem addTestDestinationAction(IToolBarManager toolBarManager) {
		return addToolbarAction(toolBarManager, getTestDestinationAction());
	}

	/**
	 * Slots 0 to 2 hold the test-destination, refresh and auto-update items;
	 * removeToolbarContribution removes these three items.
	 */
	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		mToolbarContributions = new IContributionItem[3];
		fillToolbar(toolBarManager);
	}

	/**
	 * Order on the toolbar is test destinations, the TOOLBAR layout, then refresh and auto-update.
	 */
	public void fillToolbar(IToolBarManager toolBarManager) {
		mToolbarContributions[0] = addTestDestinationAction(toolBarManager);
		addActions(toolBarManager, TOOLBAR);
		mToolbarContributions[1] = addRefreshAction(toolBarManager);
		mToolbarContributions[2] = addToggleAutoUpdateAction(toolBarManager);
	}

	private RefreshAction mRefreshAction;

	/**
	 * Created on first use; setDocumentEditor later gives it the current editor.
	 */
	private TestDestinationsDropDownAction getTestDestinationAction() {
		if (null == mTestDestinationsDropDownAction) {
			mTestDestinationsDropDownAction = new TestDestinationsDropDownAction();
			registerCreatedAction(mTestDestinationsDropDownAction);
		}
		return mTestDestinationsDropDownAction;
	}

	/**
	 * The combo is created only when the toolbar makes the control, so mFontSelectionCombo stays
	 * null until then.
	 */
	private ControlContribution createFontSelectionCombo() {
		final ControlContribution result = new ControlContribution("fontSelectionCombo") {
			@Override
			protected Control createControl(Composite parent) {
				mFontSelectionCombo = new Combo(parent, SWT.READ_ONLY);
				mFontSelectionCombo.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Ignores selections made while the caret listener is updating the combo,
						// so showing the caret's font never reapplies it.
						if (!mFontChanging) {
							int sel = mFontSelectionCombo.getSelectionIndex();
							if (sel > -1) {
								mSwingEditor.safePerformAction(EditorAction.FONT_NAME, mFontSelectionCombo.getItem(sel));
								mDocumentEditor.forceFocus();
							}
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				mFontSelectionCombo.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						removeFontListener();
						removeSwingActionListener(EditorAction.FONT_NAME);
						mFontSelectionCombo = null;
					}
				});
				// Uses the Swing action's enablement at creation time; with no editor the combo
				// keeps its default enablement.
				Action fontAction = mSwingEditor == null ? null : mSwingEditor.getAction(EditorAction.FONT_NAME);
				if (fontAction != null) {
					enableControl(mFontSelectionCombo, fontAction.isEnabled());
				}
				setupFontListener();
				return mFontSelectionCombo;
			}
		};
		return result;
	}

	/**
	 * Reads the Spinner's internal text handle by reflection and asks Win32 for its text selection
	 * with EM_GETSEL.
	 */
	private boolean isTextFieldEditing() {
		try {
			Class<?> clazz = Class.forName("org.eclipse.swt.widgets.Spinner");
			Field field = clazz.getDeclaredField("hwndText");
			field.setAccessible(true);
			// The handle is read as an Integer; if the field is missing or of another type the
			// catch below returns false.
			int hwnd = ((Integer) field.get(mFontSizeSpin)).intValue();
			final int EM_GETSEL = 176;
			int[] start = new int[1];
			int[] end = new int[1];
			OS.SendMessage(hwnd, EM_GETSEL, start, end);
			// Editing is reported only when the selection start is above zero; a start of 0 counts
			// as not editing.
			if (start[0] <= 0) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * One decimal digit means the stored integer is tenths of a point: the range 10 to 720 shows
	 * 1.0 to 72.0, and each step adds 1.0.
	 */
	private ControlContribution createFontSizeSpin() {
		final ControlContribution result = new ControlContribution("fontSizeSpin") {
			@Override
			protected Control createControl(Composite parent) {
				mFontSizeSpin = new Spinner(parent, SWT.BORDER);
				mFontSizeSpin.setDigits(1);
				mFontSizeSpin.setIncrement(10);
				mFontSizeSpin.setMaximum(720);
				mFontSizeSpin.setMinimum(10);
				mFontSizeSpin.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						// The guard blocks changes caused by the caret listener; a user change
						// sends size/10.0 to the editor, so 125 becomes 12.5 points.
						if (!mFontChanging) {
							mFontChanging = true;
							try {
								if (mSwingEditor != null && mFontSizeSpin != null)
									mSwingEditor.safePerformAction(EditorAction.FONT_SIZE, mFontSizeSpin.getSelection() / 10.0);
								// Focus goes back to the document unless the spinner reports a
								// text selection starting after position 0, so typing in the field
								// is not interrupted.
								if (!isTextFieldEditing()) {
									mDocumentEditor.forceFocus();
								}
							} finally {
								mFontChanging = false;
							}
						}
					}
				});
				mFontSizeSpin.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						removeSwingActionListener(EditorAction.FONT_SIZE);
						mFontSizeSpin = null;
					}
				});
				addSwingActionListener(EditorAction.FONT_SIZE, mFontSizeSpin);
				return mFontSizeSpin;
			}
		};
		return result;
	}

	/**
	 * The style combo is read-only with eight visible rows; selecting an item applies the matching
	 * style from mCurrentStyles.
	 */
	private ControlContribution createStyleSelectionCombo() {
		final ControlContribution result = new ControlContribution("styleSelectionCombo") {
			@Override
			protected Control createControl(Composite parent) {
				mStyleSelectionCombo = new IconTextCombo(parent, SWT.BORDER | SWT.READ_ONLY, false);
				mStyleSelectionCombo.setVisibleItemCount(8);
				mStyleSelectionCombo.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						int sel = mStyleSelectionCombo.getSelectionIndex();
						// The index bound on mCurrentStyles skips the spacer item, which has no
						// style behind it.
						if (sel > -1 && sel < mCurrentStyles.size()) {
							mSwingEditor.safePerformAction(EditorAction.STYLE, mCurrentStyles.get(sel).getStyleName());
						}
						mDocumentEditor.forceFocus();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				mStyleSelectionCombo.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						removeStyleListener();
						removeSwingActionListener(EditorAction.STYLE);
						mStyleSelectionCombo = null;
					}
				});

				// Runs here because the combo now exists; an earlier call from setDocumentEditor
				// could only register the listener.
				setupStyleListener();
				final Action styleAction = mSwingEditor == null ? null : mSwingEditor.getAction(EditorAction.STYLE);
				if (styleAction != null) {
					enableControl(mStyleSelectionCombo, styleAction.isEnabled());
				} else {
					enableControl(mStyleSelectionCombo, false);
				}
				// Added after enablement is queued; the first stylesChanged update replaces or
				// removes it.
				mStyleSelectionCombo.add(COMBO_SPACER, null);
				return mStyleSelectionCombo;
			}
		};
		return result;
	}

	/**
	 * Mirrors the Swing action's ENABLED property onto the SWT control. Nothing is registered when
	 * the editor, the control or the action is missing.
	 */
	private void addSwingActionListener(final EditorAction action, final Composite control) {
		if (mSwingEditor != null && control != null) {
			Action swingAction = mSwingEditor.getAction(action);
			PropertyChangeListener listener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (IAction.ENABLED.equals(evt.getPropertyName())) {
						boolean enabled = ((Boolean) evt.getNewValue()).booleanValue();
						enableControl(control, enabled);
					}
				}
			};
			// Put replaces any earlier listener stored for the same action in the map.
			if (swingAction != null) {
				mActionListeners.put(action, listener);
				swingAction.addPropertyChangeListener(listener);
			}
		}
	}

	/**
	 * Queued through CommonPlugin.asyncExec, so callers on the Swing thread can change SWT state.
	 */
	private void enableControl(final Composite control, final boolean enabled) {
		if (control != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Disposal is checked when the runnable runs because the control may be gone
					// by then.
					if (!control.isDisposed()) {
						control.setEnabled(enabled);
					}
				}
			};
			CommonPlugin.asyncExec(r);
		}
	}

	/**
	 * Detaches from the current editor's action, so it must run before mSwingEditor changes; the
	 * map entry itself stays.
	 */
	private void removeSwingActionListener(EditorAction action) {
		PropertyChangeListener listener = mActionListeners.get(action);
		if (listener != null && mSwingEditor != null) {
			Action swingAction = mSwingEditor.getAction(action);
			if (swingAction != null) {
				swingAction.removePropertyChangeListener(listener);
			}
		}
	}

	/**
	 * Each insertAfter("edit") places its menu directly after Edit, so later inserts come first:
	 * the final order is Edit, View, Insert, Favourites, Table, Format, Font.
	 */
	@Override
	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);
		IMenuManager edit = (IMenuManager) menuManager.find("edit");
		mEditMenuContributions = addActions(edit, EDIT);
		MenuManager menu = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_FONT"), "MENU_FONT");
		addActions(menu, FONT);
		// Only the Edit items are kept for removal; the new top-level menus are not tracked here.
		menuManager.insertAfter("edit", menu);
		menu = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_FORMAT"), "MENU_FORMAT");
		addActions(menu, FORMAT);
		menuManager.insertAfter("edit", menu);
		MenuManager table, tableRow, tableColumn;
		// The Table menu receives the Row and Column submenus first, then its own table actions
		// below them.
		menu = table = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_TABLE"), "MENU_TABLE");
		menu = tableRow = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_TABLE_ROW"), "MENU_TABLE_ROW");
		table.add(tableRow);
		addActions(menu, TABLE_ROW);
		menu = tableColumn = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_TABLE_COLUMN"), "MENU_TABLE_COLUMN");
		table.add(tableColumn);
		addActions(menu, TABLE_COLUMN);
		addActions(table, TABLE);
		menuManager.insertAfter("edit", table);
		menu = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_FAVOURITES"), "MENU_FAVOURITES");
		addActions(menu, FAVOURITES);
		menuManager.insertAfter("edit", menu);
		menu = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_INSERT"), "MENU_INSERT");
		addActions(menu, INSERT);
		menuManager.insertAfter("edit", menu);
		menu = addMenu(Messages.getString("DocumentEditorActionBarContributor.MENU_VIEW"), "MENU_VIEW");
		addActions(menu, VIEW);
		addRefreshAction(menu);
		addToggleAutoUpdateAction(menu);
		menuManager.insertAfter("edit", menu);
	}

	/**
	 * Listeners are removed before the created actions are disposed; the action cache is cleared
	 * last, after super.dispose.
	 */
	@Override
	public void dispose() {
		removeStyleListener();
		removeFontListener();
		disposeCreatedActions();
		super.dispose();
		mActionMap.clear();
	}

	/**
	 * Always clears the field, even with no editor to detach from, so setupStyleListener can
	 * create a new listener later.
	 */
	private void removeStyleListener() {
		if (mStyleListListener != null && mSwingEditor != null) {
			mSwingEditor.removeStyleListListener(mStyleListListener);
		}
		mStyleListListener = null;
	}

	/**
	 * Needs both an editor and the font combo, and installs nothing while a caret registration
	 * exists.
	 */
	private void setupFontListener() {
		if (mSwingEditor != null && mFontSelectionCombo != null && mCaretListenerRegistration == null) {
			// Fills the combo with the editor's font names in the order given, replacing any
			// earlier list.
			List<String> fonts = mSwingEditor.listFontNames();
			mFontSelectionCombo.removeAll();
			for (String font : fonts) {
				mFontSelectionCombo.add(font);
			}
			final CaretListener caretListener = new CaretListener() {
				@Override
				public void positionChanged(Caret caret, Document document, int oldPosition, int newPosition) {
				}

				@Override
				public void selectionChanged(Caret caret, Document document, int oldStart, int oldEnd, int newStart, int newEnd) {
				}

				// Only insertion-font changes matter; position and selection callbacks are
				// ignored.
				@Override
				public void insertionFontChanged(Caret caret, Document document, final FontInformation font) {
					// Skipped while a widget change is being sent to the editor, which stops an
					// echo back into the widgets.
					if (font != null && !mFontChanging) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								// Set on the UI thread for the whole update, so the spinner's
								// modify listener ignores setSelection.
								mFontChanging = true;
								try {
									Combo fontSelectionCombo = mFontSelectionCombo;
									if (fontSelectionCombo != null && !fontSelectionCombo.isDisposed() && font.getMTextName() != null) {
										fontSelectionCombo.select(fontSelectionCombo.indexOf(font.getMTextName()));
									}
									Spinner fontSizeSpin = mFontSizeSpin;
									if (fontSizeSpin != null && !fontSizeSpin.isDisposed() && font.getPointSize() > 0.0) {
										// Tenths of a point truncated: 11.25 points becomes 112,
										// shown as 11.2.
										fontSizeSpin.setSelection((int) (10.0 * font.getPointSize()));
									}
									mDocumentEditor.forceFocus();
								} finally {
									mFontChanging = false;
								}
							}
						};
						CommonPlugin.asyncExec(r);
					}
				}
			};
			// the caret listener is added and removed on the Swing event thread
			Caret caret = mSwingEditor.getCaret();
			// Without a caret nothing is added, the registration stays null, and a later call may
			// try again.
			if (null != caret) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						caret.addCaretListener(caretListener);
					}
				});
				// The registration is set right away. Removing it queues the removal on the AWT
				// thread, after the queued add. With no caret, no listener is added and the
				// registration stays null.
				mCaretListenerRegistration = () -> EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						caret.removeCaretListener(caretListener);
					}
				});
			}
			addSwingActionListener(EditorAction.FONT_NAME, mFontSelectionCombo);
		}
	}

	/**
	 * Runs the queued removal and clears the handle so setupFontListener may install a new
	 * listener.
	 */
	private void removeFontListener() {
		if (mCaretListenerRegistration != null) {
			mCaretListenerRegistration.removeHandler();
			mCaretListenerRegistration = null;
		}
	}

	/**
	 * Stores the multipage contributor's action bars first, because getActionBars returns this
	 * field and contributions use it.
	 */
	public void makeMenuContribution(AbstractMultipageEditorContributor contributor, IMenuManager manager) {
		mActionBars = contributor.getActionBars();
		contributeToMenu(manager);
	}

	public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager manager) {
		mActionBars = commonContributor.getActionBars();
		contributeToToolBar(manager);
	}

	/**
	 * Returns the bars stored by init or by the make*Contribution methods, not the superclass
	 * value.
	 */
	public IActionBars getActionBars() {
		return mActionBars;
	}

	@Override
	public void init(IActionBars bars) {
		mActionBars = bars;
		super.init(bars);
	}

	/**
	 * Collected actions are disposed together in dispose.
	 */
	private void registerCreatedAction(IAction action) {
		mCreatedActions.add(action);
	}

	/**
	 * Only actions implementing IDisposable are disposed; the set is emptied either way.
	 */
	private void disposeCreatedActions() {
		for (IAction action : mCreatedActions) {
			if (action instanceof IDisposable) {
				((IDisposable) action).dispose();
			}
		}
		mCreatedActions.clear();
	}

	/**
	 * May be created with a null editor during toolbar contribution; setDocumentEditor later sets
	 * the real one.
	 */
	private ToggleAutoUpdateAction getToggleAutoUpdateAction() {
		if (mToggleAutoUpdateAction == null) {
			mToggleAutoUpdateAction = new ToggleAutoUpdateAction(mDocumentEditor);
			registerCreatedAction(mToggleAutoUpdateAction);
		}
		return mToggleAutoUpdateAction;
	}

	private RefreshAction getRefreshAction() {
		if (mRefreshAction == null) {
			mRefreshAction = new RefreshAction(mDocumentEditor);
			registerCreatedAction(mRefreshAction);
		}
		return mRefreshAction;
	}

	/**
	 * Takes the tracked Edit items out of the shared edit menu after the superclass removal; a
	 * second call does nothing because the array is cleared.
	 */
	@Override
	public void removeMenuContribution(AbstractMultipageEditorContributor commonContributor, IMenuManager manager) {
		super.removeMenuContribution(commonContributor, manager);
		if (mEditMenuContributions != null) {
			IMenuManager edit = (IMenuManager) manager.find("edit");
			for (int i = 0; i < mEditMenuContributions.length; i++) {
				edit.remove(mEditMenuContributions[i]);
			}
			mEditMenuContributions = null;
		}
	}

	/**
	 * Removes the three tracked items and clears the array, so repeated calls do nothing.
	 */
	@Override
	public void removeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager manager) {
		super.removeToolbarContribution(commonContributor, manager);
		if (mToolbarContributions != null) {
			for (int i = 0; i < mToolbarContributions.length; i++) {
				manager.remove(mToolbarContributions[i]);
			}
			mToolbarContributions = null;
		}
	}

	/**
	 * Returns null for unknown ids and for keys not wrapped yet; lookup relies on the same key
	 * object held in ACTION_IDS and mActionMap.
	 */
	public IAction getAction(String actionId) {
		ActionWithParameter actionWithParameter = ACTION_IDS.get(actionId);
		return actionWithParameter == null ? null : mActionMap.get(actionWithParameter);
	}

	/**
	 * Hides the shared status line's visible items, remembering only those, then adds this
	 * contributor's fields.
	 */
	public void makeStatusLineContribution(AbstractMultipageEditorContributor commonContributor, IStatusLineManager manager) {
		IContributionItem[] items = manager.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].isVisible()) {
				items[i].setVisible(false);
				mHiddenStatusItems.add(items[i]);
			}
		}
		contributeToStatusLine(manager);
	}

	/**
	 * Widths are in characters; the manager is kept so StatusLineMessageField can set the message
	 * text.
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		addStatusLineItem(statusLineManager, FONT_INFO_STATUSLINE_FIELD, 30);
		addStatusLineItem(statusLineManager, MODIFIED_STATUSLINE_FIELD, 3);
		addStatusLineItem(statusLineManager, CURRENT_PAGE_STATUSLINE_FIELD, 12);
		addStatusLineItem(statusLineManager, ACCESSMODE_STATUSLINE_FIELD, 16);
		addStatusLineItem(statusLineManager, BULLETS_STATUSLINE_FIELD, 6);
		mStatusLine = statusLineManager;
	}

	/**
	 * Each item starts visible and is registered under its name for the delegates.
	 */
	private void addStatusLineItem(IStatusLineManager statusLineManager, String name, int widthInChars) {
		StatusLineContributionItem fontInfo = new StatusLineContributionItem(name, true, widthInChars);
		statusLineManager.add(fontInfo);
		mStatusLineContributions.put(name, fontInfo);
	}

	/**
	 * Removes this contributor's items, then shows again only the items that
	 * makeStatusLineContribution hid.
	 */
	public void removeStatusLineContribution(AbstractMultipageEditorContributor commonContributor, IStatusLineManager manager) {
		for (String key : mStatusLineContributions.keySet()) {
			manager.remove(mStatusLineContributions.get(key));
		}
		mStatusLineContributions.clear();
		for (int i = 0; i < mHiddenStatusItems.size(); i++) {
			mHiddenStatusItems.get(i).setVisible(true);
		}
		mHiddenStatusItems.clear();
	}
	
}
