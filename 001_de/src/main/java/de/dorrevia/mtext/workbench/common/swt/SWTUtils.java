/*
 * Static helpers for SWT and JFace UI code: disposal and control-tree walks, RGB and hex colour
 * conversion, DateTime reads and writes, GridLayout and GridData setup, form sections, dialog
 * fonts, viewer selection and tree searches, and resources whose lifetime is tied to a widget. The
 * methods keep no instance state. The only shared state is the JFace font registry:
 * getBoldItalicDialogFont and getDialogFont read and fill the same cache entry. The tree searches
 * take an optional TreeObjectExtractor, which maps each viewer element to the value that is
 * compared.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.awt.Color;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;
import org.eclipse.ui.internal.WorkbenchMessages;

public class SWTUtils {
	/**
	 * Key of the lazily built bold-italic dialog font in the global JFace font registry, formed by
	 * appending ".bolditalic" to the dialog font key.
	 */
	private static final String DIALOG_FONT_BOLD_ITALIC = JFaceResources.DIALOG_FONT
			+ ".bolditalic";

	/**
	 * Maps a viewer element to the object the findTreeViewerItem(s) methods compare against; when
	 * none is given, the element itself is compared.
	 */
	public interface TreeObjectExtractor {
		public Object extractTreeObject(Object treeViewerEntry);
	}

	/**
	 * Returns numColumns only when the composite uses a GridLayout; any other layout, including
	 * none, gives -1.
	 */
	public static int getColumns(Composite composite) {
		Layout layout = composite.getLayout();
		if (layout instanceof GridLayout) {
			int result = ((GridLayout) layout).numColumns;
			return result;
		} else {
			return -1;
		}
	}

	/**
	 * The dispose work is wrapped in a runnable and handed to CommonPlugin.syncExec; the disposed
	 * check is repeated inside because the composite may be gone by the time the runnable
	 * executes.
	 */
	public static void disposeCompositeChildren(final Composite c) {
		if (c != null && !c.isDisposed()) {
			Runnable runnable = new Runnable() {
				public void run() {
					if (c.isDisposed()) {
						return;
					}

					// The children array is taken once before the loop, so disposing children
					// while iterating does not change what is visited.
					Control[] children = c.getChildren();
					for (Control child : children) {
						if (child != null && !child.isDisposed()) {
							child.dispose();
						}
					}
				}

			};
			CommonPlugin.syncExec(runnable);
		}
	}

	public static void dispose(Control control) {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

	public static void dispose(Resource resource) {
		if (resource != null && !resource.isDisposed()) {
			resource.dispose();
		}
	}

	/**
	 * The search starts at the control's parent, so the control itself is never returned; the
	 * result is null when no ancestor is a Section.
	 */
	public static Section getParentSection(Control control) {
		Composite parent = control.getParent();
		while (parent != null && !(parent instanceof Section)) {
			parent = parent.getParent();
		}
		return (Section) parent;
	}

	public static String rgbToHexString(RGB rgb) {
		// Packs the three channels into one int as red, green, blue bytes, e.g. (255,128,0) gives
		// 16744448; the % 256 keeps each non-negative channel inside one byte.
		int rgbInt = ((rgb.red % 256 << 8 | rgb.green % 256) << 8 | rgb.blue % 256);
		String hex = StringUtilities.intToHexString(rgbInt);
		// Pads the hex digits to six characters with '0' so every colour yields a string of fixed
		// width.
		String result = StringUtilities.fillToLength(hex, 6, '0');
		return result;
	}

	public static RGB hexStringToRGB(String hexRGB) {
		// Null or more than six characters returns null; non-hex characters make parseInt throw
		// NumberFormatException.
		if (hexRGB == null || hexRGB.length() > 6) {
			return null;
		}

		hexRGB = StringUtilities.fillToLength(hexRGB, 6, '0');
		int i = Integer.parseInt(hexRGB, 16);
		// The masks pick out the low, middle and high byte and the shifts move them down, so
		// "FF8000" yields red 255, green 128, blue 0.
		int blue = i & 255;
		int green = (i & 65280) >> 8;
		int red = (i & 16711680) >> 16;
		RGB rgb = new RGB(red, green, blue);
		return rgb;
	}

	/**
	 * Each channel is mirrored inside 0..255, e.g. (10,200,255) becomes (245,55,0).
	 */
	public static RGB negativeRGB(RGB rgb) {
		int red = rgb.red;
		int green = rgb.green;
		int blue = rgb.blue;
		red = 255 - red;
		green = 255 - green;
		blue = 255 - blue;
		RGB result = new RGB(red, green, blue);
		return result;
	}

	public static RGB resolveRGBFromAWTColor(Color awtColor) {
		int red = awtColor.getRed();
		int green = awtColor.getGreen();
		int blue = awtColor.getBlue();
		RGB result = new RGB(red, green, blue);
		return result;
	}

	public static Color convertRGBToAwtColor(RGB rgb) {
		Color awtColor = new Color(rgb.red, rgb.green, rgb.blue);
		return awtColor;
	}

	/**
	 * Asks the combo whether its drop-down list is open; showPopup opens or closes it.
	 */
	public static boolean isPopupShowing(Combo combo) {
		boolean result = false;
		if (!combo.isDisposed()) {
			result = combo.getListVisible();
		}
		return result;
	}

	public static void showPopup(Combo combo, boolean show) {
		if (!combo.isDisposed()) {
			combo.setListVisible(show);
		}
	}

	/**
	 * The DateTime month is zero-based, hence the +1; the text has no zero padding, so the 5th of
	 * March 2024 gives "5.3.2024".
	 */
	public static String getDate(DateTime dateTime) {
		if (dateTime == null) {
			return null;
		}

		int day = dateTime.getDay();
		int month = dateTime.getMonth() + 1;
		int year = dateTime.getYear();
		return day + "." + month + "." + year;
	}

	/**
	 * Builds a Calendar from the widget's day, month and year and formats it with the given
	 * SimpleDateFormat pattern; the time-of-day fields stay as Calendar.getInstance set them, so
	 * patterns that include time show the current time.
	 */
	public static String getDate(DateTime dateTime, String dateFormat) {
		if (dateTime == null) {
			return null;
		}
		int day = dateTime.getDay();
		int month = dateTime.getMonth() + 1;
		int year = dateTime.getYear();
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		long timeInMillis = cal.getTimeInMillis();
		Date date = new Date(timeInMillis);
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		String formatted = format.format(date);
		return formatted;
	}

	/**
	 * Parses dateValue with the pattern (ParseException when it does not match) and writes its
	 * calendar day back into the widget; the +1 and -1 on the month cancel out, since both
	 * Calendar and DateTime count months from zero.
	 */
	public static void setDate(String dateValue, DateTime dateTime,
			String dateFormat) throws ParseException {
		if (dateTime == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		Date parsedDate = format.parse(dateValue);
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsedDate);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		dateTime.setDate(year, month - 1, day);
	}

	/**
	 * Copies every public layout field into a new GridData, because one GridData instance must not
	 * be shared between two controls.
	 */
	public static GridData cloneGridData(GridData gridData) {
		GridData result = new GridData();
		result.exclude = gridData.exclude;
		result.grabExcessHorizontalSpace = gridData.grabExcessHorizontalSpace;
		result.grabExcessVerticalSpace = gridData.grabExcessVerticalSpace;
		result.heightHint = gridData.heightHint;
		result.horizontalAlignment = gridData.horizontalAlignment;
		result.horizontalIndent = gridData.horizontalIndent;
		result.horizontalSpan = gridData.horizontalSpan;
		result.minimumHeight = gridData.minimumHeight;
		result.minimumWidth = gridData.minimumWidth;
		result.verticalAlignment = gridData.verticalAlignment;
		result.verticalIndent = gridData.verticalIndent;
		result.verticalSpan = gridData.verticalSpan;
		result.widthHint = gridData.widthHint;
		return result;
	}

	public static Composite createSection(Composite parent,
			FormToolkit formToolkit, String sectionTitle, int sectionStyle,
			GridData sectionLayoutData) {
		return createSection(parent, formToolkit, sectionTitle, sectionStyle,
				SWT.NONE, sectionLayoutData);
	}

	/**
	 * Returns the section's client composite, not the Section; children belong in the returned
	 * composite, which gets a default one-column GridLayout, and the section itself is its parent.
	 */
	public static Composite createSection(Composite parent,
			FormToolkit formToolkit, String sectionTitle, int sectionStyle,
			int compositeStyle, GridData sectionLayoutData) {
		GridLayout gridLayout = new GridLayout();
		Section section = formToolkit.createSection(parent, sectionStyle);
		section.setLayoutData(sectionLayoutData);
		section.setText(sectionTitle);
		Composite result = formToolkit.createComposite(section, compositeStyle);
		section.setClient(result);
		result.setLayout(gridLayout);
		return result;
	}

	/**
	 * A plain SWT Combo is created and then adapted so it takes the toolkit's colours and
	 * listeners.
	 */
	public static Combo createCombo(Composite parent, FormToolkit formToolkit,
			int style) {
		Combo combo = new Combo(parent, style);
		formToolkit.adapt(combo);
		return combo;
	}

	public static void resetMarginsGridLayout(GridLayout gridLayout) {
		setMarginsGridLayout(gridLayout, 0);
	}

	/**
	 * Sets both the per-side margins and the symmetric marginWidth and marginHeight, so the space
	 * on each side is twice the given value; resetMarginsGridLayout passes 0 to remove all
	 * margins.
	 */
	public static void setMarginsGridLayout(GridLayout gridLayout, int margin) {
		setHorizontalMarginsGridLayout(gridLayout, margin);
		setVerticalMarginsGridLayout(gridLayout, margin);
	}

	public static void setVerticalMarginsGridLayout(GridLayout gridLayout,
			int margin) {
		gridLayout.marginTop = margin;
		gridLayout.marginBottom = margin;
		gridLayout.marginHeight = margin;
	}

	public static void setHorizontalMarginsGridLayout(GridLayout gridLayout,
			int margin) {
		gridLayout.marginLeft = margin;
		gridLayout.marginRight = margin;
		gridLayout.marginWidth = margin;
	}

	public static Font getBoldDialogFont() {
		return JFaceResources.getFontRegistry()
				.getBold(JFaceResources.DIALOG_FONT);
	}

	/**
	 * Returns the regular dialog font unchanged from the registry.
	 */
	public static Font getGrayedDialogFont() {
		return JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);
	}

	/**
	 * On the first call the bold-italic variant is derived from the dialog font data and stored in
	 * the registry; later calls, including those from getDialogFont, reuse the stored entry.
	 */
	public static Font getBoldItalicDialogFont() {
		Font result;
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		if (fontRegistry.hasValueFor(DIALOG_FONT_BOLD_ITALIC)) {
			result = fontRegistry.get(DIALOG_FONT_BOLD_ITALIC);
		} else {
			Font baseFont = JFaceResources.getFontRegistry().get(
					JFaceResources.DIALOG_FONT);
			FontData[] fontData = getModifiedFontData(baseFont.getFontData(),
					SWT.BOLD | SWT.ITALIC);
			fontRegistry.put(DIALOG_FONT_BOLD_ITALIC, fontData);
			result = fontRegistry.get(DIALOG_FONT_BOLD_ITALIC);
		}
		return result;
	}

	public static Font getItalicDialogFont() {
		Font result = JFaceResources.getFontRegistry().getItalic(
				JFaceResources.DIALOG_FONT);
		return result;
	}

	/**
	 * Assumes the viewer's selection is an IStructuredSelection; getFirstElement gives null for an
	 * empty selection, so only the first of several selected nodes is returned.
	 */
	public static Object getSelectionNode(TreeViewer viewer) {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		if (selection == null) {
			return null;
		}
		Object selectedNode = selection.getFirstElement();
		return selectedNode;
	}

	/**
	 * Passes reveal = true so the node is scrolled into view; a null node clears the selection.
	 */
	public static void setSelectionNode(Object node, Viewer viewer) {
		if (node != null) {
			viewer.setSelection(new StructuredSelection(node), true);
		} else {
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Reads the current selection and sets it back on the same viewer, without reveal.
	 */
	public static void reselectViewerNode(Viewer viewer) {
		ISelection selection = viewer.getSelection();
		viewer.setSelection(selection);
	}

	/**
	 * A null or empty list clears the selection; otherwise all listed nodes are selected and
	 * revealed.
	 */
	public static void setSelectionNode(List nodes, Viewer viewer) {
		if (nodes == null || nodes.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
		} else {
			viewer.setSelection(new StructuredSelection(nodes), true);
		}
	}

	/**
	 * Unlike the TreeViewer variant, this checks the selection type and returns null for
	 * non-structured selections.
	 */
	public static Object getSelectionNode(TableViewer viewer) {
		Object selectedNode;
		ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			selectedNode = ((IStructuredSelection) selection).getFirstElement();
		} else {
			return null;
		}
		return selectedNode;
	}

	public static GridData createGridDataFillBoth() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	public static GridData createGridDataFillHorizontal() {
		return new GridData(SWT.FILL, SWT.BEGINNING, true, false);
	}

	/**
	 * ORs the requested style into each existing style, so styles already present are kept: a font
	 * that is already ITALIC, with BOLD requested, becomes BOLD | ITALIC; one FontData is built
	 * per entry of the base array.
	 */
	public static FontData[] getModifiedFontData(FontData[] baseData, int style) {
		FontData[] styleData = new FontData[baseData.length];
		for (int i = 0; i < styleData.length; i++) {
			FontData base = baseData[i];
			int newStyle = base.getStyle() | style;
			styleData[i] = new FontData(base.getName(), base.getHeight(),
					newStyle);
		}
		return styleData;
	}

	/**
	 * Finds the node among its parent's children in the content provider and moves by shift
	 * positions; with children [a, b, c], node b and shift 1 gives c, while shift 2 gives index 3
	 * and so returns null.
	 */
	public static Object getTreeViewerSibling(TreeViewer treeViewer,
			Object node, int shift) {
		ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer
				.getContentProvider();
		Object parent = contentProvider.getParent(node);
		Object[] children = contentProvider.getChildren(parent);
		List<Object> childrenList = Arrays.asList(children);
		int indexOf = childrenList.indexOf(node);
		int newIndex = indexOf + shift;
		if (newIndex >= 0 && newIndex < childrenList.size()) {
			Object result = childrenList.get(newIndex);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Matches the exact runtime class (equals), so subclasses of foundControlClass are not found;
	 * results are in depth-first order.
	 */
	public static Control[] findControls(Composite composite,
			Class foundControlClass) {
		List<Control> result = new ArrayList<Control>();
		findControls(composite, foundControlClass, result);
		Control[] controls = result.toArray(new Control[result.size()]);
		return controls;
	}

	private static void findControls(Composite composite,
			Class foundControlClass, List<Control> resultControlList) {
		Control[] children = composite.getChildren();
		int childCount = children.length;
		for (int i = 0; i < childCount; i++) {
			Control control = children[i];
			Class<? extends Control> controlClass = control.getClass();
			// A matching composite is still descended into, so matching controls inside it are
			// found as well.
			if (controlClass.equals(foundControlClass)) {
				resultControlList.add(control);
			}
			if (Composite.class.isAssignableFrom(controlClass)) {
				findControls((Composite) control, foundControlClass,
						resultControlList);
			}
		}
	}

	/**
	 * The minimum is taken once, from the font the table has at this moment, and the listener only
	 * ever raises row heights; a 15 px font gives rows of at least 19 px.
	 */
	public static void adjustMinimumTableRowHeight(Table table) {
		if (table == null) {
			return;
		}
		final FontMetrics fm = FigureUtilities.getFontMetrics(table.getFont());
		final int minHeight = fm.getHeight() + 4;
		table.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.height < minHeight) {
					event.height = minHeight;
				}
			}

		});
	}

	/**
	 * Returns the cursor the shell had before, so the caller can restore it with setShellCursor;
	 * the wait cursor is a display-owned system cursor.
	 */
	public static Cursor setShellWaitCursor(Control control) {
		Shell shell = control.getShell();
		Display display = shell.getDisplay();
		return setShellCursor(control, display.getSystemCursor(SWT.CURSOR_WAIT));
	}

	public static Cursor setShellCursor(Control control, Cursor cursor) {
		Shell shell = control.getShell();
		Cursor original = shell.getCursor();
		shell.setCursor(cursor);
		return original;
	}

	/**
	 * Rebuilds the text as it will look after the pending edit: the part before start, the
	 * inserted text, then the part after end. "abcd" with start 1, end 3 and text "X" gives "aXd";
	 * sources other than Text throw UnsupportedOperationException.
	 */
	public static String verifyText(VerifyEvent e) {
		Object source = e.getSource();
		if (source instanceof Text) {
			Text text = (Text) source;
			String string = text.getText();
			String newText = string.substring(0, e.start) + e.text
					+ string.substring(e.end);
			return newText;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * True only for a non-null widget that is not yet disposed.
	 */
	public static boolean isNoDisposed(Widget widget) {
		if (widget != null && !widget.isDisposed()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lays out a two-column composite: a read-only text and a flat toolbar holding one clear
	 * action. The text is not editable, so only programmatic setText calls change it; the returned
	 * Text is the one callers fill.
	 */
	public static Text createTextWithClearButton(Composite parent,
			FormToolkit formToolkit, final int TEXT_STYLE,
			final Runnable onCleanRunnable) {
		Composite sourceRootPathComposite = formToolkit
				.createComposite(parent);
		sourceRootPathComposite.setLayout(new GridLayout(2, false));
		GridData gridSourceRootPathComposite = new GridData(SWT.FILL,
				GridData.CENTER, true, false);
		sourceRootPathComposite.setLayoutData(gridSourceRootPathComposite);

		final Text textSourceRootPath = formToolkit.createText(
				sourceRootPathComposite, "", TEXT_STYLE);
		textSourceRootPath.setEditable(false);
		GridData gridSourceRootPath = new GridData(SWT.FILL, GridData.CENTER, true,
				false);
		textSourceRootPath.setLayoutData(gridSourceRootPath);

		final ToolBarManager filterToolBar = new ToolBarManager(
				SWT.HORIZONTAL | SWT.FLAT);
		filterToolBar.createControl(sourceRootPathComposite);
		IAction clearTextAction = new Action("", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// Clearing the text fires the modify listener below, which hides the button; the
				// callback runs afterwards, so it sees the text already empty.
				if (!textSourceRootPath.isDisposed()) {
					textSourceRootPath.setText("");
					onCleanRunnable.run();
				}
			}

		};
		clearTextAction.setEnabled(true);
		clearTextAction
				.setToolTipText(WorkbenchMessages.FilteredTree_ClearToolTip);
		clearTextAction.setImageDescriptor(CommonPlugin
				.getImageDescriptor("icons/delete_12x12.gif"));
		filterToolBar.add(clearTextAction);
		// The toolbar starts hidden, because the text is created empty.
		if (!(filterToolBar.getControl() == null || filterToolBar.getControl()
				.isDisposed())) {
			filterToolBar.update(false);
			filterToolBar.getControl().setVisible(false);
		}

		// the clear button is only shown while the text is not empty
		textSourceRootPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = textSourceRootPath.getText();
				boolean visible = !text.isEmpty();
				filterToolBar.getControl().setVisible(visible);
			}

		});
		return textSourceRootPath;
	}

	/**
	 * Chooses among the four registry fonts by the two flags; the bold-italic case shares the
	 * cached registry entry with getBoldItalicDialogFont, so whichever runs first creates it.
	 */
	public static Font getDialogFont(boolean bold, boolean italic) {
		Font font = JFaceResources.getFontRegistry().get(
				JFaceResources.DIALOG_FONT);
		if (bold) {
			if (italic) {
				FontRegistry fontRegistry = JFaceResources.getFontRegistry();
				if (fontRegistry.hasValueFor(DIALOG_FONT_BOLD_ITALIC)) {
					font = fontRegistry.get(DIALOG_FONT_BOLD_ITALIC);
				} else {
					Font baseFont = JFaceResources.getFontRegistry().get(
							JFaceResources.DIALOG_FONT);
					FontData[] fontData = getModifiedFontData(
							baseFont.getFontData(), SWT.BOLD | SWT.ITALIC);
					fontRegistry.put(DIALOG_FONT_BOLD_ITALIC, fontData);
					font = fontRegistry.get(DIALOG_FONT_BOLD_ITALIC);
				}
			} else {
				font = JFaceResources.getFontRegistry().getBold(
						JFaceResources.DIALOG_FONT);
			}
		} else if (italic) {
			font = JFaceResources.getFontRegistry().getItalic(
					JFaceResources.DIALOG_FONT);
		} else {
			font = JFaceResources.getFontRegistry().get(
					JFaceResources.DIALOG_FONT);
		}
		return font;
	}

	/**
	 * Three walks up the parent chain: turn redraw off, lay out, then turn redraw back on. The
	 * first and third walks stop at the same first SharedScrolledComposite or Shell, because
	 * setRedraw calls nest and each false needs a matching true.
	 */
	public static void reflow(Composite composite) {
		Composite c = composite;
		while (c != null) {
			c.setRedraw(false);
			c = c.getParent();
			if (c instanceof SharedScrolledComposite || c instanceof Shell) {
				break;
			}
		}

		c = composite;
		// Each level is laid out with changed = true. At the first SharedScrolledComposite, reflow
		// recomputes its scrollable area and the walk stops; without one, the walk goes up through
		// the Shell until the parent is null.
		while (c != null) {
			c.layout(true);
			c = c.getParent();
			if (c instanceof SharedScrolledComposite) {
				((SharedScrolledComposite) c).reflow(true);
				break;
			}
		}

		c = composite;
		while (c != null) {
			c.setRedraw(true);
			c = c.getParent();
			if (c instanceof SharedScrolledComposite || c instanceof Shell) {
				break;
			}
		}
	}

	/**
	 * Starts from the content provider's root elements for the viewer's current input and returns
	 * the first match, as the viewer element rather than the extracted object.
	 */
	public static Object findTreeViewerItem(TreeViewer viewer, Object object,
			TreeObjectExtractor extractor) {
		ITreeContentProvider contentProvider = (ITreeContentProvider) viewer
				.getContentProvider();
		Object[] elements = contentProvider.getElements(viewer.getInput());
		return findTreeViewerItem(elements, object, extractor, contentProvider);
	}

	/**
	 * Depth-first pre-order: an element is checked before its children, and the first hit ends the
	 * whole search. object must be non-null because equals is called on it, and null entries are
	 * skipped.
	 */
	public static Object findTreeViewerItem(Object[] items, Object object,
			TreeObjectExtractor extractor,
			ITreeContentProvider contentProvider) {
		for (Object itemData : items) {
			if (itemData != null) {
				Object itemObject;
				if (extractor != null) {
					itemObject = extractor.extractTreeObject(itemData);
				} else {
					itemObject = itemData;
				}
				if (object.equals(itemObject)) {
					return itemData;
				} else {
					Object[] children = contentProvider.getChildren(itemData);
					if (children.length > 0) {
						Object result = findTreeViewerItem(children, object,
								extractor, contentProvider);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	public static List findTreeViewerItems(TreeViewer viewer, Object object,
			TreeObjectExtractor extractor) {
		ITreeContentProvider contentProvider = (ITreeContentProvider) viewer
				.getContentProvider();
		Object[] elements = contentProvider.getElements(viewer.getInput());
		return findTreeViewerItems(elements, object, extractor,
				contentProvider);
	}

	/**
	 * Breadth-first through a queue, returning every match level by level; the children of a
	 * matching element are still searched.
	 */
	public static List findTreeViewerItems(Object[] items, Object object,
			TreeObjectExtractor extractor,
			ITreeContentProvider contentProvider) {
		List result = new ArrayList();
		LinkedList queue = new LinkedList();
		queue.addAll(Arrays.asList(items));
		while (!queue.isEmpty()) {
			Object itemData = queue.removeFirst();
			if (itemData != null) {
				Object itemObject;
				if (extractor != null) {
					itemObject = extractor.extractTreeObject(itemData);
				} else {
					itemObject = itemData;
				}
				if (object.equals(itemObject)) {
					result.add(itemData);
				}
				Object[] children = contentProvider.getChildren(itemData);
				if (children.length > 0) {
					queue.addAll(Arrays.asList(children));
				}
			}
		}
		return result;
	}

	/**
	 * Searches the TreeItem widgets that exist rather than the content provider; an item whose
	 * data is null is skipped together with all items below it.
	 */
	public static Object findTreeViewerItem(TreeItem[] items, Object object,
			TreeObjectExtractor extractor) {
		for (TreeItem treeItem : items) {
			Object itemData = treeItem.getData();
			if (itemData != null) {
				Object itemObject;
				if (extractor != null) {
					itemObject = extractor.extractTreeObject(itemData);
				} else {
					itemObject = itemData;
				}
				if (object.equals(itemObject)) {
					return itemData;
				} else {
					if (treeItem.getItemCount() > 0) {
						TreeItem[] children = treeItem.getItems();
						Object result = findTreeViewerItem(children, object,
								extractor);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Measures the text with a temporary GC that is disposed in finally, even when textExtent
	 * throws; the result uses the font the new GC starts with.
	 */
	public static Point calcTextSize(Drawable drawable, String text) {
		GC gc = new GC(drawable);
		try {
			Point size = gc.textExtent(text);
			return size;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * The font is disposed when the widget is disposed; the isDisposed check allows it to be
	 * disposed earlier without a second dispose. The colour and image helpers below follow the
	 * same pattern.
	 */
	public static Font createFontForControl(Widget control, FontData data) {
		final Font font = new Font(control.getDisplay(), data);
		control.addDisposeListener(e -> {
			if (!font.isDisposed()) {
				font.dispose();
			}
		});
		return font;
	}

	public static org.eclipse.swt.graphics.Color createColorForControl(
			Widget control, RGB rgb) {
		final org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color(
				control.getDisplay(), rgb);
		control.addDisposeListener(e -> {
			if (!color.isDisposed()) {
				color.dispose();
			}
		});
		return color;
	}

	public static Image createImageForControl(Widget control, InputStream stream) {
		final Image image = new Image(control.getDisplay(), stream);
		control.addDisposeListener(e -> {
			if (!image.isDisposed()) {
				image.dispose();
			}
		});
		return image;
	}

	public static Image createImageForControl(Widget control, ImageData data) {
		final Image image = new Image(control.getDisplay(), data);
		control.addDisposeListener(e -> {
			if (!image.isDisposed()) {
				image.dispose();
			}
		});
		return image;
	}

	/**
	 * The image is created by the descriptor, but its lifetime is then tied to the given widget
	 * like the other helpers.
	 */
	public static Image createImageForControl(Widget control,
			ImageDescriptor descriptor) {
		final Image image = descriptor.createImage();
		control.addDisposeListener(e -> {
			if (!image.isDisposed()) {
				image.dispose();
			}
		});
		return image;
	}

	public static RGB getRGB(de.dorrevia.mtext.editor.device.Color mtextColor) {
		return new RGB(mtextColor.r(), mtextColor.g(), mtextColor.b());
	}

	/**
	 * A control counts as a child of itself; otherwise its ancestors are walked up to the root,
	 * and a null parent always gives false.
	 */
	public static boolean isChildOf(Control control, Composite parent) {
		if (parent == null) {
			return false;
		}
		if (control == parent) {
			return true;
		}
		Composite controlParent = control.getParent();
		while (controlParent != null) {
			if (controlParent == parent) {
				return true;
			}
			controlParent = controlParent.getParent();
		}
		return false;
	}

	/**
	 * Sums the x of the control and of each ancestor below parentComposite, e.g. x 5 inside a
	 * composite at x 10 gives 15; reaching the root without meeting parentComposite returns -1.
	 */
	public static int calcLeftDiference(Composite parentComposite,
			Control control) {
		int result = 0;
		Control c = control;
		while (c != parentComposite) {
			if (c == null) {
				return -1;
			}
			Rectangle bounds = c.getBounds();
			result += bounds.x;
			c = c.getParent();
		}
		return result;
	}

	/**
	 * Setting exclude makes GridLayout reserve no space for a hidden control; the change takes
	 * effect on the parent's next layout.
	 */
	public static void setVisibleControl(Control control, boolean visible) {
		Object layoutData = control.getLayoutData();
		if (layoutData instanceof GridData) {
			GridData gridData = (GridData) layoutData;
			gridData.exclude = !visible;
		}
		control.setVisible(visible);
	}

	/**
	 * Both the right and the bottom edge count as inside, so for area (0, 0, 10, 10) the point
	 * (10, 10) returns true.
	 */
	public static boolean isPointInside(Point point, Rectangle area) {
		if (point.x >= area.x && point.x <= area.x + area.width
				&& point.y >= area.y && point.y <= area.y + area.height) {
			return true;
		} else {
			return false;
		}
	}
	
	public static List<Control> setEnabledRecursive(Composite composite, boolean enabled) {
		return setEnabledRecursive(composite, enabled, null);
	}

	/**
	 * Returns only the controls whose state actually changed, so calling setEnabled(!enabled) on
	 * that list restores the earlier state. Disabling a panel with an enabled text and an already
	 * disabled button lists only the text.
	 */
	public static List<Control> setEnabledRecursive(Composite composite, boolean enabled, Control[] excludeControls) {
		List<Control> modifiedControls = new ArrayList<Control>();
		Set<Control> excludeControlSet = new HashSet<Control>();
		if (excludeControls != null) {
			excludeControlSet.addAll(Arrays.asList(excludeControls));
		}
		setEnabledRecursive(composite, enabled, excludeControlSet, modifiedControls);
		// For each excluded control, walks its ancestors up to composite or a Shell and flips back
		// any ancestor found in the modified list.
		for (Control control : excludeControlSet) {
			Composite parent = control.getParent();
			while (parent != null && !(parent instanceof Shell)) {
				if (modifiedControls.contains(parent)) {
					parent.setEnabled(!enabled);
				}
				if (parent == composite) {
					break;
				}
				parent = parent.getParent();
			}
		}
		return modifiedControls;
	}

	private static void setEnabledRecursive(Composite composite, boolean enabled,
			Set<Control> excludeControls, List<Control> modifiedControls) {
		Control[] children = composite.getChildren();
		for (Control control : children) {
			// An excluded control is skipped entirely; if it is a composite, its descendants stay
			// untouched as well.
			if (excludeControls != null && excludeControls.contains(control)) {
				continue;
			}
			// Composites are recursed into, not toggled themselves; only leaves and childless
			// composites have their enabled state changed.
			if (control instanceof Composite) {
				setEnabledRecursive((Composite) control, enabled,
						excludeControls, modifiedControls);
			} else {
				if (control.isEnabled() != enabled) {
					control.setEnabled(enabled);
					modifiedControls.add(control);
				}
			}
		}
		if (composite.isEnabled() != enabled
				&& composite.getChildren().length == 0) {
			composite.setEnabled(enabled);
			modifiedControls.add(composite);
		}
	}

	/**
	 * The dialog's shell must already exist. The shell is packed to its preferred size and centred
	 * on the monitor that holds it: a monitor at x 1920 with width 1920 and a shell 800 wide gives
	 * x 1920 + 560 = 2480.
	 */
	public static void initializeBoundsCenterDialog(Dialog dialog) {
		Shell shell = dialog.getShell();
		shell.pack();
		shell.layout(true, true);
		Monitor monitor = shell.getMonitor();
		Rectangle bounds = monitor.getBounds();
		Point size = shell.getSize();
		int x = bounds.x + (bounds.width - size.x) / 2;
		int y = bounds.y + (bounds.height - size.y) / 2;
		shell.setLocation(x, y);
	}
}
