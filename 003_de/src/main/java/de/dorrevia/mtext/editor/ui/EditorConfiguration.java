/*
 * Holds the editor's settings, read from an IContext whose keys are grouped into sections. The
 * settings cover encoding, spell data and spell configuration, preview and non-proportional fonts,
 * property storage folders, image and attachment size limits, the favourites limit, the work and
 * document-store folders, local printer names and the shared cache name. The constructor sets
 * defaults: UTF-8, "." for spell data, and a hidden subdirectory of the user home for property
 * storage and the document store. readFrom then overwrites these defaults and also creates the
 * property storage folders on disk. Size limits are kept as raw strings and are parsed by getSize
 * each time a getter is called. The document-store folder is derived from the store home plus a
 * sanitized store name given later through setDocStoreName.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.util.context.Context;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressFBWarnings("SECPTI")
public class EditorConfiguration {

    /**
     * Keys read from the M/Text section in readFrom to control the image font and how fields are
     * shown.
     */
    private static final String IMG_CURSOR_JUMP = "ImgCursorJump";  // NOI18N
    private static final String IMG_FONT_NAME = "ImgFontName";      // NOI18N
    private static final String IMG_FONT_SIZE = "ImgFontSize";      // NOI18N
    private static final String IMG_FONT_HEIGHT = "ImgFontHeight";  // NOI18N
    private static final String IMG_FONT_STYLE = "ImgFontStyle";    // NOI18N
    private static final String IMG_FONT_WEIGHT = "ImgFontWeight";  // NOI18N
    private static final String IMG_HIDE_PROT_FIELDS = "ImgHideProtFields"; // NOI18N
    /**
     * Used together with MTextClient as the section path under which the encoding is looked up.
     */
    private static final String SECTION_LOCAL_MTEXT = "LocalMText"; // NOI18N
    private static final String SECTION_MTEXT_CLIENT = "MTextClient"; // NOI18N
    private static final String KEY_ENCODING = "Encoding";          // NOI18N
    private static final String SECTION_MSPELL = "M/Spell";         // NOI18N
    private static final String KEY_DATA = "data";          // NOI18N
    private static final String KEY_WORK = "work";          // NOI18N
    private static final String KEY_MODEL_PREVIEW_FONT = "ModelPreviewFont"; // NOI18N

    private static final String KEY_NON_PROPORTIONAL_FONT = "NonProportionalFont"; // NOI18N

    private static final String KEY_NAME_SHARED_PERSISTENT_CACHE = "SharedPersistentCache"; // NOI18N

    private static final String SECTION_EDITGUI = "EditGUI";         // NOI18N
    private static final String SECTION_MTEXT = "M/Text";         // NOI18N

    private static final String DEFAULT_ENCODING = "UTF-8";         // NOI18N

    private static final int DEFAULT_PREVIEW_FONT_SIZE = 12;

    /**
     * Screen resolution assumed in headless mode when a font height in pixels is converted to
     * points.
     */
    private static final int DEFAULT_PPI = 96;

    private static final String PROPERTY_STORAGE_KEY = "PropertyStorage"; // NOI18N
    private static final String SHARED_PROPERTY_STORAGE_KEY = "FavouritesPropertyStorage"; // NOI18N
    private static final String FAVOURITES_LIMIT = "FavouritesLimit"; // NOI18N

    // Do not rename! Used in options IContext.
    private static final String KEY_IMG_CACHE_SIZE = "ImgCacheSize";     // NOI18N
    private static final String KEY_IMG_LIMIT_SIZE = "ImgLimitSize";    // NOI18N
    private static final String KEY_ATT_LIMIT_SIZE = "AttachmentLimitSize"; // NOI18N

    private static final String USER_HOME = "user.home";    // NOI18N

    private static final String DORREVIA_OPTION_STORAGE_SUBDIRECTORY = ".dorrevia";  // NOI18N

    private boolean mExtraFeaturesEnabled;

    private String mEncoding;
    private File mSpellData;
    private File mTextWork;

    /**
     * -1 and "" mean "not configured"; isImgFontSet tests these sentinel values.
     */
    private boolean mImgCursorJump = false;
    private String mImgFontName = ""; // NOI18N
    private int mImgFontSize = -1;
    private int mImgFontStyle = -1;

    private boolean mImgHideProtFields = false;

    private MSpellConfiguration mSpellConfiguration;
    private String mDocStoreName;
    private String mDatabaseServerName;
    /**
     * Stays null unless readFrom finds at least one printer entry.
     */
    private String[] mLocalOMSPrinters;
    private String mNonProportionalFontName;
    private String mPreviewFontName;
    private int mPreviewFontSize;
    private File mPropertyStorage;
    /**
     * Null means no shared storage is configured.
     */
    private File mSharedPropertyStorage;
    private int mFavouritesLimit;
    /**
     * Raw strings such as "10M"; getSize converts them to bytes only when a getter asks.
     */
    private String mImgCacheSize;
    private String mImgLimitSize;
    private String mAttachmentLimitSize;

    private File mDocStoreHome;
    private String mSharedPersistentCache;

    public EditorConfiguration() {
        // Set here rather than in setDefaults, so readFrom can keep this size when the preview
        // font entry names only a font.
        mPreviewFontSize = DEFAULT_PREVIEW_FONT_SIZE;

        setDefaults();
    }

    private void setDefaults() {
        mEncoding = DEFAULT_ENCODING;
        // A relative path to the current directory, matching the "." default that readFrom uses
        // for the M/Spell data key.
        setSpellData(new File(".")); //$NON-NLS-1$
        File root = new File(System.getProperty(USER_HOME));
        mPropertyStorage = new File(root, DORREVIA_OPTION_STORAGE_SUBDIRECTORY);
        mSharedPropertyStorage = null;
        // By default the document store shares the property storage directory.
        mDocStoreHome = new File(root, DORREVIA_OPTION_STORAGE_SUBDIRECTORY);
    }

    /**
     * Tries the value first. If it is unsupported, it strips a trailing "KW" and retries, then
     * falls back to UTF-8. For example, "FOOKW" becomes "FOO" if that charset is supported, and
     * "UTF-8" otherwise. Any substitution is logged at debug level 3.
     */
    private void setEncoding(String value) {
        String encoding = value;
        if (!CharsetHelper.isSupported(encoding)) {
            if (encoding.endsWith("KW")) { // NOI18N
                encoding = encoding.substring(0, encoding.length() - 2);
            }
            if (!CharsetHelper.isSupported(encoding)) {
                encoding = DEFAULT_ENCODING;
            }
            Debug.message("Configured encoding " + value + " not supported. Using " + encoding + " instead.",
                    3);
        }
        mEncoding = encoding;
    }


    /**
     * Measures the leading of 'H' under an identity transform with antialiasing and fractional
     * metrics. An empty font name uses the logical font "Dialog". A leading that rounds to 0 is
     * replaced by 2 for sizes above 7 and by 1 otherwise.
     */
    private int calculateFontLeading(String fontName, int fontSize) {
        if (fontName.length() == 0) {
            fontName = "Dialog"; // NOI18N
        }
        char[] charArray = {'H'}; // used for calculation

        Font swingFont = new Font(fontName, Font.PLAIN, fontSize);
        FontRenderContext renderContext = new FontRenderContext(new AffineTransform(), true, true);
        LineMetrics metrics = swingFont.getLineMetrics(charArray, 0, 1, renderContext);
        int result = Math.round(metrics.getLeading());
        if (result == 0) {
            return fontSize > 7 ? 2 : 1;
        }
        return result;
    }

    /**
     * Order matters: the image font name is read before height and size because
     * calculateFontLeading needs it, and height is handled before size so that a size entry
     * overrides it.
     */
    void readFrom(IContext context) {
        // get encoding
        String[] sectionLocalMText = new String[]{SECTION_MTEXT_CLIENT, SECTION_LOCAL_MTEXT};
        // The current encoding is the fallback, so a missing key keeps UTF-8 or the value from an
        // earlier call.
        String encoding = context.getString(sectionLocalMText, KEY_ENCODING, mEncoding);
        // check whether encoding is supported
        setEncoding(encoding);

        // get M/Spell settings
        String[] sectionMSpell = new String[]{SECTION_MSPELL};
        String spellData = context.getString(sectionMSpell, KEY_DATA, "."); //$NON-NLS-1$
        setSpellData(new File(spellData));

        // get M/Spell configuration
        Context inicontext = context.getContext();
        // Loaded from the underlying Context rather than through the IContext accessors.
        setSpellConfiguration(MSpellConfiguration.loadFromContext(inicontext));

        // get edit options
        String[] sectionEditGUI = new String[]{SECTION_EDITGUI};
        // Null when the key is absent.
        mNonProportionalFontName = context.getString(sectionEditGUI, KEY_NON_PROPORTIONAL_FONT, null);

        String font = context.getString(sectionEditGUI, KEY_MODEL_PREVIEW_FONT, null);
        if (font != null) {
            // Accepted forms are "size", "name" or "name,size". "Arial,14" gives Arial at 14. "14"
            // changes only the size. "Courier" gives Courier at 12. "Arial,big" gives Arial at 12
            // and logs the error at level 2.
            String[] s = font.split(","); // NOI18N
            if (s.length == 1) {
                try {
                    mPreviewFontSize = Integer.parseInt(s[0]);
                } catch (NumberFormatException e) {
                    mPreviewFontName = s[0];
                    mPreviewFontSize = DEFAULT_PREVIEW_FONT_SIZE;
                }
            } else if (s.length > 1) {
                mPreviewFontName = s[0];
                try {
                    mPreviewFontSize = Integer.parseInt(s[1]);

                } catch (NumberFormatException ex) {
                    Debug.message("Invalid preview fontsize value. NumberFormatException: " //$NON-NLS-1$
                            + ex.getMessage(), 2);
                    mPreviewFontSize = DEFAULT_PREVIEW_FONT_SIZE;
                }
            } else {
                // Reached only for values made up of commas, such as ",,", because split drops
                // trailing empty strings and yields zero parts.
                mPreviewFontName = null;
                mPreviewFontSize = DEFAULT_PREVIEW_FONT_SIZE;
            }
        }

        // Template properties storage

        String propertyStorage = context.getString(sectionEditGUI, PROPERTY_STORAGE_KEY, ""); // NOI18N
        // An empty value restores the user-home default and replaces any earlier custom path.
        if (propertyStorage.length() == 0) {
            File root = new File(System.getProperty(USER_HOME));
            mPropertyStorage = new File(root, DORREVIA_OPTION_STORAGE_SUBDIRECTORY);
        } else {
            mPropertyStorage = new File(propertyStorage);
        }
        // Creates the directory and any missing parents before getPropertyStorage hands the path
        // out.
        mPropertyStorage.mkdirs();

        String sharedPropertyStorage = context.getString(sectionEditGUI, SHARED_PROPERTY_STORAGE_KEY, ""); // NOI18N
        // An empty value means no shared storage; the null check below then skips directory
        // creation.
        if (sharedPropertyStorage.length() == 0) {
            mSharedPropertyStorage = null;
        } else {
            mSharedPropertyStorage = new File(sharedPropertyStorage);
        }
        if (mSharedPropertyStorage != null) {
            mSharedPropertyStorage.mkdirs();
        }

        // Kept unparsed; a missing key leaves null, which the size getters turn into 0.
        mImgCacheSize = context.getString(sectionEditGUI, KEY_IMG_CACHE_SIZE, null);
        mImgLimitSize = context.getString(sectionEditGUI, KEY_IMG_LIMIT_SIZE, null);
        mAttachmentLimitSize = context.getString(sectionEditGUI, KEY_ATT_LIMIT_SIZE, null);

        // -1 when the key is absent.
        mFavouritesLimit = context.getInteger(sectionEditGUI, FAVOURITES_LIMIT, -1);

        // M/Text setting
        String[] sectionMText = new String[]{SECTION_MTEXT};
        // The current value is the fallback, which is false on the first call.
        mExtraFeaturesEnabled = context.getBoolean(sectionMText, "ExtraFeaturesEnabled", mExtraFeaturesEnabled);

        // Determine M/Text work directory
        String textWork = context.getString(sectionMText, KEY_WORK, ""); // NOI18N
        // A missing key gives new File(""), an empty path, not null.
        mTextWork = new File(textWork);

        mImgHideProtFields = context.getBoolean(sectionMText, IMG_HIDE_PROT_FIELDS, mImgHideProtFields);

        mImgCursorJump = context.getBoolean(sectionMText, IMG_CURSOR_JUMP, mImgCursorJump);
        // Must come before the height and size handling because the leading is measured with this
        // font.
        mImgFontName = context.getString(sectionMText, IMG_FONT_NAME, mImgFontName);
        // first test the height setting since the size setting
        // has a higher precedence
        int height = context.getInteger(sectionMText, IMG_FONT_HEIGHT, 0);
        if (height != 0) {

            // Converts pixels to points at 72 points per inch. Height 32 at 96 ppi gives 32*72/96
            // = 24, with integer division truncating. Height -32 gives 24 with no leading
            // adjustment. Height 32 gives 24 minus the leading, so 22 when the measured leading
            // rounds to 0 and the fallback of 2 applies.
            int ppi = GraphicsEnvironment.isHeadless() ?
                    DEFAULT_PPI : Toolkit.getDefaultToolkit().getScreenResolution();

            mImgFontSize = Math.abs(height * 72 / ppi);

            // positive height means no leading included
            if (height > 0) {
                // adjust size to include leading
                mImgFontSize -= calculateFontLeading(mImgFontName, mImgFontSize);
            }
        }

        // Any non-zero size fully replaces the result from height. Size 12 is used as is. Size -12
        // becomes 12 minus the leading, for example 10 when the fallback leading of 2 applies.
        int size = context.getInteger(sectionMText, IMG_FONT_SIZE, 0);
        if (size != 0) {
            // size specified, overwrites height (higher precedence)

            mImgFontSize = Math.abs(size);

            // only a negative size is adjusted for leading
            if (size < 0) {
                // adjust size to include leading
                mImgFontSize -= calculateFontLeading(mImgFontName, mImgFontSize);
            }
        }

        String style;

        // Font weight may be NORMAL, BOLD, BLACK, ...
        // It is considered here only for detecting bold.

        style = context.getString(sectionMText, IMG_FONT_WEIGHT, "");
        if (style != null) {
            if (style.length() > 0) {
                mImgFontStyle = Font.BOLD;
            }
        }

        // Any font style setting is treated as bold as well.

        style = context.getString(sectionMText, IMG_FONT_STYLE, "");
        if (style != null) {
            if (style.length() > 0) {
                mImgFontStyle = Font.BOLD;
            }
        }

        // The same "data" key name as for M/Spell, but read from the M/Text section, where it sets
        // the document-store home.
        String data = context.getString(sectionMText, KEY_DATA, "");
        if (data.length() == 0) {
            // use default
            mDocStoreHome = new File(System.getProperty(USER_HOME), DORREVIA_OPTION_STORAGE_SUBDIRECTORY);
        } else {
            mDocStoreHome = new File(data);
        }

        // Reads Printer0, Printer1 and so on, stopping at the first missing or empty entry. With
        // entries Printer0 and Printer2, only Printer0 is collected.
        String[] sectionOmsPrinters = new String[]{"MText", "CS", "LocalOmsPrinters"};
        ArrayList<String> printers = new ArrayList<String>();
        for (int i = 0; ; i++) {
            String printer = context.getString(sectionOmsPrinters, "Printer" + i, "");
            if (printer == null || printer.length() == 0) {
                break;
            }

            printers.add(printer);
        }

        // With no printers found, the previous array is kept, which is null at first.
        if (printers.size() > 0) {
            mLocalOMSPrinters = printers.toArray(new String[printers.size()]);
        }

        // Looked up in the MTextClient section alone; null when the key is absent.
        mSharedPersistentCache = context.getString(new String[]{SECTION_MTEXT_CLIENT}, KEY_NAME_SHARED_PERSISTENT_CACHE, null);
    }

    public String getEncoding() {
        return mEncoding;
    }

    public String getPreviewFontName() {
        return mPreviewFontName;
    }

    public int getPreviewFontSize() {
        return mPreviewFontSize;
    }

    /**
     * @param type the bullet type
     * @return the suffix, e.g. for "1.", it is "."
     */
    String getDefaultBulletSuffix(BulletType type) {
        // Ident 2 yields ".", idents 3 to 5 yield ")", and every other ident falls through to the
        // empty string.
        switch (type.getIdent()) {
            case 2:
                return ".";
            case 3:
            case 4:
            case 5:
                return ")";
            default:
        }
        return "";
    }

    /**
     * @param type the bullet type
     * @return the prefix, currently always empty
     */
    String getDefaultBulletPrefix(BulletType type) {
        return "";
    }

    public boolean isExtraFeaturesEnabled() {
        return mExtraFeaturesEnabled;
    }

    String getNonProportionalFontName() {
        return mNonProportionalFontName;
    }

    public File getTextWork() {
        return mTextWork;
    }

    File getPropertyStorage() {
        return mPropertyStorage;
    }

    File getSharedPropertyStorage() {
        return mSharedPropertyStorage;
    }

    int getFavouritesLimit() {
        return mFavouritesLimit;
    }

    /**
     * Without a store name, the store home itself is returned. Otherwise each character that is
     * neither a Java identifier part nor a space becomes '_'. For example, "My Store/2" becomes
     * the subfolder "My Store_2".
     */
    public File getDocStoreDataFolder() {
        File result = mDocStoreHome;
        if (mDocStoreName != null) {

            StringBuffer stripped = new StringBuffer();
            for (int i = 0; i < mDocStoreName.length(); i++) {
                char c = mDocStoreName.charAt(i);
                if (Character.isJavaIdentifierPart(c) || c == ' ') {
                    stripped.append(c);
                } else {
                    stripped.append('_');
                }
            }
            result = new File(mDocStoreHome, stripped.toString());
        }
        return result;
    }

    public boolean isImgCursorJump() {
        return mImgCursorJump;
    }

    String getImgFontName() {
        return mImgFontName;
    }

    int getImgFontSize() {
        return mImgFontSize;
    }

    int getImgFontStyle() {
        return mImgFontStyle;
    }

    boolean isImgHideProtFields() {
        return mImgHideProtFields;
    }

    /**
     * The suffixes k, m and g (in either case) select 1024, 1024² or 1024³. Only the first run of
     * digits anywhere in the string is used. "10M" gives 10*1048576 = 10485760, "1.5G" gives
     * 1*1073741824, and "-5k" gives 5120. A string with no digits gives 0. A digit run too long
     * for a long throws NumberFormatException.
     */
    private long getSize(String size) throws NumberFormatException {
        long multiplier = 1;
        if (size.endsWith("k") || size.endsWith("K")) { // NOI18N
            multiplier = 1024;
        } else if (size.endsWith("m") || size.endsWith("M")) { // NOI18N
            multiplier = 1024 * 1024;
        } else if (size.endsWith("g") || size.endsWith("G")) { // NOI18N
            multiplier = 1024 * 1024 * 1024;
        }

        long result = 0;
        Pattern pattern = Pattern.compile("[0-9]+"); // NOI18N
        Matcher matcher = pattern.matcher(size);
        boolean found = matcher.find();
        if (found) {
            int start = matcher.start();
            int end = matcher.end();
            result = Long.parseLong(size.substring(start, end));
            result *= multiplier;
        }
        return result;
    }

    /**
     * A missing value gives 0. A digit run that getSize cannot parse is reported and also gives 0.
     */
    long getAttachmentLimitSize() {
        if (mAttachmentLimitSize == null) {
            return 0;
        }
        long result = 0;
        try {
            result = getSize(mAttachmentLimitSize);
        } catch (NumberFormatException ex) {
            result = 0;
            Debug.reportException("Incorrect attachment limit size value: "  // NOI18N
                    + mAttachmentLimitSize, ex);
        }
        return result;
    }

    /**
     * Same rules as getAttachmentLimitSize, applied to the image limit string.
     */
    long getImgLimitSize() {
        if (mImgLimitSize == null) {
            return 0;
        }
        long result = 0;
        try {
            result = getSize(mImgLimitSize);
        } catch (NumberFormatException ex) {
            result = 0;
            Debug.reportException("Incorrect image limit size value: "  // NOI18N
                    + mImgLimitSize, ex);
        }
        return result;
    }

    /**
     * Same rules as getAttachmentLimitSize, applied to the image cache size string.
     */
    long getImgCacheSize() {
        if (mImgCacheSize == null) {
            return 0;
        }
        long result = 0;
        try {
            result = getSize(mImgCacheSize);
        } catch (NumberFormatException ex) {
            result = 0;
            Debug.reportException("Incorrect image cache size value: "  // NOI18N
                    + mImgCacheSize, ex);
        }
        return result;
    }

    boolean isImgFontSet() {
        // True as soon as any one of style, size or name differs from its unset sentinel.
        if (mImgFontStyle > -1 || mImgFontSize > -1 || mImgFontName.length() > 0) {
            return true;
        }
        return false;
    }

    public File getSpellData() {
        return mSpellData;
    }

    private void setSpellData(File spellData) {
        mSpellData = spellData;
    }

    MSpellConfiguration getSpellConfiguration() {
        return mSpellConfiguration;
    }

    private void setSpellConfiguration(MSpellConfiguration configuration) {
        mSpellConfiguration = configuration;
    }

    public String getDocStoreName() {
        return mDocStoreName;
    }

    /**
     * Affects the folder that getDocStoreDataFolder derives from this name.
     */
    void setDocStoreName(String docStoreName) {
        mDocStoreName = docStoreName;
    }

    public String getDatabaseServerName() {
        return mDatabaseServerName;
    }

    public void setDatabaseServerName(String databaseServerName) {
        mDatabaseServerName = databaseServerName;
    }

    /**
     * Null when readFrom found no printers.
     */
    public String[] getLocalOMSPrinters() {
        return mLocalOMSPrinters;
    }

    public String getSharedPersistentCache() {
        return mSharedPersistentCache;
    }
}
