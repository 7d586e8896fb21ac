/*
 * Draws a form field as a fixed-width box: a small gray title line, the field's name beneath it
 * and a gray separator line under both. The title comes from the model's localized title and falls
 * back to the last segment of the name. The figure's height is fixed and is summed from margins
 * and line-height constants. Delete and orphan requests map to a single reused delete command, and
 * the layout policy refuses to create anything inside a field.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertySource;

public class FieldPart extends AbstractPart implements IPropertySource {

	/**
	 * Created lazily by getPartDeleteCommand and then kept, so every delete or orphan request on
	 * this part gets the same command instance.
	 */
	private Command mDeleteCommand;

	protected IFigure createFigure() {

		RectangleFigure result = new RectangleFigure() {
			
			@Override
			public void paintFigure(Graphics graphics) {
				
				Rectangle b = getBounds();
				
				// The name may be null; the fallback below skips it, and it is only drawn when
				// non-null.
				String name = ((FieldModel) getModel()).getName();
				
				String title = getLocalizableValue(((FieldModel) getModel()).getTitle());
				// Fallback example: with no title, the name "order.customer.$zip" yields "zip":
				// the substring after the last dot, then any leading "$" removed. A name without a
				// dot stays whole, because lastIndexOf returns -1 and substring(0) keeps
				// everything.
				if (Utils.isEmpty(title)) {
					if (!Utils.isEmpty(name)) {
						title = name.substring(name.lastIndexOf(".") + 1);
						if (title.startsWith("$")) {
							title = title.substring(1);
						}
					} else {
						title = "";
					}
				}
	            
	            graphics.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
	            // The smaller font is swapped in only for the title and restored in finally, so
	            // the name and any later painting use the figure's font even if drawing throws.
	            final Font oldFont = graphics.getFont();
	            int top = b.y + 3;
	            try {
	            	final Font f = JFaceResources.getFontRegistry().get("AbstractPart.Font.DefaultSmaller");
	            	graphics.setFont(f);
	            	graphics.drawText(title, new Point(b.x + 3, top));
	            	// Moves down by one smaller-font line so the name starts below the title.
	            	top += DEFAULT_SMALLER_FONT_LINE_HEIGHT;
	            } finally {
	            	graphics.setFont(oldFont);
	            }
				if (name != null) {
		            graphics.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
					graphics.drawText(name, new Point(b.x + 3, top));
				}
				// Advances by the current font's line height whether or not a name was drawn, so
				// the separator always sits one line below the title.
				top += graphics.getFontMetrics().getHeight();
				graphics.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
				graphics.drawLine(b.x, top, b.x + b.width, top);
			}
		};

		// Height is a 3-pixel top margin, one default line, one smaller line, the outline width
		// and a 3-pixel bottom margin.
		int height = 3;
		height += DEFAULT_FONT_LINE_HEIGHT;
		height += DEFAULT_SMALLER_FONT_LINE_HEIGHT;
		height += result.getLineWidth();
		height += 3;
		
		
		// TODO: size according to content
		result.setSize(300, height);

		XYLayout layout = new XYLayout();
		result.setLayoutManager(layout);
		// Setting this registry font on the figure makes it the font in effect when paintFigure
		// restores oldFont, so the name line is drawn in it.
		result.setFont(JFaceResources.getFontRegistry().get("AbstractPart.Font"));
		
		return result;
	}
	
	private Command getPartDeleteCommand() {
		if (mDeleteCommand == null) {
			mDeleteCommand = new DeleteCommand(this);
		}

		return mDeleteCommand;
	}

	/**
	 * Delete and orphan both become deletion of this part. The layout role answers creation with
	 * null, which makes any create request over a field unexecutable.
	 */
	protected void createEditPolicies() {

		// Handle the command for the "Delete" action
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
			@Override
			protected Command getDeleteCommand(GroupRequest request) {
				return getPartDeleteCommand();
			}
			
			@Override
			protected Command getOrphanCommand() {
				return getPartDeleteCommand();
			};
		});

		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
			@Override
			protected Command getCreateCommand(CreateRequest request) {
				return null;
			}
		});

	}

}
