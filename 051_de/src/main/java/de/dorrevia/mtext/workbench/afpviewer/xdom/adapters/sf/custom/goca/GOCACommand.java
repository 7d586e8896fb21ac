/*
 * Names the GOCA drawing orders that GOCAHandlerImpl records, each paired with a readable
 * description. toString returns that description instead of the constant name. Any place that
 * prints or string-formats a constant therefore shows the description.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca;

public enum GOCACommand {
	
	GNOP1("No Operation"),
	BSI("Begin Segment"),
	END_SEGMENT_COMMAND("End Segment"),
	GSGCH("Segment Characteristics"),
	GCOMT("Comment"),
	GSPS("Set Pattern Set"),
	GSCOL("Set Color"),
	GSMX("Set Mix"),
	GSBMX("Set Background Mix"),
	GSFLW("Set Fractional Line Width"),
	GSLT("Set Line Type"),
	GSLW("Set Line Width"),
	GSLE("Set Line End"),
	GSLJ("Set Line Join"),
	GSCP("Set Current Position"),
	GSAP("Set Arc Parameters"),
	GSECOL("Set Extended Color"),
	GSPT("Set Pattern Symbol"),
	GSMT("Set Marker Symbol"),
	GSCC("Set Character Cell"),
	GSCA("Set Character Angle"),
	GSCH("Set Character Shear"),
	GSMC("Set Marker Cell"),
	GSCS("Set Character Set"),
	GSCR("Set Character Precision"),
	GSCD("Set Character Direction"),
	GSMP("Set Marker Precision"),
	GSMS("Set Marker Set"),
	GEPROL("End Prolog"),
	GEAR("End Area"),
	GBAR("Begin Area"),
	GCBOX("Box at Current Position"),
	GCLINE("Line at Current Position"),
	GCMRK("Marker at Current Position"),
	GCCHST("Character String at Current Position"),
	GCFLT("Fillet at Current Position"),
	GCFARC("Full Arc at Current Position"),
	GCBIMG("Begin Image at Current Position"),
	GIMD("Image Data"),
	GEIMG("End Image"),
	GCRLINE("Relative Line at Current Position"),
	GCPARC("Partial Arc at Current Position"),
	GCCBEZ("Cubic Bezier Curve at Current Position"),
	GSPCOL("Set Process Color"),
	GBOX("Box at Given Position"),
	GLINE("Line at Given Position"),
	GMRK("Marker at Given Position"),
	GCHST("Character String at Given Position"),
	GFARC("Full Arc at Given Position"),
	GFLT("Fillet at Given Position"),
	GBIMG("Begin Image at Given Position"),
	GRLINE("Relative Line at Given Position"),
	GPARC("Partial Arc at Given Position"),
	GCBEZ("Cubic Bezier Curve at Given Position");
	
	/**
	 * Fixed per constant at construction and never changed.
	 */
	private final String mDescription;
	
	private GOCACommand(String description) {
		this.mDescription = description;
	}
	
	/**
	 * toString is overridden so that, for example, GSCOL prints as "Set Color" and
	 * END_SEGMENT_COMMAND as "End Segment".
	 */
	@Override
	public String toString() {
		return mDescription;
	}
}
