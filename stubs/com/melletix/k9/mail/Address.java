// Replacement for the mail library's address: wraps a Jakarta Mail internet address.
package com.melletix.k9.mail;

import jakarta.mail.internet.InternetAddress;

public class Address {
    private final InternetAddress address;

    public Address(InternetAddress address) {
        this.address = address;
    }

    public String getAddress() {
        return address.getAddress();
    }

    /** The display name, or the address when there is none. */
    public String toFriendly() {
        return address.getPersonal() != null ? address.getPersonal() : address.getAddress();
    }
}
