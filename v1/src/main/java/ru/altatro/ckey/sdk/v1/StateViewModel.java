/*
 * Base for the SDK's screen view models: keeps an integer state and a dialog message in LiveData,
 * a list of cancellable tasks and an initialized flag. Subclasses supply initialize and
 * resolveNextState and drive the flow through getStateValue, setState and postState. The error and
 * interrupt paths set state -1 and then report to the CKey coordinator, as an approve request when
 * isResultDeliveredAsApproveRequest returns true, or through finishWithError otherwise. When CKey
 * has no instance they log and fall back to closing with Error(53).
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

abstract class StateViewModel extends AndroidViewModel {

    private boolean initialized;
    /**
     * Filled by addTask; cancelTasks cancels the entries but does not remove them.
     */
    private List<AsyncTask> tasks;

    private MutableLiveData message;
    /**
     * Created lazily by getState; holds state codes, and -1 is set when work ends by error or
     * interruption.
     */
    private MutableLiveData state;

    public StateViewModel(@NonNull Application application) {
        super(application);
    }

    protected abstract Error initialize(Intent intent);

    protected abstract void resolveNextState();

    protected void onWorkInterrupted() {
        Logger.warning("ViewModel", "Default implementation of onWorkInterrupted() does nothing");
    }

    /**
     * Subclasses return true to send outcomes as approve requests instead of finishing with an
     * error.
     */
    protected boolean isResultDeliveredAsApproveRequest() {
        return false;
    }

    @NonNull
    protected MutableLiveData<Integer> getState() {
        if (state == null) {
            state = new MutableLiveData();
        }
        return state;
    }

    protected int getStateValue() {
        Integer state = getState().getValue();
        // An unset state reads as 0.
        return (state == null) ? 0 : state;
    }

    protected void setState(int state) {
        Logger.verbose("ViewModel", "Setting state: " + state);
        // setValue must run on the main thread and is visible at once, while postState can be
        // called from other threads but its value arrives later.
        getState().setValue(state);
    }

    protected void postState(int state) {
        Logger.verbose("ViewModel", "Posting state: " + state);
        getState().postValue(state);
    }

    @NonNull
    protected MutableLiveData<DialogMessage> getMessage() {
        if (message == null) {
            message = new MutableLiveData();
        }
        return message;
    }

    protected void setMessage(DialogMessage message) {
        getMessage().setValue(message);
    }

    protected void postMessage(DialogMessage message) {
        getMessage().postValue(message);
    }

    List<AsyncTask> getTasks() {
        if (tasks == null) tasks = new ArrayList<>();
        return tasks;
    }

    void cancelTasks() {
        Logger.verbose("ViewModel", "Cancelling " + getTasks().size() + " tasks");
        for (AsyncTask task : getTasks()) task.cancel();
    }

    void addTask(AsyncTask task) {
        Logger.verbose("ViewModel", "Adding a new task");
        getTasks().add(task);
    }

    protected String getString(int resId) {
        // Returns null when the application has no context.
        return getApplication().getApplicationContext() == null
                ? null : getApplication().getApplicationContext().getString(resId);
    }

    protected boolean isInitialized() {
        return initialized;
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected void closeWithError(@NonNull Error error) {
        // Unlike the other error paths, a missing CKey only logs here, so they can fall back to
        // this overload with Error(53) without looping.
        setState(-1);
        if (CKey.getInstance() == null) {
            Logger.error("ViewModel", "CKey not initialized");
            return;
        }
        if (isResultDeliveredAsApproveRequest()) {
            CKey.getInstance().core.coordinator.sendApproveRequest(new OperationsManager.ApproveRequest.Builder()
                    .withOfflineError(error));
        } else {
            CKey.getInstance().core.coordinator.finishWithError(error);
        }
    }

    /**
     * Reports the error the same way as closeWithError but leaves the state unchanged.
     */
    protected void notifyAboutError(@NonNull Error error) {
        if (CKey.getInstance() == null) {
            Logger.error("ViewModel", "CKey not initialized");
            closeWithError(new Error(53));
            return;
        }
        if (isResultDeliveredAsApproveRequest()) {
            CKey.getInstance().core.coordinator.sendApproveRequest(new OperationsManager.ApproveRequest.Builder()
                    .withOfflineError(error));
        } else {
            CKey.getInstance().core.coordinator.finishWithError(error);
        }
    }

    /**
     * A NetworkError is sent as an online result in an approve request; with CKey missing, the
     * Error(53) fallback sets state -1 again.
     */
    protected void closeWithError(@NonNull NetworkError error) {
        setState(-1);
        if (CKey.getInstance() == null) {
            Logger.error("ViewModel", "CKey not initialized");
            closeWithError(new Error(53));
            return;
        }
        if (isResultDeliveredAsApproveRequest()) {
            CKey.getInstance().core.coordinator.sendApproveRequest(new OperationsManager.ApproveRequest.Builder()
                    .withOnlineResult(error));
        } else {
            CKey.getInstance().core.coordinator.finishWithError(error);
        }
    }

    protected void interrupt() {
        Logger.info("ViewModel", "Work interrupted, clearing state");
        // State -1 is set and tasks are cancelled before the subclass hook runs; only then is
        // Error(16) reported to the coordinator.
        setState(-1);
        cancelTasks();
        onWorkInterrupted();
        if (CKey.getInstance() == null) {
            Logger.error("ViewModel", "CKey not initialized");
            closeWithError(new Error(53));
            return;
        }
        Error error = new Error(16);
        if (isResultDeliveredAsApproveRequest()) {
            CKey.getInstance().core.coordinator.sendApproveRequest(new OperationsManager.ApproveRequest.Builder()
                    .withOfflineError(error));
        } else {
            CKey.getInstance().core.coordinator.finishWithError(error);
        }
    }

}
