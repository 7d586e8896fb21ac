/*
 * Resource offering a preview text together with a hint string.
 */
package de.dorrevia.mtext.resource;

public interface IModelPreviewResource extends IResource {
	String getHint();

	String getText();
}
