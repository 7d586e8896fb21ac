/*
 * Lists the PTOCA control sequences that CustomPTXHandler can record, and gives each one a
 * readable name. toString returns that name, so a display that prints a constant shows "Set Coded
 * Font Local" rather than SCFL, while name() still gives the short code.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca;

public enum PTOCACommand {
    SIM("Set Inline Margin"), SIA("Set Intercharacter Adjustment"), SVI("Set Variable Space Character Increment"),
    AMI("Absolute Move Inline"), RMI("Relative Move Inline"), SBI("Set Baseline Increment"),
    AMB("Absolute Move Baseline"), RMB("Relative Move Baseline"), STO("Set Text Orientation"),
    TRN("Transparent Data"), RPS("Repeat String"), NOP("No Operation"), DIR("Draw I-axis Rule"),
    DBR("Draw B-axis Rule"), STC("Set Text Color"), SEC("Set Extended Text Color"), SCFL("Set Coded Font Local"),
    
    BSU("Begin Suppression"), ESU("End Suppression"), OVS("Overstrike"), USC("Underscore"),
    TBM("Temporary Baseline Move"),  BLN("Begin Line");
    
    /**
     * Readable name returned by toString; it is set once per constant.
     */
    private final String mDescription;

    private PTOCACommand(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
