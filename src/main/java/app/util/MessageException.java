/*
 * An unchecked exception whose message joins the source, the message and an optional detail, for
 * example TapeLoader : No Data : tape.cmt.
 */
package app.util;

/**
 * An error with the place it came from, shown to the user as its message. Unchecked, so that it
 * may leave code that does not declare it.
 */
public class MessageException extends RuntimeException {
   
   public MessageException(String source, String message) {
      this(source, message, null);
   }
   
   public MessageException(String source, String message, String detail) {
      super(join(source, message, detail));
   }
   
   public MessageException(String source, Throwable cause) {
      // cause must not be null; when its message is null, that part is simply left out of the
      // joined text.
      super(join(source, cause.getMessage(), null), cause);
   }
   
   /**
    * Joins the parts that are not null with " : ".
    */
   private static String join(String source, String message, String detail) {
      StringBuffer out = new StringBuffer();
      String[] parts = {source, message, detail};
      for (int i = 0; i < parts.length; i++) {
         if (parts[i] != null) {
            // The separator goes only between parts that are present, so a null source leaves no
            // leading " : ".
            out.append(out.length() > 0 ? " : " : "").append(parts[i]);
         }
      }
      return out.toString();
   }
}
