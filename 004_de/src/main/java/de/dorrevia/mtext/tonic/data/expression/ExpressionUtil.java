package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.CurrentUserAccessListenerProvider;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

/**
 * Contains utility methods for expressions
 */
public class ExpressionUtil
{
  /**
   * Uses ScriptType.DEFAULT.
   */
  public static <T> T execute(Expression<T> expression, ExpressionContext expressionContext,T defaultValue)
  {
    return execute(ScriptType.DEFAULT,expression,expressionContext,defaultValue);
  }

  /**
   * Executes the given expression in the given expression context
   * @param expression expression to evaluate
   * @param expressionContext current expression Context
   * @param defaultValue return value, if an exception occurs 
   * @return the expression value
   */
  public static <T> T execute(ScriptType scriptType, Expression<T> expression, ExpressionContext expressionContext,T defaultValue)
  {
    // Only executor and user-load-pending exceptions go to their global handlers, after which
    // defaultValue is returned. Other runtime exceptions propagate.
    try
    {
      return execute(scriptType,expression,expressionContext);
    }
    catch (AbstractExpressionExecutorException e)
    {
      DataException.globalHandler(e);
    }
    catch (UserLoadPendingException e)
    {
      UserLoadPendingException.globalHandler(e);
    }
    return defaultValue;
  }
  
  public static <T> T execute(Expression<T> expression, ExpressionContext expressionContext) throws AbstractExpressionExecutorException, UserLoadPendingException
  {
    return execute(ScriptType.DEFAULT,expression,expressionContext);
  }
  
  /**
   * Executes the given expression in the given expression context
   * @param expression expression to evaluate
   * @param expressionContext current expression Context
   * @return the expression value
   * @throws AbstractExpressionExecutorException if exception occurs during expression execution
   */
  public static <T> T execute(ScriptType scriptType, Expression<T> expression, ExpressionContext expressionContext) throws AbstractExpressionExecutorException, UserLoadPendingException
  {
    T result;
    // STRING scripts are never executed: the text is returned with its quotes trimmed. The result
    // class must be String or Object.
    if (scriptType == ScriptType.STRING)
    {
      checkExpressionResultType(expression, String.class);
      @SuppressWarnings("unchecked")
      T value = (T) Utils.trimScriptQuotes(expression.getScript());
      result = value;
    }
    else
    {
      ExpressionExecutorFactory factory = ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
      // With a frozen factory there is no $CurrentUser binding, and DATANODEREF goes through the
      // normal executor.
      boolean frozen = factory instanceof FrozenExpressionExecutorFactory;
      
      if (!frozen)
      {
        // Prepare current user access as $CurrentUser in script
        UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);
        // Outside frozen mode a UserInformation context is required.
        if (userInformation == null)
          throw new ExpressionExecutorException("No UserInformation context provided.",expression);
        DataWithDefinition currentUserDataWithDefinition = userInformation.getCurrentUserDataWithDefinition();
        // $CurrentUser is bound only when user data exists. The access listener stays null when no
        // provider is registered.
        if (currentUserDataWithDefinition != null)
        {
          CurrentUserScriptableDecorator.CurrentUserAccessListener currentUserAccessListener = null;
          CurrentUserAccessListenerProvider listenerProvider = ServiceRegistry.getInstance().getService(CurrentUserAccessListenerProvider.class);
          if (listenerProvider != null)
            currentUserAccessListener = listenerProvider.getCurrentUserAcessListener();
          expressionContext.addScriptable("$CurrentUser", 
              new CurrentUserScriptableDecorator(currentUserDataWithDefinition.getData().getScriptable(), currentUserAccessListener));
        }
      }
      // Data node reference ?
      if (scriptType == ScriptType.DATANODEREF && !frozen)
      {
        // Ensure that there is the correct expression result type
        checkExpressionResultType(expression, DataNode.class);
        try
        {
          @SuppressWarnings("unchecked")
          T resultWoCast =  (T) new DataNodeRefExecutor().executeDataNodeExpression(expressionContext, expression.getScript()).getScriptable();
          result = resultWoCast; 
        }
        catch (DataNodeRefExecutor.DataNodeRefExecutorException e)
        {
          throw new ExpressionExecutorException(e,expression,expressionContext.getScriptID());
        }
      }
      else
      {
        // Normal expression
        ExpressionExecutor executor = factory.newExpressionExecutor();
        result = executor.execute(expressionContext, expression);
      }
    }
    return result;
  }

  private static void checkExpressionResultType(Expression<?> expression, Class<?> resultClass)
      throws ExpressionExecutorException
  {
    // Object acts as a wildcard result class.
    if (expression.getResultClass() != resultClass && expression.getResultClass() != Object.class)
      throw new ExpressionExecutorException("Unexpected expression result type, expected " + resultClass + " but was "+ expression.getResultClass(),expression);
  }
  
  /**
   * Executes the given string expression in the given expression context.
   * Automatically converts the result to a string, so it is possible to use
   * complex expressions providing different result types.
   * @param expression string expression to execute
   * @param expressionContext current expression context
   * @return the expression result as string, empty if there is no result
   */
  public static String executeStringExpresion(String expression, ExpressionContext expressionContext)
  {
    return executeStringExpresion(ScriptType.DEFAULT,expression,expressionContext);
  }

  public static String executeStringExpresion(Script expression, ExpressionContext expressionContext)
  {
    return executeStringExpresion(expression.getType(),expression.getScript(),expressionContext);
  }
  
  /**
   * Executes the given string expression in the given expression context.
   * Automatically converts the result to a string, so it is possible to use
   * complex expressions providing different result types.
   * @param expression string expression to execute
   * @param expressionContext current expression context
   * @return the expression result as string, empty if there is no result
   */
  public static String executeStringExpresion(ScriptType scriptType, String expression, ExpressionContext expressionContext)
  {
    // Failures give the null default, which becomes an empty string below.
    Object value = execute(scriptType, new Expression<Object>(expression,Object.class), expressionContext,null);
    if (value instanceof DataNode)
      value = ((DataNode)value).valueOf();
    // Remove trailing .0 from number values
    if (value instanceof Double)
    {
      double v = (double)((Double)value);
      // Example: 3.0 becomes "3" and 2.5 stays "2.5". NaN and infinities are kept, because %
      // yields NaN for them.
      if (v%1.0 == 0 && v >= Long.MIN_VALUE && v < Long.MAX_VALUE)
        value = (long)v;
    }
    String result = value == null ? "" : value.toString();
    return result;
  }
}
