/*
 * Shows one style variant, together with its parent style, as an editable property tree inside a
 * section. It has the same add and delete toolbar and the same expansion-state handling as the
 * single-style panel. Expansion state is looked up by the parent style, and the section uses a
 * fixed variant colour. The insert button first commits any open cell editor, with the manager
 * told which style and variant a new property belongs to. addNewStyleProperty runs only if that
 * commit changed nothing. It uses one placeholder field shared by every click.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StyleVariantTemporaryPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StylePropertyEditorActivationListener;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model.DefaultStyleStyleVariantObject;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * @param <E>
 *          the style element type
 * @param <S>
 *          the style type
 * @param <V>
 *          the variant type
 */
public class DefaultStyleVariantComposite<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
		extends AbstractDefaultStyleComposite<AbstractStyleVariant>
{
	/**
	 * The parent style of the variant; it is used for the title's name, as the tree-state key, and
	 * as the result of getCompositeStyle.
	 */
	private S mStyle;
	private V mStyleVariant;
	private DefaultStylesComposite.DefaultStylesDesignerInfoProvider mInfoProvider;
	/**
	 * Created on the first addNewStyleProperty call and reused afterwards.
	 */
	private StyleVariantTemporaryPropertyObject mTemporaryPropertyObject;

	public DefaultStyleVariantComposite(Composite aParent, FormToolkit aFormToolkit, DefaultStylesManager aStyleManager,
			V aStyleVariant, S aStyle, final DefaultStylesComposite.DefaultStylesDesignerInfoProvider anInfoProvider, int aStyleFlags)
	{
		super(aParent, aFormToolkit, aStyleManager, aStyleFlags);

		mStyle = aStyle;
		mStyleVariant = aStyleVariant;
		mInfoProvider = anInfoProvider;
		init();
	}

	protected String createTitle()
	{
		String styleName = mStyle.getName();
		// The class name comes from the variant but the name from the parent style; e.g. variant
		// class V under a style named "Body" gives "V (Body)".
		String sectionTitle = mStyleVariant.getClass().getSimpleName();

		if (!Utils.isEmpty(styleName))
		{
			sectionTitle += " (" + styleName + ")";
		}
		return sectionTitle;
	}

	/**
	 * Create the section's toolbar.
	 * 
	 * @param section
	 *          the style section
	 */
	protected void createSectionToolbar(StyleSection section)
	{
		Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		sectionTextClient.setLayout(gridLayout);

		ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT | SWT.DOUBLE_BUFFERED);
		GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		toolbarGridData.horizontalIndent = 0;
		toolbar.setLayoutData(toolbarGridData);

		final ToolItem insertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DOUBLE_BUFFERED);
		insertButton.setEnabled(true);

		insertButton.setImage(TonicCommonPlugin.getImage("icons/insert.gif"));

		insertButton.setToolTipText(Messages.getString("StyleView.ADD_STYLE_PROPERTY_OR_STYLE"));
		insertButton.addSelectionListener(new SelectionAdapter() {
			// handle selection event of the button
			@Override
			public void widgetSelected(SelectionEvent aEvent)
			{
				// A new listener is attached only around applyEditorValue, to record whether
				// committing the active editor changed a value. It is removed before returning, so
				// listeners do not pile up across clicks.
				ColumnViewerEditor editor = mStyleTreeViewer.getColumnViewerEditor();
				StylePropertyEditorActivationListener editorListener = new StylePropertyEditorActivationListener();

				editor.addEditorActivationListener(editorListener);

				((DefaultStylesManager) mStyleManager).setStyleForNewProperty(mStyle);
				((DefaultStylesManager) mStyleManager).setVariantForNewProperty(mStyleVariant);
				// The manager receives the target style and variant before this commit of whatever
				// cell editor is currently active.
				mStyleTreeViewer.applyEditorValue();

				// If nothing changed, the targets are cleared and a new placeholder row is opened.
				// If a value changed, the targets stay set and no row is added.
				if (!editorListener.isValueChanged())
				{
					((DefaultStylesManager) mStyleManager).setStyleForNewProperty(null);
					((DefaultStylesManager) mStyleManager).setVariantForNewProperty(null);
					addNewStyleProperty();
				}

				editor.removeEditorActivationListener(editorListener);
			}
		});

		ToolItem deleteButton = new ToolItem(toolbar, SWT.FLAT);
		deleteButton.setEnabled(true);
		deleteButton.setImage(TonicCommonPlugin.getImage("icons/delete.gif"));

		deleteButton.setToolTipText(de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages.getString("DefaultStylesDesigner.DELETE"));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent aEvent)
			{
				// The cast holds because setInput installs a DefaultStyleStyleVariantObject as the
				// viewer input.
				DefaultStyleStyleVariantObject input = (DefaultStyleStyleVariantObject) mStyleTreeViewer.getInput();

				if (MessageDialog.openConfirm(getShell(), Messages.getString("DeleteStyleVariantConfirmDialog.Title"),
						MessageFormat.format(Messages.getString("DeleteStyleVariantConfirmDialog.Message"), createTitle())))
				{
					// Runs only when the user confirms the dialog.
					input.deleteStyleVariant();
				}
			}
		});

		section.setTextClient(sectionTextClient);
		sectionTextClient.setVisible(false);
	}

	@Override
	public void setInput()
	{
		// The factory needs both the variant and its parent style, because the handlers it builds
		// refer to both.
		DefaultStyleStyleVariantObject stylePropertyObject = DefaultStylesDesignerPropertyObjectFactory
				.createModelStyleObjectTree(mStyleVariant, mStyle, (DefaultStylesManager) mStyleManager, mInfoProvider);

		// Keyed by the parent style rather than the variant.
		List<StyleTreePath> treeState = ((DefaultStylesManager) mStyleManager).getTreeState(mStyle);

		mStyleTreeViewer.setInput(stylePropertyObject);

		if (treeState == null || treeState.isEmpty())
		{
			// initially expand to level 2
			mStyleTreeViewer.expandToLevel(2);
		}
		else
		{
			StyleTreeUtils.expandStructureTree(treeState, mStyleTreeViewer);
		}
	}

	@Override
	public void refresh()
	{
		mStyleTreeViewer.refresh(true);
	}

	public Style getCompositeStyle()
	{
		return mStyle;
	}

	protected Color getSectionColor()
	{
		return VARIANT_SECTION_COLOR;
	}

	/**
	 * Resolved once per instance when fields are initialized, with this composite passed to
	 * ResourceHelper.
	 */
	private final Color VARIANT_SECTION_COLOR = ResourceHelper.getColor(this, new RGB(204, 255, 229));

	@Override
	protected AbstractStyleVariant getStyleElement()
	{
		return mStyleVariant;
	}

	public void addNewStyleProperty()
	{

		if (mTemporaryPropertyObject == null)
		{
			mTemporaryPropertyObject = new StyleVariantTemporaryPropertyObject(mStyleVariant, mStyle,
					new DefaultStylesDesignerStyleVariantModificationHandler<>(mStyleVariant, mStyle, (DefaultStylesManager) mStyleManager,
							mInfoProvider),
					true);
			mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
		}
		else
		{
			// The placeholder is re-inserted only when the viewer finds no item for it, which
			// avoids duplicate rows on repeated calls.
			if (mStyleTreeViewer.testFindItem(mTemporaryPropertyObject) == null)
			{
				mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
			}
		}

		// The item is looked up after insertion, and reflow runs before scrolling so the scroll
		// uses the updated layout.
		TreeItem item = (TreeItem) mStyleTreeViewer.testFindItem(mTemporaryPropertyObject);
		((DefaultStylesManager) mStyleManager).reflow(true);
		((DefaultStylesManager) mStyleManager).scrollToItem(mStylesTree, item);

		// remove focus from toolbar
		mStylesTree.setFocus();

		// start editing of the new property
		Display display = getDisplay();
		// asyncExec defers editing until the display thread has processed pending events, such as
		// the focus change above.
		display.asyncExec(() -> {
			mStyleTreeViewer.editElement(mTemporaryPropertyObject, 0);
		});
	}
}
