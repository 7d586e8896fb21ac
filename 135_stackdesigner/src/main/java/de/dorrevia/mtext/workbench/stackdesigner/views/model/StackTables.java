/*
 * Holds the TableData objects of one stack view, three single tables and a list of pass tables,
 * with plain accessors that do no checking.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import java.util.ArrayList;
import java.util.List;

public class StackTables {

	
	TableData bdsTable;
	TableData casTable;
	List<TableData> passTables;
	TableData feTable;
	
	public StackTables() {
	}

	public TableData getBdsTable() {
		return bdsTable;
	}
	public void setBdsTable(TableData bdsTable) {
		this.bdsTable = bdsTable;
	}
	public TableData getCasTable() {
		return casTable;
	}
	public void setCasTable(TableData casTable) {
		this.casTable = casTable;
	}
	/**
	 * Creates the list on first access, also after setPassTables(null), so callers can add pass
	 * tables without a null check.
	 */
	public List<TableData> getPassTables() {
		if(this.passTables == null) {
			this.passTables = new ArrayList<TableData>();
		}
		return passTables;
	}
	public void setPassTables(List<TableData> passTables) {
		this.passTables = passTables;
	}
	public TableData getFeTable() {
		return feTable;
	}
	public void setFeTable(TableData feTable) {
		this.feTable = feTable;
	}
}
