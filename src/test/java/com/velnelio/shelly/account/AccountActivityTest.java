/*
 * Drives AccountActivity through its rows and dialogs against the test Firebase Auth and the
 * backend stub, checking both the texts on screen and the resulting Firebase user. Each test first
 * creates or signs in a user, then calls open() so the activity reads that user. The helpers tap a
 * row, fill an AlertDialog's fields and press its positive button, idling the main looper after
 * each step so listeners and the dialogs they open have run. The last two tests check that logout
 * and account deletion both start LoginActivity as a cleared task, with the JWT, the Firebase user
 * and the stored Preferences gone.
 */
package com.velnelio.shelly.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.login.LoginActivity;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountActivityTest extends ShellyTestBase {
    /**
     * Set only by open(); text, tapRow and tapButton all read it, so each test must call open()
     * before using them.
     */
    private AccountActivity account;

    /**
     * setup() creates, starts and resumes the activity; the idle lets posted work finish before
     * any text is read.
     */
    private void open() {
        account = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
        idle();
    }

    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /** Taps the row (its android:onClick) that holds the view. */
    private void tapRow(int id) {
        ((View) account.findViewById(id).getParent()).performClick();
        idle();
    }

    /**
     * Takes a string resource id, resolves it in the activity and clicks the Button with that
     * label; if no Button matches, find returns null and the click throws.
     */
    private void tapButton(int text) {
        find(account.getWindow().getDecorView(), account.getString(text)).performClick();
        idle();
    }

    /**
     * Depth-first search from the root that returns the first Button whose label equals the text,
     * or null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The latest dialog shown anywhere; the cast throws if that dialog is not an androidx
     * AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets the dialog's listener, and any Firebase task it starts, complete
     * before the next dialog() call reads the newest dialog.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Creating a Firebase user also signs it in, which makes it the current user that
     * AccountActivity shows; the task's result is not checked.
     */
    private static void firebaseUser(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        idle();
    }

    /**
     * A task that is still pending after the idle also counts as false here.
     */
    private static boolean canSignIn(String email, String password) {
        Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
        return signIn.isSuccessful();
    }

    /**
     * Checks that the next started activity is LoginActivity in a cleared task, and that the JWT,
     * the Firebase user and the Realm Preferences are all gone.
     */
    private void assertBackAtLogin() {
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(UserRepository.INSTANCE.getJwt());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Realm.getDefaultInstance().where(Preferences.class).findFirst());
    }

    @Test
    public void showsTheUserAndSetsTheName() {
        // A fresh e-mail user has no name, phone or Facebook link, so those rows show their
        // placeholders.
        firebaseUser("ada@example.com");
        open();
        assertEquals("ada@example.com", text(R.id.email_text_view));
        assertEquals(account.getString(R.string.account_anonymous_placeholder), text(R.id.name_text_view));
        assertEquals(account.getString(R.string.account_add_phone_number), text(R.id.phone_number_text_view));
        assertEquals(account.getString(R.string.shelly_no), text(R.id.facebook_text_view));
        tapRow(R.id.name_text_view);
        AlertDialog name = dialog();
        // The padded input checks that the name is trimmed both on screen and in Firebase.
        type(name, R.id.editTextName, " Ada Lovelace ");
        confirm(name);
        assertEquals("Ada Lovelace", text(R.id.name_text_view));
        assertEquals("Ada Lovelace", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void linksAPhoneNumberWithTheTextedCodeAndUnlinksIt() {
        firebaseUser("phone@example.com");
        open();
        tapRow(R.id.phone_number_text_view);
        AlertDialog number = dialog();
        type(number, R.id.editTextPhoneNumber, "+1 212 555 0123");
        confirm(number);
        AlertDialog code = dialog();
        // The verification code is the last six characters of the newest log line tagged
        // PhoneAuth.
        List<ShadowLog.LogItem> texts = ShadowLog.getLogsForTag("PhoneAuth");
        String sms = texts.get(texts.size() - 1).msg;
        type(code, R.id.editTextCode, sms.substring(sms.length() - 6));
        confirm(code);
        assertEquals("+12125550123", text(R.id.phone_number_text_view));
        tapRow(R.id.phone_number_text_view);
        // Tapping the row of a linked number opens a confirmation that unlinks it when accepted.
        confirm(dialog());
        assertEquals(account.getString(R.string.account_add_phone_number), text(R.id.phone_number_text_view));
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void changesThePasswordOnceBothFieldsMatch() {
        firebaseUser("pw@example.com");
        open();
        tapRow(R.id.password_text_view);
        AlertDialog password = dialog();
        type(password, R.id.editTextPassword, "newpass99");
        // The positive button stays disabled while only one of the two password fields is filled.
        assertFalse(password.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(password, R.id.editTextConfirm, "newpass99");
        confirm(password);
        assertEquals(account.getString(R.string.account_change_password_success), ShadowToast.getTextOfLatestToast());
        // Signing in again with the new password proves Firebase itself changed, not only the
        // toast.
        FirebaseAuth.getInstance().signOut();
        assertTrue(canSignIn("pw@example.com", "newpass99"));
    }

    @Test
    public void linksAndUnlinksEmailAndFacebook() {
        // An anonymous user has no e-mail, so the row offers to add one; at the end no providers
        // are left.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        open();
        assertEquals(account.getString(R.string.account_add_email), text(R.id.email_text_view));
        tapRow(R.id.email_text_view);
        AlertDialog email = dialog();
        type(email, R.id.editTextEmail, "anon@example.com");
        type(email, R.id.editTextEmailPassword, "secret123");
        type(email, R.id.editTextEmailConfirm, "secret123");
        confirm(email);
        assertEquals("anon@example.com", text(R.id.email_text_view));
        // No dialog is confirmed here: in this setup a single tap links Facebook.
        tapRow(R.id.facebook_text_view);
        assertEquals(account.getString(R.string.shelly_yes), text(R.id.facebook_text_view));
        tapRow(R.id.email_text_view);
        confirm(dialog());
        assertEquals(account.getString(R.string.account_add_email), text(R.id.email_text_view));
        tapRow(R.id.facebook_text_view);
        confirm(dialog());
        assertEquals(account.getString(R.string.shelly_no), text(R.id.facebook_text_view));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().isEmpty());
    }

    @Test
    public void linkingAnotherAccountsEmailOffersToSwitchToIt() {
        firebaseUser("taken@example.com");
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        open();
        tapRow(R.id.email_text_view);
        AlertDialog email = dialog();
        type(email, R.id.editTextEmail, "taken@example.com");
        type(email, R.id.editTextEmailPassword, "secret123");
        type(email, R.id.editTextEmailConfirm, "secret123");
        confirm(email);
        confirm(dialog()); // "already exists": sign in with it
        assertEquals("taken@example.com", text(R.id.email_text_view));
        assertEquals("taken@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void staleSessionLinksAfterLoggingInAgain() {
        acceptTerms();
        signUp("stale@example.com", "secret123");
        // This advances the looper clock; the Facebook tap then shows the authentication dialog
        // instead of linking.
        idleFor(6 * 60_000); // the sign-in is no longer recent
        open();
        tapRow(R.id.facebook_text_view);
        confirm(dialog()); // "authentication needed": log in
        Intent toLogin = shadowOf(account).getNextStartedActivity();
        // LoginActivity is built from the intent the account started, so it gets the extras the
        // account set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("stale@example.com");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("secret123");
        login.findViewById(R.id.login_button).performClick();
        await(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity()); // LAUNCH_HOME false: back to the caller, not Main
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login result to the account as Android would on return, which makes it retry
        // the Facebook link.
        shadowOf(account).receiveResult(toLogin, Activity.RESULT_OK, null);
        idle();
        assertEquals(account.getString(R.string.shelly_yes), text(R.id.facebook_text_view));
    }

    @Test
    public void logoutReturnsToLoginWithLocalStateCleared() {
        acceptTerms();
        signUp("bye@example.com", "secret123");
        // The Preferences saved by the sign-up are checked first, so the null asserted after
        // logout shows they were cleared.
        assertNotNull(Realm.getDefaultInstance().where(Preferences.class).findFirst());
        open();
        tapButton(R.string.account_logout_alert_positive);
        confirm(dialog());
        assertBackAtLogin();
        // acceptTerms stored this flag; logout removes it.
        assertFalse(account.getSharedPreferences("SHARED_PREF_TERMS_AND_PRIVACY", Context.MODE_PRIVATE).contains("TERMS_AND_PRIVACY"));
        // Logout keeps the Firebase account, so its credentials still work.
        assertTrue(canSignIn("bye@example.com", "secret123"));
    }

    @Test
    public void deleteAccountRemovesTheUserAndReturnsToLogin() {
        signUp("gone@example.com", "secret123");
        open();
        tapButton(R.string.account_delete_alert_title);
        confirm(dialog());
        assertBackAtLogin();
        // Unlike logout, deletion removes the Firebase user, so signing in fails.
        assertFalse(canSignIn("gone@example.com", "secret123"));
    }
}
