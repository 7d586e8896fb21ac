/*
 * Wizard page whose content is built by the data mapping service each time the page is shown or
 * reloaded. It empties itself, lets the controller call the service with this panel, then
 * revalidates. The result wraps the data binding held by the controller and is null until a call
 * has found a binding, which isResultValid reports.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;

public class DataSelectionViaServicePanel extends JPanel implements IWizardPanelResultProvider
{
	private DataSelectionViaServicePanelController mController;

	public DataSelectionViaServicePanel(DataMappingProvider provider, IWizardPanelResultProvider applicationSelectionPanel,
			PropertyChangeSupport propertyChangeSupport, Localizator localizator)
	{
		mController = new DataSelectionViaServicePanelController(this, provider, applicationSelectionPanel, propertyChangeSupport, localizator);

		// when panel is shown, call service to get data binding
		addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				callService();
			}
		});
	}

	/**
	 * @see de.dorrevia.mtext.util.gui.IWizardPanelResultProvider#getResult()
	 */
	public IWizardPanelResult getResult()
	{
		DocumentDataBinding result = mController.getResult();

		if (result != null)
			return new DataSelectionViaServiceResult(result);

		return null;
	}

	public boolean isResultValid()
	{
		if (getResult() != null)
			return true;

		return false;
	}

	private void callService()
	{
		// Removing the old content first keeps components from a previous template from piling up;
		// revalidate then lays out what the service added.
		removeAll();
		mController.callService();
		revalidate();
	}

	public void reload()
	{
		callService();
	}

}
