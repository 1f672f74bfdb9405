// Stands in for CryptoPro JCSP's PasswordParamsSpec: the password of the key container a generator makes.
package ru.CryptoPro.JCSP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Key container password.
 */
public final class PasswordParamsSpec implements AlgorithmParameterSpec {

    /**
     * @param password container password (the stand-in keeps no key containers)
     */
    public PasswordParamsSpec(char[] password) {
    }
}
