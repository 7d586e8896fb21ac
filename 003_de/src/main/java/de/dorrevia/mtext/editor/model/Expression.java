/*
 * Models arithmetic field expressions as a tree of Expression nodes, each evaluated by
 * calculateMText against a configuration, variable values, a parent document part and a position.
 * Evaluation recurses: operations and functions evaluate their children with the same arguments,
 * turn each child's ResultContainer into an MTextNumber, combine the numbers and wrap the outcome
 * in a new ResultContainer. Leaves (Number, Variable) return text, which is parsed only when an
 * enclosing node asks for a number. The command line text lives in one static field shared by all
 * nodes, and the error helpers and Format embed it in their messages. The nested enums map
 * operator and function spellings to constants, and FunctionType and AssignSymbol also act as
 * tokens through AssignToken.
 */
package de.dorrevia.mtext.editor.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Root of the node hierarchy; each concrete subclass reports one of the int codes below through
 * getType.
 */
public abstract class Expression
{
    /**
     * Node kind codes returned by getType; every Function subclass, Format included, reports
     * FUNCTION rather than a code of its own.
     */
    public static final int VARIABLE = 1;
    public static final int NUMBER = 2;
    public static final int ADDITION = 3;
    public static final int MULTIPLICATION = 4;
    public static final int FUNCTION = 5;
    public static final int PARENTHESIS_EXPRESSION = 6;

    /**
     * Static, so the value is shared by every Expression; calling setOriginalCommandLine on any
     * node replaces it for all, and the error messages quote whatever was set last.
     */
    protected static String mOriginalCommandLine;

    /**
     * Per-node text, unlike the shared command line above.
     */
    protected String mOriginalExpression;

    /**
     * Binary operator spellings; per the switches below, PLUS and MINUS are evaluated by Addition,
     * while MULTIPLICATOR, DIVIDER and MODULATOR are evaluated by Multiplication.
     */
    public static enum OperatorType
    {
        PLUS("+"),
        MINUS("-"),
        MULTIPLICATOR("*"),
        DIVIDER("/"),
        MODULATOR("%");

        private String mOperator;

        OperatorType( String operator )
        {
            mOperator = operator;
        }

        public String toString()
        {
            return mOperator;
        }

        public static boolean isOperator( String op )
        {
            return getOperatorType( op ) != null;
        }

        /**
         * Linear scan with an exact, case-sensitive match; an unknown symbol such as "^" yields
         * null, which is what makes isOperator return false.
         */
        public static OperatorType getOperatorType( String op )
        {
            for( OperatorType oper : OperatorType.values() )
            {
                if( oper.mOperator.equals( op ) )
                {
                    return oper;
                }
            }

            return null;
        }
    }

    /**
     * Function names; as an AssignToken every constant reports FUNCTION_TOKEN.
     */
    public static enum FunctionType implements AssignToken
    {
        SINUS( "sin" ),
        COSINUS( "cos" ),
        EXP( "exp" ),
        SQUARE( "sqr" ),
        LOGARITMUS( "log" ),
        ROUND( "round" ),
        POWER( "pow" ),
        FORMAT( "format" );

        private String mFunction;

        FunctionType( String function )
        {
            mFunction = function;
        }

        public String toString()
        {
            return mFunction;
        }

        public static boolean isFunction( String fn )
        {
            return getFunctionType( fn ) != null;
        }

        /**
         * Matching ignores case, so "SIN" and "Sin" both resolve to SINUS; an unknown name yields
         * null.
         */
        public static FunctionType getFunctionType( String fn )
        {
            for( FunctionType func : FunctionType.values() )
            {
                if( func.mFunction.equalsIgnoreCase( fn ) )
                {
                    return func;
                }
            }

            return null;
        }

        public int getType()
        {
            return FUNCTION_TOKEN;
        }
    }

    /**
     * Package-private symbol token kinds; every constant reports SYMBOL_TOKEN, distinguishing them
     * from FunctionType tokens.
     */
    enum AssignSymbol implements AssignToken
    {
        LBRACKET, RBRACKET, VARIABLE, DATA_PROVIDER, NUMBER, APOSTROPHE, SEMICOLON, MINUS, PLUS;

        public int getType()
        {
            return SYMBOL_TOKEN;
        }
    }

    /**
     * Although called on an instance, this writes the static field and so affects the messages of
     * every node.
     */
    public void setOriginalCommandLine( String line )
    {
        mOriginalCommandLine = line;
    }

    public String getOriginalCommandLine()
    {
        return mOriginalCommandLine;
    }

    public void setOriginalExpression( String exp )
    {
        mOriginalExpression = exp;
    }

    public String getOriginalExpression()
    {
        return mOriginalExpression;
    }

    public abstract int getType();

    /**
     * Evaluates this subtree for the given position; composite nodes pass all four arguments
     * unchanged to their children.
     */
    public abstract ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
            AbstractDocumentPart parent, int position ) throws MTextFormatException;

    /**
     * Builds an evaluation error carrying an English message plus a localized one that also
     * includes the shared command line.
     */
    protected static MTextFormatException invalidParameter( String value )
    {
        String msg = "Invalid parameter value: " + value;
        String localMsg = Localizator.formatMessage( "INVALID_PARAMETER", value, mOriginalCommandLine );
        return new MTextFormatException( MTextFormattingErrorType.FIELD_EVALUATION_FAILED, msg, localMsg );
    }

    protected static MTextFormatException invalidNumber( String value )
    {
        String msg = "Invalid number: " + value;
        String localMsg = Localizator.formatMessage( "INVALID_NUMBER_PARAMETER", value, mOriginalCommandLine );
        return new MTextFormatException( MTextFormattingErrorType.FIELD_EVALUATION_FAILED, msg, localMsg );
    }

    /**
     * Shared state for binary nodes; toString joins operands and operator with no spaces or
     * brackets, so grouping shows only through ParExpression nodes, e.g. 1+2 renders as "1+2".
     */
    public abstract static class Operation extends Expression
    {
        private Expression mLeft;
        private Expression mRight;
        private OperatorType mOperator;

        public Operation( Expression left, OperatorType operator, Expression right )
        {
            mLeft = left;
            mRight = right;
            mOperator = operator;
        }

        public Expression getLeft()
        {
            return mLeft;
        }

        public Expression getRight()
        {
            return mRight;
        }

        public OperatorType getOperator()
        {
            return mOperator;
        }

        public String toString()
        {
            return mLeft.toString() + mOperator.toString() + mRight.toString();
        }
    }

    /**
     * Only affects rendering: evaluation delegates straight to the wrapped expression, and
     * toString restores the brackets.
     */
    public static class ParExpression extends Expression
    {
        private Expression mExpression;

        public ParExpression( Expression exp )
        {
            mExpression = exp;
        }

        public String toString()
        {
            return "(" + mExpression.toString() + ")";
        }

        public int getType()
        {
            return PARENTHESIS_EXPRESSION;
        }

        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            return mExpression.calculateMText( config, variables, parent, position );
        }
    }

    public static class Addition extends Operation
    {
        public Addition( Expression left, OperatorType operator, Expression right )
        {
            super( left, operator, right );
        }

        public int getType()
        {
            return ADDITION;
        }

        /**
         * Left is evaluated before right, and both are forced to numbers, so a variable whose text
         * does not parse fails here with invalidNumber. Only PLUS and MINUS are handled in this
         * switch.
         */
        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            MTextNumber left = getLeft().calculateMText( config, variables, parent, position ).getNumber( position,
                    config );
            MTextNumber right = getRight().calculateMText( config, variables, parent, position ).getNumber( position,
                    config );

            MTextNumber result = null;
            switch( getOperator() )
            {
                case PLUS:
                    result = left.add( right );
                    break;

                case MINUS:
                    result = left.sub( right );
                    break;
            }

            return new ResultContainer( result );
        }
    }

    public static class Multiplication extends Operation
    {
        public Multiplication( Expression left, OperatorType operator, Expression right )
        {
            super( left, operator, right );
        }

        public int getType()
        {
            return MULTIPLICATION;
        }

        /**
         * Same left-then-right evaluation and number conversion as Addition, for the
         * multiplicative operators.
         */
        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            MTextNumber left = getLeft().calculateMText( config, variables, parent, position ).getNumber( position,
                    config );
            MTextNumber right = getRight().calculateMText( config, variables, parent, position ).getNumber( position,
                    config );

            MTextNumber result = null;
            switch( getOperator() )
            {
                case MULTIPLICATOR:
                    result = left.mul( right );
                    break;

                case DIVIDER:
                    // An IllegalArgumentException from div is reported as an invalid parameter
                    // showing the divisor's text, formatted with the configuration at this
                    // position.
                    try
                    {
                        result = left.div( right );
                    }
                    catch( IllegalArgumentException e)
                    {
                        throw invalidParameter( right.toMTextString( position, config, true ) );
                    }
                    break;

                case MODULATOR:
                    result = left.modulo( right );
                    break;
            }

            return new ResultContainer( result );
        }
    }

    /**
     * Leaf that resolves a named variable for the position and parent part.
     */
    public static class Variable extends Expression
    {
        private VariableName mVariable;

        public Variable( VariableName var )
        {
            mVariable = var;
        }

        public int getType()
        {
            return VARIABLE;
        }

        public String toString()
        {
            return "var(" + mVariable.getName() + ")";
        }

        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            // The value is kept as text; it is converted to a number only if a parent node calls
            // getNumber, so a non-numeric variable is acceptable where only a string is used.
            String value = variables.valueOf( mVariable, position, parent );
            return new ResultContainer( value );
        }
    }

    /**
     * Holds the result of one evaluation as a number or as text; the constructors are private, so
     * only code in Expression creates containers. Each getter converts from the other form on
     * first use and caches it, after which both isNumberSet and isStringSet report true.
     */
    public static class ResultContainer
    {
        private MTextNumber mNumber;
        private String mString;

        private ResultContainer( MTextNumber number )
        {
            mNumber = number;
        }

        private ResultContainer( String string )
        {
            mString = string;
        }

        /**
         * Parses the stored text with the configuration at this position, turning a
         * NumberFormatException into invalidNumber with the offending text; the parsed number is
         * cached so later calls skip parsing.
         */
        public MTextNumber getNumber( int position, MTextConfiguration config ) throws MTextFormatException
        {
            if( mNumber == null )
            {
                try
                {
                    mNumber = MTextNumber.fromString( mString, position, config );
                }
                catch( NumberFormatException e )
                {
                    throw invalidNumber( mString );
                }
            }
            return mNumber;
        }

        /**
         * Formats the stored number with the configuration at this position and caches the text.
         */
        public String getString( int position, MTextConfiguration config )
        {
            if( mString == null )
            {
                mString = mNumber.toMTextString( position, config, true );
            }
            return mString;
        }

        public boolean isStringSet()
        {
            if( mString != null )
            {
                return true;
            }
            return false;
        }

        public boolean isNumberSet()
        {
            if( mNumber != null )
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Literal leaf holding the number as written.
     */
    public static class Number extends Expression
    {
        private final String mValue;

        public Number( String value )
        {
            mValue = value;
        }

        public String toString()
        {
            return mValue;
        }

        /**
         * Parses with Double.parseDouble, so unlike calculateMText it ignores the configured
         * separators.
         */
        public double calculate()
        {
            return Double.parseDouble( mValue );
        }

        public int getType()
        {
            return NUMBER;
        }

        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            // Returned as text so that parsing happens in getNumber with the configuration's
            // separators for this position.
            return new ResultContainer( mValue );
        }
    }

    /**
     * Common base for function nodes; it keeps the function kind that the subclasses switch on.
     */
    public static abstract class Function extends Expression
    {
        private Expression.FunctionType mFunctionType;

        public Function( FunctionType func )
        {
            mFunctionType = func;
        }

        public int getType()
        {
            return Expression.FUNCTION;
        }

        public FunctionType getFunctionType()
        {
            return mFunctionType;
        }
    }

    public static class TwoArgsFunction extends Function
    {
        private Expression mFirstArg;
        private Expression mSecondArg;

        public TwoArgsFunction( FunctionType func, Expression firstArgument, Expression secondArgument )
        {
            super( func );
            mFirstArg = firstArgument;
            mSecondArg = secondArgument;
        }

        /**
         * Both arguments are evaluated and converted to numbers before the function kind is
         * examined, so a bad argument fails even for a kind this switch does not handle.
         */
        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            MTextNumber arg1 = mFirstArg.calculateMText( config, variables, parent, position )
                    .getNumber( position, config );
            MTextNumber arg2 = mSecondArg.calculateMText( config, variables, parent, position ).getNumber( position,
                    config );

            MTextNumber result = null;
            switch( getFunctionType() )
            {
                case ROUND:
                    // The cast truncates toward zero and negatives are clamped: a second argument
                    // of 2.9 gives 2 decimals, and one of -1 gives 0.
                    int decimals = (int)arg2.doubleValue();
                    if( decimals < 0 )
                    {
                        decimals = 0;
                    }
                    result = arg1.round( arg1.value(), decimals );
                    break;

                // Raises the first argument to the power of the second.
                case POWER:
                    result = arg1.pow( arg2 );
                    break;
            }

            return new ResultContainer( result );
        }
    }

    public static class SimpleFunction extends Function
    {
        private Expression mExpression;

        public SimpleFunction( FunctionType func, Expression exp )
        {
            super( func );
            mExpression = exp;
        }

        /**
         * Evaluates the single argument to a number, then applies the function chosen by
         * getFunctionType.
         */
        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            MTextNumber arg = mExpression.calculateMText( config, variables, parent, position ).getNumber( position,
                    config );

            MTextNumber result = null;
            switch( getFunctionType() )
            {
                case SINUS:
                    result = arg.sin();
                    break;

                case COSINUS:
                    result = arg.cos();
                    break;

                case EXP:
                    result = arg.exp();
                    break;

                // For sqr and log, an IllegalArgumentException is reported as an invalid parameter
                // showing the argument as formatted for this position.
                case SQUARE:
                    try
                    {
                        result = arg.sqr();
                    }
                    catch( IllegalArgumentException e)
                    {
                        String value = arg.toMTextString( position, config, true );
                        throw invalidParameter( value );
                    }
                    break;

                case LOGARITMUS:
                    try
                    {
                        result = arg.log();
                    }
                    catch( IllegalArgumentException e)
                    {
                        String value = arg.toMTextString( position, config, true );
                        throw invalidParameter( value );
                    }
                    break;
            }

            return new ResultContainer( result );
        }

        /**
         * Avoids doubled brackets: when the argument is a ParExpression it already prints its own,
         * so the result is "sin(x)" and not "sin((x))".
         */
        public String toString()
        {
            FunctionType func = getFunctionType();
            if( mExpression instanceof ParExpression )
            {
                return func.toString() + mExpression.toString();
            }
            else
            {
                return func.toString() + "(" + mExpression.toString() + ")";
            }
        }
    }

    /**
     * Function that renders a MessageFormat pattern with numeric arguments.
     */
    public static class Format extends Function
    {
        private String mFormat;
        private List<Expression> mExpressions;

        public Format( String format, List<Expression> exp )
        {
            super( FunctionType.FORMAT );
            mFormat = format;
            mExpressions = exp;
        }

        public ResultContainer calculateMText( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            return new ResultContainer( getMessageFormatResult( config, variables, parent, position ) );
        }

        /**
         * The symbols start from the default locale, then take their decimal and grouping
         * separators from the configuration at this position. Each argument expression is
         * evaluated and converted to a number, and argument i fills placeholder {i}, so {0} is the
         * first expression.
         */
        private String getMessageFormatResult( MTextConfiguration config, VariableValues variables,
                AbstractDocumentPart parent, int position ) throws MTextFormatException
        {
            DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols( Locale.getDefault() );
            char decimalSeparator = config.getDecimalSeparator( position );
            char thousandSeparator = config.getThousandSeparator( position );
            decimalSymbols.setDecimalSeparator( decimalSeparator );
            decimalSymbols.setGroupingSeparator( thousandSeparator );
            Object[] results = new Object[mExpressions.size()];

            for( int i = 0; i < results.length; i++ )
            {
                ResultContainer con = mExpressions.get( i ).calculateMText( config, variables, parent, position );
                // Each argument must parse as a number; a variable with non-numeric text fails
                // here with invalidNumber before any formatting.
                MTextNumber number = con.getNumber( position, config );
                results[i] = number.value();
            }

            try
            {
                MessageFormat mf = new MessageFormat( mFormat );
                java.text.Format[] formats = mf.getFormats();
                // Only DecimalFormat subformats, such as {0,number,#.##}, receive the configured
                // separators; other subformats keep their defaults.
                for( int i = 0; i < formats.length; i++ )
                {
                    if( formats[i] instanceof DecimalFormat )
                    {
                        DecimalFormat deFormat = (DecimalFormat)formats[i];
                        deFormat.setDecimalFormatSymbols( decimalSymbols );
                    }
                }

                String resultFormat = mf.format( results );
                return resultFormat;
            }
            catch( IllegalArgumentException e)
            {
                // In MessageFormat syntax the doubled single quotes print as literal quotes around
                // the pattern.
                String msg = MessageFormat.format( "Invalid format pattern ''{0}'' in command \"{1}\"", mFormat,
                        mOriginalCommandLine );
                String localMsg = Localizator.formatMessage( "INVALID_FORMAT_PATTERN", mFormat, mOriginalCommandLine );
                throw new MTextFormatException( MTextFormattingErrorType.INVALID_FORMAT_PATTERN, msg, localMsg );
            }
        }

        /**
         * Renders as the function name, the quoted pattern, a comma and the comma-separated
         * arguments; with an empty argument list the comma after the pattern still appears, e.g.
         * "format('p',)".
         */
        public String toString()
        {
            StringBuilder sb = new StringBuilder( getFunctionType().toString() );
            sb.append( "(" );
            sb.append( "'" );
            sb.append( mFormat );
            sb.append( "'" );
            sb.append( "," );

            for( int i = 0; i < mExpressions.size(); i++ )
            {
                sb.append( mExpressions.get( i ).toString() );
                if( i + 1 < mExpressions.size() )
                {
                    sb.append( "," );
                }
            }
            sb.append( ")" );

            return sb.toString();
        }
    }

    /**
     * Common type for assignment tokens; getType returns SYMBOL_TOKEN for AssignSymbol constants
     * and FUNCTION_TOKEN for FunctionType constants.
     */
    public interface AssignToken
    {
        public static final int SYMBOL_TOKEN = 1;
        public static final int FUNCTION_TOKEN = 2;

        public int getType();
    }
}
