/*
 * Holds the application model in a public field, which stays null until something assigns it.
 */
package app.util;

/**
 * Something a module contributes that reaches the server through the application's model; the
 * application sets the model when it has created it.
 */
public class CommunicationClient {
    public ApplicationModel<?> model;
}
