/*
 * Drives the login screen under Robolectric: email login, input errors, anonymous and Facebook
 * sign-in, and password recovery. Each test opens a fresh LoginActivity, types into it through
 * logIn or clicks its buttons, then checks where control went: the next started activity, the
 * latest dialog, or log lines. Email login is the one path through the terms screen, whose result
 * is handed back to login by hand before MainActivity is reached. The other login tests call
 * acceptTerms first and land on MainActivity straight away, and assertLandsOnMainWithOnboarding
 * gathers the checks each successful login shares.
 */
package com.velnelio.shelly.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.login.LoginManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.repositories.DeviceRepository;
import com.velnelio.shelly.repositories.UserRepository;
import com.velnelio.shelly.termsAndConditions.TermsAndConditionsActivity;
import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends ShellyTestBase {

    /**
     * An empty Intent plus setup creates, starts and resumes the activity, so its views exist
     * before any findViewById.
     */
    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    /**
     * Both fields are set before the click, and idle runs before returning, so callers assert on
     * the state after the click was handled.
     */
    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        idle();
    }

    /** A Firebase account only: no session on this device yet. */
    private static void existingUser(String email, String password) {
        // Creating the account also signs it in, so the signOut is what leaves an account without
        // a current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        FirebaseAuth.getInstance().signOut();
    }

    /** Whether the latest dialog (showError's HUD) shows the text. */
    static boolean shown(String text) {
        // Returns false when no dialog was ever shown or the latest one is no longer showing; only
        // an exact match of a whole TextView's text counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search: a TextView matches on full text equality, a ViewGroup matches when any
     * child does, and any other view gives false.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * The onboarding extra is read with default false, so an intent that lacks it fails; login
     * must also be finishing and the user repository must report authenticated.
     */
    private static void assertLandsOnMainWithOnboarding(LoginActivity login) {
        Intent main = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.velnelio.shelly.EXTRA.ONBOARDING", false));
        assertTrue(login.isFinishing());
        assertTrue(UserRepository.INSTANCE.getAuthenticated());
    }

    @Test
    public void emailLoginAcceptsTermsFirstThenLandsOnMain() {
        existingUser("login@example.com", "secret123");
        DeviceRepository.INSTANCE.clearDeviceCredentials(); // the object outlives earlier tests' sessions
        LoginActivity login = open();
        logIn(login, "login@example.com", "secret123");
        // With terms not yet accepted, a good login first starts the terms screen, not
        // MainActivity.
        Intent toTerms = shadowOf(login).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), toTerms.getComponent().getClassName());
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, toTerms).setup().get();
        // Both checkboxes must be ticked before Agree; the result code and intent set by the terms
        // activity are then delivered to login by hand with receiveResult.
        terms.findViewById(R.id.privacyCheckBox).performClick();
        terms.findViewById(R.id.termsCheckBox).performClick();
        terms.findViewById(R.id.buttonAgree).performClick();
        shadowOf(login).receiveResult(toTerms, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        assertLandsOnMainWithOnboarding(login);
        // A successful login must leave a Preferences row in the default Realm.
        assertNotNull(Realm.getDefaultInstance().where(Preferences.class).findFirst());
        // The log line must carry the id DeviceRepository recorded last, tying this login to a
        // device update.
        await(() -> ShadowLog.getLogsForTag("SEND DEVICE").stream()
                .anyMatch(l -> l.msg.equals("Device update: " + DeviceRepository.INSTANCE.getLastId())));
    }

    @Test
    public void invalidEmailAndWrongPasswordAreShown() {
        acceptTerms();
        existingUser("wrong@example.com", "secret123");
        LoginActivity login = open();
        // An address with no domain suffix must put the email_not_valid string on the email input
        // layout.
        logIn(login, "wrong@example", "secret123");
        assertEquals(login.getString(R.string.email_not_valid),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.email_input_layout)).getError()));
        // The right email with the password changed in its last character must show the backend's
        // message in the dialog, start no activity and store no JWT.
        logIn(login, "wrong@example.com", "secret124");
        await(() -> shown("The password is invalid or the user does not have a password."));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserRepository.INSTANCE.getJwt());
    }

    @Test
    public void anonymousLoginLandsOnMain() {
        acceptTerms();
        LoginActivity login = open();
        login.findViewById(R.id.anonymous_login_button).performClick();
        assertLandsOnMainWithOnboarding(login);
        // An anonymous Firebase user has no sign-in providers.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().isEmpty());
    }

    @Test
    public void facebookLoginLandsOnMainAndACancelIsShown() {
        acceptTerms();
        LoginActivity login = open();
        // loginAs is a static shared by all tests, so it is saved and restored in finally even if
        // the click throws; null makes the Facebook flow end as a cancel.
        String facebookUser = LoginManager.loginAs;
        LoginManager.loginAs = null; // the user cancels Facebook's dialog
        try {
            login.findViewById(R.id.facebook_login_button).performClick();
            idle();
        } finally {
            LoginManager.loginAs = facebookUser;
        }
        assertTrue(shown(login.getString(R.string.facebook_authenticator_on_cancel)));
        // This second click runs with the restored value, so it succeeds and links the Firebase
        // user to facebook.com.
        login.findViewById(R.id.facebook_login_button).performClick();
        assertLandsOnMainWithOnboarding(login);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().contains("facebook.com"));
    }

    @Test
    public void passwordRecoverySendsTheResetEmail() {
        existingUser("forgot@example.com", "secret123");
        LoginActivity login = open();
        // Recovery opens an AlertDialog with an email field; its positive button must log the
        // reset line under the activity's TAG and close the dialog.
        login.findViewById(R.id.passwordRecoverybutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("forgot@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowLog.getLogsForTag(login.getTAG()).stream().anyMatch(l -> l.msg.equals("Reset Password Email Sended")));
        assertFalse(dialog.isShowing());
    }
}
