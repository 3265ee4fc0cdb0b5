/*
 * Loads the given image URL with Glide into the full-screen view, shows the caption line when
 * there is one, and closes on the close button.
 */
package com.brilevan.heshe.Features.Chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

/**
 * Shows a chat photo over the whole screen. Takes "image_url" and an optional "caption"; the
 * caption line is hidden when there is none.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        String imageUrl = getIntent().getStringExtra("image_url");
        String caption = getIntent().getStringExtra("caption");

        ImageView fullScreenImage = findViewById(R.id.full_screen_image);
        TextView captionText = findViewById(R.id.caption_text);
        ImageView closeButton = findViewById(R.id.close_button);

        // The placeholder image shows while loading and again if the URL is missing or the load
        // fails.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_placeholder)
                .into(fullScreenImage);

        // A caption of only spaces counts as none and hides the line; a caption that is not blank
        // is shown as given, without trimming.
        if (caption != null && !caption.trim().isEmpty()) {
            captionText.setVisibility(View.VISIBLE);
            captionText.setText(caption);
        } else {
            captionText.setVisibility(View.GONE);
        }

        // finish() returns to the screen that opened this one.
        closeButton.setOnClickListener(v -> finish());
    }
}
