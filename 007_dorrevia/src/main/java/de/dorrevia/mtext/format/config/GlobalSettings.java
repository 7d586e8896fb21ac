package de.dorrevia.mtext.format.config;

import de.dorrevia.mtext.util.xml.DocTypeHandling;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Configuration for formatter destination. The class provides defaults for all values.
 * 
 */
public class GlobalSettings
{
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final int DEFAULT_RESOLUTION = 72;
    /**
     * Groups integer digits by three, keeps at least one integer digit and up to 20 fraction
     * digits, and drops trailing zeros. With the default separators, 1234567.5 formats as
     * "1.234.567,5" and 0.25 as "0,25".
     */
    public static final String DECIMAL_FORMAT_PATTERN = "#,##0.####################";
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat mShortDateFormat = new SimpleDateFormat("dd.MM.yy");
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private char mDecimalSeparator = ',';
    private char mThousandsSeparator = '.';
    private boolean mLeftSign = false;
    /**
     * Offsets are in millipoints, as converted by the parser; 0 when not configured.
     */
    private int mDefaultTextOffsetLeft;
    private int mDefaultTextOffsetTop;
    /**
     * Flag whether when signing a document a password has to be entered.
     */
    private boolean mSignPasswordChecked = true;
    private List<String> mAvailableEditorFonts = new ArrayList<>();
    private Locale mDefaultLocale = Locale.GERMANY;
    private int mSourceResolution = DEFAULT_RESOLUTION;
    /**
     * Flag whether Modelref keys have to be generated in PDF documents.
     */
    private boolean mGenerateModelrefKeys;
    private List<String> mSymbolicPaperSourceNames = new ArrayList<>();
    private List<String> mSymbolicOutputTrayNames = new ArrayList<>();
    /**
     * -1 sets every bit, the same start value readEscapeOptions uses when no number is given.
     */
    private int mEscapeSettings = -1;
    private boolean mHightlightLocalVariablesWhenResolving = true;
    /** If true then javascript datanode references are resolved in a more strict way */
    private boolean mDataNodeReferenceStrictMode;
    private DocTypeHandling mDocTypeHandling = DocTypeHandling.NO_EXTERNALS;
    /**
     * Use escape options in Tonic. Do not use unsupported XHTML elements (up to now only {@code <segment>} elements).
     */
    private boolean mEscapeSettingsTonic;

    /**
     * Locking on the list itself holds because the field is never reassigned; the setter copies
     * into it instead.
     */
    public String[] getAvailableEditorFonts()
    {
        synchronized (mAvailableEditorFonts) {
            return mAvailableEditorFonts.toArray(new String[mAvailableEditorFonts.size()]);
        }
    }

    /**
     * result is cleared first, so afterwards it holds exactly the current fonts.
     */
    public void getAvailableEditorFonts(Collection<String> result)
    {
        synchronized (mAvailableEditorFonts) {
            result.clear();
            result.addAll(mAvailableEditorFonts);
        }
    }

    /**
     * The contents are copied, so later changes to the caller's collection do not reach these
     * settings.
     */
    public void setAvailableEditorFonts(Collection<String> value)
    {
        synchronized (mAvailableEditorFonts) {
            mAvailableEditorFonts.clear();
            mAvailableEditorFonts.addAll(value);
        }
    }

    public SimpleDateFormat getDateFormat()
    {
        return mDateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat)
    {
        mDateFormat = dateFormat;
    }

    public SimpleDateFormat getShortDateFormat()
    {
        return mShortDateFormat;
    }

    public void setShortDateFormat(SimpleDateFormat shortDateFormat)
    {
        mShortDateFormat = shortDateFormat;
    }

    public SimpleDateFormat getTimeFormat()
    {
        return mTimeFormat;
    }

    public void setTimeFormat(SimpleDateFormat timeFormat)
    {
        mTimeFormat = timeFormat;
    }

    public DecimalFormat getDecimalFormat()
    {
        // A new DecimalFormat is built on every call, so it reflects the current separators and
        // callers never share its state. All other symbols, such as the minus sign, come from the
        // JVM default locale.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator(mDecimalSeparator);
        decimalFormatSymbols.setGroupingSeparator(mThousandsSeparator);

        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT_PATTERN, decimalFormatSymbols);
        return decimalFormat;
    }

    public char getDecimalSeparator()
    {
        return mDecimalSeparator;
    }

    public void setDecimalSeparator(char decimalSeparator)
    {
        mDecimalSeparator = decimalSeparator;
    }

    public Locale getDefaultLocale()
    {
        return mDefaultLocale;
    }

    public void setDefaultLocale(Locale defaultLocale)
    {
        mDefaultLocale = defaultLocale;
    }

    public char getThousandsSeparator()
    {
        return mThousandsSeparator;
    }

    public void setThousandsSeparator(char thousandsSeparator)
    {
        mThousandsSeparator = thousandsSeparator;
    }

    public boolean isLeftSign()
    {
        return mLeftSign;
    }

    public void setLeftSign(boolean leftSign)
    {
        mLeftSign = leftSign;
    }

    public int getDefaultTextOffsetLeft()
    {
        return mDefaultTextOffsetLeft;
    }

    public void setDefaultTextOffsetLeft(int defaultTextOffsetLeft)
    {
        mDefaultTextOffsetLeft = defaultTextOffsetLeft;
    }

    public int getDefaultTextOffsetTop()
    {
        return mDefaultTextOffsetTop;
    }

    public void setDefaultTextOffsetTop(int defaultTextOffsetTop)
    {
        mDefaultTextOffsetTop = defaultTextOffsetTop;
    }

    /**
     * Get flag whether when signing a document a password has to be entered.
     */
    public boolean isSignPasswordChecked()
    {
        return mSignPasswordChecked;
    }

    public void setSignPasswordChecked(boolean signPasswordChecked)
    {
        mSignPasswordChecked = signPasswordChecked;
    }

    public String getEncoding()
    {
        // Always UTF-8; there is no setting for it.
        return ENCODING_UTF8;
    }

    public String getModelCharString()
    {
        return "#";
    }

    public int getSourceResolution()
    {
        return mSourceResolution;
    }

    public void setSourceResolution(int sourceResolution)
    {
        mSourceResolution = sourceResolution;
    }

    /**
     * Get flag whether Modelref keys have to be generated in PDF documents.
     */
    public boolean isGenerateModelrefKeys()
    {
        return mGenerateModelrefKeys;
    }

    public void setGenerateModelrefKeys(boolean generateModelrefKeys)
    {
        mGenerateModelrefKeys = generateModelrefKeys;
    }

    /**
     * Get List of symbolic names for paper sources (Names of sources from printer side are used if this list is empty).
     */
    public List<String> getSymbolicPaperSourceNames()
    {
        return mSymbolicPaperSourceNames;
    }

    /**
     * The list is kept as given and the getter returns that same list, so changes through either
     * reference show up here.
     */
    public void setSymbolicPaperSourceNames(List<String> symbolicPaperSourceNames)
    {
        mSymbolicPaperSourceNames = symbolicPaperSourceNames;
    }

    /**
     * Get List of symbolic names for output trays (Names of sources from printer side are used if this list is empty).
     */
    public List<String> getSymbolicOutputTrayNames()
    {
        return mSymbolicOutputTrayNames;
    }

    /**
     * Kept as given, like the paper source names; changes to the caller's list show up here.
     */
    public void setSymbolicOutputTrayNames(List<String> symbolicOutputTrayNames)
    {
        mSymbolicOutputTrayNames = symbolicOutputTrayNames;
    }

    public int getEscapeSettings()
    {
        return mEscapeSettings;
    }

    public void setEscapeSettings(int escapeSettings)
    {
        mEscapeSettings = escapeSettings;
    }

    public boolean isHightlightLocalVariablesWhenResolving()
    {
        return mHightlightLocalVariablesWhenResolving;
    }

    public void setHightlightLocalVariablesWhenResolving(boolean hightlightLocalVariablesWhenResolving)
    {
        mHightlightLocalVariablesWhenResolving = hightlightLocalVariablesWhenResolving;
    }

    public boolean isDataNodeReferenceStrictMode()
    {
        return mDataNodeReferenceStrictMode;
    }

    public void setDataNodeReferenceStrictMode(boolean value)
    {
        mDataNodeReferenceStrictMode = value;
    }

    public DocTypeHandling getDocTypeHandling()
    {
        return mDocTypeHandling;
    }

    public void setDocTypeHandling(DocTypeHandling docTypeHandling)
    {
        this.mDocTypeHandling = docTypeHandling;
    }

    /**
     * Should use escape options in Tonic? Do not use unsupported XHTML elements (up to now only {@code <segment>}
     * elements).
     */
    public boolean isEscapeSettingsTonic()
    {
        return mEscapeSettingsTonic;
    }

    public void setEscapeSettingsTonic(boolean escapeSettingsTonic)
    {
        mEscapeSettingsTonic = escapeSettingsTonic;
    }
}
