/*
 * Acts as the root model object of a forms designer page, mapping the page's FormPageSyntax
 * (obtained from FormsDesignerPageInfo) to designer objects and choosing the syntax parent for
 * each newly added element. It caches a current fixed-size vector graphic and a current form field
 * container; when unset, it finds them by scanning the page's top-level elements backwards, and it
 * can create defaults on demand. Children are sorted by a comparator that places barcode-layer
 * objects after plain ones and vector graphic objects after both. It also reads and writes
 * form-level event scripts on an AtomFormSyntax, adding or stripping an "mtx:" prefix, and keeps
 * the designer's virtual groups in step with the page info's list.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.workbench.common.editor.GridPropertyChangeHandler;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomGrfMGrafSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComplexMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldCheckBoxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldComboBoxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldRadioButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldSignatureSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldTextFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

public class DesignerObjectRoot extends ContainerObject {
	private PaintAttributes paintAttributes = new PaintAttributes();
	private FormsDesignerPageInfo pageInfo;
	/**
	 * Vector graphic that receives new vector content; cleared when its model is removed and
	 * re-validated for fixed size in getCurrentVectorGraphics.
	 */
	private GrfVectorGraphicSyntax currentVectorGraphics;
	/**
	 * Form field container that receives new form fields; cleared when its model is removed,
	 * otherwise reused without re-validation.
	 */
	private FormFieldContainerSyntax formFieldContainerSyntax;
	private Comparator<DesignerObject> comparator;
	/**
	 * Designer-side virtual groups, kept in step with pageInfo.getVirtualGroups() by
	 * registerVirtualGroup and unregisterVirtualGroup.
	 */
	private List<VirtualGroupObject> virtualGroups = new ArrayList<VirtualGroupObject>();

	/**
	 * Method-name keys matched by setFormScript and getFormScript; any other name reads or writes
	 * no script.
	 */
	private static final String ON_LOAD = "OnLoad";
	private static final String ON_BEFORE_SAVE = "OnBeforeSave";
	private static final String ON_BEFORE_CLOSE = "OnBeforeClose";
	private static final String ON_BEFORE_PRINT = "OnBeforePrint";
	private static final String ON_AFTER_PRINT = "OnAfterPrint";
	private static final String ON_AFTER_SAVE = "OnAfterSave";

	private GridPropertyChangeHandler gridHandler;

	/**
	 * pageInfo may be null; getElements then returns an empty list, getBounds falls back to a
	 * default page size, and both cached parents start as null.
	 */
	public DesignerObjectRoot(FormsDesignerPageInfo pageInfo) {
		super(null);
		this.pageInfo = pageInfo;
		if (this.pageInfo != null) {
			setAddChildModelListener(this.pageInfo.getAddChildModelListener());
		}
		// Both searches read the page syntax's children through getElements, so they must run
		// after pageInfo is assigned.
		findCurrentVectorGraphics();
		findCurrentFormFieldContainer();
		this.comparator = new Comparator<DesignerObject>() {

			@Override
			public int compare(DesignerObject o1, DesignerObject o2) {
				int i1 = getObjectOrder(o1);
				int i2 = getObjectOrder(o2);
				// Three-way comparison of the computed order keys without subtracting them.
				return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
			}

			// Walks up from the element until its parent is the form page or a vector graphic and
			// returns that ancestor's index there; e.g. an element nested in a group at index 3 of
			// a vector graphic yields 3. A null element or a chain reaching neither gives 0.
			private int findSyntaxOrder(ISyntaxElement element) {
				while (element != null) {
					ISyntaxElement parent = element.getParent();
					if (parent instanceof FormPageSyntax) {
						return parent.indexOf(element);
					}
					if (parent instanceof GrfVectorGraphicSyntax) {
						return parent.indexOf(element);
					}
					element = parent;
				}
				return 0;
			}

			// Adds a layer offset to the syntax index: for index 5, a VectorGraphicObject gets
			// 200005, a barcode or barcode-layer bitmap or vector child gets 100005, anything else
			// 5. Indexes are assumed to stay below 100000 so layers don't mix.
			private int getObjectOrder(DesignerObject obj) {
				int syntaxOrder = findSyntaxOrder(obj.getElement());
				if (obj instanceof VectorGraphicObject) {
					return syntaxOrder + 200000;
				}

				if (obj instanceof BarcodeObject) {
					return syntaxOrder + 100000;
				}

				if (obj instanceof UrlBitmapObject) {
					UrlBitmapObject bitmap = (UrlBitmapObject) obj;
					ImageLayer imageLayer = bitmap.getImageLayer();
					if (imageLayer == ImageLayer.BARCODE) {
						return syntaxOrder + 100000;
					}
				} else if (obj instanceof AbstractVectorGraphicChildObject) {
					AbstractVectorGraphicChildObject child = (AbstractVectorGraphicChildObject) obj;
					GrfVectorGraphicSyntax parentSyntax = child.getParentVectorGraphicSyntax();
					if (parentSyntax != null) {
						AtomGrfMGrafSyntax grafCommand = parentSyntax.getGrafCommand();
						ImageLayer imageLayer = grafCommand.getLayer();
						if (imageLayer == ImageLayer.BARCODE) {
							return syntaxOrder + 100000;
						}
					}
				}

				return syntaxOrder;
			}
		};
	}

	/**
	 * Sets the cache to the last fixed-size vector graphic among the page's top-level elements, or
	 * to null when there is none.
	 */
	private void findCurrentVectorGraphics() {
		// Search the last fixed-size vector graphic syntax
		if (getElements() != null) {
			for (int i = getElements().size() - 1; i >= 0; i--) {
				ISyntaxElement element = getElements().get(i);
				if ((element instanceof GrfVectorGraphicSyntax)
						&& (((GrfVectorGraphicSyntax) element).isFixedSize())) {
					setCurrentVectorGraphicsRoot((GrfVectorGraphicSyntax) element);
					return;
				}
			}
		}
		setCurrentVectorGraphicsRoot(null);
	}

	@Override
	public Rectangle getBounds() {
		// Page boundaries give width and height at origin 0,0; without page info a 9 by 12 inch
		// page is used, converted to twips.
		if (pageInfo != null) {
			de.dorrevia.mtext.editor.device.Rectangle rect = pageInfo.getPageBoundaries();
			return new Rectangle(0, 0, rect.getWidth(), rect.getHeight());
		}
		return new Rectangle(0, 0, Constants.inchToTwipsI(9.0), Constants.inchToTwipsI(12.0));
	}

	@Override
	public PaintAttributes getPaintAttributes() {
		return paintAttributes;
	}

	@Override
	public void setBounds(Rectangle bounds) {
		// Prevent changing the bounds;
		// due to the fact that they are fixed
	}

	@Override
	public void setPaintAttributes(PaintAttributes value) {
		paintAttributes = value;
		// Listeners are notified after the new attributes are stored.
		firePropertyChange();
	}

	@Override
	ISyntaxElement createDefaultData() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("DesignerObjectRoot.DISPLAY_NAME"); //$NON-NLS-1$
	}

	@Override
	public ContainerObject findParent(DesignerObject child) {
		return findParent(this, child);
	}

	/**
	 * Checks root's direct children first, then recurses depth-first into child containers;
	 * returns null when the child is nowhere in the tree.
	 */
	private ContainerObject findParent(ContainerObject root, DesignerObject child) {
		if (root.indexOf(child) > -1) {
			return root;
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			DesignerObject next = root.getChild(i);
			if (next instanceof ContainerObject) {
				ContainerObject result = findParent((ContainerObject) next, child);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the form page syntax lazily so that, with page info present, callers always get a
	 * non-null root; without page info it returns null.
	 */
	public ISyntaxElement getRootSyntax() {
		if (pageInfo != null) {
			if (pageInfo.getFormPageSyntax() == null) {
				pageInfo.createFormPageSyntax();
			}
			return pageInfo.getFormPageSyntax();
		}
		return null;
	}

	/**
	 * Builds an empty vector graphic at view position 0,0 with a fixed size unit and size (-1,-1),
	 * parents it to the page syntax and lets ModelFactory create its designer model under this
	 * root. The result is not made current here; getCurrentVectorGraphics does that.
	 */
	public GrfVectorGraphicSyntax createDefaultVectorGraphic() {
		ISyntaxElement rootSyntax = getRootSyntax();
		GrfVectorGraphicSyntax result = new GrfVectorGraphicSyntax(null, (ISourceCode) null);
		result.setGenerateGrfMGrafSourceCodeLine(pageInfo.isGenerateGrfMGrafSourceCodeLine());
		result.update(null);
		result.setViewPosition(new Point(0, 0));
		result.getGrafCommand().setSizeUnit(ImageProperty.SizeUnit.FIX);
		result.getGrafCommand().setSize(new Point(-1, -1));
		result.setParent(rootSyntax);
		if (getElements() != null) {
			if (!getElements().contains(result)) {
				getElements().add(result);
			}
		}
		ModelFactory factory = new ModelFactory();
		factory.createModel(this, result);
		if (pageInfo != null) {
			// The new graphic takes the page's document position.
			result.setDocumentPosition(pageInfo.getDocumentPosition());
		}
		return result;
	}

	/**
	 * Determines the current fixed-size GrfVectorGraphicSyntax element. If the
	 * current one is missing or no longer of fixed size, the last fixed-size vector
	 * graphic of the root elements is searched; if none exists and creation is
	 * allowed, a new default vector graphic is created.
	 * 
	 * @param allowCreate whether a default vector graphic may be created
	 * @return the current vector graphic, or null if none exists
	 */
	public GrfVectorGraphicSyntax getCurrentVectorGraphics(boolean allowCreate) {
		if (currentVectorGraphics == null || !currentVectorGraphics.isFixedSize()) {
			// Search the last fixed-size vector graphic syntax
			findCurrentVectorGraphics();
			if (currentVectorGraphics == null) {
				if (allowCreate) {
					setCurrentVectorGraphicsRoot(createDefaultVectorGraphic());
				}
			} else {
				// A found graphic gets the same GrfMGraf source-line flag from pageInfo that
				// createDefaultVectorGraphic sets on new ones.
				currentVectorGraphics
						.setGenerateGrfMGrafSourceCodeLine(pageInfo.isGenerateGrfMGrafSourceCodeLine());
			}
		}
		return currentVectorGraphics;
	}

	@Override
	public void add(int index, DesignerObject object) {
		// The listener is notified first; resolving the parent syntax afterwards may create a
		// vector graphic or form field container as a side effect before the child is inserted.
		AddChildModelListener createModelListener = getAddChildModelListener();
		if (createModelListener != null) {
			createModelListener.childAdded(object);
		}
		setElement(getParentSyntax(object.getElement()));
		super.add(index, object);
	}

	public ISyntaxElement getParentSyntax(ISyntaxElement element) {
		return getParentSyntax(element, false);
	}

	/**
	 * With ignoreCurrentParent true, the element's existing parent is bypassed and the parent is
	 * chosen by element kind alone; activateParent relies on this.
	 */
	public ISyntaxElement getParentSyntax(ISyntaxElement element, boolean ignoreCurrentParent) {
		ISyntaxElement parent = null;
		if (element != null) {
			parent = element.getParent();
			if (parent == null || ignoreCurrentParent) {
				// The form field check must come first, since isNotVectorGraphicElement also
				// returns true for form fields.
				if (isFormFieldElement(element)) {
					parent = getCurrentFormFieldContainerSyntax(true);
				} else if (isNotVectorGraphicElement(element)) {
					// Ignore any current selected element; because this element cannot be
					// moved into an
					// GrfGroup, because it's parent cannot overlap their bounds.
					parent = getRootSyntax();
				} else {
					// get a parent GrfVectorGraphicSyntax element; and create one no one
					// exists
					parent = getCurrentVectorGraphics(true);
				}
			} else {
				while (parent != null && parent instanceof GrfGroupSyntax) {
					// GrfGroups can never become parents; if a direct child is a grfGroup,
					// search for the
					// first GrfGroup parent of the group, which is not also a GrfGroup (double
					// nesting
					// of transforms causes an unexpected visual result, and breaks the model
					// synchronization between the grfGroup syntax und graphical model object.
					// The grfGroup cannot be "removed" from the graphical model as it would
					// cause the object being removed at the end.
					parent = parent.getParent();
				}
			}
		}
		return parent;
	}

	/**
	 * Unlike getParentSyntax, this ignores the element's current parent and always creates a new
	 * form field container for form fields instead of reusing the current one; the new container
	 * is not made current.
	 */
	public ISyntaxElement createParentSyntax(ISyntaxElement element) {
		ISyntaxElement parent = null;
		if (element != null) {
			if (isFormFieldElement(element)) {
				parent = createDefaultFormFieldContainer();
			} else if (isNotVectorGraphicElement(element)) {
				// Ignore any current selected element; because this element cannot be
				// moved into an
				// GrfGroup, because it's parent cannot overlap their bounds.
				parent = getRootSyntax();
			} else {
				// get a parent GrfVectorGraphicSyntax element; and create one no one exists
				parent = getCurrentVectorGraphics(true);
			}
		}
		return parent;
	}

	/**
	 * Only a null cache triggers the backward search; when nothing is found and allowCreate is
	 * true, a default container is created and cached.
	 */
	public ISyntaxElement getCurrentFormFieldContainerSyntax(boolean allowCreate) {
		if (formFieldContainerSyntax == null) {
			// Search the last form field container element
			findCurrentFormFieldContainer();
			if (formFieldContainerSyntax == null) {
				if (allowCreate) {
					setCurrentFormFieldContainer(createDefaultFormFieldContainer());
				}
			}
		}
		return formFieldContainerSyntax;
	}

	public void setCurrentFormFieldContainer(FormFieldContainerSyntax formFieldContainer) {
		formFieldContainerSyntax = formFieldContainer;
	}

	/**
	 * Creates an empty container at position 0,0 under the page syntax and builds its designer
	 * model through ModelFactory; callers decide whether it becomes current.
	 */
	public FormFieldContainerSyntax createDefaultFormFieldContainer() {
		ISyntaxElement rootSyntax = getRootSyntax();
		FormFieldContainerSyntax result = new FormFieldContainerSyntax(null, (ISourceCode) null);
		result.update(null);

		result.setViewPosition(new Point(0, 0));
		result.setPosition(0, 0);
		result.setParent(rootSyntax);
		if (getElements() != null) {
			if (!getElements().contains(result)) {
				getElements().add(result);
			}
		}
		ModelFactory factory = new ModelFactory();
		factory.createModel(this, result);
		return result;
	}

	/**
	 * Search for the last elements, and check if this is a FormFieldContainerSyntax
	 * if not; search the second last element and so forth...
	 */
	private void findCurrentFormFieldContainer() {
		if (getElements() != null) {
			for (int i = getElements().size() - 1; i >= 0; i--) {
				ISyntaxElement element = getElements().get(i);
				if ((element instanceof FormFieldContainerSyntax)) {
					setCurrentFormFieldContainer((FormFieldContainerSyntax) element);
					return;
				}
			}
		}
		// Clearing the cache when nothing is found lets the next
		// getCurrentFormFieldContainerSyntax call create one.
		setCurrentFormFieldContainer(null);
	}

	/**
	 * True for kinds placed directly under the page or a form field container: barcodes, bitmaps,
	 * text frames, vector graphics, form field containers and form fields. All other kinds are
	 * treated as content of a vector graphic.
	 */
	private boolean isNotVectorGraphicElement(ISyntaxElement element) {
		if ((element instanceof BarcodeSyntax) || (element instanceof GrfBitmapSyntax)
				|| (element instanceof TextFrameSyntax) || (element instanceof BitmapImageSyntax)
				|| (element instanceof GrfVectorGraphicSyntax) || (element instanceof FormFieldContainerSyntax)
				|| isFormFieldElement(element)) {
			return true;
		}
		return false;
	}

	/**
	 * The six form field kinds that must live inside a form field container.
	 */
	private boolean isFormFieldElement(ISyntaxElement element) {
		if ((element instanceof FormFieldTextFieldSyntax) || (element instanceof FormFieldRadioButtonSyntax)
				|| (element instanceof FormFieldCheckBoxSyntax) || (element instanceof FormFieldComboBoxSyntax)
				|| (element instanceof FormFieldButtonSyntax) || (element instanceof FormFieldSignatureSyntax)) {
			return true;
		}
		return false;
	}

	public FormsDesignerPageInfo getPageInfo() {
		return pageInfo;
	}

	public void setCurrentVectorGraphicsRoot(GrfVectorGraphicSyntax vectorGraphicSyntax) {
		currentVectorGraphics = vectorGraphicSyntax;
	}

	/**
	 * Returns a new list of the page syntax's direct children on each call, or an empty list when
	 * the page syntax is absent. Without page info it returns the shared immutable
	 * Collections.EMPTY_LIST.
	 */
	public List<ISyntaxElement> getElements() {
		List<ISyntaxElement> result = new ArrayList<>();
		if (pageInfo != null) {
			if (pageInfo.getFormPageSyntax() != null) {
				for (int i = 0; i < pageInfo.getFormPageSyntax().getChildCount(); i++) {
					result.add(pageInfo.getFormPageSyntax().getChild(i));
				}
				return result;
			}
			return result;
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public DesignerObject find(ISyntaxElement node, boolean findParent) {
		if (node instanceof FormPageSyntax) {
			if (node.equals(getRootSyntax()))
				return this;
		}
		return super.find(node, findParent);
	}

	public DesignerObject find(ISyntaxElement node) {
		return find(node, true);
	}

	@Override
	protected void sortChildList(ArrayList<DesignerObject> elements) {
		Collections.sort(elements, comparator);
	}

	public void setGridHandler(GridPropertyChangeHandler gridHandler) {
		this.gridHandler = gridHandler;
	}

	public GridPropertyChangeHandler getGridHandler() {
		return gridHandler;
	}

	/**
	 * Looks only at root's direct children, not nested ones, comparing ids case-insensitively; the
	 * first match wins, and null is returned when none matches.
	 */
	private DesignerObject findById(String id, ContainerObject root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			DesignerObject child = root.getChild(i);
			ISyntaxElement element = child.getElement();
			if (element instanceof IIdentifiableSyntax) {
				if (id.equalsIgnoreCase(((IIdentifiableSyntax) element).getId(false))) {
					return child;
				}
			}
		}
		return null;
	}

	public DesignerObject findById(String id) {
		return findById(id, this);
	}

	/**
	 * Strips a leading "mtx:" regardless of case, e.g. "MTX:init" becomes "init"; null or empty
	 * values are returned unchanged.
	 */
	private String removeSchemaPrefix(String value) {
		if (StringUtilities.isEmpty(value)) {
			return value;
		}
		String prefix = "mtx:";
		if (value.toLowerCase().startsWith(prefix)) {
			value = value.substring(prefix.length());
		}
		return value;
	}

	/**
	 * Prepends "mtx:" unless the value is empty, is an inline script or already starts with the
	 * prefix in any case; e.g. "init" becomes "mtx:init", while "Mtx:init" stays as it is.
	 */
	private String addSchemaPrefix(String value) {
		if (StringUtilities.isEmpty(value)) {
			return value;
		}
		if (StringUtilities.isInLineScript(value)) {
			return value;
		}
		String prefix = "mtx:";
		if (!value.toLowerCase().startsWith(prefix)) {
			value = prefix + value;
		}

		return value;
	}

	/**
	 * Pre-order depth-first search that returns the first AtomFormSyntax below root, excluding
	 * root itself.
	 */
	private AtomFormSyntax findFormElement(ISyntaxElement root) {
		if (root == null) {
			return null;
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			ISyntaxElement child = root.getChild(i);
			if (child instanceof AtomFormSyntax) {
				return (AtomFormSyntax) child;
			}
			AtomFormSyntax result = findFormElement(child);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * An empty value is stored as null. A form element is created only when a non-null script is
	 * being set, and it is removed again once all six scripts are empty, so no empty form atom
	 * remains in the source.
	 */
	public void setFormScript(String value, String methodName) {
		// The search starts at the root of the whole syntax tree, not at the page syntax.
		ISyntaxElement root = getRootSyntax().getRoot();
		AtomFormSyntax formElement = findFormElement(root);
		value = addSchemaPrefix(value);
		if ("".equals(value)) {
			value = null;
		}
		if ((formElement == null) && (value != null)) {
			formElement = new AtomFormSyntax(root, new SingleLineSourceSnippet(root.getSourceCode()), null, null, null,
					null, null, null);
		}

		if (formElement != null) {
			if (ON_LOAD.equals(methodName)) {
				formElement.setOnLoad(value);
			} else if (ON_BEFORE_SAVE.equals(methodName)) {
				formElement.setOnBeforeSave(value);
			} else if (ON_BEFORE_CLOSE.equals(methodName)) {
				formElement.setOnBeforeClose(value);
			} else if (ON_BEFORE_PRINT.equals(methodName)) {
				formElement.setOnBeforePrint(value);
			} else if (ON_AFTER_PRINT.equals(methodName)) {
				formElement.setOnAfterPrint(value);
			} else if (ON_AFTER_SAVE.equals(methodName)) {
				formElement.setOnAfterSave(value);
			}
			// The parent is refreshed after the change; an unknown methodName changes no script
			// but still triggers this update and the emptiness check.
			formElement.getParent().fullUpdate();
			if (StringUtilities.isEmpty(formElement.getOnLoad())
					&& StringUtilities.isEmpty(formElement.getOnAfterPrint())
					&& StringUtilities.isEmpty(formElement.getOnAfterSave())
					&& StringUtilities.isEmpty(formElement.getOnBeforeClose())
					&& StringUtilities.isEmpty(formElement.getOnBeforePrint())
					&& StringUtilities.isEmpty(formElement.getOnBeforeSave())) {
				formElement.getParent().remove(formElement, true);
			}
		}
	}

	/**
	 * Returns the stored script without its "mtx:" prefix; returns null when no form element
	 * exists, and for an unknown methodName passes null to removeSchemaPrefix.
	 */
	protected String getFormScript(String methodName) {
		ISyntaxElement root = getRootSyntax().getRoot();
		AtomFormSyntax form = findFormElement(root);
		if (form != null) {
			String script = null;
			if (ON_LOAD.equals(methodName)) {
				script = form.getOnLoad();
			} else if (ON_BEFORE_SAVE.equals(methodName)) {
				script = form.getOnBeforeSave();
			} else if (ON_BEFORE_CLOSE.equals(methodName)) {
				script = form.getOnBeforeClose();
			} else if (ON_BEFORE_PRINT.equals(methodName)) {
				script = form.getOnBeforePrint();
			} else if (ON_AFTER_PRINT.equals(methodName)) {
				script = form.getOnAfterPrint();
			} else if (ON_AFTER_SAVE.equals(methodName)) {
				script = form.getOnAfterSave();
			}
			return removeSchemaPrefix(script);
		} else {
			return null;
		}

	}

	/**
	 * The getters and setters below each fix methodName to one of the six event constants.
	 */
	public String getFormOnLoadScript() {
		return getFormScript(ON_LOAD);
	}

	public String getFormOnAfterPrintScript() {
		return getFormScript(ON_AFTER_PRINT);
	}

	public String getFormOnAfterSaveScript() {
		return getFormScript(ON_AFTER_SAVE);
	}

	public String getFormOnBeforePrintScript() {
		return getFormScript(ON_BEFORE_PRINT);
	}

	public String getFormOnBeforeSaveScript() {
		return getFormScript(ON_BEFORE_SAVE);
	}

	public String getFormOnBeforeCloseScript() {
		return getFormScript(ON_BEFORE_CLOSE);
	}

	public void setFormOnLoadScript(String value) {
		setFormScript(value, ON_LOAD);
	}

	public void setFormOnBeforeSaveScript(String value) {
		setFormScript(value, ON_BEFORE_SAVE);
	}

	public void setFormOnBeforePrintScript(String value) {
		setFormScript(value, ON_BEFORE_PRINT);
	}

	public void setFormOnBeforeCloseScript(String value) {
		setFormScript(value, ON_BEFORE_CLOSE);
	}

	public void setFormOnAfterSaveScript(String value) {
		setFormScript(value, ON_AFTER_SAVE);
	}

	public void setFormOnAfterPrintScript(String value) {
		setFormScript(value, ON_AFTER_PRINT);
	}

	public List<VirtualGroupObject> getVirtualGroups() {
		// Returns the live list itself, not a copy.
		return virtualGroups;
	}

	public List<VirtualGroupItems> getVirtualGroupItems() {
		return pageInfo.getVirtualGroups();
	}

	/**
	 * With registerVGData false only the designer list grows, so the group's items must already be
	 * in the page info's list for both sides to match.
	 */
	public void registerVirtualGroup(VirtualGroupObject vgo, boolean registerVGData) {
		virtualGroups.add(vgo);
		if (registerVGData) {
			pageInfo.getVirtualGroups().add(vgo.getGroupItems());
		}
	}

	/**
	 * Both removals always run. Only a failure to remove the items from the page info is logged,
	 * at debug level 3; a failure to remove from the designer list alone is not reported.
	 */
	public void unregisterVirtualGroup(VirtualGroupObject vgo) {
		boolean vgItemsUnregistered = pageInfo.getVirtualGroups().remove(vgo.getGroupItems());
		boolean vgoUnregistered = virtualGroups.remove(vgo);

		if (!vgItemsUnregistered) {
			String message = "Unexpected result flags during Virtual Group unregistration. ";
			String resultDetails = String.format("vgItemsUnregistered: %s; vgoUnregistered: %s", vgItemsUnregistered,
					vgoUnregistered);
			Debug.message(message + resultDetails, 3);
		}
	}

	/**
	 * True only when the element is the cached form field container or the cached vector graphic.
	 */
	public boolean hasActiveParent(ISyntaxElement element) {
		if ((element != null)
				&& (element.equals(formFieldContainerSyntax) || (element.equals(currentVectorGraphics)))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Containers activate themselves. Any other element resolves its parent by kind, which may
	 * create a container or vector graphic; that parent becomes current and is activated in
	 * pageInfo. Elements whose parent is the page syntax, such as text frames, are activated
	 * themselves.
	 */
	public void activateParent(ISyntaxElement element) {
		ISyntaxElement parentSyntax;
		if ((element instanceof GrfVectorGraphicSyntax) || (element instanceof FormFieldContainerSyntax)) {
			parentSyntax = element;
		} else {
			parentSyntax = getParentSyntax(element, true);
		}

		if (parentSyntax instanceof GrfVectorGraphicSyntax) {
			setCurrentVectorGraphicsRoot((GrfVectorGraphicSyntax) parentSyntax);
			pageInfo.setActiveElement(parentSyntax);
		} else if (parentSyntax instanceof FormFieldContainerSyntax) {
			setCurrentFormFieldContainer((FormFieldContainerSyntax) parentSyntax);
			pageInfo.setActiveElement(parentSyntax);
		} else {
			pageInfo.setActiveElement(element);
		}
	}

	/**
	 * Uses the model (not the syntax of the element) to identify the model objects
	 * to delete, including those of nested ComplexMText children.
	 * 
	 * @param element The element to be deleted.
	 * @return List of model objects to delete.
	 */
	public List<DesignerObject> getModelsToDelete(ISyntaxElement element) {
		List<DesignerObject> result = new ArrayList<DesignerObject>();
		addModels(element, result);
		return result;
	}

	/**
	 * Post-order: nested ComplexMText models are added before the element's own model, so deeper
	 * models come first in the list. A model is skipped when its parent's model is a vector
	 * graphic child container.
	 */
	protected void addModels(ISyntaxElement element, List<DesignerObject> result) {
		if (element != null) {
			for (int i = 0; i < element.getChildCount(); i++) {
				ISyntaxElement child = element.getChild(i);
				// Recurse only into ComplexMText children
				if (child instanceof ComplexMTextSyntax) {
					addModels(child, result);
				}
			}
			DesignerObject model = find(element, false);
			DesignerObject parent = find(element.getParent(), false);
			// Models inside a vector graphic child container are not added separately
			if (model != null && !(parent instanceof AbstractVectorGraphicChildContainerObject)) {
				result.add(model);
			}
		}
	}

	@Override
	protected void removeFromSyntax(DesignerObject child) {

		// The cached parents are cleared before the syntax is removed, so later lookups search
		// again or create a new parent instead of reusing the removed element.
		ISyntaxElement element = child.getElement();
		if (element.equals(currentVectorGraphics)) {
			// The current vector graphic is removed; reset it first
			setCurrentVectorGraphicsRoot(null);
		} else if (element.equals(formFieldContainerSyntax)) {
			setCurrentFormFieldContainer(null);
		}

		super.removeFromSyntax(child);
	}

}
