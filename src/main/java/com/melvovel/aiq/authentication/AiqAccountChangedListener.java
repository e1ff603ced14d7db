/*
 * Base class whose callbacks do nothing; a subclass overrides only the change or removal events it
 * needs.
 */
package com.melvovel.aiq.authentication;

/**
 * Listener of changes relating to (a) new account(s).
 */
public class AiqAccountChangedListener {
    protected AiqAccountChangedListener() {
    }

    /**
     * The active account has been changed.
     */
    public void onAccountChanged() {

    }

    /**
     * The active account has been removed.
     */
    public void onAccountRemoved() {

    }
}
