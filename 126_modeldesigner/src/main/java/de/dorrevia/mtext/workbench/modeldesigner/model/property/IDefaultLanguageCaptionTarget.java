/*
 * Lets a caller read and replace an object's caption text.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

public interface IDefaultLanguageCaptionTarget
{
	void setCaption(String caption);
	String getCaption();
}
