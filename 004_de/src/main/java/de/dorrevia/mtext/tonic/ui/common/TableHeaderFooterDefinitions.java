/*
 * Collects the header and footer definitions of one table, each recorded with its depth and
 * occurrence. Headers and footers are kept in separate lists in the order they were added.
 * Equality and hashing use the table together with both lists.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterOccurrence;

import java.util.ArrayList;
import java.util.List;

public class TableHeaderFooterDefinitions {

	private Table mTable;

	private List<TableHeaderFooterDefinition> mHeaders = new ArrayList<>();

	private List<TableHeaderFooterDefinition> mFooters = new ArrayList<>();

	public TableHeaderFooterDefinitions(Table table) {
		mTable = table;
	}

	/**
	 * Each call appends a definition, and repeated calls with the same values add duplicates. Note
	 * that the occurrence is passed to the definition after the element.
	 */
	public void addHeader(int depth, TableHeaderFooterOccurrence occurrence, TableElement headerFooterElement) {
		mHeaders.add(new TableHeaderFooterDefinition(depth, headerFooterElement, occurrence));
	}

	public void addFooter(int depth, TableHeaderFooterOccurrence occurrence, TableElement headerFooterElement) {
		mFooters.add(new TableHeaderFooterDefinition(depth, headerFooterElement, occurrence));
	}

	public Table getTable() {
		return mTable;
	}

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public List<TableHeaderFooterDefinition> getHeaders() {
		return mHeaders;
	}

	public List<TableHeaderFooterDefinition> getFooters() {
		return mFooters;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof TableHeaderFooterDefinitions) {
			TableHeaderFooterDefinitions thfd = (TableHeaderFooterDefinitions) obj;
			// Two objects count as equal when their tables are equal and their header and footer
			// lists are equal element by element in order.
			if (thfd.getTable().equals(this.mTable) &&
					thfd.getHeaders().equals(this.mHeaders) &&
					thfd.getFooters().equals(this.mFooters)) {
				return true;
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Combines the fields in the usual 31-based way, so lists with the same definitions in a
		// different order produce different hashes. A null field contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFooters == null) ? 0 : mFooters.hashCode());
		result = prime * result + ((mHeaders == null) ? 0 : mHeaders.hashCode());
		result = prime * result + ((mTable == null) ? 0 : mTable.hashCode());
		return result;
	}

}
