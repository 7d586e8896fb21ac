/*
 * Edit part for a layout region. It draws the region as a half-transparent rounded rectangle, with
 * the region name centred and turned to the content rotation, and exposes the model's properties
 * to the property sheet. Each anchor-typed property is split into two sheet entries, side and
 * distance, that share one RegionAnchor value and rebuild it on every change. Renaming a region
 * makes the graphical editor re-check the page layout for duplicates.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerEditDomain;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.ui.views.properties.IPropertySource;

public class RegionPart extends AbstractPart<RegionModel> implements IPropertySource
{

    /**
     * Non-static because a side change needs the enclosing part's parent bounds through
     * updateDistance.
     */
    private class AnchorPartProperty extends AbstractPart.PartProperty<AnchorSide>
    {
        AnchorPartProperty(Property modelProperty, String category)
        {
            super("Anchor", AnchorSide.class, modelProperty, category);
        }

        @Override
        Object getValue(BasicModel model)
        {
            RegionAnchor regionAnchor = (RegionAnchor) super.getValue(model);
            return regionAnchor.getAnchorSide();
        }

        @Override
        void setValue(BasicModel model, Object value)
        {
            RegionAnchor regionAnchorOld = (RegionAnchor) model.get(mModelProperty);
            // A new RegionAnchor is built with the new side and the kept or mirrored distance; the
            // old one is left unchanged.
            RegionAnchor regionAnchorNew = new RegionAnchor(updateDistance(regionAnchorOld, (AnchorSide) value, mModelProperty), (AnchorSide) value);
            super.setValue(model, regionAnchorNew);
        }

    }

    private static class DistancePartProperty extends AbstractPart.PartProperty<UnitValue>
    {
        public DistancePartProperty(Property modelProperty, String category)
        {
            super("Distance", UnitValue.class, modelProperty, category);
        }

        @Override
        Object getValue(BasicModel model)
        {
            RegionAnchor regionAnchor = (RegionAnchor) super.getValue(model);
            return regionAnchor.getDistance();
        }

        @Override
        void setValue(BasicModel model, Object value)
        {
            RegionAnchor regionAnchorOld = (RegionAnchor) model.get(mModelProperty);
            // Only the distance is replaced and the stored side is kept, so the stored anchor must
            // not be null.
            RegionAnchor regionAnchorNew = new RegionAnchor((UnitValue) value, regionAnchorOld.getAnchorSide());

            super.setValue(model, regionAnchorNew);
        }

    }

    public RegionPart(RegionModel model)
    {
        super(model);
        // Registers the order of the sheet categories each time a region part is built.
        setCategoryPriority();
    }

    @Override
    protected Property[] getProperties()
    {
        List<AbstractPart.PartProperty> result = new ArrayList<AbstractPart.PartProperty>();
        RegionModel model = (RegionModel) getModel();
        // Anchor properties get two entries under a category named after the property, width and
        // height go under Size, and all other properties go under Main.
        for (Property property : model.getPropertyNames())
        {
            if (property.getType().equals(RegionAnchor.class))
            {
                result.add(new AnchorPartProperty(property, property.getName()));
                result.add(new DistancePartProperty(property, property.getName()));
            }
            else if (!property.getName().equals("width") && !property.getName().equals("height"))
                result.add(new AbstractPart.PartProperty(property.getName(), property.getType(), property,"Main"));
            else
                result.add(new AbstractPart.PartProperty(property.getName(), property.getType(), property,"Size"));
        }

        return result.toArray(new AbstractPart.PartProperty[result.size()]);
    }

    @Override
    protected IFigure createFigure()
    {
        RoundedRectangle result = new RoundedRectangle()
        {

            @Override
            protected void fillShape(Graphics graphics)
            {
                // Half alpha lets what lies underneath show through the fill; full alpha is
                // restored so the outline and caption paint opaque.
                graphics.setAlpha(128);
                super.fillShape(graphics);
                graphics.setAlpha(255);
            }

            @Override
            protected void outlineShape(Graphics graphics)
            {
                super.outlineShape(graphics);
                String name = ((RegionModel) getTypedModel()).get(RegionProperties.NAME);
                if (name == null)
                    name = "<no name>";
                // A missing rotation counts as unrotated, so the switch below falls through to
                // default.
                Rotation rotation = ((RegionModel) getTypedModel()).get(RegionProperties.CONTENTROTATION);
                if (rotation == null)
                    rotation = Rotation.NONE;

                String caption = MessageFormat.format("({0})", name);
                // Dividing by the zoom keeps the caption about the same size on screen. At zoom 2
                // the size is 5, and at zoom 3 it is 3.33, which the int cast truncates to 3. Any
                // size above 10000 is set to 12000.
                double fontSize = 10;
                fontSize /= graphics.getAbsoluteScale();
                fontSize = fontSize > 10000 ? 12000 : fontSize;

                Font f = graphics.getFont();
                Color c = graphics.getForegroundColor();
                // A new font is created on every paint and disposed in the finally block.
                Font textFont = new Font(f.getDevice(), "Arial", (int)fontSize, SWT.NORMAL);
                try
                {
                    graphics.setFont(textFont);
                    graphics.setForegroundColor(getTextColor());
                    // Width and height are measured only after setFont, so they use the caption
                    // font.
                    int width = FigureUtilities.getTextWidth(caption, graphics.getFont());
                    FontMetrics fontMetrics = graphics.getFontMetrics();
                    int height = fontMetrics.getHeight();
                    Rectangle figureBounds = getBounds();

                    // Saving the state confines the rotation below to this caption; popState
                    // undoes it.
                    graphics.pushState();
                    // Take bounds of x 0, width 100, y 0 and height 50, and a caption 40 wide and
                    // 10 high. Then midX is 30 and midY is 20.
                    int midX = (figureBounds.x + (figureBounds.width - width) / 2);
                    int midY = (figureBounds.y + (figureBounds.height - height) / 2);
                    switch (rotation)
                    {
                        case CCW_90:
                        {
                            int originalX = midX;
                            midX = (-midY - width / 2 - height / 2);
                            midY = (originalX + width / 2 - height / 2);
                            graphics.rotate(-90);
                            break;
                        }
                        // With those numbers the point becomes (-70, -30). After the 180-degree
                        // turn the text again covers x 30 to 70 and y 20 to 30.
                        case CCW_180:
                        {
                            midX = (-midX - width);
                            midY = (-midY - height);
                            graphics.rotate(180);
                            break;
                        }
                        case CCW_270:
                        {
                            int originalX = midX;
                            midX = (midY - width / 2 + height / 2);
                            midY = (-originalX - width / 2 - height / 2);
                            graphics.rotate(90);
                            break;
                        }
                        default:
                            break;
                    }

                    graphics.drawText(caption, midX, midY);
                    graphics.popState();
                } finally
                {
                    // Restores the caller's colour and font even if drawing throws.
                    graphics.setForegroundColor(c);
                    graphics.setFont(f);
                    textFont.dispose();
                }
            }

        };
        result.setBackgroundColor(SystemColor.WHITE);

        return result;
    }

    /**
     * Hook for the caption colour; ParentRegionPart overrides it with its grey.
     */
    protected Color getTextColor()
    {
        return SystemColor.BLACK;
    }

    protected void createEditPolicies()
    {
        installEditPolicy("ComponentEditPolicy", new LayoutDesignerEditPolicy());
    }

    public Object getEditableValue()
    {
        RegionModel model = (RegionModel) getModel();
        return model;
    }
    @Override
    protected void refreshVisuals()
    {
        super.refreshVisuals();
        // The caption is painted from model values, so a repaint is forced even when the bounds
        // are unchanged.
        getFigure().repaint();

    }

    /**
     * When the anchor side changes, the distance is measured from the opposite
     * edge of the parent, so it is mirrored against the parent's width or height.
     */
    private UnitValue updateDistance(RegionAnchor regionAnchorOld, AnchorSide value, Property modelProperty) 
    {
 
        // The parent must be a PageLayoutPart.
        Rectangle parentBounds = ((PageLayoutPart) getParent()).getModelBounds();
        if (value.equals(regionAnchorOld.getAnchorSide()))
        {
            return regionAnchorOld.getDistance();
        }
        else
        {
            // A parent 200000 wide with a left distance of 50000 mpt gives 150000 mpt after the
            // switch. Every anchor property other than left and right uses the height.
            if (modelProperty.equals(RegionProperties.LEFT) || (modelProperty.equals(RegionProperties.RIGHT)))
            {
                return UnitValue.valueOf(parentBounds.width() - regionAnchorOld.getDistance().getMpt(), UnitValue.Unit.MPT);
            }
            else
            {
                return UnitValue.valueOf(parentBounds.height() - regionAnchorOld.getDistance().getMpt(), UnitValue.Unit.MPT);
            }
        }

    }

    /**
     * These are static calls, so every construction registers the same five priorities again.
     */
    private void setCategoryPriority() 
    {
		DefaultPropertySource
				.addCategoryPriority(Messages.getString("Category.Size"),
						3);
		DefaultPropertySource.addCategoryPriority(Messages
				.getString("Category.Top"), 4);
		DefaultPropertySource.addCategoryPriority(Messages
				.getString("Category.Bottom"), 5);
		DefaultPropertySource.addCategoryPriority(Messages
				.getString("Category.Left"), 6);
		DefaultPropertySource.addCategoryPriority(Messages
				.getString("Category.Right"), 7);
    }
    
    @Override
    public void setPropertyValue(Object id, Object value) 
    {
        // The superclass stores the value first, so the duplicate check sees the new name.
        super.setPropertyValue(id, value);
    	BasicModel model = (BasicModel) getModel();
    	if(model instanceof RegionModel)
    	{
    		if(id instanceof  AbstractPart.PartProperty)
    		{
    			if(((AbstractPart.PartProperty)id).getName().equals(RegionProperties.NAME.getName()))
    			{
			    	// This assumes a LayoutDesignerEditDomain whose editor is a
			    	// LayoutDesignerGraphicalEditor, and a model whose root is a PageLayoutModel;
			    	// any other setup throws ClassCastException.
			    	LayoutDesignerEditDomain editDomain = (LayoutDesignerEditDomain) getRoot().getViewer().getEditDomain();
			    	LayoutDesignerGraphicalEditor editor= (LayoutDesignerGraphicalEditor) editDomain.getEditorPart();
			    	editor.checkForDupliceteRegions((PageLayoutModel) model.getRoot(), true);
    			}
    		}
    	}
    }

}
