/*
 * Runs one screen that switches between signing in and creating an account with email and password
 * through Firebase Auth. isLoginMode decides which fields updateUI shows, which checks
 * validateForm applies and whether the button calls loginUser or registerUser. Registration chains
 * three asynchronous steps: create the account, set its display name, then write a users/<uid>
 * record through FirebaseUtils.saveToDatabase. Each path ends by opening MainActivity or
 * AddProfileDetailsActivity, or by showing a toast. setLoading locks the form while a request
 * runs, and each completion branch unlocks it.
 */
package com.brilevan.heshe.Features.Auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.Base.HeSheApplication;
import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister.AddProfileDetailsActivity;
import com.brilevan.heshe.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class EmailLoginFragment extends Fragment {

    private static final String TAG = "emailLoginFragment";

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextView toggleModeTextView;
    private TextView forgotPasswordTextView;
    private ImageView backButton;
    private TextView titleTextView;
    private ProgressBar progressBar;

    private EditText nameEditText;
    private EditText confirmPasswordEditText;
    private LinearLayout nameLayout;
    private LinearLayout confirmPasswordLayout;

    private ImageView passwordEyeIcon;
    private ImageView confirmPasswordStatusIcon;

    /**
     * Must not change while a request runs, because setLoading re-enables the name field only in
     * register mode; disabling the toggle link during loading keeps it fixed.
     */
    private boolean isLoginMode = true;  // Toggle between login and register
    private boolean isPasswordVisible = false;  // Track password visibility state

    /**
     * Resolved in onCreate, before any view or click handler exists, so the handlers always find
     * it set.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference dbRef;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefers the application's shared instances and falls back to the SDK defaults when they
        // are null.
        mAuth = HeSheApplication.getInstance().getFirebaseAuth();
        dbRef = HeSheApplication.getInstance().getDatabaseReference();

        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }

        if (dbRef == null) {
            dbRef = FirebaseDatabase.getInstance().getReference();
        }
    }

    /**
     * Binds the views, renders the current mode and wires the listeners. isLoginMode is a field,
     * so a view rebuilt for the same fragment instance shows the mode the fragment was left in.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_login, container, false);

        emailEditText = view.findViewById(R.id.email_input);
        passwordEditText = view.findViewById(R.id.password_input);
        nameEditText = view.findViewById(R.id.name_input);
        nameLayout = view.findViewById(R.id.name_layout);
        loginButton = view.findViewById(R.id.login_button);
        toggleModeTextView = view.findViewById(R.id.toggle_mode_text);
        forgotPasswordTextView = view.findViewById(R.id.forgot_password_text);
        backButton = view.findViewById(R.id.back_button);
        titleTextView = view.findViewById(R.id.title_text);
        progressBar = view.findViewById(R.id.progressBar);

        confirmPasswordEditText = view.findViewById(R.id.confirm_password_input);
        passwordEyeIcon = view.findViewById(R.id.password_eye_icon);
        confirmPasswordStatusIcon = view.findViewById(R.id.confirm_password_status_icon);
        confirmPasswordLayout = view.findViewById(R.id.confirm_password_layout);

        // Setup the initial UI state (login vs register)
        updateUI();

        // Nothing is sent unless every check passes; the mode at the moment of the click picks the
        // request.
        loginButton.setOnClickListener(v -> {
            if (validateForm()) {
                if (isLoginMode) {
                    loginUser();
                } else {
                    registerUser();
                }
            }
        });

        // Typed text is kept across the switch; only labels and visible rows change.
        toggleModeTextView.setOnClickListener(v -> {
            isLoginMode = !isLoginMode;
            updateUI();
        });

        // Assumes the host is LoginActivity; any other host throws ClassCastException here.
        forgotPasswordTextView.setOnClickListener(v -> {
            ((LoginActivity) requireActivity()).loadFragment(new ForgotPasswordFragment(), true);
        });

        // Pops the activity's fragment back stack; if nothing is on the stack, the call does
        // nothing.
        backButton.setOnClickListener(v -> {
            // Use activity's fragment manager for back navigation
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        // Password visibility toggle
        passwordEyeIcon.setOnClickListener(v -> {
            togglePasswordVisibility();
        });

        // Confirm password validation
        if (confirmPasswordEditText != null) {
            // Both the confirmation and the password field re-run the match check, so the check
            // mark follows edits to either one. Each edit runs it twice, from onTextChanged and
            // afterTextChanged, with the same result.
            confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Not used
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateConfirmPasswordStatus();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateConfirmPasswordStatus();
                }
            });

            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Not used
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateConfirmPasswordStatus();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateConfirmPasswordStatus();
                }
            });
        }

        return view;
    }

    /**
     * Login mode hides the name and confirmation rows with GONE so they take no space, while in
     * register mode the forgot-password link becomes INVISIBLE and keeps its space in the layout.
     */
    private void updateUI() {
        if (isLoginMode) {
            titleTextView.setText("Login to your account");
            loginButton.setText("Login");
            toggleModeTextView.setText("Don't have an account? Sign up");
            forgotPasswordTextView.setVisibility(View.VISIBLE);

            // Hide registration-specific fields in login mode
            nameLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.GONE);
        } else {
            titleTextView.setText("Create new account");
            loginButton.setText("Register");
            toggleModeTextView.setText("Already have an account? Login");
            forgotPasswordTextView.setVisibility(View.INVISIBLE);

            // Show registration-specific fields in register mode
            nameLayout.setVisibility(View.VISIBLE);
            confirmPasswordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks every field instead of stopping at the first error, so all problems are marked in one
     * pass, and each passing field has its old error cleared. Example: in register mode with a
     * valid email and name, password "12345" and confirmation "12345" fail only on length (5 < 6),
     * because the two still match.
     */
    private boolean validateForm() {
        boolean valid = true;

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Required");
            valid = false;
        } else if (!isValidEmail(email)) {
            emailEditText.setError("Invalid email");
            valid = false;
        } else {
            emailEditText.setError(null);
        }

        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("Required");
            valid = false;
        } else if (password.length() < 6) {
            passwordEditText.setError("Password must be at least 6 characters");
            valid = false;
        } else {
            passwordEditText.setError(null);
        }

        // Name and confirmation are checked only when registering, so login never depends on those
        // hidden fields.
        if (!isLoginMode) {
            String name = nameEditText.getText().toString();
            if (TextUtils.isEmpty(name)) {
                nameEditText.setError("Required");
                valid = false;
            } else {
                nameEditText.setError(null);
            }

            // Validate confirm password
            String confirmPassword = confirmPasswordEditText.getText().toString();
            if (TextUtils.isEmpty(confirmPassword)) {
                confirmPasswordEditText.setError("Required");
                valid = false;
            } else if (!password.equals(confirmPassword)) {
                confirmPasswordEditText.setError("Passwords do not match");
                valid = false;
            } else {
                confirmPasswordEditText.setError(null);
            }
        }

        return valid;
    }

    /**
     * Uses the platform's EMAIL_ADDRESS pattern, and matches() requires the whole string to fit
     * it.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The listener is bound to the activity, so Firebase drops it if the activity stops before
     * sign-in completes.
     */
    private void loginUser() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        Log.d(TAG, "Attempting to sign in with email: " + email);

        setLoading(true);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(requireActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        setLoading(false);
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d(TAG, "signInWithEmail:success");
                            Toast.makeText(requireContext(), "Login successful", Toast.LENGTH_SHORT).show();

                            // Navigate to MainActivity
                            Intent intent = new Intent(requireActivity(), MainActivity.class);
                            startActivity(intent);
                            // Finishing the activity removes the login screen, so Back from
                            // MainActivity does not return to it.
                            requireActivity().finish();
                        } else {
                            // Sign in fails
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            // A failed task carries its exception, and its message is shown to the
                            // user unchanged.
                            Toast.makeText(requireContext(), "Authentication failed: " + task.getException().getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The loading state stays on through all three steps; only the failure branches here and the
     * callbacks in saveUserDataToDatabase turn it off.
     */
    private void registerUser() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String name = nameEditText.getText().toString();

        Log.d(TAG, "Attempting to create user with email: " + email);

        setLoading(true);
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(requireActivity(), task -> {
                    if (task.isSuccessful()) {
                        // Sign up success, update profile with name
                        Log.d(TAG, "createUserWithEmail:success");
                        // A successful createUserWithEmailAndPassword signs the new account in, so
                        // getCurrentUser returns it here.
                        FirebaseUser user = mAuth.getCurrentUser();

                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(name)
                                .build();

                        // The database record is written only after the display name is set. If
                        // that step fails, the account exists but no users/<uid> record is
                        // written, and the user stays on this screen.
                        user.updateProfile(profileUpdates)
                                .addOnCompleteListener(profileTask -> {
                                    if (profileTask.isSuccessful()) {
                                        Log.d(TAG, "User profile updated.");

                                        // Save user info to Realtime Database
                                        saveUserDataToDatabase(user.getUid(), name, email);
                                    } else {
                                        // Loading is cleared before the isAdded check, so the flag
                                        // resets even when no toast can be shown.
                                        setLoading(false);
                                        Log.w(TAG, "updateProfile:failure", profileTask.getException());
                                        // The user may have left the screen while the request was
                                        // pending.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        Toast.makeText(requireContext(), "Failed to update profile: " +
                                                profileTask.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        // Registration failed
                        setLoading(false);
                        Log.w(TAG, "createUserWithEmail:failure", task.getException());
                        Toast.makeText(requireContext(), "Registration failed: " +
                                task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * createdAt is the device clock in milliseconds, and profileCompleted starts false. Success
     * and failure both open AddProfileDetailsActivity with USER_ID unless the user has left the
     * screen; failure only adds a toast. The write merges, so other keys already at users/<uid>
     * are kept.
     */
    private void saveUserDataToDatabase(String userId, String name, String email) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("userId", userId);
        userData.put("name", name);
        userData.put("email", email);
        userData.put("createdAt", System.currentTimeMillis());
        userData.put("profileCompleted", false);

        // Uses the same users/<uid> key form that FirebaseUtils.getCachedUserProfile looks up, but
        // saving does not fill that cache; only reads through getDatabaseData do.
        String userPath = "users/" + userId;

        FirebaseUtils.saveToDatabase(userPath, userData, new FirebaseUtils.DatabaseCallback() {
            @Override
            public void onSuccess() {
                // Loading is cleared first. The isAdded check then stops the toast and navigation
                // when the fragment is detached, since requireContext and requireActivity would
                // throw.
                setLoading(false);
                Log.d(TAG, "User data saved to Realtime Database");
                // The user may have left the screen while the write was pending.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(requireContext(), "Registration successful!", Toast.LENGTH_SHORT).show();

                // Navigate to profile completion screen
                Intent intent = new Intent(requireActivity(), AddProfileDetailsActivity.class);
                intent.putExtra("USER_ID", userId);
                startActivity(intent);
                // Finishing the activity keeps Back from returning to the registration form.
                requireActivity().finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                setLoading(false);
                Log.e(TAG, "Error saving user data: " + errorMessage);
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(requireContext(), "Error saving user data: " +
                        errorMessage, Toast.LENGTH_SHORT).show();

                // Still navigate to profile screen even if saving failed
                Intent intent = new Intent(requireActivity(), AddProfileDetailsActivity.class);
                intent.putExtra("USER_ID", userId);
                startActivity(intent);
                requireActivity().finish();
            }
        });
    }

    /**
     * Hiding the button, rather than disabling it, prevents a second submit while a request runs.
     * The toggle link is disabled too, so the mode cannot change before loading ends, and the name
     * field is re-enabled in the same mode it was disabled in. The confirmation field is switched
     * in both modes even though it is hidden when logging in.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            loginButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            emailEditText.setEnabled(!isLoading);
            passwordEditText.setEnabled(!isLoading);
            toggleModeTextView.setEnabled(!isLoading);
            forgotPasswordTextView.setEnabled(!isLoading);

            confirmPasswordEditText.setEnabled(!isLoading);

            if (!isLoginMode) {
                nameEditText.setEnabled(!isLoading);
            }
        } else {
            loginButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emailEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            toggleModeTextView.setEnabled(true);
            forgotPasswordTextView.setEnabled(true);

            confirmPasswordEditText.setEnabled(true);

            if (!isLoginMode) {
                nameEditText.setEnabled(true);
            }
        }
    }

    /**
     * The eye icon shows ic_eye_off while the text is masked and ic_eye while it is shown. Only
     * the main password field changes; the confirmation field keeps its own masking. Switching the
     * transformation moves the cursor, so it is put back at the end.
     */
    private void togglePasswordVisibility() {
        if (isPasswordVisible) {
            // Hide password
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEyeIcon.setImageResource(R.drawable.ic_eye_off);
        } else {
            // Show password
            passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordEyeIcon.setImageResource(R.drawable.ic_eye);
        }
        // Toggle flag
        isPasswordVisible = !isPasswordVisible;

        // Move cursor to end of text
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    /**
     * Shows a green check only when the confirmation is non-empty and exactly equals the password.
     * A mismatch just hides the icon, and validateForm supplies the error text on submit. Example:
     * password "secret1" with confirmation "secret" hides it, and typing the final "1" shows the
     * check.
     */
    private void updateConfirmPasswordStatus() {
        // Either view may be missing from the layout, and this guard lets the watchers run without
        // them.
        if (confirmPasswordEditText == null || confirmPasswordStatusIcon == null) {
            return;
        }

        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        if (confirmPassword.isEmpty()) {
            confirmPasswordStatusIcon.setVisibility(View.GONE);
        } else if (password.equals(confirmPassword)) {
            confirmPasswordStatusIcon.setImageResource(R.drawable.ic_check);
            confirmPasswordStatusIcon.setVisibility(View.VISIBLE);
            // Change color to green
            DrawableCompat.setTint(
                    confirmPasswordStatusIcon.getDrawable(),
                    ContextCompat.getColor(requireContext(), R.color.green)
            );
        } else {
            confirmPasswordStatusIcon.setVisibility(View.GONE);
        }
    }
}
