/*
 * Root edit part of the layout viewer. It is a scalable root that keeps the model and page-type
 * providers it was given and returns them through Part, while reporting no parent and no typed
 * model.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.workbench.common.parts.PatternHelper;

import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class RootPart extends PatternHelper.ScalableRoot implements Part<AbstractBoundsModel>
{

	private final ModelProvider mModelProvider;
	private final ModelPageTypeProvider mPageProvider;

	public RootPart(ModelProvider modelProvider, ModelPageTypeProvider pageProvider)
	{
		mModelProvider = modelProvider;
		mPageProvider = pageProvider;
	}

	/**
	 * Returning null ends any walk up the parent chain here.
	 */
	public Part getParent()
	{
		return null;
	}

	/**
	 * The root stands for no bounds model.
	 */
	public AbstractBoundsModel getTypedModel()
	{
		return null;
	}

	protected LayeredPane createPrintableLayers()
	{
		LayeredPane result = super.createPrintableLayers();
		Layer primaryLayer = (Layer) result.getLayer(PRIMARY_LAYER);
		// An opaque grey primary layer forms the backdrop, and XYLayout places each child figure
		// at the rectangle set as its constraint.
		primaryLayer.setOpaque(true);
		primaryLayer.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		primaryLayer.setLayoutManager(new XYLayout());
		return result;
	}

	public ModelProvider getModelProvider()
	{
		return mModelProvider;
	}
	@Override
	public ModelPageTypeProvider getPageProvider()
	{
		return mPageProvider;
	}

}
