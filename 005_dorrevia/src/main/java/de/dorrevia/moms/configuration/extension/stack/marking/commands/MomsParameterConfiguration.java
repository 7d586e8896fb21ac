/*
 * Inherits every setting from ParameterConfiguration and adds none, so only its class sets it
 * apart.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

public class MomsParameterConfiguration extends  ParameterConfiguration  implements Serializable {

    private static final long serialVersionUID = 1L;

}
