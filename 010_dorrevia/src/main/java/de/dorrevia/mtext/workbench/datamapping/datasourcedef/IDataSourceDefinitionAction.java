/*
 * Action that reports whether it may run and then runs; IDataSourceDefinition hands one out from
 * createTitleLinkActivatedRunable.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

public interface IDataSourceDefinitionAction
{
	boolean isEnabled();

	void run();
}
