/*
 * Implemented by the sign-in activity; each method is a plain yes/no query.
 */
package app.auth.ui;

/**
 * An activity that hosts the sign-in form and says which quick unlock methods the user has turned on.
 */
public interface AuthenticationHost {
    boolean isFingerprintEnabled();

    boolean isPinEnabled();
}
