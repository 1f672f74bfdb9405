// Stands in for CryptoPro JCSP's PasswordParamsSpec: the password of the key container a generator makes.
package ru.CryptoPro.JCSP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Key container password.
 */
public final class PasswordParamsSpec implements AlgorithmParameterSpec {
    private final char[] password;

    /**
     * @param password container password
     */
    public PasswordParamsSpec(char[] password) {
        this.password = password.clone();
    }
}
