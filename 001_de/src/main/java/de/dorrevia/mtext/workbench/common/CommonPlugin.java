package de.dorrevia.mtext.workbench.common;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CommonPlugin extends AbstractUIPlugin {
}
