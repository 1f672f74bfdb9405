/*
 * Checks under Robolectric that NativeLibraryWrapper.loadLibraries returns true, meaning its
 * libraries loaded on the host JVM.
 */
package ru.altatro.ckey.sdk.v1.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryWrapperTest {
    @Test
    public void loadsTheWrapperLibrary() {
        assertTrue(NativeLibraryWrapper.loadLibraries());
    }
}
