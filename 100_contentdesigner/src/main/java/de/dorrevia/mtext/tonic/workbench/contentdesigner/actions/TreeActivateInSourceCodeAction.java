/*
 * Resolves the tree selection to a DOM object that has a registered serializer, then moves the
 * caret to that object's location in the content designer's source page. If the selection points
 * into a referenced resource other than this designer's root, that resource is opened instead. The
 * selection is then mapped into the opened resource's tree by relative tree position, span item
 * path, target index or comment index. Objects inside an extension are first mapped back to the
 * matching element of the extension they originate from, by replaying their tree position below
 * the extension definition.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSourceEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractAnnotationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationItemsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action to jump to the selected item in the source code.
 */
public class TreeActivateInSourceCodeAction extends AbstractTreeAction {
	/**
	 * Command id given to setActionDefinitionId, which ties this action to the command of that id.
	 */
	private static final String ACTIVATE_IN_SOURCE_CODE_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ActivateInSourceCodeAction";

	public TreeActivateInSourceCodeAction(TreeViewer treeViewer,
            ContentDesigner contentDesigner) {
	    super(treeViewer, contentDesigner);
		setActionDefinitionId(ACTIVATE_IN_SOURCE_CODE_ACTION_ID);
		setText(Messages.getString("ContentDesignerPage.ActivateInSourceCodeAction"));
		setId("activateInSourceCode");
	}

    @Override
    public void run() {
		// BusyIndicator.showWhile runs the lookup synchronously on the UI thread and shows a busy
		// cursor meanwhile.
		final Display display = getShell().getDisplay();
		BusyIndicator.showWhile(display, new Runnable() {
			@Override
			public void run() {
				// Temporary elements have no source of their own, so the selection climbs to the
				// nearest non-temporary element object.
				AbstractObject selected = skipTemporaryElements(getSelectedObject());
				if (selected != null) {
					AbstractElementObject root = getContentDesigner().getDesignerPage().getRootObject();
					Object selectedObject = findDomObject(selected);

					// Annotation objects are never redirected to a referenced resource, even when
					// they report a change target.
					if (!(selected instanceof AbstractAnnotationObject)) {
						IReferenceObject referenced = selected.getChangesTargetReferenceObject();
						// A reference equal to this designer's root is handled here in the current
						// source page rather than by opening a resource.
						if ((referenced != null) &&
								(referenced != root)) {
							// The nearest Element ancestor supplies the tree position, while
							// selectedObject is the finer object such as a span item, target or
							// comment, which is matched afterwards.
							openAndSelectElement(referenced, findSelectedElement(selected), selectedObject);
							return;
						} 
					}
                    // Inside a data content part reference, the caret goes to that reference
                    // element rather than to the nested object.
                    PartRef dynamicParent = findDynamicPartRefParent(selectedObject, selected);
                    if (dynamicParent != null) {
                        selectedObject = dynamicParent;
                    }

                    Element resourceRootElement = getContentDesigner().getResourceRootElement();
					selectContentDesignerElement(getContentDesigner(), resourceRootElement, selectedObject);
				}
			}
		});
	}

	/*
	 * Finds the nearest enclosing data content part reference of the selected object.
	 */
	private PartRef findDynamicPartRefParent(Object selectedObject, AbstractObject selected) {
		// Span items are not Elements, so the walk starts at the element of the span item's parent
		// tree object; the loop then returns the first PartRef up the parent chain whose
		// isDataContentPartRef is true, or null.
		if (selected instanceof AbstractSpanItemObject) {
			selectedObject = ((AbstractSpanItemObject)selected).getParent().getElement();
		}
		if (!(selectedObject instanceof Element)) {
			return null;
		}
		Element parent = (Element) selectedObject;
		while (parent != null) {
			if (parent instanceof PartRef) {
				if (((PartRef)parent).isDataContentPartRef()) {
					return (PartRef)parent;
				}
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Walks back through nested extensions: each step takes the first original, and if that
	 * original lies in an ExtensionDef owned by another extension, continues with that outer
	 * extension; the last original reached is returned, and null input gives null.
	 */
	private Extension findExtensionOrigin(Extension extension) {
		while (extension != null) {
			extension = extension.getFirstOriginal();

			ExtensionDef extensionDef = extension.getExtensionDefParent(false);
			if ((extensionDef == null) || (extensionDef.getExtension() == null)) break;

			extension = extensionDef.getExtension();
		}
		return extension;
	}

	/**
	 * Gets the original DOM object if the specified object is part of an extension.
	 * @param selectedObject object whose parents are checked for an extension
	 * @return original DOM object if the selected object is part of an extension or <code>null</code>
	 */
	private Object findOriginalObjectFromExtension(AbstractObject selectedObject) {
		Object selectedElement = selectedObject.getElement();

		Object selectedOriginal = null;
		Integer spanItemId = null;
		Integer targetId = null;
		// Non-element objects are swapped for their owning element for the position lookup, while
		// what identifies them (span item id, target index, or the object itself in
		// selectedOriginal) is kept to pick the matching object after resolving.
		if (selectedElement instanceof SpanItem) {
			spanItemId = ((SpanItem)selectedElement).getSpanItemId();
			selectedElement = selectedObject.getParent().getElement();
		}
		else if (selectedElement instanceof OutputSettings) {
			selectedOriginal = selectedElement;
			selectedElement = ((OutputSettings)selectedElement).getParent();
		}
		else if (selectedElement instanceof OutputSettingsRef) {
			selectedOriginal = selectedElement;
			selectedElement = ((OutputSettingsRef)selectedElement).getParent();
		}
		else if (selectedElement instanceof Target) {
			// Index of the target in its parent settings' list (-1 if absent); the settings'
			// parent is the holder element used for the lookup.
			targetId = ((Target)selectedElement).getParent().getTargets().indexOf(selectedElement);
			selectedElement = ((Target)selectedElement).getParent().getParent();
		}
		else if (selectedElement instanceof UIContributionModel) {
			selectedOriginal = selectedElement;
			selectedElement = ((UIContributionModel)selectedElement).getPart();
		}

		// Only elements below an ExtensionDef that has an extension are mapped; all other cases
		// return null so the caller uses the tree object's own element.
		if (selectedElement instanceof AbstractElement) {
			ExtensionDef extensionDefParent = ((AbstractElement)selectedElement).getExtensionDefParent(false);
			if ((extensionDefParent != null) && (extensionDefParent.getExtension() != null)) {
				TreePosition extensionDefTreePosition = new TreePosition((Element) extensionDefParent);
				TreePosition selectedPosition = new TreePosition((Element) selectedElement);

				Extension origExtension = findExtensionOrigin(extensionDefParent.getExtension());

				Element start = (Element) origExtension;
				// When the original extension records a last changed extension definition,
				// resolution starts there instead of at the extension itself.
				if (origExtension.getOriginalLastChangedExtensionDef() != null) {
					start = (Element) origExtension.getOriginalLastChangedExtensionDef();
				}

				// Relative path of the selected element below the definition, e.g. definition
				// depth 3 and selected positions [0,2,1,4,0] give len 2 and subtreePositions
				// [4,0].
				int len = selectedPosition.length()-extensionDefTreePosition.length();
				Integer[] subtreePositions = new Integer[len];
				for (int i=0; i<len; i++) {
					subtreePositions[i] = selectedPosition.getPosition(i+extensionDefTreePosition.length());
				}
				Element result = null;
				// A path that does not exist in the original raises IndexOutOfBoundsException and
				// falls back to the original extension itself.
				try {
					result = TreePosition.resolveElement(start, subtreePositions);
				}
				catch (IndexOutOfBoundsException ex) {
					// switch to item level of extension
					result = (Element)origExtension;
				}
				// The finer object is found again in the resolved element: span item by id, output
				// settings or reference from the holder, target by index, UI contribution from a
				// Part; otherwise the resolved element is returned.
				if ((spanItemId != null) && (result instanceof SpanItemParent)) {
					return ((SpanItemParent)result).findSpanItemById(spanItemId.intValue(), true); 
				}
				else if ((selectedOriginal instanceof OutputSettings) && (result instanceof OutputSettingsHolder)) {
					return ((OutputSettingsHolder)result).getOutputSettings();
				}
				else if ((selectedOriginal instanceof OutputSettingsRef) && (result instanceof OutputSettingsHolder)) {
					return ((OutputSettingsHolder)result).getOutputSettingsRef();
				}
				else if ((result instanceof OutputSettingsHolder) && (targetId != null) && (targetId.intValue() != -1)) {
					OutputSettings outputSettings = ((OutputSettingsHolder)result).getOutputSettings();
					if (outputSettings != null) {
						return outputSettings.getTargets().get(targetId);
					}
				}
				else if ((result instanceof Part) && (selectedOriginal instanceof UIContributionModel)) {
					UIContribution uiContribution = ((Part)result).getUIContribution();
					if (uiContribution != null) {
						return uiContribution;
					}
				}
				return result;
			}
		}
		return null;
	}

	/*
	 * Finds the DOM object to open and select in the source editor.
	 */
	private Object findDomObject(AbstractObject selected) {
		// Extension mapping comes first; without it the tree object's own element is used.
		Object result = findOriginalObjectFromExtension(selected);
		if (result == null) {
			result = selected.getElement();
		}

		// Input and guide area contribution objects resolve to their nearest UIContributionObject
		// ancestor, so the caret lands on the whole UI contribution.
		if ((selected instanceof AbstractInputAreaContributionObject) ||
			(selected instanceof AbstractGuideAreaContributionObject)) {
				
			AbstractObject parent = selected;
			while (parent != null) {
				if (parent instanceof UIContributionObject) {
					Object extensionObject = findOriginalObjectFromExtension(parent);
					if (extensionObject != null) {
						result = extensionObject;
					}
					else {
						result = parent.getElement();
					}
					break;
				}
				parent = parent.getParent();
			}					
		}

		// A UI contribution model is shown through its Part's UIContribution.
		if ((result instanceof BasicModel) && (result instanceof UIContributionModel)) {
			return ((UIContributionModel)result).getPart().getUIContribution();
		}
		// A translation items object is replaced by its first child, and selected is reassigned so
		// the climb below starts from that child.
		if (selected instanceof TranslationItemsObject) {
			List<AbstractObject> children = selected.getChildren();
			if (children.size() > 0) {
				selected = (AbstractObject) children.get(0);
				result = selected.getElement();
			}
		}

		// An ExtensionDef is located through its Extension when one exists.
		if (result instanceof ExtensionDef) {
			Extension extension = ((ExtensionDef)result).getExtension();
			if (extension != null) {
				result = extension;
			}
		}

		// Only objects whose class has a serializer factory are returned; otherwise the search
		// climbs the tree objects' parents and gives null past the top.
		while (result != null) {
			if (SerializerRegistry.getInstance().getSerializerFactory(result.getClass()) != null) {
				return result;
			}
			
			selected = selected.getParent();
			if (selected == null) {
				return null;
			}
			result = selected.getElement();
		}
		return null;
	}

	/*
	 * Finds the element within the data model that matches the user selection.
	 */
	private Element findSelectedElement(AbstractObject selected) {
		// Checks selected itself first, then each ancestor, returning the first whose element is
		// an Element.
		while (selected != null) {
			if (selected.getElement() instanceof Element) {
				Element result = (Element) selected.getElement();
				return result;
			}
			selected = selected.getParent();
		}
		return null;
	}

	private void selectContentDesignerElement(ContentDesigner contentDesigner, Element root,
            Object selected) {

		// The source page is activated before the offset is computed, so the caret move happens in
		// the page now shown.
		ContentDesignerSourceEditor sourceEditor = contentDesigner.getSourceEditor();
		contentDesigner.setActiveEditor(sourceEditor);

		SourceTrack sourceTrack = contentDesigner.getSourceTrack();

		selectElement(contentDesigner, sourceEditor, sourceTrack, root, selected);
	}

	private void selectElement(ContentDesigner contentDesigner, ITextEditor sourceEditor, SourceTrack sourceTrack,
        Object root, Object selected) {
		
		// PositionTracker maps the object to a document offset relative to root; length 0 in
		// selectAndReveal places the caret without selecting text. contentDesigner and sourceTrack
		// may be null when called for an output settings reference.
		IDocument document = sourceEditor.getDocumentProvider().getDocument(sourceEditor.getEditorInput());
		int sourceLocation = PositionTracker.getObjectSourceLocation(root, selected, sourceTrack, document);
		sourceEditor.selectAndReveal(sourceLocation, 0);
	}
	
	private void openAndSelectElement(IReferenceObject referenced, Element selectedElement, Object selectedObject) {
		// Opening the resource is expected to make its editor active, which is read back next; if
		// this designer is still active, nothing more happens.
		referenced.openReferencedResource();
		
		IEditorPart active = TonicCommonPlugin.getDefault().getActiveEditor();
		if (active != getContentDesigner()) {
			if (active instanceof ContentDesigner) {
				AbstractElementObject root = ((ContentDesigner)active).getDesignerPage().getRootObject();
				Object selectedInReference = null;

				// The steps of the selected position beyond the reference's depth are replayed
				// from the opened root, e.g. reference at [1,3] and selection at [1,3,0,2] resolve
				// child 0 then child 2.
				if (referenced instanceof AbstractElementObject) {
					final Element copyRoot = ((AbstractElementObject)referenced).getElement();
					TreePosition rootPosition = new TreePosition(copyRoot);
					TreePosition selectedPosition = new TreePosition(selectedElement);
					// When selectedObject is an Element other than selectedElement, its own, more
					// exact position is used.
					if ((selectedElement != selectedObject) &&
							(selectedObject instanceof Element)) {
						selectedPosition = new TreePosition((Element) selectedObject);
					}

					selectedInReference = getReferencedResourceElement(root.getElement(), rootPosition, selectedPosition);
				}

				if ((selectedObject instanceof UIContribution) &&
						(selectedInReference instanceof Part)) {
					selectedInReference = ((Part)selectedInReference).getUIContribution();
				}
				else if ((selectedObject instanceof AbstractSpanItem) &&
						 (selectedElement instanceof Span) &&
						 (selectedInReference instanceof Span)) {

					// A span item is found again by its index path from the enclosing span,
					// replayed in the matched span; if the path fails, the span stays selected.
					Span originalSpan = ((Span)selectedElement);

					ArrayList<Integer> path = new ArrayList<Integer>();
					if (findSpanPath(originalSpan, (SpanItem) selectedObject, path)) {
						SpanItem foundInRef = findByPath((SpanItemParent)selectedInReference, path, 0);
						if (foundInRef != null) {
							selectedInReference = foundInRef;
						}
					}
				}
				else if ((selectedObject instanceof OutputSettings) &&
						 (selectedInReference instanceof OutputSettingsHolder)) {
					selectedInReference = ((OutputSettingsHolder)selectedInReference).getOutputSettings();
				}
				else if ((selectedObject instanceof Target) &&
						(selectedInReference instanceof OutputSettingsHolder)) {
					// Targets are matched by their index in the output settings' target list.
					int targetIndex = ((Target)selectedObject).getParent().getTargets().indexOf(selectedObject);
					if ((targetIndex != -1) && (((OutputSettingsHolder)selectedInReference).getOutputSettings() != null)) {
						selectedInReference = ((OutputSettingsHolder)selectedInReference).getOutputSettings().getTargets().get(targetIndex);
					}
				}
				else if ((selectedObject instanceof Comment) &&
						(selectedInReference instanceof Part)) {
					// Comments are matched by index in the Part's comment list; an unknown comment
					// selects the list itself.
					ItemList<Comment> comments = ((Part)selectedInReference).getComments();
					ItemList<Comment> origComments = ((Part)selectedElement).getComments();
					int index = origComments.indexOf((Comment) selectedObject);
					if (index != -1) {
						selectedInReference = ((Part)selectedInReference).getComments().get(index);
					}
					else {
						selectedInReference = comments;
					}
				}

				selectContentDesignerElement((ContentDesigner)active, root.getElement(), selectedInReference);
			}
			else {
				// For other editors, a multipage editor with a text editor adapter gets its text
				// page activated; for output settings references, the location is computed
				// relative to the referenced output settings.
				ITextEditor textEditor = (ITextEditor)active.getAdapter(ITextEditor.class);
				if ((textEditor != null) && (active instanceof MultiPageEditorPart)) {
					((MultiPageEditorPart)active).setActiveEditor(textEditor);
				
					if (referenced instanceof OutputSettingsRefObject) {
						/* Select within the referenced output settings. */
						OutputSettingsRefObject settingsRef = (OutputSettingsRefObject)referenced;
						
						Object root = (Object) settingsRef.getElement().getOutputSettings();
						selectElement(null, textEditor, null, root, selectedObject);
					}
				}
			}
		}
	}
	
	/**
	 * find a span item by its path in the span item model
	 * returns null if the path cannot be resolved
	 */
	private SpanItem findByPath(SpanItemParent root, List<Integer> path, int depth) {
		// path.get(depth) indexes the items at this level, e.g. path [2,0] takes item 2 and then
		// its item 0; an out-of-range index, or a non-parent item before the last step, gives
		// null.
		ItemList<SpanItem> items = root.getItems();
		int itemIndex = path.get(depth).intValue();
		if (items.size() > itemIndex) {
			SpanItem result = items.get(itemIndex);
			if (depth == path.size()-1) {
				return result;
			}
			else if (result instanceof SpanItemParent) {
				return findByPath((SpanItemParent) result, path, depth + 1);
			}				
		}
		return null;
	}

	/**
	 * Depth-first search by identity; on a hit the indexes are prepended while the recursion
	 * unwinds, so a search item that is child 0 of root item 2 yields [2,0]. Nothing is added on
	 * failure, so result should start empty.
	 */
	private boolean findSpanPath(SpanItemParent root, SpanItem search, List<Integer> result) {
		int index = 0;
		for (SpanItem item : root.getItems()) {
			if (item == search) {
				result.add(index);
				return true;
			}

			if (item instanceof SpanItemParent) {
				if (findSpanPath((SpanItemParent)item, search, result)) {
					result.add(0, index);
					return true;
				}
			}
			++index;
		}
		return false;
	}

	private Element getReferencedResourceElement(Element root, TreePosition rootPosition,
			TreePosition selectedPosition) {

		Element result = root;
		try {
			// Replays the selected positions beyond rootPosition's depth from root; a selection
			// not deeper than the reference returns root, and a missing child also falls back to
			// root.
			for (int i=rootPosition.length(); i<selectedPosition.length(); i++) {
				result = result.resolveChildElement(selectedPosition.getPosition(i));
			}
			return result;
		}
		catch (IndexOutOfBoundsException ex) {
			return root;
		}
	}

	/**
	 * Returns the first element object up the chain whose element is not temporary; a non-element
	 * object, including null, is returned as soon as it is reached.
	 */
	private AbstractObject skipTemporaryElements(AbstractObject object) {
		while (object instanceof AbstractElementObject) {
			if (! ((AbstractElementObject)object).getElement().isTemporary()) {
				return ((AbstractElementObject)object);
			}
			object = object.getParent();
		}
		return object;
	}
}
