/*
 * Builds a new editor layout XML file from a bundled template and writes the branding colors
 * chosen on the main page onto the template's UI element. getHelper creates one helper lazily and
 * caches it, so doFinish edits the document held by that same instance. doFinish first patches the
 * colors, then creates the file, then queues opening it in an editor on the UI thread. The main
 * page is always a TonicEditorLayoutWizardPage from createMainPage, which the casts in doFinish
 * depend on.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The editor layout wizard.
 */
public class TonicEditorLayoutWizard extends SimpleXMLConfigWizard
{
  //  The identifier of the document template that should be used.
  private static final String TEMPLATE_ID = "default_editor_layout";

  //  The XML element name of the main <ui> element.
  private static final String UI_ELEMENT_NAME = "UI";

  //  The attribute name for specifying the color used for branding.
  private static final String BRANDING_COLOR_ATTRIBUTE = "branding-color";

  //  The attribute name for specifying the foreground color used for branding.
  private static final String FOREGROUND_COLOR_ATTRIBUTE = "branding-foreground-color";

  /**
   * Created on the first getHelper call and reused by every later call.
   */
  private NewXMLFileWizardHelper mHelper = null;

  /**
   * Set by doFinish and read later by the queued runnable that opens the editor.
   */
  private IFile mCreatedFile;

  /**
   * Nothing shown here changes this flag, so a successfully created file is opened whenever
   * mCreatedFile is non-null.
   */
  private boolean mOpenEditor = true;

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#getDocumentTemplateId()
   */
  @Override
  public String getDocumentTemplateId()
  {
    return TEMPLATE_ID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleXMLFileWizard#getHelper
   * ()
   */
  @Override
  public NewXMLFileWizardHelper getHelper()
  {
    if (mHelper == null)
    {
      // Class.getResource resolves this name relative to the package of DocumentEditorUI and
      // yields null if no such resource exists.
      URL template = DocumentEditorUI.class.getResource("default.editor.layout.xml");
      mHelper = new NewXMLFileWizardHelper(template);
    }
    return mHelper;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#getTitle()
   */
  @Override
  protected String getTitle()
  {
    return Messages.getString("TonicEditorLayoutWizard.Title");
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard#getPluginId()
   */
  @Override
  protected String getPluginId()
  {
    return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard#throwCoreException
   * (java.lang.String)
   */
  @Override
  protected void throwCoreException(String message) throws CoreException
  {
    // Builds an error status tagged with this plugin's id, with IStatus.OK as its code and no
    // exception attached.
    IStatus status = new Status(IStatus.ERROR, getPluginId(), IStatus.OK, message, null);
    throw new CoreException(status);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#doFinish(java.lang.String,
   * java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  protected void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException
  {
    // apply the selected branding colors to the template document
    NewXMLFileWizardHelper helper = getHelper();
    try
    {
      Document document = helper.getDocument();
      // The template must contain at least one UI element. Only the first one found is changed.
      Element uiNode = (Element) document.getElementsByTagName(UI_ELEMENT_NAME).item(0);

      NamedNodeMap attributes = uiNode.getAttributes();
      // The page returns null when the branding checkbox is cleared, so the template's own value
      // is then left unchanged. Otherwise the value looks like "rgb(17,229,44)" for the default
      // color.
      String brandingColor = ((TonicEditorLayoutWizardPage) mMainPage).getBrandingColor();
      if (brandingColor != null)
      {
        Node brandingColorAttr = attributes.getNamedItem(BRANDING_COLOR_ATTRIBUTE);
        // Updates the attribute in place if the template already has it and adds it otherwise.
        if (brandingColorAttr == null)
          uiNode.setAttribute(BRANDING_COLOR_ATTRIBUTE, brandingColor);
        else
          brandingColorAttr.setNodeValue(brandingColor);
      }

      // The page returns "white", "black" or null, and null leaves the template's attribute
      // unchanged.
      String foregroundColor = ((TonicEditorLayoutWizardPage) mMainPage).getBrandingForegroundColor();
      if (foregroundColor != null)
      {
        Node foregroundColorAttr = attributes.getNamedItem(FOREGROUND_COLOR_ATTRIBUTE);
        if (foregroundColorAttr == null)
          uiNode.setAttribute(FOREGROUND_COLOR_ATTRIBUTE, foregroundColor);
        else
          foregroundColorAttr.setNodeValue(foregroundColor);
      }
    }
    catch (IOException e)
    {
      // Reading the template document can fail with an IOException, which is rethrown as a
      // CoreException carrying this plugin's id.
      throw new CoreException(new Status(IStatus.ERROR, getPluginId(), e.getLocalizedMessage()));
    }
    // Two units of work: one for creating the file and one for the step that opens the editor.
    monitor.beginTask(getCreatingFileMessage(fileName), 2);
    mCreatedFile = createNewFile(containerName, fileName, monitor);
    monitor.worked(1);
    if (mOpenEditor && mCreatedFile != null)
    {
      monitor.setTaskName(getOpeningFileMessage());
      // asyncExec runs the runnable later on the UI thread, so doFinish can finish its work and
      // return before the editor is actually open.
      Display.getDefault().asyncExec(new Runnable()
      {
        @Override
        public void run()
        {
          IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
          try
          {
            IDE.openEditor(page, mCreatedFile, true);
          }
          catch (PartInitException e)
          {
            // Runs on the UI thread, so the failure cannot reach doFinish's caller and surfaces
            // there as a RuntimeException.
            throw new RuntimeException(e);
          }
        }
      });
    }
    // Counted even when no editor is opened, so the task always reaches both of its units.
    monitor.worked(1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#createMainPage()
   */
  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    return new TonicEditorLayoutWizardPage();
  }

  /**
   * Override of AbstractSimpleNewFileWizard#handleFileExists() that always
   * prompts user for overwriting existing file.
   */
  @Override
  public boolean handleFileExists()
  {
    return WizardUtils.askForOverwrite(mMainPage.getFileName());
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#tryCreateContainer()
   */
  @Override
  public boolean tryCreateContainer()
  {
    // Reports success unconditionally.
    return true;
  }
}
