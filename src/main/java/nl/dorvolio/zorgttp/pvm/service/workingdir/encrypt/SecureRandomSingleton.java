/*
 * Shares one SecureRandom, created when the class loads, for both the session key and every IV.
 */
package nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt;

import java.security.SecureRandom;

/**
 * The one SecureRandom of the application.
 */
public class SecureRandomSingleton {
    private static final SecureRandom INSTANCE = new SecureRandom();

    private SecureRandomSingleton() {
    }

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
