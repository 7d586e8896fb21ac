/*
 * Contract for turning one or more dictionary files into a SpellChecker, plus setters for the
 * default charset and storage factory used when parsing.
 */
package de.dorrevia.mtext.tonic.spell.parser;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public interface DictionaryParser {
	public SpellChecker parse(File... files) throws IOException;

	public SpellChecker parse(List<File> files) throws IOException;

	public void setDefaultCharset(Charset charset);

	public void setDefaultStorageFactory(StorageFactory storageFactory);
}
