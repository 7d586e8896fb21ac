/*
 * Serializable configuration node that holds one FileAspectRoot through its setter and getter; the
 * field stays null until the setter is called.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class BasicFileContentRoot extends Node implements Serializable {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 1L;

	private FileAspectRoot fileAspectRoot;

	public BasicFileContentRoot() {}

	public void setFileAspectRoot(FileAspectRoot _fileAspectRoott) {
		this.fileAspectRoot = _fileAspectRoott;
	}

	public FileAspectRoot getFileAspectRoot() {
		return fileAspectRoot;
	}

}
