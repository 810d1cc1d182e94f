/*
 * A checked exception for errors already logged. The error handlers skip logging it again, and the
 * message helpers read through it to its cause. It also carries a numeric result code.
 */
package components.base.exceptions;

public class LoggedException extends Exception
{
   //The result code to report for this error
   public int resultCode = 200;

   public LoggedException()
   {
   }

   public LoggedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
   {
      super(message, cause, enableSuppression, writableStackTrace);
   }

   public LoggedException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public LoggedException(String message)
   {
      super(message);
   }
   
   /**
    * This is the only constructor that sets resultCode; all the others keep the default of 200.
    */
   public LoggedException(String message, int resultCode)
   {
      super(message);
      this.resultCode = resultCode;
   }
   
   public LoggedException(Throwable cause)
   {
      super(cause);
   }

}
