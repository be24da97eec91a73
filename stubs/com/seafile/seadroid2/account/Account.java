/*
 * Stand-in for the Seafile Android client library's Account (com.seafile.seadroid2.account),
 * which no registry serves: the server address and the credentials one logs in with.
 */
package com.seafile.seadroid2.account;

public class Account {
    public final String server;
    public final String email;
    public final String passwd;

    public Account(String server, String email, String passwd) {
        this.server = server;
        this.email = email;
        this.passwd = passwd;
    }
}
