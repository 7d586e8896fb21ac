/*
 * Inserts a chart into the content designer as an inline image. run starts at the element under
 * the caret and climbs to the nearest ContentElement, then opens ChartWizard for it. On OK it
 * builds a chart from the wizard's name, chart type and data series. The chart is wrapped as
 * foreign-namespace data inside an image of the charts type. The image is inserted at the caret,
 * or under the parent given at construction if there is one, and insert failures are shown in an
 * error dialog.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.Arrays;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class InsertChartAction extends AbstractContentDesignerAction {

	/**
	 * May be null, in which case the image is inserted at the caret through the controller.
	 */
	private final Element mParent;

	public InsertChartAction(Shell shell, ContentDesigner designer, Element parent, ContentDesignerController controller) {
		super(shell, designer);
		setText(Messages.getString("InsertChartAction.Title")); //$NON-NLS-1$
		setController(controller);
		mParent = parent;
	}

	public void run() {
		final ContentDesignerController controller = getController();
		// Walks up parents until a ContentElement is found. If none exists, the action silently
		// does nothing.
		Element parent = controller.getCaretPosition().resolve(controller.getCurrentInstance());
		while ((parent != null) && !(parent instanceof ContentElement)) {
			parent = parent.getParent();
		}
		if (parent == null) {
			return;
		}
		final ChartWizard wizard = new ChartWizard(getContentDesigner().getCurrentProject(), (ContentElement)parent);
		// Fixes the wizard size at 400 by 320 dialog units, converted to pixels from the dialog
		// font.
		WizardDialog dialog = new WizardDialog(getShell(), wizard) {
			protected Point getInitialSize() {
				initializeDialogUnits(getContents());
				return new Point(convertHorizontalDLUsToPixels(400), convertVerticalDLUsToPixels(320));
			}
		};
		if (dialog.open() == Window.OK) {
			// Building and inserting run synchronously on the UI thread while a busy cursor is
			// shown.
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					// build the chart image
					Image.Builder imageBuilder = Image.builder(null);
					imageBuilder.setType("urn:dorrevia:mtext:tonic:charts");
					
					// The chart builder receives the image instance that is still being built,
					// before the chart is stored as that image's inline data.
					Chart.Builder chartBuilder = Chart.builder(imageBuilder.getBuiltInstance());
					chartBuilder.setName(wizard.getChartName());
					
					ChartDataDialogValue dataConfig = wizard.getDataResult();
					chartBuilder.setChartType(dataConfig.getChartType());
					final DataSeries[] data = dataConfig.getData();
					// Arrays.asList gives a fixed-size list backed by the wizard's array.
					chartBuilder.setDataSeries(Arrays.asList(data));
					
					ForeignNamespaceObject fno = new ForeignNamespaceObject(chartBuilder.build());
					imageBuilder.setInlineImageData(fno);
					
					// finally insert the image
					try {
						if (mParent == null) {
							controller.insert(imageBuilder.build(), true);
						} else {
							controller.insertElement((Element)imageBuilder.build(), mParent);
						}
					} catch (OperationFailedException e) {
						// The failure is not rethrown. Only its localized message is shown, so the
						// document stays without the chart.
						CommonPlugin.errorMessage(getClass(), Messages.getString("InsertChartAction.ErrorDialogTitle"), e.getLocalizedMessage()); //$NON-NLS-1$
					}
				}
			});
		}
	}

}
