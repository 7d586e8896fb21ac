/*
 * Builds the table models for the resource view of a stack: one table each for the BDS, CAS and FE
 * extension events, plus one table per pass with a row per extension. Each cell lists the
 * resource, runtime-parameter and user-data names of one extension event. The two type filters,
 * the name filter and the subtype colour map are held as instance state and read while cells are
 * built, so they must be set before buildResourceTables is called. buildResourceTables calls the
 * inherited reset and builds the BDS and CAS tables, then computes column keys once and shares
 * them across all pass tables before building the FE table. Cells are trees: a container whose
 * children group names by main type, whose own children are the names, coloured by subtype.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.moms.configuration.viewmodel.stack.DocumentGroup;
import de.dorrevia.moms.configuration.viewmodel.stack.Extension;
import de.dorrevia.moms.configuration.viewmodel.stack.ExtensionEvent;
import de.dorrevia.moms.configuration.viewmodel.stack.ExtensionEventResources;
import de.dorrevia.moms.configuration.viewmodel.stack.Pass;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceMainTypeFilter.ResourceMainType;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceSubTypeFilter.ResourceSubType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.graphics.RGB;

public class ResourceTableDataBuilder extends AbstractTableDataBuilder {
	
	/**
	 * Per-subtype on/off switches, all enabled by default; after setResourceSubTypeFilter the
	 * builder holds this object by reference, so later setFilter calls take effect on the next
	 * build.
	 */
	public static class ResourceSubTypeFilter {
		boolean requested = true;
		boolean provided = true;
		boolean available = true;
		boolean missing = true;
		
		public enum ResourceSubType {
			REQUESTED,
			PROVIDED,
			AVAILABLE,
			MISSING;
		}
		
		/**
		 * Passing null throws a NullPointerException from the switch rather than reaching the
		 * final return.
		 */
		public boolean getFilter(ResourceSubType resourceSubType) {
			switch (resourceSubType) {
			case REQUESTED:
				return requested;
			case PROVIDED:
				return provided;
			case AVAILABLE:
				return available;
			case MISSING:
				return missing;
			}
			
			return false;
		}
		
		public void setFilter(ResourceSubType resourceSubType, boolean enabled) {
			switch (resourceSubType) {
			case REQUESTED:
				requested = enabled;
				break;
				
			case PROVIDED:
				provided = enabled;
				break;
				
			case AVAILABLE:
				available = enabled;
				break;
				
			case MISSING:
				missing = enabled;
				break;
			}
		}
	}
	
	/**
	 * Main-type switches; resources and runtime parameters are shown by default, user data is
	 * hidden until enabled.
	 */
	public static class ResourceMainTypeFilter {
		boolean resourceEnabled = true;
		boolean runtimeParameterEnabled = true;
		boolean userDataEnabled = false;
		
		public enum ResourceMainType {
			RESOURCE,
			RUNTIME_PARAMETER,
			USER_DATA;
		}
		
		public boolean getFilter(ResourceMainType resourceMainType) {
			switch (resourceMainType) {
			case RESOURCE:
				return resourceEnabled;
				
			case RUNTIME_PARAMETER:
				return runtimeParameterEnabled;
				
			case USER_DATA:
				return userDataEnabled;
			}
			
			return false;
		}
		
		public void setFilter(ResourceMainType resourceMainType, boolean enabled) {
			switch (resourceMainType) {
			case RESOURCE:
				resourceEnabled = enabled;
				break;
				
			case RUNTIME_PARAMETER:
				runtimeParameterEnabled = enabled;
				break;
				
			case USER_DATA:
				userDataEnabled = enabled;
				break;
			}
		}
	}
	
	/**
	 * Read in containsAnyDisplayableExtensionEventResources and createSubItemsForResourceType;
	 * both must agree so that a main-type node is only created when it will get children.
	 */
	private ResourceSubTypeFilter resourceSubTypeFilter= new ResourceSubTypeFilter();
	private ResourceMainTypeFilter resourceMainTypeFilter = new ResourceMainTypeFilter();
	/**
	 * Only the subtypes with an entry are coloured; a missing entry leaves the item's colours
	 * untouched.
	 */
	private Map<ResourceSubType, ColorInfo> resourceSubTypeColorInfos = new HashMap<ResourceSubTypeFilter.ResourceSubType, ColorInfo>();
	/**
	 * Null or empty means no name filtering; otherwise only names contained in this list are
	 * shown.
	 */
	private List<String> resourceNameFilter = new ArrayList<String>();
	
	/**
	 * PROVIDED gets no colour entry by default, and every entry leaves the background null.
	 */
	public ResourceTableDataBuilder() {
		resourceSubTypeColorInfos.put(ResourceSubType.REQUESTED, new ColorInfo(new RGB(0, 0, 160), null));
		resourceSubTypeColorInfos.put(ResourceSubType.AVAILABLE, new ColorInfo(new RGB(96, 96, 96), null));
		resourceSubTypeColorInfos.put(ResourceSubType.MISSING, new ColorInfo(new RGB(255, 0, 0), null));
	}
	
	/**
	 * A null argument is ignored and the previous filter stays in place.
	 */
	public void setResourceSubTypeFilter(ResourceSubTypeFilter resourceSubTypeFilter) {
		if (resourceSubTypeFilter != null) {
			this.resourceSubTypeFilter = resourceSubTypeFilter;
		}
	}
	
	public void setResourceMainTypeFilter(ResourceMainTypeFilter resourceMainTypeFilter) {
		if (resourceMainTypeFilter != null) {
			this.resourceMainTypeFilter = resourceMainTypeFilter;
		}
	}
	
	public Map<ResourceSubTypeFilter.ResourceSubType, ColorInfo> getResourceSubTypeColorInfos() {
		return resourceSubTypeColorInfos;
	}
	
	/**
	 * Null is ignored; the given map is kept by reference, not copied.
	 */
	public void setResourceSubTypeColorInfos(Map<ResourceSubTypeFilter.ResourceSubType, ColorInfo> resourceSubTypeColorInfos) {
		if (resourceSubTypeColorInfos != null) {
			this.resourceSubTypeColorInfos = resourceSubTypeColorInfos;
		}
	}
	
	public List<String> getResourceNameFilter() {
		return resourceNameFilter;
	}		
	
	/**
	 * Unlike the other setters this accepts null, which disables name filtering the same way an
	 * empty list does.
	 */
	public void setResourceNameFilter(List<String> resourceNameFilter) {
		this.resourceNameFilter = resourceNameFilter;
	}



	/**
	 * removeEmptyColumns is stored before any table is built because every create method reads it.
	 * The result holds the BDS, CAS and FE tables and one table per pass in stack order.
	 */
	public ResourceTables buildResourceTables(Stack stackModel, boolean removeEmptyColumns) {
		this.removeEmptyColumns = removeEmptyColumns;
		reset();
		ResourceTables resourceTables = new ResourceTables();
		
		TableData bdsTable = createBDSTable(stackModel);
		TableData casTable = createCASTable(stackModel);
		
		resourceTables.setBdsTable(bdsTable);
		resourceTables.setCasTable(casTable);
		
		// Keys come from the non-parallel header layout and are shared by every pass table, while
		// the displayed names differ for parallel passes.
		columnHeaderKeys = generateColumnHeaderNames(stackModel.getDocumentGroups(), false, false);
		// Pass numbers start at 1 and follow the order of getPasses.
		int i = 1;
		
		List<TableData> passTables = new ArrayList<TableData>();
		for (Pass pass : stackModel.getPasses()) {
			TableData passTable = createPassTable(stackModel, pass, i++, columnHeaderKeys, getColumnHeaderNames(stackModel, pass.isRunParallel()));
			passTables.add(passTable);
		}
		resourceTables.setPassTables(passTables);
		
		TableData feTable = createFeTable(stackModel);
		resourceTables.setFeTable(feTable);
		
		return resourceTables;
	}
	
	/**
	 * One row per extension, in the order given by calculatePassExtensionSequence for the stack's
	 * extension order; empty columns are removed only after all rows exist so a column is judged
	 * on its full contents.
	 */
	private TableData createPassTable(
			Stack stackModel, Pass pass, int passNumber, List<String> columnHeaderKeys, List<String> columnHeaderNames) {
		String passInfo = generatePassInfo(pass.isRunParallel(), passNumber);
		TableData tableData = new TableData(passInfo);
		tableData.setColumnHeaderKeys(columnHeaderKeys);
		tableData.setColumnHeaderNames(columnHeaderNames);
		tableData.setParallel(pass.isRunParallel());
		
		List<Extension> passExtensions = calculatePassExtensionSequence(pass, stackModel.getExtensionOrder());
		List<List<OmsItem>> rows = tableData.getRows();
		for (Extension extension : passExtensions) {
			List<OmsItem> rowItems = createResourceTableRowItems(pass, extension, stackModel);
			rows.add(rowItems);
		}
		
		if (removeEmptyColumns) {
			tableData.removeEmptyTableColumns();
		}
		
		return tableData;
	}
	
	/**
	 * Get a corresponding ExtensionEvent for the given extension and create an appropriate table item.
	 * If no extension event could be found create an empty text item.
	 */
	private OmsItem getResourceItemOrPlaceHolder(List<ExtensionEvent> extensionEvents, Extension extension) {
		// The first event whose extension is equal wins; later events for the same extension are
		// not shown.
		for (ExtensionEvent extEvent : extensionEvents) {
			if (extEvent.getExtension().equals(extension)) {
				return createItemWithResourceSubItems(extEvent);
			}
		}
		
		return OmsItem.EMPTY_TEXT_ITEM;
	}
	
	/**
	 * The row mirrors the nesting of events. With groups [A, B] the cells are: extension, start,
	 * DC start, A start, B start, document, B end, A end, DC end, end, i.e. six plus two per
	 * group.
	 */
	private List<OmsItem> createResourceTableRowItems(Pass pass, Extension extension, Stack stackModel) {
		List<OmsItem> rowItems = new ArrayList<OmsItem>();
		OmsItem item = createOmsExtensionItem(extension, stackModel);
		// The first cell carries the Extension itself as data, while event cells carry their
		// ExtensionEvent.
		item.setData(extension);
		rowItems.add(item);
		
		item = getResourceItemOrPlaceHolder(pass.getStartExtensionEvents(), extension);
		rowItems.add(item);
		
		item = getResourceItemOrPlaceHolder(pass.getDcStartExtensionEvents(), extension);
		rowItems.add(item);
		
		List<String> groupNames = pass.getGroupNames();
		for (int i = 0; i < groupNames.size(); i++) {
			String groupName = groupNames.get(i);
			item = getResourceItemOrPlaceHolder(pass.getGroupStartExtensionEvents(groupName), extension);
			rowItems.add(item);
		}
		
		item = getResourceItemOrPlaceHolder(pass.getDocumentExtensionEvents(), extension);
		rowItems.add(item);
		
		// Walks the groups backwards so end events close the innermost group first.
		for (int i = groupNames.size() - 1; i > -1; i--) {
			String groupName = groupNames.get(i);
			item = getResourceItemOrPlaceHolder(pass.getGroupEndExtensionEvents(groupName), extension);
			rowItems.add(item);
		}
		
		item = getResourceItemOrPlaceHolder(pass.getDcEndExtensionEvents(), extension);
		rowItems.add(item);
		
		item = getResourceItemOrPlaceHolder(pass.getEndExtensionEvents(), extension);
		rowItems.add(item);
		
		return rowItems;
	}
	
	/**
	 * Two columns, extension and BDS event, with one row per BDS extension event in stack order.
	 */
	private TableData createBDSTable(Stack stackModel) {
		TableData tableData = new TableData(null);
		tableData.getColumnHeaderNames().add("Extension");
		tableData.getColumnHeaderNames().add(EVENT_BDS);
		
		List<ExtensionEvent> bdsExtensionEvents = stackModel.getBdsExtensionEvents();
		for (ExtensionEvent extEvent : bdsExtensionEvents) {
			List<OmsItem> items = new ArrayList<OmsItem>();
			OmsItem item = createOmsExtensionItem(extEvent, stackModel);
			items.add(item);
			
			item = createItemWithResourceSubItems(extEvent);
			items.add(item);
			tableData.getRows().add(items);
		}
		
		if (removeEmptyColumns) {
			tableData.removeEmptyTableColumns();
		}
		
		return tableData;
	}
	
	/**
	 * Same layout as the BDS table for CAS events, but the first cell also carries the event's
	 * extension as data.
	 */
	private TableData createCASTable(Stack stackModel) {
		TableData tableData = new TableData(null);
		tableData.getColumnHeaderNames().add("Extension");
		tableData.getColumnHeaderNames().add(EVENT_CAS);
		
		List<ExtensionEvent> bdsExtensionEvents = stackModel.getCasExtensionEvents();
		for (ExtensionEvent extEvent : bdsExtensionEvents) {
			List<OmsItem> items = new ArrayList<OmsItem>();
			OmsItem item = createOmsExtensionItem(extEvent, stackModel);
			item.setData(extEvent.getExtension());
			items.add(item);
			
			item = createItemWithResourceSubItems(extEvent);
			items.add(item);
			tableData.getRows().add(items);
		}
		
		if (removeEmptyColumns) {
			tableData.removeEmptyTableColumns();
		}
		
		return tableData;
	}
	
	/**
	 * Same layout as the CAS table, built from the FE extension events.
	 */
	private TableData createFeTable(Stack stackModel) {
		TableData tableData = new TableData(null);
		tableData.getColumnHeaderNames().add("Extension");
		tableData.getColumnHeaderNames().add(EVENT_FE);
		
		List<ExtensionEvent> feExtensionEvents = stackModel.getFeExtensionEvents();
		for (ExtensionEvent extEvent : feExtensionEvents) {
			List<OmsItem> items = new ArrayList<OmsItem>();
			OmsItem item = createOmsExtensionItem(extEvent, stackModel);
			item.setData(extEvent.getExtension());
			items.add(item);
			
			item = createItemWithResourceSubItems(extEvent);
			items.add(item);
			tableData.getRows().add(items);
		}
		
		if (removeEmptyColumns) {
			tableData.removeEmptyTableColumns();
		}
		
		return tableData;
	}
	
	/**
	 * Produces a container with up to three children in fixed order: resources, runtime
	 * parameters, user data. A child is added only when its main type is enabled and at least one
	 * name survives the subtype and name filters.
	 */
	private OmsItem createItemWithResourceSubItems(ExtensionEvent extensionEvent) {
		OmsItem resultItem = new OmsItem("", ItemType.CONTAINER, Optional.empty(), Optional.empty());
		List<OmsItem> subItems = new ArrayList<OmsItem>();
		
		if (resourceMainTypeFilter.getFilter(ResourceMainType.RESOURCE) && containsAnyDisplayableExtensionEventResources(extensionEvent.getResources())) {
			OmsItem subItem = createSubItemsForResourceType(ItemType.RESOURCE, resultItem, extensionEvent.getResources(), extensionEvent);
			subItems.add(subItem);
		}
		
		if (resourceMainTypeFilter.getFilter(ResourceMainType.RUNTIME_PARAMETER) && containsAnyDisplayableExtensionEventResources(extensionEvent.getRuntimeParameters())) {
			OmsItem subItem = createSubItemsForResourceType(ItemType.RUNTIME_PARAMETER, resultItem, extensionEvent.getRuntimeParameters(), extensionEvent);
			subItems.add(subItem);
		}
		
		if (resourceMainTypeFilter.getFilter(ResourceMainType.USER_DATA) && containsAnyDisplayableExtensionEventResources(extensionEvent.getUserData())) {
			OmsItem subItem = createSubItemsForResourceType(ItemType.USER_DATA, resultItem, extensionEvent.getUserData(), extensionEvent);
			subItems.add(subItem);
		}
		
		// With no displayable children the container is swapped for an empty TEXT item, so empty
		// cells look like placeholders but still carry the event as data.
		if (subItems.size() > 0) {
			resultItem.setSubItems(subItems);
		} else {
			resultItem = new OmsItem("", ItemType.TEXT, Optional.empty(), Optional.empty());
		}
		
		resultItem.setData(extensionEvent);
		return resultItem;
	}
	
	/**
	 * True as soon as any enabled subtype list has a name passing the name filter; checks run in
	 * subtype order and stop at the first match.
	 */
	private boolean containsAnyDisplayableExtensionEventResources(ExtensionEventResources extensionEventResources) {
		if (resourceSubTypeFilter.getFilter(ResourceSubType.REQUESTED) && hasFilteredResourceNames(extensionEventResources.getRequestedResources())) {
			return true;
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.PROVIDED) && hasFilteredResourceNames(extensionEventResources.getProvidedResources())) {
			return true;
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.AVAILABLE) && hasFilteredResourceNames(extensionEventResources.getAvailableResources())) {
			return true;
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.MISSING) && hasFilteredResourceNames(extensionEventResources.getMissingResources())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Applies only the name filter to one list. Example: names [a, b] with filter [b, c] gives
	 * true because b matches; with filter [c] it gives false.
	 */
	private boolean hasFilteredResourceNames(List<String> resourceNames) {
		// An empty list is never displayable, even with no name filter.
		if (resourceNames.size() == 0) {
			return false;
		}
		
		if (resourceNameFilter == null || resourceNameFilter.size() == 0) {
			if (resourceNames.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		for (String name : resourceNameFilter) {
			if (resourceNames.contains(name)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null ColorInfo (such as PROVIDED under the default map) leaves the item's colours as
	 * created.
	 */
	private void setItemColors(OmsItem item, ColorInfo colorInfo) {
		if (colorInfo != null) {
			item.setForeground(colorInfo.getForeground());
			item.setBackground(colorInfo.getBackground());
		}
	}
	
	/**
	 * Builds one main-type node whose children are the names of each enabled subtype in the order
	 * requested, provided, available, missing, each filtered by name and linked back to this node.
	 * A name in several lists appears once per list. Called only after
	 * containsAnyDisplayableExtensionEventResources returned true, which applies the same checks,
	 * so the node always gets at least one child there.
	 */
	private OmsItem createSubItemsForResourceType(ItemType itemType, OmsItem parentItem, ExtensionEventResources resources, ExtensionEvent extensionEvent) {
		OmsItem resultItem = new OmsItem("", itemType, Optional.empty(), Optional.empty());
		resultItem.setData(extensionEvent);
		resultItem.parentItem = parentItem;
		List<OmsItem> subItems = new ArrayList<OmsItem>();
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.REQUESTED)) {
			for (String name : resources.getRequestedResources()) {
				if (resourceNameFilter == null || resourceNameFilter.size() == 0 || resourceNameFilter.contains(name)) {
					OmsItem item = new OmsItem(name, itemType, Optional.empty(), Optional.empty());
					item.parentItem = resultItem;
					setItemColors(item, resourceSubTypeColorInfos.get(ResourceSubType.REQUESTED));
					subItems.add(item);
				}
			}
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.PROVIDED)) {
			for (String name : resources.getProvidedResources()) {
				if (resourceNameFilter == null || resourceNameFilter.size() == 0 || resourceNameFilter.contains(name)) {
					// Provided names get a trailing asterisk so they can be told apart from
					// requested or available entries with the same name.
					OmsItem item = new OmsItem(name + "*", itemType, Optional.empty(), Optional.empty());
					item.parentItem = resultItem;
					setItemColors(item, resourceSubTypeColorInfos.get(ResourceSubType.PROVIDED));
					subItems.add(item);
				}
			}
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.AVAILABLE)) {
			for (String name : resources.getAvailableResources()) {
				if (resourceNameFilter == null || resourceNameFilter.size() == 0 || resourceNameFilter.contains(name)) {
					OmsItem item = new OmsItem(name, itemType, Optional.empty(), Optional.empty());
					item.parentItem = resultItem;
					setItemColors(item, resourceSubTypeColorInfos.get(ResourceSubType.AVAILABLE));
					subItems.add(item);
				}
			}
		}
		
		if (resourceSubTypeFilter.getFilter(ResourceSubType.MISSING)) {
			for (String name : resources.getMissingResources()) {
				if (resourceNameFilter == null || resourceNameFilter.size() == 0 || resourceNameFilter.contains(name)) {
					OmsItem item = new OmsItem(name, itemType, Optional.empty(), Optional.empty());
					item.parentItem = resultItem;
					setItemColors(item, resourceSubTypeColorInfos.get(ResourceSubType.MISSING));
					subItems.add(item);
				}
			}
		}
		
		if (subItems.size() > 0) {
			resultItem.setSubItems(subItems);
		}
		
		return resultItem;
	}
	
	/**
	 * Prepends the "Extension" column to the inherited event headers so header positions line up
	 * with row cells, whose first cell is the extension.
	 */
	@Override
	protected List<String> generateColumnHeaderNames(List<DocumentGroup> documentGroups, boolean includeNonPassEvents, boolean showGroupIsParallel) {
		List<String> headerNames = new ArrayList<String>();
		headerNames.add("Extension");
		headerNames.addAll(super.generateColumnHeaderNames(documentGroups, includeNonPassEvents, showGroupIsParallel));
		return headerNames;
	}
	
	/**
	 * Header names are cached in inherited fields and generated only while the matching field is
	 * null; once set, the cached list is returned without reading the given stack.
	 */
	private List<String> getColumnHeaderNames(Stack stack, boolean isRunParallel) {
		if (isRunParallel) {
			if (columnHeaderNamesParallel == null) {				
				columnHeaderNamesParallel = generateColumnHeaderNames(stack.getDocumentGroups(), false, true);
			}
			
			return columnHeaderNamesParallel;
			
		} else {
			if (columnHeaderNamesNonParallel == null) {				
				columnHeaderNamesNonParallel = generateColumnHeaderNames(stack.getDocumentGroups(), false, false);
			}
			
			return columnHeaderNamesNonParallel;
		}
	}
	
	
}
