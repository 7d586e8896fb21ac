/*
 * A single-page wizard that turns the chosen dictionary files into spell checker data in the
 * workspace. Finish runs the work in a forked, non-cancelable operation. The selected type's
 * parser builds a trie-backed checker, exceptions from the existing locale file can be joined in,
 * and the result is merged into optimized byte-array storage. That result is written as
 * <locale>.bin and <locale>.json in the spellchecking folder, replacing older content. Any failure
 * is shown in a dialog and keeps the wizard open.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.mtext.tonic.spell.SpellCheckerMerger;
import de.dorrevia.mtext.tonic.spell.io.SpellCheckerIO;
import de.dorrevia.mtext.tonic.spell.parser.DictionaryParser;
import de.dorrevia.mtext.tonic.spell.parser.mspell.MSpellParser;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that imports dictionary files and stores them as spell checker data
 * in the configuration container.
 */

public class TonicSpellCheckerWizard extends Wizard implements INewWizard
{
	private static final String CONTAINER_NAME = "Configuration";
	private static final String FOLDER_NAME = "spellchecking";
	/**
	 * Filled with the locale, so "de_DE" gives "mspell.exceptions_de_DE.xml". This file is read
	 * from the configuration container itself, not from the spellchecking folder.
	 */
	private static final String EXCEPTIONS_FILE_PATTERN = "mspell.exceptions_%s.xml";

	/**
	 * Set in addPages, then read by the finish operation.
	 */
	private TonicSpellCheckerPage mMainPage;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		setWindowTitle(Messages.getString("TonicSpellCheckerWizard.Title"));
	}

	@Override
	public void addPages()
	{
		addPage(mMainPage = new TonicSpellCheckerPage());
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	@Override
	public boolean performFinish()
	{
		final IRunnableWithProgress op = new IRunnableWithProgress()
		{
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					performFinish(monitor);
				}
				catch (Exception e)
				{
					// Wrapping lets the container pass the original failure on to the catch block
					// below.
					throw new InvocationTargetException(e);
				}
				finally
				{
					monitor.done();
				}
			}
		};

		try
		{
			// Forked so parsing runs off the UI thread, and not cancelable. Any exception,
			// including the wrapped one, shows the error and returns false so the wizard stays
			// open.
			getContainer().run(true, false, op);
		}
		catch (Exception e)
		{
			String msg = Messages.getString("TonicSpellCheckerWizard.Error");
			WizardUtils.showException(e, msg, getClass());
			return false;
		}

		return true;
	}

	private void performFinish(final IProgressMonitor monitor) throws Exception
	{
		DictionaryParser parser = mMainPage.getType().getParser();
		parser.setDefaultStorageFactory(StorageFactories.trieStorage());

		// Parse input files to spell checker
		SpellChecker spellChecker = parser.parse(mMainPage.getFiles());

		// Get destination folders
		IContainer container = WizardUtils.getContainer(CONTAINER_NAME);
		IFolder folder = container.getFolder(new Path(FOLDER_NAME));

		// Create destination folder if not exists
		if (!folder.exists())
		{
			// The folder is created without force and as a local resource.
			folder.create(false, true, monitor);
		}

		// Apply exceptions from existing file
		if (mMainPage.includeExceptions())
		{
			String exceptionsFileName = String.format(EXCEPTIONS_FILE_PATTERN, mMainPage.getLocale());
			IFile exceptionsFile = container.getFile(new Path(exceptionsFileName));

			// The exceptions are joined before merging so that they end up in the written files.
			applyExceptions(spellChecker, exceptionsFile);
		}

		// Create files
		IFile binFile = folder.getFile(mMainPage.getLocale() + ".bin");
		IFile jsonFile = folder.getFile(mMainPage.getLocale() + ".json");

		// Create final structure for distribution
		SpellChecker merged = SpellCheckerMerger.merge(StorageFactories.byteArrayTrieStorageOptimized(), spellChecker);

		// Save to files
		save(merged, binFile, jsonFile, monitor);
	}

	/**
	 * A missing exceptions file is skipped silently. The file is always parsed with MSpellParser,
	 * whatever dictionary type was selected.
	 */
	private void applyExceptions(SpellChecker spellChecker, IFile exceptionsFile) throws IOException, CoreException
	{
		if (exceptionsFile.exists() && exceptionsFile.getType() == IFile.FILE)
		{
			// Parse exceptions
			SpellCheckerBuilder builder = SpellCheckerBuilder.with(StorageFactories.trieStorage());
			MSpellParser parser = new MSpellParser();
			parser.parseExceptions(builder, exceptionsFile.getContents());

			// Append exceptions to spell checker
			SpellCheckerMerger.join(spellChecker, builder.build());
		}
	}

	/**
	 * Both outputs are serialised to memory first, so if serialising fails no workspace file is
	 * touched. Existing files get new contents with history kept; missing files are created.
	 */
	private void save(SpellChecker spellChecker, IFile binFile, IFile jsonFile, IProgressMonitor monitor)
			throws IOException, CoreException
	{
		ByteArrayOutputStream binOut = new ByteArrayOutputStream();
		ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
		SpellCheckerIO.saveByteArrayTrie(spellChecker, binOut, jsonOut);

		InputStream binIn = new ByteArrayInputStream(binOut.toByteArray());
		InputStream jsonIn = new ByteArrayInputStream(jsonOut.toByteArray());

		if (binFile.exists())
		{
			binFile.setContents(binIn, true, true, monitor);
		}
		else
		{
			binFile.create(binIn, true, monitor);
		}

		if (jsonFile.exists())
		{
			jsonFile.setContents(jsonIn, true, true, monitor);
		}
		else
		{
			jsonFile.create(jsonIn, true, monitor);
		}
	}
}
