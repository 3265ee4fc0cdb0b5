/*
 * Shows a title-less dialog with another user's name, age, profession and round photo, read once
 * from that user's database node when the dialog is created. It also offers a button that opens
 * PersonDetailActivity for the same id. The read fills the fields only when its callback arrives,
 * so the dialog first appears with the layout's default text.
 */
package com.brilevan.heshe.Features.Search;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserProfileDialog extends Dialog {
    /**
     * Kept for starting the detail activity and for loading the photo with Glide.
     */
    private final Context context;
    private final String userId;
    private ImageView profileImage;
    private TextView nameText;
    private TextView ageText;
    private TextView genderText;
    private TextView bioText;
    private Button viewProfileButton;

    public UserProfileDialog(Context context, String userId) {
        super(context);
        this.context = context;
        this.userId = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features that
        // are requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_details);

        // The views must be looked up after setContentView, since findViewById searches the layout
        // set there.
        initializeViews();
        loadUserProfile();
    }

    private void initializeViews() {
        profileImage = findViewById(R.id.user_image);
        nameText = findViewById(R.id.user_name);
        ageText = findViewById(R.id.user_age);
        genderText = findViewById(R.id.user_gender);
        bioText = findViewById(R.id.user_bio);
        viewProfileButton = findViewById(R.id.view_profile_btn);

        // Passes the id under the key user_id, then dismisses the dialog so it does not stay open
        // over the detail screen.
        viewProfileButton.setOnClickListener(v -> {
            Intent intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("user_id", userId);
            context.startActivity(intent);
            dismiss();
        });
    }

    private void loadUserProfile() {
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(userId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.child("name").getValue(String.class);
                String profileImageUrl = snapshot.child("profileImageUrl").getValue(String.class);
                String profession = snapshot.child("profession").getValue(String.class);
                String dob = snapshot.child("dateOfBirth").getValue(String.class);

                // Each field is set only when present, so missing data leaves the layout's default
                // text. The profession is shown in the bio view.
                if (name != null) nameText.setText(name);
                if (profession != null) bioText.setText(profession);
                if (dob != null) {
                  ageText
                      .setText(
                          String.format(Locale.getDefault(), "%d years", calculateAge(dob)));
                }
                
                // An empty URL is skipped as well, leaving the layout's default image.
                if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                    Glide.with(context)
                        .load(profileImageUrl)
                        .circleCrop()
                        .into(profileImage);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

  private int calculateAge(String dob) {
    try {
      // Expects day/month/year separated by slashes. SimpleDateFormat is lenient by default, so an
      // out-of-range day rolls over instead of failing, while text that does not parse lands in
      // the catch and shows as 0 years.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
      Date birthDate = dateFormat.parse(dob);
      Calendar dobCalendar = Calendar.getInstance();
      dobCalendar.setTime(birthDate);
      
      Calendar today = Calendar.getInstance();
      
      // The year difference is reduced by one if this year's birthday has not come yet. For
      // example, a birthday in month 8, checked in month 6 of a year 25 years later, gives 25 - 1
      // = 24; on the birthday itself no decrement happens.
      int age = today.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR);
      
      if (today.get(Calendar.MONTH) < dobCalendar.get(Calendar.MONTH)
          || (today.get(Calendar.MONTH) == dobCalendar.get(Calendar.MONTH)
          && today.get(Calendar.DAY_OF_MONTH) < dobCalendar.get(Calendar.DAY_OF_MONTH))) {
        age--;
      }
      
      return age;
    } catch (ParseException e) {
      e.printStackTrace();
      return 0;
    }
  }
}
