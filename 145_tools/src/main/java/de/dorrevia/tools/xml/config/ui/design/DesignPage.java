/*
 * Builds the design view of a multi-page XML editor: a form holding a tree section (filtered tree
 * viewer, creation toolbar and Remove/Up/Down buttons) beside a value area where a NodeEditorPage
 * for the selected element is shown in a ScrolledPageBook, optionally above a read-only hint text.
 * Tree selection changes drive enabledButtons, and refreshNodeValuesPane gets the editor page
 * through the inner NodeEditorCompositeProxy, which keeps one page per node declaration unless the
 * page contains an extension or has caching disabled. Up/Down moves are wrapped in a compound
 * change on the editor provider and followed by refreshAfterModify. NodeEditorDynamicDataProvider
 * gives node editors a way back to the selection, XPath evaluation against it, the tree and the
 * hint control. mCurrentNodeEditorPage is the shared state that the page switching, focus helpers,
 * value lookup and validity refresh all read.
 */
package de.dorrevia.tools.xml.config.ui.design;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.IXMLMultiPageEditorProvider;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorsCompositeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;
import de.dorrevia.tools.xml.config.ui.nodeeditor.condition.ConditionNodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.extension.ExtensionNodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorPage;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.config.ui.texteditor.XMLTextEditor;
import de.dorrevia.tools.xml.config.ui.tree.IScopeFilterHelper;
import de.dorrevia.tools.xml.config.ui.tree.RefNodeTreeViewerItem;
import de.dorrevia.tools.xml.config.ui.tree.TreeViewerItem;
import de.dorrevia.tools.xml.config.ui.tree.XMLFilteredTree;
import de.dorrevia.tools.xml.config.ui.tree.XMLTreeViewerManager;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.Twistie;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DesignPage extends Composite implements IDesignViewer {
	private IXMLMultiPageEditorProvider mEditorProvider;

	private FormToolkit mFormToolkit;

	private Form mMainForm;

	private Composite mCompositeTree;

	private Section mSectionTree;

	/**
	 * When false, the tree section is still built by initialize but hidden and excluded from the
	 * grid layout, so mTreeViewer and the tree buttons exist in both modes.
	 */
	private boolean mTreeVisible;

	/**
	 * Decides whether createMainValuesComposite puts the value area and a hint StyledText into a
	 * vertical sash; without it mTooltipMessageControl stays null and hint text is dropped.
	 */
	private boolean mHintControlVisible;

	/**
	 * Only sets the visibility of Up/Down; their enabled state still comes from enabledButtons,
	 * which the Ctrl+arrow keys also check.
	 */
	private boolean mButtonsUpDownVisible;

	private TreeViewer mTreeViewer;

	private XMLTreeViewerManager mXMLTreeViewerManager;

	private XMLFilteredTree mXMLFilteredTree;

	/**
	 * Parent of the page book; it is laid out again whenever a page is shown or a shown page is
	 * resized via mControlAdapter.
	 */
	private Composite mBaseValueCompositeValue;

	/**
	 * Page currently bound to the selected element, or null when the empty page is shown;
	 * getNodeEditorValue, the focus helpers and refreshValidityIndicators all read it.
	 */
	private NodeEditorPage mCurrentNodeEditorPage;

	private SashForm mSashForm;

	/**
	 * Set to null by dispose, which is how dispose makes sure the cached pages are cleared only
	 * once.
	 */
	private NodeEditorCompositeProxy mNodeEditorCompositeProxy = new NodeEditorCompositeProxy();

	/**
	 * Created first in the constructor so it already exists when the hint control and the node
	 * editor pages built later refer to it.
	 */
	private final NodeEditorDynamicDataProvider mNodeEditorDynamicDataProvider;

	private Button mButtonUp;

	private Button mButtonDown;

	private Button mButtonRemove;

	private Label mSpacerBeforeRemove;

	private Button mTestButton;

	private Composite mCreationToolBarComposite;

	private StyledText mTooltipMessageControl;

	private XMLMultiPageEditor mEditor;

	/**
	 * Every button made by createNodeCreationButton; refreshCreationButtons re-evaluates their
	 * "enableXPath" data against each newly selected element.
	 */
	private List<Button> mCreationButtons = new ArrayList<Button>();

	/**
	 * Attached to each shown editor page in setCurrentValueComposite so that resizing the page
	 * lays out the surrounding value composite again.
	 */
	private ControlAdapter mControlAdapter;

	private ScrolledPageBook mValueScrolledPageBook;

	/**
	 * 
	 * @param parent
	 * @param style
	 * @param editor
	 * @param editorProvider
	 * @param treeVisible
	 * @param hintVisible
	 * @param buttonsUpDownVisible
	 */
	public DesignPage(Composite parent, int style, XMLMultiPageEditor editor, IXMLMultiPageEditorProvider editorProvider,
			boolean treeVisible, boolean hintVisible, boolean buttonsUpDownVisible) {
		// The flags, editor and provider must be assigned before initialize runs, because building
		// the widgets reads mTreeVisible, mHintControlVisible, mButtonsUpDownVisible and mEditor's
		// title image.
		super(parent, style);
		mNodeEditorDynamicDataProvider = new NodeEditorDynamicDataProvider();
		mEditorProvider = editorProvider;
		mTreeVisible = treeVisible;
		mHintControlVisible = hintVisible;
		mButtonsUpDownVisible = buttonsUpDownVisible;
		mEditor = editor;
		initialize();
		// Assigned after initialize; that is enough because it is only used in the deferred
		// runnable that shows a page, which runs after construction.
		mControlAdapter = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				mBaseValueCompositeValue.layout();
			}
		};
	}

	/**
	 * Returns the Tree of the receiver.
	 */
	@Override
	public Tree getTree() {
		return mTreeViewer.getTree();
	}

	/**
	 * Returns the TreeViewer of the receiver.
	 */
	@Override
	public TreeViewer getTreeViewer() {
		return mTreeViewer;
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return mTreeViewer;
	}

	@Override
	public String getTitle() {
		return mXMLTreeViewerManager.getTitle();
	}

	public Document getDocument() {
		return mXMLTreeViewerManager.getDocument();
	}

	@Override
	public void setDocument(IDocument aDocument) {
		// The manager only exists once createTreeViewer has run; a null document is also passed by
		// the tree's dispose listener. Expanding two levels matches the viewer's auto-expand level
		// set in createTreeViewer.
		if (mXMLTreeViewerManager != null) {
			mXMLTreeViewerManager.setDocument(aDocument);
			if (aDocument != null) {
				mTreeViewer.expandToLevel(2);
			}
		}
	}

	/**
	 * Returns the caption string.
	 */
	@Override
	public String getCaption() {
		return mMainForm.getText();
	}

	/**
	 * Modifies the caption string.
	 * 
	 * @param aText
	 *            The new caption string
	 * @return the previous caption string
	 */
	@Override
	public String setCaption(String aText) {
		// The old text is read before the new one is set so the caller can restore it later.
		String text = mMainForm.getText();
		mMainForm.setText(aText);
		return text;
	}

	/**
	 * Returns the Main composite.
	 * 
	 * @return the Main <code>Form</code>.
	 */
	protected Form getMainForm() {
		return mMainForm;
	}

	/**
	 * Creates the common gui
	 */
	private void initialize() {

		// Layout order matters: the main composite (sash or plain composite) comes first, then the
		// tree part, then the value part, which ends up beside the tree inside the sash.
		setLayout(GridLayoutFactory.swtDefaults().create());

		Composite mainComposite = createMainComposite();

		// Both branches create the tree composite, so code such as getTree and enabledButtons can
		// always rely on the viewer and buttons; the hidden case only adds setVisibleTree(false).
		if (mTreeVisible) {
			createMainTreeComposite(mainComposite);
		} else {
			createMainTreeComposite(mainComposite);
			setVisibleTree(false);
		}
		createMainValuesComposite(mainComposite);
	}

	/**
	 * Lazily creates the toolkit with a border style
	 */
	protected FormToolkit getFormToolkit() {
		// The toolkit is built once on first use and reused for all widgets; dispose releases it
		// last, after the widgets that use its colors are gone.
		if (mFormToolkit == null) {
			mFormToolkit = new FormToolkit(getDisplay());
			mFormToolkit.setBorderStyle(SWT.BORDER);
		}
		return mFormToolkit;
	}

	protected Composite createMainComposite() {

		FormToolkit formToolkit = getFormToolkit();

		mMainForm = formToolkit.createForm(this);
		mMainForm.setText(XMLEditorMessages._UI_FORM_DESIGN_TITLE);

		GridLayout formLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(formLayout);
		
		mMainForm.getBody().setLayout(formLayout);

		GridData formLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mMainForm.setLayoutData(formLayoutData);

		FormColors colors = formToolkit.getColors();
		Color top = colors.getColor(IFormColors.H_GRADIENT_END);
		Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
		// The header text background is a vertical gradient from the toolkit's gradient-end colour
		// to its gradient-start colour, spread over 100 percent of the height.
		mMainForm.setTextBackground(new Color[] { top, bot }, new int[] { 100 }, true);

		Image titleImage = mEditor.getTitleImage();
		if (titleImage != null) {
			mMainForm.setImage(titleImage);
		}

		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.makeColumnsEqualWidth = true;
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;

		GridData mainLayoutData = new GridData(SWT.FILL, // horizontalAlignment,
				SWT.FILL, // verticalAlignment,
				true, // grabExcessHorizontalSpace,
				true // grabExcessVerticalSpace
		);

		// Scrolled wrapper for the whole design area; with expand set in both directions the
		// content fills the viewport and scroll bars appear only below the minimum size.
		ScrolledComposite mainComposite = new ScrolledComposite(mMainForm.getBody(), SWT.V_SCROLL | SWT.H_SCROLL);
		mainComposite.setExpandHorizontal(true);
		mainComposite.setExpandVertical(true);
		mainComposite.setMinHeight(100);
		mainComposite.setMinWidth(100);
		mainComposite.setLayout(mainLayout);
		mainComposite.setLayoutData(mainLayoutData);
		getFormToolkit().adapt(mainComposite);
		// This later call wins over the earlier setMinWidth(100), so horizontal scrolling starts
		// once the view is narrower than 640 pixels.
		mainComposite.setMinWidth(640);

		Composite result;
		// Tree and values share a horizontal SashForm only in tree mode; otherwise a plain
		// GridLayout composite holds them, which is what lets setVisibleTree use GridData.exclude.
		if (mTreeVisible) {
			mSashForm = new SashForm(mainComposite, SWT.SMOOTH | SWT.HORIZONTAL);
			GridData gridData = new GridData(SWT.FILL, // horizontalAlignment,
					SWT.FILL, // verticalAlignment,
					true, // grabExcessHorizontalSpace,
					true // grabExcessVerticalSpace
			);
			gridData.horizontalSpan = mainLayout.numColumns;
			gridData.heightHint = 150;
			mSashForm.setLayout(mainLayout);
			mSashForm.setLayoutData(gridData);
			result = mSashForm;
		} else {
			result = getFormToolkit().createComposite(mainComposite);
			result.setLayout(new GridLayout());
			result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		mainComposite.setContent(result);
		// The minimum height is taken from the content's preferred size at this moment, before
		// initialize adds the tree and value children.
		mainComposite.setMinHeight(result.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		return result;
	}

	/**
	 * Returns the Tree composite.
	 * 
	 * @param parent
	 *            Parent composite.
	 * @return the tree <code>Composite</code>.
	 */
	private Composite createMainTreeComposite(Composite parent) {
		mCompositeTree = createComposite(parent);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		mCompositeTree.setLayoutData(gridData);

		GridLayout layout = new GridLayout(1, false);
		mCompositeTree.setLayout(layout);

		createTreeSection(mCompositeTree);

		return mCompositeTree;
	}

	private Composite createTreeSection(Composite parent) {

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

		String sectionTitle = XMLEditorMessages._UI_FORM_DESIGN_TREE_TITLE;
		Composite mClient = SWTUtils.createSection(parent, getFormToolkit(), sectionTitle, Section.TITLE_BAR, gridData);
		// SWTUtils.createSection hands back the section's client, so its parent is taken as the
		// Section itself; createNodeCreationButton later lays out this section after adding a
		// button.
		mSectionTree = (Section) mClient.getParent();

		createTreeSectionBodyCompositeControls(mClient);

		return mSectionTree;

	}

	private void createTreeSectionBodyCompositeControls(Composite parent) {

		// The creation toolbar is added before the tree viewer composite so it sits above the
		// tree.
		createCreationToolbarComposite(parent);

		createTreeViewerComposite(parent);

		getFormToolkit().paintBordersFor(parent);

	}

	private Composite createCreationToolbarComposite(Composite parent) {
		mCreationToolBarComposite = createComposite(parent);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		mCreationToolBarComposite.setLayoutData(gridData);

		// The layout starts with one column and createNodeCreationButton adds a column per button,
		// so after n buttons there are n+1 columns and all buttons stay on one row.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		layout.marginLeft = 2;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		mCreationToolBarComposite.setLayout(layout);
		return mCreationToolBarComposite;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Widget createNodeCreationButton(String text, Image image, String tooltip, Map data,
			SelectionListener selectionlistener) {
		// Raising numColumns before adding the button keeps the new button on the same row as the
		// earlier ones instead of wrapping.
		GridLayout layout = (GridLayout) mCreationToolBarComposite.getLayout();
		layout.numColumns++;

		Button button = new Button(mCreationToolBarComposite, SWT.LEFT | SWT.PUSH);
		button.setAlignment(SWT.CENTER);
		button.setText(text);
		button.setImage(image);
		button.setToolTipText(tooltip);
		button.setImage(image);
		// data must not be null. Each map entry is copied onto the button with setData; the
		// "enableXPath" entry is the one refreshCreationButtons reads back.
		Set<Map.Entry<String, Object>> set = data.entrySet();
		for (Map.Entry<String, Object> entry : set) {
			String key = entry.getKey();
			Object value = entry.getValue();
			button.setData(key, value);
		}
		if (selectionlistener != null) {
			button.addSelectionListener(selectionlistener);
		}
		mCreationButtons.add(button);
		// The toolbar and then the whole section are laid out again so the new button is sized and
		// visible right away.
		mCreationToolBarComposite.layout();
		mSectionTree.layout();

		return button;
	}

	private Composite createTreeViewerComposite(Composite parent) {

		Composite composite = createComposite(parent);
		// Two columns: the tree viewer on the left and the narrow column of Remove/Up/Down buttons
		// next to it.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;

		composite.setLayout(layout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);

		createTreeViewer(composite);
		createTreeViewerButtons(composite);

		return composite;
	}

	/**
	 * Creates the tree viewer.
	 * 
	 * @param parent
	 *            Parent composite.
	 */
	private void createTreeViewer(Composite parent) {

		FormToolkit formToolkit = getFormToolkit();

		Composite composite = createComposite(parent);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);

		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		composite.setLayout(layout);

		{
			int filteredTreeStyle = SWT.VIRTUAL | SWT.FLAT | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
			mXMLFilteredTree = new XMLFilteredTree(composite, filteredTreeStyle, formToolkit);
			mTreeViewer = mXMLFilteredTree.getViewer();
			// Hash lookup lets the virtual JFace tree map a DOM node to its item directly, which
			// refresh(node) and setSelection by node rely on.
			mTreeViewer.setUseHashlookup(true);
		}

		// The manager is created right after the viewer, as setDocument and getTitle go through
		// it.
		mXMLTreeViewerManager = new XMLTreeViewerManager(mTreeViewer, mEditor);

		mTreeViewer.setAutoExpandLevel(2);

		Tree tree = mTreeViewer.getTree();
		tree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// The mask must be exactly CTRL, so for example Ctrl+Shift+Up does not move
				// anything.
				boolean isCtrlPressed = e.stateMask == SWT.CTRL;

				switch (e.keyCode) {
				case SWT.ARROW_UP: {
					// Keyboard moves follow the same rules as the buttons: nothing happens unless
					// the button still exists and enabledButtons has enabled it.
					if (!isCtrlPressed || mButtonUp == null || !mButtonUp.isEnabled()) {
						break;
					}
					doButtonUpClick();
				}
					break;

				case SWT.ARROW_DOWN: {
					if (!isCtrlPressed || mButtonDown == null || !mButtonDown.isEnabled()) {
						break;
					}
					doButtonDownClick();
				}
					break;

				default:
					// nothing to do
					break;
				}

			}
		});

		// When the tree area is disposed the document and viewer input are dropped so the manager
		// and viewer release the DOM.
		composite.addDisposeListener(event -> {
			setDocument(null);
			mTreeViewer.setInput(null);

		});
	}

	/**
	 * Creates the Remove and Up / Down buttons
	 */
	private void createTreeViewerButtons(Composite parent) {

		FormToolkit formToolkit = getFormToolkit();

		Composite composite = createComposite(parent);

		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		composite.setLayoutData(gridData);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		composite.setLayout(layout);

		Label placeHolderLabel;
		// A 1x30 empty label pushes Remove down; a second spacer below separates Remove from Up
		// and Down.
		placeHolderLabel = mSpacerBeforeRemove = formToolkit.createLabel(composite, "");
		GridData placeHolderLayoutData = new GridData(1, 30);
		mSpacerBeforeRemove.setLayoutData(placeHolderLayoutData);

		mButtonRemove = createTreeButton(composite, XMLEditorMessages._UI_MENU_REMOVE);
		mButtonRemove.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Nulling the field on dispose is what the key handler's null checks depend on.
				mButtonRemove = null;
			}
		});

		mButtonRemove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doButtonRemoveClick();
			}
		});

		placeHolderLabel = formToolkit.createLabel(composite, "");
		GridData placeHolderLayoutData2 = new GridData(1, 30);
		placeHolderLabel.setLayoutData(placeHolderLayoutData2);

		mButtonUp = createTreeButton(composite, XMLEditorMessages.Up);
		mButtonUp.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				mButtonUp = null;
			}
		});

		mButtonUp.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doButtonUpClick();
			}
		});

		mButtonDown = createTreeButton(composite, XMLEditorMessages.Down);
		mButtonDown.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				mButtonDown = null;
			}
		});

		mButtonDown.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doButtonDownClick();
			}
		});

		mButtonUp.setVisible(mButtonsUpDownVisible);
		mButtonDown.setVisible(mButtonsUpDownVisible);

		// Every selection change recomputes which of Remove, Up and Down are enabled.
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				enabledButtons();
			}
		});

		composite.layout();
	}

	/**
	 * Moves each selected element before its previous sibling element, in list order. Example:
	 * siblings X A B with A and B selected: A goes before X giving A X B, then B goes before X
	 * giving A B X.
	 */
	private void doButtonUpClick() {

		List<Element> currentSelectionElementList = getCurrentSelectionElementList();
		if (currentSelectionElementList == null) {
			return;
		}

		Element firstElement = CollectionUtils.getFirst(currentSelectionElementList);

		// The moves are grouped into one compound change on the editor provider; the finally block
		// closes it even when a move throws.
		mEditorProvider.beginCompoundChange();
		try {
			int sizei = currentSelectionElementList.size();
			for (int i = 0; i < sizei; i++) {
				Element element = currentSelectionElementList.get(i);

				Element previousElement = DOMUtils.getPreviousElement(element);

				DOMUtils.moveElementBeforeElement(element, previousElement);
			}
		} finally {
			mEditorProvider.endCompoundChange();
		}

		// refreshAfterModify refreshes the parent of the node it receives, so passing the moved
		// element's parent refreshes from the grandparent down.
		refreshAfterModify(firstElement.getParentNode());

	}

	/**
	 * Works from the last selected element backwards so adjacent selections keep their order.
	 * Example: A B X with A and B selected: B goes after X giving A X B, then A goes after X
	 * giving X A B.
	 */
	private void doButtonDownClick() {

		List<Element> currentSelectionElementList = getCurrentSelectionElementList();
		if (currentSelectionElementList == null) {
			return;
		}

		Element firstElement = CollectionUtils.getFirst(currentSelectionElementList);

		getEditorProvider().beginCompoundChange();
		try {
			for (int i = currentSelectionElementList.size() - 1; i >= 0; i--) {
				Element element = currentSelectionElementList.get(i);

				Element nextElement = DOMUtils.getNextElement(element);

				DOMUtils.moveElementAfter(element, nextElement);

			}
		} finally {
			getEditorProvider().endCompoundChange();
		}

		refreshAfterModify(firstElement.getParentNode());

	}

	private void doButtonRemoveClick() {

		// The tree gets focus first so the standard workbench delete command runs with the tree as
		// the focused control.
		mTreeViewer.getControl().setFocus();
		EclipseUtils.executeCommand("org.eclipse.ui.edit.delete");
	}

	private Button createTreeButton(Composite parent, String text) {

		FormToolkit formToolkit = getFormToolkit();

		int buttonStyle = SWT.PUSH | SWT.FLAT;
		Button button = formToolkit.createButton(parent, text, buttonStyle);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		button.setLayoutData(gd);

		return button;
	}

	// -------------------------------------------------------------------------
	// Bereich für die Knoten Bearbeitung
	// -------------------------------------------------------------------------

	private void createMainValuesComposite(Composite parent) {
		FormToolkit toolkit = getFormToolkit();

		SashForm sashForm = null;
		Composite composite;

		// With the hint enabled, values and hint share a vertical sash; without it the value
		// composite is added straight to the parent.
		if (mHintControlVisible) {
			int sashFormStyle = SWT.SMOOTH | SWT.VERTICAL;
			sashForm = new SashForm(parent, sashFormStyle);
			composite = sashForm;

			GridLayout compositeLayout = new GridLayout(1, false);
			composite.setLayout(compositeLayout);

			GridData compositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			compositeLayoutData.horizontalIndent = 0;
			compositeLayoutData.verticalIndent = 0;

			composite.setLayoutData(compositeLayoutData);
		} else {
			composite = parent;
		}

		Composite valueComposite = toolkit.createComposite(composite);
		GridLayout valueCompositeLayout = new GridLayout(1, false);
		valueComposite.setLayout(valueCompositeLayout);

		GridData valueCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		valueCompositeLayoutData.horizontalIndent = 0;
		valueCompositeLayoutData.verticalIndent = 0;
		valueComposite.setLayoutData(valueCompositeLayoutData);

		valueComposite.layout(true);

		mBaseValueCompositeValue = valueComposite;

		mValueScrolledPageBook = new ScrolledPageBook(mBaseValueCompositeValue);
		// The toolkit field is already set here because getFormToolkit was called at the start of
		// this method.
		mFormToolkit.adapt(mValueScrolledPageBook);

		GridData gridDataScrolledPageBook = new GridData(GridData.FILL_BOTH);
		gridDataScrolledPageBook.widthHint = 500;
		mValueScrolledPageBook.setLayoutData(gridDataScrolledPageBook);

		if (mHintControlVisible) {
			if (sashForm != null) {
				createHintComposite(composite);
				composite.layout();

				// The weights are set only after both sash children exist, because SashForm needs
				// one weight per child; values get 90 parts and the hint 10.
				sashForm.setWeights(new int[] { 90, 10 });
			}
		}

	}

	private void createHintComposite(Composite parent) {

		// Read-only wrapped text; the raw text is kept under the "sourceText" data key by
		// setTooltipText so the resize listener can render it again.
		mTooltipMessageControl = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		mTooltipMessageControl.setBackground(SystemColor.INFO_BACKGROUND);

		mTooltipMessageControl.setRedraw(true);
		GridData hintControlLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		hintControlLayoutData.horizontalIndent = 0;
		hintControlLayoutData.verticalIndent = 0;

		hintControlLayoutData.heightHint = 50;

		mTooltipMessageControl.setLayoutData(hintControlLayoutData);

		mTooltipMessageControl.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Rendering depends on the control width, so the hint is rebuilt after a resize.
				// This runs asynchronously so the new size is in effect. Blank text is skipped, and
				// so is a hint control that was disposed (editor closed) in the meantime.
				CommonPlugin.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (mTooltipMessageControl.isDisposed()) {
							return;
						}
						String text = (String) mTooltipMessageControl.getData("sourceText");
						if (isTooltipStyledText(text)) {
							mNodeEditorDynamicDataProvider.setTooltipText(text);
						}
					}
				});
			}
		});
	}

	/**
	 * Builds a page for the element's node declaration inside the shared page book; GridData is
	 * only supplied when the parent uses a GridLayout.
	 */
	private NodeEditorPage createNodeEditorPage(Composite parent, Element element, INodeDeclaration nodeDeclaration) {
		Layout parentLayout = parent.getLayout();

		Object layoutData = null;
		if (parentLayout instanceof GridLayout) {
			GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			layoutData = gridData;
		}

		INodeEditorPageSettings nodeEditorPageSettings = XMLSchemaQueryUtil.getAvailableContentsForElement(element);

		// Every value provider from the schema-derived settings gets the editor provider before
		// the page that uses it is built.
		for (NodeValueProvider nodeValueProvider : nodeEditorPageSettings.getNodeValueProviderMap().values()) {
			nodeValueProvider.setXMLEditorProvider(mEditorProvider);
		}

		FormToolkit formToolkit = getFormToolkit();

		boolean expandableGeneralSection = mEditor.getConfiguration().isExpandableGeneralSection();
		NodeEditorPage nodeEditorPage = new NodeEditorPage(formToolkit, mValueScrolledPageBook, 0, element,
				nodeDeclaration, nodeEditorPageSettings, layoutData, mNodeEditorDynamicDataProvider,
				expandableGeneralSection);

		return nodeEditorPage;
	}

	/**
	 * Aktualisiert die Anzeige der editierbaren Werte des Knotens.
	 * 
	 * @param aElement
	 * 
	 */
	public void refreshNodeValuesPane(Element aElement) {

		// A null element clears the pane and hint. Otherwise a current page that is not cacheable
		// is released (and disposed) before the next page is fetched, while a cacheable one stays
		// for reuse.
		if (aElement == null) {
			disableCurrentNodeValuesComposite();

			return;
		}

		if (mCurrentNodeEditorPage != null) {
			if (!mNodeEditorCompositeProxy.isCached(mCurrentNodeEditorPage)) {
				disableCurrentNodeValuesComposite();
			}
		}

		INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(aElement);
		// Without a schema declaration for the element nothing further changes: no page is bound
		// and the creation buttons keep their state.
		if (nodeDeclaration == null) {
			return;
		}

		setCurrentValueComposite(aElement);
		refreshCreationButtons(aElement);
	}

	/**
	 * Buttons without an "enableXPath" value keep whatever state they have. For the others only a
	 * TRUE result enables them, so a null XPath result disables the button.
	 */
	private void refreshCreationButtons(Element element) {
		int sizei = mCreationButtons.size();
		for (int i = 0; i < sizei; i++) {
			Button button = mCreationButtons.get(i);
			String enableXPath = (String) button.getData("enableXPath");
			if (!StringUtilities.isEmpty(enableXPath)) {
				Boolean evaluateXPathAsBoolean = DOMUtils.evaluateXPathAsBoolean(enableXPath, element);
				boolean enable = Boolean.TRUE.equals(evaluateXPathAsBoolean);
				button.setEnabled(enable);
			}
		}
	}

	@Override
	public void refreshNodeValuesPane() {

		// The selection is re-read from the tree, so this also handles a non-element or empty
		// selection through the null path.
		Element element = getCurrentSelectionElement();
		refreshNodeValuesPane(element);
		refreshValidityIndicators();
	}

	/**
	 * Gets a cached or new page, adds reference handling, makes it current and binds its editors
	 * to the element; only showing the page is deferred to the UI queue.
	 */
	private void setCurrentValueComposite(Element aElement) {
		final NodeEditorPage editorPage = mNodeEditorCompositeProxy.getNodeEditorPage(aElement);

		// disable the value editors on reference tree items
		disableNodeEditorsForReferenceTreeItems(editorPage);

		INodeEditorsCompositeValueProvider valueProvider = editorPage.getValueProvider();

		mCurrentNodeEditorPage = editorPage;
		valueProvider.updateNodeEditors(aElement);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The deferred run may happen after the editor closed, so it returns if the page
				// book or its container is already disposed.
				if (mValueScrolledPageBook.isDisposed() || mValueScrolledPageBook.getContainer().isDisposed()) {
					return;
				}
				INodeDeclaration nodeDeclaration = editorPage.getNodeDeclaration();
				// Pages in the book are keyed by node declaration, the same key the proxy caches
				// pages under.
				mValueScrolledPageBook.showPage(nodeDeclaration);

				editorPage.addControlListener(mControlAdapter);
				mBaseValueCompositeValue.layout();
			}
		};
		getDisplay().asyncExec(runnable);

	}

	/**
	 * deaktiviere die value editoren bei reference treeItem's
	 * 
	 * @param editorPage
	 */
	protected void disableNodeEditorsForReferenceTreeItems(NodeEditorPage editorPage) {
		// Only handles a TreeViewerItem as the first selected element. Reference items get all
		// editors disabled and a button that jumps to the referenced element; other items get a
		// jump button only if their GUI info names a jump-to node.
		if (!(mTreeViewer.getSelection() instanceof IStructuredSelection)) {
			return;
		}
		Object treeNode = ((IStructuredSelection) mTreeViewer.getSelection()).getFirstElement();
		if ((treeNode instanceof TreeViewerItem) == false) {
			return;
		}
		final Element referencedElement = (Element) ((TreeViewerItem) treeNode).getNode();
		if (treeNode instanceof RefNodeTreeViewerItem) {

			for (INodeEditor nodeEditor : editorPage.getNodeEditors()) {
				nodeEditor.setEnabled(false);
			}
			Button gotoRefBtn = new Button(editorPage.getComposite(), SWT.NONE);
			// A page with an added jump button is marked as not cacheable, so when released it is
			// disposed instead of being reused for another element with the same declaration.
			editorPage.disableCached();
			IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(referencedElement);
			String referencedNodeName = schemaQuery.getNodeLabel(ContentModelUtils
					.getCMElementDeclaration(referencedElement));
			// The button label names the referenced node and the node two levels above it, taken
			// from the DOM parent of its parent.
			Element parentNode = (Element) referencedElement.getParentNode().getParentNode();
			String referencedNodeParentName = schemaQuery.getNodeLabel(ContentModelUtils
					.getCMElementDeclaration(parentNode));
			gotoRefBtn.setText(XMLEditorMessages.bind(XMLEditorMessages._UI_MENU_GOTO_REF_NODE_IN, referencedNodeName,
					referencedNodeParentName));
			gotoRefBtn.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Selects the referenced element with zero expand levels, while the jump-to
					// case below expands two levels.
					XMLEditorUtils.selectReferenceItemAndExpand(mTreeViewer, referencedElement, 0); // collaps levels
				}
			});
		} else {
			final Node targetElement = XMLSchemaQueryUtil.getGUIInfo(referencedElement).getJumpToNode(referencedElement);
			if (targetElement != null) {
				Button gotoRefBtn = new Button(editorPage.getComposite(), SWT.NONE);
				editorPage.disableCached();
				IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(targetElement);
				String referencedNodeName = schemaQuery
						.getNodeLabel(ContentModelUtils.getCMElementDeclaration((Element) targetElement));
				gotoRefBtn.setText(XMLEditorMessages.bind(XMLEditorMessages._UI_MENU_GOTO_REF_NODE, referencedNodeName));
				gotoRefBtn.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						XMLEditorUtils.selectReferenceItemAndExpand(mTreeViewer, (Element) targetElement, 2); // expand 2 levels
					}
				});
			}
		}
	}
	/**
	 * Desaktiviere die Ansicht des vorher aktuellen Composite
	 */
	@Override
	public void disableCurrentNodeValuesComposite() {

		// The current page is handed back to the proxy, which disconnects it and disposes it if it
		// is not cacheable; the book then shows its empty page.
		if (mCurrentNodeEditorPage != null) {
			mNodeEditorCompositeProxy.unused(mCurrentNodeEditorPage);
			mCurrentNodeEditorPage = null;

			if (mValueScrolledPageBook != null && !mValueScrolledPageBook.isDisposed()) {
				mValueScrolledPageBook.showEmptyPage();
			}
		}
		// The hint text is cleared even when no page was current.
		if (mTooltipMessageControl != null && !mTooltipMessageControl.isDisposed()) {
			mTooltipMessageControl.setText("");
		}
	}

	/**
	 * Hält NodeEditorPage's und stellt diese zur Verfügung
	 */
	private class NodeEditorCompositeProxy {

		/**
		 * One page per node declaration; a page is shared by all elements of that declaration,
		 * which is why it is disconnected before being reused.
		 */
		private Map<INodeDeclaration, NodeEditorPage> mValueCompositeMap = new HashMap<>();

		/**
		 * Disposes every cached page and empties the map; pages that were never cached are not
		 * reached here.
		 */
		public void clear() {

			Set<Map.Entry<INodeDeclaration, NodeEditorPage>> entrySet = mValueCompositeMap.entrySet();
			for (Map.Entry<INodeDeclaration, NodeEditorPage> entry : entrySet) {

				NodeEditorPage composite = entry.getValue();
				disposeComposite(composite);
			}
			mValueCompositeMap.clear();
		}

		private void remove(INodeDeclaration nodeDeclaration) {

			NodeEditorPage nodeEditorPage = mValueCompositeMap.remove(nodeDeclaration);
			disposeComposite(nodeEditorPage);
		}

		/**
		 * Disposes the page and drops the map entry for its declaration.
		 */
		public void remove(NodeEditorPage nodeEditorPage) {

			disposeComposite(nodeEditorPage);

			INodeDeclaration nodeDeclaration = nodeEditorPage.getNodeDeclaration();
			remove(nodeDeclaration);
		}

		private void disposeComposite(NodeEditorPage nodeEditorPage) {

			if (nodeEditorPage != null) {

				nodeEditorPage.dispose();
			}
		}

		private INodeDeclaration getNodeDeclaration(Element element) {

			INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(element);
			return nodeDeclaration;
		}

		/**
		 * Returnes the current value composite
		 * 
		 * @param element
		 * @return the node editor page for the element
		 */
		public NodeEditorPage getNodeEditorPage(Element element) {

			// define INodeDeclaration
			INodeDeclaration nodeDeclaration = getNodeDeclaration(element);

			// A new page is stored only if it is cacheable; an existing page is first disconnected
			// from the element it was last bound to.
			NodeEditorPage nodeEditorPage = mValueCompositeMap.get(nodeDeclaration);
			if (nodeEditorPage == null) {

				// value composite doesn't exist currently ...
				nodeEditorPage = createNodeEditorPage(element, nodeDeclaration);

				if (nodeEditorPage != null) {

					if (isCached(nodeEditorPage)) {

						// ... store value composite
						mValueCompositeMap.put(nodeDeclaration, nodeEditorPage);
					}
				}
			} else {
				nodeEditorPage.disconnectNodes();
			}

			if (nodeEditorPage != null) {

				// The help context that setHelp put on the page composite is read back and also
				// set on the tree control, so help invoked from the tree shows the current node's
				// help.
				String helpId = (String) nodeEditorPage.getComposite().getData("org.eclipse.ui.help");
				if (helpId != null) {

					PlatformUI.getWorkbench().getHelpSystem().setHelp(mTreeViewer.getControl(), helpId);
				}

			}

			return nodeEditorPage;
		}

		/**
		 * Called when a page stops being current: it is always disconnected, and disposed and
		 * removed only when it is not cacheable.
		 */
		public void unused(NodeEditorPage nodeEditorPage) {

			if (nodeEditorPage != null) {

				nodeEditorPage.disconnectNodes();

				if (!isCached(nodeEditorPage)) {

					remove(nodeEditorPage);
				}
			}
		}

		private boolean isCached(NodeEditorPage nodeEditorPage) {

			// Cacheable only when the page has no extension and caching was not switched off with
			// disableCached.
			if (!nodeEditorPage.containsExtension() && !nodeEditorPage.isDisableCached()) {

				return true;
			}
			return false;
		}

		private NodeEditorPage createNodeEditorPage(Element aElement, INodeDeclaration nodeDeclaration) {

			// The base value composite is passed only for its layout check; the page itself is
			// created in the page book.
			NodeEditorPage nodeEditorPage = DesignPage.this.createNodeEditorPage(mBaseValueCompositeValue, aElement,
					nodeDeclaration);

			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

			nodeEditorPage.setLayoutData(gridData);

			String helpId = nodeDeclaration.getGuiInfo().getHelpId();
			if (helpId != null) {

				// The declared help id may contain placeholders, so it is resolved against the
				// element before being set.
				helpId = nodeDeclaration.resolveLabel(aElement, helpId);

				Composite composite = nodeEditorPage.getComposite();
				PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, helpId);
			}

			// Each new page gets a ValueChangeListener, which reacts to extension and condition
			// value changes.
			IValueChangeListener generalValueChangeListener = new ValueChangeListener();

			nodeEditorPage.addValueProviderChangeListener(generalValueChangeListener);
			return nodeEditorPage;
		}

		public void dispose() {

			clear();
			// After this the proxy cannot be used again; DesignPage.dispose drops its reference
			// right after.
			mValueCompositeMap = null;
		}
	}

	@Override
	public void clearNodeEditors() {
		disableCurrentNodeValuesComposite();
		// The current page is released before the cache is cleared, so the book shows the empty
		// page rather than a disposed one.
		mNodeEditorCompositeProxy.clear();
	}

	protected IValueChangeListener createExtensionValueChangeListener(Element aElement) {

		return new ExtensionValueChangeListener();
	}

	/**
	 * Rebuilds the whole value pane whenever its listener reports a change.
	 */
	private class ExtensionValueChangeListener extends ValueChangeListenerAdapter {

		@Override
		public void valueChange(PropertyChangeEvent event) {
			DesignPage.this.refreshNodeValuesPane();
		}
	}

	private class ValueChangeListener extends ValueChangeListenerAdapter {
		@Override
		public void valueChange(PropertyChangeEvent event) {

			// The event source must be a NodeValueProvider; providers other than extension and
			// condition ones cause no action.
			NodeValueProvider nodeValueProvider = (NodeValueProvider) event.getSource();

			if (nodeValueProvider instanceof ExtensionNodeValueProvider) {
				// An extension change can change which editors the page holds, so the pane is
				// rebuilt and the first editor focused later on the UI queue, after the current
				// event has finished.
				DesignPage.this.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						DesignPage.this.refreshNodeValuesPane();
						DesignPage.this.setFocusToFirstNodeEditor();
					}
				});
			} else if (nodeValueProvider instanceof ConditionNodeValueProvider) {
				Object source = event.getSource();
				ConditionNodeValueProvider conditionNodeValueProvider = (ConditionNodeValueProvider) source;

				// Keeps the provider so the deferred run can find its node after the event handler
				// has returned.
				class ConditionRunnable implements Runnable {
					protected ConditionNodeValueProvider mConditionNodeValueProvider;

					public ConditionRunnable(ConditionNodeValueProvider conditionNodeValueProvider) {
						mConditionNodeValueProvider = conditionNodeValueProvider;
					}

					@Override
					public void run() {
						Node node = mConditionNodeValueProvider.getNode();

						Node parentNode = node.getParentNode();
						// The selection is built before the refresh; the tree is refreshed from
						// the node's parent, or fully when the node has no parent, and the node is
						// then selected again.
						StructuredSelection structuredSelection = new StructuredSelection(new Object[] { node });
						if (parentNode != null) {
							mTreeViewer.refresh(parentNode);
						} else {
							mTreeViewer.refresh();
						}
						mTreeViewer.setSelection(structuredSelection);
					}
				}

				ConditionRunnable conditionRunnable = new ConditionRunnable(conditionNodeValueProvider);

				Display display = DesignPage.this.getDisplay();
				display.asyncExec(conditionRunnable);

			}
		}
	}

	/**
	 * Der NodeEditorDynamicDataProvider
	 */
	private class NodeEditorDynamicDataProvider implements INodeEditorDynamicDataProvider {

		@Override
		public NameValuePair[] resolveXPath(String xpathExpression, String xpathName, String xpathValue) {
			// The selected element is the XPath context; with no element selected the whole
			// document is used.
			Node node = getCurrentSelectionElement();

			if (node == null) {
				node = getDocument();
			}

			NameValuePair[] resolveXPathEntryNamesAndValues = DOMUtilsUI.resolveXPathEntryNamesAndValues(node, xpathExpression, xpathName, xpathValue);
			return resolveXPathEntryNamesAndValues;
		}

		@Override
		public void selectTreeNode(Node node) {
			if (node != null) {
				IStructuredSelection selection = XMLEditorUtils.createSelection(node);

				TreeViewer treeViewer = getTreeViewer();
				XMLEditorUtils.setTreeSelection(treeViewer, selection);
			}
		}

		@Override
		public void refreshTree(Node node) {
			TreeViewer treeViewer = getTreeViewer();
			if (node == null) {
				treeViewer.refresh();
			} else {
				treeViewer.refresh(node);
			}
		}

		@Override
		public void setTooltipText(String text) {
			// A null hint is treated as empty text.
			if (text == null) {
				text = "";
			}

			if (mTooltipMessageControl != null) {
				if (isTooltipStyledText(text)) {
					StyledText styledText = mTooltipMessageControl;
					int scrollBarWidth = styledText.getVerticalBar().getSize().x;
					// The HTML is laid out to the control's inner width. Example: a 300 pixel wide
					// control with a 17 pixel scroll bar gives 300 - 17 - 4 = 279.
					int textWidth = styledText.getSize().x - scrollBarWidth - 4;

					TextPresentation textPresentation = new TextPresentation();
					HTMLTextPresenter textPresenter = new HTMLTextPresenter();
					// HTMLTextPresenter turns the markup into plain text and fills
					// textPresentation with style ranges, which are then applied to the same
					// widget.
					String updatePresentation = textPresenter.updatePresentation(styledText, text, textPresentation, textWidth, Integer.MAX_VALUE);
					mTooltipMessageControl.setText(updatePresentation);
					TextPresentation.applyTextPresentation(textPresentation, styledText);

				} else {
					mTooltipMessageControl.setText(text);
				}
				// The unrendered text is stored so the resize listener in createHintComposite can
				// render it again at the new width.
				mTooltipMessageControl.setData("sourceText", text);
			}
		}

		@Override
		public String[] getNodeAnnotationsErrors(Node node, String childNodeName, boolean childNodeIsAttribute) {
			IXMLMultiPageEditorProvider editorProvider = getEditorProvider();
			return editorProvider.getNodeAnnotationsErrors(node, childNodeName, childNodeIsAttribute);
		}

		@Override
		public IFile getEditorFile() {
			// Requires the editor input to be a FileEditorInput; any other input type causes a
			// ClassCastException.
			FileEditorInput input = (FileEditorInput) mEditor.getEditorInput();
			IFile inputFile = input.getFile();
			return inputFile;
		}

		@Override
		public String getNodeEditorValue(String nodeName) {
			// Returns null when no page is shown; otherwise the current page looks up the value of
			// the named editor.
			if (mCurrentNodeEditorPage == null) {
				return null;
			}
			return mCurrentNodeEditorPage.getNodeEditorValue(nodeName);
		}

		@Override
		public Boolean resolveXPathBoolean(String xpathExpression, boolean onlyRelative) {

			// With onlyRelative set and no element selected, null is returned instead of
			// evaluating against the document; the Node and String variants below follow the same
			// rule.
			Node node = getCurrentSelectionElement();

			if (node == null) {
				if (onlyRelative) {
					return null;
				}
				node = getDocument();
			}

			Boolean result = DOMUtils.evaluateXPathAsBoolean(xpathExpression, node);

			return result;
		}

		@Override
		public Node resolveXPathAsNode(String xpathExpression, boolean onlyRelative) {

			Node node = getCurrentSelectionElement();

			if (node == null) {
				if (onlyRelative) {
					return null;
				}
				node = getDocument();
			}

			Node result = DOMUtils.evaluateXPathAsNode(xpathExpression, node);

			return result;
		}

		@Override
		public String resolveXPathAsString(String xpathExpression, boolean onlyRelative) {

			Node node = getCurrentSelectionElement();

			if (node == null) {
				if (onlyRelative) {
					return null;
				}
				node = getDocument();
			}

			String result = DOMUtils.evaluateXPathAsString(xpathExpression, node);

			return result;
		}

		@Override
		public void format(Node node) {

			if (node == null) {
				return;
			}

			XMLTextEditor textEditor = mEditor.getTextEditor();
			textEditor.formatNode(node);
		}

		@Override
		public void refreshNodeEditors() {
			Element element = getCurrentSelectionElement();
			// Binds the current selection to its page again, going through the same proxy lookup
			// as a selection change.
			setCurrentValueComposite(element);
		}

		@Override
		public Node getSelectedNode() {
			Node element = getCurrentSelectionElement();

			return element;
		}
	}

	private boolean isTooltipStyledText(String text) {
		// True only when the hint control exists and the text has non-whitespace content; a null
		// control fails the instanceof test.
		if (mTooltipMessageControl instanceof StyledText) {
			if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Der aktuell selektierte Knoten
	 * 
	 * @return the selected element or <code>null</code>
	 */
	@Override
	public Element getCurrentSelectionElement() {
		Node node = XMLEditorUtils.getSelectedNode(mTreeViewer);

		// Text, comment or other non-element nodes count as no selection.
		if (node instanceof Element) {

			return (Element) node;
		}
		return null;
	}

	private List<Element> getCurrentSelectionElementList() {
		ISelection selection = mTreeViewer.getSelection();

		// Converts the viewer selection to the list of selected DOM nodes; the raw list is
		// returned as a list of elements unchecked.
		List nodeList = XMLEditorUtils.toNodeList(selection);
		return nodeList;
	}
	private TreeViewerItem getCurrentSelectionItem() {
		// Only reference items are returned; any other selected item gives null, which isReference
		// treats as not a reference.
		Object treeNode = ((IStructuredSelection) mTreeViewer.getSelection()).getFirstElement();
		if (treeNode instanceof RefNodeTreeViewerItem) {
			return (RefNodeTreeViewerItem) treeNode;
		}
		return null;
	}

	private Node[] getCurrentSelectionElements() {
		ISelection selection = mTreeViewer.getSelection();

		List nodeList = XMLEditorUtils.toNodeList(selection);
		Node[] nodes = (Node[]) nodeList.toArray(new Node[nodeList.size()]);
		return nodes;
	}

	/**
	 * Rebuilds the value pane for the current selection, refreshes the viewer from the given
	 * node's parent, returns focus to the tree and recomputes the buttons.
	 */
	private void refreshAfterModify(Node element) {
		refreshNodeValuesPane();
		Node parentNode = element.getParentNode();
		mTreeViewer.refresh(parentNode);

		mTreeViewer.getControl().setFocus();

		enabledButtons();
	}

	private void enabledButtons() {
		boolean enabledUp = false;
		boolean enabledDown = false;
		boolean enabledRemove = false;

		// The finally block always writes the three flags, so every early return leaves Up, Down
		// and Remove disabled.
		try {

			List<Element> currentSelectionElementList = getCurrentSelectionElementList();
			if (currentSelectionElementList == null || currentSelectionElementList.isEmpty()) {
				return;
			}
			Node firstNode = CollectionUtils.getFirst(currentSelectionElementList);
			if (firstNode == null) {
				return;
			}

			Node firstParentNode = firstNode.getParentNode();

			Node lastNode = CollectionUtils.getLast(currentSelectionElementList);
			Node lastParentNode = lastNode.getParentNode();

			IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(firstNode);
			INodeGuiInfo firstNodeGuiInfo = schemaQuery.getNodeGuiInfo(firstNode);
			if (firstNodeGuiInfo == null) {
				return;
			}
			String sortOrderValue = firstNodeGuiInfo.getSortOrderValue(firstNode);
			// A node with a sort order value is placed by that order, so manual moving is turned
			// off for it.
			boolean isSorted = sortOrderValue != null;

			Element previousElement = DOMUtils.getPreviousElement((Element) firstNode);
			Element nextElement = DOMUtils.getNextElement((Element) lastNode);

			// --- determine node declarations
			INodeDeclaration firstNodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(firstNode);
			INodeDeclaration lastNodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(lastNode);

			INodeDeclaration previousElementDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(previousElement);
			INodeDeclaration nextElementDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(nextElement);

			TreeViewerItem treeItem = getCurrentSelectionItem();
			// Moving needs a single selected element that is unsorted and not a reference item.
			boolean movedAvailable = currentSelectionElementList.size() == 1 && firstParentNode.equals(lastParentNode)
					&& isSorted == false && isReference(treeItem) == false;
			if (movedAvailable) {
				boolean moveUpDownEnabled = firstNodeGuiInfo.isMoveUpDownEnabled();
				// Up needs a previous sibling element and either free moving in the GUI info or
				// the same declaration. Example: B preceded by A of a different declaration with
				// free moving off gives Up disabled.
				enabledUp = previousElement != null
						&& (moveUpDownEnabled || firstNodeDeclaration.equals(previousElementDeclaration));
				enabledDown = nextElement != null
						&& (moveUpDownEnabled || lastNodeDeclaration.equals(nextElementDeclaration));
			} else {
				enabledUp = false;
				enabledDown = false;
			}

			boolean canRemove = XMLSchemaQueryUtil.canRemove(firstNode);
			// Remove also needs a parent that is not the document node, so the root element can
			// never be removed from here.
			enabledRemove = canRemove && firstParentNode != null && firstParentNode.getNodeType() != Node.DOCUMENT_NODE
					&& isReference(treeItem) == false;
		} finally {

			mButtonUp.setEnabled(enabledUp);
			mButtonDown.setEnabled(enabledDown);
			mButtonRemove.setEnabled(enabledRemove);
		}
	}

	private boolean isReference(TreeViewerItem item) {
		return item instanceof RefNodeTreeViewerItem;
	}

	/**
	 * Erzeuge ein Composite Objekt.
	 * 
	 * @param parent
	 * @return the new composite
	 */
	private Composite createComposite(Composite parent) {

		FormToolkit formToolkit = getFormToolkit();

		Composite composite = formToolkit.createComposite(parent, SWT.NONE);
		return composite;

	}

	@Override
	public boolean getVisibleFilter() {
		return mXMLFilteredTree.getVisibleFilterComposite();
	}

	@Override
	public void setVisibleFilter(boolean visible) {
		mXMLFilteredTree.setVisibleFilterComposite(visible);
	}

	/**
	 * Passt die Visibilität des Tree an
	 * 
	 * @param visible
	 */
	private void setVisibleTree(boolean visible) {

		mCompositeTree.setVisible(visible);

		Object layoutData = mCompositeTree.getLayoutData();
		// The layout data is the GridData set in createMainTreeComposite; exclude makes the plain
		// GridLayout parent used in non-tree mode skip the hidden tree entirely.
		GridData gd = (GridData) layoutData;
		gd.exclude = !visible;
	}

	/**
	 * Add a listener to the test button
	 * 
	 * @param listener
	 *            The SelectionListener
	 */
	public void addTestButtonSelectionListener(SelectionListener listener) {
		if (mTestButton != null) {
			mTestButton.addSelectionListener(listener);
		}
	}

	@Override
	public boolean isRemoveEnabled() {
		return mButtonRemove.isEnabled();
	}

	public IXMLMultiPageEditorProvider getEditorProvider() {
		return mEditorProvider;
	}

	@Override
	public void addFilterScope(IScopeFilterHelper scopeFilterHelper) {
		mXMLFilteredTree.addFilterScope(scopeFilterHelper);
	}
	// --------------------------------------------------------------------------------------
	// Focus
	// --------------------------------------------------------------------------------------

	private boolean setFirstFocusedControl(Composite composite) {

		Control[] children = composite.getChildren();
		for (Control control : children) {
			if (control instanceof Section) {
				Control client = ((Section) control).getClient();
				if (client instanceof Composite) {
					Control[] sectionChildren = ((Composite) control).getChildren();
					for (Control sectionControl : sectionChildren) {
						if (sectionControl instanceof Twistie) {
							continue;
						}
						if (sectionControl instanceof Composite) {
							if (setFirstFocusedControl((Composite) sectionControl)) {
								return true;
							}
						}
					}
				}
			} else {
				boolean enabled = control.isEnabled();
				if (enabled && control.setFocus()) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean setFocusToFirstNodeValueEditor() {
		// Returns false when no page is shown.
		if (mCurrentNodeEditorPage == null) {
			return false;
		}
		Composite composite = mCurrentNodeEditorPage.getComposite();
		return setFirstFocusedControl(composite);
	}

	@Override
	public boolean setFocusToFirstNodeEditor() {

		// Needs a current page; the first editor may be missing, which gives false.
		INodeEditor firstNodeEditor = mCurrentNodeEditorPage.getFirstNodeEditor();
		if (firstNodeEditor == null) {
			return false;
		}

		return firstNodeEditor.setFocus();
	}

	@Override
	public boolean setFocusToNodeEditor(Node node) {
		// Looks up the editor bound to the given node on the current page.
		INodeEditor firstNodeEditor = mCurrentNodeEditorPage.getNodeEditor(node);
		if (firstNodeEditor == null) {
			return false;
		}

		return firstNodeEditor.setFocus();
	}

	@Override
	public void dispose() {

		// The pages are cleared first while the widgets are still alive, then the filtered tree,
		// then the composite itself.
		if (mNodeEditorCompositeProxy != null) {

			clearNodeEditors();
			mNodeEditorCompositeProxy.dispose();
			mNodeEditorCompositeProxy = null;
		}

		if (mXMLFilteredTree != null && !mXMLFilteredTree.isDisposed()) {

			mXMLFilteredTree.dispose();
			mXMLFilteredTree = null;
		}

		super.dispose();

		// The toolkit goes last because its colors are used by the widgets until they are
		// disposed.
		if (mFormToolkit != null) {
			mFormToolkit.dispose();
			mFormToolkit = null;
		}
	}

	/**
	 * Refresh die validity indikation der node editoren.
	 */
	@Override
	public void refreshValidityIndicators() {
		Display display = getDisplay();
		// syncExec makes the indicators current before the method returns, even when called from
		// another thread; on the UI thread it runs at once.
		display.syncExec(new Runnable() {
			@Override
			public void run() {

				if (mCurrentNodeEditorPage != null) {
					List<INodeEditor> nodeEditors = mCurrentNodeEditorPage.getNodeEditors();
					for (INodeEditor nodeEditor : nodeEditors) {
						nodeEditor.refreshValidityIndicator();
					}
				}
			}
		});

	}

	@Override
	public boolean setFocus() {
		boolean result;
		Tree tree = getTree();
		// Focus goes to the tree when it is visible, else to the value composite if it is usable,
		// otherwise false is returned.
		if (tree.isVisible()) {
			result = tree.setFocus();
		} else {
			if (mBaseValueCompositeValue != null && !mBaseValueCompositeValue.isDisposed() && mBaseValueCompositeValue.isVisible()) {
				result = mBaseValueCompositeValue.setFocus();
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Set a message
	 */
	@Override
	public void setMessage(String message, int type) {
		// Messages are shown in the form header next to the caption set by setCaption.
		mMainForm.setMessage(message, type);
	}

	@Override
	public String getMessage() {
		return mMainForm.getMessage();
	}

	@Override
	public int getMessageType() {
		return mMainForm.getMessageType();
	}
}
