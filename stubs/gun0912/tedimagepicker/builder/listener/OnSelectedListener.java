// Stands in for gun0912.tedimagepicker.builder.listener.OnSelectedListener (TedImagePicker). A
// small replacement written for this project: receives the one picked image.
package gun0912.tedimagepicker.builder.listener;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface OnSelectedListener {
    void onSelected(@NonNull Uri uri);
}
