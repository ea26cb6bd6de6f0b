/*
 * Holds the username and password used for the REGISTER digest and SIGNUP. The fields are
 * package-private and not final so that SIPProvider can replace them with the account the switch
 * sends.
 */
package com.elvalio.itelmobiledialer.signalling;

/**
 * The account the dialer registers with; auto signup fills it when no password is saved.
 */
public final class Account
{
    String username;
    String password;

    public Account(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public final String getUsername()
    {
        return this.username;
    }

    public final String getPassword()
    {
        return this.password;
    }
}
