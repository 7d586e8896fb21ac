/*
 * New-file wizard that creates a responsive layout file and opens it. openContentStream builds a
 * ResponsiveLayouts holding one default MOBILE_PORTRAIT layout and serializes it as pretty-printed
 * XML into an in-memory UTF-8 stream for the new file. doFinish creates the file through the base
 * class, then queues the editor opening on the UI thread, reporting each step to the progress
 * monitor.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.wizard;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class TonicResponsiveLayoutWizard extends SimpleNewFileWizard
{
	@Override 
	protected InputStream openContentStream(IContainer container, IFile file) throws IOException
	{
		ResponsiveLayouts.Builder responsiveLayoutsBuilder = ResponsiveLayouts.builder();
		// A new file thus always starts with exactly one layout, the default instance for the
		// mobile portrait type.
		responsiveLayoutsBuilder.addLayout(ResponsiveLayout.getDefaultInstance(ResponsiveLayoutType.MOBILE_PORTRAIT.getValue()));

		ResponsiveLayouts responsiveLayouts = (ResponsiveLayouts) responsiveLayoutsBuilder.build();

		String content = null;
		try
		{
			StringWriter out = new StringWriter();
			XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			// Output passes through the pretty-print wrapper, but the underlying writer is the one
			// closed below.
			PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
			new Writer().write(responsiveLayouts, new XMLStreamWriterOutput(prettyPrintWrapper));

			// close the streamWriter to ensure data is finally written on StringWriter
			streamWriter.close();

			// Read only after the close, so the buffered XML has reached the StringWriter.
			content = out.toString();

			out.close();
			// Encoded as UTF-8 bytes for the new file's contents.
			InputStream stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			return stream;
		}
		catch (XMLStreamException | SerializationException | IOException e)
		{
			CommonPlugin.logError(TonicResponsiveLayoutWizard.class, "Error serializing element.", e);
		}
		// Reached only after a serialization or stream error has been logged; callers then get
		// null instead of contents.
		return null;
	}


	@Override
	protected String getTitle()
	{
		return Messages.getString("TonicResponsiveLayoutWizard.Title");
	}

	@Override
	protected SimpleNewFileWizardMainPage createMainPage()
	{
		return new TonicResponsiveLayoutPage(mWorkbenchSelection);
	}

	@Override
	protected String getPluginId()
	{
		return "de.dorrevia.mtext.tonic.workbench.responsiveLayoutDesigner";
	}

	@Override
	protected void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException
	{
		// create the new file
		monitor.beginTask(getCreatingFileMessage(fileName), 3);
		IFile file = createNewFile(containerName, fileName, monitor);
		monitor.worked(1);

		openFileInEditor(monitor, file);
	}

	public void openFileInEditor(IProgressMonitor monitor, final IFile file)
	{
		monitor.setTaskName(getOpeningFileMessage());
		// asyncExec runs the editor opening later on the UI thread, so this method returns without
		// waiting for the editor.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses whichever workbench window is active when the runnable runs.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try
				{
					IDE.openEditor(page, file, true);
				}
				catch (PartInitException e)
				{
					// run cannot throw checked exceptions, so a failed editor init is rethrown
					// unchecked on the UI thread.
					throw new RuntimeException(e);
				}
			}
		});
		monitor.worked(1);
	}
}
