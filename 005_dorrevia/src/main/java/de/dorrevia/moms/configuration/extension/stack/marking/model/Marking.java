/*
 * A marking definition whose settings may be left unset (null) and later filled from a parent
 * marking by inherit. Numeric setters turn -1 into null so that such a value counts as unset.
 * Getters prefixed with an underscore return the raw nullable or enum values, while the plain ones
 * convert them to configuration strings or give defaults. Formats and commands are merged from the
 * parent by name rather than replaced. Equality and hash code depend on the name alone.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Marking
        extends Node
        implements Serializable {
    public static String DEFAULT_MARKING_NAME = "DEFAULT";
    private static final long serialVersionUID = 1L;

    /**
     * Two-way map between page direction enum values and their configuration strings, used by
     * getPageDirection and setPageDirection. FORWARD maps to "FORWARD" and BACKWARDS to
     * "BACKWARDS".
     */
    public static TwosidedMap<Command.PageDirection, String> pageDirections =
            new TwosidedMap<Command.PageDirection, String>(
                    new Command.PageDirection[] {Command.PageDirection.FORWARD, Command.PageDirection.BACKWARDS},
                    new String[] {"FORWARD", "BACKWARDS"});

    private String name;
    private List<MarkingFormat> markingFormats = new ArrayList<MarkingFormat>();
    private Integer length;
    private Integer setFirstCollectMarkingVal;    
    private String firstCollectMarkingVal;
    
    @Deprecated
    private Integer pageNoOfFirstPageToPutMarking;
    @Deprecated
    private Integer incrementOfNextPagesToPutMarkings;
    private PagePositionConfiguration pagePositionConfiguration;
    private Command.PageDirection pageDirection;
    private List<Command> commands = new ArrayList<Command>();

    private String parentMarkingName;

    private String groupName;

    private Byte paddingChar;

    /**
     * Nullable Booleans let inherit tell an unset value apart from an explicit false.
     */
    private Boolean onlyExistingBackPages;
    
    private Boolean truncate;


    /**
     * Each field that is still null takes the parent's value, and values already set here are
     * kept. The formats and commands lists are merged by name instead.
     */
    public void inherit(Marking parentMarking) {
        if (name == null) {
            name = parentMarking.getName();
        }

        if (parentMarking.getMarkingFormats() != null) {
            // parent marking formats are only added if no format with the same name exists here
            for (MarkingFormat parentMarkingFormat : parentMarking.getMarkingFormats()) {
                boolean found = false;
                for (MarkingFormat markingFormat : markingFormats) {
                    // Format names are compared ignoring case, so "Label" here hides "LABEL" from
                    // the parent. The parent's own format object is added, not a copy, so both
                    // markings then share it.
                    if (markingFormat.getName().equalsIgnoreCase(parentMarkingFormat.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    markingFormats.add(parentMarkingFormat);
                }
            }
        }

        if (length == null) {
            length = parentMarking._getLength();
        }

        if (pageNoOfFirstPageToPutMarking == null) {
            pageNoOfFirstPageToPutMarking = parentMarking.getPageNoOfFirstPageToPutMarking();
        }

        if (pageDirection == null) {
            pageDirection = parentMarking._getPageDirection();
        }

        if (incrementOfNextPagesToPutMarkings == null) {
            incrementOfNextPagesToPutMarkings = parentMarking.getIncrementOfNextPagesToPutMarkings();
        }

        if (onlyExistingBackPages == null) {
            onlyExistingBackPages = parentMarking.getOnlyExistingBackPages();
        }

        if (truncate == null) {
            truncate = parentMarking.getTruncate();
        }

        // Command names are compared case-sensitively, unlike format names. Missing commands are
        // deep-copied so this marking gets its own objects, and matching ones inherit the parent's
        // values.
        for (int i = 0; i < parentMarking.getCommands().size(); i++) {
            Command parentCommand = parentMarking.getCommands().get(i);
            Command command = getCommandByName(parentCommand.getName());
            if (command == null) {
                // there is no command with same name
                commands.add(CommandContainer.copyOf(parentCommand));
            } else {
                command.inherit(parentCommand);
            }
        }

        // Only when unset here is the parent's own parent name taken over.
        if (parentMarkingName == null) {
            parentMarkingName = parentMarking.getParentMarkingName();
        }

        if (paddingChar == null) {
            paddingChar = parentMarking._getPaddingChar();
        }
        
        // Read from the field directly so that null stays null. The getter
        // _getSetFirstCollectMarkingVal would turn it into 0.
        if (setFirstCollectMarkingVal == null) {
            setFirstCollectMarkingVal = parentMarking.setFirstCollectMarkingVal;
        }

        if (firstCollectMarkingVal == null) {
            firstCollectMarkingVal = parentMarking.firstCollectMarkingVal;
        }
        
        if (groupName == null) {
            groupName = parentMarking.groupName;
        }
        
        if (pagePositionConfiguration == null) {
            // Shared by reference with the parent, not copied.
            pagePositionConfiguration = parentMarking.pagePositionConfiguration;
        }
    }

    public Integer getPageNoOfFirstPageToPutMarking() {
        return pageNoOfFirstPageToPutMarking;
    }

    /**
     * -1 means unset. It is stored as null so that inherit can fill the value from a parent.
     */
    public void setPageNoOfFirstPageToPutMarking(Integer pageNoOfFirstPageToPutMarking) {
        if (pageNoOfFirstPageToPutMarking != null && pageNoOfFirstPageToPutMarking == -1) {
            this.pageNoOfFirstPageToPutMarking = null;
        } else {
            this.pageNoOfFirstPageToPutMarking = pageNoOfFirstPageToPutMarking;
        }
    }

    public Integer getIncrementOfNextPagesToPutMarkings() {
        return incrementOfNextPagesToPutMarkings;
    }

    /**
     * Same -1 rule as setPageNoOfFirstPageToPutMarking.
     */
    public void setIncrementOfNextPagesToPutMarkings(Integer incrementOfNextPagesToPutMarkings) {
        if (incrementOfNextPagesToPutMarkings != null && incrementOfNextPagesToPutMarkings == -1) {
            this.incrementOfNextPagesToPutMarkings = null;
        } else {
            this.incrementOfNextPagesToPutMarkings = incrementOfNextPagesToPutMarkings;
        }
    }

    /**
     * Raw enum value, null when unset. inherit uses this one.
     */
    public Command.PageDirection _getPageDirection() {
        return pageDirection;
    }

    public void _setPageDirection(Command.PageDirection pageDirection) {
        this.pageDirection = pageDirection;
    }

    /**
     * Returns the configuration string for the direction, e.g. BACKWARDS gives "BACKWARDS", or
     * null when unset.
     */
    public String getPageDirection() {
        if (pageDirection == null) {
            return null;
        }
        return pageDirections.getU(pageDirection);
    }

    /**
     * A null argument leaves the current direction unchanged. A string for which getT throws
     * IllegalArgumentException clears the direction to null instead of failing.
     */
    public void setPageDirection(String pageDirection) {
        if (pageDirection == null) {
            return;
        }
        try {
            this.pageDirection = pageDirections.getT(pageDirection);
        } catch (IllegalArgumentException e) {
            this.pageDirection = null;
        }
    }

    /**
     * Gets a command by name.
     *
     * @param name name
     * @return command (or <code>null</code>)
     */
    private Command getCommandByName(String name) {
        for (Command command : commands) {
            // Commands without a name are skipped, so a null name never matches.
            if (command.getName() != null && command.getName().equals(name)) {
                return command;
            }
        }
        return null;
    }


    /** GETTER / SETTER */

    public List<MarkingFormat> getMarkingFormats() {
        // Returns the live list, so changes to it change this marking.
        return markingFormats;
    }

    public void setMarkingFormats(List<MarkingFormat> markingFormats) {
        this.markingFormats = markingFormats;
    }


    public Element[] getMarkingFormatsAsElements() throws ConfigurationException {
        if (markingFormats.size() == 0) {
            throw new ConfigurationException("Marking " + name + " contains no element 'MarkingFormat'.");
        }

        Element[] elements = new Element[markingFormats.size()];

        return elements;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Marking: name: " + name +
                ", paddingChar: " + (paddingChar == null ? "use default" : paddingChar) +
                ", markingFormats: " + markingFormats +
                ", commands: " + (commands != null ? commands.toString() : "null") +
                ", groupName: " + groupName +
                ", pagePositionConfiguration: " + pagePositionConfiguration;
    }

    /**
     * Raw length, null when unset or set to -1.
     */
    public Integer _getLength() {
        return length;
    }

    /**
     * Length with unset treated as 0. For example, after setLength(-1) this returns 0 while
     * _getLength returns null.
     */
    public int getLength() {
        return (length == null ? 0 : length);
    }

    public void setLength(Integer length) {
        if (length != null && length == -1) {
            this.length = null;
        } else {
            this.length = length;
        }
    }

    public String getParentMarkingName() {
        return parentMarkingName;
    }

    public void setParentMarkingName(String parentMarkingName) {
        this.parentMarkingName = parentMarkingName;
    }

    /**
     * Gives the stored byte as its decimal number text, e.g. a byte of 32 yields "32", or null
     * when unset.
     */
    public String getPaddingChar() {
        if (paddingChar == null) {
            return null;
        }
        return "" + paddingChar;
    }

    public void setPaddingChar(String paddingChar) {
        // Command turns the configuration string into a byte. The result, possibly null, replaces
        // the current value.
        this.paddingChar = Command.getPaddingCharFromCongigurationString(paddingChar);
    }

    public Byte _getPaddingChar() {
        return paddingChar;
    }

    public void _setPaddingChar(Byte paddingChar) {
        this.paddingChar = paddingChar;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another Marking with the same name, compared case-sensitively. A marking
        // whose name is null equals no marking.
        if (!(o instanceof  Marking)) {
            return false;
        } else {
            if (name == null) {
                return false;
            }
            return name.equals(((Marking)o).name);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: named markings with equal names get the same hash.
        if (name == null) {
            return super.hashCode();
        }
        return name.hashCode();
    }

    public Integer getSetFirstCollectMarkingVal() {
        return setFirstCollectMarkingVal;
    }

    /**
     * Returns 0 when the value is unset.
     */
    public int _getSetFirstCollectMarkingVal() {
        return (setFirstCollectMarkingVal == null ? 0 : setFirstCollectMarkingVal);
    }
    
    public void setSetFirstCollectMarkingVal(Integer setFirstCollectMarkingVal) {
        this.setFirstCollectMarkingVal = setFirstCollectMarkingVal;
    }
    
    public String getFirstCollectMarkingVal() {
        return firstCollectMarkingVal;
    }

    public void setFirstCollectMarkingVal(String firstCollectMarkingVal) {
        this.firstCollectMarkingVal = firstCollectMarkingVal;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public PagePositionConfiguration getPagePositionConfiguration() {
        return pagePositionConfiguration;
    }

    public void setPagePositionConfiguration(PagePositionConfiguration pagePositionConfiguration) {
        this.pagePositionConfiguration = pagePositionConfiguration;
    }

    /**
     * Null when neither this marking nor any inherited parent set it.
     */
    public Boolean getOnlyExistingBackPages() {
        return onlyExistingBackPages;
    }

    public void setOnlyExistingBackPages(Boolean onlyExistingBackPages) {
        this.onlyExistingBackPages = onlyExistingBackPages;
    }

    public Boolean getTruncate() {
        return truncate;
    }

    public void setTruncate(Boolean truncate) {
        this.truncate = truncate;
    }
}
