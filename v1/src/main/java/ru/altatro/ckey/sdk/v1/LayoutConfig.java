package ru.altatro.ckey.sdk.v1;

/**
 * Configuration settings for SDK layouts which can be customized
 */
abstract class LayoutConfig {
    /**
     * Defaults are the SDK's own layouts, and each field keeps its default until its setter runs.
     */
    private int createPasswordLayoutId = R.layout.ckey_fragment_create_password;
    private int scannerLayoutId = R.layout.ckey_fragment_scanner;
    private int profileLayoutId = R.layout.ckey_fragment_profile;
    private int operationLayoutId = R.layout.ckey_fragment_operation;
    private int credentialsLayoutId = R.layout.ckey_fragment_credentials;
    private int awaitingDeviceLayoutId = R.layout.ckey_fragment_awaiting_device;
    private int operationInfoLayoutId = R.layout.ckey_fragment_operation_info;
    private int documentLayoutId = R.layout.ckey_fragment_document;

    /**
     * Get ID of create password fragment
     * @return ID of create password fragment
     */
    public int getCreatePasswordFragmentLayoutId() {
        return createPasswordLayoutId;
    }

    /**
     * Change ID of create password fragment
     * @param createPasswordFragmentLayoutId New ID of create password fragment
     */
    public void setCreatePasswordFragmentLayoutId(int createPasswordFragmentLayoutId) {
        // Every setter also sets the global used flag on the mapper from CKey, even when the new
        // id equals the default. Nothing in this class clears that flag again.
        this.createPasswordLayoutId = createPasswordFragmentLayoutId;

        // Once this flag is set, LoaderDialogFragment takes its custom-layout branch and skips
        // Appearance styling. Changing any single layout here therefore affects how the loader is
        // styled.
        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of scanner fragment
     * @return ID of scanner fragment
     */
    public int getScannerFragmentLayoutId() {
        return scannerLayoutId;
    }

    /**
     * Change ID of scanner fragment
     * @param scannerFragmentLayoutId New ID of scanner fragment
     */
    public void setScannerFragmentLayoutId(int scannerFragmentLayoutId) {
        // Nothing here checks that the id refers to a layout resource or that the layout has the
        // views the fragment looks up.
        this.scannerLayoutId = scannerFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of profile fragment
     * @return ID of profile fragment
     */
    public int getProfileFragmentLayoutId() {
        return profileLayoutId;
    }

    /**
     * Change ID of profile fragment
     * @param profileFragmentLayoutId New ID of profile fragment
     */
    public void setProfileFragmentLayoutId(int profileFragmentLayoutId) {
        this.profileLayoutId = profileFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of operation fragment
     * @return ID of operation fragment
     */
    public int getOperationFragmentLayoutId() {
        return operationLayoutId;
    }

    /**
     * Change ID of operation fragment
     * @param operationFragmentLayoutId New ID of operation fragment
     */
    public void setOperationFragmentLayoutId(int operationFragmentLayoutId) {
        this.operationLayoutId = operationFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of credentials fragment
     * @return ID of credentials fragment
     */
    public int getCredentialsFragmentLayoutId() {
        return credentialsLayoutId;
    }

    /**
     * Change ID of credentials fragment
     * @param credentialsFragmentLayoutId New ID of credentials fragment
     */
    public void setCredentialsFragmentLayoutId(int credentialsFragmentLayoutId) {
        this.credentialsLayoutId = credentialsFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of awaiting device fragment
     * @return ID of awaiting device fragment
     */
    public int getAwaitingDeviceFragmentLayoutId() {
        return awaitingDeviceLayoutId;
    }

    /**
     * Change ID of awaiting device fragment
     * @param awaitingDeviceFragmentLayoutId New ID of awaiting device fragment
     */
    public void setAwaitingDeviceFragmentLayoutId(int awaitingDeviceFragmentLayoutId) {
        this.awaitingDeviceLayoutId = awaitingDeviceFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of operation info fragment
     * @return ID of operation info fragment
     */
    public int getOperationInfoFragmentLayoutId() {
        return operationInfoLayoutId;
    }

    /**
     * Change ID of operation info fragment
     * @param operationInfoFragmentLayoutId New ID of operation info fragment
     */
    public void setOperationInfoFragmentLayoutId(int operationInfoFragmentLayoutId) {
        this.operationInfoLayoutId = operationInfoFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }

    /**
     * Get ID of document fragment
     * @return ID of document fragment
     */
    public int getDocumentFragmentLayoutId() {
        return documentLayoutId;
    }

    /**
     * Change ID of document fragment
     * @param documentFragmentLayoutId New ID of document fragment
     */
    public void setDocumentFragmentLayoutId(int documentFragmentLayoutId) {
        this.documentLayoutId = documentFragmentLayoutId;

        CKey.getLayoutsMapper().setUsed(true);
    }
}
