package com.melletix.k9;

import java.io.Serializable;

public class AccountStats implements Serializable {
    /**
     * Fixed serialVersionUID so serialized stats stay readable while the fields keep the same
     * meaning.
     */
    private static final long serialVersionUID = -5706839923710842234L;

    /**
     * Number of messages, -1 if unknown.
     */
    public long size          = -1;

    /**
     * Number of messages marked as unread.
     */
    public int  unreadMessageCount = 0;

    /**
     * Number of messages marked as flagged
     */
    public int  flaggedMessageCount = 0;
}
