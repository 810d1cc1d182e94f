/*
 * A LoggedException subtype for schema update failures. It inherits the already-logged handling
 * and the default result code of 200, and its constructors only pass their arguments to the
 * parent's.
 */
package components.base.exceptions;

public class SchemaUpdateException extends LoggedException
{

   public SchemaUpdateException()
   {
   }

   public SchemaUpdateException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
   {
      super(message, cause, enableSuppression, writableStackTrace);
   }

   public SchemaUpdateException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public SchemaUpdateException(String message)
   {
      super(message);
   }

   public SchemaUpdateException(Throwable cause)
   {
      super(cause);
   }

}
