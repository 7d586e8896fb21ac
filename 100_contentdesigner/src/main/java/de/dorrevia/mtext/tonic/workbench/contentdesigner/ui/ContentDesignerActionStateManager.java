/*
 * Adjusts which editor actions are enabled for the content designer's current selection, building
 * on the base action state manager. Style entries are sorted by property name with a locale-aware
 * collator, and the selected document is published as an action parameter. After the base class
 * has set its state, edit actions are switched off when the selected element is locked by the
 * model locking manager or lies inside a model editing template. updateEditActionsState lets
 * callers run this evaluation again for the element already held in mElement.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.editor.controller.ActionStateManager;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandler;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplatesManager;

import java.text.Collator;
import java.util.Comparator;

/**
 * Tracks the current state of selected elements in the MTWB content designer and enabled/disables
 * actions depending on the current selection.
 */
public class ContentDesignerActionStateManager extends ActionStateManager {
	/** Comparator for sorting the style list alphabetically */
	private static class StyleSortComparator implements Comparator<UIPropertyValue> {
		/**
		 * Collator.getInstance() uses the default locale, so style names are ordered by its rules
		 * rather than by raw character codes.
		 */
		private final Collator mCollator = Collator.getInstance();

		public int compare(UIPropertyValue o1, UIPropertyValue o2) {
			return mCollator.compare(o1.getPropertyName(), o2.getPropertyName());
		}
	};

	private ContentDesignerController mContentDesignerController;

	public ContentDesignerActionStateManager(ActionManager actionManager,
			ContentDesignerController contentDesignerController) {
		super(actionManager, new StyleSortComparator());
		mContentDesignerController = contentDesignerController;
	}

	protected void setCurrentDocument(Document document) {
		mActionManager.setActionParameter(ActionCode.DOCUMENT_SELECTION, document);
		// Document actions are enabled only when the manager is not in read-only mode.
		updateDocumentActions(!mReadOnly);
	}

	@Override
	protected void setCurrentElement(Element element, TextSelectionHandler textSelectionHandler, Language language,
			Element selectedChildElement, AbstractPartInstance currentPartInstance) {

		// Both checks use the incoming element and are made before the base class updates its
		// state, so they describe the new selection.
		boolean elementLocked = mContentDesignerController.getModelLockingManager().isElementLocked(element);
		ModelEditingTemplatesManager modelEditingTemplatesManager = mContentDesignerController
				.getModelEditingTemplatesManager();
		boolean isInsideModelEditingTemplate = modelEditingTemplatesManager.isInsideModelEditingTemplate(element);

		super.setCurrentElement(element, textSelectionHandler, language, selectedChildElement, currentPartInstance);

		// disable edit actions, in case the element is locked or lies inside a model editing template
		if ((elementLocked || isInsideModelEditingTemplate) && isEditEnabled()) {
			// This only ever switches edit actions off; when the base class already left editing
			// disabled, nothing is changed here.
			setActionsEnabledState(EDIT_ACTIONS, false);
		}
	}

	/**
	 * Update edit actions state.
	 */
	public void updateEditActionsState() {
		if (mElement != null) {
			setActionsEnabledState(EDIT_ACTIONS, isEditEnabled());

			// Images get no text selection handler; every other element uses the controller's
			// current one.
			TextSelectionHandler selectionHandler = mElement instanceof AbstractImage ? null
					: mContentDesignerController.getTextSelectionHandler();

			setCurrentElement(mElement, selectionHandler, mContentDesignerController.getDocumentLanguage(),
					mContentDesignerController.getCurrentInstance());
		}
	}
}
