/*
 * Builds a styled, collapsible side-panel section for the responsive layout designer editor. It
 * has a bold title bar with a one-action toolbar and a scrollable white body where subclasses
 * place their controls. The constructor stores the editor and then runs init. init styles the
 * section, takes its title from getSectionTitle, builds the scrolled body and then builds the
 * title-bar toolbar from getInsertionAction. Subclasses fill mMainComposite and receive their data
 * through setInput, where T is the element type of the input list.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;
import org.eclipse.ui.internal.forms.widgets.FormFonts;

public abstract class SidePanelSection<T> extends Section {

	/**
	 * Minimal concrete subclass of SharedScrolledComposite, which is abstract in the forms API, so
	 * the section can create an instance of it.
	 */
	public class SidePanelScrolledComposite extends SharedScrolledComposite {

		public SidePanelScrolledComposite(Composite parent, int style) {
			super(parent, style);
		}
	}

	/**
	 * Each section creates its own toolkit on the default display; it is used only to adapt this
	 * section to forms styling.
	 */
	final FormToolkit mFormToolkit = new FormToolkit(Display.getDefault());

	/**
	 * Scrolling wrapper installed as the section's client; its scrolled content is mMainComposite.
	 */
	protected SharedScrolledComposite mSectionScrolledComposite;
	/**
	 * Body where subclasses add their widgets; it is the content of the scrolled composite and is
	 * stretched to fill it.
	 */
	protected Composite mMainComposite;

	protected ResponsiveLayoutDesignerGraphicalEditor mEditor;

	public SidePanelSection(Composite parent, ResponsiveLayoutDesignerGraphicalEditor editor) {
		super(parent, 536871200);
		mEditor = editor;
		// Because init runs inside this constructor, subclass overrides of getSectionTitle and
		// getInsertionAction execute before the subclass's own field initializers, so they must
		// not rely on subclass instance fields; mEditor is already assigned at that point.
		init();
	}

	/**
	 * Override paint in order to set the border around the title bar, the background and the gradient background colour
	 * of the section
	 *
	 * @see org.eclipse.ui.forms.widgets.Section#onPaint(org.eclipse.swt.events.PaintEvent)
	 */
	@Override
	protected void onPaint(PaintEvent e) {
		// The colours are reapplied on every paint, before the superclass draws, so the title bar
		// is always drawn with them; ResourceHelper supplies the Color objects for this widget.
		final int white = 255;
		// The section's border colour
		final RGB borderRgb = new RGB(white, white, white);
		setTitleBarBorderColor(ResourceHelper.getColor(this, borderRgb));
		// The section's background colour
		int rgb = 232;
		final RGB bgRgb = new RGB(rgb, rgb, rgb);
		setTitleBarBackground(ResourceHelper.getColor(this, bgRgb));
		// The section's gradient background colour
		final RGB bgGradientRgb = new RGB(rgb, rgb, rgb);
		// The gradient end uses the same grey (232, 232, 232) as the background, so the title bar
		// is drawn as a flat grey.
		setTitleBarGradientBackground(ResourceHelper.getColor(this, bgGradientRgb));

		super.onPaint(e);
	}

	protected void init() {
		// The title is drawn in a bold variant of the section's current font.
		setFont(FormFonts.getInstance().getBoldFont(getDisplay(), getFont()));
		mFormToolkit.adapt(this, true, true);

		// Set the indent for the section's heading text
		final int headerIndent = 3;
		// These are protected Section fields that the section reads when it lays out its title and
		// client area.
		titleBarTextMarginWidth = headerIndent;
		// Remove the vertical spacing between the header and the client area
		clientVerticalSpacing = 0;
		marginHeight = 0;
		marginWidth = 0;

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		setText(getSectionTitle());
		createSectionComposite();

		// The toolbar goes into the text client, which the section shows in the title bar beside
		// the title text.
		createSectionToolbar();
	}

	/**
	 * Creates the section's main composite surrounded by a {@link SharedScrolledComposite}.
	 */
	private void createSectionComposite() {
		mSectionScrolledComposite = new SidePanelScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		// Expanding in both directions stretches the content to fill the visible area when it is
		// smaller than that area.
		mSectionScrolledComposite.setExpandHorizontal(true);
		mSectionScrolledComposite.setExpandVertical(true);

		final GridLayout sectionCompositeLayout = new GridLayout(1, false);
		sectionCompositeLayout.horizontalSpacing = 0;
		sectionCompositeLayout.verticalSpacing = 0;
		sectionCompositeLayout.marginHeight = 0;
		sectionCompositeLayout.marginWidth = 0;
		sectionCompositeLayout.marginLeft = 0;

		mSectionScrolledComposite.setLayout(sectionCompositeLayout);
		mSectionScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mSectionScrolledComposite.setBackground(ResourceHelper.getColor(this, new RGB(255, 255, 255)));

		mMainComposite = new Composite(mSectionScrolledComposite, SWT.DOUBLE_BUFFERED);
		final GridLayout mMainCompositeLayout = new GridLayout(1, false);
		mMainCompositeLayout.horizontalSpacing = 0;
		mMainCompositeLayout.verticalSpacing = 0;
		mMainCompositeLayout.marginHeight = 0;
		mMainCompositeLayout.marginWidth = 0;
		mMainCompositeLayout.marginLeft = 0;

		mMainComposite.setLayout(mMainCompositeLayout);
		mMainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mMainComposite.setBackground(ResourceHelper.getColor(this, new RGB(255, 255, 255)));
		// Makes mMainComposite the child that the scrolled composite sizes and scrolls.
		mSectionScrolledComposite.setContent(mMainComposite);

		// The scrolled composite becomes the section body, which is shown or hidden as the section
		// expands or collapses.
		setClient(mSectionScrolledComposite);
	}

	private void createSectionToolbar() {
		final Composite sectionTextClient = new Composite(this, SWT.DOUBLE_BUFFERED);
		// Two columns are reserved, but only the toolbar is placed in this composite.
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		sectionTextClient.setLayout(gridLayout);

		final ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT | SWT.DOUBLE_BUFFERED);
		final GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		toolbarGridData.horizontalIndent = 0;
		toolbar.setLayoutData(toolbarGridData);

		createToolbarItems(toolbar);
		setTextClient(sectionTextClient);
	}

	protected void createToolbarItems(ToolBar toolbar) {
		final ActionContributionItem actionContributionItem = new ActionContributionItem(getInsertionAction());
		// Passing the current item count as the index appends the action's tool item after any
		// items already present.
		actionContributionItem.fill(toolbar, toolbar.getItemCount());
	}

	/**
	 * Supplies the single toolbar action; it is called once, from init, during construction.
	 */
	protected abstract IAction getInsertionAction();

	public abstract void setInput(List<T> input);

	public abstract String getSectionTitle();

}
