/*
 * Instance-level error collector: each handled exception is wrapped in an ErrorInfo, appended to a
 * list and kept as the last error and message. Unless logging is off or it is a LoggedException,
 * it is also logged at SEVERE through the handler's log.
 */
package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.ILogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ErrorCollector
{

   public String lastMessage = "";
   public ErrorInfo lastError = null;
   public ILogHandler logger = null;
   
   public boolean hasError()
   {
      return errors.size() > 0;
   }
      
   private List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

   public ErrorCollector(ILogHandler logger)
   {
      this.logger = logger;
   }
   
   public void clear()
   {
      errors.clear();
   }
   
   public List<ErrorInfo> getErrors()
   {
      return errors;
   }

   public void handleException(Exception e, boolean log)
   {
      ErrorInfo ei = new ErrorInfo(e);
      errors.add(ei);

      lastMessage = ei.getMessage();
      // A null message is stored as an empty string, so callers can read lastMessage without a
      // null check.
      if (lastMessage == null)
         lastMessage = "";
      this.lastError = ei;

      if (log && !(e instanceof LoggedException))
      {
         logger.getLog().logp(Level.SEVERE, ei.classname, ei.methodname, ei.getMessage(), e);
      }
   }
   
   
   public void handleException(Exception e)
   {
       this.handleException(e, true);
   }

}
