/*
 * Holds a document table whose body rows sit in the inherited child list, while its headers,
 * footers and column definitions sit in three separate lists addressed by negative child indices
 * built from the HEADER_INDEX, FOOTER_INDEX and COLUMN_INDEX offsets. Edits such as adding or
 * removing a header, footer, column or rows, or moving a header, footer or column, are returned as
 * undoable operations that find the table again from a TreePosition when they run. Grid queries
 * (row index, cell position, cell range, column and row counts) are answered by short-lived DOM
 * visitors that walk one root in document order. Each of those visitors tracks rowspans with a
 * RowspanManager, so that columns still covered by a cell from a row above are skipped.
 * Instance-aware queries first map the given part instance to the one that belongs to the part
 * holding the table.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementTextResolver;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table extends NonLeafContentElement<ContainerElement, TableChild, Table, TableStyle, AbstractContainer> implements ContainerChild<ContainerElement, TableChild>,
		TableElement<ContainerElement, TableChild>, RowParentContentElement {

	private static final Logger LOGGER = StaticLoggerFactory.getLogger(Table.class);

	// Offset for negative indices to point to header, footer or column.
	public static final int HEADER_INDEX = -2;
	/**
	 * Footer i gets index FOOTER_INDEX - i, so footers fill -999 down to -1998; headers fill -2
	 * down to -998 (HEADER_INDEX - i), and columns use COLUMN_INDEX - i from -1999 downward. -1
	 * stays free because getChildElementIndex returns -1 for "not found", and indices of -1 or
	 * above are body children.
	 */
	public static final int FOOTER_INDEX = -999;
	/**
	 * Range checks throughout compare against these bounds in order: above FOOTER_INDEX means
	 * header, above COLUMN_INDEX means footer, and anything lower means column.
	 */
	public static final int COLUMN_INDEX = -1999;

	/**
	 * Header sections in display order; list position i is exposed to the tree as child index
	 * HEADER_INDEX - i.
	 */
	private final NullableDefaultElementList<TableHeader> mHeaders = new NullableDefaultElementList<>();
	/**
	 * Footer sections in display order; list position i is exposed as FOOTER_INDEX - i.
	 */
	private final NullableDefaultElementList<TableFooter> mFooters = new NullableDefaultElementList<>();
	/**
	 * Column definitions carrying ColumnStyle; list position i is exposed as COLUMN_INDEX - i. The
	 * list may be empty, and then column counts come from the cells.
	 */
	private final DefaultElementList<Column> mColumns = new DefaultElementList<>();

	/**
	 * Element list that reports itself as null while it has no entries, so code that checks
	 * Nullable treats an empty header or footer list as absent.
	 */
	private static class NullableDefaultElementList<E extends Element> extends DefaultElementList<E> implements Nullable {

		public boolean isNull() {

			return super.isEmpty();
		}
	}

	/**
	 * Instances are normally created through Builder.createInstance.
	 */
	protected Table(ContainerElement parent) {

		super(parent);
	}

	public DefaultElementList<TableHeader> getHeaders() {

		return mHeaders;
	}

	/**
	 * Appends at the end and then resets the cached child indices of the header list.
	 */
	protected void addHeader(TableHeader header) {

		mHeaders.add(header);
		resetChildIndexCaches(mHeaders);
	}

	/**
	 * Inserts at a plain list position (0 is the first header), not at an encoded child index, and
	 * resets cached indices from that position onward.
	 */
	public void addHeader(TableHeader header, int index) {

		mHeaders.add(index, header);
		resetChildIndexCaches(index, mHeaders);
	}

	/**
	 * Builds a new header and returns a compound operation that adds it and gives it one empty
	 * row; newElementIndex -1 appends after the last header.
	 */
	public Operation insertHeader(TreePosition caretPosition, int newElementIndex) throws OperationFailedException {

		return insertHeader(caretPosition, newElementIndex, null);
	}

	public Operation insertHeader(TreePosition caretPosition, int newElementIndex, AbstractPartInstance instance) throws OperationFailedException {

		// The new header is built without a parent; AddHeaderFooterOperation reparents it to this
		// table when it runs.
		TableElement element = (TableElement) TableHeader.builder(null).build();
		return enableTableElement(caretPosition, element, true, newElementIndex, instance);
	}

	public Operation insertFooter(TreePosition caretPosition, int newElementIndex) throws OperationFailedException {

		return insertFooter(caretPosition, newElementIndex, null);
	}

	public Operation insertFooter(TreePosition caretPosition, int newElementIndex, AbstractPartInstance instance) throws OperationFailedException {

		TableElement element = (TableElement) TableFooter.builder(null).build();
		return enableTableElement(caretPosition, element, false, newElementIndex, instance);
	}

	/**
	 * Shared by insertHeader and insertFooter. newElementIndex is an encoded child index, or -1 to
	 * append. The result is a ComplexOperation that first adds the element and then inserts an
	 * empty row into it, with the caret moved to a position inside the new element.
	 */
	private Operation enableTableElement(TreePosition caretPosition, TableElement element, boolean isHeader, int newElementIndex, AbstractPartInstance instance)
			throws OperationFailedException {

		// Starts as this table's own position and is extended below into the caret target for the
		// finished operation.
		TreePosition after = new TreePosition(this);
		int index;
		// The element is freshly built, so indexOf normally finds nothing and the append branch is
		// taken. Example: with two headers the index becomes HEADER_INDEX - 2 = -4, and
		// resolveHFIndex(-4) gives list slot 2, right after the existing headers.
		if (newElementIndex == -1) {
			index = isHeader ? mHeaders.indexOf((TableHeader) element) : mFooters.indexOf((TableFooter) element);
			if (isHeader) {
				index = index != -1 ? HEADER_INDEX - index : HEADER_INDEX - mHeaders.size();
			} else {
				index = index != -1 ? FOOTER_INDEX - index : FOOTER_INDEX - mFooters.size();
			}
		} else {
			index = newElementIndex;
		}

		// Position of the new header or footer itself under this table, used as the target of the
		// empty-row insertion.
		TreePosition row = new TreePosition(after, index);
		// Converts the encoded index back to a plain list slot for AddHeaderFooterOperation, e.g.
		// -4 becomes 2 and -1000 becomes 1.
		int elementIndex = resolveHFIndex(index);

		// Extends the path six levels: the first step is the new element's encoded index, and each
		// following step is child 0, so the caret lands at the first descendant five levels below
		// the new element.
		for (int i = 0; i < 6; i++) {
			if (i != 0) {
				index = 0;
			}
			after = new TreePosition(after, index);
		}

		// The add operation is queued before the row insertion because the row position resolves
		// to the new element, which has to be attached to the table by then.
		ComplexOperation operation = new ComplexOperation(false, caretPosition, after);
		Operation operation1 = new AddHeaderFooterOperation(caretPosition, element, isHeader, after, elementIndex);
		operation.addOperation(operation1);

		// Row insertion is delegated to an ElementOperator bound to the document that contains
		// this table.
		Document document = ElementFinder.getParentElement(this, Document.class);
		ElementOperator operator = new ElementOperator(document);

		Operation insertEmptyRowOperation = operator.insertEmptyRow(caretPosition, element, row, 0, this, instance);
		operation.addOperation(insertEmptyRowOperation);

		return operation;
	}

	/**
	 * Removes a header or footer without part-instance context.
	 */
	public Operation removeTableElement(TreePosition caretPosition, TableElement headerFooter) throws OperationFailedException {

		return removeTableElement(caretPosition, headerFooter, null);
	}

	/**
	 * Returns a compound operation that first deletes the element's content through
	 * ElementOperator and then detaches the element from the header or footer list.
	 */
	public Operation removeTableElement(TreePosition caretPosition, TableElement headerFooter, AbstractPartInstance instance) throws OperationFailedException {

		Element element = headerFooter;

		Document document = ElementFinder.getParentElement(this, Document.class);
		ElementOperator operator = new ElementOperator(document);

		// Anchored at the table's own position, which stays valid after the header or footer is
		// gone.
		ComplexOperation operation = new ComplexOperation(false, caretPosition, new TreePosition(this));
		operation.addOperation(operator.delete(caretPosition, element, false, instance));

		// The Undelete snapshot is taken from the element's state when this method runs, and
		// RemoveHeaderFooterOperation.doUndo rebuilds the element from it.
		operation.addOperation(new RemoveHeaderFooterOperation(new TreePosition(this), ((ContentElement) element).createUndelete(), headerFooter));

		return operation;
	}

	/**
	 * 
	 * @param element
	 *            must be {@link TableHeader} or {@link TableFooter}
	 * @param rowCount
	 *            new row count
	 * @throws OperationFailedException
	 *             if the operation failed
	 * @return the operation or null if nothing to change
	 */
	public Operation changeHeaderFooterRowCount(TableElement element, int rowCount) throws OperationFailedException {

		return changeHeaderFooterRowCount(element, rowCount, null);
	}

	/**
	 *
	 * @param element must be {@link TableHeader} or {@link TableFooter}
	 * @param rowCount new row count
	 * @param instance optional instance or null if no instance
	 * @throws OperationFailedException if the operation failed
	 * @return the operation or null if nothing to change
	 */
	public Operation changeHeaderFooterRowCount(TableElement element, int rowCount, AbstractPartInstance instance) throws OperationFailedException {

		// A negative target yields no operation.
		if (rowCount < 0) {
			return null;
		}
		// The element's direct children are taken as its rows. Example: 3 rows and a target of 1
		// give diff 2, so two rows are deleted; a target of 5 gives diff -2, so two rows are
		// inserted.
		int diff = element.getChildren().size() - rowCount;
		// When diff is 0, insertRows runs with a count of 0 and adds no sub-operations.
		return diff > 0 ? deleteRows(element, diff) : insertRows(element, Math.abs(diff), instance);
	}

	/**
	 * Adds count rows to a header or footer. An empty element gets empty rows inserted at its own
	 * position; otherwise each new row is inserted relative to the element's first cell, which is
	 * looked up once before the loop.
	 */
	private Operation insertRows(TableElement element, int count, AbstractPartInstance instance) throws OperationFailedException {

		ComplexOperation operation = new ComplexOperation(false);
		Document document = ElementFinder.getParentElement(this, Document.class);
		ElementOperator operator = new ElementOperator(document);

		// A null position marks an element without rows; it stays null, so every iteration takes
		// the empty-row path.
		TreePosition position = element.getChildren().isEmpty() ? null : new TreePosition(ElementFinder.findFirstDomElement(element, Cell.class));
		for (int i = 0; i < count; i++) {
			if (position == null) {
				operation.addOperation(operator.insertEmptyRow(new TreePosition(element), element, 0, instance));
			} else {
				operation.addOperation(operator.insertRow(position, null, true, instance));
			}
		}
		// The collected sub-operations are flattened through unwind before they are returned.
		return operation.unwind();
	}

	/**
	 * Returns an operation that applies the occurrence stored in data to its header or footer, and
	 * can restore the occurrence the element had when the operation was created.
	 */
	public Operation includeAt(TreePosition position, TableHeaderFooterDefinition data) {

		return new IncludeAtOperation(position, data);
	}

	/**
	 * Deletes count rows starting from the end of the element, and returns the flattened compound
	 * operation.
	 */
	private Operation deleteRows(TableElement element, int count) throws OperationFailedException {

		Document document = ElementFinder.getParentElement(this, Document.class);
		ElementOperator operator = new ElementOperator(document);

		ComplexOperation operation = new ComplexOperation(false);
		// Counts Row elements under the header or footer; the n-th lookups below go down from this
		// count.
		int childCount = ElementFinder.getElementCount(element, Row.class);
		for (int i = 0; i < count; i++) {
			// Asks for positions childCount, childCount - 1, and so on, so with 4 rows and count 2
			// the lookups are for positions 4 and 3.
			Row row = ElementFinder.findNthDomElement(element, Row.class, childCount - i);
			operation.addOperation(operator.deleteRow(new TreePosition(this), row));
		}

		return operation.unwind();
	}

	public DefaultElementList<TableFooter> getFooters() {

		return mFooters;
	}

	protected void addFooter(TableFooter footer) {

		mFooters.add(footer);
		resetChildIndexCaches(mFooters);
	}

	public void addFooter(TableFooter footer, int index) {

		mFooters.add(index, footer);
		resetChildIndexCaches(index, mFooters);
	}

	/**
	 * The index is read before removal so that cached child indices are reset from the removed
	 * slot onward.
	 */
	public void removeFooter(TableFooter footer) {
		int index = mFooters.indexOf(footer);
		mFooters.remove(footer);
		resetChildIndexCaches(index, mFooters);
	}
	
	/**
	 * Same as removeFooter: the index is captured first, then the header is removed and caches
	 * from that slot on are reset.
	 */
	public void removeHeader(TableHeader header) {
		int index = mHeaders.indexOf(header);
		mHeaders.remove(header);
		resetChildIndexCaches(index, mHeaders);
	}
	/**
	 * True exactly when the table has neither headers nor footers; columns and body rows play no
	 * part.
	 */
	public boolean isLayoutTable() {
		if (mHeaders.isEmpty() && mFooters.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	public ElementList<Column> getColumns() {

		return mColumns;
	}

	protected void addColumn(Column column) {

		mColumns.add(column);
	}

	/**
	 * Returns an undoable insertion of column at plain list position index; nothing changes until
	 * the operation runs.
	 */
	public Operation insertColumn(Column column, int index) {

		return new InsertColumnOperation(new TreePosition(this), index, column);
	}

	/**
	 * Uses the two-argument InsertColumnOperation constructor, which holds no column; its doUndo
	 * takes the column at index out of the list and keeps it, so a later redo can put the same
	 * object back.
	 */
	public Operation removeColumn(int index) {

		return new InsertColumnOperation(new TreePosition(this), index);
	}

	/**
	 * Returns null when the column's current value of property already equals value, treating two
	 * nulls as equal; otherwise returns an operation that keeps both the old and new value.
	 */
	public <T, X extends PropertyGroup> Operation getChangeColumnStyleOperation(TreePosition caretPosition, Column column, Property<T, X> property, T value) {

		Object originalValue = findPropertyValue(column.getStyle(), property);
		// findPropertyValue reads the value currently in effect on the column's style, and that
		// value is stored for undo.
		if (Utils.nullEqual(value, originalValue)) {
			return null;
		}

		// The column is identified by its list index at this moment, so the operation depends on
		// the columns keeping their order until it runs.
		return new ChangeColumnStyleOperation(new TreePosition(this), caretPosition, null, property, originalValue, value, mColumns.indexOf(column));
	}

	/**
	 * Compares the widest row, counted with rowspans and colspans under the given instance path,
	 * with the number of declared columns, and builds an AUTO-width column for each one missing.
	 */
	public void checkColumnCount(PartInstancePath path) {

		// Example: if one row has cells of colspans 2 and 1, the count is 3; with one declared
		// column, two AUTO columns are built.
		int count = new TableColumnCounter(path).getMaxColumnCount(this);
		for (int i = mColumns.size(); i < count; i++) {
			// The built Column is not kept here; the table is passed to Column.builder as its
			// parent.
			ColumnStyle style = ColumnStyle.builder().setColumnWidth(ColumnWidth.AUTO).build();
			Column.builder(this).setStyle(style).build();
		}
	}

	public int getRowCount() {

		return getRowCount(this);
	}

	public static int getRowCount(TableElement root) {

		return getRowCount(root, false);
	}
	
	/**
	 * skipHeaderFooter true counts body rows only; false also counts the rows of headers and
	 * footers. A null root counts as 0.
	 */
	public static int getRowCount(TableElement root, boolean skipHeaderFooter) {

		if (root == null) {
			return 0;
		}
		// A new counter is created per call because it stores the root and flag in fields while
		// visiting.
		TableRowCounter counter = new TableRowCounter();
		return counter.getElementCount(root, skipHeaderFooter);
	}

	public int getColumnCount() {

		return getColumnCount(null);
	}

	/**
	 * Declared columns take priority: their count is returned as is, and the cell grid is only
	 * counted when the table has no Column definitions.
	 */
	public int getColumnCount(PartInstancePath path) {

		if (mColumns.isEmpty()) {
			return new TableColumnCounter(path).getMaxColumnCount(this);
		} else {
			return getColumnsSize();
		}
	}

	public int getColumnsSize() {
		return mColumns.size();
	}

	/**
	 * Zero-based index of row inside its own table, header or footer, with rowspans and colspans
	 * resolved under the given part instance.
	 */
	public static int getRowIndex(Row row, AbstractPartInstance instance) {

		TableElement rowParent = (TableElement) ElementFinder.getRowParent(row);
		// The row's parent decides the root, so a header row is counted from the header's first
		// row, not from the table's first row.
		instance = findTableParentInstance(rowParent, instance);

		TablePositionVisitor visitor = new TablePositionVisitor(new PartInstancePath(instance));
		return visitor.getRowPosition(row, rowParent);
	}

	/**
	 * Row lookup without part-instance context; see the static getRowAt.
	 */
	public Row getRowAt(int rowIndex) {

		return getRowAt(rowIndex, this);
	}

	public Cell getCellAt(int column, int row) {

		return getCellAt(column, row, null);
	}

	public Cell getCellAt(int column, int row, AbstractPartInstance instance) {

		return getCellAt(column, row, this, instance);
	}

	public List<Cell> getCells(TablePosition start, TablePosition end) {

		return getCells(start, end, this);
	}

	public static Row getRowAt(int row, TableElement element) {

		TableElementVisitor visitor = new TableElementVisitor();
		return visitor.getRowAt(row, element);
	}

	public static Row getRowAtOrNull(int row, TableElement element) {

		TableElementVisitor visitor = new TableElementVisitor();
		return visitor.getRowAtOrNull(row, element);
	}

	/**
	 * Finds the cell that covers grid slot (column, row) inside element; a cell spanning into that
	 * slot from above or from the left also matches.
	 */
	public static Cell getCellAt(int column, int row, TableElement element, AbstractPartInstance instance) {

		TablePosition position = new TablePosition(column, row);

		// Maps the caller's instance to the one that belongs to the part holding the element,
		// which the visitor's PartInstancePath needs to read spans.
		instance = findTableParentInstance(element, instance);

		TableElementVisitor visitor = new TableElementVisitor(new PartInstancePath(instance));
		List<Cell> cells = visitor.getCells(position, position, element);
		// With start equal to end, only the covering cell can overlap the slot, so the first match
		// is the result; null when nothing covers it.
		return cells.isEmpty() ? null : cells.get(0);
	}

	/**
	 * TableElement knows nothing about instances and so has to find the parent instance by parent of part.
	 */
	private static AbstractPartInstance findTableParentInstance(Element element, AbstractPartInstance instance) {

		if (instance == null) {
			return null;
		}
		// The instance list of the part that contains the element decides which instance in the
		// caller's chain applies.
		AbstractPart parentPart = ElementFinder.getParentAbstractPart(element);
		PartInstanceIndex index = parentPart.getPartInstanceIndex();
		List<AbstractPartInstance> instances = index.getPartInstanceList(parentPart);

		// Walks up from the given instance through its parents and stops at the first one that the
		// part's index lists. If none is listed, the instance passed in is returned unchanged.
		for (AbstractPartInstanceParent<?, ?> parentInstance = instance; parentInstance != null; parentInstance = parentInstance.getParent()) {
			if (instances.contains(parentInstance)) {
				instance = (AbstractPartInstance) parentInstance;
				break;
			}
		}
		return instance;
	}

	/**
	 * Returns every cell that overlaps the rectangle between the two corners, in visiting order.
	 * The corners may be given in any order, and a null element yields an empty list.
	 */
	public static List<Cell> getCells(TablePosition start, TablePosition end, TableElement element) {

		if (element == null) {
			return Collections.emptyList();
		}
		TableElementVisitor visitor = new TableElementVisitor();
		// Example: start (3,1) and end (1,4) become min (1,1) and max (3,4) before the visitor
		// runs.
		TablePosition minPosition = new TablePosition(Math.min(start.getColumn(), end.getColumn()), Math.min(start.getRow(), end.getRow()));
		TablePosition maxPosition = new TablePosition(Math.max(start.getColumn(), end.getColumn()), Math.max(start.getRow(), end.getRow()));
		return visitor.getCells(minPosition, maxPosition, element);
	}

	/**
	 * Collects all cells in one column: body cells first, then those of each header, then those of
	 * each footer.
	 */
	public List<Cell> getCells(int column) {

		List<Cell> result = new ArrayList<>();
		// Row bounds from Integer.MIN_VALUE to MAX_VALUE take every row of the root.
		TablePosition start = new TablePosition(column, Integer.MIN_VALUE);
		TablePosition end = new TablePosition(column, Integer.MAX_VALUE);
		List<Cell> cells = getCells(start, end);
		result.addAll(cells);
		// Headers and footers are queried one by one because the visitor skips any header or
		// footer that is not its root.
		for (TableHeader header : mHeaders) {
			result.addAll(getCells(start, end, header));
		}
		for (TableFooter footer : mFooters) {
			result.addAll(getCells(start, end, footer));
		}
		return result;
	}

	public static TablePosition getCellPosition(Cell cell) {

		return getCellPosition(cell, null);
	}

	/**
	 * Returns a body, header or footer TablePosition, depending on which kind of element is the
	 * cell's row parent.
	 */
	public static TablePosition getCellPosition(Cell cell, AbstractPartInstance instance) {

		// getRowParent yields the table, header or footer that directly holds the row, and grid
		// coordinates are counted within it.
		TableElement table = (TableElement) ElementFinder.getRowParent(cell);

		instance = findTableParentInstance(table, instance);

		TablePositionVisitor visitor = new TablePositionVisitor(new PartInstancePath(instance));
		return visitor.getCellPosition(cell, table);
	}

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {

		return visitor.visitTableStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {

		return visitor.visitTableEnd(this, currentResult);
	}

	/**
	 * Visits in display order: headers, body rows, then footers. When visiting backward, the order
	 * is reversed.
	 */
	@Override
	public DOMVisitorResult visitChildren(DOMVisitor visitor, Map userData) throws DOMVisitorException {

		// Backward visits are handled by a separate method that walks the encoded indices from the
		// end.
		if (!visitor.isVisitingForward()) {
			return visitChildrenBackward(visitor, userData);
		}
		// ABORT from any child stops the whole traversal. SKIP_SIBLINGS stops the table's
		// remaining children but returns CONTINUE, so the visitor still moves on past the table.
		for (Element header : getHeaders()) {
			DOMVisitorResult headerResult = header.accept(visitor, userData);
			if (DOMVisitorResult.ABORT.equals(headerResult)) {
				return DOMVisitorResult.ABORT;
			} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(headerResult)) {
				return DOMVisitorResult.CONTINUE;
			}
		}
		// The body rows come from the inherited child list, between headers and footers.
		DOMVisitorResult superResult = super.visitChildren(visitor, userData);
		if (DOMVisitorResult.ABORT.equals(superResult)) {
			return DOMVisitorResult.ABORT;
		} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(superResult)) {
			return DOMVisitorResult.CONTINUE;
		}
		// The result variable is reused for footers; the same ABORT and SKIP_SIBLINGS handling
		// applies.
		for (Element footer : getFooters()) {
			superResult = footer.accept(visitor, userData);
			if (DOMVisitorResult.ABORT.equals(superResult)) {
				return DOMVisitorResult.ABORT;
			} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(superResult)) {
				return DOMVisitorResult.CONTINUE;
			}
		}

		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Mirror of the forward order: footers last to first, then body, then headers last to first,
	 * all resolved through encoded indices.
	 */
	private DOMVisitorResult visitChildrenBackward(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		// With 3 footers, i runs -1001, -1000, -999, which resolves to footers 2, 1, 0.
		for (int i = FOOTER_INDEX - getFooters().size() + 1; i <= FOOTER_INDEX; i++) {
			DOMVisitorResult accept = resolveChildElement(i).accept(visitor, userData);
			if (DOMVisitorResult.ABORT.equals(accept)) {
				return DOMVisitorResult.ABORT;
			} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
				return DOMVisitorResult.CONTINUE;
			}
		}
		DOMVisitorResult accept = super.visitChildren(visitor, userData);
		if (DOMVisitorResult.ABORT.equals(accept)) {
			return DOMVisitorResult.ABORT;
		} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
			return DOMVisitorResult.CONTINUE;
		}
		// With 2 headers, i runs -3 then -2, which gives headers 1 then 0.
		for (int i = HEADER_INDEX - getHeaders().size() + 1; i <= HEADER_INDEX; i++) {
			accept = resolveChildElement(i).accept(visitor, userData);
			if (DOMVisitorResult.ABORT.equals(accept)) {
				return DOMVisitorResult.ABORT;
			} else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
				return DOMVisitorResult.CONTINUE;
			}
		}
		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Maps header, footer and column children to their encoded negative indices and leaves other
	 * children to the base class.
	 */
	@Override
	public int getChildElementIndex(Element child) {

		// A null child yields -1, the same value as "not found".
		if (child == null) {
			return -1;
		}
		// Example: the second header (list index 1) gives -2 - 1 = -3. A header that is not in the
		// list gives indexOf -1, and so -2 + 1 = -1.
		if (child instanceof TableHeader) {
			return HEADER_INDEX - mHeaders.indexOf((TableHeader) child);
		}
		if (child instanceof TableFooter) {
			return FOOTER_INDEX - mFooters.indexOf((TableFooter) child);
		}
		if (child instanceof Column) {
			return COLUMN_INDEX - mColumns.indexOf((Column) child);
		}
		return super.getChildElementIndex(child);
	}

	/**
	 * Returns the encoded index of the next (up false) or previous (up true) child in the same
	 * list, or -1 past either end. Body children are left to the base class.
	 */
	@Override
	public int getSiblingElementIndex(Element child, boolean up) {

		int index = getChildElementIndex(child);
		// Indices of -1 and above belong to the body or to "not found".
		if (index >= -1) {
			return super.getSiblingElementIndex(child, up);
		} else if (index > FOOTER_INDEX) { // headers
			// Decodes to a list index and steps by one. Example: header -3 (index 1) with up gives
			// 0, returned as -2; without up gives 2, returned as -4 only if a third header exists.
			index = up ? HEADER_INDEX - index - 1 : HEADER_INDEX - index + 1;
			return index >= 0 && index < mHeaders.size() ? HEADER_INDEX - index : -1;
		} else if (index > COLUMN_INDEX) { // footers
			index = up ? FOOTER_INDEX - index - 1 : FOOTER_INDEX - index + 1;
			return index >= 0 && index < mFooters.size() ? FOOTER_INDEX - index : -1;
		} else { // columns
			index = up ? COLUMN_INDEX - index - 1 : COLUMN_INDEX - index + 1;
			return index >= 0 && index < mColumns.size() ? COLUMN_INDEX - index : -1;
		}
	}

	/**
	 * Inverse of getChildElementIndex for negative indices. Body indices go to the base class.
	 */
	@Override
	public Element resolveChildElement(int index) {

		if (index <= HEADER_INDEX) {
			if (index > FOOTER_INDEX) { // headers
				// Both values are negative, so this equals HEADER_INDEX - index. Example: -4 gives
				// 4 - 2 = 2, the third header; a footer index of -1001 gives 1001 - 999 = 2.
				index = Math.abs(index) - Math.abs(HEADER_INDEX);
				return mHeaders.get(index);
			} else if (index > COLUMN_INDEX) { // footers
				index = Math.abs(index) - Math.abs(FOOTER_INDEX);
				return mFooters.get(index);
			} else { // columns
				index = Math.abs(index) - Math.abs(COLUMN_INDEX);
				return mColumns.get(index);
			}
		} else {
			return super.resolveChildElement(index);
		}
	}

	/**
	 * Decodes an encoded header, footer or column index to its plain list slot; indices above
	 * HEADER_INDEX are returned unchanged. Example: -1999 gives 0 and -2000 gives 1.
	 */
	public static int resolveHFIndex(int index) {
		if (index <= HEADER_INDEX) {
			if (index > FOOTER_INDEX) { // headers
				index = Math.abs(index) - Math.abs(HEADER_INDEX);
			} else if (index > COLUMN_INDEX) { // footers
				index = Math.abs(index) - Math.abs(FOOTER_INDEX);
			} else { // columns
				index = Math.abs(index) - Math.abs(COLUMN_INDEX);
			}
		}
		return index;
	}

	/**
	 * True for encoded header indices, -2 down to -998.
	 */
	public static boolean isHeaderIndex(int index) {
		if (index <= HEADER_INDEX && index > FOOTER_INDEX) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True for encoded footer indices, -999 down to -1998.
	 */
	public static boolean isFooterIndex(int index) {
		if (index <= FOOTER_INDEX && index > COLUMN_INDEX) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the selection is a cell selection in body rows that, once rowspans are counted,
	 * covers every body row of the table.
	 */
	public static boolean isDeletableTableSelected(TextSelection selection, Element dom) {

		if (!selection.isTableSelection(dom)) {
			return false;
		}
		// The method reads the first selected cell, so it relies on isTableSelection returning
		// true only when there are selected cells.
		List<Cell> cells = selection.getSelectedCells(dom);
		// A selection that starts in a header or footer does not qualify.
		if (ElementFinder.getParentElement(cells.get(0), TableHeader.class) != null || ElementFinder.getParentElement(cells.get(0), TableFooter.class) != null) {
			return false;
		}
		Table table = ElementFinder.getParentElement(cells.get(0), Table.class);
		// Each row is collected once; rows reached only through rowspans are added as well.
		List<Row> rows = new ArrayList<>();
		for (Cell cell : cells) {
			Row row = ElementFinder.getParentElement(cell, Row.class);
			if (!rows.contains(row)) {
				rows.add(row);
			}
			// A cell with rowspan 3 also covers the next two rows, even when no selected cell lies
			// in them.
			addSpannedRows(rows, row, cell, selection.getStartPositionInstance());
		}
		// Compared with the body row count (headers and footers skipped). Example: a 4-row body
		// with cells selected in rows 0 and 2, each with rowspan 2, gives rows 0 through 3 and
		// returns true.
		if (rows.size() == getRowCount(table, true)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds to rows the rows below row that cell spans into; rows past the end of the table and
	 * rows already listed are left out.
	 */
	private static void addSpannedRows(List<Row> rows, Row row, Cell cell, AbstractPartInstance instance) {

		Table table = ElementFinder.getParentElement(row, Table.class);
		// Row index and rowspan are both read under the selection's instance, so that grid and
		// spans match.
		int index = getRowIndex(row, instance);
		int rowspan = cell.getRowSpan(instance);
		// Example: index 4 with rowspan 3 adds the rows at 5 and 6; a rowspan of 1 adds nothing.
		for (int i = 1; i < rowspan; i++) {
			row = table.getRowAt(index + i);
			if (row != null && !rows.contains(row)) {
				rows.add(row);
			}
		}
	}

	/**
	 * True when the first selected cell is the body's top-left cell and the last is its
	 * bottom-right cell; cells in between are not checked.
	 */
	public static boolean isWholeTableSelected(TextSelection textSelection, Element dom) {

		List<Cell> selectedCells = textSelection.getSelectedCells(dom);
		if (selectedCells == null || selectedCells.isEmpty()) {
			return false;
		}

		Cell cell = selectedCells.get(0);
		if (ElementFinder.getParentElement(cell, TableHeader.class) != null || ElementFinder.getParentElement(cell, TableFooter.class) != null) {
			return false;
		}

		Table table = cell.getParentTable();
		// Identity comparison: the first selected cell has to be the very cell that covers slot
		// (0,0).
		if (table.getCellAt(0, 0) == cell) {
			int rowCount = getRowCount(table, true);
			int columnCount = table.getColumnCount();
			// Example: a body of 3 rows and 4 columns needs the last selected cell to be the one
			// covering (3,2). Column count uses declared columns when there are any.
			if (selectedCells.get(selectedCells.size() - 1) == table.getCellAt(columnCount - 1, rowCount - 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the headers in order and, within each, goes down the given column row by row,
	 * returning the first non-empty resolved text; null when all are empty or there are no
	 * headers.
	 */
	public String getHeaderText(int column, AbstractPartInstance instance) {

		ElementTextResolver resolver = new ElementTextResolver();
		for (TableHeader header : mHeaders) {
			int i = 0;
			Cell cell;
			// The loop ends at the first row index where no cell covers the column, which includes
			// running past the header's last row.
			while ((cell = getCellAt(column, i, header, instance)) != null) {
				String text = resolver.resolve(cell, instance);
				// Cells whose resolved text is empty are passed over, so the text may come from a
				// lower header row or a later header.
				if (!Utils.isEmpty(text)) {
					return text;
				}
				i++;
			}
		}
		return null;
	}


	/**
	 * Adds the extension definitions of headers and footers after those of the body.
	 */
	@Override
	public List<ExtensionDef> getExtensionDefinitions(boolean includePartRefs) {
		List<ExtensionDef> result = super.getExtensionDefinitions(includePartRefs);
		mHeaders.forEach(h -> result.addAll(h.getExtensionDefinitions(includePartRefs)));
		mFooters.forEach(f -> result.addAll(f.getExtensionDefinitions(includePartRefs)));
		return result;
	}

	/**
	 * Negative indices remove from the header, footer or column list and return null; other
	 * indices go to the base class, which returns the removed body child.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TableChild removeChild(int childIndex) {

		// Decoding uses the same arithmetic as resolveChildElement, so -3 removes header 1 and
		// -1999 removes column 0.
		if (childIndex <= HEADER_INDEX) {
			if (childIndex > FOOTER_INDEX) { // headers
				childIndex = Math.abs(childIndex) - Math.abs(HEADER_INDEX);
				mHeaders.remove(childIndex);
			} else if (childIndex > COLUMN_INDEX) { // footers
				childIndex = Math.abs(childIndex) - Math.abs(FOOTER_INDEX);
				mFooters.remove(childIndex);
			} else { // columns
				childIndex = Math.abs(childIndex) - Math.abs(COLUMN_INDEX);
				mColumns.remove(childIndex);
			}
			return null;
		}
		return super.removeChild(childIndex);
	}

	@Override
	protected TableStyle createEmptyStyle() {

		return TableStyle.builder().setElement(this).build();
	}

	@Override
	public Class<TableStyle> getStyleType() {

		return TableStyle.class;
	}

	/**
	 * Columns hold their own styles, so their references are resolved together with the table's.
	 */
	@Override
	public void resolveStyleReferences(boolean force) {

		super.resolveStyleReferences(force);

		for (Column column : mColumns) {
			column.resolveStyleReferences(force);
		}
	}

	/**
	 * Walks up the parent chain from the given element, the element itself included, and returns
	 * the first Table. Throws IllegalStateException when the chain ends without one.
	 */
	static Table getParentTable(Element<? extends Element, ? extends Element> tableElement) {

		Element<? extends Element, ? extends Element> current = tableElement;
		while (current != null) {
			if (current instanceof Table) {
				return (Table) current;
			}
			current = current.getParent();
		}
		throw new IllegalStateException("No parent table found for table element: " + tableElement);
	}
	
	/**
	 * Collects parts in display order, headers, body, footers, matching the forward visiting
	 * order.
	 */
	@Override
	public void getParts(List<AbstractPart> childrenList) 
	{
		for (TableHeader tableHeader : getHeaders())
			tableHeader.getParts(childrenList);
		super.getParts(childrenList);
		for (TableFooter tableFooter : getFooters()) 
			tableFooter.getParts(childrenList);
	};
	
	/**
	 * Generates ids for headers, then the body, then footers, in the same order as getParts.
	 */
	@Override
	public void generateElementId()
	{
		for (TableHeader tableHeader : getHeaders())
			tableHeader.generateElementId();
		super.generateElementId();
		for (TableFooter tableFooter : getFooters()) 
			tableFooter.generateElementId();
		
		
	};


	@Override
	public Builder getBuilder(ContainerElement parent) {

		return builder(parent);
	}

	public static Builder builder(ContainerElement parent) {

		return new Builder(parent);
	}

	/**
	 * Builder for tables; header, footer and column lists are filled through setHeaders,
	 * setFooters and setColumns, which write into the instance being built.
	 */
	public static class Builder extends NonLeafContentElement.Builder<Table, Builder, ContainerElement> {

		private Builder(ContainerElement parent) {

			super(parent);
		}

		@Override
		protected Table createInstance() {

			return new Table(mParent);
		}

		@Override
		public Table.Builder setElement(Table element) {

			return super.setElement(element);
		}

		/**
		 * Adds every given header to the built table's header list, after any that are already
		 * there.
		 */
		public Builder setHeaders(DefaultElementList<TableHeader> headers) {

			getBuiltInstance().mHeaders.addAll(headers);
			return this;
		}

		public Builder setFooters(DefaultElementList<TableFooter> footers) {

			getBuiltInstance().mFooters.addAll(footers);
			return this;
		}

		/**
		 * Adds columns one at a time through Table.addColumn.
		 */
		public Builder setColumns(DefaultElementList<Column> columns) {

			Table table = getBuiltInstance();
			for (Column column : columns) {
				table.addColumn(column);
			}
			return this;
		}

		public void addHeader(TableHeader child) {
		}

		public void addFooter(TableFooter child) {
		}

		public Builder addColumn(Column column) {

			return this;
		}


		/**
		 * After the base copy, the header, footer and column lists of the new table are emptied,
		 * and each child of the source is cloned with the new table as parent.
		 */
		@Override
		public Builder copyFrom(Table instanceToCopy) {

			super.copyFrom(instanceToCopy);

			// getList exposes the backing list, so clearing it empties the table's header list
			// directly.
			getBuiltInstance().mHeaders.getList().clear();
			for (TableHeader header : instanceToCopy.mHeaders) {
				header.clone(getBuiltInstance());
			}

			getBuiltInstance().mFooters.getList().clear();
			for (TableFooter footer : instanceToCopy.mFooters) {
				footer.clone(getBuiltInstance());
			}

			getBuiltInstance().mColumns.getList().clear();
			for (Column column : instanceToCopy.mColumns) {
				column.clone(getBuiltInstance());
			}

			return this;
		}
	}

	@Override
	protected Builder createCopyBuilder(ContainerElement parent) {

		return builder(parent);
	}

	@Override
	public Undelete<Table> createUndelete() {

		return new UndeleteImpl(this, getParent());
	}

	/**
	 * Rebuilds a deleted table; on top of the base content handling, it restores the column
	 * definitions.
	 */
	private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Table, Builder> {

		protected UndeleteImpl(Table element, Element parent) {

			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {

			return Table.builder(null);
		}

		/**
		 * Passes the deleted table's column list to the builder, so the rebuilt table gets the
		 * same column objects.
		 */
		@Override
		protected void initializeBuilder(Table element, Builder builder) {

			super.initializeBuilder(element, builder);
			builder.setColumns((DefaultElementList<Column>) element.getColumns());
		}

		/**
		 * The column list is emptied before the base reinitialisation, so columns added through
		 * initializeBuilder are replaced, not doubled.
		 */
		@Override
		protected void reinitializeBuilder(Table element, Builder builder) {

			Table table = builder.getBuiltInstance();
			if (table.mColumns != null) {
				table.mColumns.getList().clear();
			}
			super.reinitializeBuilder(element, builder);
		}
	}

	/**
	 * Orders cells from the last row to the first; cells whose row ranges overlap are ordered by descending column.
	 */
	public static class ReverseOrderTableCellPositionComparator implements Comparator<Cell> {

		/**
		 * Positions and rowspans are read without part-instance context.
		 */
		@Override
		public int compare(Cell cell1, Cell cell2) {

			TablePosition position1 = getCellPosition(cell1);
			TablePosition position2 = getCellPosition(cell2);
			// Last row covered by each cell. Example: a cell at row 2 with rowspan 3 ends at row
			// 4.
			int lastRow1 = position1.getRow() + cell1.getRowSpan(null) - 1;
			int lastRow2 = position2.getRow() + cell2.getRowSpan(null) - 1;
			// The row ranges overlap when either cell starts inside the other's range. Example:
			// rows 0 to 2 and a cell starting at row 1 overlap, so the one in the higher column
			// comes first.
			if (position1.getRow() >= position2.getRow() && position1.getRow() <= lastRow2
					|| position2.getRow() >= position1.getRow() && position2.getRow() <= lastRow1) {
				return position2.getColumn() - position1.getColumn();
			}
			// Otherwise the cell whose span ends lower comes first.
			return lastRow2 - lastRow1;
		}
	}

	/**
	 * Tracks the current column index while a row is walked, and which columns are still covered
	 * by rowspans from rows above. The expected order per row is setColumnIndex(-1) and
	 * decreaseRowspans, then for each cell incColumnIndex, checkRowspans and addSpans.
	 */
	public static class RowspanManager {

		/**
		 * Column of the cell being visited; -1 before the first cell of a row. After addSpans it
		 * points at the last column that cell covers.
		 */
		private int mColumnIndex = -1;

		/**
		 * Column index mapped to the number of rows, the current one included, that the column
		 * stays covered; a null value marks a column that is free again.
		 */
		private Map<Integer, Integer> mRowspans = new HashMap<>();

		/**
		 * Counts every covered column down by one row. Example: a rowspan of 2 stored on row r
		 * becomes 1 on row r+1, so the column is skipped there, and null on row r+2, so it is
		 * free.
		 */
		public void decreaseRowspans() {

			for (Map.Entry<Integer, Integer> e : mRowspans.entrySet()) {
				Integer key = e.getKey();
				Integer value = e.getValue();
				// Entries already counted down to null stay in the map and are passed over.
				if (value == null) {
					continue;
				} else if (value == 1) {
					// Only values of existing keys are replaced here, so iterating the entry set
					// while writing stays valid.
					mRowspans.put(key, null);
				} else {
					mRowspans.put(key, value - 1);
				}
			}
		}

		/**
		 * Moves the current column right past every covered column and returns the first free one.
		 */
		public int checkRowspans() {

			// skips columns still occupied by a rowspan from a row above
			for (int i = mColumnIndex; i <= mColumnIndex; i++) {
				// The loop bound grows as mColumnIndex grows, so it keeps going while columns are
				// covered. Example: with columns 1 and 2 covered and index 1, it moves to 3 and
				// stops.
				Integer value = mRowspans.get(i);
				if (value != null && value > 0) {
					mColumnIndex++;
				}
			}

			return mColumnIndex;
		}

		public void setColumnIndex(int index) {

			this.mColumnIndex = index;
		}

		/**
		 * Marks the cell's columns as covered for rowspan rows, then moves the index to its last
		 * column so that the next incColumnIndex goes just past it.
		 */
		public void addSpans(int rowspan, int colspan) {

			// A rowspan of 1 marks nothing, because the next row never needs to skip these
			// columns.
			if (rowspan > 1) {
				for (int i = 0; i < colspan; i++) {
					mRowspans.put(mColumnIndex + i, rowspan);
				}
			}
			// Example: a cell at column 2 with colspan 3 leaves the index at 4, and the next cell
			// starts at 5 or later.
			mColumnIndex += colspan - 1;
		}

		/**
		 * Steps to the column after the previous cell; checkRowspans must follow to skip covered
		 * columns.
		 */
		public int incColumnIndex() {

			return ++mColumnIndex;
		}

		public int getColumnIndex() {
			return mColumnIndex;
		}
	}

	/**
	 * Finds the grid row of a row, or the grid row and column of a cell, inside one root. The
	 * traversal stops as soon as the target is reached, so the counters then hold its position.
	 */
	private static class TablePositionVisitor extends DOMVisitorAdapter {

		private final RowspanManager mRowspanManager = new RowspanManager();
		private TableElement mRoot;
		private Row mRow;
		private Cell mCell;
		/**
		 * Incremented on each row start, so it is 0 once the first row is reached.
		 */
		private int mRowIndex = -1;

		TablePositionVisitor(PartInstancePath path) {

			super(true, path);
		}

		/**
		 * Visits until mRow is reached and returns the row count at that point. If the row is
		 * never reached, the index of the last row visited is returned.
		 */
		int getRowPosition(Row row, TableElement element) {

			this.mRow = row;
			this.mRoot = element;
			try {
				element.accept(this, null);
			} catch (DOMVisitorException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			return mRowIndex;
		}

		/**
		 * Setting mCell makes the row match continue into the cells until the target cell aborts
		 * the walk with the column index on that cell.
		 */
		TablePosition getCellPosition(Cell cell, TableElement element) {

			this.mCell = cell;
			this.mRow = ElementFinder.getParentElement(cell, Row.class);

			this.mRoot = element;
			try {
				element.accept(this, null);
			} catch (DOMVisitorException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			// The kind of the root decides whether the position is marked as header, footer or
			// body.
			if (element instanceof TableHeader) {
				return TablePosition.headerPosition(mRowspanManager.getColumnIndex(), mRowIndex);
			} else if (element instanceof TableFooter) {
				return TablePosition.footerPosition(mRowspanManager.getColumnIndex(), mRowIndex);
			} else {
				return new TablePosition(mRowspanManager.getColumnIndex(), mRowIndex);
			}
		}

		/**
		 * Resets the column walk and counts rowspans down before any cell of the new row is looked
		 * at.
		 */
		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {

			// Counting down after the reset keeps covers from earlier rows in effect for this
			// row's cells.
			mRowspanManager.setColumnIndex(-1);
			mRowIndex++;
			mRowspanManager.decreaseRowspans();

			// Row lookups stop at the row itself; cell lookups need to visit the row's cells.
			if (element == mRow) {
				if (mCell == null) { // only row position
					return DOMVisitorResult.ABORT;
				}
			}

			return super.visitRowStart(element, userData);
		}

		/**
		 * Steps to the next free column; the target cell aborts before its own spans are recorded,
		 * so the column index stays on it.
		 */
		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

			mRowspanManager.incColumnIndex();
			mRowspanManager.checkRowspans();

			// Cells are compared by identity.
			if (element == mCell) {
				return DOMVisitorResult.ABORT;
			}

			// Spans are read under the current part instance, so instance-specific spans shift
			// later columns the same way they do on screen.
			int colspan = element.getColSpan(getCurrentInstance());
			int rowspan = element.getRowSpan(getCurrentInstance());
			mRowspanManager.addSpans(rowspan, colspan);

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		/**
		 * Headers and footers other than the root are skipped, so body lookups never count their
		 * rows.
		 */
		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableHeaderStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableFooterStart(element, userData);
		}
	}

	/**
	 * Collects the cells that overlap a rectangle of grid slots, or finds the row at an index.
	 * Walking stops once past the end row, and each row stops once past the end column.
	 */
	private static class TableElementVisitor extends DOMVisitorAdapter {

		private final RowspanManager mRowspanManager = new RowspanManager();
		private TablePosition mStart;
		private TablePosition mEnd;
		private int mRowIndex = -1;
		private Row mRow;
		/**
		 * Results of one run; the visitor is created for each lookup, so the list starts empty.
		 */
		private final List<Cell> mCells = new ArrayList<>();
		private TableElement mRoot;

		TableElementVisitor(PartInstancePath path) {

			super(true, path);
		}

		TableElementVisitor() {

			super(false, null);
		}

		/**
		 * Visits the root and returns the cells gathered; on a visitor error the cells found so
		 * far are returned.
		 */
		List<Cell> getCells(TablePosition start, TablePosition end, TableElement element) {

			this.mStart = start;
			this.mEnd = end;
			this.mRoot = element;
			try {
				element.accept(this, null);
			} catch (DOMVisitorException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			return mCells;
		}

		/**
		 * Runs the cell walk with a single slot (0, index); mRow then holds the last row visited
		 * at or before index.
		 */
		Row getRowAt(int index, TableElement element) {

			TablePosition position = new TablePosition(0, index);
			this.mStart = position;
			this.mEnd = position;
			mRoot = element;
			try {
				element.accept(this, null);
			} catch (DOMVisitorException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			// When the table has fewer rows than index + 1, this is the last row, not null;
			// getRowAtOrNull handles that case.
			return mRow;
		}

		/**
		 * Example: with 3 rows, index 2 ends with mRowIndex 2 and returns that row; index 3 ends
		 * with mRowIndex 2, below 3, and returns null.
		 */
		Row getRowAtOrNull(int index, TableElement element) {

			Row row = getRowAt(index, element);
			// When the wanted row exists, the walk goes one row further before aborting, so
			// mRowIndex reaches at least index.
			if (mRowIndex < index) {
				return null;
			}
			return row;
		}

		/**
		 * Rows past the end row abort the walk; rows before the start are still visited so their
		 * rowspans are tracked.
		 */
		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {

			mRowspanManager.setColumnIndex(-1);
			mRowIndex++;
			mRowspanManager.decreaseRowspans();
			// The row counter has already moved forward here, which getRowAtOrNull relies on.
			if (mRowIndex > mEnd.getRow()) {
				return DOMVisitorResult.ABORT;
			}
			// Set only for rows within range, so the last row at or before the end row stays in
			// mRow.
			this.mRow = element;
			return super.visitRowStart(element, userData);
		}

		/**
		 * Checks each cell against the rectangle in grid slots, counting both spans.
		 */
		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

			mRowspanManager.incColumnIndex();
			// Free column for this cell after covered columns are skipped.
			int columnIndex = mRowspanManager.checkRowspans();

			// Cells further right than the end column stop the rest of this row; the next row
			// still gets visited.
			if (columnIndex > mEnd.getColumn()) {
				return DOMVisitorResult.SKIP_SIBLINGS;
			}

			int colspan = element.getColSpan(getCurrentInstance());
			int rowspan = element.getRowSpan(getCurrentInstance());

			mRowspanManager.addSpans(rowspan, colspan);

			// A cell matches when its span reaches the start corner. Example: start (1,1), a cell
			// at (0,0) with rowspan 2 and colspan 2 gives 0+2 > 1 and 0+2 > 1, so it is included.
			if (mRowIndex + rowspan > mStart.getRow() && columnIndex + colspan > mStart.getColumn()) {
				mCells.add(element);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableHeaderStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableFooterStart(element, userData);
		}

		/**
		 * Tables other than the root, such as nested tables, have their children skipped, so their
		 * rows do not shift the count.
		 */
		@Override
		public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {

			if (mRoot == element) {
				return super.visitTableStart(element, userData);
			} else {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}
	}

	/**
	 * Widest row of element, counted in grid columns under the part instance that belongs to the
	 * element's part.
	 */
	public static int getMaxColumnCount(TableElement element, AbstractPartInstance instance) {

		instance = findTableParentInstance(element, instance);
		TableColumnCounter counter = new TableColumnCounter(new PartInstancePath(instance));
		return counter.getMaxColumnCount(element);
	}

	/**
	 * Counts the grid width of a table, header or footer as the largest column index reached at
	 * the end of any row, plus one.
	 */
	public static class TableColumnCounter extends DOMVisitorAdapter {

		private final RowspanManager mRowspanManager = new RowspanManager();
		private int mMaxCount = 0;
		private TableElement mRoot;

		TableColumnCounter(PartInstancePath path) {

			super(true, path);
		}

		/**
		 * Returns the widest row seen; 0 when the root has no rows.
		 */
		public int getMaxColumnCount(TableElement element) {

			this.mRoot = element;
			try {
				element.accept(this, null);
			} catch (DOMVisitorException e) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			return mMaxCount;
		}

		/**
		 * Resets the column walk for the new row and counts down rowspans from earlier rows.
		 */
		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {

			mRowspanManager.setColumnIndex(-1);
			mRowspanManager.decreaseRowspans();
			return super.visitRowStart(element, userData);
		}

		/**
		 * Example: a row whose last cell ends at column index 3 counts as 4 columns.
		 */
		@Override
		public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {

			// The index points at the last column covered by the row's last cell, so adding one
			// gives the width.
			int columnCount = mRowspanManager.getColumnIndex() + 1;
			if (columnCount > mMaxCount) {
				mMaxCount = columnCount;
			}
			return super.visitRowEnd(element, currentResult);
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableHeaderStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {

			if (!(mRoot == element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableFooterStart(element, userData);
		}

		/**
		 * Advances past the cell's columns and records its rowspan for later rows; the children
		 * are not visited.
		 */
		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

			mRowspanManager.incColumnIndex();

			mRowspanManager.checkRowspans();

			mRowspanManager.addSpans(element.getRowSpan(getCurrentInstance()), element.getColSpan(getCurrentInstance()));

			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Counts rows under one root, optionally leaving out header and footer rows; nested tables are
	 * not entered.
	 */
	private static class TableRowCounter extends DOMVisitorAdapter {

		private int mCounter;
		private TableElement mRoot;
		private boolean mSkipHeaderFooter;

		/**
		 * Reset before each run, so one counter can be reused.
		 */
		private int getElementCount(TableElement root, boolean skipHeaderFooter) {

			mCounter = 0;
			mRoot = root;
			mSkipHeaderFooter = skipHeaderFooter;
			try {
				root.accept(this, null);
			} catch (DOMVisitorException e) {
				LOGGER.warn(e.getMessage(), e);
			}
			return mCounter;
		}

		/**
		 * The root table is entered; any other table has its children skipped.
		 */
		@Override
		public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {

			return element == mRoot ? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {

			return visitHeaderFooter();
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {

			return visitHeaderFooter();
		}

		private DOMVisitorResult visitHeaderFooter() {

			return mSkipHeaderFooter ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
		}

		/**
		 * Each row is counted once, and its cells are not visited.
		 */
		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {

			mCounter++;
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	/**
	 * Detaches a header or footer from its table on redo and puts it back at the same slot on
	 * undo, rebuilt from an Undelete snapshot.
	 */
	private static class RemoveHeaderFooterOperation extends AbstractOperation {

		private TableElement mHeaderFooter;
		private final Undelete<TableElement> mUndelete;
		/**
		 * Encoded child index recorded on redo; undo decodes it with resolveHFIndex.
		 */
		private int mIndex;

		protected RemoveHeaderFooterOperation(TreePosition position, Undelete<TableElement> undelete, TableElement hf) {

			super(false, position);
			this.mUndelete = undelete;
			this.mHeaderFooter = hf;
		}

		/**
		 * Rebuilds the element from the snapshot, attaches it to the table found at the
		 * operation's position, and puts it back into its former slot.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			Table table = ElementFinder.getParentElement(getPosition().resolve(dom), Table.class);
			// The rebuilt element replaces the stored reference, so a later redo removes this
			// object, the one now in the tree.
			TableElement element = mUndelete.create(dom);
			this.mHeaderFooter = element;
			((ContentElement) mHeaderFooter).reparent(table);
			// Example: a recorded index of -1000 puts a footer back at list slot 1.
			if (mHeaderFooter instanceof TableHeader) {
				table.addHeader((TableHeader) element, Table.resolveHFIndex(mIndex));
			} else {
				table.addFooter((TableFooter) element, resolveHFIndex(mIndex));
			}
			return null;
		}

		/**
		 * Detaches the header or footer, records its encoded index and removes it from the
		 * matching list.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {

			Table table = ElementFinder.getParentElement(getPosition().resolve(dom), Table.class);
			TableElement headerFooter = mHeaderFooter;
			((ContentElement) headerFooter).reparent(null);
			// Read after reparenting but before removal, while the element is still in its list.
			mIndex = table.getChildElementIndex((Element) headerFooter);
			if (headerFooter instanceof TableHeader) {
				table.removeHeader((TableHeader) headerFooter);
			} else {
				table.removeFooter((TableFooter) headerFooter);
			}

			// The caret goes to the table's default position, since the removed element no longer
			// exists.
			return getPosition().resolveDefault(table);
		}
	}

	/**
	 * Attaches a prepared header or footer to a table at a list slot on redo and detaches it on
	 * undo.
	 */
	private static class AddHeaderFooterOperation extends AbstractOperation {

		private final boolean mHeader;
		private final TableElement mElement;
		private TreePosition mAfter;
		/**
		 * Plain list slot decoded by enableTableElement, not an encoded child index.
		 */
		private final int mIndex;

		protected AddHeaderFooterOperation(TreePosition position, TableElement element, boolean header, TreePosition after, int index) {

			super(false, position);
			this.mElement = element;
			this.mHeader = header;
			this.mAfter = after;
			this.mIndex = index;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			Table table = ElementFinder.getParentElement(getPosition().resolve(dom), Table.class);
			((ContentElement) mElement).reparent(null);
			if (mHeader) {
				table.removeHeader((TableHeader) mElement);
			} else {
				table.removeFooter((TableFooter) mElement);
			}
			return new TreePosition(table);
		}

		/**
		 * Adds the element at mIndex unless it is already in the list, reparents it to the table
		 * and returns the caret position chosen when the operation was built.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {

			Table table = ElementFinder.getParentElement(getPosition().resolve(dom), Table.class);
			if (mHeader) {
				// The element is inserted at the list position enableTableElement used for its
				// tree positions. Redo does nothing if the element is already present, so
				// repeating it does not add a duplicate.
				if (table.getHeaders().indexOf((TableHeader) mElement) == -1) {
					table.addHeader((TableHeader) mElement, mIndex);
					table.resetChildIndexCaches(table.getFooters());
				}
			} else {
				if (table.getFooters().indexOf((TableFooter) mElement) == -1) {
					table.addFooter((TableFooter) mElement, mIndex);
				}
			}
			((ContentElement) mElement).reparent(table);
			// Returns the position built in enableTableElement, which descends into the new
			// element.
			return mAfter;
		}
	}

	/**
	 * Swaps the occurrence setting of a header or footer between the value it had when the
	 * operation was created and the one carried by the definition.
	 */
	private static class IncludeAtOperation extends AbstractOperation {

		private TableHeaderFooterDefinition mHeaderFooter;
		/**
		 * Captured in the constructor, so undo restores the occurrence that existed when the
		 * operation was built, not when it last ran.
		 */
		private TableHeaderFooterOccurrence mOriginalOccurrence;

		/**
		 * Reads the current occurrence from the definition's header or footer at construction
		 * time.
		 */
		protected IncludeAtOperation(TreePosition position, TableHeaderFooterDefinition headerFooter) {
			super(false, position);
			this.mHeaderFooter = headerFooter;

			if (mHeaderFooter.isHeader()) {
				TableHeader tableHeader = (TableHeader) headerFooter.getHeaderFooter();
				mOriginalOccurrence = tableHeader.getOccurrence();
			} else {
				TableFooter tableFooter = (TableFooter) headerFooter.getHeaderFooter();
				mOriginalOccurrence = tableFooter.getOccurrence();
			}
		}

		/**
		 * Restores the captured occurrence on the same header or footer object; the DOM passed in
		 * is not used.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			TableElement headerFooter = mHeaderFooter.getHeaderFooter();
			if (mHeaderFooter.isHeader()) {
				((TableHeader) headerFooter).setOccurrence((TableHeaderOccurrence) mOriginalOccurrence);
			} else {
				((TableFooter) headerFooter).setOccurrence((TableFooterOccurrence) mOriginalOccurrence);
			}
			return getPosition();
		}

		/**
		 * Applies the occurrence held by the definition; the header or footer is reached through
		 * the definition, not resolved from dom.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {

			TableElement headerFooter = mHeaderFooter.getHeaderFooter();
			TableHeaderFooterOccurrence occurrence = mHeaderFooter.getOccurrence();
			if (mHeaderFooter.isHeader()) {
				TableHeader tableHeader = (TableHeader) headerFooter;
				tableHeader.setOccurrence((TableHeaderOccurrence) occurrence);
			} else {
				TableFooter tableFooter = (TableFooter) headerFooter;
				tableFooter.setOccurrence((TableFooterOccurrence) occurrence);
			}
			return getPosition();
		}
	}

	/**
	 * Inserts a column at a list slot on redo and removes it on undo; the removal form of the
	 * operation starts from the two-argument constructor.
	 */
	private static class InsertColumnOperation extends AbstractOperation {

		/**
		 * Set by the three-argument constructor, or by doUndo, which stores the column it takes
		 * out.
		 */
		private Column mColumn;
		private final int mIndex;

		/**
		 * Insert form: redo puts column into the list at index.
		 */
		protected InsertColumnOperation(TreePosition position, int index, Column column) {

			super(false, position);
			this.mIndex = index;
			this.mColumn = column;
		}

		/**
		 * Removal form: no column is held until doUndo takes one out at index.
		 */
		protected InsertColumnOperation(TreePosition position, int index) {

			super(true, position);
			this.mIndex = index;
		}

		/**
		 * Takes the column at mIndex out of the list, detaches it and keeps it, then resets cached
		 * indices and style-derived properties of children, since cells may read column styles.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {

			TreePosition position = getPosition();
			Table table = ElementFinder.getParentElement(position.resolve(dom), Table.class);
			// The removed column is stored, so the next redo reinserts the same object at the same
			// slot.
			mColumn = table.mColumns.remove(mIndex);
			mColumn.reparent(null);
			table.resetChildIndexCaches(mIndex, table.mColumns);
			table.resetChildElementStyleProperties();
			return position;
		}

		/**
		 * Reinserts the held column at mIndex, attaches it to the table and refreshes the same
		 * caches as doUndo.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {

			TreePosition position = getPosition();
			Table table = ElementFinder.getParentElement(position.resolve(dom), Table.class);
			table.mColumns.add(mIndex, mColumn);
			mColumn.reparent(table);
			table.resetChildIndexCaches(mIndex, table.mColumns);
			table.resetChildElementStyleProperties();
			return position;
		}

		@Override
		public String name() {

			return "Element.Insert";
		}
	}

	/**
	 * Changes one property of a column's style, applying the old or new value through apply on
	 * undo and redo.
	 */
	private static class ChangeColumnStyleOperation extends ContentElement.ChangeStylePropertyOperation {

		private final int mColumnIndex;

		protected ChangeColumnStyleOperation(TreePosition position, TreePosition caretPosition, AbstractStyle.BuilderFactory builderFactory, Property property, Object originalValue,
				Object newValue, int index) {

			super(position, caretPosition, builderFactory, property, originalValue, newValue);
			this.mColumnIndex = index;
		}

		/**
		 * The operation's position is the table itself, so it resolves straight to the Table; the
		 * column is then looked up by the stored index.
		 */
		@Override
		protected void apply(Element dom, Property property, Object value) {

			Table table = (Table) getPosition().resolve(dom);
			// Throws if the column list has shrunk below mColumnIndex since the operation was
			// built.
			Column column = table.mColumns.get(mColumnIndex);
			ColumnStyle style = column.getStyle();
			style.setProperty(property, value);
		}
	}

	/**
	 * Tables use the MoveOperation below, which moves headers and footers between header and
	 * footer lists instead of body children.
	 */
	@Override
	protected Operation moveElement(TreePosition newPosition) {

		return new MoveOperation(newPosition, this);
	}

	@Override
	protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {

		return new MoveOperation(newPosition, originalPosition, this);
	}

	/**
	 * Move operation that treats headers and footers specially: they move between tables' header
	 * or footer lists, and any other element goes through the base move.
	 */
	protected static class MoveOperation extends AbstractElement.MoveOperation {

		protected MoveOperation(TreePosition newPosition, AbstractElement element) {

			super(newPosition, element);
		}
		
		protected MoveOperation(TreePosition newPosition, TreePosition originalPosition, AbstractElement element) {

			super(newPosition, originalPosition, element);
		}

		/**
		 * Moves a header or footer from the original to the new position and returns the new
		 * position; other elements defer to the base implementation.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			
			if (mElement instanceof TableHeader) {
				moveHeader(dom, (TableHeader) mElement, mOriginalPosition, mNewPosition);
			} else if (mElement instanceof TableFooter) {
				moveFooter(dom, (TableFooter) mElement, mOriginalPosition, mNewPosition);
			} else {
				return super.doRedo(dom);
			}
			return mNewPosition;
		}
		
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			
			if (mElement instanceof TableHeader) {
				moveHeader(dom, (TableHeader) mElement, mNewPosition, mOriginalPosition);
			} else if (mElement instanceof TableFooter) {
				moveFooter(dom, (TableFooter) mElement, mNewPosition, mOriginalPosition);
			} else {
				return super.doUndo(dom);
			}
			return mOriginalPosition;
		}
		
		/**
		 * Removes the header from its current table and inserts it into the table that is the
		 * parent of to, at the slot decoded from to's last index.
		 */
		private void moveHeader(Element dom, TableHeader header, TreePosition from, TreePosition to) {
			
			Table newTable = (Table) to.resolveParent(dom);
			Table currentTable = header.getParent();
			if (currentTable == null) { // detached element: resolve it again from its original position
				mElement = (AbstractElement) from.resolve(dom);
				header = (TableHeader) mElement;
				currentTable = header.getParent();
			}
			currentTable.removeHeader(header);
			// to's last index is an encoded header index. Example: -3 gives -2 - (-3) = 1, the
			// second slot.
			newTable.addHeader(header, HEADER_INDEX - to.getLastChildIndex());
			header.reparent(newTable);
			
			// Both tables are notified when they differ; a move within one table fires a single
			// change.
			fireElementChanged(currentTable);
			if (currentTable != newTable) {
				fireElementChanged(newTable);
			}
		}
		
		/**
		 * Footer counterpart of moveHeader, with slots decoded against FOOTER_INDEX.
		 */
		private void moveFooter(Element dom, TableFooter footer, TreePosition from, TreePosition to) {
			
			Table newTable = (Table) to.resolveParent(dom);
			Table currentTable = footer.getParent();
			if (currentTable == null) { // detached element: resolve it again from its original position
				mElement = (AbstractElement) from.resolve(dom);
				footer = (TableFooter) mElement;
				currentTable = footer.getParent();
			}
			currentTable.removeFooter(footer);
			// Example: a last index of -1000 gives -999 - (-1000) = 1.
			newTable.addFooter(footer, Table.FOOTER_INDEX - to.getLastChildIndex());
			footer.reparent(newTable);
			
			fireElementChanged(currentTable);
			if (currentTable != newTable) {
				fireElementChanged(newTable);
			}
		}
	}
	
	/**
	 * Returns an operation that moves column to list slot index and can move it back to the slot
	 * it had when the operation was built.
	 */
	public Operation moveColumn(int index, Column column) {
		
		return new MoveColumnOperation(new TreePosition(this), index, column);
	}
	
	/**
	 * Inner class that edits this table's column list directly, without resolving the table from a
	 * DOM position.
	 */
	private class MoveColumnOperation extends AbstractOperation implements IColumnOperation {

		private int mIndex;
		private Column mColumn;
		private int mOriginalIndex;

		protected MoveColumnOperation(TreePosition position, int index, Column column) {

			super(false, position);
			mIndex = index;
			mColumn = column;
			// The original slot is read at construction, so undo returns the column to where it
			// stood when the operation was built.
			mOriginalIndex = mColumn.getIndex();
		}

		/**
		 * Removes the column, then puts it back at its original slot.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			
			mColumns.remove(mColumn);
			mColumns.add(mOriginalIndex, mColumn);
			return getPosition();
		}

		/**
		 * The target slot counts in the list after removal. Example: [A,B,C] with A moved to 2
		 * becomes [B,C] and then [B,C,A].
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			
			mColumns.remove(mColumn);
			mColumns.add(mIndex, mColumn);
			return getPosition();
		}

		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
	}
	
	/**
	 * Grid slot (column, row) together with a kind marker saying whether the coordinates are
	 * counted in the body, a header or a footer.
	 */
	public static class TablePosition {

		private final int mColumn;
		private final int mRow;
		/**
		 * 0 for body positions, HEADER_INDEX for header positions, FOOTER_INDEX for footer
		 * positions; only the factory methods and from set a non-zero value.
		 */
		private final int mIndex;

		public TablePosition(int column, int row) {

			this(column, row, 0);
		}

		private TablePosition(int column, int row, int index) {

			this.mColumn = column;
			this.mRow = row;
			this.mIndex = index;
		}

		public int getColumn() {

			return mColumn;
		}

		public int getRow() {

			return mRow;
		}

		/**
		 * True for any non-zero kind, so header and footer positions both count.
		 */
		public boolean isHeaderOrFooter() {

			if (mIndex != 0) {
				return true;
			}
			return false;
		}

		public boolean isHeader() {

			if (mIndex == HEADER_INDEX) {
				return true;
			}
			return false;
		}

		public boolean isFooter() {

			if (mIndex == FOOTER_INDEX) {
				return true;
			}
			return false;
		}

		/**
		 * Compares only the kind, not the coordinates: two body positions are of equal type
		 * whatever their rows and columns.
		 */
		public boolean equalType(TablePosition other) {

			if (mIndex == other.mIndex) {
				return true;
			}
			return false;
		}

		public static TablePosition headerPosition(int column, int row) {

			return new TablePosition(column, row, HEADER_INDEX);
		}

		public static TablePosition footerPosition(int column, int row) {

			return new TablePosition(column, row, FOOTER_INDEX);
		}

		/**
		 * Builds a position with new coordinates and the same kind as position.
		 */
		public static TablePosition from(TablePosition position, int column, int row) {

			return new TablePosition(column, row, position.mIndex);
		}

		/**
		 * Prints row before column; the kind is left out.
		 */
		@Override
		public String toString() {

			StringBuilder builder = new StringBuilder("[mRow = ");
			builder.append(mRow);
			builder.append(", mColumn = ");
			builder.append(mColumn);
			builder.append("]");
			return builder.toString();
		}
	}
}
