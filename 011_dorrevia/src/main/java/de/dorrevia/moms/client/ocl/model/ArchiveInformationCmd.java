/*
 * Command that carries archive information for a target, given by a target name, a copy flag and a
 * number. It holds these together with the information text.
 */
package de.dorrevia.moms.client.ocl.model;

public class ArchiveInformationCmd extends OCLCmd {
	private static final long serialVersionUID = 1L;
	private String target = null;
	/**
	 * The copy flag and the number default to 0; the no-argument constructor keeps these defaults,
	 * and the target name and the text stay null.
	 */
	private int copyFlag = 0;
	private int number = 0;
	private String archiveInformation = null;

	public ArchiveInformationCmd() {
	}
	
	/**
	 * Stores the four values as given, without checking them.
	 */
	public ArchiveInformationCmd(String target, int copyFlag, int number, String archiveInformation) {
		this.target = target;
		this.copyFlag = copyFlag;
		this.number = number;
		this.archiveInformation = archiveInformation;
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getCopyFlag() {
		return copyFlag;
	}

	public void setCopyFlag(int copyFlag) {
		this.copyFlag = copyFlag;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getArchiveInformation() {
		return archiveInformation;
	}

	public void setArchiveInformation(String archiveInformation) {
		this.archiveInformation = archiveInformation;
	}
}
