/*
 * Checks the three ways out of TermsAndConditionsActivity. Agree only works once both checkboxes
 * are ticked, and it stores the acceptance. Back leaves without storing it. The read-only mode
 * only closes. Acceptance is the TERMS_AND_PRIVACY flag in the SHARED_PREF_TERMS_AND_PRIVACY
 * preferences, the same flag ShellyTestBase.acceptTerms writes.
 */
package com.velnelio.shelly.termsAndConditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TermsAndConditionsActivityTest extends ShellyTestBase {

    /**
     * False when the flag was never written.
     */
    private static boolean accepted(Context context) {
        return context.getSharedPreferences("SHARED_PREF_TERMS_AND_PRIVACY", Context.MODE_PRIVATE).getBoolean("TERMS_AND_PRIVACY", false);
    }

    @Test
    public void agreeNeedsBothBoxesThenStoresTheAcceptance() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, new Intent()).setup().get();
        View agree = terms.findViewById(R.id.buttonAgree);
        terms.findViewById(R.id.privacyCheckBox).performClick();
        // One ticked box alone leaves Agree disabled.
        assertFalse(agree.isEnabled());
        terms.findViewById(R.id.termsCheckBox).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Agree answers code 5000 with SHOW_LOADING false; the read defaults to true, so false
        // shows the extra was really set.
        assertEquals(5000, shadowOf(terms).getResultCode());
        assertFalse(shadowOf(terms).getResultIntent().getBooleanExtra("SHOW_LOADING", true));
        assertTrue(terms.isFinishing());
        assertTrue(accepted(terms));
    }

    @Test
    public void backAnswers5001WithoutAccepting() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, new Intent()).setup().get();
        terms.findViewById(R.id.privacyCheckBox).performClick();
        terms.findViewById(R.id.termsCheckBox).performClick();
        // Back answers 5001 and stores no acceptance, even with both boxes ticked.
        terms.onBackPressed();
        assertEquals(5001, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
        assertFalse(accepted(terms));
    }

    @Test
    public void readOnlyFromTheDrawerOnlyCloses() {
        // HIDE_CHECK_BUTTONS hides both boxes and turns the agree button into Close, which
        // finishes without storing anything.
        Intent intent = new Intent().putExtra("HIDE_CHECK_BUTTONS", true);
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
        Button close = terms.findViewById(R.id.buttonAgree);
        assertEquals(View.GONE, terms.findViewById(R.id.privacyCheckBox).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.termsCheckBox).getVisibility());
        assertEquals(terms.getString(R.string.shelly_close), close.getText().toString());
        close.performClick();
        assertTrue(terms.isFinishing());
        assertFalse(accepted(terms));
    }
}
