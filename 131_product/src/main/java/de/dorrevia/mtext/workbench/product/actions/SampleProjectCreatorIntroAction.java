package de.dorrevia.mtext.workbench.product.actions;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.product.Messages;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationUtils;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.osgi.framework.Bundle;

/**
 * An intro part action that creates the example projects of the wizard with the id given in the
 * parameter {@code wizardId}.
 */
public class SampleProjectCreatorIntroAction implements IIntroAction {

  public static final String    NEW_WIZARDS_EXTENSION_POINT_ID  = "org.eclipse.ui.newWizards";

  protected static final String PROPERTY_WIZARD_ID              = "wizardId";
  protected static final String PROPERTY_TERMINATE_IF_PROJECT_EXISTS
                                                                = "terminateIfProjectExists";
  protected static final String PROPERTY_MULTI_SAMPLES          = "multi";


  /**
   * EN: If this parameter is given then first check if this project is existing.
   * If it is existing then don't create a new project.
   * <p>
   * DE: If this parameter is given then first check if this project is existing.
   * If it is existing then don't create a new project.
   */
  private String                mTerminateIfProjectExists;

  /**
   * Set by prepare and read by run, so prepare must run before createExample on every call.
   */
  private boolean               mMulti;

  public void run(IIntroSite site, Properties params) {

    // Example of an wizard id: "SampleWizard";
    String wizardId = params.getProperty(PROPERTY_WIZARD_ID);


    if (!this.prepare(params)) {
      return;
    }

    ExampleMTextProjectCreator projectCreator = new ExampleMTextProjectCreator();
    // The success message is shown only when createExample reports true.
    if (projectCreator.createExample(wizardId, mTerminateIfProjectExists, mMulti)) {
      String dialogMessage = Messages.getString("WizardIntroAction.OPERATION_SUCCESSFULLY");
      String title = Messages.getString("WizardIntroAction.INFO_TITLE");
      CommonPlugin.displayMessage(null, title, dialogMessage);
    }

  }


  protected boolean getPropertyBoolean(Properties params, String propertyName) {
    String proeprtyText = params.getProperty(propertyName);
    boolean result = "true".equals(proeprtyText);
    return result;
  }

  /**
   * Opens a MessageDialog if the project specified in the parameters {@code terminateIfProjectExists}
   * exists.
   * <p>
   * Opens a MessageDialog if one or more project maight be overwritten.
   * 
   * Returns true to continue, false to stop.
   * 
   * EN:
   * @param params
   *      params
   * 
   * EN:
   * @return
   *      continue
   */
  protected boolean prepare(Properties params) {
    String wizardId = params.getProperty(PROPERTY_WIZARD_ID);
    mTerminateIfProjectExists = params.getProperty(PROPERTY_TERMINATE_IF_PROJECT_EXISTS);
    mMulti = this.getPropertyBoolean(params, PROPERTY_MULTI_SAMPLES);

    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

    if (mMulti) {
      // Only when installing multiple pojects:
      List<IConfigurationElement> exampleConfigElement = ExampleMTextProjectCreationUtils.resolveExampleConfigElement(wizardId);

      MTextProjectInfo[] projectInfos = MTextProjectInfo.valueOfExampleConfigElement(exampleConfigElement);

      ExampleMTextProjectCreationFromDirOperationMulti.convertSubDirs(projectInfos);

      List<String> existsProjects = new ArrayList<String>(64);
      for (int i = 0; i < projectInfos.length; i++) {
        MTextProjectInfo textProjectInfo = projectInfos[i];
        String[][] importParams = textProjectInfo.importParams;
        for (int j = 0; j < importParams.length; j++) {
          String[] importParam = importParams[j];
          // The project name is read from index 3 of each import parameter row.
          String projectName = importParam[3];

          IProject project = root.getProject(projectName);
          if (project.exists()) {

            // An existing project is listed only if canQuestionOnRewrite asks for it, so an
            // unchanged Framework project does not trigger the question.
            if (this.canQuestionOnRewrite(project)) {
              existsProjects.add(project.getName());
            }
          }
        }
      }
      if (!existsProjects.isEmpty()) {

        // List.toString, e.g. "[A, B]".
        String projectNames = existsProjects.toString();
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String dialogTitle = Messages.getString("SamplesWizardIntroAction.ALREADY_EXISTS_CONFIRMATION_TITLE");
        String dialogMessage = Messages.format("SamplesWizardIntroAction.ALREADY_EXISTS_CONFIRMATION", projectNames);
        // In multi mode the user's answer is returned directly, so the terminateIfProjectExists
        // check below is not reached when any project was listed.
        return MessageDialog.openQuestion(shell, dialogTitle, dialogMessage);

      }
    }

    // This check ends the action after an information dialog; the user is not offered a choice.
    if (mTerminateIfProjectExists != null) {
      IProject project = root.getProject(mTerminateIfProjectExists);
      if (project.exists()) {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String dialogTitle = Messages.getString("SamplesWizardIntroAction.ALREADY_EXISTS_CONFIRMATION_TITLE");
        String dialogMessage = Messages.format("SamplesWizardIntroAction.ALREADY_EXISTS_INFO", mTerminateIfProjectExists);
        MessageDialog.openInformation(shell, dialogTitle, dialogMessage);
        return false;
      }
    }

    return true;
  }

  /**
   * Returns whether the user should be asked before the existing project is overwritten.
   * <p>
   * For every project other than "Framework" this is {@code true}. For the "Framework" project the
   * files under {@code resources/FrameworkContainer/Framework} in the bundle
   * {@code de.dorrevia.mtext.tonic.workbench.common} are compared binary with the files of the project:
   * <ul>
   * <li>{@code true} if a bundled file is missing or differs, or if the comparison fails
   * <li>{@code false} if all bundled files are equal or the bundle is not available.
   * </ul>
   * 
   * EN:
   * @param project
   *      project
   * 
   * EN:
   * @return
   *      whether to ask before overwriting
   */
  private boolean canQuestionOnRewrite(IProject project) {
    if ("Framework".equalsIgnoreCase(project.getName())) {
      Bundle bundle = Platform.getBundle("de.dorrevia.mtext.tonic.workbench.common");
      if (bundle != null) {
        Enumeration<URL> findEntries = bundle.findEntries("resources/FrameworkContainer/Framework", "*", true);
        Iterator<URL> asIterator = findEntries.asIterator();
        Map<String, PluginRecord> index = new HashMap<>();

        while (asIterator.hasNext()) {
          URL next = asIterator.next();
          try (InputStream openStream = next.openStream()) {
            String externalForm = next.toExternalForm();
            // 29 is the length of "FrameworkContainer/Framework" plus the following slash. For
            // example, ".../FrameworkContainer/Framework/a/b.txt" becomes "a\b.txt" on Windows, using the
            // platform separator.
            String name = externalForm.substring(externalForm.indexOf("FrameworkContainer/Framework") + 29).replace('/', File.separatorChar);
            byte[] allBytes = openStream.readAllBytes();
            // Empty entries, including directories read as zero bytes, are left out and never
            // compared.
            if (allBytes.length > 0) {
              index.put(name, new PluginRecord(name, allBytes));
            }

          }
          catch (IOException e) {
          }

        }
        try {
          verifyDirsAreEqual(index, Paths.get(project.getLocation().toOSString()));
          // Entries left in the index are bundled files that are missing from the project or
          // differ from it.
          if (index.size() > 0) {
            return true;
          }
          else {
            return false;
          }
        }
        catch (Exception e) {
          // Any failure during the comparison counts as a reason to ask.
          return true; // Catch any exception while files proccess;
        }

      }
      // Without the bundle there is nothing to compare, so no question is asked.
      return false;
    }
    return true;

  }

  public static void verifyDirsAreEqual(Map<String, PluginRecord> index, Path path) throws IOException {

    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

        FileVisitResult result = super.visitFile(file, attrs);

        // The path relative to the project location. For example, "C:\ws\Framework\a\b.txt" becomes
        // "a\b.txt", the key form used by the index.
        String relativePath = path.relativize(file).toString();

        PluginRecord pluginRecord = index.get(relativePath);
        byte[] fileBytes = Files.readAllBytes(file);

        if (pluginRecord != null && Arrays.equals(fileBytes, pluginRecord.mContent)) {

          // Only exact byte matches are removed. Project files that are not in the index are
          // ignored, so extra files never cause a question.
          index.remove(relativePath);
        }

        return result;
      }

    });
  }

  class PluginRecord {
    public String mRelativePath;
    public byte[] mContent;

    public PluginRecord(String relativePath, byte[] content) {
      this.mRelativePath = relativePath;
      this.mContent = content;
    }

  }

}
