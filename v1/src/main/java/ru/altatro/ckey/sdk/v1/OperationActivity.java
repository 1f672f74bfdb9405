package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

public final class OperationActivity extends NfcActivity {
    @Override
    @NonNull
    protected Class<OperationViewModel> getViewModelClass() {
        return OperationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new OperationFragment());
                break;
            case 2:
                showFragment(new DocumentFragment());
                break;
            case 3:
                showFragmentAboveExisting(new DocumentFragment());
                break;
            case 4:
                if (fragmentManager.findFragmentById(R.id.fragment_container) instanceof DocumentFragment) {
                    removeCurrentFragment();
                }
                break;
            case 5:
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".ckey.sdk.file.provider",
                        ((OperationViewModel) viewModel).getFile());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent,
                        ((OperationViewModel) viewModel).getCurrentDocument().documentInfo));
                break;
            case 6:
                if (getCurrentFragment() instanceof DocumentFragment) {
                    ((DocumentFragment) getCurrentFragment()).setCorruptDocState();
                }
                break;
            default:
                //doing nothing
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        if (((OperationViewModel) viewModel).isShowingOperation()) {
            ((OperationViewModel) viewModel).process();
        } else {
            ((OperationViewModel) viewModel).signDocuments();
        }
    }

    @Override
    public void onBackPressed() {
        OperationViewModel operationViewModel = (OperationViewModel) viewModel;
        if (operationViewModel.getStateValue() == 3) {
            operationViewModel.closeDocument();
        } else if (operationViewModel.getStateValue() == 5) {
            if (operationViewModel.isShowingOperation()) {
                if (operationViewModel.getOperation().getDocuments().length == 1
                        && operationViewModel.isSkippingSnippet()
                        && (operationViewModel.getOperation().getDocuments()[0].rawViewAvailable
                        || operationViewModel.getOperation().getDocuments()[0].printableViewAvailable)) {
                    super.onBackPressed();
                } else {
                    operationViewModel.closeDocument();
                }
            } else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    void showOperationInfo() {
        OperationInfoFragment fragment = new OperationInfoFragment(
                ((OperationViewModel) viewModel).getCaptionList());
        fragmentManager.beginTransaction().add(fragment, "fragment_operation_info_tag").commitAllowingStateLoss();
    }
}
