/*
 * Builds and manages an SWT CTabFolder of property tabs from the editor UI's PropertyPages, one
 * tab per visible non-DOCUMENT PropertyArea. Each tab holds a scrolling page of group panels whose
 * toolbar rows are filled with widgets made by action adapters, chosen by each Action's role.
 * createPropertyArea must run first: it sets up the folder, the inner PropertyAreaFactory and the
 * I18N used by later builds, and it registers the factory as a visibility listener so tabs are
 * added or removed at the right index. While building, the active area and group are held in
 * fields so every widget can be tagged through setData with its area, group and action, and
 * ActionControlMap records them in creation order. focusProperty and
 * focusFirstControlOfSiblingGroup read those tags and records to move focus, and dispose detaches
 * the listeners and disposes the folder, which in turn frees the cached fonts.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategory;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIElementContainer;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.ui.tool.NumberingStyleButtonController;
import de.dorrevia.mtext.tonic.ui.tool.ParStyleComboController;
import de.dorrevia.mtext.tonic.ui.tool.TableStyleButtonController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class PropertyAreaManager
{
	/**
	 * Widget data keys: tabs, page contents, group panels and action controls are tagged with
	 * setData under these keys, and the focus and navigation searches read the tags back to find a
	 * control's area, group and action.
	 */
	public static final String PROPERTY_AREA_DATA_KEY = "PropertyArea.propertyArea";
	public static final String GROUP_DATA_KEY = "PropertyArea.group";
	public static final String ACTION_DATA_KEY = "PropertyArea.widget.action";
	/**
	 * Passed to the style preview controllers and asked for the font metrics manager, which the
	 * style adapters cast to AwtFontMetricsManager.
	 */
	private final FormatterFactory mFormatterFactory;
	/**
	 * Set in createPropertyArea and read when group panels and border or indents editors are
	 * built, so those builds must come after it.
	 */
	private I18N mI18n;
	/**
	 * Null until createPropertyArea builds a folder; refreshPropertyAreaSize and dispose check for
	 * that, while focusProperty does not.
	 */
	private PropertyAreaFactory mFactory;
	/**
	 * Which neighboring group focusFirstControlOfSiblingGroup moves to.
	 */
	public enum Direction
	{
		PREVIOUS, NEXT
	}

	/**
	 * Font variants derived from a control's current font; each create call allocates a new Font
	 * that must be disposed, which PropertyAreaFactory does when the folder is disposed.
	 */
	private static enum ModifiedFont
	{
		BOLD
		{
			@Override
			Font create(Device device, FontData[] fontData)
			{
				// Only the first FontData entry is used; the height stays the same and only the
				// style changes to bold.
				return new Font(device, fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
			}
		},
		BIGGER
		{
			@Override
			Font create(Device device, FontData[] fontData)
			{
				// One point larger than the base font, for example 9 becomes 10; used for the tab
				// labels.
				return new Font(device, fontData[0].getName(), fontData[0].getHeight() + 1, SWT.NORMAL);
			}
		},
		SMALLER
		{
			@Override
			Font create(Device device, FontData[] fontData)
			{
				// One point smaller than the base font; used for the more/less link in group title
				// bars.
				return new Font(device, fontData[0].getName(), fontData[0].getHeight() - 1, SWT.NORMAL);
			}
		};

		abstract Font create(Device device, FontData[] fontData);
	}

	/**
	 * Shared by every area the factory builds; entries are only added, never removed.
	 */
	private ActionControlMap mActionControlMap = new ActionControlMap();
	/**
	 * Non-null only while PropertyAreaFactory.create runs, so the nested builders can tag widgets
	 * with the area being built.
	 */
	private PropertyArea mActivePropertyArea;
	/**
	 * Non-null only while one group panel is being built in getPropertyPage.
	 */
	private PropertyGroup mActiveGroup;
	private CTabFolder mFolder;
	/**
	 * Areas that got the factory as property change listener, kept so dispose can detach it from
	 * each of them.
	 */
	private final Set<PropertyArea> mRegisteredPropertyAreas = new HashSet<PropertyArea>();
	private DefaultStylesProvider mStylesProvider;
	/**
	 * True only while updatePropertyAreaVisibility adds or removes a tab; exposed through
	 * isUpdatingPropertyPages.
	 */
	private boolean mUpdatingPropertyPages;

	public PropertyAreaManager(FormatterFactory formatterFactory, DefaultStylesProvider stylesProvider)
	{
		mFormatterFactory = formatterFactory;
		mStylesProvider = stylesProvider;
	}

	/**
	 * Returns null and builds nothing when the UI has no property pages; otherwise the returned
	 * folder is also kept in mFolder.
	 */
	public CTabFolder createPropertyArea(Composite parent, AbstractDocumentEditorUI ui)
	{
		PropertyPages propertyPages = ui.getPropertyPages();
		if (propertyPages == null || propertyPages.isEmpty())
			return null;

		// I18N must be set before any tab is built, because group panels with optional rows read
		// their link texts from it.
		mI18n = ui.getI18n();
		mFolder = new CTabFolder(parent, SWT.FLAT | SWT.BORDER);
		mFolder.setUnselectedImageVisible(false);
		mFolder.setUnselectedCloseVisible(false);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		mFolder.setLayoutData(gd);
		mFactory = new PropertyAreaFactory(mFolder, propertyPages, ui.getClass());

		// Fetched through the factory's cache so the derived font is disposed together with the
		// folder.
		mFolder.setFont(mFactory.getModifiedFont(mFolder, ModifiedFont.BIGGER));

		for (PropertyArea propertyArea : propertyPages)
		{
			// DOCUMENT areas get neither a tab nor a listener, which is why
			// updatePropertyAreaVisibility skips them when counting tab positions.
			if (propertyArea.getCategory() == PropertyAreaCategory.DOCUMENT)
				continue;

			propertyArea.addPropertyChangeListener(mFactory);
			mRegisteredPropertyAreas.add(propertyArea);
			// Hidden areas are still registered, so a later VISIBLE change can insert their tab;
			// index -1 appends the tab at the end.
			if (propertyArea.isVisible())
			{
				mFactory.create(propertyArea, -1);
			}
		}

		mFolder.setSelection(0);
		mFolder.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int selectionIndex = mFolder.getSelectionIndex();
				// Only switching to the first tab triggers a width recalculation of all scrolling
				// pages.
				if (selectionIndex == 0)
				{
					mFactory.refreshSizeScrollingPropertyPages();
				}
			}
		});
		return mFolder;
	}

	/**
	 * Builds tabs, scrolling pages, group panels and toolbar widgets, caches derived fonts, and
	 * reacts to area visibility changes and to disposal of the folder.
	 */
	private class PropertyAreaFactory implements PropertyChangeListener, DisposeListener
	{
		private static final int PANEL_COLOR = SWT.COLOR_WHITE;
		/**
		 * One font per variant, created on first request from whichever control asked first and
		 * reused for every later control.
		 */
		private Map<ModifiedFont, Font> mFonts = new EnumMap<ModifiedFont, Font>(ModifiedFont.class);
		private final CTabFolder mFolder;
		private final PropertyPages mPropertyPages;
		/**
		 * One scrolling page per category; an area whose category already has a page reuses it,
		 * including the groups built from the first area of that category.
		 */
		private final Map<PropertyAreaCategory, ScrollingPropertyPage> mScrollingPropertyPagesMap = new HashMap<PropertyAreaCategory, ScrollingPropertyPage>();
		/**
		 * UI class handed to every action adapter and to the color and border factories.
		 */
		private final Class mResourceAccessor;
		/**
		 * Set when a selected tab is hidden, so that tab is selected again when its area is shown
		 * again.
		 */
		private boolean mUpdateSelection;

		public PropertyAreaFactory(CTabFolder folder, PropertyPages propertyPages, Class resourceAccessor)
		{
			mFolder = folder;
			mPropertyPages = propertyPages;
			mResourceAccessor = resourceAccessor;
			mFolder.addDisposeListener(this);
		}

		/**
		 * Because the cache key is only the variant, the control argument matters only on the
		 * first call for each variant.
		 */
		private Font getModifiedFont(Control label, ModifiedFont modification)
		{
			Font result;
			result = mFonts.get(modification);
			if (result == null)
			{
				result = modification.create(label.getDisplay(), label.getFont().getFontData());
				mFonts.put(modification, result);
			}

			return result;
		}

		@Override
		public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
		{
			// Only VISIBLE changes are handled; a null old or new value counts as visible, so null
			// to false hides the tab and null to true does nothing.
			if (UIElement.VISIBLE.equals(property))
			{
				boolean old = oldValue == null ? true : Boolean.TRUE.equals(oldValue);
				boolean current = newValue == null ? true : Boolean.TRUE.equals(newValue);
				if (current != old)
				{
					// The listener is added only to PropertyArea instances in createPropertyArea,
					// so the cast holds for events coming from those.
					updatePropertyAreaVisibility((PropertyArea) action, current);
				}
			}
		}

		/**
		 * Index -1 appends the tab; a non-negative index inserts it at that position.
		 */
		void create(PropertyArea propertyArea, int index)
		{
			mActivePropertyArea = propertyArea;
			boolean stylesContextInserted = false;
			try
			{
				// Without a styles provider, or when the default styles are not a non-empty List,
				// the page is built with no style context pushed.
				if (mStylesProvider != null)
				{
					@SuppressWarnings("unchecked")
					Iterable<StyleCollection> styles = mStylesProvider.getDefaultStyles();
					// The style context is pushed only for a non-empty List, presumably so the
					// controllers built during createPage can resolve style constants. The finally
					// pops it only when it was pushed, keeping the registry balanced if createPage
					// throws.
					if (styles instanceof List<?> && !((List<StyleCollection>) styles).isEmpty())
					{
						Constants.StyleConstantsContext constantsContext = Constants.createContext((List<StyleCollection>) styles);
						ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, constantsContext);
						stylesContextInserted = true;
					}
				}

				createPage(propertyArea, index);
			}
			finally
			{
				if (stylesContextInserted)
				{
					ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
				}
				// Cleared even on failure so later widget tags never point at a stale area.
				mActivePropertyArea = null;
			}
		}

		private void createPage(PropertyArea propertyArea, int index)
		{
			// The title is padded with three spaces on each side, so a title of Text shows as
			// three spaces, Text, three spaces.
			CTabItem page = index < 0 ? new CTabItem(mFolder, SWT.NONE) : new CTabItem(mFolder, SWT.NONE, index);
			page.setText("   " + propertyArea.getProperty(UIElementContainer.TITLE) + "   ");
			page.setData(PROPERTY_AREA_DATA_KEY, propertyArea);

			// The scrolling page may come from the category cache, in which case the same control
			// is set on this tab without rebuilding its groups.
			ScrollingPropertyPage scroll = getPropertyPage(propertyArea);
			page.setControl(scroll);
			Composite pageContent = (Composite) scroll.getContent();
			pageContent.setData(PROPERTY_AREA_DATA_KEY, propertyArea);

			Color color = pageContent.getDisplay().getSystemColor(PANEL_COLOR);
			// The color is applied after the groups exist, so the recursive walk reaches every
			// child built so far.
			setBackground(scroll, color);
			// Sizes the content to its preferred size once; later sizing is done by
			// ScrollingPropertyPage itself.
			pageContent.setSize(pageContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}

		private ScrollingPropertyPage getPropertyPage(PropertyArea propertyArea)
		{
			PropertyAreaCategory category = propertyArea.getCategory();
			ScrollingPropertyPage result = mScrollingPropertyPagesMap.get(category);
			// Groups are built only the first time a category is seen.
			if (result == null)
			{
				result = new ScrollingPropertyPage(mFolder, SWT.V_SCROLL | SWT.H_SCROLL);

				Composite pageContent = (Composite) result.getContent();
				pageContent.setLayout(new GridLayout(1, false));

				// Stays true until a group is actually built, so the first built group gets no
				// separator line above it even when IMAGE_COMMON groups were skipped before it.
				boolean first = true;
				int minValue = 0;
				for (PropertyGroup group : propertyArea)
				{
					// Set for createGroup and the toolbar builders it calls, and cleared in
					// finally whether the group is built, skipped or fails.
					mActiveGroup = group;
					try
					{
						// Groups named IMAGE_COMMON are never shown in any tab.
						if ("IMAGE_COMMON".equals(group.getName()))
						{
							continue;
						}
						Composite composite = createGroup(first, group, pageContent, mResourceAccessor);

						// The widest group's preferred width plus 10 pixels becomes the page's
						// minimum width; for groups 180 and 240 pixels wide the minimum is 250,
						// below which the page scrolls horizontally.
						int width = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						if (minValue < width)
						{
							minValue = width;
						}
						first = false;
					}
					finally
					{
						mActiveGroup = null;
					}
				}

				// Set the minimum width for the pagecontent:
				result.setMinWidth(minValue + 10);
				// Cached so later areas of the same category and tabs shown again reuse this page.
				mScrollingPropertyPagesMap.put(category, result);
				return result;
			}

			return result;
		}

		/**
		 * Recomputes each cached page's minimum width from its current child composites and lays
		 * it out again; with no composite children minWidth stays -1 and the minimum becomes 9.
		 */
		void refreshSizeScrollingPropertyPages()
		{
			Collection<ScrollingPropertyPage> values = mScrollingPropertyPagesMap.values();
			for (ScrollingPropertyPage scrollingPropertyPage : values)
			{
				Composite content = (Composite) scrollingPropertyPage.getContent();
				Control[] children = content.getChildren();
				int minWidth = -1;
				for (Control child : children)
				{
					if (child instanceof Composite)
					{
						Composite childComposite = (Composite) child;
						int width = childComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;

						if (width > minWidth)
							minWidth = width;
					}
				}

				scrollingPropertyPage.setMinWidth(minWidth + 10);
				// Deep layout of the content first, then of the scrolled composite, so the new
				// minimum width takes effect.
				content.layout(true, true);
				scrollingPropertyPage.layout();
			}
		}

		/**
		 * Paints the whole subtree with the panel color, depth first.
		 */
		private void setBackground(Composite control, Color color)
		{
			// Canvas composites such as SeparatorLine keep their own colors, but their children
			// are still visited.
			if (!(control instanceof Canvas))
				control.setBackground(color);

			for (Control c : control.getChildren())
			{
				if (c instanceof Composite)
				{
					setBackground((Composite) c, color);
				}
				else
				{
					// Don't set the background for Canvas controls and
					// Buttons within a UnitValueSpinner:
					if (c instanceof Canvas)
						continue;
					if (control instanceof UnitValueSpinner && c instanceof Button)
						continue;
					c.setBackground(color);
				}
			}
		}

		private void updatePropertyAreaVisibility(PropertyArea area, boolean visible)
		{
			// Set before any tab change and reset in finally, so isUpdatingPropertyPages reports
			// true only during this call, even if building the tab throws.
			mUpdatingPropertyPages = true;
			try
			{
				// The tab index is the count of visible non-DOCUMENT areas that come before the
				// changed area in page order; for pages A visible, D a visible DOCUMENT area, B
				// hidden and then C, a change to C gives index 1.
				int index = 0;
				for (PropertyArea propertyArea : mPropertyPages)
				{
					if (propertyArea == area)
						break;
					if (propertyArea.isVisible())
					{
						// Document property areas have no tab:
						if (propertyArea.getCategory() != PropertyAreaCategory.DOCUMENT)
							index++;
					}
				}

				if (visible)
				{
					// create also sets mActivePropertyArea and pushes the style context itself.
					create(area, index);
					if (mUpdateSelection)
					{
						// The remembered selection is restored only once, after which the flag is
						// cleared.
						mFolder.setSelection(index);
						mUpdateSelection = false;
					}
				}
				else
				{
					// The hidden area's tab sits at the computed index, since the loop stops at
					// the area and ignores its own visibility.
					CTabItem item = mFolder.getItem(index);
					// Remembers whether the removed tab was selected so showing it again reselects
					// it.
					mUpdateSelection = mFolder.getSelection() == item;
					item.dispose();
				}
			}
			finally
			{
				mUpdatingPropertyPages = false;
			}
		}

		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			// Frees every derived font once the folder goes away; the cache is cleared so nothing
			// refers to disposed fonts.
			for (Font font : mFonts.values())
			{
				if (font != null)
					font.dispose();
			}
			mFonts.clear();
		}

		/**
		 * Registers the group panel under the active area so sibling group navigation can list the
		 * area's groups in build order.
		 */
		private Composite createGroup(boolean first, PropertyGroup group, Composite parent, Class resourceAccessor)
		{
			GroupComposite result = new GroupComposite(first, group, parent, resourceAccessor);
			result.setData(PROPERTY_AREA_DATA_KEY, mActivePropertyArea);
			result.setData(GROUP_DATA_KEY, group);
			mActionControlMap.add(mActivePropertyArea, group, result);
			return result;
		}

		/**
		 * With several toolbars, each gets its own nested panel in a row of one column per
		 * toolbar; with exactly one, its widgets go straight into the row using that toolbar's
		 * column count.
		 */
		private Composite createToolbars(Toolbars toolbars, Composite parent, Class resourceAccessor)
		{
			Composite row = new Composite(parent, SWT.NONE);
			row.setBackground(row.getDisplay().getSystemColor(PANEL_COLOR));

			int colCount;
			if (toolbars.size() != 1)
			{
				colCount = toolbars.size();
				for (Toolbar toolbar : toolbars)
				{
					createToolbar(toolbar, row, resourceAccessor);
				}
			}
			else
			{
				// Don't create a separate panel in this case:
				Toolbar toolbar = toolbars.iterator().next();
				colCount = getToolbarColumnCount(toolbar);
				setupToolbarPanel(toolbar, row, resourceAccessor);
			}

			GridLayout layout = new GridLayout(colCount, false);
			// 5 pixels above each row and no other margins, so rows in a group stack tightly.
			layout.marginTop = 5;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			row.setLayout(layout);
			// Rows stretch horizontally but keep their preferred height; setRowVisible later edits
			// this GridData to hide optional rows.
			GridData rld = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			row.setLayoutData(rld);
			return row;
		}

		/**
		 * Nested panel for one of several toolbars, with no margins so its widgets line up with
		 * single toolbar rows.
		 */
		private void createToolbar(Toolbar toolbar, Composite parent, Class resourceAccessor)
		{
			Composite panel = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(getToolbarColumnCount(toolbar), false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			panel.setLayout(layout);
			setupToolbarPanel(toolbar, panel, resourceAccessor);
		}

		/**
		 * A toolbar with a custom layout puts all its widgets in one column; otherwise each entry
		 * gets its own column, so a toolbar of four entries gives four columns.
		 */
		private int getToolbarColumnCount(Toolbar toolbar)
		{
			return toolbar.providesCustomLayout() ? 1 : toolbar.size();
		}

		private void setupToolbarPanel(Toolbar toolbar, Composite panel, Class resourceAccessor)
		{
			// The title label spans all columns so it sits on its own line above the widgets.
			final String title = toolbar.getProperty(UIElementContainer.TITLE);
			if (title != null)
			{
				Label titleLabel = new Label(panel, SWT.LEFT);
				GridData gd = new GridData();
				gd.horizontalSpan = getToolbarColumnCount(toolbar);
				titleLabel.setLayoutData(gd);
				titleLabel.setText(title);
				titleLabel.setFont(getModifiedFont(titleLabel, ModifiedFont.BOLD));
			}

			AlignInfo alignInfo;
			AlignInfo last = null;
			// Factories are created once per panel and shared by every action of the toolbar.
			StyleButtonsActionAdapter.StyleButtonsWidgetFactory tableStyleButtonsFactory = new StyleButtonsActionAdapter.StyleButtonsWidgetFactory(panel);
			ButtonActionAdapter.ButtonWidgetFactory buttonFactory = new ButtonActionAdapter.ButtonWidgetFactory(panel, SWT.PUSH);
			ButtonActionAdapter.ButtonWidgetFactory toggleFactory = new ButtonActionAdapter.ButtonWidgetFactory(panel, SWT.TOGGLE);
			ButtonActionAdapter.ButtonWidgetFactory checkFactory = new ButtonActionAdapter.ButtonWidgetFactory(panel, SWT.CHECK);
			ComboActionAdapter.ComboWidgetFactory comboFactory = new ComboActionAdapter.ComboWidgetFactory(panel);
			IconComboActionAdapter.IconComboWidgetFactory iconComboFactory = new IconComboActionAdapter.IconComboWidgetFactory(panel);
			SpinnerActionAdapter.SpinnerWidgetFactory spinnerFactory = new SpinnerActionAdapter.SpinnerWidgetFactory(panel);
			UnitValueActionAdapter.UnitValueSpinnerWidgetFactory unitValueSpinnerFactory = new UnitValueActionAdapter.UnitValueSpinnerWidgetFactory(panel);
			TextFieldActionAdapter.TextFieldWidgetFactory textFieldFactory = new TextFieldActionAdapter.TextFieldWidgetFactory(panel, SWT.SINGLE);
			TextFieldActionAdapter.TextFieldWidgetFactory multiLineFieldFactory = new TextFieldActionAdapter.TextFieldWidgetFactory(panel, SWT.MULTI);
			GridActionAdapter.GridWidgetFactory gridFactory = new GridActionAdapter.GridWidgetFactory(panel);
			TableHeaderMenuActionAdapter.TableHeaderFooterWidgetFactory tHeaderFooterFactory = new TableHeaderMenuActionAdapter.TableHeaderFooterWidgetFactory(panel);
			BorderEditorActionAdapter.BorderEditorWidgetFactory borderEditorFactory = new BorderEditorActionAdapter.BorderEditorWidgetFactory(panel, mI18n);
			ColorActionAdapter.ColorPickerWidgetFactory colorPickerFactory = new ColorActionAdapter.ColorPickerWidgetFactory(panel);
			IndentsActionAdapter.IndentsWidgetFactory indentsWidgetFactory = new IndentsActionAdapter.IndentsWidgetFactory(panel, mI18n);

			// Null entries become separator labels; they take a grid cell but are neither tagged
			// nor recorded.
			for (Action action : toolbar)
			{
				alignInfo = null;
				if (action == null)
				{
					// Create a separator label as place-holder:
					new Label(panel, SWT.SEPARATOR);
				}
				else
				{
					// Roles without a case here, SHOW_SPELLCHECK_DIALOG buttons and style buttons
					// with other codes produce no widget and no record.
					switch (action.getRole())
					{
					case BUTTON:
						alignInfo = createButton(action, buttonFactory, resourceAccessor);
						break;
					case TOGGLE:
						alignInfo = createSelectableButton(action, toggleFactory, resourceAccessor);
						break;
					case CHECKBOX:
						alignInfo = createSelectableButton(action, checkFactory, resourceAccessor);
						break;
					case LIST:
						alignInfo = createCombo(action, comboFactory, iconComboFactory, panel, resourceAccessor);
						break;
					case NUMBER:
						alignInfo = createSpinner(action, spinnerFactory, resourceAccessor);
						break;
					case UNIT_VALUE:
					case UNIT_VALUE_AND_RELATIVE:
						alignInfo = createUnitValueEdit(action, unitValueSpinnerFactory, resourceAccessor);
						break;
					case STYLE_BUTTON:
						alignInfo = createStyleButtons(action, panel, tableStyleButtonsFactory, resourceAccessor);
						break;
					case COLOR_PICKER:
						// Set on the shared factory before each creation, since the same factory
						// serves every color picker in the panel.
						colorPickerFactory.setCurrResourceAccessor(resourceAccessor);
						alignInfo = createColorButton(action, colorPickerFactory, resourceAccessor);
						break;
					case TEXTFIELD_SINGLE_LINE:
						alignInfo = createTextField(action, textFieldFactory, resourceAccessor);
						break;
					case TEXTFIELD_MULTI_LINE:
						alignInfo = createTextField(action, multiLineFieldFactory, resourceAccessor);
						break;
					case GRID:
						alignInfo = createGrid(action, gridFactory, resourceAccessor);
						break;
					case TABLE_HEADER_MENU:
						alignInfo = createTableHeaderMenu(action, tHeaderFooterFactory, resourceAccessor);
						break;
					case BORDER_EDITOR:
						// Set on the shared factory before each creation, since the same factory
						// serves every border editor in the panel.
						borderEditorFactory.setCurrResourceAccessor(resourceAccessor);
						alignInfo = createBorderEditor(action, borderEditorFactory, resourceAccessor);
						break;
					case INDENTS:
						alignInfo = createIndentsEditor(action, indentsWidgetFactory, resourceAccessor);
						break;
					default:
						break;
					}
				}

				// Each created control is tagged with the active area, group and action for the
				// focus searches, and recorded with its alignment for sibling group navigation.
				if (alignInfo != null)
				{
					last = alignInfo;
					Control alignControl = alignInfo.getAlignControl();
					alignControl.setData(PROPERTY_AREA_DATA_KEY, mActivePropertyArea);
					alignControl.setData(PropertyAreaManager.GROUP_DATA_KEY, mActiveGroup);
					alignControl.setData(ACTION_DATA_KEY, action);

					ActionControlObject actionControlObject = new ActionControlObject(mActivePropertyArea, mActiveGroup, action, alignInfo);
					mActionControlMap.add(actionControlObject);
				}
			}

			// Only the last widget of the toolbar grabs leftover width; in a one column layout it
			// fills, otherwise it uses its preferred alignment, such as RIGHT for a spinner.
			if (last != null)
			{
				Control lastControl = last.getAlignControl();
				if (lastControl != null)
				{
					GridData gd = (GridData) lastControl.getLayoutData();

					int preferredAlign = last.getPreferredHAlign();
					int align = (getToolbarColumnCount(toolbar) == 1) ? SWT.FILL : preferredAlign;
					// When the adapter left no layout data, new GridData is created; otherwise the
					// existing data is adjusted in place.
					if (gd == null)
					{
						gd = new GridData(align, SWT.BEGINNING, true, false);
						lastControl.setLayoutData(gd);
					}
					else
					{
						gd.grabExcessHorizontalSpace = true;
						gd.horizontalAlignment = align;
					}
				}
			}
		}

		/**
		 * True when the action carries a title, which puts titled combos at RIGHT instead of FILL.
		 */
		boolean hasEntryTitle(Action action)
		{
			if (action.getProperty(Action.TITLE) != null)
				return true;

			return false;
		}

		private AlignInfo createBorderEditor(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.FILL, new BorderEditorActionAdapter(factory, action, resourceAccessor));
		}

		private AlignInfo createIndentsEditor(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.FILL, new IndentsActionAdapter(factory, action, resourceAccessor));
		}

		/**
		 * Paragraph, span and text style actions get a style preview combo; other lists get an
		 * icon combo when any value has a small icon, or else a plain combo.
		 */
		private AlignInfo createCombo(Action action, WidgetFactory comboFactory, WidgetFactory iconComboFactory,
				Composite parent, Class resourceAccessor)
		{
			AbstractWidgetActionAdapter actionAdapter = null;
			Enum code = action.getCode();
			if (ActionCode.CHANGE_PAR_STYLE == code || ActionCode.CHANGE_SPAN_STYLE == code
					|| ActionCode.CHANGE_TEXT_STYLE == code)
			{
				// We create a combo with the actions provided by our helper controller:
				Point sizePx = new Point(200, 32);
				Point sizeMpt = toMpt(sizePx);
				ParStyleComboController controller = new ParStyleComboController(action, mFormatterFactory,
						de.dorrevia.mtext.tonic.view.proptypes.Point.valueOf(sizeMpt.x, sizeMpt.y), mStylesProvider);
				// The style combo gets its own widget factory sized to the preview rather than the
				// shared icon combo factory.
				actionAdapter = new ParStyleComboActionAdapter(new IconComboActionAdapter.IconComboWidgetFactory(parent, sizePx), action,
						resourceAccessor, (AwtFontMetricsManager) mFormatterFactory.getFontMetricsManager(),
						controller);
			}
			else
			{
				// We check if the ActionValues contain icons:
				if (hasIcons(action.getProperty(Action.VALUES)))
				{
					actionAdapter = new IconComboActionAdapter(iconComboFactory, action, resourceAccessor);
				}
				else
				{
					actionAdapter = new ComboActionAdapter(comboFactory, action, resourceAccessor);
				}
			}
			return hasEntryTitle(action) ? new AlignInfo(SWT.RIGHT, actionAdapter) : new AlignInfo(SWT.FILL,
					actionAdapter);
		}

		/**
		 * A null list means no icons; every value is cast to UIPropertyValue, and the first one
		 * with a small icon ends the search.
		 */
		private boolean hasIcons(List<Object> values)
		{
			if (values != null)
			{
				for (Object value : values)
				{
					if (((UIPropertyValue) value).getPropertySmallIcon() != null)
						return true;
				}
			}
			return false;
		}

		private AlignInfo createUnitValueEdit(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			UnitValueActionAdapter actionAdapter = new UnitValueActionAdapter(factory, action, resourceAccessor);
			return new AlignInfo(SWT.RIGHT, actionAdapter);
		}

		private AlignInfo createSpinner(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			SpinnerActionAdapter actionAdapter = new SpinnerActionAdapter(factory, action, resourceAccessor);
			return new AlignInfo(SWT.RIGHT, actionAdapter);
		}

		private AlignInfo createTextField(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.FILL, new TextFieldActionAdapter(factory, action, resourceAccessor));
		}

		/**
		 * SHOW_SPELLCHECK_DIALOG buttons are left out of the property area.
		 */
		private AlignInfo createButton(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			if (action.getCode().equals(ActionCode.SHOW_SPELLCHECK_DIALOG))
				return null;
			return new AlignInfo(SWT.LEFT, new ButtonActionAdapter(factory, action, resourceAccessor));
		}

		private AlignInfo createSelectableButton(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.LEFT, new SelectableButtonActionAdapter(factory, action, resourceAccessor));
		}

		private AlignInfo createGrid(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.FILL, new GridActionAdapter(factory, action, resourceAccessor));
		}

		private AlignInfo createTableHeaderMenu(Action action, WidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.FILL, new TableHeaderMenuActionAdapter(factory, action, resourceAccessor));
		}

		private AlignInfo createStyleButtons(Action action, Composite parent, WidgetFactory factory,
				Class resourceAccessor)
		{
			AbstractWidgetActionAdapter adapter;
			// Style preview buttons are 66 pixels square; at 96 DPI that is 49500 millipoints per
			// side for the controller.
			Point buttonSize = new Point(66, 66);
			Point buttonSizeMpt = toMpt(buttonSize);

			// The action code must be an ActionCode; only numbering and table style actions get
			// buttons, all others return null.
			ActionCode code = (ActionCode) action.getActionCode();
			switch (code)
			{
			case CHANGE_NUMBERING_STYLE:
				NumberingStyleButtonController nController = new NumberingStyleButtonController(action,
						mFormatterFactory, buttonSizeMpt.x, buttonSizeMpt.y, mStylesProvider);
				adapter = new NumberingStyleButtonsActionAdapter(factory, action, resourceAccessor, nController,
						(AwtFontMetricsManager) mFormatterFactory.getFontMetricsManager(), buttonSize);
				break;
			case CHANGE_TABLE_STYLE:
				TableStyleButtonController tController = new TableStyleButtonController(action, mFormatterFactory,
						buttonSizeMpt.x, buttonSizeMpt.y, mStylesProvider);
				adapter = new StyleButtonsActionAdapter<>(factory, action, resourceAccessor, tController,
						(AwtFontMetricsManager) mFormatterFactory.getFontMetricsManager(), buttonSize);
				break;
			default:
				return null;
			}
			return new AlignInfo(SWT.LEFT, adapter);
		}

		private AlignInfo createColorButton(Action action, ColorActionAdapter.ColorPickerWidgetFactory factory, Class resourceAccessor)
		{
			return new AlignInfo(SWT.LEFT, new ColorActionAdapter(factory, action, resourceAccessor));
		}

		/**
		 * Converts pixels to millipoints, 72000 per inch: each axis is divided by dpi / 72000, so
		 * at 96 DPI 200 pixels divided by 0.0013333 gives 150000 millipoints.
		 */
		private Point toMpt(final Point point)
		{
			Point dpi = Display.getDefault().getDPI();
			final double scaleX = dpi.x / 72000.0;
			final double scaleY = dpi.y / 72000.0;
			return new Point((int) Math.round(point.x / scaleX), (int) Math.round(point.y / scaleY));
		}

		/**
		 * Panel for one PropertyGroup: an optional separator line, a title bar with an optional
		 * more/less link, then one row per Toolbars entry, with optional rows hidden until the
		 * link is toggled.
		 */
		private class GroupComposite extends Composite implements MoreLessLinkListener
		{
			private final List<Composite> mOptionalControls = new ArrayList<Composite>();
			private MoreLessLink mMoreLessLink;

			public GroupComposite(boolean first, PropertyGroup group, Composite parent, Class resourceAccessor)
			{
				super(parent, SWT.NONE);

				GridLayout layout = new GridLayout(1, false);
				layout.marginHeight = 5;
				setLayout(layout);

				// Every group except the first on a page gets a 2 pixel separator line above it.
				if (!first)
				{
					SeparatorLine border = new SeparatorLine(this);
					GridData bld = new GridData(SWT.FILL, SWT.CENTER, true, false);
					bld.heightHint = 2;
					border.setLayoutData(bld);
				}

				Composite titleBar = new Composite(this, SWT.NONE);
				boolean hasOptional = group.hasOptionalRows();
				// Two columns when optional rows exist: the title, filling the width, and the link
				// at the right.
				GridLayout titleBarLayout = new GridLayout(hasOptional ? 2 : 1, false);
				titleBarLayout.marginHeight = 0;
				titleBarLayout.marginWidth = 0;
				titleBar.setLayout(titleBarLayout);
				titleBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

				// Create the title if available:
				String titleText = group.getProperty(UIElementContainer.TITLE);
				if (titleText != null)
				{
					Label title = new Label(titleBar, SWT.NONE);
					title.setFont(getModifiedFont(title, ModifiedFont.BOLD));
					title.setText(titleText);
					title.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				}

				if (hasOptional)
				{
					// Starts collapsed, matching the optional rows hidden below.
					mMoreLessLink = new MoreLessLink(titleBar, mI18n.getString("PropertyGroup.MORE.TITLE"),
							mI18n.getString("PropertyGroup.LESS.TITLE"), false, this);
					Link linkControl = mMoreLessLink.getControl();
					linkControl.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, false, false));
					linkControl.setFont(getModifiedFont(linkControl, ModifiedFont.SMALLER));
				}

				GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				setLayoutData(data);

				for (Toolbars toolbars : group)
				{
					Composite row = createToolbars(toolbars, this, resourceAccessor);
					// Rows flagged OPTIONAL are hidden at once and kept for moreLessToggled.
					if (Boolean.TRUE.equals(toolbars.getProperty(UIElement.OPTIONAL)))
					{
						mOptionalControls.add(row);
						setRowVisible(row, false);
					}
				}
			}

			/**
			 * Runs after the link's deferred toggle; lays out the parent again so the page resizes
			 * to the shown or hidden rows.
			 */
			@Override
			public void moreLessToggled(MoreLessLink source, boolean showingMore)
			{
				for (Composite row : mOptionalControls)
				{
					setRowVisible(row, showingMore);
				}
				getParent().layout(true);
			}

			private void setRowVisible(Composite row, boolean visible)
			{
				row.setVisible(visible);
				GridData ld = (GridData) row.getLayoutData();
				// Hidden rows get height 0 and exclude set, so GridLayout leaves no gap; visible
				// rows return to their default height.
				ld.heightHint = visible ? SWT.DEFAULT : 0;
				ld.exclude = !visible;
			}

			/**
			 * Requires the link, which exists only for groups with optional rows;
			 * focusFirstControlOfSiblingGroup checks getMoreLessLink for null first.
			 */
			public boolean isShowingMore()
			{
				return mMoreLessLink.isShowingMore();
			}

			public MoreLessLink getMoreLessLink()
			{
				return mMoreLessLink;
			}
		}
	}

	/**
	 * Thin divider between groups: a horizontal gradient that is darkest at the middle and lighter
	 * toward both ends.
	 */
	private static class SeparatorLine extends Canvas implements PaintListener
	{
		public SeparatorLine(Composite parent)
		{
			super(parent, SWT.NONE);

			addPaintListener(this);
			setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		}

		@Override
		public void paintControl(PaintEvent e)
		{
			Point size = getSize();

			// Two halves: dark gray to black on the left, black to dark gray on the right; for a
			// width of 300 both gradients are 150 wide and meet at x = 150.
			int mid = size.x / 2;
			int h = size.y;

			e.gc.setForeground(getForeground());
			e.gc.setBackground(getBackground());
			e.gc.fillGradientRectangle(0, 0, mid, h, false);
			e.gc.setForeground(getBackground());
			e.gc.setBackground(getForeground());
			e.gc.fillGradientRectangle(mid, 0, mid, h, false);
		}
	}

	/**
	 * Link that flips between a more text with a down arrow and a less text with an up arrow,
	 * notifying the listener after each flip.
	 */
	private static class MoreLessLink implements SelectionListener
	{
		private static final String UP = "  \u25B2";
		private static final String DOWN = "  \u25BC";

		private final String mMoreText;
		private final String mLessText;
		private final Link mControl;
		private boolean mShowingMore;
		private final MoreLessLinkListener mListener;

		public MoreLessLink(Composite parent, String moreText, String lessText, boolean showingMore,
				MoreLessLinkListener listener)
		{
			super();
			mMoreText = moreText + DOWN;
			mLessText = lessText + UP;

			mControl = new Link(parent, SWT.RIGHT);
			mControl.addSelectionListener(this);
			mListener = listener;
			// Sets only the initial text; the listener is not notified for it.
			setShowMore(showingMore);
		}

		private void setShowMore(boolean showMore)
		{
			mShowingMore = showMore;
			String text = showMore ? mLessText : mMoreText;
			// If the link had focus, focus is moved to the parent and back after the text change
			// so the link ends up focused.
			boolean focusControl = mControl.isFocusControl();
			mControl.setText("<A>" + text + "</A>");
			if (focusControl)
			{
				mControl.getParent().forceFocus();
				mControl.setFocus();
			}
			// Lays out the parent again so the link's new text width is applied.
			mControl.getParent().layout(true);
		}

		/**
		 * Deferred with asyncExec so the state change and the listener run after the current
		 * selection event has finished.
		 */
		private void switchShowMore()
		{
			mControl.getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					setShowMore(!mShowingMore);
					fireToggled();
				}
			});
		}

		public void widgetSelected(SelectionEvent e)
		{
			switchShowMore();
		}

		/**
		 * Default selection behaves exactly like a click.
		 */
		public void widgetDefaultSelected(SelectionEvent e)
		{
			widgetSelected(e);
		}

		public Link getControl()
		{
			return mControl;
		}

		private void fireToggled()
		{
			if (mListener != null)
				mListener.moreLessToggled(this, mShowingMore);
		}

		public boolean isShowingMore()
		{
			return mShowingMore;
		}
	}

	/**
	 * ScrolledComposite for one category page that keeps its content at least as tall as the
	 * visible area and widens the folder's layout hint to fit; sizes are recalculated after
	 * layouts, resizes, scrollbar show and hide, and when the parent is shown.
	 */
	static class ScrollingPropertyPage extends ScrolledComposite implements ControlListener, Listener
	{
		/**
		 * Content composite whose every layout schedules a size update, so layout changes from
		 * more/less toggles or refreshes reach the scroll size.
		 */
		private final Composite mContentArea = new Composite(this, SWT.NONE)
		{
			@Override
			public void layout(boolean changed, boolean all)
			{
				super.layout(changed, all);
				asyncUpdateSize();
			}
		};

		ScrollingPropertyPage(Composite parent, int style)
		{
			super(parent, style);
			setExpandHorizontal(true);
			// With this on, ScrolledComposite calls showControl when focus moves inside it, which
			// is overridden below.
			setShowFocusedControl(true);
			setContent(mContentArea);
			addControlListener(this);
			getVerticalBar().addListener(SWT.Show, this);
			getVerticalBar().addListener(SWT.Hide, this);

			// The parent of this composite should be a CTabFolder:
			parent.addListener(SWT.Show, this);
		}

		/**
		 * Composites are not scrolled to, only leaf controls, and the scroll is deferred until
		 * pending work has run; the page may be disposed by then, hence the check.
		 */
		@Override
		public void showControl(final Control control)
		{
			if (control instanceof Composite)
				return;
			getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
						return;
					ScrollingPropertyPage.super.showControl(control);
				}
			});
		}

		public void controlResized(ControlEvent e)
		{
			updateContentSize();
		}

		protected void asyncUpdateSize()
		{
			getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					updateContentSize();
				}
			});
		}

		public void controlMoved(ControlEvent e)
		{
		}

		/**
		 * Only runs while the parent is visible; the content keeps its width and gets the larger
		 * of its preferred height and the client area height, so a short page still fills the
		 * view.
		 */
		final void updateContentSize()
		{
			if (isDisposed())
				return;

			final Composite parent = getParent();
			if (parent.isVisible())
			{
				final Control content = getContent();
				Point computedSize = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				Rectangle clientArea = getClientArea();
				content.setSize(content.getSize().x, Math.max(computedSize.y, clientArea.height));
				// The page width can only raise the parent's width: with widthHint at SWT.DEFAULT
				// (-1) and a page 250 wide the hint becomes 250, and a later width of 200 leaves
				// it at 250.
				int width = getSize().x;

				final Object layoutData = parent.getLayoutData();
				if (layoutData instanceof GridData)
				{
					GridData gd = (GridData) layoutData;
					if (width > gd.widthHint)
					{
						gd.widthHint = width;
					}
				}
				else if (layoutData instanceof FormData)
				{
					FormData fd = (FormData) layoutData;
					if (width > fd.width)
					{
						fd.width = width;
					}
				}
			}
		}

		/**
		 * Scrollbar show and hide and parent show events all lead to a deferred size update.
		 */
		@Override
		public void handleEvent(Event event)
		{
			asyncUpdateSize();
		}

		/**
		 * Listeners on the parent folder and the vertical bar are removed first so the parent no
		 * longer calls into a disposed page.
		 */
		@Override
		public void dispose()
		{
			getParent().removeListener(SWT.Show, this);
			getVerticalBar().removeListener(SWT.Show, this);
			getVerticalBar().removeListener(SWT.Hide, this);
			super.dispose();
		}
	}

	/**
	 * Pairs an action adapter with the horizontal alignment its widget prefers when it is the last
	 * in a toolbar.
	 */
	private static class AlignInfo
	{
		private final int mPreferredHAlign;
		private final AbstractWidgetActionAdapter mAdapter;

		public AlignInfo(int preferredHAlign, AbstractWidgetActionAdapter adapter)
		{
			super();
			mPreferredHAlign = preferredHAlign;
			mAdapter = adapter;
		}

		public int getPreferredHAlign()
		{
			return mPreferredHAlign;
		}

		/**
		 * A ToolItem is not a Control, so its ToolBar is used for layout, tagging and focus.
		 */
		public Control getAlignControl()
		{
			Widget widget = mAdapter.getWidget();
			if (widget instanceof ToolItem)
			{
				return ((ToolItem) widget).getParent();
			}
			return (Control) mAdapter.getWidget();
		}
	}

	/**
	 * Does nothing before createPropertyArea has built a folder.
	 */
	public void refreshPropertyAreaSize()
	{
		if (mFactory != null)
			mFactory.refreshSizeScrollingPropertyPages();
	}

	/**
	 * Selects the first enabled tab of the category that contains a group with the given name,
	 * then focuses the action's control or, failing that, the group's first focusable control;
	 * needs the folder built by createPropertyArea.
	 */
	public void focusProperty(PropertyAreaCategory category, String groupName, ActionCode actionCode)
	{
		for (CTabItem page : mFactory.mFolder.getItems())
		{
			PropertyArea propertyArea = (PropertyArea) page.getData(PROPERTY_AREA_DATA_KEY);
			if (propertyArea == null || propertyArea.getCategory() != category)
				continue;
			if (page.isDisposed() || !propertyArea.isEnabled())
				continue;

			Composite control = (Composite) page.getControl();
			Composite groupWidget = findGroupControl(control, groupName);
			if (groupWidget != null)
			{
				mFactory.mFolder.setSelection(page);
				if (!focusActionControl(groupWidget, actionCode))
				{
					focusFirstControl(groupWidget);
				}
				return;
			}
		}
	}

	/**
	 * Depth first: an IconTextCombo takes focus as a whole, and any other composite tries to take
	 * focus itself before its children; a child of one of the listed input types ends the search
	 * once setFocus is called, whatever that call returns.
	 */
	private boolean focusFirstControl(Composite parent)
	{
		if (parent instanceof IconTextCombo)
		{
			return parent.setFocus();
		}
		else if (parent.setFocus())
			return true;

		for (Control c : parent.getChildren())
		{
			if (c instanceof Composite)
			{
				if (focusFirstControl((Composite) c))
					return true;
			}
			if (c instanceof Text || c instanceof Button || c instanceof org.eclipse.swt.widgets.List
					|| c instanceof IconTextCombo || c instanceof Spinner || c instanceof Table)
			{
				c.setFocus();
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches composites depth first for one tagged with the action, comparing codes by identity;
	 * only Composite children are checked, and a null code finds nothing.
	 */
	private boolean focusActionControl(Composite parent, ActionCode actionCode)
	{
		if (actionCode == null)
			return false;
		for (Control c : parent.getChildren())
		{
			if (c instanceof Composite)
			{
				Action action = (Action) c.getData(ACTION_DATA_KEY);
				if (action != null && action.getCode() == actionCode)
				{
					c.setFocus();
					return true;
				}
				if (focusActionControl((Composite) c, actionCode))
					return true;
			}
		}

		return false;
	}

	/**
	 * Checks all direct children for the group tag before descending, so a shallower match wins
	 * over a deeper one.
	 */
	private Composite findGroupControl(Composite parent, String groupName)
	{
		for (Control c : parent.getChildren())
		{
			PropertyGroup group = (PropertyGroup) c.getData(GROUP_DATA_KEY);
			if (group != null)
			{
				if (groupName.equals(group.getName()))
				{
					return (Composite) c;
				}
			}
		}

		for (Control c : parent.getChildren())
		{
			if (c instanceof Composite)
			{
				Composite result = findGroupControl((Composite) c, groupName);
				if (result != null)
					return result;
			}
		}

		return null;
	}

	/**
	 * Record of one created widget: its area, group, action and alignment info.
	 */
	private static class ActionControlObject
	{
		private PropertyArea mPropertyArea;
		private PropertyGroup mGroup;
		private Action mAction;
		private AlignInfo mAlignInfo;

		public ActionControlObject(PropertyArea propertyArea, PropertyGroup group, Action action, AlignInfo alignInfo)
		{
			mPropertyArea = propertyArea;
			mGroup = group;
			mAction = action;
			mAlignInfo = alignInfo;
		}

		public PropertyArea getPropertyArea()
		{
			return mPropertyArea;
		}

		public PropertyGroup getGroup()
		{
			return mGroup;
		}

		public Action getAction()
		{
			return mAction;
		}

		public AlignInfo getAlignInfo()
		{
			return mAlignInfo;
		}
	}

	/**
	 * Navigation index: groups per area in build order, each group's panel, and action records in
	 * creation order with a lookup by control.
	 */
	private class ActionControlMap
	{
		private List<ActionControlObject> mActionObjects = new ArrayList<ActionControlObject>();
		private Map<Control, ActionControlObject> mControlMap = new HashMap<Control, ActionControlObject>();
		private ListMap<PropertyArea, PropertyGroup> mGroupListMap = new ListMap<PropertyArea, PropertyGroup>();
		private Map<PropertyGroup, PropertyAreaFactory.GroupComposite> mGroupCompositeMap = new HashMap<PropertyGroup, PropertyAreaFactory.GroupComposite>();

		/**
		 * Called once per group panel from createGroup.
		 */
		public void add(PropertyArea area, PropertyGroup group, PropertyAreaFactory.GroupComposite groupComposite)
		{
			mGroupListMap.add(area, group);
			mGroupCompositeMap.put(group, groupComposite);
		}

		public void add(ActionControlObject item)
		{
			Control control = item.getAlignInfo().getAlignControl();
			mActionObjects.add(item);
			// Keyed by the control that getAlignControl returns at registration time.
			mControlMap.put(control, item);
		}

		/**
		 * Walks up from the control to the first ancestor tagged with a group, stopping at the
		 * folder, then returns the first recorded action of the group before or after it in that
		 * area's list; for groups G1, G2 and G3 and a control in G2, NEXT gives G3's first action,
		 * and from G3 NEXT gives null.
		 */
		public ActionControlObject findGroupFirstAction(Control control, Direction direction)
		{
			PropertyGroup group = null;
			PropertyArea propertyArea = null;
			for (Control c = control; c != null && c != mFolder; c = c.getParent())
			{
				group = (PropertyGroup) c.getData(GROUP_DATA_KEY);
				if (group != null)
				{
					propertyArea = (PropertyArea) c.getData(PROPERTY_AREA_DATA_KEY);
					break;
				}
			}

			if (group == null)
				return null;

			List<PropertyGroup> groups = mGroupListMap.get(propertyArea);

			final int gindex = groups.indexOf(group);
			if (gindex >= 0)
			{
				ActionControlObject result = null;
				int indexGroup = groups.indexOf(group);

				PropertyGroup findGroup = null;

				if (direction == Direction.PREVIOUS && indexGroup > 0)
				{
					findGroup = groups.get(indexGroup - 1);
				}
				else if (direction == Direction.NEXT && indexGroup >= 0 && indexGroup <= groups.size() - 2)
				{
					findGroup = groups.get(indexGroup + 1);
				}

				if (findGroup != null)
				{
					// The first record of the target group in creation order wins; null when that
					// group has no recorded widget.
					for (int i = 0, sizei = mActionObjects.size(); i < sizei; i++)
					{
						ActionControlObject controlObject2 = mActionObjects.get(i);
						PropertyGroup group2 = controlObject2.getGroup();
						if (group2 == findGroup)
						{
							result = controlObject2;
							break;
						}
					}
					return result;
				}
			}

			return null;
		}
	}

	/**
	 * If the target widget is hidden in a collapsed optional row, focus goes to the group's more
	 * link instead so the rows can be expanded.
	 */
	public void focusFirstControlOfSiblingGroup(Control currentControl, Direction direction)
	{
		ActionControlObject action = mActionControlMap.findGroupFirstAction(currentControl, direction);
		if (action != null)
		{
			PropertyGroup group = action.getGroup();
			Control control = action.getAlignInfo().getAlignControl();

			PropertyAreaFactory.GroupComposite groupComposite = mActionControlMap.mGroupCompositeMap.get(group);
			MoreLessLink moreLessLink = groupComposite.getMoreLessLink();
			if (!control.isVisible() && moreLessLink != null && !groupComposite.isShowingMore())
			{
				moreLessLink.getControl().setFocus();
			}
			else if (control instanceof Composite)
			{
				focusFirstControl((Composite) control);
			}
			else
			{
				control.setFocus();
			}
		}
	}

	/**
	 * Detaches the factory from every registered area, then disposes the folder, whose dispose
	 * listener frees the fonts; a second call finds the set empty and the folder null and does
	 * nothing.
	 */
	public void dispose()
	{
		if (mRegisteredPropertyAreas != null && mFactory != null)
		{
			for (PropertyArea propertyArea : mRegisteredPropertyAreas)
			{
				propertyArea.removePropertyChangeListener(mFactory);
			}
			mRegisteredPropertyAreas.clear();
		}
		if (mFolder != null && !mFolder.isDisposed())
		{
			mFolder.dispose();
			mFolder = null;
		}
	}

	public boolean isUpdatingPropertyPages()
	{
		return mUpdatingPropertyPages;
	}

	/**
	 * Implemented by GroupComposite to show or hide its optional rows when the link flips.
	 */
	private static interface MoreLessLinkListener
	{
		public void moreLessToggled(MoreLessLink source, boolean showingMore);
	}
}
