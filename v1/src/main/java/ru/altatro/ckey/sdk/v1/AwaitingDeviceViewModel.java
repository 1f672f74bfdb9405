/*
 * Drives approval or rejection of a new device identified by a scanned QR code. checkRecognizedQR
 * accepts only QRCodeNewDevice, lists the user's devices and keeps the first whose ckeyId matches
 * the QR kid. It moves to state 1 only if that device still needs approval, and closes with an
 * error otherwise. After credentials are confirmed, confirmDecision approves or rejects according
 * to deviceToBeApproved and reports the action to the CKey coordinator. Every network task is
 * registered through addTask.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

public final class AwaitingDeviceViewModel extends ScannerViewModel {
    QRCodeNewDevice qrCode;
    private Device device;
    /**
     * Defaults to false, so without a prior setDeviceToBeApproved(true) confirmDecision rejects
     * the device.
     */
    private boolean deviceToBeApproved;

    public AwaitingDeviceViewModel(@NonNull Application application) {
        super(application);
    }

    private void approveDevice() {
        DevicesManagerNonQual.approve(user, device, new NetworkCallback() {
            @Override
            public void success() {
                // On success, state -1 is set first and then Approve is reported; if CKey has no
                // instance, the screen closes with Error(53) instead.
                setState(-1);
                if (CKey.getInstance() != null) {
                    CKey.getInstance().core.coordinator.onAction(DevicesManager.Action.Approve);
                } else {
                    Logger.error("AwaitingDeviceViewModel", "CKey not initialized");
                    closeWithError(new Error(53));
                }
            }

            @Override
            public void error(NetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    /**
     * Mirrors approveDevice, but reports Reject to the coordinator.
     */
    private void rejectDevice() {
        DevicesManagerNonQual.reject(user, device, new NetworkCallback() {
            @Override
            public void success() {
                setState(-1);
                if (CKey.getInstance() != null) {
                    CKey.getInstance().core.coordinator.onAction(DevicesManager.Action.Reject);
                } else {
                    Logger.error("AwaitingDeviceViewModel", "CKey not initialized");
                    closeWithError(new Error(53));
                }
            }

            @Override
            public void error(NetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    void setDeviceToBeApproved(boolean deviceToBeApproved) {
        this.deviceToBeApproved = deviceToBeApproved;
    }

    @Override
    protected void resolveNextState() {
        // Only state 0 moves on, to -21; every other state is left unchanged.
        if (getStateValue() == 0) {
            setState(-21);
        }
    }

    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrCode) {
        if (qrCode instanceof QRCodeNewDevice) {
            this.qrCode = (QRCodeNewDevice) qrCode;
            // State -2 is set before each network call, here and in confirmDecision.
            setState(-2);
            DevicesManager.listDevices(user, new DevicesNetworkCallback() {
                @Override
                public void success(Device[] devices) {
                    // The first matching device decides the outcome: ApproveRequired keeps it and
                    // moves to state 1, and any other status closes with Error(29). No match
                    // closes with Error(30). equals is called on each ckeyId, so it must not be
                    // null.
                    for (Device device : devices) {
                        if (device.ckeyId.equals(AwaitingDeviceViewModel.this.qrCode.getKid())) {
                            if (device.status == Device.DeviceStatus.ApproveRequired) {
                                AwaitingDeviceViewModel.this.device = device;
                                setState(1);
                            } else {
                                closeWithError(new Error(29));
                            }
                            return;
                        }
                    }
                    closeWithError(new Error(30));

                }

                @Override
                public void error(NetworkError error) {
                    closeWithError(error);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }
            });
        } else {
            // Any other QR type closes with Error(18).
            closeWithError(new Error(18));
        }
    }

    void confirmDecision() {
        // Nothing happens unless checkKey() passes. device comes from the listing step, so a
        // decision needs state 1 to have been reached first.
        if (checkKey()) {
            setState(-2);
            if (deviceToBeApproved) {
                approveDevice();
            } else {
                rejectDevice();
            }
        }
    }
}
