// Replacement for the mail library's fetch profile: what a fetch loads for each message.
package com.melletix.k9.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        /** Subject, sender, dates and the thread id. */
        ENVELOPE,
        /** The whole message, read into memory. */
        BODY
    }
}
