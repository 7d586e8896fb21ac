/*
 * Copies or converts workspace resources into the destination tree. Both public operations build
 * an IOOperation and hand it to process. process resolves the source through a
 * FileClassResourceProvider rooted at the workspace, maps the resolved path under the destination
 * root and optionally renames the file. It then creates the parent directories and runs the
 * operation. Only conversion consults the overwrite predicate, and the file-created callback fires
 * after each file that is actually written.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ContentConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ResourceProcessor {

	@FunctionalInterface
	public interface IOOperation {
		void accept(final MPath source, final java.nio.file.Path destination) throws Exception;
	}

	private final Context mContext;
	private final FileClassResourceProvider mResourceProvider;
	/**
	 * Decides during conversion whether an existing target may be replaced; the default never
	 * allows it.
	 */
	private final Predicate<Path> mOverwriteHandler;
	private final Consumer<Path> mFileCreatedCallback;

	private static final Log LOG = LogFactory.getLog(ResourceProcessor.class);

	/**
	 * Null arguments are replaced by defaults, so the operations can call both without null
	 * checks: a predicate that never overwrites and a callback that does nothing.
	 */
	public ResourceProcessor(final Context context, Predicate<Path> shouldOverwriteExisting,
			Consumer<Path> fileCreatedCallback) {
		this.mContext = context;
		this.mResourceProvider = new FileClassResourceProvider();
		// Resources are looked up only below the workspace root, not on the class path.
		this.mResourceProvider.setSearchClassPath(false);
		this.mResourceProvider.setRootPath(new String[] { this.mContext.getWorkspaceRoot().toString() });
		this.mOverwriteHandler = shouldOverwriteExisting != null ? shouldOverwriteExisting : (path -> false);
		this.mFileCreatedCallback = (fileCreatedCallback != null) ? fileCreatedCallback : (createdFile -> {
		});
	}

	public ResourceProcessor(final Context context) {
		this(context, null, null);
	}

	/**
	 * If the source cannot be resolved, only a warning is logged and the operation never runs.
	 * That is what makes the public methods act only "if present".
	 */
	protected void process(MPath source, String newBasename, String newExtension, IOOperation sourceToTargetOperation)
			throws Exception {
		LOG.trace("Resource  >     Processing " + source);
		final MPath resolved = source.toResolvedPath(this.mResourceProvider);
		if (resolved != null) {
			LOG.trace("Resource  >          Resolved as " + resolved);
			mContext.getReportHandler()
					.info(Messages.format("PlainModelConverter.PROCESSING_RESOURCE", source.toString()));
			assert (resolved.toFSAbsolutePath(this.mContext.getWorkspaceRoot()).existsInFS());

			// The resolved path, not the requested one, decides where the target lands under the
			// destination root.
			java.nio.file.Path newFullname = resolved.toFSAbsolutePath(this.mContext.getDestinationRoot()).toPath();
			final java.nio.file.Path newParentDirectory = newFullname.getParent();
			// Renaming keeps the parent directory. getNewFilename takes any missing base name or
			// extension from the old name.
			if (newBasename != null || newExtension != null) {
				final String newFilename = getNewFilename(newFullname.getFileName().toString(), newBasename,
						newExtension);
				newFullname = newParentDirectory.resolve(newFilename);
			}
			// Created before the operation runs, because both operations open the destination for
			// writing and would fail if the directory were missing.
			Files.createDirectories(newParentDirectory);
			sourceToTargetOperation.accept(resolved, newFullname);

			// Logged only for diagnosis; a resource found in another project is processed the same
			// way.
			if (!source.getProjectName().equalsIgnoreCase(resolved.getProjectName())
					|| !mContext.getOriginalEntryPoint().getProjectName().equalsIgnoreCase(resolved.getProjectName())) {
				LOG.debug(String.format("Resource  >          Resource was located in different project (%s -> %s)",
						source, resolved));
			}
		} else {
			LOG.warn("Resource  >          Unable to resolve " + source);
		}
	}

	/**
	 * Copies the content of the specified path.
	 */
	public void copyIfPresent(MPath path, String newBasename, String newExtension) throws Exception {
		LOG.info(String.format("Resource  > Copy if present: path=%s, newBasename=%s, newExtension=%s", path,
				newBasename, newExtension));
		assert (path.getResourceType() != null);

		final IOOperation copyOperation = (source, destination) -> {
			final java.nio.file.Path absolutePath = source.toFSAbsolutePath(mContext.getWorkspaceRoot()).toPath();
			// The source stream is opened before the existence check, so a missing or unreadable
			// source fails even when the copy would be skipped.
			try (InputStream is = Files.newInputStream(absolutePath)) {
				// Copies never replace an existing file, and the overwrite predicate is not
				// consulted here.
				if (Files.exists(destination)) {
					LOG.warn(String.format("Resource  >     Skipped copy, target file already exists \"%s\"",
							destination));
				} else {
					Files.copy(is, destination);
					this.mFileCreatedCallback.accept(destination);
					this.mContext.getReportHandler().logCopyiedFile("Copied", destination.toString());
					LOG.info(String.format("Resource  >     Copied \"%s\" to \"%s\"", absolutePath, destination));
				}
			}
		};
		process(path, newBasename, newExtension, copyOperation);
	}

	/**
	 * Converts the content of the specified path.
	 */
	public void convertIfPresent(final MPath path, final ContentConverter contentConverter, String newBasename,
			String newExtension) throws Exception {

		LOG.info(String.format("Resource  > Convert if present: path=%s, newBasename=%s, newExtension=%s", path,
				newBasename, newExtension));

		assert (path.getResourceType() != null);

		final IOOperation convertOperation = (source, destination) -> {
			// dump unmodified source file:
			if (LOG.isDebugEnabled()) {
				MPath resolved = path.toResolvedPath(this.mResourceProvider);
				if (resolved != null) {
					resolved = resolved.toFSAbsolutePath(this.mContext.getWorkspaceRoot());
					if (resolved != null && LOG.isDebugEnabled()) {
						Converter.logFilePreview(resolved, LOG);
					}
				}
			}

			// An existing target is kept unless the overwrite predicate allows replacing it. When
			// it does, Files.newOutputStream with default options truncates the file.
			if (Files.exists(destination) && !this.mOverwriteHandler.test(destination)) {
				this.mContext.getReportHandler()
						.warn(Messages.format("PlainModelConverter.CONVERTED_RESOURCES_ALREADY_EXISTS", destination));
				LOG.warn(String.format("Resource  >     Skiped conversion, target file already exists \"%s\"",
						destination));

			} else {
				final java.nio.file.Path absolute = source.toFSAbsolutePath(this.mContext.getWorkspaceRoot()).toPath();
				try (InputStream is = Files.newInputStream(absolute)) {
					this.mContext.getReportHandler().setCurrentFile(absolute.toString());
					final Object dom = contentConverter.run(is, null);
					assert (dom != null);
					try (OutputStream out = Files.newOutputStream(destination)) {
						LOG.info(String.format("Resource  >     Writing converted \"%s\" to \"%s\"",
								path.toFSAbsolutePath(this.mContext.getWorkspaceRoot()), destination));
						XmlWriter.write(dom, out);
						this.mContext.getReportHandler().logConvertedFile("Converted", destination.toString());
						this.mFileCreatedCallback.accept(destination);
					} catch (final javax.xml.stream.FactoryConfigurationError | Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		};

		process(path, newBasename, newExtension, convertOperation);
	}

	/**
	 * The base name is everything before the first dot, and the extension is everything from that
	 * dot on. For "letter.tmpl.xml", a new extension ".model" gives "letter.model" and a new base
	 * name "memo" gives "memo.tmpl.xml". A new extension must carry its own dot. When both are
	 * given, the old name is ignored.
	 */
	private static String getNewFilename(String filename, String newBasename, String newExtension) {
		String newFilename = null;
		if (newExtension != null && newBasename != null) {
			newFilename = newBasename + newExtension;
		} else if (newExtension != null) {
			final int index = filename.indexOf(".");
			newBasename = (index >= 0) ? filename.substring(0, index) : filename;
			// For ".model", a leading '#' is dropped from the kept base name, so "#intro.tmpl"
			// becomes "intro.model".
			if (newExtension.equalsIgnoreCase(".model") && newBasename.charAt(0) == '#') {
				newBasename = newBasename.substring(1);
			}
			newFilename = newBasename + newExtension;
		} else if (newBasename != null) {
			final int index = filename.indexOf(".");
			newExtension = (index >= 0) ? filename.substring(index) : "";
			newFilename = newBasename + newExtension;
		} else {
			newFilename = filename;
		}
		return newFilename;
	}

	/**
	 * Returns the provider configured in the constructor, so changes made through it affect later
	 * resolution.
	 */
	public FileClassResourceProvider getResourceProvider() {
		return this.mResourceProvider;
	}
}
