/*
 * Turns a stack model into the designer's extension tables: single-column tables for the BDS, CAS
 * and FE extension events, plus one grid per pass. A pass grid has one column per event slot. The
 * columns run from pass start and data-collection start, through each group start in group order,
 * the document column and each group end in reverse group order, to data-collection end and pass
 * end. Columns are filled with items from the inherited createOmsExtensionItem, padded to equal
 * length and transposed into rows. The stack's optional persist event is matched by extension
 * identity and event type, and its item is placed in the column just ahead of the extension it
 * follows.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.moms.configuration.viewmodel.stack.ExtensionEvent;
import de.dorrevia.moms.configuration.viewmodel.stack.Pass;
import de.dorrevia.moms.configuration.viewmodel.stack.PersistEvent;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Builds the {@link ExtensionTables} for a given {@link Stack}.
 * 
 *
 */
public class ExtensionTableDataBuilder extends AbstractTableDataBuilder {

    /**
     * Builds the {@link ExtensionTables} from a given {@link Stack} model. If set to true, empty table columns will be
     * removed.
     * 
     * @param stackModel the stack model.
     * @param removeEmptyColumns the make empty columns disappear flag.
     * @return the extension table data.
     * @see #createPassTable(Stack, Pass, int, List, List)
     * @see #createBDSTable(Stack)
     * @see #createCASTable(Stack)
     * @see #createFETable(Stack)
     * @see #columnHeaderKeys
     * @see #removeEmptyColumns
     * @see #reset()
     */
    public ExtensionTables buildExtensionTables(final Stack stackModel, final boolean removeEmptyColumns) {
        // Stored before any table is built, because createPassTable reads this field for every
        // pass.
        this.removeEmptyColumns = removeEmptyColumns;
        reset();

        ExtensionTables extensionTables = new ExtensionTables();

        // BDS and CAS tables are built first and the FE table last; none of these three is trimmed
        // by removeEmptyColumns.
        TableData bdsTable = createBDSTable(stackModel);
        TableData casTable = createCASTable(stackModel);
        extensionTables.setBdsTable(bdsTable);
        extensionTables.setCasTable(casTable);

        // Generated with the same arguments as the non-parallel header names, and one list is
        // shared by every pass table.
        columnHeaderKeys = generateColumnHeaderNames(stackModel.getDocumentGroups(), false, false);

        // Passes are numbered from 1 in the order getPasses returns them, and the number goes into
        // the pass caption.
        int i = 1;
        List<TableData> passTables = new ArrayList<TableData>();
        for (Pass pass : stackModel.getPasses()) {
            TableData passTable = createPassTable(stackModel, pass, i++, columnHeaderKeys,
                    getColumnHeaderNames(stackModel, pass.isRunParallel()));
            passTables.add(passTable);
        }
        extensionTables.setPassTables(passTables);

        TableData feTable = createFETable(stackModel);
        extensionTables.setFeTable(feTable);

        return extensionTables;
    }

    /**
     * Creates the pass {@link TableData} for a given {@link Stack} model.
     * 
     * @param stackModel the stack model.
     * @param pass the actual pass.
     * @param passNumber the number of actual pass.
     * @param columnHeaderKeys list of column header keys.
     * @param columnHeaderNames list with column headers
     * @return the pass table data.
     * @see #removeEmptyColumns
     */
    private TableData createPassTable(final Stack stackModel,
                                      final Pass pass,
                                      final int passNumber,
                                      final List<String> columnHeaderKeys,
                                      final List<String> columnHeaderNames) {

        String passInfo = generatePassInfo(pass.isRunParallel(), passNumber);

        TableData tableData = new TableData(passInfo);
        tableData.setColumnHeaderKeys(columnHeaderKeys);
        tableData.setColumnHeaderNames(columnHeaderNames);
        tableData.setParallel(pass.isRunParallel());

        // Tracks the longest column built so far; shorter columns are padded to this length later.
        int maxRows = 0;
        // Column-major buffer with one list per event slot in display order. With groups g1 and g2
        // the slots are start, DC start, g1 start, g2 start, document, g2 end, g1 end, DC end and
        // end, which makes 2n + 5 columns for n groups.
        List<List<OmsItem>> columnTable = new ArrayList<List<OmsItem>>();
        List<OmsItem> items = new ArrayList<OmsItem>();

        for (ExtensionEvent ee : pass.getStartExtensionEvents()) {
            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);
        }

        columnTable.add(items);
        maxRows = maxRows < items.size() ? items.size() : maxRows;

        items = new ArrayList<OmsItem>();
        for (ExtensionEvent ee : pass.getDcStartExtensionEvents()) {
            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);
        }

        columnTable.add(items);
        maxRows = maxRows < items.size() ? items.size() : maxRows;

        List<String> groupNames = pass.getGroupNames();

        for (int i = 0; i < groupNames.size(); i++) {

            items = new ArrayList<OmsItem>();

            String groupName = groupNames.get(i);

            for (ExtensionEvent ee : pass.getGroupStartExtensionEvents(groupName)) {
                OmsItem item = createOmsExtensionItem(ee, stackModel);
                items.add(item);
            }

            columnTable.add(items);
            maxRows = maxRows < items.size() ? items.size() : maxRows;
        }

        // The document, group-end, DC-end and end columns can also hold the persist item, added
        // just ahead of the extension it matches; the start columns never do.
        items = new ArrayList<OmsItem>();
        for (ExtensionEvent ee : pass.getDocumentExtensionEvents()) {

            getOmsPersistItem(stackModel, ee, PersistEvent.Event.DOCUMENT).ifPresent(items::add);

            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);
        }

        columnTable.add(items);
        maxRows = maxRows < items.size() ? items.size() : maxRows;

        // Group ends run in reverse group order so the columns nest around the document column:
        // with g1 and g2, the g2 end column comes before g1 end.
        for (int i = groupNames.size() - 1; i > -1; i--) {

            items = new ArrayList<OmsItem>();

            String groupName = groupNames.get(i);

            for (ExtensionEvent ee : pass.getGroupEndExtensionEvents(groupName)) {
                // This variant also checks the group name, so the persist item appears only in the
                // end column of its own group.
                getOmsPersistItemForGroupEvent(stackModel, ee, groupName).ifPresent(items::add);

                OmsItem item = createOmsExtensionItem(ee, stackModel);
                items.add(item);
            }

            columnTable.add(items);
            maxRows = maxRows < items.size() ? items.size() : maxRows;
        }

        items = new ArrayList<OmsItem>();
        for (ExtensionEvent ee : pass.getDcEndExtensionEvents()) {
            getOmsPersistItem(stackModel, ee, PersistEvent.Event.COLLECTION_END).ifPresent(items::add);

            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);
        }

        columnTable.add(items);
        maxRows = maxRows < items.size() ? items.size() : maxRows;

        items = new ArrayList<OmsItem>();

        for (ExtensionEvent ee : pass.getEndExtensionEvents()) {
            getOmsPersistItem(stackModel, ee, PersistEvent.Event.END).ifPresent(items::add);

            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);
        }

        columnTable.add(items);
        maxRows = maxRows < items.size() ? items.size() : maxRows;

        // Pads every column with EMPTY_TEXT_ITEM up to maxRows. For example, column lengths 1, 0
        // and 3 give three rows, with two fillers in the first column and three in the second.
        for (List<OmsItem> it : columnTable) {
            while (it.size() < maxRows) {
                it.add(OmsItem.EMPTY_TEXT_ITEM);
            }
        }

        // Transposes the columns into rows. After padding each column has maxRows entries, so
        // every row gets one cell per column, and a pass with no events yields no rows.
        for (int i = 0; i < maxRows; i++) {

            items = new ArrayList<OmsItem>();

            for (List<OmsItem> it : columnTable) {
                if (it.size() > i) {
                    items.add(it.get(i));
                }
            }

            tableData.getRows().add(items);
        }

        // Only pass tables are trimmed; the BDS, CAS and FE tables keep their single column.
        if (removeEmptyColumns) {
            tableData.removeEmptyTableColumns();
        }

        return tableData;
    }

    /**
     * Returns the persist item if the stack persists at the end of the given group after the given extension.
     */
    private Optional<OmsItem> getOmsPersistItemForGroupEvent(final Stack stack,
                                                             final ExtensionEvent extension,
                                                             final String groupName) {
        // Needs a GROUP_END persist event whose group name equals groupName, and a missing group
        // name counts as no match. The extension and event checks are then left to
        // getOmsPersistItem.
        return stack.getPersistEvent()
            .flatMap(persistEvent -> {
                if (!persistEvent.event().equals(PersistEvent.Event.GROUP_END)) {
                    return Optional.empty();
                }

                final boolean sameGroupName = persistEvent.groupName()
                    .map(persistGroupName -> persistGroupName.equals(groupName))
                    .orElse(false);

                return sameGroupName ? getOmsPersistItem(stack, extension, PersistEvent.Event.GROUP_END) : Optional.empty();
            });
    }

    /**
     * Returns the persist item if the stack persists at the given event after the given extension.
     */
    private Optional<OmsItem> getOmsPersistItem(final Stack stack,
                                                final ExtensionEvent extension,
                                                final PersistEvent.Event event) {
        // The extension is matched by reference against the event's configuration, not by equals,
        // and the event type must match too. A null from createOmsPersistItem becomes an empty
        // Optional, so callers can add the item with ifPresent.
        return stack.getPersistEvent()
            .flatMap(persistEvent -> {
                final boolean sameExtension = persistEvent.extension() == extension.getExtension().getExtensionConfiguration();
                final boolean sameEvent = persistEvent.event().equals(event);
                return sameExtension && sameEvent
                        ? Optional.ofNullable(createOmsPersistItem(persistEvent))
                        : Optional.empty();
            });
    }

    /**
     * Creates an {@link TableData} for the BDS stack extensions.
     * 
     * @param stackModel the stack model.
     * @return the BDS table data.
     */
    private TableData createBDSTable(final Stack stackModel) {

        // No pass caption and one row per BDS event, each holding a single item, so an empty event
        // list gives a table with only the header.
        TableData tableData = new TableData(null);

        String columnHeaderName = EVENT_BDS;
        tableData.getColumnHeaderNames().add(columnHeaderName);

        List<ExtensionEvent> bdsExtensionEvents = stackModel.getBdsExtensionEvents();
        for (ExtensionEvent ee : bdsExtensionEvents) {

            List<OmsItem> items = new ArrayList<OmsItem>();
            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);

            tableData.getRows().add(items);
        }

        return tableData;
    }

    /**
     * Creates an {@link TableData} for the CAS stack extensions.
     * 
     * @param stackModel the stack model.
     * @return the CAS table data.
     */
    private TableData createCASTable(final Stack stackModel) {

        // Same one-column layout as the BDS table, filled from the CAS extension events.
        TableData tableData = new TableData(null);

        String columnHeaderName = EVENT_CAS;
        tableData.getColumnHeaderNames().add(columnHeaderName);

        List<ExtensionEvent> bdsExtensionEvents = stackModel.getCasExtensionEvents();
        for (ExtensionEvent ee : bdsExtensionEvents) {

            List<OmsItem> items = new ArrayList<OmsItem>();
            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);

            tableData.getRows().add(items);
        }

        return tableData;
    }

    /**
     * Creates an {@link TableData} for the FE stack extensions.
     * 
     * @param stackModel the stack model.
     * @return the FE table data.
     */
    private TableData createFETable(final Stack stackModel) {

        // Same one-column layout, filled from the FE extension events.
        TableData tableData = new TableData(null);

        String columnHeaderName = EVENT_FE;
        tableData.getColumnHeaderNames().add(columnHeaderName);

        List<ExtensionEvent> feExtensionEvents = stackModel.getFeExtensionEvents();
        for (ExtensionEvent ee : feExtensionEvents) {

            List<OmsItem> items = new ArrayList<OmsItem>();
            OmsItem item = createOmsExtensionItem(ee, stackModel);
            items.add(item);

            tableData.getRows().add(items);
        }

        return tableData;
    }

    /**
     * Builds each header list once, on the first call for that parallel flag, and reuses it while
     * the field stays non-null. The third argument of generateColumnHeaderNames selects the
     * parallel variant.
     */
    private List<String> getColumnHeaderNames(final Stack stack,
                                              final boolean isRunParallel) {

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
