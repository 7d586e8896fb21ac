/*
 * Serializable configuration node that groups two lists of file aspects: the regular
 * FileBasicAspect entries and the FileBasicAspectDefault entries. Both lists start empty in the
 * constructor, so the getters return a non-null list unless a setter has replaced it.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileAspectRoot extends Node implements Serializable {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 1L;
	private List<FileBasicAspect> listOfFileBasicAspects;
	private List<FileBasicAspectDefault> listOfFileBasicAspectsDefault;

	public FileAspectRoot() {
		listOfFileBasicAspects = new ArrayList<FileBasicAspect>();
		listOfFileBasicAspectsDefault = new ArrayList<FileBasicAspectDefault>();
	}

	/**
	 * Keeps the caller's list object itself, not a copy, so later changes to that list show
	 * through here; passing null makes the matching getter return null.
	 */
	public void setListOfFileBasicAspects(List<FileBasicAspect> _listOfFileBasicAspects) {
		this.listOfFileBasicAspects = _listOfFileBasicAspects;
	}

	public List<FileBasicAspect> getListOfFileBasicAspects() {
		return listOfFileBasicAspects;
	}

	public void setListOfFileBasicAspectsDefault(List<FileBasicAspectDefault> _listOfFileBasicAspectsDefault) {
		this.listOfFileBasicAspectsDefault = _listOfFileBasicAspectsDefault;
	}

	public List<FileBasicAspectDefault> getListOfFileBasicAspectsDefault() {
		return listOfFileBasicAspectsDefault;
	}

}
