/*
 * Holds a marking configuration: the list of markings, a flag for inheriting all markings, and
 * separate position offsets for portrait and landscape pages. It only stores these values.
 * CASTOR_MAPPING names a classpath resource path of a mapping XML file.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MarkingConfiguration extends Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String CASTOR_MAPPING = "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";

    /**
     * Starts empty. setMarkings may replace it, even with null, which toString prints as "null".
     */
    private List<Marking> markings = new ArrayList<Marking>();
    /**
     * Primitive, so it is false unless set.
     */
    private boolean inheritAllMarkings;
    private PositionOffset positionOffsetPortrait;
    private PositionOffset positionOffsetLandscape;


    /** GETTER / SETTER */

    public List<Marking> getMarkings() {
        return markings;
    }

    public void setMarkings(List<Marking> markings) {
        this.markings = markings;
    }

    @Override
    public String toString() {
        return "MarkingConfiguration: markings: " + (markings != null ? markings.toString() : "null");
    }

    public boolean getInheritAllMarkings() {
        return inheritAllMarkings;
    }

    public void setInheritAllMarkings(boolean inheritAllMarkings) {
        this.inheritAllMarkings = inheritAllMarkings;
    }

    public PositionOffset getPositionOffsetPortrait() {
        return positionOffsetPortrait;
    }

    public void setPositionOffsetPortrait(PositionOffset positionOffsetPortrait) {
        this.positionOffsetPortrait = positionOffsetPortrait;
    }

    public PositionOffset getPositionOffsetLandscape() {
        return positionOffsetLandscape;
    }

    public void setPositionOffsetLandscape(PositionOffset positionOffsetLandscape) {
        this.positionOffsetLandscape = positionOffsetLandscape;
    }
}
