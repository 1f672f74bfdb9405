/*
 * Checks PolicyManager's policy and sign-server parameters against values set on the test server,
 * and that the password policy applies when a user is stored. Each test reads the values back as
 * one compact string, so a single assertEquals covers several fields. The After method and a
 * finally block put the server's settings back.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicySignServerNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

public class PolicyTest extends SdkTest {

    @After
    public void resetPolicy() {
        server.setPolicy(0, false);
    }

    private static String params(Consumer<PolicyNetworkCallback> call) {
        Params params = expect(Params.class, call(PolicyNetworkCallback.class, call));
        // Formats the password policy and fingerprint flag as, for example, "3 true".
        return params.keyProtectionFlags.passwordPolicy + " " + params.fingerprint.enabled;
    }

    private static String signParams(Consumer<PolicySignServerNetworkCallback> call) {
        SignServerParams params = expect(SignServerParams.class, call(PolicySignServerNetworkCallback.class, call));
        SignServerParams.CaPolicies ca = params.getCaPolicies()[0];
        // Only the first CA policy is read. Processing templates become id:description pairs
        // joined by commas, such as 4:XMLDSig.
        return ca.getId() + " " + ca.getName() + " " + ca.getCaType() + " " + ca.getEkuTemplates().keySet() + " "
                + Arrays.stream(params.getProcessingTemplates()).map(t -> t.getId() + ":" + t.getDescription()).collect(Collectors.joining(","));
    }

    @Test
    public void getParamsGivesTheServersPolicyWhichPasswordCreationEnforces() {
        init();
        server.setPolicy(3, true);
        // Before any user exists, the params are fetched by the server URL.
        assertEquals("3 true", params(cb -> PolicyManager.getParams(server.url(), cb)));

        String name = "policy-" + UUID.randomUUID();
        User user = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUser(name, null, server.url(), "Test phone", null, cb)));
        // Under policy 3, password1 is refused with error type 12, while Password1, which differs
        // only by the capital P, is stored.
        assertEquals(12, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, name, "password1", cb))).getType());
        User stored = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, name, "Password1", cb)));

        server.setPolicy(1, false);
        // With a stored user the params come through that user and reflect the policy changed
        // after storing.
        assertEquals("1 false", params(cb -> PolicyManager.getParams(stored, cb)));
    }

    @Test
    public void getSignParamsGiveTheServersSignServerParams() throws Exception {
        User user = registerUser("sign-params-" + UUID.randomUUID(), "Passw0rd");
        String saved = server.signServerParams();
        try {
            server.setSignServerParams("{\"caPolicies\":[{\"id\":7,\"name\":\"Test CA\",\"active\":true,\"caType\":\"OutOfBandEnroll\","
                    + "\"ekuTemplates\":{\"1.3.6.1.5.5.7.3.2\":[\"User\"]}}],\"processingTemplates\":[{\"id\":4,\"description\":\"XMLDSig\"}]}");
            // The basic call leaves ekuTemplates empty, while the extended call also returns the
            // OID key from the JSON.
            assertEquals("7 Test CA OutOfBandEnroll [] 4:XMLDSig", signParams(cb -> PolicyManager.getSignParams(user, cb)));
            assertEquals("7 Test CA OutOfBandEnroll [1.3.6.1.5.5.7.3.2] 4:XMLDSig", signParams(cb -> PolicyManager.getSignParamsExtended(user, cb)));
        } finally {
            server.setSignServerParams(saved);
        }
    }
}
