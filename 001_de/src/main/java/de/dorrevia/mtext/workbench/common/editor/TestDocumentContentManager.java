/*
 * Maps a workbench file to SourceContent by its extension, using providers read from the test
 * document content extension point. The shared INSTANCE is built at class load, and its
 * constructor fills the static provider list, so any later construction replaces that list for
 * every instance. The public overloads supply the workbench resource provider.
 * createSourceContentProvider wraps a fixed file in a provider that remembers its last result.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class TestDocumentContentManager
{
	private static List<TestDocumentContentProvider> mProviders;
	
	private static TestDocumentContentManager INSTANCE = new TestDocumentContentManager();
	
	public static TestDocumentContentManager getInstance()
	{
		return INSTANCE;
	}
	
	public TestDocumentContentManager()
	{
		this.resolveExtensions();
	}
	
	private void resolveExtensions()
	{
		final TestDocumentContentProvidersResolver resolver = new TestDocumentContentProvidersResolver();
		TestDocumentContentManager.mProviders = resolver.getExtensions();
	}
	
	private SourceContent createSourceContent(IResourceProvider resProvider, IFile file, Object parameter) throws CoreException
	{
		if (file != null)
		{
			final String extension = file.getFileExtension();
			if (extension != null && extension.length() > 0)
			{
				// Providers are tried in list order. The first one whose factory is set and whose
				// extensions contain the lower-cased file extension wins, so a.XML matches a
				// provider declared as "xml, txt".
				for (final Iterator iterator = mProviders.iterator(); iterator.hasNext();)
				{
					final TestDocumentContentProvider provider = (TestDocumentContentProvider) iterator.next();
					final TestDocumentContentFactory factory = provider.getFactory();
					if (factory != null)
					{
						if (provider.getFileExtensions().contains(extension.toLowerCase()))
						{
							return factory.createSourceContent(resProvider, file, parameter);
						}
					}
				}
			}
		}
		// Reached for a null file, a file without an extension, or when no provider matches.
		return null;
	}
	
	public SourceContent createSourceContent(IFile templateFile, Object parameter) throws CoreException
	{
		return createSourceContent(CommonPlugin.getWorkbenchResourceProvider(), templateFile, parameter);
	}
	
	public SourceContent createSourceContent(IFile templateFile) throws CoreException
	{
		return createSourceContent(CommonPlugin.getWorkbenchResourceProvider(), templateFile, null);
	}
	
	public SourceContentProvider createSourceContentProvider(IFile file)
	{
		return new SourceContentProvider()
		{
			// Null until createSourceContent is first called; after that it holds whatever the
			// latest call returned, including null.
			private SourceContent mLastCreatedSourceContent;
			
			@Override
			public SourceContent createSourceContent(IResourceProvider resProvider, Object parameter) throws CoreException
			{
				SourceContent result = TestDocumentContentManager.this.createSourceContent(resProvider, file, parameter);
				mLastCreatedSourceContent = result;
				return result;
			}
			
			@Override
			public SourceContent getSourceContent()
			{
				return mLastCreatedSourceContent;
			}
		};
	}
}
