/*
 * A reporting snapshot of an exception. The constructor records the class, method and line of the
 * top stack frame, while the message, nested message and stack trace are worked out on demand by
 * ExceptionUtils and exposed as XML elements. The raw exception itself is kept out of XML.
 */
package components.base.error;

import components.base.exceptions.ExceptionUtils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ErrorInfo 
{
   public String classname;
   public String methodname;
   @XmlTransient
   public Exception exception;
   public int lineNumber;
   
   public ErrorInfo(Exception e)
   {
      exception = e;
      try {
         StackTraceElement el = exception.getStackTrace()[0];
         methodname = el.getMethodName();
         classname = el.getClassName();
         lineNumber = el.getLineNumber();
      } catch(Exception e1) 
      {
         methodname = "";
         classname = "";
         lineNumber = 0;
      }
   }
   
   @XmlElement(name="message")
   public String getMessage()
   {
      return ExceptionUtils.getMessage(exception);
   }
   
   @XmlElement(name="nestedMessage")
   public String getNestedMessage()
   {
      return ExceptionUtils.getNestedMessage(exception);
   }
   

   @XmlElement(name="stacktrace")
   public String getStackTrace()
   {
      return ExceptionUtils.getStackTrace(exception);
   }
}
