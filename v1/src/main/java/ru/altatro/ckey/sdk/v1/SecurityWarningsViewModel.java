/*
 * Turns four boolean extras of the launching Intent into a sequence of warning states and drives
 * the coordinator from them. initialize reads the flags. resolveNextState publishes the first flag
 * still set, in the fixed order development mode, root, no antivirus, spy apps (states 1 to 4),
 * and calls proceed once none is left. dismissWarning clears the current flag, saves the
 * do-not-ask choice and resolves again, while showBlockedWarning switches to state 5 and reports
 * an error instead.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class SecurityWarningsViewModel extends StateViewModel {
    private boolean developmentMode;
    private boolean rootWarning;
    private boolean noAntivirus;
    private boolean spyApps;
    private String warningMessage;

    public SecurityWarningsViewModel(@NonNull Application application) {
        super(application);
    }

    String getWarningMessage() {
        return warningMessage;
    }

    @Override
    protected Error initialize(Intent intent) {
        //get params from intent
        if (intent == null) {
            return new Error(1);
        }
        //get data from the Intent
        developmentMode = intent
                .getBooleanExtra("ckey_extra_is_development_mode", false);
        rootWarning = intent.getBooleanExtra("ckey_extra_is_root_warning", false);
        noAntivirus = intent.getBooleanExtra("ckey_extra_no_antivirus", false);
        spyApps = intent.getBooleanExtra("ckey_extra_spy_apps", false);

        return new Error(0);
    }

    @Override
    protected void resolveNextState() {
        // Example: with the root and spy flags set, the first call yields 2; after a dismiss
        // rootWarning is false, and the next call yields 4.
        if (developmentMode) {
            setState(1);
            return;
        } else if (rootWarning) {
            setState(2);
            return;
        } else if (noAntivirus) {
            setState(3);
            return;
        } else if (spyApps) {
            setState(4);
            return;
        }
        // The activity treats -1 as its default branch, so the screen changes nothing before the
        // coordinator proceeds.
        setState(-1);
        CKey.instance.core.coordinator.proceed();
    }

    @Override
    protected void notifyAboutError(@NonNull Error error) {
        CKey.instance.core.coordinator.finishWithError(error);
    }

    @Override
    protected void closeWithError(@NonNull Error error) {
        setState(-1);
        CKey.instance.core.coordinator.finishWithError(error);
    }

    /**
     * Clear state and cancel work
     */
    @Override
    protected void interrupt() {
        Logger.info("SecurityWarningsViewModel", "Work interrupted, clearing state");
        setState(-1);
        cancelTasks();
        // finishWithError reaches the coordinator through CKey.instance, so it runs before
        // CKey.destroy().
        onWorkInterrupted();
        CKey.instance.core.coordinator.finishWithError(new Error(16));
        CKey.destroy();
    }

    void dismissWarning(boolean doNotAskAgain) {
        // Entry i holds the choice for state i+1, and at most one entry is set. State 1 leaves
        // every entry false, so the choice for development mode is never stored.
        boolean[] doNotAskFlags = new boolean[4];
        if (getStateValue() == 1) {
            developmentMode = false;
        } else if (getStateValue() == 2) {
            rootWarning = false;
            doNotAskFlags[1] = doNotAskAgain;
        } else if (getStateValue() == 3) {
            noAntivirus = false;
            doNotAskFlags[2] = doNotAskAgain;
        } else if (getStateValue() == 4) {
            spyApps = false;
            doNotAskFlags[3] = doNotAskAgain;
        }

        CKeyCore core;
        // Without an SDK core the flags cannot be saved, and the warning sequence stops at state
        // -1.
        if ((core = CKey.instance.core) != null) {
            core.saveDoNotAskFlags(doNotAskFlags);
            resolveNextState();
        } else {
            Logger.error("SecurityWarningsViewModel", "Lost SDK instance");
            setState(-1);
        }

    }

    void showBlockedWarning(Context context) {
        // State 1 has no branch, so the message keeps its previous value, null if never set, when
        // state 5 is shown.
        if (getStateValue() == 2) {
            warningMessage = getString(R.string.ckey_message_blocked_due_root_detected);
        } else if (getStateValue() == 3) {
            warningMessage = getString(R.string.ckey_message_blocked_due_no_antivirus);
        } else if (getStateValue() == 4) {
            warningMessage = getString(R.string.ckey_message_blocked_due_spy_apps);
        }
        setState(5);
        notifyAboutError(new Error(context, 27));
    }
}
