/*
 * Turns MText source into MTextDocumentSyntax trees and keeps trees read from stored content in a
 * name-keyed cache. resolveSyntax(IFile...) parses the editor's open document afresh when
 * searchOpened is set and the file is not mtxz. Otherwise it returns the cached tree or builds one
 * from the file stream, using the zipped main content for mtxz files. The folder/name variant
 * either maps the name to a workspace file and delegates, or loads the resource through the
 * provider and caches the result under the base-qualified name. Both buildSyntaxTree forms pass
 * each line through appendLine to an MTextSyntaxTreeBuilder and a relaxed parser, and treat a line
 * that fails to parse as text.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.editor.model.InvalidMTextCommandException;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Builds syntax trees for MText documents and models and caches the results.
 */
public class MTextSyntaxTreeFactory
{
	/**
	 * Trees built from streams or loaded resources, keyed by getCacheName; trees built from an
	 * open editor document are never put here.
	 */
	private ModelCache mModelCache = new ModelCache();
    /**
     * Encoding and font aliases are read once from the UI configuration when the factory is
     * created, and every builder made later shares them.
     */
    private final String mEncoding = UI.getInstance().getConfiguration().getEncoding();
    private final Map mFontNames = UI.getInstance().getFontNameAliases();
     
    public MTextSyntaxTreeFactory()
    {
    }

    /**
     * Order of sources: with searchOpened, an mtxz file's zipped main content is read; for other
     * files the open editor document, if any, is parsed and returned uncached. All remaining cases
     * go through the cache, which is keyed by the name alone because the base is null.
     */
    public MTextDocumentSyntax resolveSyntax(IFile file, IResourceProvider provider, boolean searchOpened) throws InvalidFolderNameException, IOException, CoreException
    {
    	AbstractContentData mainContentData = null;

    	if (searchOpened && file.getFileExtension().equals("mtxz"))
    	{
    		// The stream is closed in the finally block whether or not building the Content fails.
    		InputStream fileContent = file.getContents();
    		Content content;

    		try
			{
    			content = new Content(fileContent, Compression.ZIP);
    		}
    		finally
    		{
    			fileContent.close();
    		}

    		mainContentData = content.getMainContentData();
    	}

    	DocumentName name = PathUtil.toDocumentName(file.getFullPath());

    	// Reached only when no mtxz content was taken; the tree built here skips the cache, so
    	// every call parses the editor buffer again.
    	if (mainContentData == null && searchOpened)
    	{
    		FileEditorInput fileEditorInput = new FileEditorInput(file);
    		IDocumentProvider documentProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(fileEditorInput);
    		IDocument document = documentProvider.getDocument(fileEditorInput);

    		if (document != null)
    		{
    	    	DocumentSourceCode documentSourceCode = new DocumentSourceCode(document);

    			IProject project = file.getProject();
    			FolderName base = FolderName.fromProjectName(project.getName(), true);

    			return buildSyntaxTree(documentSourceCode, name, null, includeDefaultsModel(provider, name, base));
    		}
    	}

    	// A null base makes getCacheName return the name unchanged, so workspace files are cached
    	// under their full document name.
    	MTextDocumentSyntax result = findInCache(null, name);

    	if (result == null)
    	{
			IProject project = file.getProject();
			FolderName base = FolderName.fromProjectName(project.getName());

			// Uses the mtxz main content when it was read, otherwise the raw file contents,
			// decoded with the file's charset.
			Reader in = CharsetHelper.newInputStreamReader(mainContentData != null ? mainContentData.toStream() : file.getContents(), file.getCharset());

			try
			{
				result = buildSyntaxTree(null, name, in, includeDefaultsModel(provider, name, base));
			}
			finally
			{
				in.close();
			}

    		addToCache(null, name, result);
    	}

		return result;
    }

    /**
     * True only for non-model names when a provider is given and it resolves the
     * #DOCUMENT_DEFAULTS model from base. A ProviderException is logged and counts as false, so a
     * failing lookup does not stop the parse.
     */
    private boolean includeDefaultsModel(IResourceProvider provider, DocumentName name, FolderName base) throws InvalidFolderNameException
	{
		boolean result = false;

		if (!name.isModelName())
		{
			if (provider != null)
			{
				try
				{
					result = (provider.resolveResourceName(base, new DocumentName("#DOCUMENT_DEFAULTS"), ResourceType.MODEL) != null);
				}
	            catch (ProviderException e)
				{
           			CommonPlugin.logError(getClass(), e.getMessage());
				}
			}
		}

		return result;
	}

	private void addToCache(FolderName base, DocumentName name, MTextDocumentSyntax result)
    {
        name = getCacheName(base, name);
        mModelCache.put(name, result);
    }

    private MTextDocumentSyntax findInCache(FolderName base, DocumentName name)
    {
        return mModelCache.get(getCacheName(base, name));
    }

    /**
     * A relative folder is joined onto base, so the same relative name under two bases gets two
     * keys. A null base or an absolute folder keeps the name as given.
     */
    private DocumentName getCacheName(FolderName base, DocumentName name)
    {
        if (base != null && name.getFolderName().isRelative())
        {
            name = new DocumentName(new FolderName(base, name.getFolder()), name.getName());
        }
        
        return name;
    }

    /**
     * With searchOpened, the name is resolved by type and the matching workspace member is parsed
     * via resolveSyntax(IFile...), with a CoreException rethrown as IOException. If the name
     * resolves but has no workspace member, the result is null. Without searchOpened, the resource
     * is loaded through the provider, parsed without the defaults model and cached. Unsupported
     * types return null on both paths.
     */
    public MTextDocumentSyntax resolveSyntax(FolderName base, DocumentName name, ResourceType type, IResourceProvider provider, boolean searchOpened) throws InvalidFolderNameException, ProviderException, IOException
    {
    	if (searchOpened)
    	{
        	DocumentName loadResource;

        	// INCLUDE_DOCUMENT is looked up as DOCUMENT and PROCEDURE as MODEL.
        	switch (type)
			{
        	case DOCUMENT:
        	case INCLUDE_DOCUMENT:
        		loadResource = provider.resolveResourceName(base, name, ResourceType.DOCUMENT);
        		break;
        	case MODEL:
        	case PROCEDURE:
        		loadResource = provider.resolveResourceName(base, name, ResourceType.MODEL);
        		break;
        	case TEMPLATE:
        		loadResource = provider.resolveResourceName(base, name, ResourceType.TEMPLATE);
        		break;
			default:
				return null;
			}

	        // An unresolved name is an error here, unlike a missing workspace member, which yields
	        // null.
	        if (loadResource == null)
	        {
		        String message = String.format("Resource %s does not exist.", name.getFullName());
		        throw new ResourceNotFoundException(message, message);
	        }

	        String fullName = loadResource.getFullName();

    		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    		
    		IResource file = root.findMember(PathUtil.fromDocumentName(fullName, type));
    		
    		if (file != null)
    		{
    			try {
					return resolveSyntax((IFile)file, provider, searchOpened);
				} catch (CoreException e) {
					throw new IOException(e.getMessage(), e);
				}
    		}

			return null;
    	}
    	else
    	{
	        MTextDocumentSyntax result = findInCache(base, name);

	        if (result == null)
	        {
	        	DocumentResource loadResource;

	        	switch (type)
				{
	        	case DOCUMENT:
	        	case INCLUDE_DOCUMENT:
	        		loadResource = (DocumentResource)provider.loadResource(base, name, ResourceType.DOCUMENT);
	        		break;
	        	case MODEL:
	        	case PROCEDURE:
	        		loadResource = (DocumentResource)provider.loadResource(base, name, ResourceType.MODEL);
	        		break;
	        	case TEMPLATE:
	        		loadResource = (DocumentResource)provider.loadResource(base, name, ResourceType.TEMPLATE);
	        		break;
				default:
					return null;
				}

	        	Reader in = loadResource.getTextContent();
	            // The tree is named after the loaded resource but cached under the requested name
	            // qualified by base.
	            result = buildSyntaxTree(null, loadResource.getName(), in, false);
	            addToCache(base, name, result);
	        }

	        return result;
    	}
    }

    /**
     * Lines come from documentSourceCode when it is given, in which case in is not read. Otherwise
     * they come from in and are added to a new SourceCode. The loading flag is cleared in finally
     * even when reading or parsing throws.
     */
    public MTextDocumentSyntax buildSyntaxTree(DocumentSourceCode documentSourceCode,
        DocumentName documentName, Reader in, boolean addDefaults) throws IOException
    {
    	SourceCode sourceCode = documentSourceCode == null ? new SourceCode() : documentSourceCode;

    	MTextDocumentSyntax root = new MTextDocumentSyntax(sourceCode, documentName);

        root.setLoading(true);

        try
        {
	        // The last argument turns convertHexToString on, matching the two-argument overload.
	        MTextSyntaxTreeBuilder handler = new MTextSyntaxTreeBuilder(root, mEncoding, mFontNames, true);
	
	        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler, MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
	
	        if (addDefaults)
	        {
	    		// The defaults model call is parsed first as a '#' line. It sits in its own
	    		// one-line SourceCode, so it is not added to the document's lines.
	    		String defs = "#DOCUMENT_DEFAULTS";

	        	handler.setCurrentLine(new SingleLineSourceSnippet(sourceCode, new SourceCode().add(defs, null)));
	        	appendLine(handler, parser, defs);
	        }

	        if (documentSourceCode != null)
	    	{
	        	for (ISourceCodeLine line : documentSourceCode.getLines())
				{
	    			handler.setCurrentLine(new SingleLineSourceSnippet(sourceCode, line));

	        		try
	        		{
		        		appendLine(handler, parser, line.getText());
	        		}
	        		catch (MTextFormatException e)
					{
	    				// Only a line the handler has not already taken is added as text, so a
	    				// half-parsed line is not recorded twice.
	    				if (!handler.isCurrentLineHandled())
	    					handler.handleTextLine(line.getText());
					}
				}
	    	}
	        else
	    	{
		        BufferedReader reader = new BufferedReader(in);
		
		        String line;
		        while ((line = reader.readLine()) != null)
		        {
		            // Each line is added to sourceCode before parsing, so the snippet set on the
		            // handler refers to a line of this tree.
		            final ISourceCodeLine sourceLine = sourceCode.add(line, null);
		            SingleLineSourceSnippet currentLine = new SingleLineSourceSnippet(sourceCode, sourceLine);
		            handler.setCurrentLine(currentLine);

		            try
	        		{
		        		appendLine(handler, parser, line);
	        		}
	        		catch (MTextFormatException e)
					{
	    				if (!handler.isCurrentLineHandled())
	    					handler.handleTextLine(line);
					}
		        }
		    }
	        
	        // Runs once after the last line, when every line of the document has been handled.
	        ModelDialogSyntax modelDialog = root.getModelDialog();
	        if (modelDialog != null)
		        modelDialog.assignCheckings();
        }
        finally
        {
        	root.setLoading(false);
        }

        return root;
    }

    public MTextDocumentSyntax buildSyntaxTree(DocumentName documentName, SourceCode sourceCode) throws IOException
    {
    	return buildSyntaxTree(documentName, sourceCode, true);
    }
    
    /**
     * Parses the given SourceCode in place and adds no lines and no defaults model. The loading
     * flag is cleared on every exit.
     */
    public MTextDocumentSyntax buildSyntaxTree(DocumentName documentName, SourceCode sourceCode, boolean convertHexToString) throws IOException
    {
        MTextDocumentSyntax root = new MTextDocumentSyntax(sourceCode, documentName);

        root.setLoading(true);

        try
        {
	        MTextSyntaxTreeBuilder handler = new MTextSyntaxTreeBuilder(root, mEncoding, mFontNames, convertHexToString);
	
	        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler, MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
	
	        int cnt = sourceCode.size();
	        for (int i = 0; i < cnt; i++)
	        {
	            final ISourceCodeLine sourceLine = sourceCode.get(i);
	            SingleLineSourceSnippet singleLineSourceSnippet = new SingleLineSourceSnippet(sourceCode, sourceLine);
	            handler.setCurrentLine(singleLineSourceSnippet);
	            final String sourceLineText = sourceLine.getText();
	            
	    		try
	    		{
	        		appendLine(handler, parser, sourceLineText);
	    		}
	    		catch (MTextFormatException e)
				{
	    			// treat as text line
    				if (!handler.isCurrentLineHandled())
    					handler.handleTextLine(sourceLine.getText());
				}
	        }

	        
	        ModelDialogSyntax modelDialog = root.getModelDialog();
	        if (modelDialog != null)
	        	modelDialog.assignCheckings();
	        
	        return root;
        }
        finally
        {
        	root.setLoading(false);
        }
    }

	/**
	 * Dispatches on the first character: '.' goes to the command parser, '#' is a model call and
	 * anything else, including an empty line, is text. For "#Hdr;a;b" the model is "#Hdr" and the
	 * parameters "a;b". For "#Hdr" the parameters are null. Because index 0 holds '#', idx is
	 * never 0.
	 */
	private void appendLine(MTextSyntaxTreeBuilder handler, MTextDocumentSyntaxParser parser, String line) throws MTextFormatException
	{
		if (line.length() > 0)
		{
		    char c = line.charAt(0);
		    if (c == '.')
		    {		    	
		        // Process the command
		        MTextCommand cmd = MTextCommand.getCommand(line);
		        parser.parseCommand(cmd, line);
		    }
		    else if (c == '#')
		    {
		    	int idx = line.indexOf(';');
	    		String modelName = (idx > 0 ? line.substring(0, idx) : line);
	    		String parameters = (idx > 0 ? line.substring(idx + 1) : null);

	    		try
	    		{
	            	handler.handleModelCall(DocumentName.fromResourceName(modelName), parameters);
	            }
	    		catch (InvalidFolderNameException e)
				{
	    			// A model name that is not a valid resource name is reported as an unknown
	    			// command.
	    			throw new InvalidMTextCommandException(MTextCommand.UNKNOWN, line);
				}
		    }
		    else
		    {
		        // normal text line
		        handler.handleTextLine(line);
		    }
		}
		else
		{
		    // normal text line
		    handler.handleTextLine(line);
		}
	}

	/**
	 * Removes every cached tree whose simple name matches, whatever its folder, as
	 * ModelCache.remove does.
	 */
	public void dropFromModelCache(DocumentName document)
    {
		mModelCache.remove(document);
    }
    
	/**
     * Model cache.
     */
    private static class ModelCache
    {
        /**
         * Main store from the full cache name to its tree.
         */
        private HashMap<DocumentName, MTextDocumentSyntax> mModelCache = new HashMap<DocumentName, MTextDocumentSyntax>();
        /**
         * Index from a simple name to every full cache name that carries it, used to drop all
         * folder variants at once.
         */
        private HashMap<String, List<DocumentName>> mNames = new HashMap<String, List<DocumentName>>();

        void put(DocumentName name, MTextDocumentSyntax syntax)
        {
        	List names = mNames.get(name.getName());
        	if (names == null)
        	{
        		names = new ArrayList<DocumentName>();
        		mNames.put(name.getName(), names);
        	}
        	
            // A key is added to the index list only when it is new, so replacing a tree adds no
            // duplicate.
            if (mModelCache.put(name, syntax) == null)
            	names.add(name);
        }

        /**
         * With "a/x" and "b/x" cached, removing "c/x" drops both, because only the simple name "x"
         * is compared. The index entry is then removed.
         */
        void remove(DocumentName name)
        {
    		List<DocumentName> names = mNames.get(name.getName());
        	if (names != null)
        	{
        		for (DocumentName documentName : names)
        			mModelCache.remove(documentName);
        	}

        	mNames.remove(name.getName());
        }

        MTextDocumentSyntax get(DocumentName name)
        {
            return mModelCache.get(name);
        }
    }


}
