/*
 * Nullable Boolean required flag, with a getter and a setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

public interface IRequiredAtomFormFieldSyntax
{
	public Boolean getRequired();
	public void setRequired(Boolean required);
}
