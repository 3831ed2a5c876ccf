// Replacement for the mail library's settings class: only the debug switches the app sets.
package com.melletix.k9;

public class K9 {
    /** Turns on Angus Mail's protocol trace for the IMAP sessions opened after it is set. */
    public static boolean DEBUG = false;
    public static boolean DEBUG_SENSITIVE = false;
}
