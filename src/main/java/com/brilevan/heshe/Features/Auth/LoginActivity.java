package com.brilevan.heshe.Features.Auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brilevan.heshe.R;

/**
 * Hosts the email login form and the screens it opens, such as ForgotPasswordFragment, in one
 * fragment container.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            loadFragment(new EmailLoginFragment(), false);
        }
    }

    /**
     * Replaces the container's fragment. With addToBackStack, Back (or popBackStack) returns to
     * the fragment shown before.
     */
    public void loadFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
