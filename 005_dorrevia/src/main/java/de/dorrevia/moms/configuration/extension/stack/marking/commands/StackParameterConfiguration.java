/*
 * Holds the name of the stack parameter a marking command uses, plus the inherited document
 * position.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

public class StackParameterConfiguration extends ConfigurablePositionCommandConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The text of each name constant equals its field name, e.g. STACK_RUN_ID holds
     * "STACK_RUN_ID".
     */
    public static String STACK_NAME = "STACK_NAME";
    public static String STACK_RUN_ID = "STACK_RUN_ID";
    public static String START_TIME = "START_TIME";
    
    /**
     * Stays null until set.
     */
    private String stackParameterName;

    public String getStackParameterName() {
        return stackParameterName;
    }

    public void setStackParameterName(String stackParameterName) {
        this.stackParameterName = stackParameterName;
    }


    
}
