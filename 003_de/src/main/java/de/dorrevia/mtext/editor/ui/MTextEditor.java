/*
 * Starts the Swing editor on the event dispatch thread. It sets the look and feel, shows a splash
 * screen and, in sandbox mode, turns off resource requirements. It then opens the document list
 * window at a folder taken from the command line and optionally opens documents named in the
 * arguments. A window-list listener ends the process once the last editor window is removed. The
 * splash is closed before any errors from opening documents are shown.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.LookAndFeelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Entry point of the Swing based M/TEXT Editor.
 *
 */
public class MTextEditor
{
    /**
     * Scans the arguments for the first one shaped like "-L:folder" or "/l:folder", in either
     * letter case, and turns the text after the colon into a FolderName. For example, "-L:abc"
     * yields the folder "abc". Arguments with other option letters or other shapes are skipped.
     */
    static FolderName getInitialFolder(String[] args) throws OperationFailedException
    {
        // Fallback used when no folder option is present.
        FolderName result = TestDocument.TEST_FOLDERNAME;
        for(int i=0;i<args.length;i++)
        {
            String arg = args[i];
            // Requiring more than three characters makes reading index 2 safe and excludes a bare
            // "-L:" with an empty folder name.
            if (arg.length() > 3)
            {
                char c0 = arg.charAt(0);
                char c2 = arg.charAt(2);
                if ((c0 == '/' || c0 == '-') && c2 == ':')
                {
                    char option = arg.charAt(1);
                    switch(option)
                    {
                        case 'L':
                        case 'l':
                            try
                            {
                                // The first matching option wins; any later folder options are
                                // never looked at.
                                return new FolderName(arg.substring(3));
                            }
                            catch (InvalidFolderNameException e)
                            {
                                // An invalid folder name aborts startup through the
                                // OperationFailedException handler in main rather than falling
                                // back to the default folder.
                                throw new OperationFailedException(e);
                            }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Create splash screen.
     * @return splash screen.
     */
    static SplashWindow createSplashScreen()
    {
        ImageIcon splashIcon = SwingUtil.getIcon("resource/mtext.png");
        ImageIcon appIcon = SwingUtil.getIcon("resource/appicon.gif");
        Localizator loc = Localizator.getInstance(UIComponentResource.class.getName());
        SwingSplashWindow splash = new SwingSplashWindow(appIcon.getImage(),
                                                         splashIcon, "M/TEXT Editor", "",
                                                         loc.getString("LOADING"));
        return splash;
    }

    static WindowListListener createWindowListListener()
    {
        return new WindowListListener()
        {
            public void windowAdded(WindowList sender, IEditorWindow window)
            {
            }

            public void windowRemoved(WindowList sender, IEditorWindow window)
            {
                // Exit only when the list has become empty, i.e. the last editor or list window
                // was closed.
                if (sender.size() == 0)
                {
                    // Deregisters before terminating so the listener is not called again for the
                    // same list.
                    sender.removeWindowListListener(this);
                    System.exit(0);
                }
            }

            public void windowUpdated(WindowList sender, IEditorWindow window)
            {
            }


            public void windowFocused(WindowList sender, IEditorWindow newWindow)
            {
            }
        };
    }

    /**
     * Starts MTextEditor.
     * @param args command line arguments.
     */
    public static void main(String[] args)
    {
        // All UI construction, including the splash, runs later on the event dispatch thread, so
        // main returns right away.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    LookAndFeelUtil.setLookAndFeel(null);
                }
                catch (Exception exc)
                {
                    // A look-and-feel failure is only reported; startup continues with whatever
                    // look and feel is active.
                    Debug.reportException("Error loading L&F.", exc);
                }
                SplashWindow splash = createSplashScreen();
                splash.show();
                Editor editor = null;
                ArrayList errors = null;
                try
                {
                    UI ui;
                    
                    ui = UI.getInstance();
                    ui.setAutoTerminate(true);
                    // In sandbox mode every listed resource is marked as not required; the
                    // requirements are set before switching the UI into sandbox mode.
                    if (SwingEditor.containsSandboxArgument(args))
                    {
                        Map conf = new HashMap();
                        conf.put("sandboxMode", Boolean.TRUE);
                        conf.put("requiredLocalModelCache", Boolean.FALSE);
                        conf.put("requiredPrinterDefinition", Boolean.FALSE);
                        conf.put("requiredCS", Boolean.FALSE);
                        conf.put("requiredINIConfiguration", Boolean.FALSE);
                        conf.put("requiredComponents", Boolean.FALSE);
                        ui.setResourceRequirements(conf);
                        ui.setSandboxMode();
                    }

                    ShowWindowConfiguration config = new ShowWindowConfiguration();
                    config.setDocumentUserInformation(new DummyUserInformationProvider()); // use test document user/language.
                    // getInitialFolder may throw here, which skips the listener and document
                    // opening and goes straight to the catch block.
                    ui.showDocumentListWindow(config, getInitialFolder(args), null);
                    // Registered after the document list window is shown, so that window is
                    // already counted and closing it alone can end the process.
                    ui.addWindowListListener(createWindowListListener());
                    if (SwingEditor.containsOpenDocumentArguments(args))
                    {
                        // The error list exists only when documents are requested on the command
                        // line; otherwise both editor and errors stay null for the call below.
                        errors = new ArrayList();
                        editor = SwingEditor.openDocumentFromParameters(args, splash, errors);
                    }
                }
                catch (OperationFailedException e)
                {
                    Debug.reportException("Operation failed.", e);
                    if (e.getCause() != null)
                    {
                        Debug.reportException("Failure reason: ", e.getCause());
                    }
                }
                finally
                {
                    // The splash is closed whether setup succeeded or failed.
                    splash.close();
                }
                // Runs after the splash is gone so any error report is not hidden behind it.
                SwingEditor.showOpenEditorErrors(editor, errors);
            }
        });
    }
}
