/*
 * Configures a flip-flop marking command with a parameter name and the boolean value it starts
 * from, plus the inherited document position.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

public class FlipFlopConfiguration extends ConfigurablePositionCommandConfiguration {

    private static final long serialVersionUID = 1L;

    private String parameterName;
    /**
     * Stays false and the parameter name null unless set.
     */
    private boolean initialFlipFlopValue;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean getInitialFlipFlopValue() {
        return initialFlipFlopValue;
    }

    public void setInitialFlipFlopValue(boolean initialFlipFlopValue) {
        this.initialFlipFlopValue = initialFlipFlopValue;
    }

}
