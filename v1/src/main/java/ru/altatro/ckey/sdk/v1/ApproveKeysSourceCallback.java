/*
 * Handles the keys source chosen for approving an operation, through the view model it shares with
 * ApproveNetworkCallback. The chosen identifier is stored first. Local generic, distribute-key and
 * null identifiers start dispatch with a matching keys source. Any other identifier triggers a PIN
 * request, and an error ends the operation.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.ArrayList;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

class ApproveKeysSourceCallback implements KeysSourceIdentifierCallback {

    final OperationViewModel operationViewModel;

    ApproveKeysSourceCallback(OperationViewModel operationViewModel) {
        this.operationViewModel = operationViewModel;
    }

    @Override
    public void success(KeysSourceIdentifier keysSourceIdentifier) {
        operationViewModel.keysSourceIdentifier = keysSourceIdentifier;
        // Dispatch needs the core from the CKey instance, so without an instance the operation
        // ends with an offline error.
        if (CKey.getInstance() == null) {
            operationViewModel.finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
        }
        else {
            if (operationViewModel.keysSourceIdentifier == null || operationViewModel.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)
                    || operationViewModel.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
                operationViewModel.postState(-2);

                // The ArrayList constructor copies the selection, so dispatch gets its own list.
                ArrayList<Operation.Document> documents = new ArrayList<>(operationViewModel.selectedDocuments);

                KeysSource keysSource;
                // A null identifier takes the else branch, because localGeneric.equals(null) is
                // false, so it uses the distribute-key source.
                if (KeysSourceIdentifier.localGeneric.equals(operationViewModel.keysSourceIdentifier))
                    keysSource = new KeysSourceLocalGeneric();
                else
                    keysSource = new KeysSourceDistributeKey();

                // When confirmed is true, the copied list fills the first document argument and
                // the second gets null; otherwise the two are swapped.
                OperationsManagerNonQual.dispatchOperation(CKey.getInstance().core, operationViewModel.user, operationViewModel.operation, operationViewModel.confirmed ? documents : null, operationViewModel.confirmed ? null : documents, operationViewModel.signMode, keysSource, new ApproveNetworkCallback(this));
            } else {
                operationViewModel.requestPinForKeys(ViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
            }
        }
    }

    @Override
    public void error(Error error) {
        operationViewModel.finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(error));
    }
}
