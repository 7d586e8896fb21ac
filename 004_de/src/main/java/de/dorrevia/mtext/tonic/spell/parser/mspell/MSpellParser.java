package de.dorrevia.mtext.tonic.spell.parser.mspell;

import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.impl.MSpellDefault;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.AbstractResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helper class that can be used as an alternative
 * {@link MSpellDictionaryParser} to handle the different M/Spell file formats
 * separately. Consult the respective parser methods (e.g.,
 * {@link #parseWordList(SpellCheckerBuilder, InputStream, Charset) parseWordList})
 * for details.
 */
public class MSpellParser {

	/**
	 * Used by the two-argument parseWordList.
	 */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Parses a word list from a stream and adds all entries to the specified
	 * spellchecker dictionary. The caller remains responsible for closing the
	 * stream. The method uses {@link #DEFAULT_CHARSET} to read the dictionary
	 * files; for custom encodings, consult
	 * {@link #parseWordList(SpellCheckerBuilder, InputStream, Charset)}.
	 * @param builder   The dictionary to use
	 * @param file      The word list input stream
	 */
	public void parseWordList(SpellCheckerBuilder builder, InputStream file) throws IOException {
		parseWordList(builder, file, DEFAULT_CHARSET);
	}

	/**
	 * Parses a word list from a stream and adds all entries to the specified
	 * spellchecker dictionary. The caller remains responsible for closing the
	 * stream.
	 * @param builder   The dictionary to use
	 * @param file      The word list input stream
	 * @param charset   The input encoding
	 */
	public void parseWordList(SpellCheckerBuilder builder, InputStream file, Charset charset) throws IOException {
		// A new parser is created per call. The stream is read but never closed here.
		new WordListFileParser(builder, charset).parse(file);
	}

	/**
	 * Parses the M/Spell exception file from a stream, adding all permitted
	 * words and all prohibited words with suggestions in order to the provided
	 * dictionary. The caller remains responsible for closing the stream.
	 * @param builder   The dictionary
	 * @param file      The exceptions input stream
	 */
	public void parseExceptions(SpellCheckerBuilder builder, InputStream file) throws IOException {
		// Schema mismatches are thrown as the unchecked XMLDoesNotMatchSchema, which the signature
		// does not declare.
		new ExceptionsFileParser(builder).parse(file);
	}

	/**
	 * Expands an M/Spell dictionary and adds all derivations to the specified
	 * dictionary.
	 * @param builder   The dictionary
	 * @param file      The compressed dictionary file
	 */
	public void parseCompressedWordList(SpellCheckerBuilder builder, File file) {
		try {
			// The M/Spell configuration comes from the process-wide SerieM context, not from the
			// file.
			Context context = SerieMContext.getInstance();
			MSpellConfiguration configuration = MSpellConfiguration.loadFromContext(context);
			// M/Spell is given no external resources. Any resource it tries to load fails with
			// ResourceNotFoundException.
			IResourceProvider resourceProvider = new DummyResourceProvider();
			MSpellDefault mSpell = MSpellDefault.get(file, resourceProvider, configuration);
			Iterator<String> words = mSpell.getAllWords();
			while (words.hasNext()) {
				// Every expanded form is added without markers, so none is forbidden or
				// case-enforced.
				builder.add(words.next());
			}
		} catch (ContextException | MSpellException e) {
			// Checked context and M/Spell failures are rethrown unchecked, so this method declares
			// no exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resource provider without any resources.
	 */
	private static class DummyResourceProvider extends AbstractResourceProvider {

		@Override
		public <T extends IResource> T loadResource(FolderName base,
													DocumentName name,
													ResourceType resourceType,
													String password,
													Date validAt,
													String versionHash) throws ProviderException {
			// This always throws. The name's string form, or "null", is passed for both arguments.
			throw new ResourceNotFoundException(String.valueOf(name), String.valueOf(name));
		}

		/**
		 * Left empty on purpose: the collection is returned unchanged.
		 */
		public void listResources(IResourceInfoCollection collection,
								  FolderName base,
								  String namePrefix,
								  ResourceType resourceType,
								  Date validAt,
								  boolean recurseSubdirectories,
								  Locale locale) throws ProviderException {

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
		throws ProviderException {
			// No name is ever resolved. Every call returns null.
			return null;
		}

		public List<ResourceInfo> executeQuery(FolderName[] folders,
											   boolean includeProjectSubfolders,
											   Locale language,
											   ResourceType resourceType,
											   ListFilter query)
		throws ProviderException {
			// An empty list rather than null, so callers can iterate without a null check.
			return Collections.emptyList();
		}

		public IFacet[] getFacetValues(FolderName[] folders,
									   boolean includeProjectSubfolders,
									   ResourceType resourceType,
									   VirtualTreeListFilter filter,
									   Locale locale) throws ProviderException {
			// Empty arrays rather than null, matching the empty query result above.
			return new IFacet[0];
		}

		public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
																						 ResourceNotFoundException {
			return new FolderName[0];
		}

		public String getGUID() {
			return "";
		}

		public String getContentChecksum(Date validAt) {
			return "";
		}
	}
}
