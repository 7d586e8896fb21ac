/*
 * A PreviewWindow with no screen parts. The constructor wires a Swing dialog factory from the UI's
 * widget factory and help system and loads the localizator for the preview resources. Every other
 * override either does nothing or returns a fixed empty answer such as null, false or an empty
 * string. Callers therefore get no window, device, cursor, scrollbar, location or dialog setup
 * from it. getLocalizator is the only method returning state held by the instance.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.ui.dialog.SwingDialogFactory;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.GraphicsConfiguration;
import java.util.List;

public class NoGraphicsPreviewWindow extends PreviewWindow {
	private final SwingLocalizator mLocalizator;

	public NoGraphicsPreviewWindow(UI ui, DocumentUserInformationProvider userInformation, MTextClient client) {
		super(new SwingDialogFactory(ui.getWidgetFactory(), ui.getHelpSystem()), ui, userInformation, client);
		// The localizator is looked up by the PreviewComponentResource class name, once per
		// instance.
		mLocalizator = SwingLocalizator.getLocalizator(PreviewComponentResource.class.getName());	
	}

	@Override
	public String getWindowName() {
		return "";
	}

	@Override
	 public void setFocus() {
	}

	/**
	 * A null screen configuration is returned because this window has no screen.
	 */
	@Override
	protected GraphicsConfiguration getActiveScreen() {
		return null;
	}

	/**
	 * Closing is a no-op whether or not a dialog is requested, and no OperationFailedException is
	 * thrown.
	 */
	@Override
	public void close(boolean showDialog) throws OperationFailedException {
	}

	@Override
	public CursorShape getCursor() {
		return null;
	}

	@Override
	public void setCursor(CursorShape value) {
	}

	/**
	 * Location and size both come back null rather than as a zero point.
	 */
	@Override
	public Point getLocation() {
		return null;
	}

	@Override
	public Point getSize() {
		return null;
	}

	@Override
	public IWindow getWindow() {
		return null;
	}

	@Override
	 void setGotoPageModel(int currentPage, int maximum) {
	}

	/**
	 * No export dialog is shown; null is returned in place of file information.
	 */
	@Override
	ExportFileInformation showExportFileDialog() {
		return null;
	}

	@Override
	 void performFocusMenu() {
	}

	/**
	 * Ruler settings are not stored: the setters drop the value and the getters answer false.
	 */
	@Override
	 void setRulerUnitInch(boolean value) {
	}

	@Override
	 boolean isRulerUnitInch() {
		return false;
	}
	@Override
	 void setRulersVisible(boolean value) {
	}

	@Override
	 boolean isRulersVisible() {
		return false;
	}

	@Override
	 void appendAdditionalCuaInfo(List list) {
	}

	@Override
	 void updateOptions() {
	}
	
	@Override
	 void updateColorOptions() {
	}
	
	/**
	 * Both the display device and the printer device are null, whichever alternative flag is
	 * passed.
	 */
	@Override
	 Device getDevice(boolean alternative) {
		return null;
	}
	@Override
	 PrinterDevice getPrinterDevice() {
		return null;
	}

	@Override
	 void enableAction(PreviewAction action, Object parameter,
			boolean enable) {
	}

	@Override
	 void selectAction(PreviewAction action, Object parameter,
			boolean select) {
	}

	@Override
	 AbstractScrollBar getHScrollbar(boolean alternative) {
		return null;
	}

	@Override
	 AbstractScrollBar getVScrollbar(boolean alternative) {
		return null;
	}

	@Override
	 void updateCaptions(IPreviewDocument documentAtPage, int currentPage,
			int maxPage) {
	}

	@Override
	 void updateRulerSizes(boolean alternative, int[] widths,
			int horizontalGap, int[] heights, int verticalGap) {
	}

	/**
	 * Printing does nothing, and the preview, view, parameters and progress are left untouched.
	 */
	@Override
	 void print(DocumentName documentName, IPreview preview,
			IPreviewView previewView, PrintCommandParameters parameters,
			boolean showDialog, PrinterDevice printDevice,
			IProgress progress) throws OperationFailedException {
	}

	@Override
	 void applyDetachableToolbarsOption(boolean value) {
	}

	@Override
	public void requestFocus() {
	}

	@Override
	Localizator getLocalizator() {
		return mLocalizator;
	}

	/**
	 * Action values come back null, and action and UI element visibility below is always reported
	 * as false.
	 */
	@Override
	EditorActionProperties getActionValues(AbstractUIAction action,
			Object parameter, ActionDependentComponents component) {
		return null;
	}

	@Override
	void resetCua() {
	}

	@Override
	void setCuaProperty(String label, String property, Object value) {
	}

	@Override
	void showAction(boolean cua, AbstractUIAction action, Object parameter,
			ActionDependentComponents changeComponents, boolean show) {
	}

	@Override
	 void showUIElement(String cuaLabel, boolean show) {
	}

	@Override
	 boolean isUIElementVisible(String cuaLabel) {
		return false;
	}

	@Override
	 void setUIElementProperty(String cuaLabel, String property,
			Object value) {
	}

	@Override
	 String getUIElementLabel(String cuaLabel) {
		return null;
	}

	@Override
	 boolean isActionVisible(AbstractUIAction action, Object parameter,
			ActionDependentComponents component) {
		return false;
	}

	@Override
	void setActionProperty(boolean cua, AbstractUIAction action,
			Object parameter, ActionDependentComponents changeComponents,
			String property, Object value) {
	}

	/**
	 * Actions passed here are not run.
	 */
	@Override
	void safePerformAction(AbstractUIAction action, Object parameter) {
	}

	/**
	 * No dialog setup factory is made, so null is returned.
	 */
	@Override
	ModelDialogSetupFactory createDialogSetupFactory() {
		return null;
	}

	@Override
	void setOptionValue(String option, OptionStorage storage,
			Object value) {
	}

	@Override
	void modelDialogOpened(IDialog dialogWindow) {
	}

	@Override
	void modelDialogClosed(IDialog dialogWindow) {
	}

	@Override
	void performShowPopupMenu() {
	}
}
