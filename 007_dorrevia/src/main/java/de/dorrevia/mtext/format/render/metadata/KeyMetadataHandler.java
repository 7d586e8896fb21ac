/*
 * Defines the four standard occurrence scopes, whose priorities rise from job (10) through group
 * (50) and document (100) to page (1000), plus a typed handler invoked for an occurrence.
 */
package de.dorrevia.mtext.format.render.metadata;

import org.apache.fop.render.intermediate.IFException;

public interface KeyMetadataHandler {

	public static final KeyHandler.Occurrence OCCURRENCE_JOB = new KeyHandler.Occurrence("job", 10);

	/**
	 * The only scope whose keys DocumentKeys.setKeys merges instead of replacing.
	 */
	public static final KeyHandler.Occurrence OCCURRENCE_GROUP = new KeyHandler.Occurrence("group", 50);

	public static final KeyHandler.Occurrence OCCURRENCE_DOCUMENT = new KeyHandler.Occurrence("document", 100);

	public static final KeyHandler.Occurrence OCCURRENCE_PAGE = new KeyHandler.Occurrence("page", 1000);

	String getType();

	void handle(KeyHandler.Occurrence occurrence) throws IFException;
}
