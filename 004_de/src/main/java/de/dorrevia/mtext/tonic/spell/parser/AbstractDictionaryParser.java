/*
 * Shared base for dictionary parsers. It keeps the charset and storage factory that subclasses
 * read when they build a SpellChecker, and it sends the list form of parse to the array form.
 */
package de.dorrevia.mtext.tonic.spell.parser;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class AbstractDictionaryParser implements DictionaryParser {
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Subclasses read this field when parse runs, so changing it only affects parse calls made
	 * afterwards.
	 */
	protected Charset mCharset = DEFAULT_CHARSET;
	protected StorageFactory mStorageFactory = StorageFactories.defaultStorage();

	@Override
	public SpellChecker parse(List<File> files) throws IOException {
		return parse(files.toArray(new File[0]));
	}

	@Override
	public void setDefaultCharset(Charset charset) {
		mCharset = charset;
	}

	@Override
	public void setDefaultStorageFactory(StorageFactory storageFactory) {
		mStorageFactory = storageFactory;
	}
}
