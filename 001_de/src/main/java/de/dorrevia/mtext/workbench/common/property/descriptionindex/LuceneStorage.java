/*
 * Keeps a Lucene index of the descriptions and description keys found in workspace files, and
 * searches it. Files are queued on an IndexManager as delete and add work, and its document
 * builder reads each file's descriptions by resource type into one document per file holding the
 * path, the description and the keys. A search first runs a Lucene wildcard query on the chosen
 * field to narrow the candidates. It then re-reads each candidate file and tests its current text
 * against a regular expression built from the same query. The constructor clears the index
 * whenever the stored version preference differs from the current version.
 */
package de.dorrevia.mtext.workbench.common.property.descriptionindex;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationFactoryBase;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.index.IndexManager;
import de.dorrevia.mtext.workbench.common.index.IndexManager.IResourceAccess;
import de.dorrevia.mtext.workbench.common.property.ModelDescriptionLookup;
import de.dorrevia.mtext.workbench.common.property.ModelDescriptionLookup.LookupResult;
import de.dorrevia.mtext.workbench.common.property.ModelDescriptionLookup.LookupResultLine;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.search.internal.core.text.PatternConstructor;

public class LuceneStorage {

	/**
	 * Folder name appended to the plugin state location to give the index directory.
	 */
	public static final String LUCENE_INDEX_DIRECTORY = "description.index.1";

	private static final String DESCRIPTION_INDEX_VERSION_PREFERENCE_NAME = "DescriptionIndexVersion";

	/**
	 * Raising this number makes the next constructor run clear and rebuild the index once, because
	 * the stored preference no longer matches.
	 */
	private static final int CURRENT_DESCRIPTION_INDEX_VERSION = 5;

	/**
	 * The file field identifies a document: getId deletes by it, and getFileResults turns it back
	 * into an IFile.
	 */
	private static final String FIELD_FILE = "file";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_DSCKEY = "dsckey";

	/**
	 * Shared by the constructor, the add and remove methods and findDescription, which borrows
	 * readers from it.
	 */
	private IndexManager<Map.Entry<IFile, WorkbenchResourceType>> mIndexManager;

	private LuceneSearch search = null;

	public LuceneStorage() throws IOException {
		boolean clearIndex = false;

		IPreferenceStore prefs = CommonPlugin.getInstance()
				.getPreferenceStore();
		// An unset integer preference reads as 0 in an Eclipse preference store, so a first start
		// also clears the index.
		int vrs = prefs.getInt(DESCRIPTION_INDEX_VERSION_PREFERENCE_NAME);
		if (vrs != CURRENT_DESCRIPTION_INDEX_VERSION) {
			clearIndex = true;
			prefs.setValue(DESCRIPTION_INDEX_VERSION_PREFERENCE_NAME,
					CURRENT_DESCRIPTION_INDEX_VERSION);
		}

		mIndexManager = new IndexManager<Map.Entry<IFile, WorkbenchResourceType>>(
				getLuceneIndexDirectory(), getAnalyzer(),
				new DescriptionDocumentBuilder(), clearIndex,
				new DescriptionResourceAccess());
		search = new LuceneSearch();
	}

	public boolean isNew() {
		return mIndexManager.isNewIndexCreated();
	}

	public void addDescriptionFiles(Map<IFile, WorkbenchResourceType> files) {
		for (Map.Entry<IFile, WorkbenchResourceType> fileEntry : files
				.entrySet()) {
			// The delete is queued before the add so re-adding a file that is already indexed
			// replaces its document instead of duplicating it; both use the path term from getId.
			mIndexManager.push(new IndexManager.DeleteDocWork<Entry<IFile, WorkbenchResourceType>>(fileEntry));
			mIndexManager.push(new IndexManager.AddDocWork<Entry<IFile, WorkbenchResourceType>>(fileEntry));
		}
	}

	public void removeDescriptionFiles(Map<IFile, WorkbenchResourceType> files) {
		for (Map.Entry<IFile, WorkbenchResourceType> fileEntry : files
				.entrySet()) {
			mIndexManager.push(new IndexManager.DeleteDocWork<Entry<IFile, WorkbenchResourceType>>(fileEntry));
		}
	}

	/**
	 * Gets the description lookup for one file, chosen by its type. MODEL files give all
	 * descriptions with their keys, and the other types give a single description. Core and I/O
	 * errors are logged, and a type with no case falls through; both end with an empty
	 * LookupResult, so indexing goes on.
	 */
	private LookupResult getFileDescriptions(IFile file, WorkbenchResourceType type) {
		try {
		
		switch (type) {
		case MODEL: {
			ModelDescriptionLookup dscLookup = new ModelDescriptionLookup();
			return dscLookup.findAllDescriptions(file);
		}
		case DOCUMENT: {
			ModelDescriptionLookup dscDocLookup = new ModelDescriptionLookup();
			return dscDocLookup.findDescription(file);

		}
		case DOCUMENT_CONTAINER: {
			ModelDescriptionLookup docContainerLookup = new ModelDescriptionLookup();
			// A document container is ZIP-compressed. The raw stream is closed in finally once the
			// Content has been built from it, and the main content is then read as UTF-8.
			final InputStream fileContent = file.getContents();
			Content content;
			try {
			    content = new Content(fileContent, Compression.ZIP);
			} finally {
				fileContent.close();
			}
			return docContainerLookup
					.findDescription(CharsetHelper.newInputStreamReader(
							content.getMainContentStream(), "UTF-8"));

		}
		case PROJECT_CONFIGURATION: {
			final RuntimeProjectInformationFactoryBase factory = new RuntimeProjectInformationFactoryBase();
			final InputStream contents = file.getContents();

			final RuntimeProjectInformationBase info;
			try {
					// The project's name is passed to the factory together with the configuration
					// stream.
					info = factory.read(file.getProject().getName(), contents);
			} finally {
				contents.close();
			}
			return new LookupResult(info.getDescription());
		}
		case DOCUMENT_DATA_BINDING: {
			DataBindingDefinition binding = DataBindingFactory
					.loadDataBinding(file);
			LookupResult result = new LookupResult(
					binding.getDescription());
			return result;
		}
		}
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);

		} catch (IOException e) {
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return new LookupResult("");

	}

	/**
	 * 
	 * @param description
	 * @param caseSensitive
	 * @param wholeWords
	 * @param searchFor
	 * @return list of DescriptionSearchResult instances containing file and
	 *         LookupResultLine description
	 * @throws IOException
	 */
	List<DescriptionSearchResult> findDescription(String description, boolean caseSensitive,
			boolean wholeWords, Set<DescriptionSearchType> searchFor)
	throws IOException {
	
		Pattern pattern = null;
		// The pattern is built before a reader is acquired, so an error in building it never holds
		// a reader.
		pattern = getPattern(description, caseSensitive, wholeWords);
		// perform the search
		IndexReader reader = mIndexManager.acquireReader();
		// The reader is released in finally even if a lookup throws, so the IndexManager always
		// gets it back.
		try {
			ArrayList<DescriptionSearchResult> result = new ArrayList<DescriptionSearchResult>();
			
			// Both search types may be requested. Description hits are appended before key hits,
			// so one file can appear twice with different matched lines.
			if (searchFor.contains(DescriptionSearchType.description)) {
				int[] documentIds = search.findDescription(reader, FIELD_DESCRIPTION,
						description, wholeWords);
				getFileResults(reader, result, pattern, documentIds, DescriptionSearchType.description);
			}
			if (searchFor.contains(DescriptionSearchType.dsckey)) {
				int[] documentIds = search.findDescription(reader, FIELD_DSCKEY,
						description, wholeWords);
				getFileResults(reader, result, pattern, documentIds, DescriptionSearchType.dsckey);
			}

			return result;
		} finally {
			mIndexManager.releaseReader(reader);
		}
	}

	/**
	 * Resolves each hit's stored portable path to a workspace file and re-reads that file to
	 * confirm the match against the pattern. Hits with no stored path, or whose current content no
	 * longer matches, are dropped. This keeps results true to the files even when the index is
	 * stale.
	 */
	private void getFileResults(IndexReader reader,
			List<DescriptionSearchResult> files, Pattern pattern,
			int[] documentIDs, DescriptionSearchType searchFor) throws IOException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (int i = 0; i < documentIDs.length; i++) {
			LookupResultLine found = null;
			Document doc = reader
					.document(documentIDs[i]);
			String strPath = doc.get(FIELD_FILE);
			if (strPath != null) {
				IPath path = Path.fromPortableString(strPath);
				IFile file = root.getFile(path);
				// Only the case given by searchFor runs; for any other value found stays null and
				// nothing is added.
				switch (searchFor) {
				case description: found = descriptionMatch(file, pattern); break;
				case dsckey: found = dscKeyMatch(file, pattern); break;
				}
				if (found != null)
					files.add(new DescriptionSearchResult(file, found));
			}
		}

	}

	/**
	 * Returns the first description key whose whole text matches the pattern, or null when no key
	 * does.
	 */
	private LookupResultLine dscKeyMatch(IFile file, Pattern pattern) {
		LookupResult lookup = getFileDescriptions(file, WorkbenchResourceType.getResourceType(file));
		for (int i = 0; i < lookup.getDscKeyCount(); i++) {
			LookupResultLine dscKey = lookup.getDscKey(i);
			Matcher matcher = pattern.matcher(dscKey.getText());
			if (matcher.matches()) {
				return dscKey;
			}
		}
		return null;
	}

	/**
	 * Returns the file's description if it matches, or null. With a null pattern any existing
	 * description counts as a match.
	 */
	private LookupResultLine descriptionMatch(IFile file, Pattern pattern) {
		LookupResult lookup = getFileDescriptions(file, WorkbenchResourceType.getResourceType(file));
		LookupResultLine description = lookup.getDescription();
		if (description == null)
			return null;
		if (pattern == null)
			return description;
		Matcher matcher = pattern.matcher(description.getText());
		return matcher.matches() ? description : null;
	}

	/**
	 * PatternConstructor is called with regex off and string-matcher wildcards on. The result is
	 * wrapped in ".*" on both sides so that Matcher.matches() accepts the query anywhere in the
	 * text. DOTALL lets ".*" cross line breaks in multi-line descriptions.
	 */
	private Pattern getPattern(String query, boolean caseSensitive,
			boolean wholeWords) {
		Pattern pattern = PatternConstructor.createPattern(query, false, true,
				caseSensitive, wholeWords);
		return Pattern.compile(".*" + pattern.pattern() + ".*",
				pattern.flags() + Pattern.CANON_EQ + Pattern.DOTALL);
	}

	/**
	 * SimpleAnalyzer lowercases and splits at non-letters. It is used both for indexing and for
	 * parsing queries, so the Lucene step ignores case; case-sensitive and whole-word rules are
	 * applied only by the regular expression in the second step.
	 */
	private Analyzer getAnalyzer() {
		return new SimpleAnalyzer();
	}

	/**
	 * Whitespace tokenizer that keeps the wildcard characters '*' and '?'
	 * inside tokens.
	 */
	private class WildcardSearchTokenizer extends WhitespaceTokenizer {

		public WildcardSearchTokenizer(Reader in) {
			super(in);
		}

		/**
		 * Treats '*' and '?' as part of a word, so "inv*" stays one token and keeps its wildcard
		 * for the query parser.
		 */
		@Override
		protected boolean isTokenChar(char c) {
			return c == '*' || c == '?' ? true : super.isTokenChar(c);
		}
	}

	class LuceneSearch {

		/**
		 * Without whole-word matching, a trailing '*' turns the token into a prefix search: "rech"
		 * becomes "rech*", while "rech*" stays as it is.
		 */
		private String getTokenSearchString(Token token, boolean wholeWords) {
			String string = token.termText();
			if (!wholeWords && !string.endsWith("*"))
				string += "*";
			return string;
		}

		/**
		 * Splits the search text at whitespace and joins the tokens with AND, so every word has to
		 * occur. For example "foo ba" without whole words gives "foo* AND ba*". Empty or
		 * whitespace-only text returns null, which findText reports as no hits.
		 */
		private String createQuery(String searchString, boolean wholeWords)
		throws IOException {

			StringReader reader = new StringReader(searchString);
			WildcardSearchTokenizer tokenizer = new WildcardSearchTokenizer(
					reader);
			Token token = tokenizer.next();
			if (token == null)
				return null;

			String result = getTokenSearchString(token, wholeWords);

			while ((token = tokenizer.next()) != null) {
				result += " AND "
					+ getTokenSearchString(token, wholeWords);
			}
			return result;
		}

		/**
		 * Parses the built query against one field and searches it with a new IndexSearcher on the
		 * caller's reader. I/O and parse errors are logged and give null.
		 */
		private Hits findText(IndexReader reader, String field,
				String searchString, boolean wholeWords) {
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				QueryParser queryParser = new org.apache.lucene.queryParser.QueryParser(
						field, getAnalyzer());

				searchString = createQuery(searchString, wholeWords);

				if (searchString == null)
					return null;
				Query query = queryParser.parse(searchString);
				return searcher.search(query);

			} catch (IOException e) {
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			} catch (ParseException e) {
				CommonPlugin.logError(getClass(),
						"Error, expression " + searchString + " in field "
						+ field + " could not be parsed.", e);
			}
			return null;
		}

		/**
		 * Runs an exact TermQuery with no analysis, such as a path lookup on the file field; I/O
		 * errors are logged and give null.
		 */
		public Hits find(IndexReader reader, Term term) {
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				TermQuery query = new TermQuery(term);
				return searcher.search(query);
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			}

			return null;
		}

		/**
		 * Returns the ids of the documents whose given field matches the
		 * description.
		 */
		private int[] findDescription(IndexReader reader, String field,
				String description, boolean wholeWords) {

			Hits hits = findText(reader, field, description, wholeWords);
			if (hits == null)
				return new int[] {};
			final int length = hits.length();
			int[] result = new int[length];
			for (int i = 0; i < length; i++) {
				try {
					result[i] = hits.id(i);
				} catch (IOException e) {
					CommonPlugin.logError(getClass(), e.getLocalizedMessage(),
							e);
				}
			}
			return result;
		}
	}


	/**
	 * Returns the directory where the Lucene index is stored.
	 */
	private File getLuceneIndexDirectory() {
		File dir = null;

		try {
			dir = CommonPlugin.getInstance().getStateLocation().append(LUCENE_INDEX_DIRECTORY).toFile();
		} catch (IllegalStateException e) {
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}

		return dir;
	}

	/**
	 * Pairs a workspace file with the description or key line that matched the search.
	 */
	public static class DescriptionSearchResult {

		private final IFile mFile;
		private final LookupResultLine mLineInfo;

		public DescriptionSearchResult(IFile file, LookupResultLine lineInfo) {
			mFile = file;
			mLineInfo = lineInfo;
		}

		public IFile getFile() {
			return mFile;
		}

		public LookupResultLine getLineInfo() {
			return mLineInfo;
		}

	}

	/**
	 * Builds zero or one Lucene document per file, and gives the path term the IndexManager uses
	 * to delete the file's earlier document.
	 */
	private final class DescriptionDocumentBuilder implements
	IndexManager.DocumentBuilder<Map.Entry<IFile, WorkbenchResourceType>> {
		public List<Document> buildDocument(Entry<IFile, WorkbenchResourceType> data) {
			IFile file = data.getKey();
			WorkbenchResourceType type = data.getValue();
			// Uses the same portable full path as getId, so a later DeleteDocWork finds the
			// document added here.
			final String fileID = file.getFullPath().toPortableString();
			LookupResult description = getFileDescriptions(file, type);
			if (description == null) 
				return Collections.<Document>emptyList();
			final Document doc = DescriptionRecordDocumentFactory.getDocument(fileID, type, description);
			if (doc == null)
				return Collections.<Document>emptyList();
			return Collections.<Document>singletonList(doc);
		}	

		public Term getId(Entry<IFile, WorkbenchResourceType> data) {
			final String filePath = data.getKey().getFullPath().toPortableString();
			return new Term(FIELD_FILE, filePath);
		}
	}

	/**
	 * Every document gets an untokenized file field, which allows exact term deletes by path. It
	 * also gets a description field, which is empty text when the file has no description. Each
	 * key adds another dsckey field, so one document can hold many key values.
	 */
	static class DescriptionRecordDocumentFactory {

		static Document getDocument(String file, WorkbenchResourceType type, LookupResult value) {
			final Document doc = new Document();

			LookupResultLine description = value.getDescription();

			doc.add(createField(FIELD_FILE, file, Field.Index.UN_TOKENIZED));

			String dsc = "";
			if (description != null && description.getText() != null)
				dsc = description.getText();
			doc.add(createField(FIELD_DESCRIPTION, dsc, Field.Index.TOKENIZED));

			for (int i = 0; i < value.getDscKeyCount(); i++) {
				doc.add(createField(FIELD_DSCKEY, value.getDscKey(i).getText(),
						Field.Index.TOKENIZED));
			}

			return doc;
		}

		private static Field createField(String field, String value,
				Index index) {
			// Every field is stored so that doc.get can read the path back in getFileResults.
			return new Field(field, value, Store.YES, index);
		}

	}

	/**
	 * Gives the IndexManager the workspace resource behind each queued entry, which is the IFile
	 * key.
	 */
	private static class DescriptionResourceAccess implements IResourceAccess<Map.Entry<IFile, WorkbenchResourceType>> {

		public IResource getResource(Entry<IFile, WorkbenchResourceType> data) {
			return data.getKey();
		}

	}

}
