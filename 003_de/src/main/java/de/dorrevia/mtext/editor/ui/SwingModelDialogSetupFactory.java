/*
 * Creates the Swing model dialog setup for a parent window and routes model search and database
 * browsing back to that window. Its settings are fixed at construction, with the dialog location
 * taken from the editor options when the parent is an Editor. Each newModelDialogBuilder call
 * builds a fresh SwingModelDialogSetup and returns that setup's builder. The minimize handler is
 * shared by all of those setups and is restored by dispose.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.dbbrowser.DBBrowser;
import de.dorrevia.mtext.editor.dbbrowser.DBBrowserException;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.ModelDialogSetupBuilder;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.Locale;

public class SwingModelDialogSetupFactory extends ModelDialogSetupFactory {

	/**
	 * Static, so one context is shared by all factories.
	 */
	private static Context mContext;
	private final AbstractWindow mParent;
	private final WidgetFactory mWidgets;
	private final Locale mLocale;
	private final boolean mResolveVariables;
	private final MinimizeHandler mMinimizeHandler;
	private final DialogLocation mDialogLocation;

	public SwingModelDialogSetupFactory(AbstractWindow parent, WidgetFactory widgets, Locale locale) {
		this(parent, widgets, locale, true);
	}

	public SwingModelDialogSetupFactory(AbstractWindow parent, WidgetFactory widgets, Locale locale,
		boolean resolveVariables) {
		mParent = parent;
		// Fallback for parents that are not an Editor.
		DialogLocation dialogLocation=DialogLocation.ParentCenter;
		if (mParent instanceof Editor) {
			EditorOptions opt = ((Editor) mParent).internalGetOptions();
			dialogLocation = opt.getModelDialogLocation();
		}
		mDialogLocation = dialogLocation;
		mWidgets = widgets;
		mLocale = locale;
		mResolveVariables = resolveVariables;
		mMinimizeHandler = new MinimizeHandler(parent.getWindow());
	}

	/**
	 * Fetched lazily. Any Throwable is swallowed and null is returned; because the field stays
	 * null, the next call tries again.
	 */
	private static Context getContext() {
		if (mContext == null) {
			try {
				mContext = SerieMContext.getInstance();
			} catch (Throwable e) {
			}
		}
		return mContext;
	}

	@Override
	public ModelDialogSetupBuilder newModelDialogBuilder() {
		UI ui = mParent.getUI();
		EditorConfiguration config = ui.getConfiguration();

		Editor editor = mParent instanceof Editor ? (Editor) mParent : null;
		// Parents that are not an Editor get no image base and no focus color.
		FolderName imageBase = editor == null ? null : editor.getDocument().getBase();

		SwingModelDialogSetup model = new SwingModelDialogSetup(getContext(), config, ui.getDefaultModelDialogFont(),
			mParent.getUserInformation().getCurrent(), ui.getBitmapResolver(mParent.getMTextClient()), imageBase,
			editor == null ? null : editor.internalGetOptions().getColorFocusControl(), mParent, mMinimizeHandler,
			mDialogLocation);
		return model.newSetupBuilder(editor, mParent.getWindow(), mWidgets, mLocale, mResolveVariables);
	}

	@Override
	public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale, String initialFilter,
		String[] searchTreeRoot) throws OperationFailedException {
		return mParent.showModelSearchDialog(base, locale, initialFilter, searchTreeRoot);
	}

	@Override
	public boolean showDbBrowser(ModelDialogSetupBuilder setupBuilder, String options) throws OperationFailedException {
		// The builder must be a ModelDialogSetupBuilderImpl; any other type fails the cast, and
		// the second catch logs it at level 2 and wraps it in OperationFailedException.
		try {
			return DBBrowser.browse(
				((ModelDialogSetupBuilderImpl) setupBuilder).getCurrentDialog(), options);
		} catch (DBBrowserException e) {
			Debug.message("DBBrowser execution error: " + e.getMessage(), 2);
			throw new OperationFailedException(e);
		} catch (Exception e) {
			Debug.message("DBBrowser execution failed: " + e.getMessage(), 2);
			throw new OperationFailedException(e);
		}
	}

	@Override
	public void dispose() {
		// Restores the editor window through the handler shared by every setup this factory
		// created.
		mMinimizeHandler.restoreEditorWindow();
	}

}
