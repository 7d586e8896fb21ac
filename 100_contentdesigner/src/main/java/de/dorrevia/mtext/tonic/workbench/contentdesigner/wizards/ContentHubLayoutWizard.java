/*
 * Creates a layout XML file from a bundled template and applies the branding settings chosen on
 * the wizard page. doFinish gets the template document from a lazily built helper and writes the
 * page's colors into the first UI element's attributes. It then creates the file and, if it was
 * created, queues opening it in an editor on the display thread. A null color from the page leaves
 * that attribute as the template has it. The casts in doFinish rely on createMainPage returning a
 * ContentHubLayoutWizardPage.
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

public class ContentHubLayoutWizard
  extends SimpleXMLConfigWizard
{
  private static final String TEMPLATE_ID = "default_editor_layout";
  private static final String UI_ELEMENT_NAME = "UI";
  private static final String BRANDING_COLOR_ATTRIBUTE = "branding-color";
  private static final String FOREGROUND_COLOR_ATTRIBUTE = "branding-foreground-color";
  /**
   * Built on the first getHelper call and reused afterwards, so the attribute edits in doFinish
   * are made on the document held by this one helper.
   */
  private NewXMLFileWizardHelper mHelper = null;
  /**
   * Kept in a field so the Runnable queued by doFinish can still read it after doFinish has
   * returned.
   */
  private IFile mCreatedFile;
  /**
   * When true, doFinish queues opening the created file in an editor.
   */
  private boolean mOpenEditor = true;
  
  /**
   * Returns the same value as TEMPLATE_ID.
   */
  public String getDocumentTemplateId()
  {
    return "default_editor_layout";
  }

  /**
   * The template is resolved relative to DocumentEditorUI's package. The first call creates the
   * helper and every later call returns that same instance.
   */
  public NewXMLFileWizardHelper getHelper()
  {
    if (this.mHelper == null)
    {
      URL template = DocumentEditorUI.class.getResource("default.contenthub.layout.xml");
      this.mHelper = new NewXMLFileWizardHelper(template);
    }
    return this.mHelper;
  }
  
  protected String getTitle()
  {
    return Messages.getString("ContentHubLayoutWizard.Title");
  }
  
  protected String getPluginId()
  {
    return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
  }
  
  /**
   * Always throws, wrapping the message in an ERROR status under this plugin's id.
   */
  protected void throwCoreException(String message)
    throws CoreException
  {
    IStatus status = new Status(IStatus.ERROR, getPluginId(), 0, message, null);
    throw new CoreException(status);
  }
  
  protected void doFinish(String containerName, String fileName, IProgressMonitor monitor)
    throws CoreException
  {
    NewXMLFileWizardHelper helper = getHelper();
    try
    {
      Document document = helper.getDocument();
      // Only the first UI element in the template is edited.
      Element uiNode = (Element)document.getElementsByTagName("UI").item(0);
      NamedNodeMap attributes = uiNode.getAttributes();
      String brandingColor = ((ContentHubLayoutWizardPage)this.mMainPage).getBrandingColor();
      // The page returns null when the user unchecked the setting. Otherwise an existing attribute
      // gets the new value, or the attribute is added.
      if (brandingColor != null)
      {
        Node brandingColorAttr = attributes.getNamedItem("branding-color");
        if (brandingColorAttr == null) {
          uiNode.setAttribute("branding-color", brandingColor);
        } else {
          brandingColorAttr.setNodeValue(brandingColor);
        }
      }
      String foregroundColor = ((ContentHubLayoutWizardPage)this.mMainPage).getBrandingForegroundColor();
      if (foregroundColor != null)
      {
        Node foregroundColorAttr = attributes.getNamedItem("branding-foreground-color");
        if (foregroundColorAttr == null) {
          uiNode.setAttribute("branding-foreground-color", foregroundColor);
        } else {
          foregroundColorAttr.setNodeValue(foregroundColor);
        }
      }
    }
    catch (IOException e)
    {
      // An IOException from loading the template becomes a CoreException under this plugin's id,
      // so no file is created.
      throw new CoreException(new Status(IStatus.ERROR, getPluginId(), e.getLocalizedMessage()));
    }
    // Two units of work: one for creating the file and one for the editor step. The second unit is
    // reported even when no editor is opened.
    monitor.beginTask(getCreatingFileMessage(fileName), 2);
    
    this.mCreatedFile = createNewFile(containerName, fileName, monitor);
    monitor.worked(1);
    if ((this.mOpenEditor) && (this.mCreatedFile != null))
    {
      monitor.setTaskName(getOpeningFileMessage());
      // asyncExec runs the open on the SWT UI thread without blocking the wizard. Inside the
      // Runnable, a PartInitException is rethrown unchecked.
      Display.getDefault().asyncExec(new Runnable()
      {
        public void run()
        {
          IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
          try
          {
            IDE.openEditor(page, ContentHubLayoutWizard.this.mCreatedFile, true);
          }
          catch (PartInitException e)
          {
            throw new RuntimeException(e);
          }
        }
      });
    }
    monitor.worked(1);
  }
  
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    return new ContentHubLayoutWizardPage();
  }
  
  public boolean handleFileExists()
  {
    // Asks about overwriting the fixed file name supplied by the page.
    return WizardUtils.askForOverwrite(this.mMainPage.getFileName());
  }
  
  public boolean tryCreateContainer()
  {
    // Always returns true.
    return true;
  }
}
