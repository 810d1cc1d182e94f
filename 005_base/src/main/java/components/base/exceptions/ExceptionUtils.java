/*
 * Turns exceptions into short display strings. A LoggedException counts as a wrapper: its message
 * comes from its cause, and its nested message comes from the cause's cause. Fully qualified
 * prefixes for LoggedException, plain Exception and a soap fault package are removed from the
 * results, and stack traces are cut to five frames.
 */
package components.base.exceptions;

public class ExceptionUtils
{

   public static String getFullMessage(Exception exception)
   {
      return getMessage(exception) + "\n" + getNestedMessage(exception);
   }
   
   public static String getMessage(Exception exception)
   {
      String result = "";
      Throwable ex = exception;
      
      // For a LoggedException wrapping an IOException, the text becomes that IOException's
      // toString, such as "java.io.IOException: disk full". Without a cause, the wrapper itself is
      // used.
      if (exception instanceof LoggedException)
      {
         ex = exception.getCause();
         if (ex == null)
            ex = exception;
      }
      
      result = ex.toString();
      result = result.replaceAll("components.base.exceptions.LoggedException: ", "");
      result = result.replaceAll("java.lang.Exception: ", "");
      result = result.replaceAll("components.server.backend.soap.fault.", "");
      return result;
   }
   
   public static String getNestedMessage(Exception exception)
   {
      String result = "";
      Throwable nested = exception.getCause();
      if (nested != null)
      {
         if (exception instanceof LoggedException)
            nested = nested.getCause();
         
         if (nested != null)
         {
            // A cause equal to the exception itself gives an empty string instead of repeating the
            // message.
            if (nested.equals(exception))
               return "";
          
            result = nested.toString();
         }
      }
      result = result.replaceAll("components.base.exceptions.LoggedException: ", "");
      result = result.replaceAll("java.lang.Exception: ", "");
      result = result.replaceAll("components.server.backend.soap.fault.", "");
      return result;
   }
   
   public static String getStackTrace(Exception exception)
   {
      return stackTraceToString(exception);
   }
   
   //  PRIVATE METHODS ---------------------------------------------------------
   // Returns at most the first five stack frames
   private static String stackTraceToString(Throwable e) {
	   StringBuilder sb = new StringBuilder();
       int count = 0;
	   for (StackTraceElement element : e.getStackTrace()) {
	       sb.append(element.toString());
           // The count is checked before the newline is added, so five frames give four line
           // breaks and no trailing one.
           if (++count >= 5)
               break;
           sb.append("\n");
	   }
	   return sb.toString();
	}
}
