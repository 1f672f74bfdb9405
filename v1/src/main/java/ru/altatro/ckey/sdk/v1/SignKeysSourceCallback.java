/*
 * Handles the keys source chosen for signing, storing the identifier on the shared view model.
 * Local generic, distribute-key and null identifiers start signing the view model's documents with
 * its sign params, reporting through a SignNetworkCallback. Any other identifier requests a PIN,
 * and errors end the operation with an offline error.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

class SignKeysSourceCallback implements KeysSourceIdentifierCallback {

    final OperationViewModel operationViewModel;

    SignKeysSourceCallback(OperationViewModel operationViewModel) {
        this.operationViewModel = operationViewModel;
    }

    @Override
    public void success(KeysSourceIdentifier keysSourceIdentifier) {

        operationViewModel.keysSourceIdentifier = keysSourceIdentifier;
        // Both identifier operands hold the same value here, because the view model field was just
        // set from the argument.
        if (keysSourceIdentifier == null || KeysSourceIdentifier.localGeneric.equals(keysSourceIdentifier)
                || KeysSourceIdentifier.distributeKey.equals(operationViewModel.keysSourceIdentifier)) {
            operationViewModel.postState(-2);

            KeysSource keysSource;
            // Null falls to the distribute-key source, since localGeneric.equals(null) is false.
            if (KeysSourceIdentifier.localGeneric.equals(operationViewModel.keysSourceIdentifier))
                keysSource = new KeysSourceLocalGeneric();
            else
                keysSource = new KeysSourceDistributeKey();

            OperationsManagerNonQual.signDocuments(operationViewModel.user, operationViewModel.documentsToSign, operationViewModel.signParams, keysSource, new SignNetworkCallback(this));
        } else {
            operationViewModel.requestPinForKeys(ViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
        }
    }

    @Override
    public void error(Error error) {
        operationViewModel.finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(error));
    }
}
