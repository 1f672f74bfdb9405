package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InitTest extends SdkTest {
    @Test
    public void initShowsTheDevelopmentWarningAndSucceeds() {
        CKey ckey = init();
        assertSame(CKey.getInstance(), ckey);
    }
}
