/*
 * An empty UI plug-in class that adds nothing to AbstractUIPlugin.
 */
package de.dorrevia.mtext.workbench.common.classic;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CommonPlugin extends AbstractUIPlugin 
{
}
