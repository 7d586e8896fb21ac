/*
 * Draws a dashed, one-pixel polyline in a fixed color to mark drop targets. getInstance creates a
 * single shared instance lazily on first call, while the public constructor still allows separate
 * instances.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Polyline;
import org.eclipse.swt.graphics.Color;

public class UIContributionEditorTargetIndicator extends Polyline {

	/**
	 * Null until getInstance first runs; after that, every getInstance call returns this same
	 * figure.
	 */
	private static UIContributionEditorTargetIndicator instance = null;
	
	private static final Color FOREGROUND_COLOR = ResourceHelper.getColor(133, 172, 203);

    public UIContributionEditorTargetIndicator () {
			setForegroundColor(FOREGROUND_COLOR);
			setLineWidth (1);
			setLineStyle (Graphics.LINE_DASH);
	}

    public static UIContributionEditorTargetIndicator getInstance (){
		if (instance == null){
			instance = new UIContributionEditorTargetIndicator();
		}
		
		return instance;		
	}
}
