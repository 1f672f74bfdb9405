/*
 * Checks that label styling set in onCustomizationReady reaches the security warning's title, and
 * that the styling stops applying once the warning is mapped to a layout id. Each run initialises
 * the SDK, keeps the title view from the first warning screen, then clicks through the warnings
 * until init answers.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;

public class AppearanceTest extends SdkTest {
    @Test
    public void theSecurityWarningShowsTheAppsAppearanceUnlessTheAppGaveItsOwnLayout() {
        // The label appearance holds a colour resource id, but the view reports a resolved colour,
        // so the resource is resolved here for the comparison.
        int red = app.getColor(android.R.color.holo_red_dark);
        TextView styled = warningTitle(false);
        assertEquals(red, styled.getCurrentTextColor());
        assertTrue(styled.isAllCaps());

        // destroy clears the instance so the second init runs from scratch, this time with the
        // layout mapping.
        CKey.destroy();
        TextView ownLayout = warningTitle(true);
        // Passes only if neither the red colour nor all-caps reaches the mapped layout's title.
        assertFalse(red == ownLayout.getCurrentTextColor() || ownLayout.isAllCaps());
    }

    /** Initialises the SDK, styling the warning's title (and mapping its layout) when customisation is ready; returns the shown title. */
    private TextView warningTitle(boolean mapLayout) {
        AtomicReference<Object> result = new AtomicReference<>();
        InitCallback done = initCallback(result);
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, new InitCallback() {
            @Override
            public void success(CKey ckey) {
                done.success(ckey);
            }

            @Override
            public void error(Error error) {
                done.error(error);
            }

            @Override
            public void onCustomizationReady() {
                Appearance.LabelAppearance title = CKey.getAppearance().getLabels().getModalTitle();
                title.color = android.R.color.holo_red_dark;
                title.allCaps = true;
                if (mapLayout) CKey.getLayoutsMapper().getDialogs().setSecurityWarningDialogLayoutId(R.layout.ckey_dialog_security_warning);
            }
        });
        Activity warnings = startedActivity();
        TextView title = (TextView) find(warnings, R.id.ckey_label_warning_title);
        while (result.get() == null) click(warnings, R.id.ckey_button_yes);
        expect(CKey.class, result.get());
        return title;
    }
}
