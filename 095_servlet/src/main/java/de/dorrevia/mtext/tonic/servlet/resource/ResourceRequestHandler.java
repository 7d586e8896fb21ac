/*
 * Parses an XML document stream into a Root DOM and records which resources and scripts it
 * references, reporting them as response headers. collectReferencedResources pushes a set of
 * context objects into ContextRegistry and starts the resource and script collectors. It then
 * reads and instantiates the document and loads insertion-point rules. It may serialize the root
 * back into the response body, when script hashes change or the ERROR validation state has to be
 * stored. A finally block pops what was pushed and resets the input stream. The static helpers
 * load the server-specific environment properties, build a seeded SHA-224 hasher, and can dump
 * each response body to a directory configured in SerieMContext.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.FirstErrorDataValidator;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ScriptList;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.hasher.SHA224Hasher;
import de.dorrevia.mtext.tonic.data.hasher.SeedHasher;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.conf.InBrowserHandling;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.ReferencedResourcesCollector;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ReferencedResources;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.XMLInputFactoryContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class that provides methods for request handling.
 */
public class ResourceRequestHandler {
	/**
	 * Set after the first seed lookup, so later calls reuse the cached value even when that value
	 * is null.
	 */
	private static volatile boolean mScriptHashSeedInitialized;
	/**
	 * Holds the "Tonic"/"scriptHashSeed" value from SerieMContext, or null when that value is
	 * unset or the lookup throws ContextException.
	 */
	private static String mScriptHashSeed;

	/**
	 * Load the content and collect referenced resources and referenced scripts from it.
	 *
	 * @param content the content to analyze
	 * @param request the request
	 * @param response the current response
	 * @param mtext the MText instance
	 * @param resourceProvider the resource provider
	 *
	 * @return true, if the script hashes were updated and written to the response
	 */
	public boolean collectReferencedResources(InputStream content, HttpServletRequest request, Response.ResponseBuilder response, MTextServer mtext, IResourceProvider resourceProvider) {
		// Only updateHashes can set this to true; every other path returns false, including the
		// parse errors caught below.
		boolean result = false;

		Reader reader = new Reader();

		ContextExceptionCollector exceptions = new ContextExceptionCollector();
		// Receives exceptions reported while reading. Instantiation later pushes its own collector
		// on top, so its exceptions are gathered separately from these.
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptions);
		ResourceProviderResourceLoader loader = new ResourceProviderResourceLoader(resourceProvider);
		ContextRegistry.getInstance().push(ResourceLoaderContext.class, loader);
		ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(resourceProvider));
		ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(((MTextImpl)mtext).getUserInformationProvider()));
		// With auto-instantiation off, reading only builds the DOM; instantiateComputeAll runs
		// explicitly below, and only when the root part holds a document.
		ContextRegistry.getInstance().push(Root.Builder.class, Root.builder().setAutoInstantiate(false));

		boolean envContextPushed = pushSystemEnviromentContext(resourceProvider, mtext);

		// Resources whose full name matches the default blacklist are left out of the collected
		// set.
		ReferencedResourcesCollector collector = new ReferencedResourcesCollector(resource -> ResourceBlackList.defaultInstance().matches(resource.getFullName()));
		collector.start(loader);
		// Shares the collector's referenced-resource set, so script accesses change the same set
		// that is later written to the header.
		ReferencedScriptsCollector referencedScripts = new ReferencedScriptsCollector(collector.getReferencedResources());
		referencedScripts.start();

		// The unlimited mark lets the finally block reset the stream to its start after parsing
		// has consumed it, so the content can be read again.
		content.mark(Integer.MAX_VALUE);
		try {
			try {
				XMLInputFactory factory = XMLInputFactory.newInstance();
				try {
					// Turns off DTDs and external entities. Implementations that reject a property
					// throw IllegalArgumentException, which is ignored, and parsing then uses
					// their defaults.
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				}
				catch(IllegalArgumentException e) {
					// ignore
				}
				XMLStreamReader streamReader = factory.createXMLStreamReader(content, "UTF-8");
				Input input = new XMLStreamReaderInput(streamReader);

				ScriptList scriptList = new ScriptList();
				// The reader fills this list with the scripts it meets. It is popped straight
				// after reading, even if reading fails, but the list object is still used
				// afterwards for hashing.
				ContextRegistry.getInstance().push(ScriptList.class, scriptList);

				Root root;
				try {
					root = reader.read(input, Root.class);
				}
				finally {
					ContextRegistry.getInstance().pop(ScriptList.class);
				}
				RootPart rootPart = root.getRootPart();
				// Without a root part and document, no headers are set and nothing is saved; only
				// the collector effects from reading remain.
				if(rootPart != null && rootPart.getDocument() != null) {
					// Non-null only when this call pushed its own validator, and only then is it
					// popped in the finally below.
					DataValidator dataValidator = checkPushValidator();
					try {
						ContextExceptionCollector instantiateExceptionsCollector = new ContextExceptionCollector();
						ContextRegistry.getInstance().push(ContextExceptionHandler.class, instantiateExceptionsCollector);
						try {
							root.instantiateComputeAll();
						}
						finally {
							ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
						}
						Iterable<Exception> instantiateExceptions = instantiateExceptionsCollector.getAllExceptions();
						// The header is true when at least one exception occurred during
						// instantiation.
						response.header("x-kw-preload-exception-occured", Utils.isNotEmpty(instantiateExceptions));

						boolean needSave = false;
						// Sets ERROR only when the validator found errors and the state is not
						// already ERROR, so an unchanged document is not saved again.
						if(dataValidator != null && dataValidator.hasErrors() && !"ERROR".equals(root.getMetadata(Metadata.VALIDATION_STATE, null))) {
							root.setMetadata(Metadata.VALIDATION_STATE, "ERROR");
							needSave = true;
						}

						// Loading the rule resources through the loader lets the collector see
						// them before the referenced-names header is built.
						loadInsertionPointRules(root, loader);

						response.header("x-kw-referenced-resource-names", AbstractUIServlet.escape(collector.getReferencedResources().toString()));
						// The fragments header is only sent when the base exists and has at least
						// one fragment.
						String[] fragments = root.getBase() == null ? null : root.getBase().getFragments();
						if(fragments != null && fragments.length > 0) {
							response.header("x-kw-fragments", AbstractUIServlet.escape(ProjectFragmentUtils.getFragments(fragments)));
						}

						// Hashes are computed only when no designer support is registered for this
						// server.
						if(needScriptHashes(mtext)) {
							result = updateHashes(response, scriptList, root, request);
						}
						// When updateHashes returned true, the root it wrote already carries any
						// ERROR metadata set above, so the separate save runs only otherwise.
						if(!result) {
							if(needSave) {
								saveToResponse(response, root, request);
							}
						}
					}
					finally {
						if(dataValidator != null) {
							ContextRegistry.getInstance().pop(DataValidator.class);
						}
					}
				}
			}
			catch(SerializationException | XMLStreamException | FactoryConfigurationError | DOMVisitorException e) {
				Debug.warnException("Error preloading resources.", e);
			}
		}
		finally {
			try {
				content.reset();
			}
			catch(IOException e) {
				// ignore
			}
			// Every context pushed above is popped here, whatever the outcome; the environment
			// context is popped only when the earlier push reported success.
			referencedScripts.end();
			collector.end(loader);
			ContextRegistry.getInstance().pop(Root.Builder.class);
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
			ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			ContextRegistry.getInstance().pop(UserInformation.class);
			if(envContextPushed) {
				ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
			}

			XMLInputFactoryContext.release();
		}

		return result;
	}

	/**
	 * Returns null when a validator is already registered, so the caller must pop only a non-null
	 * result. Otherwise it pushes and returns a new FirstErrorDataValidator.
	 */
	private DataValidator checkPushValidator() {
		DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
		if(dataValidator != null) {
			// use existing dataValidator, use no extra new
			return null;
		}
		dataValidator = new FirstErrorDataValidator();
		ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
		return dataValidator;
	}

	/**
	 * Visits the parts under the root part. For each part with non-blank insertion-point rules, it
	 * resolves the rules to a DocumentName and loads it relative to the root's base. Invalid names
	 * and load failures are ignored, and the loaded resource itself is discarded.
	 */
	private void loadInsertionPointRules(Root root, ResourceLoader loader) throws DOMVisitorException {
		root.getRootPart().accept(new DOMVisitorAdapter(false, new PartInstancePath()) {
			@Override
			protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {
				String insertionPointRules = element.getInsertionPointRules();
				if(insertionPointRules != null && !insertionPointRules.isBlank()) {
					try {
						loader.loadResource(root.getBase(), DocumentName.fromResourceName(insertionPointRules), null);
					}
					catch(InvalidFolderNameException | ResourceLoaderException e) {
						// ignore
					}
				}
				// Returning the adapter's own result keeps its default traversal behaviour for
				// each part.
				return super.partStart(visitor, element, userData);
			}
		}, null);
	}

	/**
	 * Get the current database name.
	 *
	 * @param mtext the MText instance
	 * @return the database name, or null
	 */
	static String getDatabaseName(MTextServer mtext) {
		// When designer support exists, it supplies the database name instead of the server.
		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
		if(designerSupport != null) {
			return designerSupport.getServerDatabaseName(mtext);
		}
		return mtext.getServerDatabaseName();
	}

	/**
	 * Get property 'mtext.conf' and create a SystemEnvironmentPropertiesContext.
	 *
	 * @param resourceProvider the resource provider
	 * @param mtext the MText instance
	 * @return whether a context was pushed
	 */
	static boolean pushSystemEnviromentContext(IResourceProvider resourceProvider, MTextServer mtext) {
		Properties envProperties = new Properties();
		try {
			String databaseName = getDatabaseName(mtext);
			// The configuration project is asked for the server-specific variant of
			// "mtext.conf.properties". A missing resource or an IO or provider failure pushes
			// nothing and returns false, and callers pop only on true.
			DocumentName confDoc = DocumentName.fromResourceName(ConfigurationResourceUtils.getServerSpecificPropertyFileName(databaseName, "mtext.conf.properties"));
			IResource envPropertiesResource = resourceProvider.loadResource(ConfigurationResourceUtils.CONFIGURATION_PROJECT, confDoc, ResourceType.CONFIGURATION);
			if(envPropertiesResource != null) {
				envProperties.load(envPropertiesResource.getStream());
				@SuppressWarnings("unchecked")
				Map<String, String> envPropertiesMap = (Map)envProperties;
				ContextRegistry.getInstance().push(SystemEnvironmentPropertiesContext.class, new SystemEnvironmentPropertiesContext(envPropertiesMap));
				return true;
			}
		}
		catch(IOException | ProviderException e) {
			// ignore
		}
		return false;
	}

	/**
	 * True exactly when no designer support is registered.
	 */
	static boolean needScriptHashes(MTextServer mtext) {
		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
		return designerSupport == null;
	}

	static boolean updateHashes(Response.ResponseBuilder response, ScriptList scriptList, Object root, HttpServletRequest httpRequest) throws FactoryConfigurationError {
		try {
			// False means no script hash changed, so nothing is written and the caller may save on
			// its own. Hashing or serialization errors are logged and also give false.
			if(!scriptList.updateHash(createHasher())) {
				// no scripts changed
				return false;
			}
			saveToResponse(response, root, httpRequest);
			return true;
		}
		catch(NoSuchAlgorithmException | SerializationException | XMLStreamException e) {
			LOGGER.warn("Failed to compute script hashes.", e);
		}
		return false;
	}

	static Hasher createHasher() throws NoSuchAlgorithmException {
		// Wraps SHA-224 with the cached seed, which may be null.
		return new SeedHasher(new SHA224Hasher(), getScriptHashSeed());
	}

	private static String getScriptHashSeed() {
		if(!mScriptHashSeedInitialized) {
			try {
				mScriptHashSeed = SerieMContext.getInstance().getString(new String[]{ "Tonic" }, "scriptHashSeed", null);
			}
			catch(ContextException e) {
				mScriptHashSeed = null;
			}
			mScriptHashSeedInitialized = true;
		}
		return mScriptHashSeed;
	}

	private static void saveToResponse(Response.ResponseBuilder response, Object root, HttpServletRequest httpRequest) throws XMLStreamException, FactoryConfigurationError, SerializationException {
		// Writes the root as UTF-8 XML into memory. The buffer's input stream is offered for
		// dumping first and then set as the response entity.
		ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
		XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		new Writer().write(root, new XMLStreamWriterOutput(streamWriter));

		ByteArrayInputStream inputStream = out.toInputStream();
		dumpResponseStream(httpRequest, inputStream);
		response.entity(inputStream);
	}

	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	static void dumpResponseStream(HttpServletRequest httpRequest, InputStream responseStream) {
		File responseDumpDir = getResponseDumpDir();
		if(responseDumpDir != null) {
			try {
				// The temp file prefix is the path info with each run of non-word characters
				// replaced by "_". For example, "/res/a.b" becomes "_res_a_b_", followed by a
				// generated part and ".xml".
				File dumpFile = File.createTempFile(httpRequest.getPathInfo().replaceAll("\\W+", "_") + "_", ".xml", responseDumpDir);
				LOGGER.info("Request \"" + httpRequest.getRequestURI() + "\", dumping response to \"" + dumpFile.getAbsolutePath() + "\"");
				dumpStreamTo(responseStream, dumpFile);
				// A ByteArrayInputStream resets to its mark, by default position 0, so the entity
				// is read from the start after the dump has consumed it.
				responseStream.reset();
			}
			catch(IOException e) {
				LOGGER.error("Request \"" + httpRequest.getRequestURI() + "\", failed to dump response.", e);
			}
		}
	}

	@SuppressFBWarnings("SECPTI")
	private static final File getResponseDumpDir() {
		try {
			// Dumping happens only when "Tonic"/"responseDumpDir" is set; a lookup error counts as
			// unset.
			String dumpDir = SerieMContext.getInstance().getString(new String[]{ "Tonic" }, "responseDumpDir", null);
			return dumpDir == null ? null : new File(dumpDir);
		}
		catch(ContextException e) {
			return null;
		}
	}

	private static void dumpStreamTo(InputStream content, File dumpFile) {
		try {
			// Resetting first makes the dump cover the whole stream even if part of it was already
			// read.
			content.reset();
			try(FileOutputStream dumpStream = new FileOutputStream(dumpFile)) {
				byte[] buffer = new byte[8192];
				int read;
				// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
				while((read = content.read(buffer, 0, 8192)) >= 0) {
					dumpStream.write(buffer, 0, read);
				}
			}
		}
		catch(IOException e) {
			LOGGER.error("Failed to dump stream to file " + dumpFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Keeps the shared referenced-resource set in step with script accesses through a listener
	 * held in ContextRegistry; each start must be followed by end.
	 */
	private static class ReferencedScriptsCollector {
		private final ReferencedResources mReferencedResources;

		ReferencedScriptsCollector(ReferencedResources referencedResources) {
			mReferencedResources = referencedResources;
		}

		public void start() {
			ScriptScopeManager.ScriptAccessListener scriptAccessListener = (scriptName, inBrowserHandling) -> {
				// IGNORE removes the name. INJECT removes the plain name and adds it with an
				// "@inject" suffix, so folder/x becomes folder/x@inject. Any other handling adds
				// the name unchanged.
				if(inBrowserHandling != InBrowserHandling.IGNORE) {
					if(inBrowserHandling == InBrowserHandling.INJECT) {
						mReferencedResources.remove(scriptName);
						scriptName = new DocumentName(scriptName.getFolderName(), scriptName.getName() + "@inject");
					}
					mReferencedResources.add(scriptName, null);
				}
				else {
					mReferencedResources.remove(scriptName);
				}
			};
			ContextRegistry.getInstance().push(ScriptScopeManager.ScriptAccessListener.class, scriptAccessListener);
		}

		public void end() {
			ContextRegistry.getInstance().pop(ScriptScopeManager.ScriptAccessListener.class);
		}
	}

	/**
	 * Shared by the static helpers for warnings about hashing and for dump messages.
	 */
	private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();
}
