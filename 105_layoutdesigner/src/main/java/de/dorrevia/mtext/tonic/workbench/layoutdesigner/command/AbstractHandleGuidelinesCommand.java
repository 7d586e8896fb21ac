/*
 * Commands of this kind record, for each region model, the guidelines that region is tied to, and
 * subclasses fill that record through addElement before the command runs. The map is then read by
 * redo and undo in subclasses, and execute simply delegates to redo. The replace methods let
 * callers swap in new region or guideline objects while keeping the region-to-guideline pairing.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

public abstract class AbstractHandleGuidelinesCommand extends Command implements
		IDesignerObjectCommand, IGuidelineCommand
{
	protected final GuidelineHandler mGuidelineHandler;

	/**
	 * Keyed by region; because it is a HashMap, regions are visited in no fixed order, and a null
	 * array value is tolerated by getGuidelines and replaceGuidelines.
	 */
	protected HashMap<RegionModel, Guideline[]> mModelGuidelines = new HashMap<RegionModel, Guideline[]>();

	public AbstractHandleGuidelinesCommand(String label,
			GuidelineHandler guidelineHandler)
	{
		super(label);
		mGuidelineHandler = guidelineHandler;
	}

	public abstract boolean addElement(RegionPart editPart);

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute()
	{
		redo();
	}

	/**
	 * @see de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.IDesignerObjectCommand#getDesignerObjects()
	 */
	public RegionModel[] getDesignerObjects()
	{
		List<RegionModel> list = new ArrayList<RegionModel>();
		for (RegionModel o : mModelGuidelines.keySet())
			{
				list.add(o);
			}
		
		return list.toArray(new RegionModel[list.size()]);
	}

	/**
	 * @see de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.IDesignerObjectCommand#replaceDesignerObjects(java.util.Map)
	 */
	public void replaceDesignerObjects(Map<AbstractBoundsModel, AbstractBoundsModel> objects)
	{
		// The map is rebuilt rather than edited in place, because the keys themselves change; a
		// region with no replacement in objects is dropped together with its guidelines.
		HashMap<RegionModel, Guideline[]> map = new HashMap<RegionModel, Guideline[]>();
		for (Map.Entry<RegionModel, Guideline[]> entry : mModelGuidelines.entrySet())
			{
				AbstractBoundsModel old = entry.getKey();
				RegionModel value = (RegionModel) objects.get(old);
				if(value != null)
				{
					map.put(value, entry.getValue());
				}
			}
		mModelGuidelines = map;
	}

	/**
	 * @see de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.IGuidelineCommand#getGuidelines()
	 */
	public Guideline[] getGuidelines()
	{
		List<Guideline> list = new ArrayList<Guideline>();
		for (Map.Entry<RegionModel, Guideline[]> entry : mModelGuidelines.entrySet())
		{
			Guideline[] value = entry.getValue();
			if(value != null){
				for (Guideline g : value)
				{
					list.add(g);
				}
			}
		}
		
		return list.toArray(new Guideline[list.size()]);
	}

	/**
	 * @see de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.IGuidelineCommand#replaceGuidelines(java.util.Map)
	 */
	public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
	{
		// Only the values change here, so entries are updated in place; a guideline missing from
		// the map is left out, so an array of three with one unmapped guideline becomes an array
		// of two.
		for (Map.Entry<RegionModel, Guideline[]> entry : mModelGuidelines.entrySet())
		{
			Guideline[] value = entry.getValue();
			if(value != null){
				List<Guideline> list = new ArrayList<Guideline>();
				for (Guideline old : value)
				{
					Guideline newGuideline = guidelines.get(old);
					if(newGuideline != null){
						list.add(newGuideline);
					}
				}
				entry.setValue(list.toArray(new Guideline[list.size()]));
			}
		}
	}
}
