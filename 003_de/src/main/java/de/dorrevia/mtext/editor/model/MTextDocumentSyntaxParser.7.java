package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MTextDocumentSyntaxParser
{
    /**
     * The keyword is stored in lower case, but it is still compared with equalsIgnoreCase.
     */
    private static final String PARAM_LAYER_LOWERCASE = "Layer".toLowerCase();

    /**
     * The production handler.
     */
    private final MTextDocumentSyntaxHandler mHandler;

    /**
     * Helper for parsing the parameters of mText commands.
     */
    protected final CommandParameterParser mParamParser = new CommandParameterParser();


    private final RelaxedModeLevel mRelaxed;
    private MTextCommandSupportLevel mLastSupportLevel;

    public enum RelaxedModeLevel
    {
        STRICT,
        SYNTAX_CHECK,
        SYNTAX_TREE
    }

    public enum FormFieldParameterType
    {
        COLOR,
        STRING,
        FORMFIELD_STRING,
        INTEGER,
        BOOLEAN,
        UNIT,
        DOUBLE,
        FONT_INFO,
        ANCHOR_X,
        ANCHOR_Y,
        JAVA_SCRIPT,
        APPLY_CHANGES_OPTIONS,
        BOOLEAN_OR_VARIABLE,
        WRAP_STYLE,
        BREAKTYPE,
        SPACERESOLUTION,
        PRINT_REPRESENTATION,
        ALIGNMENT_OPTION,
        STRINGS
    }

    private void parseJS(String originalLine)
    {
        // Parsing starts after ".JS" and one separator, which is offset 4.
        mParamParser.reset(MTextCommand.JS, originalLine, originalLine, ".JS".length() + 1);

        String scriptResourcePath = mParamParser.nextAposParam(true);
        String as = mParamParser.nextParam(false);

        VariableName scriptAliasVariable;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.JS, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
            }
            scriptAliasVariable = parseProviderName(MTextCommand.JS);
        }
        else
        {
            // Without an AS clause the script is bound to "$currentScript".
            scriptAliasVariable = VariableName.newDataProviderName("$currentScript");
        }
        mHandler.handleJS(scriptResourcePath, scriptAliasVariable);
    }

    private void parseUses(String originalLine)
    {
        mParamParser.reset(MTextCommand.USES, originalLine, originalLine, ".USES".length() + 1);

        String modelResourcePath = mParamParser.nextAposParam(true);
        // The split happens at the last colon, so "a:b:Model" gives the resource "a:b" and the
        // model path "Model". Without a colon, modelPath stays null.
        int idx = modelResourcePath.lastIndexOf(':');
        String modelPath = null;
        if (idx > -1)
        {
            // A leading colon would leave the resource name empty, and a trailing colon would
            // leave the provider name empty. Both are rejected, and each error names the missing
            // part.
            if (idx == 0)
            {
                throw invalidParameter(MTextCommand.USES, mParamParser.getOriginalLine(),
                        mParamParser.remaining(),  mParamParser.getLastTokenOffset(),
                        ParserTokenType.RESOURCE_NAME);
            }
            if (idx == modelResourcePath.length() - 1)
            {
                throw invalidParameter(MTextCommand.USES, mParamParser.getOriginalLine(), mParamParser.remaining(),
                        mParamParser.getLastTokenOffset(), ParserTokenType.DATA_PROVIDER_NAME);
            }
            modelPath = modelResourcePath.substring(idx + 1);
            modelResourcePath = modelResourcePath.substring(0, idx);
        }
        String as = mParamParser.nextParam(false);
        VariableName loopVariable;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.USES, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
            }
            loopVariable = parseProviderName(MTextCommand.USES);
        }
        else
        {
            // Without an AS clause the loop variable is "$current".
            loopVariable = VariableName.newDataProviderName("$current");
        }

        List<WithAlias> aliases = null;
        UsesInstance usesKind = UsesInstance.REQUIRED;

        try
        {
            while (mParamParser.hasMore())
            {
                String param = mParamParser.nextEqDelimitedParam(false, true).toLowerCase();

                if (param.length() > 0)
                {
                    if ("with".equals(param))
                    {
                        if (mParamParser.nextChar() != '(')
                        {
                            throw invalidParameter(MTextCommand.USES, originalLine, param, mParamParser.getPos(), "(");
                        }
                        mParamParser.skip();
                        aliases = new ArrayList<WithAlias>();
                        do
                        {
                            // parseWithAlias returns false when it has no complete "provider AS
                            // variable" pair. The loop then stops, and the closing ")" check below
                            // reports the error.
                            if (!parseWithAlias(originalLine, aliases))
                            {
                                break;
                            }
                            if (mParamParser.nextChar() == ')')
                            {
                                break;
                            }
                            if (mParamParser.nextChar() == ',')
                            {
                                mParamParser.skip();
                            }
                            else
                            {
                                throw invalidParameter(MTextCommand.USES, originalLine, param,
                                        mParamParser.getPos(), new String[] { ",", ")" });
                            }

                        }
                        while (true);
                        if (mParamParser.nextChar() == ')')
                        {
                            mParamParser.skip();
                        }
                        else
                        {
                            throw invalidParameter(MTextCommand.USES, originalLine, param, mParamParser.getPos(), ")");
                        }
                    }
                    else if ("instance".equals(param))
                    {
                        usesKind = parseUsesKind(originalLine);
                    }
                    else
                    {
                        // throw exception
                        mParamParser.nextAposParam(false);
                        throw invalidParameter(mParamParser.getCommand(), originalLine, param,
                                mParamParser.getLastTokenOffset(), new String[] { "instance", "with" });
                    }
                }
            }
        }
        finally
        {
            // This runs in finally, so the handler is called even when a parameter error is
            // thrown. It then gets whatever was parsed up to that point: aliases may be null or
            // only partly filled, and usesKind may still be REQUIRED.
            mHandler.handleUses(modelResourcePath, modelPath, loopVariable, usesKind, aliases);
        }
    }

    private boolean parseWithAlias(String line, List<WithAlias> aliases)
    {
        VariableName provider = parseProviderName(MTextCommand.WITH);
        String as = mParamParser.nextParam(true);
        VariableName loopVariable = null;
        if (as.length() > 0)
        {
            if (!"AS".equalsIgnoreCase(as))
            {
                throw invalidParameter(MTextCommand.WITH, line, as, mParamParser.getLastTokenOffset(), "AS");
            }
            loopVariable = parseProviderName(MTextCommand.WITH);
        }
        // Both the provider and the alias are needed before a pair is added. A missing AS leaves
        // loopVariable null, so the method returns false.
        if (provider != null && loopVariable != null)
        {
            aliases.add(new WithAlias(provider, loopVariable));
            return true;
        }
        return false;
    }

    private void parseWatermark(String originalLine)
    {
        mParamParser.reset(MTextCommand.WATERMARK, originalLine, originalLine,
                ".WATERMARK".length() + 1);

        int top = 0;
        int left = 0;
        WatermarkLayerType layer = null;

        String modelResourcePath = mParamParser.nextAposParam(true);
        // With "none" or "OFF" (any case) the path becomes empty and no further parameters are
        // read. top and left stay 0 and layer stays null.
        if ("none".equalsIgnoreCase(modelResourcePath) || "OFF".equalsIgnoreCase(modelResourcePath))
        {
            modelResourcePath = "";
        }
        else
        {
            // Errors are collected one parameter at a time so that parsing carries on. Every bad
            // parameter on the line is then passed to checkExceptions together.
            List<MTextFormatException> errors = new ArrayList<MTextFormatException>();

            while (mParamParser.hasMore())
            {
                try
                {
                    String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
                    boolean accepted = false;
                    switch (next.charAt(0))
                    {
                        case 'l':
                            if (CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next))
                            {
                                left = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                            }
                            else if (PARAM_LAYER_LOWERCASE.equalsIgnoreCase(next))
                            {
                                String layerString = mParamParser.nextAposParam(false);
                                layer = WatermarkLayerType.fromString(layerString);
                                accepted = true;
                            }
                            break;
                        case 't':
                            if (CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next))
                            {
                                top = mParamParser.parseUnitValue(originalLine, next);
                                accepted = true;
                            }
                            break;
                    }
                    if (!accepted)
                    {
                        int offset = mParamParser.getLastTokenOffset();
                        // The value after "=" is skipped before the error is recorded, so the next
                        // loop pass starts at the following parameter name.
                        mParamParser.skipRightEqPart();

                        throw invalidParameter(mParamParser.getCommand(), originalLine,
                                next, offset, new String[] { CommandParameterParser.PARAM_LEFT_LOWERCASE,
                                        CommandParameterParser.PARAM_TOP_LOWERCASE });
                    }
                }
                catch (MTextFormatException e)
                {
                    errors.add(e);
                }
            }

            if (errors.size() > 0)
            {
                checkExceptions(errors);
            }
        }

        mHandler.handleWatermark(modelResourcePath, top, left, layer);
    }

    private void parseModel(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.MODEL, originalLine);
        mParamParser.reset(MTextCommand.MODEL, originalLine, line, ".MODEL".length() + 1);

        MTextModelType modelType = MTextModelType.NORMAL;
        MTextModelSingletonType singletonType = null;
        String title = null;
        boolean staticModel = false;

        while (mParamParser.hasMore())
        {
            String param = mParamParser.nextEqDelimitedParam(true, false);

            if ("type".equalsIgnoreCase(param))
            {
                mParamParser.checkPassedEqualSign(param);

                String type = mParamParser.nextParam(true);
                switch (type.charAt(0))
                {
                case 'N':
                case 'n':
                    if ("NORMAL".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.NORMAL;
                    }
                    break;
                case 'P':
                case 'p':
                    if ("PLAIN".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.PLAIN;
                    }
                    break;
                case 'F':
                case 'f':
                    if ("FORM".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.FORM;
                    }
                    break;
                case 'W':
                case 'w':
                    if ("WATERMARK".equalsIgnoreCase(type))
                    {
                        modelType = MTextModelType.WATERMARK;
                    }
                    break;
                default:
                    throw invalidParameter(MTextCommand.MODEL, originalLine, type,
                            mParamParser.getLastTokenOffset(), new String[] { "FORM", "NORMAL", "PLAIN", "WATERMARK" });
                }
            }
            else if ("singleton".equalsIgnoreCase(param))
            {
                mParamParser.checkPassedEqualSign(param);
                String type = mParamParser.nextParam(true);
                try
                {
                    // The value is upper-cased before valueOf, so singleton names are
                    // case-insensitive. An unknown name is reported together with the allowed enum
                    // values.
                    singletonType = MTextModelSingletonType.valueOf(type.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    throw invalidParameter(mParamParser.getCommand(), line, param, mParamParser.getLastTokenOffset(),
                            getAllowedEnumValues(MTextModelSingletonType.class, true));
                }
            }
            else if ("title".equalsIgnoreCase(param))
            {
                title = mParamParser.nextAposParam(true);
            }
            else if ("static".equalsIgnoreCase(param))
            {
                // Both the AS keyword and the value after "static" are matched without regard to
                // case.
                staticModel = mParamParser.nextBooleanParam(false, true);
            }
            else
            {
                throw invalidParameter(MTextCommand.MODEL, originalLine, param, mParamParser.getLastTokenOffset(), "type");
            }
        }

        mHandler.handleModel(modelType, singletonType, title, staticModel);
    }

    private void parseDeprecated(MTextCommand command, String line) throws MTextFormatException
    {
        // The first five characters hold the command prefix and are dropped. A line of five
        // characters or fewer passes an empty string.
        mHandler.handleDeprecated(command, line.length() > 5 ? line.substring(5) : "");
    }

    private void parseDebug(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.DEBUG, originalLine);
        mParamParser.reset(MTextCommand.DEBUG, originalLine, line, ".DEBUG".length() + 1);
        String levelParam = mParamParser.nextParam(false);

        // level stays null when the first token is not warning, error or info (any case).
        IDebugger.MessageLevel level = null;
        if ("warning".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.WARNING;
        }
        else if ("error".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.ERROR;
        }
        else if ("info".equalsIgnoreCase(levelParam))
        {
            level = IDebugger.MessageLevel.INFO;
        }
        else
        {
            // no level given: the whole remainder is the message
            mParamParser.reset(MTextCommand.DEBUG, originalLine, line, ".DEBUG".length() + 1);
        }
        String message = mParamParser.remaining();

        mHandler.handleDebug(level, message);
    }

    private void parseXpl(String line) throws MTextFormatException
    {
        mHandler.handleXpl();
    }

    /**
     * Resolves a program given as "section;entry;program" or "section;program" against the
     * path configured in the context; otherwise the program is returned unchanged.
     */
    @SuppressFBWarnings("SECPTI")
    private String resolveProgramPath(String commandLine, String program)
    {
        // Only the first two semicolons split the value. For example, "sec;ent;run.exe" becomes
        // section "sec", entry "ent" and program "run.exe". "sec;run.exe" uses the entry
        // "product". Any further semicolons stay in the program name.
        int pos = program.indexOf(';');
        if (pos > -1)
        {
            String section = program.substring(0, pos);
            program = program.substring(pos + 1);
            pos = program.indexOf(';');
            String entry;
            if (pos > -1)
            {
                entry = program.substring(0, pos);
                program = program.substring(pos + 1);
            }
            else
            {
                entry = "product";
            }
            String path;
            try
            {
                path = SerieMContext.getInstance().getString(new String[] { section }, entry, "");
            }
            catch (ContextException e)
            {
                Debug.message("Unable to resolve program path in [" + section + "];" + entry +
                        " for " + commandLine, 3);
                return program;
            }
            // An empty configured path also returns the program name without its prefix.
            if (path.length() > 0)
            {
                File f = new File(path);
                f = new File(f, program);
                return f.getPath();
            }
        }
        return program;
    }

    private void parsePgm(MTextCommand command, String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.PGM, originalLine);

        // Offset 5 skips a four-character command and one separator. PGM and IMG both use this
        // offset.
        mParamParser.reset(command, originalLine, line, 5);

        // For the IMG variant, the first parameter is the image file and is consumed here, so it
        // is not taken as the program.
        boolean imgPgm = MTextCommand.IMG.equals(command);
        if (imgPgm)
        {
            mParamParser.nextParam(true); // image file
        }

        int pgmMode = 0; // 0 = pgm, 1 = host, 2 = remote, 3 = java
        boolean defaultArgs = false;
        String paramStr = "";
        boolean truncateVariables = false;

        // The flags JAVA, /H and /S choose the mode and exclude each other. /C and
        // /TRUNCATE_VARIABLES can be combined with any mode. The first token that is not a flag
        // ends the loop and becomes the program name, and the rest of the line is its argument
        // string.
        while (mParamParser.hasMore())
        {
            paramStr = mParamParser.nextAposParam(true);
            if ("JAVA".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr,  mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 3;
            }
            else if ("/H".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr, mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 1;
            }
            else if ("/S".equalsIgnoreCase(paramStr))
            {
                if (pgmMode != 0)
                {
                    throw invalidParameter(command, line, paramStr, mParamParser.getLastTokenOffset(),
                            ParserTokenType.INVALID_PGM_PARAM_COMBINATION);
                }
                pgmMode = 2;
            }
            else if ("/C".equalsIgnoreCase(paramStr))
            {
                defaultArgs = true;
            }
            else if ("/TRUNCATE_VARIABLES".equalsIgnoreCase(paramStr))
            {
                truncateVariables = true;
            }
            else
            {
                break;
            }
        }
        // This throws when there are no tokens at all or the last token read was empty.
        if (paramStr.length() == 0)
        {
            throw missingParameter(command, line, 1);
        }
        String remainingParams = mParamParser.remaining();

        switch (pgmMode)
        {
        case 0:
            // The built-in browser names and resolveProgramPath apply only in the default mode.
            // Host, remote and Java program names go to the handler unchanged.
            if ("editidxv.exe".equalsIgnoreCase(paramStr) || "ModelBrowser".equalsIgnoreCase(paramStr))
            {
                mHandler.handleModelBrowser();
                return;
            }
            else if ("dbBrowser".equalsIgnoreCase(paramStr) || "editdbbrowser".equalsIgnoreCase(paramStr))
            {
                if (imgPgm)
                {
                    mHandler.handleImgDbBrowser(truncateVariables);
                }
                else
                {
                    mHandler.handleDbBrowser(truncateVariables);
                }
                return;
            }
            else
            {
                if (imgPgm)
                {
                    String program = resolveProgramPath(originalLine, paramStr);
                    mHandler.handleImgPgm(program, remainingParams, defaultArgs, truncateVariables);
                }
                else
                {
                    String program = resolveProgramPath(originalLine, paramStr);
                    mHandler.handlePgm(program, remainingParams, defaultArgs, truncateVariables);
                }
            }
            break;
        case 1:
            if (imgPgm)
            {
                mHandler.handleImgPgmHost(paramStr, remainingParams);
            }
            else
            {
                mHandler.handlePgmHost(paramStr, remainingParams);
            }
            break;
        case 2:
            if (imgPgm)
            {
                mHandler.handleImgPgmRemote(paramStr, remainingParams, truncateVariables);
            }
            else
            {
                mHandler.handlePgmRemote(paramStr, remainingParams, truncateVariables);
            }
            break;
        case 3:
            if (imgPgm)
            {
                mHandler.handleImgPgmJava(paramStr, remainingParams);
            }
            else
            {
                mHandler.handlePgmJava(paramStr, remainingParams);
            }
            break;
        }
    }

    private void parseHdr(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.HDR, originalLine);

        mParamParser.reset(MTextCommand.HDR, originalLine, line, 5);

        // By default the whole remainder is the command. A leading "PF4" (case-sensitive) marks it
        // confirmed, and a leading "ENT" is dropped without confirming. In both cases the token is
        // left out of the command.
        String command = mParamParser.remaining();
        String param = mParamParser.nextParam(true);
        boolean confirmed = false;
        if ("PF4".equals(param))
        {
            command = mParamParser.remaining();
            confirmed = true;
        }
        else if ("ENT".equals(param))
        {
            command = mParamParser.remaining();
        }
        mHandler.handleHdr(confirmed, command);
    }

    private void parseNgt(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.NGT, line);

        // The handler runs before the parameters are checked, so a later parameter error comes
        // after handleNgt has already been called.
        mHandler.handleNgt();
        if (mParamParser.hasMore())
        {
            String next = mParamParser.nextParam(false);
            // In SYNTAX_CHECK mode, any first token other than "-V" is rejected at once. Otherwise
            // checkTooManyParameters decides.
            if (!"-V".equals(next) && RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed))
            {
                throw tooManyParameters(MTextCommand.NGT, line, 0);
            }
            checkTooManyParameters(line, 0);
        }
    }

    private void parseNdl(String line) throws MTextFormatException
    {
        mParamParser.reset(MTextCommand.NDL, line);
        mHandler.handleNdl();
        checkTooManyParameters(line, 0);
    }

    public void parseCommand(MTextCommand cmd, String line) throws MTextFormatException
    {
        // The support level of the command is stored before it is parsed by its identifier.
        mLastSupportLevel = cmd.getSupportLevel();
        parseCommand(cmd.getIdent(), line);
    }

    private void parseCon(String originalLine) throws MTextFormatException
    {
        String line = mHandler.resolveVariables(MTextCommand.CON, originalLine);

        mParamParser.reset(MTextCommand.CON, originalLine, line, 5);
        int section = mParamParser.nextIntParam(1, true);
        String paramStr = mParamParser.nextParam(true);
        switch (paramStr.charAt(0))
        {
        case 'I':
        {
            if ("INC".equals(paramStr))
            {
                mHandler.handleConInclude(section, true);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            else if ("IGN".equals(paramStr))
            {
                mHandler.handleConInclude(section, false);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            break;
        }
        case 'O':
        {
            if ("ON".equals(paramStr))
            {
                mHandler.handleConSection(section, true);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            else if ("OFF".equals(paramStr))
            {
                mHandler.handleConSection(section, false);
                checkTooManyParameters(originalLine, 1);
                return;
            }
            break;
        }
        }
        throw invalidParameter(MTextCommand.CON, originalLine, paramStr, mParamParser.getLastTokenOffset(), new String[]
        { "INC", "IGN", "ON", "OFF" });
    }

    private Condition.Value createLiteral(String value)
    {
        // A value counts as numeric when it is non-empty and holds only digits and dots. So "12",
        // "1.5" and "1.2.3" are wrapped as Numeric, while "", "-5" and "1e3" stay plain literals.
        boolean numeric = value.length() > 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.')
            {
                numeric = false;
                break;
            }
        }
        Condition.LiteralValue result = new Condition.LiteralValue(value);
        if (numeric)
        {
            return new Condition.Numeric(result, false);
        }
        else
        {
            return result;
        }
    }

    public static Object[][] FORMFIELD_PARAMS_COMMON_NAMES;

    private static void includeCommonFormfieldParams(HashMap<FormFieldProperty, FormFieldParameterType> target)
    {
        // Each entry must be a pair of FormFieldProperty and FormFieldParameterType, or the casts
        // fail. A later entry for the same property replaces an earlier one. The table has to be
        // assigned before this is called.
        for (Object[] entry : FORMFIELD_PARAMS_COMMON_NAMES)
        {
            target.put((FormFieldProperty) entry[0], (FormFieldParameterType) entry[1]);
        }
    }
}
