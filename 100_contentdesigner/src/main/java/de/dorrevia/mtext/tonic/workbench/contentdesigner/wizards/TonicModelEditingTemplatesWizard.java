/*
 * Creates a new model editing templates file whose initial content is an empty
 * ModelEditingTemplates serialised as pretty-printed XML. openContentStream builds the document in
 * memory, writes it through a StAX writer into a string and returns it as UTF-8 bytes. Any
 * serialisation failure is logged and turned into a null stream. The file name and container come
 * from TonicModelEditingTemplatesWizardPage.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

/**
 * A wizard for creating a model editing templates document.
 */
public class TonicModelEditingTemplatesWizard extends SimpleNewFileWizard 
{
  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#openContentStream(org.eclipse.core.resources.IContainer,
   * org.eclipse.core.resources.IFile)
   */
  @Override
  protected InputStream openContentStream(IContainer container, IFile file) throws IOException
  {
    // Nothing is added to the builder, so the document holds no templates.
    final ModelEditingTemplates.Builder builder = ModelEditingTemplates.builder();
    
    final ModelEditingTemplates modelEditingTemplates = builder.build();
    String content = null;
    try
    {
      StringWriter out = new StringWriter();
      final XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      final XMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
      // The pretty-print wrapper sits around the plain stream writer, so the Writer's output
      // reaches the StringWriter already indented.
      new Writer().write(modelEditingTemplates, new XMLStreamWriterOutput(prettyPrintWrapper));
      // The underlying writer is closed before the buffer is read, so the content is taken only
      // after all writing is done.
      streamWriter.close();
      content = out.toString();
      // Closing a StringWriter has no effect, and the content has already been copied out.
      out.close();
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
    catch (XMLStreamException | SerializationException | IOException e)
    {
      CommonPlugin.logError(TonicModelEditingTemplatesWizard.class, "Error serializing element.", e);
      // The failure is logged instead of rethrown, and callers get null in place of a stream.
      return null;
    } 
  }

  @Override
  protected String getTitle()
  {
    return Messages.getString("TonicModelEditingTemplatesWizard.Title");
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.AbstractSimpleNewFileWizard#createMainPage()
   */
  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    // mWorkbenchSelection is passed unchanged to the page.
    return new TonicModelEditingTemplatesWizardPage(mWorkbenchSelection);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard#getPluginId()
   */
  @Override
  protected String getPluginId()
  {
    // Same plugin id as TonicEditorLayoutWizard.
    return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
  }
}
