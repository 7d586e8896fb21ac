/*
 * Expression executor that does not evaluate the expression but returns a placeholder for its
 * result class. It gives zero for int, double and the numeric wrappers, true for booleans, the
 * current date for Date, "None" for String, null for Object and the empty string otherwise.
 */
package de.dorrevia.mtext.tonic.data.expression;

import java.util.Date;

public class DesignModeExpressionExecutor implements ExpressionExecutor
{
   @SuppressWarnings("unchecked")
   @Override
   public <R> R execute(ExpressionContext context, Expression<R> expression)
         throws AbstractExpressionExecutorException
   {
      // The context is ignored; only the expression's result class decides the value.
      return (R) getDefaultValueFor(expression.getResultClass());
   }

   private static <T> Object getDefaultValueFor(Class<T> resultClass)
   {
      Object result = null;
      if (resultClass.isPrimitive())
      {
         if (resultClass == int.class)
         {
            result = Integer.valueOf(0);
         }
         else if (resultClass == double.class)
         {
            result = Double.valueOf(0);
         }
         else if (resultClass == boolean.class)
         {
            result = Boolean.TRUE;
         }
      }
      else if (resultClass == Date.class)
      {
         result = new Date();
      }
      else if (resultClass == Number.class)
      {
         result = Integer.valueOf(0);
      }
      else if (resultClass == String.class)
      {
         result = "None";
      }
      else if (resultClass == Integer.class)
      {
         result = Integer.valueOf(0);
      }
      else if (resultClass == Double.class)
      {
         result = Double.valueOf(0);
      }
      else if (resultClass == Boolean.class)
      {
         result = Boolean.TRUE;
      }
      else if (resultClass == Object.class)
      {
         // Returns directly so Object gets null rather than the empty-string fallback below.
         return null;
      }

      // Unmatched types end up here with an empty string, including primitives other than int,
      // double and boolean, such as long.
      return result == null ? "" : result;
   }
}
