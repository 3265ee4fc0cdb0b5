/*
 * Drives the forgot-password screen inside LoginActivity. setUp resets the backend, opens the
 * login screen, taps the forgot-password link and checks that the fragment is showing. Each test
 * then fills the email field through send and reads the latest toast and the fragment in the
 * container. A known account gets a confirmation toast and a return to EmailLoginFragment, an
 * empty field only sets an error, and an unknown address gets a failure toast and stays on the
 * screen.
 */
package com.brilevan.heshe.Features.Auth;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idle();
        // The application asks for the exact-alarm permission at start; only the app's screens count.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.forgot_password_text).performClick();
        TestSupport.idle();
        // Every test starts from this screen, so if the link stops replacing the fragment, setUp
        // fails before any test runs.
        assertTrue(shown() instanceof ForgotPasswordFragment);
    }

    /** A known email gets the reset mail and the login form comes back. */
    @Test
    public void knownEmailSendsResetAndReturnsToLogin() {
        String email = TestSupport.signUp("Ann").getEmail();
        // Signing out after signUp means the reset is requested with no one signed in, as it would
        // be for a user who forgot the password.
        FirebaseAuth.getInstance().signOut();
        send(email);

        assertEquals("Password reset email sent to " + email, ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof EmailLoginFragment);
    }

    @Test
    public void unknownOrEmptyEmailIsReportedAndStays() {
        send("");
        assertEquals("Required", ((EditText) activity.findViewById(R.id.email_input)).getError().toString());
        // The empty field is caught before any request goes out, so no toast has been shown yet.
        assertEquals(0, ShadowToast.shownToastCount());

        send(TestSupport.uniqueEmail());
        // Only the prefix is checked, because the rest of the toast carries the backend's error
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to send reset email: "));
        assertTrue(shown() instanceof ForgotPasswordFragment);

        activity.findViewById(R.id.back_button).performClick();
        TestSupport.idle();
        assertTrue(shown() instanceof EmailLoginFragment);
    }

    /**
     * All three steps run before the caller checks the outcome, so the request's result is shown
     * by the time the assertions read the toast or the container.
     */
    private void send(String email) {
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        activity.findViewById(R.id.send_reset_button).performClick();
        TestSupport.idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
