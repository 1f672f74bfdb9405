// Part of the CryptoPro stand-in (no CryptoPro class of this name): the base of the stand-in providers JCSP, JTLS and
// RevCheck, whose services hand the work on to services of served providers (BouncyCastle, the JDK).
package ru.CryptoPro.JCP.tools;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * A provider whose services are made by other providers' services or by factories of its own.
 */
public abstract class HandOnProvider extends Provider {

    /**
     * Makes the implementation object of a service.
     */
    protected interface Factory {
        Object create(Object param) throws NoSuchAlgorithmException;
    }

    protected HandOnProvider(String name, String info) {
        super(name, "1.0", info);
    }

    /**
     * Offers {@code type}/{@code algorithm}, made by {@code target}'s {@code type}/{@code targetAlgorithm}.
     */
    protected final void handOn(String type, String algorithm, Provider target, String targetAlgorithm) {
        Service service = target.getService(type, targetAlgorithm);
        offer(type, algorithm, service.getClassName(), service::newInstance);
    }

    /**
     * Offers {@code type}/{@code algorithm}, made by {@code factory}.
     */
    protected final void offer(String type, String algorithm, String className, Factory factory) {
        putService(new Service(this, type, algorithm, className, null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return factory.create(param);
            }
        });
    }
}
