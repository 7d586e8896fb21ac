/*
 * Command that names an instruction together with up to two string parameters, A and B. The
 * constants give the known instruction names and the orientation values.
 */
package de.dorrevia.moms.client.ocl.model;

public class InstructionCmd extends OCLCmd {
	/**
	 * PAPER_SOURCE, OUTPUT_TRAY and ORIENTATION are instruction names; LANDSCAPE and PORTRAIT are
	 * values for an orientation instruction.
	 */
	public static final String PAPER_SOURCE = "PAPER_SOURCE";
	public static final String OUTPUT_TRAY = "OUTPUT_TRAY";
	public static final String ORIENTATION = "ORIENTATION";
	public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";
	public static final String ORIENTATION_PORTRAIT = "PORTRAIT";
	
	private String name = null;
	private String parameterA = null;
	private String parameterB = null;
	
	public InstructionCmd() {
	}
	
	/**
	 * Unset parts print as the literal text null; for example, new InstructionCmd("ORIENTATION",
	 * "LANDSCAPE") gives "Instruction ORIENTATION LANDSCAPE=null".
	 */
	@Override
	public String toString() {
		return "Instruction " + getName() + " " + getParameterA() + "=" + getParameterB();
	}

	public InstructionCmd(String name) {
		this.name = name;
		this.parameterA = null;
		this.parameterB = null;
	}

	/**
	 * Parameter B keeps its null initializer.
	 */
	public InstructionCmd(String name, String parameterA) {
		this.name = name;
		this.parameterA = parameterA;
	}

	public InstructionCmd(String name, String parameterA, String parameterB) {
		this.name = name;
		this.parameterA = parameterA;
		this.parameterB = parameterB;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParameterA() {
		return parameterA;
	}

	public void setParameterA(String parameterA) {
		this.parameterA = parameterA;
	}

	public String getParameterB() {
		return parameterB;
	}

	public void setParameterB(String parameterB) {
		this.parameterB = parameterB;
	}
	
}
