// Stands in for gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener (TedImagePicker). A
// small replacement written for this project: receives the picked images.
package gun0912.tedimagepicker.builder.listener;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnMultiSelectedListener {
    void onSelected(@NonNull List<? extends Uri> uriList);
}
