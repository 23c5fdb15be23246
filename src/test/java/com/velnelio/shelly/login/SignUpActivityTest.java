/*
 * Tests the sign-up screen, reached both from the login screen's sign-up button and opened on its
 * own. fill types the email and both passwords and presses sign-up; error reads one
 * TextInputLayout's error back as a String, or null. One test follows a valid sign-up to
 * MainActivity. The other sends forms that are each wrong in one field and checks which layout
 * gets the error, and that no user is created and no activity started.
 */
package com.velnelio.shelly.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.repositories.UserRepository;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpActivityTest extends ShellyTestBase {

    private static void fill(SignUpActivity signUp, String email, String password, String repeat) {
        ((EditText) signUp.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) signUp.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) signUp.findViewById(R.id.repeat_password_edit_text)).setText(repeat);
        signUp.findViewById(R.id.sign_up_button).performClick();
        idle();
    }

    /**
     * getError returns a CharSequence that may be styled, so it is turned into a String for
     * equality; null means no error is set.
     */
    private static String error(SignUpActivity signUp, int layout) {
        CharSequence error = ((TextInputLayout) signUp.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpFromLoginCreatesTheUserAndLandsOnMain() {
        acceptTerms();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.sign_up_button).performClick();
        // The intent the login button started is used to build SignUpActivity, so any extras it
        // carries reach the sign-up screen.
        Intent toSignUp = shadowOf(login).getNextStartedActivity();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        fill(signUp, "new@example.com", "abc12345", "abc12345");
        Intent main = awaitStarted(signUp);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.velnelio.shelly.EXTRA.ONBOARDING", false));
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the login and sign-up screens are cleared from
        // the task under MainActivity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(UserRepository.INSTANCE.getAuthenticated());
    }

    @Test
    public void eachFieldIsCheckedInTurn() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, new Intent()).setup().get();
        // The same activity takes all three submits, so errors set by earlier attempts may still
        // be present when later ones are read.
        fill(signUp, "new@example", "abc12345", "abc12345");
        assertEquals(signUp.getString(R.string.email_not_valid), error(signUp, R.id.email_input_layout));
        // Eight letters fail while abc12345 passes, so a password made only of letters is
        // rejected.
        fill(signUp, "new@example.com", "abcdefgh", "abcdefgh"); // letters only
        assertEquals(signUp.getString(R.string.password_not_valid), error(signUp, R.id.password_input_layout));
        // The repeat differs only in its last digit.
        fill(signUp, "new@example.com", "abc12345", "abc12346");
        assertEquals(signUp.getString(R.string.password_mismatch_error), error(signUp, R.id.repeat_password_input_layout));
        // The email error set by the first submit must be gone once a later submit has a valid
        // email.
        assertNull(error(signUp, R.id.email_input_layout));
        // After three rejected submits no Firebase user exists and nothing was started.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }
}
