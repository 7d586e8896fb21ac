/*
 * Attaches help-key handling to a control, given either as an IControl with a locale or as a
 * native control object, and shows help by id.
 */
package de.dorrevia.mtext.editor.device;

import java.util.Locale;

public interface IHelpSystemProvider
{
    void enableHelpKey(Locale locale, IControl helpControl, String helpConfigurationName);
    void enableHelpKey(Object nativeControl, String helpConfigurationName);
    void showHelp(String helpId);
}
