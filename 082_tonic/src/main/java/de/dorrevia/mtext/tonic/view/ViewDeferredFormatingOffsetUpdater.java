/*
 * Collects deferred formatting commands grouped by their span and passes them to the ViewFactory
 * as offset corrections. updateViewsSpanOffset regroups the stored commands by span and then by
 * formatting token, turning each one into a pair of span item id and offset difference. The
 * factory is only called when at least one command was added, and clearCommands empties the
 * collection for the next round.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.format.command.line.DeferredFormattingCommand;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewDeferredFormatingOffsetUpdater
{
	/**
	 * Keys use Span equality; each list keeps its commands in the order they were added.
	 */
	private Map<Span, List<DeferredFormattingCommand>> mSpanCommandMap = new HashMap<Span, List<DeferredFormattingCommand>>();
	private ViewFactory mViewFactory;
	
	public ViewDeferredFormatingOffsetUpdater(ViewFactory viewFactory)
	{
		mViewFactory = viewFactory;
	}
	
	public void addCommand(DeferredFormattingCommand command)
	{
		Span spanContextElement = command.getSpanContext().getSpan();
		List<DeferredFormattingCommand> commandList = mSpanCommandMap.get(spanContextElement);
		if (commandList == null)
			commandList = new ArrayList<DeferredFormattingCommand>();
				
		commandList.add(command);
		// Putting the list again is harmless when it already existed and registers it when it was
		// just created.
		mSpanCommandMap.put(spanContextElement, commandList);
	}

	public void clearCommands()
	{
		mSpanCommandMap.clear();
	}
	
	public void updateViewsSpanOffset()
	{
		// This map is rebuilt on every call, and the stored commands are not cleared here, so a
		// second call without clearCommands sends the same updates again.
		Map<Span, Map<FormattingToken, List<DeferredFormatOffsetUpdate>>> spanUpdateMap = new HashMap<Span, Map<FormattingToken, List<DeferredFormatOffsetUpdate>>>();
		
		for(Map.Entry<Span, List<DeferredFormattingCommand>> e : mSpanCommandMap.entrySet())
		{
			Span span = e.getKey();
			List<DeferredFormattingCommand> commands = e.getValue();
			
			for(DeferredFormattingCommand deferredFormattingCommand : commands)
			{
				addUpdate(spanUpdateMap,
						  span,
						  deferredFormattingCommand.getSpanContext().getFormatPosition().getToken(), 
						  new DeferredFormatOffsetUpdate(deferredFormattingCommand.getSpanItemId(),
								  						 deferredFormattingCommand.getDeferredFormattingOffsetDifference()));
				
			}
		}
		
		// With no stored commands the map stays empty and the factory is not called.
		if (spanUpdateMap.size() != 0)
		{
			mViewFactory.updateViewsSpanOffset(spanUpdateMap);
		}
	}

	private void addUpdate(
			Map<Span, Map<FormattingToken, List<DeferredFormatOffsetUpdate>>> spanUpdateMap, 
			Span span,
			FormattingToken token, 
			DeferredFormatOffsetUpdate update)
	{
		// Same get-or-create pattern as addCommand, at two levels: first the token map for the
		// span, then the update list for the token.
		Map<FormattingToken, List<DeferredFormatOffsetUpdate>> spanInstanceUpdatesMap = spanUpdateMap.get(span);
		if (spanInstanceUpdatesMap == null)
			spanInstanceUpdatesMap = new HashMap<FormattingToken, List<DeferredFormatOffsetUpdate>>();
		
		List<DeferredFormatOffsetUpdate> updates = spanInstanceUpdatesMap.get(token);
		if (updates == null)
			updates = new ArrayList<DeferredFormatOffsetUpdate>();
		
		updates.add(update);
		spanInstanceUpdatesMap.put(token,updates);
		spanUpdateMap.put(span,spanInstanceUpdatesMap);
	}

	/**
	 * Immutable pair of span item id and offset difference; the difference is kept as the Integer
	 * it was given, including null.
	 */
	public static class DeferredFormatOffsetUpdate
	{
		private final int mSpanItemId;
		private final Integer mDeferredFormatingOffsetDifference;
		
		public DeferredFormatOffsetUpdate(int spanItemId, Integer defferedFormattingOffsetDifference)
		{
			mSpanItemId = spanItemId;
			mDeferredFormatingOffsetDifference = defferedFormattingOffsetDifference;
		}
		
		public int getSpanItemId()
		{
			return mSpanItemId;
		}
		
		public Integer getDeferredFormatingOffsetDifference()
		{
			return mDeferredFormatingOffsetDifference;
		}
	}
}
