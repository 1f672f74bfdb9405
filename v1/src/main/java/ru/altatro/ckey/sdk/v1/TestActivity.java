/*
 * Shows the ckey_activity_test layout and does nothing else.
 */
package ru.altatro.ckey.sdk.v1;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckey_activity_test);
    }
}
