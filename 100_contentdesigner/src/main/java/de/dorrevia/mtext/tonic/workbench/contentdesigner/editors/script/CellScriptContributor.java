/*
 * Makes a table cell's row span and column span editable as scripts. The factory accepts elements
 * that pass the parent check and are Cells. For each it returns two contributors of the private
 * nested type, row span first and then column span. That type switches on its stored postfix to
 * pick getter, setter and description key, and uses the postfix itself as the last part of the id.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

public abstract class CellScriptContributor extends ElementScriptContributor<Cell> {

	public static class Factory extends ElementScriptContributor.Factory<Cell> {
		@Override
		public boolean matchesElement(Object element) {
			if (super.matchesElement(element) && element instanceof Cell) {
				return true;
			}
			return false;
		}

		@Override
		public List<? extends ScriptContributor> createContributor(Cell cell, int index, Element superiorElement) {
			List<ScriptContributor> result = new ArrayList<ScriptContributor>();
			// Index and superior element are not used; every cell gets exactly these two entries,
			// in this order.
			result.add(new CellPropertyScriptContibutor(cell, ScriptIdPostfix.ROW_SPAN));
			result.add(new CellPropertyScriptContibutor(cell, ScriptIdPostfix.COL_SPAN));
			return result;
		}
	}

	public CellScriptContributor(Cell part) {
		super(part);
	}

	public Cell getCell() {
		return mElement;
	}

	@Override
	public String getContributorDisplayId() {
		return getCell().getId();
	}

	@Override
	public String getObjectDescription() {
		return "AbstractElementLabel.Cell";
	}

	/**
	 * Contributes the row span or column span script of a cell.
	 */
	private static class CellPropertyScriptContibutor extends CellScriptContributor {
		/**
		 * Only ROW_SPAN and COL_SPAN are handled; any other postfix makes each switch below throw
		 * IllegalArgumentException.
		 */
		private final ScriptIdPostfix mProperty;

		private CellPropertyScriptContibutor(Cell part, ScriptIdPostfix property) {
			super(part);
			mProperty = property;
		}

		@Override
		protected String getPropertyScript() {
			switch (mProperty) {
				case ROW_SPAN:
					return mElement.getRowSpan();

				case COL_SPAN:
					return mElement.getColSpan();

				default:
					throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		protected Object setPropertyScript(String script) throws OperationFailedException {
			switch (mProperty) {
				case ROW_SPAN:
					// The write's result is whatever the cell's setter returns, passed back
					// unchanged.
					return mElement.setRowSpan(script);

				case COL_SPAN:
					return mElement.setColSpan(script);

				default:
					throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		public String getPropertyDescription() {
			switch (mProperty) {
				case ROW_SPAN:
					return "PropertyDescriptors.ROWSPAN_PROPERTY";

				case COL_SPAN:
					return "PropertyDescriptors.COLSPAN_PROPERTY";

				default:
					throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		protected ScriptContribution.IScriptContributionId getPropertyId() {
			// The postfix doubles as the id suffix, so a cell's two contributors differ only in
			// it.
			return new ScriptContribution.ElementScriptContributionId(mElement, null, mProperty);
		}

	}

}
