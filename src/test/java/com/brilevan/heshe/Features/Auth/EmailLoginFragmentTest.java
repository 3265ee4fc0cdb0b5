/*
 * Robolectric tests for the email sign-in and registration form shown in LoginActivity, run
 * against the test backend. The toggle text switches the form to registration, which shows the
 * name and confirm-password fields, and the same login button then registers instead of signing
 * in. The helpers type() fills fields, click() taps views, and error() reads a field's error. The
 * tests check the stored users record, the screen started next, toasts, field validation, the
 * password mask and the tick that marks a matching confirmation.
 */
package com.brilevan.heshe.Features.Auth;

import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister.AddProfileDetailsActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginFragmentTest {

    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        // Idling lets start-up work finish before the started-activity queue is cleared.
        TestSupport.idle();
        // The application asks for the exact-alarm permission at start; only the app's screens count.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Registration creates the account and users/<uid>, then opens the profile wizard. */
    @Test
    public void registerCreatesAccountAndOpensWizard() {
        // A fresh address for each run keeps the account from colliding with one created earlier.
        String email = TestSupport.uniqueEmail();
        click(R.id.toggle_mode_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.name_layout).getVisibility());
        register("Ann", email, "secret123", "secret123");
        // Registration finishes through several asynchronous steps, so the test idles until the
        // next screen has been started.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("Ann", user.getDisplayName());
        // The users record must hold the uid, name and email, a numeric createdAt and
        // profileCompleted set to false.
        Map<?, ?> stored = (Map<?, ?>) TestSupport.read("users/" + user.getUid());
        assertEquals(user.getUid(), stored.get("userId"));
        assertEquals("Ann", stored.get("name"));
        assertEquals(email, stored.get("email"));
        assertTrue(stored.get("createdAt") instanceof Number);
        assertEquals(false, stored.get("profileCompleted"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddProfileDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The wizard receives the new uid in the USER_ID extra.
        assertEquals(user.getUid(), next.getStringExtra("USER_ID"));
        assertEquals("Registration successful!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Back once the account exists: users/<uid> is still written, and nothing crashes or opens. */
    @Test
    public void leavingWhileRegistrationFinishesDoesNotCrash() {
        click(R.id.toggle_mode_text);
        register("Ann", TestSupport.uniqueEmail(), "secret123", "secret123");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Runs one main-looper task at a time until the display name is set, so back is pressed
        // after the account exists but before registration completes.
        while (user.getDisplayName() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The activity is torn down fully while the database write may still be pending.
        controller.pause().stop().destroy();
        TestSupport.idleUntil(() -> TestSupport.read("users/" + user.getUid()) != null);

        assertEquals("Ann", TestSupport.read("users/" + user.getUid() + "/name"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Every field shows its own error, and nothing is sent while one is wrong. */
    @Test
    public void registerShowsEachFieldsErrorAndSendsNothing() {
        click(R.id.toggle_mode_text);
        // With all four fields empty, each one must report Required.
        register("", "", "", "");
        assertEquals("Required", error(R.id.name_input));
        assertEquals("Required", error(R.id.email_input));
        assertEquals("Required", error(R.id.password_input));
        assertEquals("Required", error(R.id.confirm_password_input));

        // The name is valid, so its error clears; abc is not an email, 12345 is five characters,
        // one short of six, and the confirmation differs by one digit.
        register("Ann", "abc", "12345", "12346");
        assertNull(error(R.id.name_input));
        assertEquals("Invalid email", error(R.id.email_input));
        assertEquals("Password must be at least 6 characters", error(R.id.password_input));
        assertEquals("Passwords do not match", error(R.id.confirm_password_input));

        TestSupport.idle();
        // No account, no users node and no screen show that validation stopped the request before
        // it reached the backend.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(TestSupport.read("users"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registeringATakenEmailReportsTheFailure() {
        // An account with this email already exists and is signed out, so registering it again
        // must fail.
        String email = TestSupport.signUp("Bob").getEmail();
        FirebaseAuth.getInstance().signOut();
        click(R.id.toggle_mode_text);
        register("Ann", email, "secret123", "secret123");
        TestSupport.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration failed: "));
        // After the failure the login button is visible and no users node was written.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(TestSupport.read("users"));
    }

    /** The right password opens the main screen. */
    @Test
    public void signInOpensMainScreen() {
        String email = TestSupport.signUp("Ann").getEmail();
        FirebaseAuth.getInstance().signOut();
        // TestSupport.PASSWORD is the password the signUp helper gave the account.
        signIn(email, TestSupport.PASSWORD);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsReportedAndStays() {
        String email = TestSupport.signUp("Ann").getEmail();
        FirebaseAuth.getInstance().signOut();
        signIn(email, "wrong-password");

        // A wrong password shows the failure toast, leaves nobody signed in, keeps the screen open
        // and the button visible.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication failed: "));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void eyeTogglesMaskAndTickFollowsConfirmation() {
        EditText password = activity.findViewById(R.id.password_input);
        password.setText("secret123");
        // The eye icon alternates between showing the text and masking it.
        click(R.id.password_eye_icon);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(R.id.password_eye_icon);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(R.id.toggle_mode_text);
        View tick = activity.findViewById(R.id.confirm_password_status_icon);
        EditText confirm = activity.findViewById(R.id.confirm_password_input);
        // The tick shows only while the confirmation equals the password: one character short
        // hides it, an exact match shows it, and changing the password afterwards hides it again.
        confirm.setText("secret12");
        assertEquals(View.GONE, tick.getVisibility());
        confirm.setText("secret123");
        assertEquals(View.VISIBLE, tick.getVisibility());
        password.setText("secret1234");
        assertEquals(View.GONE, tick.getVisibility());
    }

    private void signIn(String email, String password) {
        type(R.id.email_input, email);
        type(R.id.password_input, password);
        click(R.id.login_button);
        // signIn idles so the outcome is known on return; register does not, which leaves each
        // caller to decide how far to run the looper.
        TestSupport.idle();
    }

    private void register(String name, String email, String password, String confirm) {
        type(R.id.name_input, name);
        type(R.id.email_input, email);
        type(R.id.password_input, password);
        type(R.id.confirm_password_input, confirm);
        click(R.id.login_button);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null when the field has no error, so a cleared error can be checked with assertNull.
     */
    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
