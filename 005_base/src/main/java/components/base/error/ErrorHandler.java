/*
 * Static, process-wide error handling. Every handled exception updates lastMessage, and it is
 * added to the shared list only while collectErrors is true. It is logged at SEVERE either to the
 * Logger passed in or to the one from the static logger field. The same exception handled twice in
 * a row is logged only once. Integrity-constraint violations are logged without a stack trace, and
 * LoggedException instances are not logged here at all, because they count as already reported.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorHandler
{

   public static boolean collectErrors = false;
   public static String lastMessage = "";
   public static ILogHandler logger;
   
   /**
    * The last exception that reached the logging branch. It is compared with equals to skip a
    * second log entry when the same instance is passed to handleException twice in a row.
    */
   protected static Exception lastException; 
   
   public static boolean hasError()
   {
      return errors.size() > 0;
   }
      
   protected static List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

   public static void clear()
   {
      errors.clear();
   }
   
   public static List<ErrorInfo> getErrors()
   {
      return errors;
   }

   public static void handleException(Logger log, Exception e, String errorText, boolean doLog)
   {
      ErrorInfo ei = new ErrorInfo(e);
      if (collectErrors)
         errors.add(ei);
      
      ErrorHandler.lastMessage = ei.getMessage();
      
      if (doLog)
      {
         // The early return comes after lastMessage was set and the error was collected, so only
         // the log entry is skipped.
         if (lastException != null && lastException.equals(e))
            return;
         
         lastException = e;
         
         String message = ei.getMessage();
         if (message == null)
            message = ei.getNestedMessage();
         
         // Constraint violations get a one-line entry with no throwable attached, so no stack
         // trace is written. The errorText prefix gives context, as in "Save failed: -->
         // <message>".
         if (e instanceof SQLIntegrityConstraintViolationException)
            log.logp(Level.SEVERE, ei.classname, ei.methodname, errorText + ": --> " + message);
         else if (!(e instanceof LoggedException))
            log.logp(Level.SEVERE, ei.classname, ei.methodname, errorText + ": --> " + message, e);
      }
   }
   
   public static void handleException(Logger log, Exception e, boolean doLog)
   {
      ErrorInfo ei = new ErrorInfo(e);
      if (collectErrors)
         errors.add(ei);
      
      ErrorHandler.lastMessage = ei.getMessage();
      
      if (doLog)
      {
         if (lastException != null && lastException.equals(e))
            return;
         
         lastException = e;
         
         String message = ei.getMessage();
         if (message == null)
            message = ei.getNestedMessage();
         
         if (e instanceof SQLIntegrityConstraintViolationException)
            log.logp(Level.SEVERE, ei.classname, ei.methodname, message);
         else if (!(e instanceof LoggedException))
            log.logp(Level.SEVERE, ei.classname, ei.methodname, message, e);
      }
   }
   
   public static String getMessage(Exception e)
   {
      ErrorInfo ei = new ErrorInfo(e);
      String message = ei.getMessage();
      if (message == null)
         ei.getNestedMessage();
      
      return ei.classname + ":" + ei.methodname + " -> " + message + "\nStack Trace:\n" + ei.getStackTrace();
   }
   
   /**
    * Does nothing at all when no static logger is set, so the error is neither collected nor
    * stored in lastMessage.
    */
   public static void handleException(Exception e)
   {
      if (logger != null)
         handleException(logger.getLog(), e, true);
   }
   
   public static void handleException(String errorText, Exception e)
   {
      if (logger != null)
         handleException(logger.getLog(), e, errorText, true);
   }
   
   public static void handleException(Logger log, Exception e)
   {
      handleException(log, e, true);
   }
   
   public static void handleException(Exception e, boolean doLog)
   {
      handleException(logger.getLog(), e, doLog);
   }
   
   /**
    * Logs every time: there is no duplicate check, no LoggedException filter and no collection.
    */
   public static void logException(Logger log, Exception e)
   {
      ErrorInfo ei = new ErrorInfo(e);
      log.logp(Level.SEVERE, ei.classname, ei.methodname, ei.getMessage(), e);
   }
   
   public static void logException(Logger log, String errorText, Exception e)
   {
      ErrorInfo ei = new ErrorInfo(e);
      log.logp(Level.SEVERE, ei.classname, ei.methodname, errorText + ": --> " + ei.getMessage(), e);
   }

}
