/*
 * Collects an email address, checks that it is non-empty and shaped like an email, then asks
 * Firebase Auth to send a password reset mail to it. While the request is pending, setLoading
 * swaps the send button for the progress bar and disables the field. When the request finishes,
 * success shows a toast and pops this fragment; failure shows the error and leaves the form open
 * for another try. The back arrow pops the fragment directly.
 */
package com.brilevan.heshe.Features.Auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.R;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Asks for the account's email and sends Firebase's password reset mail to it. Shown by
 * LoginActivity on top of the login form, which Back and a successful send return to.
 */
public class ForgotPasswordFragment extends Fragment {

    private static final String TAG = "forgotPasswordFragment";

    private EditText emailEditText;
    private Button sendButton;
    private ProgressBar progressBar;

    /**
     * Taken once in onCreate, which runs before onCreateView, so it is ready before either click
     * handler can fire.
     */
    private FirebaseAuth mAuth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        emailEditText = view.findViewById(R.id.email_input);
        sendButton = view.findViewById(R.id.send_reset_button);
        progressBar = view.findViewById(R.id.progressBar);
        ImageView backButton = view.findViewById(R.id.back_button);

        backButton.setOnClickListener(v -> backToLogin());
        sendButton.setOnClickListener(v -> sendResetEmail());

        return view;
    }

    private void sendResetEmail() {
        String email = emailEditText.getText().toString().trim();

        // The empty check comes first, so a blank field shows "Required" rather than "Invalid
        // email".
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Required");
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError("Invalid email");
            return;
        }
        // Clears an error left by an earlier bad entry once the address passes both checks.
        emailEditText.setError(null);

        // Hiding the button also blocks a second tap, so only one reset request runs at a time.
        setLoading(true);
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> {
                    // The fragment may have left the screen while the request was pending.
                    if (!isAdded()) {
                        return;
                    }
                    // The form is restored in both outcomes, and it stays usable on failure so the
                    // user can retry.
                    setLoading(false);
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Password reset email sent to " + email);
                        Toast.makeText(requireContext(), "Password reset email sent to " + email,
                                Toast.LENGTH_SHORT).show();
                        backToLogin();
                    } else {
                        Log.w(TAG, "sendPasswordResetEmail:failure", task.getException());
                        Toast.makeText(requireContext(), "Failed to send reset email: " +
                                task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void backToLogin() {
        // Returns to the previous fragment only if the transaction that showed this one was added
        // to the back stack; otherwise there is nothing to pop.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The three views change together: true hides the button, shows the spinner and disables the
     * field, and false reverses all three.
     */
    private void setLoading(boolean isLoading) {
        sendButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        emailEditText.setEnabled(!isLoading);
    }
}
