/*
 * Coordinates guidelines across a horizontal and a vertical ruler provider and tells registered
 * listeners when guidelines are attached to or detached from region models. Guidelines created
 * from stored data go to the ruler that matches their type, and their stored region indices are
 * resolved against the page layout's region list. Attachments made on a ruler reach listeners
 * through one shared ruler change listener. attachModelToGuidelines and detachModelFromGuidelines
 * first update the guidelines and then notify the listeners.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.GuidelineAttachment;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.rulers.RulerChangeListener;

public class GuidelineHandler
{

	private final LayoutDesignerRulerProvider mVerticalRuler, mHorizontalRuler;

	private final ArrayList<GuidelineHandlerListener> mListeners = new ArrayList<GuidelineHandlerListener>();

	public GuidelineHandler( LayoutDesignerRulerProvider horizontal,
		LayoutDesignerRulerProvider vertical )
	{
		this.mHorizontalRuler = horizontal;
		this.mVerticalRuler = vertical;

		// One listener instance is registered on both rulers; only a region being attached to a
		// guideline is forwarded, and the other notifications are ignored.
		RulerChangeListener listener = new RulerChangeListener()
		{

			public void notifyUnitsChanged( int newUnit )
			{
			}

			public void notifyPartAttachmentChanged( Object part, Object guide )
			{
				if( part instanceof RegionModel && guide instanceof Guideline )
				{
					fireGuideLineAttached( (Guideline)guide, (RegionModel)part );
				}
			}

			public void notifyGuideReparented( Object guide )
			{
			}

			public void notifyGuideMoved( Object guide )
			{
			}
		};
		this.mHorizontalRuler.addRulerChangeListener( listener );
		this.mVerticalRuler.addRulerChangeListener( listener );
	}

	public void removeGuidelines()
	{
		mHorizontalRuler.removeGuidelines();
		mVerticalRuler.removeGuidelines();
	}

	public void createGuideline( Guideline g )
	{
		// A guideline whose type is neither horizontal nor vertical is not added to any ruler and
		// gets no attachments.
		if( GuidelineType.HORIZONTAL.equals( g.getType() ) )
		{
			g.setLayoutDesignerRulerProvider( mHorizontalRuler );
			mHorizontalRuler.addGuide( g );
			attachIdsToGuideline( g );
		}
		else if( GuidelineType.VERTICAL.equals( g.getType() ) )
		{
			g.setLayoutDesignerRulerProvider( mVerticalRuler );
			mVerticalRuler.addGuide( g );
			attachIdsToGuideline( g );
		}
	}

	/**
	 * Attach corresponding model from model root's children if applicable.
	 */
	@SuppressWarnings("unchecked")
	private void attachIdsToGuideline( Guideline g )
	{
		// The editor is taken from the horizontal ruler only, and the attachments created below
		// use that same editor.
		LayoutDesignerGraphicalEditor editor = mHorizontalRuler.getEditor();
		final BasicModel rootModel = editor.getModelProvider().getRoot( editor.getPageProvider() );
		if( rootModel instanceof PageLayoutModel == false )
		{
			return;
		}
		List<RegionModel> regions = (List<RegionModel>)( (PageLayoutModel)rootModel ).get( PageLayoutProperties.REGIONS );

		List<AttachedId> attachedIds = g.getAttachedIds();
		// With no regions, any stored ids are dropped because none can resolve; with no ids there
		// is nothing to attach.
		if( attachedIds == null || attachedIds.isEmpty() || regions.isEmpty() )
		{
			if( regions.isEmpty() )
			{
				g.getAttachedIds().clear();
			}
			return;
		}
		// Each stored id is an index into the regions list. For example, with 3 regions and ids
		// [1, 5, 2], ids 1 and 2 attach regions 1 and 2, and id 5 is removed, leaving [1, 2].
		for( int i = 0; i < attachedIds.size(); i++ )
		{
			final int id = attachedIds.get( i ).getId();
			if( regions.size() > id )
			{
				RegionModel modelToAttach = regions.get( id );

				if( modelToAttach != null )
				{
					g.getAttachments().add(
						new GuidelineAttachment( getHorizontalRuler().getEditor(),
							modelToAttach, g.getType() ) );
					fireGuideLineAttached( g, modelToAttach );
				}
			}
			else
			{
				// stay on the same index, the following id moved into it
				attachedIds.remove( i-- );
			}
		}

	}

	/**
	 * Each listener is notified with a one-element array holding the guideline.
	 */
	private void fireGuideLineAttached( Guideline g, RegionModel model )
	{
		for( GuidelineHandlerListener l : mListeners )
		{
			l.guideLinesAttached( new Guideline[]
			{
				g
			}, model );
		}
	}

	public void attachModelToGuidelines( Guideline[] guideLines, RegionModel model )
	{
		if( guideLines == null )
		{
			return;
		}
		// The guidelines are updated before the listeners run, so listeners see the new attachment
		// state.
		for( Guideline guideline : guideLines )
		{
			guideline.attach( model );
		}

		for( GuidelineHandlerListener l : mListeners )
		{
			l.guideLinesAttached( guideLines, model );
		}
	}

	public void detachModelFromGuidelines( Guideline[] guideLines, RegionModel model )
	{
		if( guideLines == null )
		{
			return;
		}
		for( Guideline guideline : guideLines )
		{
			guideline.detach( model );
		}

		for( GuidelineHandlerListener l : mListeners )
		{
			l.guideLinesDetached( guideLines, model );
		}

	}

	/**
	 * Horizontal guidelines come first in the result, followed by vertical ones.
	 */
	public Guideline[] getAttachedGuidelines( RegionModel model )
	{
		ArrayList<Guideline> returnValues = new ArrayList<Guideline>();
		getAttachedGuidelines( model, returnValues, mHorizontalRuler );
		getAttachedGuidelines( model, returnValues, mVerticalRuler );
		return returnValues.toArray( new Guideline[returnValues.size()] );
	}

	private void getAttachedGuidelines( RegionModel model, ArrayList<Guideline> returnValues,
		LayoutDesignerRulerProvider ruler )
	{
		// Assumes every guide on the ruler is a Guideline; any other object makes the cast throw.
		for( Object object : ruler.getGuides() )
		{
			if( ( (Guideline)object ).isAttached( model ) )
			{
				returnValues.add( (Guideline)object );
			}
		}
	}

	/**
	 * Duplicates are not checked, so a listener added twice is notified twice.
	 */
	public void addGuidelineHandlerListener( GuidelineHandlerListener aListener )
	{
		this.mListeners.add( aListener );

	}

	public void removeGuidelineHandlerListener( GuidelineHandlerListener aListener )
	{
		this.mListeners.remove( aListener );
	}

	/**
	 * @return List<Guideline>
	 */
	public List<Guideline> getGuidelines()
	{
		// Returns a new list, so callers may change it without touching the rulers' guide lists.
		List<Guideline> guidelines = new ArrayList<Guideline>();
		guidelines.addAll( mHorizontalRuler.getGuides() );
		guidelines.addAll( mVerticalRuler.getGuides() );
		return guidelines;
	}

	public Guideline[] getTouchingGuidelines( RegionModel model, boolean onlyDetachedOnes )
	{
		List<Guideline> touchingGuidelines = new ArrayList<Guideline>();
		for( Guideline guideline : getGuidelines() )
		{
			if( guideline.isTouchingGuideline( model ) )
			{
				// When onlyDetachedOnes is true, touching guidelines that are already attached to
				// the model are skipped.
				if( onlyDetachedOnes == false || guideline.isAttached( model ) == false )
				{
					touchingGuidelines.add( guideline );
				}
			}
		}
		return touchingGuidelines.toArray( new Guideline[touchingGuidelines.size()] );
	}

	public LayoutDesignerRulerProvider getVerticalRuler()
	{
		return mVerticalRuler;
	}

	public LayoutDesignerRulerProvider getHorizontalRuler()
	{
		return mHorizontalRuler;
	}
}
