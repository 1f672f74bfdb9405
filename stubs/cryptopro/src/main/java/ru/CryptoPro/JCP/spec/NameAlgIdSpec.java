// Stands in for CryptoPro JCP's NameAlgIdSpec: the name of the key container a generator makes.
package ru.CryptoPro.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Key container name.
 */
public final class NameAlgIdSpec implements AlgorithmParameterSpec {

    /**
     * @param name container name (the stand-in keeps no key containers)
     */
    public NameAlgIdSpec(String name) {
    }
}
