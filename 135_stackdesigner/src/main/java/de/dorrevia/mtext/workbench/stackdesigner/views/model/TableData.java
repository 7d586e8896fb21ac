/*
 * A table of OmsItem rows with column header names and optional keys, plus pass info and a
 * parallel flag. Rows and header lists are returned as live lists that callers can fill directly.
 * removeEmptyTableColumns drops columns whose every cell is empty text and keeps headers, keys and
 * rows aligned by index.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import java.util.ArrayList;
import java.util.List;

public class TableData {
		
		private String passInfo;
		private boolean parallel;
		private List<String> columnHeaderNames = new ArrayList<String>();
		private List<String> columnHeaderKeys = new ArrayList<String>();
		private List<List<OmsItem>> rows = new ArrayList<List<OmsItem>>();
		

		/**
		 * Package-private, so only code in this package creates tables; pass info is fixed once
		 * constructed.
		 */
		TableData(String passInfo) {
			this.passInfo = passInfo;
		}
		
		public int getColumnCount() {
			return columnHeaderNames.size();
		}
		
		
		public List<String> getColumnHeaderNames() {
			return columnHeaderNames;
		}

		/**
		 * Null clears the current names instead of storing null, so getColumnCount keeps working;
		 * a non-null list is stored by reference.
		 */
		void setColumnHeaderNames(List<String> columnHeaderNames) {
			if(columnHeaderNames == null) {
				this.columnHeaderNames.clear();
			}
			else {
				this.columnHeaderNames = columnHeaderNames;
			}
		}

		
		public List<String> getColumnHeaderKeys() {
			return columnHeaderKeys;
		}

		void setColumnHeaderKeys(List<String> columnHeaderKeys) {
			this.columnHeaderKeys = columnHeaderKeys;
		}

		public String getPassInfo() {
			return passInfo;
		}

		public boolean isParallel() {
			return parallel;
		}

		public void setParallel(boolean parallel) {
			this.parallel = parallel;
		}

		public List<List<OmsItem>> getRows() {
			return rows;
		}
		
		public int getRowCount() {
			return rows.size();
		}
		
		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder(256);
			buff.append("TableData[passInfo=").append(passInfo);
			buff.append(", columnHeaderNames=").append(columnHeaderNames);
			buff.append(", rows=").append(rows);
			buff.append("]");
			return buff.toString();
		}

		/**
		 * Each row must hold at least as many items as there are headers. A column is empty when
		 * every row has a TEXT item with empty text in it, so a table with no rows loses all its
		 * columns. Keys are trimmed only when the key list is non-empty, and then by the same
		 * indices as the names. Rows change in place, while header lists are replaced by trimmed
		 * copies.
		 */
		public void removeEmptyTableColumns() {
			
			int columnCount = columnHeaderNames.size();
			
			boolean emptyColumnsFound = false;
			int emptyColumnCount;
			boolean[] removeColumn = new boolean[columnCount];
			for(int imc=0; imc<columnCount; imc++) {
				emptyColumnCount = 0;
				
				for(int imr=0; imr < rows.size(); imr++) {
					List<OmsItem> row = rows.get(imr);
					OmsItem item = row.get(imc);
					if(item.getItemType() == ItemType.TEXT && item.getText().length() == 0) {
						emptyColumnCount++;
					}
				}
				
				if(emptyColumnCount == rows.size()) {
					emptyColumnsFound = true;
					removeColumn[imc] = true;
				} 
			}
			
			if (emptyColumnsFound) {
				List<String> newColumnHeaderNames = new ArrayList<String>(columnHeaderNames);
				List<String> newColumnHeaderKeys = columnHeaderKeys.size() == 0 ? null : new ArrayList<String>(columnHeaderKeys);
				
				// remove from the back so lower indices stay valid
				for(int imc=columnCount-1; imc >= 0; imc--) {
					// With columns [a, b, c] and only b empty, index 2 is kept and index 1 is
					// removed from the names, the keys and every row.
					if(removeColumn[imc] == true) {
						newColumnHeaderNames.remove(imc);
						if(newColumnHeaderKeys != null) {
							newColumnHeaderKeys.remove(imc);
						}
						
						for(int imr=0; imr < rows.size(); imr++) {
							List<OmsItem> row = rows.get(imr);
							row.remove(imc);
						}
					}
					
				}
				
				columnHeaderNames = newColumnHeaderNames;
				if(newColumnHeaderKeys != null) {
					columnHeaderKeys = newColumnHeaderKeys;
				}
			}
		}	
	}
