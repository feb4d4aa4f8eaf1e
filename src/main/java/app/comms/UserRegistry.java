/*
 * register writes the user into the static field M1xWebServiceConsumer.user, replacing any earlier
 * user; a null is stored as given.
 */
package app.comms;

import com.belroren.mcommons.model.User;

import app.mobile.comms.M1xWebServiceConsumer;

/**
 * Makes the signed-in user known to the web-service layer, which signs document requests with it.
 */
public final class UserRegistry {
    private UserRegistry() {
    }

    public static void register(User user) {
        M1xWebServiceConsumer.user = user;
    }
}
