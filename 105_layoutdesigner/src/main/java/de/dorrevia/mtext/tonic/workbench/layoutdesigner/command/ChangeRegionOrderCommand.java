/*
 * Reorders regions in a page layout by moving the selected regions up, down, to the top or to the
 * bottom. It then stores the result as the layout's list of region names. Redo rebuilds the new
 * order from the start list each time, so repeated redos give the same result. Execute must run
 * before undo, because it records whether the layout already had an order list. Undo then restores
 * either the start list or an empty list.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChangeRegionOrderCommand extends AbstractModelCommand
{
	public enum ChangeOrderType
	{
		UP, DOWN, TOP, BOTTOM;
	}

	private List<RegionModel> mRegionListStart;
	private List<RegionModel> mRegionListResult;
	private List<RegionModel> mSelectedRegions;
	private final ChangeOrderType mChangeType;

	/**
	 * Set only in execute; undo uses it to decide between restoring the start order and clearing
	 * the stored order.
	 */
	private boolean mHasListAlready;

	public ChangeRegionOrderCommand(List<RegionModel> regionListStart,
			List<RegionModel> selectedRegions, ChangeOrderType changeType,
			ModelProvider modelProvider, ModelPageTypeProvider pageProvider)
	{
		super(getTitle(changeType), modelProvider, pageProvider);
		mRegionListStart = regionListStart;
		mSelectedRegions = selectedRegions;
		mChangeType = changeType;
	}

	static String getTitle(ChangeOrderType changeType)
	{
		switch (changeType)
		{
			case UP:
				return Messages.getString("ChangeRegionOrderCommand.MoveUp");
			case DOWN:
				return Messages.getString("ChangeRegionOrderCommand.MoveDown");
			case TOP:
				return Messages.getString("ChangeRegionOrderCommand.MoveTop");
			case BOTTOM:
				return Messages
						.getString("ChangeRegionOrderCommand.MoveBottom");
			default:
				return "";
		}
	}

	/**
	 * Moving up or to the top is refused when the first selected region already heads the start
	 * list, and moving down or to the bottom is refused when the last selected region ends it.
	 */
	public boolean canExecute()
	{
		if (mRegionListStart == null || mRegionListStart.isEmpty()
				|| mSelectedRegions.isEmpty())
		{
			return false;
		}

		switch (mChangeType)
		{
			case UP:
			case TOP:
				// This relies on the selection being in the same order as the start list.
				return !mSelectedRegions.get(0).equals(mRegionListStart.get(0));
			case DOWN:
			case BOTTOM:
				return !mSelectedRegions.get(mSelectedRegions.size() - 1)
						.equals(mRegionListStart.get(mRegionListStart.size() - 1));
			default:
				return true;
		}
	}

	@Override
	public boolean canUndo()
	{
		if(mRegionListStart != null){
			return true;
		}
		return false;
	}
	
	public void execute()
	{
		List list = (List) resolvePLM().get(
				PageLayoutProperties.REGIONORDER);
		mHasListAlready = list == null || list.isEmpty() ? false
				: true;
		redo();
	}

	public void redo()
	{
		mRegionListResult = new ArrayList<RegionModel>(mRegionListStart);
		List<RegionModel> selectedRegions = new ArrayList<RegionModel>(mSelectedRegions);

		// For UP and DOWN each selected region moves one place. TOP moves each region up by the
		// start index of the first selected region, and BOTTOM moves each region down by that
		// region's distance to the end of the list.
		int nuberOfSteps = 1;
		switch (mChangeType)
		{
			// BOTTOM falls through into DOWN so that the selection is also reversed. The region
			// nearest the end then moves first and does not jump over other selected regions.
			case BOTTOM:
				RegionModel lastSelected = mSelectedRegions
						.get(mSelectedRegions.size() - 1);
				// For example, with a start list of [A,B,C,D] and C as the last selected region,
				// it moves 4-1-2 = 1 step.
				nuberOfSteps = mRegionListStart.size()-1
						- mRegionListStart.indexOf(lastSelected);
			case DOWN:
				Collections.reverse(selectedRegions);
				break;
			case TOP:
				RegionModel firstSelected = mSelectedRegions.get(0);
				// For example, with [A,B,C,D] and the selection [C,D], TOP gives 2 steps: C
				// reaches index 0 to form [C,A,B,D], then D moves 2 steps to form [C,D,A,B].
				nuberOfSteps = mRegionListStart.indexOf(firstSelected);
				break;
			default:
				break;
		}

		for (RegionModel selectedRegion : selectedRegions)
		{
			for (int i = 0; i < nuberOfSteps; i++)
			{
				int indexOf = mRegionListResult.indexOf(selectedRegion);
				int newIndex = 0;
				RegionModel roi1 = null;
				switch (mChangeType)
				{
					case UP:
					case TOP:
						newIndex = indexOf - 1;
						// The region is inserted one place earlier and its old copy, now shifted
						// one place right, is removed. For example, moving C up in [A,B,C] gives
						// [A,C,B,C] and then [A,C,B].
						mRegionListResult.add(newIndex, selectedRegion);
						mRegionListResult.remove(indexOf + 1);
						break;
					case DOWN:
					case BOTTOM:
						newIndex = indexOf + 1;
						// Moving down is done by copying the following region in front of this one
						// and removing that region's old copy. For example, moving A down in
						// [A,B,C] gives [B,A,B,C] and then [B,A,C].
						roi1 = mRegionListResult.get(newIndex);
						mRegionListResult.add(indexOf, roi1);
						mRegionListResult.remove(newIndex + 1);
						break;
					default:
						break;
				}
			}
		}

		doit();
	}

	public void undo()
	{
		// If no order list existed before execute, undo stores an empty list instead of the start
		// order.
		mRegionListResult = mHasListAlready ? mRegionListStart
				: new ArrayList<RegionModel>();

		doit();
	}

	private void doit()
	{
		// The order is stored as region names, not as model objects, and updateStructure is called
		// after the list is set so the layout picks up the change.
		BasicModel plm = resolvePLM();
		List<String> regionList = new ArrayList<String>();
		for (RegionModel regionModel : mRegionListResult)
		{
			String region = (String) regionModel.get(RegionProperties.NAME);
			regionList.add(region);
		}
		((PageLayoutModel) plm).set(
				PageLayoutProperties.REGIONORDER, regionList);
		((PageLayoutModel) plm).updateStructure();
	}

	private BasicModel resolvePLM()
	{
		// The page layout is looked up through a tree path from the first selected region's root,
		// resolved against the provider's current root, so the selection must not be empty.
		PageLayoutModel root = (PageLayoutModel) mSelectedRegions.get(0)
				.getRoot();
		ModelTreePath modelTreePath = new ModelTreePath(root);
		BasicModel resolve = resolve(modelTreePath);
		return resolve;
	}

}
