package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Result of a user call made by a screen: hides the loader and hands the user on, or closes the screen with the error.
 */
final class UserResultCallback implements UserCallback {
    private final StateViewModel viewModel;
    private final Consumer<User> next;

    UserResultCallback(@NonNull StateViewModel viewModel, @NonNull Consumer<User> next) {
        this.viewModel = viewModel;
        this.next = next;
    }

    @Override
    public void success(@NonNull User user) {
        // The state is set before the user is handed on, so whatever next does runs after that
        // change.
        viewModel.setState(-3);
        next.accept(user);
    }

    @Override
    public void error(@NonNull Error error) {
        // Both error kinds end the same way: the screen closes with the error and next is never
        // called.
        viewModel.closeWithError(error);
    }

    @Override
    public void error(@NonNull NetworkError error) {
        viewModel.closeWithError(error);
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        viewModel.addTask(task);
    }
}
