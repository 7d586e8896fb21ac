/*
 * Loads the guideline data stored beside a layout file. Each file has a companion file in the same
 * folder, named "." plus its file name plus ".guidelines", which is read as XML and deserialized
 * into the requested value class. Both entry points map their input to that companion file and
 * share one reader routine. A missing companion file, or any read or parse error, yields null, and
 * errors are reported through the plugin's error message with clazz as the source.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class GuidelineUtil
{

	@SuppressWarnings("rawtypes")
	static <T> T getLayoutGuidelinesFromEditorInput( IEditorInput input, Class clazz, Class<T> valueClass )
	{
		IFileEditorInput guidelineEditorInput = createGuidelineEditorInput( input );
		return readLayoutGuidelines( input.getName(), clazz, valueClass, guidelineEditorInput );
	}

	@SuppressWarnings("rawtypes")
	public static <T> T getLayoutGuidelines( IFile input, Class clazz, Class<T> valueClass )
	{
		IFileEditorInput guidelineEditorInput = createGuidelineEditorInput( input );
		return readLayoutGuidelines( input.getName(), clazz, valueClass, guidelineEditorInput );
	}

	@SuppressWarnings("rawtypes")
	private static <T> T readLayoutGuidelines( String name, Class clazz,
		Class<T> valueClass, IFileEditorInput guidelineEditorInput )
	{
		IStorage guidelinesStorage = null;
		try
		{
			// A missing companion file is a normal case and returns null without an error message.
			if( guidelineEditorInput.exists() == false )
			{
				return null;
			}
			guidelinesStorage = guidelineEditorInput.getStorage();
		}
		catch( CoreException e )
		{
			CommonPlugin.errorMessage( clazz, "Error opening input", //$NON-NLS-1$
				MessageFormat.format( Messages.getString( "GuidelineUtil.OpenError" ), //$NON-NLS-1$
					name,
					e.getLocalizedMessage() ) );
			return null;
		}

		InputStream contents = null;
		XMLStreamReader streamReader = null;
		try
		{
			contents = guidelinesStorage.getContents();
			final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// no DTDs or external entities in guideline files
			inputFactory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
			inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
			streamReader = inputFactory.createXMLStreamReader( contents );
			Reader reader = new Reader();
			// The cast to T is unchecked; the reader is given valueClass so that it builds the
			// matching type.
			@SuppressWarnings("unchecked")
			final T result = (T)reader.read( new XMLStreamReaderInput( streamReader ),
				valueClass );
			return result;
		}
		catch( CoreException | SerializationException | XMLStreamException
			| FactoryConfigurationError e )
		{
			CommonPlugin.errorMessage( clazz, "Error opening input", //$NON-NLS-1$
				MessageFormat.format( Messages.getString( "GuidelineUtil.OpenError" ), //$NON-NLS-1$
					guidelinesStorage.getFullPath(),
					e.getLocalizedMessage() ) );
			return null;
		}
		finally
		{
			// Close failures are swallowed so they cannot hide the returned result or the error
			// already reported.
			if( streamReader != null )
			{
				try
				{
					streamReader.close();
				}
				catch( XMLStreamException e )
				{
					// ignored
				}
			}
			if( contents != null )
			{
				try
				{
					contents.close();
				}
				catch( IOException e )
				{
					// ignored
				}
			}
		}
	}

	/**
	 * @param editorInput
	 * @return creates an IFileEditorInput to the guideline file corresponding to
	 *         the given input file.
	 */
	@SuppressWarnings("restriction")
	static IFileEditorInput createGuidelineEditorInput( final IEditorInput editorInput )
	{
		// Requires a file editor input; any other kind of input throws a ClassCastException.
		IFile file = ( (IFileEditorInput)editorInput ).getFile();
		return createGuidelineEditorInput( file );
	}

	
	private static IFileEditorInput createGuidelineEditorInput( IFile file )
	{
		// Example: for "proj/layouts/a.layout" the prefix "proj/layouts/" is kept and
		// ".a.layout.guidelines" is appended, giving "proj/layouts/.a.layout.guidelines".
		final String path = file.getFullPath().makeRelative().toOSString();
		String guidelineFilePath = path.substring( 0, path.lastIndexOf( file.getName() ) );
		guidelineFilePath += "." + file.getName() + ".guidelines";
		IFile guidelineFile = ResourcesPlugin.getWorkspace()
												.getRoot()
												.getFile( new Path( guidelineFilePath ) );
		// The input is created even when the file does not exist; readLayoutGuidelines checks
		// exists() before reading.
		IFileEditorInput input = new FileEditorInput( guidelineFile );
		return input;
	}
}
