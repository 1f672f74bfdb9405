/*
 * Holds the layout resource for the NFC reader fragment, which defaults to the SDK's own layout
 * and can be overridden.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.LayoutRes;

/**
 * Abstract class for overriding layouts of specific fragments
 */
public abstract class BaseFragmentsCustomLayouts extends LayoutConfig {
    private int nfcReaderLayoutId = R.layout.ckey_fragment_nfc_reader;

    @LayoutRes
    public int getNfcReaderLayoutId() {
        return nfcReaderLayoutId;
    }

    public void setNfcReaderLayoutId(@LayoutRes final int newId) {
        nfcReaderLayoutId = newId;
        // Needs an initialized SDK, because getLayoutsMapper returns null when no instance exists.
        CKey.getLayoutsMapper().setUsed(true);
    }
}
