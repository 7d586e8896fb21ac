package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CreateCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

public class LayoutDesignerXYPolicy extends AbstractXYLayoutPolicy
{
	protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) 
	{
		// Es können nicht die Bereiche verschoben werden
		if (child instanceof ParentRegionPart)
		{
			return UnexecutableCommand.INSTANCE;
		}
		
		if (child instanceof AbstractPart)
		{
			AbstractPart part = (AbstractPart)child;
			PrecisionRectangle bounds = part.getModelBounds();
			PrecisionDimension moveDelta = new PrecisionDimension(request.getMoveDelta().preciseX(), request.getMoveDelta().preciseY());
			PrecisionDimension sizeDelta = new PrecisionDimension(request.getSizeDelta()); 
				

			double zoom = 1;
			IFigure f = part.getFigure();
			while (f != null)
			{
				if (f instanceof ScalableFigure)
				{
					zoom = ((ScalableFigure)f).getScale();
					break;
				}

				f = f.getParent();
			}

			if (request instanceof AlignmentRequest)
			{
				AlignmentRequest alignReq = (AlignmentRequest)request;
				PrecisionRectangle alignRect = new PrecisionRectangle(alignReq.getAlignmentRectangle());
				part.getFigure().translateToRelative(alignRect);
				screenToModel(alignRect);
	
				switch (alignReq.getAlignment())
				{
					case PositionConstants.LEFT :
						moveDelta.setPreciseWidth(alignRect.preciseX() - bounds.preciseX());
						break;
	
					case PositionConstants.TOP :
						moveDelta.setPreciseHeight(alignRect.preciseY() - bounds.preciseY());
						break;
	
					case PositionConstants.RIGHT :
						moveDelta.setPreciseWidth(alignRect.preciseX() + alignRect.preciseWidth() - bounds.preciseWidth() - bounds.preciseX());
						break;
	
					case PositionConstants.BOTTOM :
						moveDelta.setPreciseHeight(alignRect.preciseY() + alignRect.preciseHeight() - bounds.preciseHeight() - bounds.preciseY());
						break;
	
					case PositionConstants.CENTER :
						moveDelta.setPreciseWidth(alignRect.preciseX() + alignRect.preciseWidth() / 2.0d - bounds.preciseWidth() / 2.0d - bounds.preciseX());
						break;
	
					case PositionConstants.MIDDLE :
						moveDelta.setPreciseHeight(alignRect.preciseY() + alignRect.preciseHeight() / 2.0d - bounds.preciseHeight() / 2.0d - bounds.preciseY());
						break;
				}
			}
			else
			{	
				// Den Scale-Faktor (hängt von der ZoomStufe ab) wieder entfernen
				moveDelta.performScale(1 / zoom);
				sizeDelta.performScale(1 / zoom);
	
				// Koordinaten in mm umrechnen
				screenToModel(moveDelta);
				screenToModel(sizeDelta);
				
				Map props = request.getExtendedData();
				if (!isGeometrySnap(props, true))
				{
					// Es wird kein x-Snap auf die Geometry durchgeführt
					// => snap horizontal auf ganze mm
					if (moveDelta.preciseWidth() != 0)
					{
						moveDelta.setPreciseWidth(moveDelta.preciseWidth() - roundToMM(bounds.preciseX()+ moveDelta.preciseWidth()));
					}
				}
				if (!isGeometrySnap(props, false))
				{
					// Es wird kein y-Snap auf die Geometry durchgeführt
					// => snap vertikal auf ganze mm
					if (moveDelta.preciseHeight() != 0)
					{
						moveDelta.setPreciseHeight(moveDelta.preciseHeight() - roundToMM(bounds.preciseY()+ moveDelta.preciseHeight()));
					}
				}
				if (!isGeometrySnap(props, true))
				{
					// Es wird kein x-Snap auf die Geometry durchgeführt
					// => snap horizontal auf ganze mm
					if (sizeDelta.preciseWidth() != 0)
					{
						sizeDelta.setPreciseWidth(sizeDelta.preciseWidth() -  roundToMM(bounds.preciseWidth()+ sizeDelta.preciseWidth()));
					}
				}
				if (!isGeometrySnap(props, false))
				{
					// Es wird kein y-Snap auf die Geometry durchgeführt
					// => snap vertikal auf ganze mm
					if (sizeDelta.preciseHeight() != 0)
					{
						sizeDelta.setPreciseHeight(sizeDelta.preciseHeight() -  roundToMM(bounds.preciseHeight()+ sizeDelta.preciseHeight()));
					}
				}
			}
			
			// Die Commands für die Geometrie-Änderung
			Command change = part.createSetBoundsCommand(moveDelta, sizeDelta);

			if (change != null)
			{
				CompoundCommand result = new CompoundCommand(change.getLabel());
				result.add(change);

				Map extendedData = request.getExtendedData();
				
				// Ein Command, wenn an einen Guide des horizontalen Rulers angehängt werden soll
				Command attach = getAttachCommand(child, extendedData, false);
				if (attach != null)
				{
					result.add(attach);
				}

				// Ein Command, wenn an einen Guide des vertikalen Rulers angehängt werden soll
				attach = getAttachCommand(child, extendedData, true);
				if (attach != null)
				{
					result.add(attach);
				}
				
			
				return result.unwrap();
			}
		}

		return super.createChangeConstraintCommand(request, child, constraint);
	}
	
	/**
	 * Liefert den RulerProvider, der zum übergebenen EditPart gehört.
	 * 
	 * @param child      EditPart, für das der Ruler bestimmt werden soll
	 * @param horizontal TRUE liefert den vertikalen Ruler, FALSE den horizontalen
	 * @return der RulerProvider oder null, falls keiner vorhanden ist
	 */
	private LayoutDesignerRulerProvider getRulerProvider(EditPart child, boolean horizontal)
	{
		String key = horizontal ? "vertical ruler" : "horizontal ruler";
		Object value = child.getViewer().getProperty(key);
		return (value instanceof LayoutDesignerRulerProvider) ? (LayoutDesignerRulerProvider)value : null;
	}

	/**
	 * Erzeugt einen Command zum Anhängen an eine Guideline
	 */
	private Command getAttachCommand(EditPart child, Map extendedData, boolean horizontal)
	{
		Command result = null;

		String keyGuide;
		if (horizontal)
		{
			keyGuide = "SnapToGuides.HorizontalGuide";
		}
		else
		{
			keyGuide = "SnapToGuides.VerticalGuide";
		}
		Integer guide = (Integer)extendedData.get(keyGuide);
		if (guide != null)
		{
			LayoutDesignerRulerProvider rulerProvider = getRulerProvider(child, horizontal);
			if (rulerProvider != null)
			{
				result = rulerProvider.getAttachGuideCommand(guide.intValue(), (RegionModel)child.getModel());
			}
		}
		return result;
	}		
	
	protected Command getCreateCommand(CreateRequest request) 
	{
		Object parentModel = ((EditPart)getHost()).getModel();
		Object newObject = request.getNewObject();
		
		// "richtige" Erzeugung möglich?
		if ((parentModel instanceof BasicModel) && (newObject instanceof BasicModel) &&
			(((BasicModel)parentModel).getChildProperty((BasicModel)newObject) != null)
		   )
		{
			Rectangle bounds = (Rectangle)translateToModelConstraint(getConstraintFor(request));
			screenToModel(bounds);

			AbstractPart thisPart = (AbstractPart)getHost();

			return new CreateCommand(
					thisPart.getModelProvider(),
					thisPart.getPageProvider(),
					(BasicModel)parentModel, 
					(BasicModel)newObject, 
					new PrecisionRectangle(bounds)
					);
		}

		return null;
	}
}
