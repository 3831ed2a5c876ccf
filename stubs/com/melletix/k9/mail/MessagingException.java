// Replacement for the mail library's exception; also wraps the errors of Angus Mail.
package com.melletix.k9.mail;

public class MessagingException extends Exception {

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public interface Call<T> {
        T run() throws Exception;
    }

    /** Runs a Jakarta Mail call and turns its failure into this exception. */
    public static <T> T call(Call<T> call) throws MessagingException {
        try {
            return call.run();
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException(String.valueOf(e.getMessage()), e);
        }
    }
}
