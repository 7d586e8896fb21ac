/*
 * Joins the style object, style editing and parent editing contracts in one type.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

public interface IStyleStyleObject extends IStyleObject, IStyleModificationHandler,
		IStyleParentModificationHandler {
}
