package de.dorrevia.mtext.editor.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Swing file chooser filter. Extensions are given without the dot and compared ignoring case, and
 * "*.*" accepts every file.
 */
class FileFilterImpl extends FileFilter {
    /**
     * The extension allowed in this filter.
     */
    private final String[] mExtensions;

    /**
     * The default extension if no file extension is given while saving (may be
     * null)
     */
    private final String mDefaultExtension;

    /**
     * The descriptive name of the filter.
     */
    private final String mDescription;

    /**
     * The {@link ExportFileFormat} corresponding to the filter.
     */
    private final ExportFileFormat mFileFormat;

    FileFilterImpl(final String[] extensions, final String defaultExtension,
            final String description, ExportFileFormat fileFormat) {
        mExtensions = extensions;
        mDescription = description;
        mDefaultExtension = defaultExtension;
        mFileFormat = fileFormat;
    }

    /* Get the extension of a file. */
    static String getFileExtension(final File f) {
        // Returns the text after the last dot, e.g. "report.PDF" gives "PDF". A name with no dot,
        // or ending in a dot, gives "".
        final String name = f.getName();
        final int extpos = name.lastIndexOf(".");
        if (extpos < 0) {
            return "";
        }
        return extpos < name.length() ? name.substring(extpos + 1) : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(final File f) {

        // Always accept any directory.
        if (f.isDirectory()) {
            // Directories always pass so the user can still navigate.
            return true;
        }

        // Get the extension of the filename.
        final String ext = getFileExtension(f);

        // Check whether the file extension matches this filter.
        for (int i = 0; i < mExtensions.length; i++) {
            if ("*.*".equals(mExtensions[i])
                    || mExtensions[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the default extension if no file extension is given while saving
     *         (may be null).
     */
    public String getDefaultExtension() {
        return mDefaultExtension;
    }

    /**
     * @return the {@link ExportFileFormat} corresponding to the filter.
     */
    ExportFileFormat getFileFormat() {
        return mFileFormat;
    }

}
