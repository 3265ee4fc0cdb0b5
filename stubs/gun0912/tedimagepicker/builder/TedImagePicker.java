// Stands in for gun0912.tedimagepicker.builder.TedImagePicker (TedImagePicker image picker). A
// small replacement written for this project: instead of its own gallery screen it starts
// TedImagePickerActivity, which asks Android for images (ACTION_GET_CONTENT, image/*) and hands
// the chosen URI(s) to the listener. buttonText, backButton and showCameraTile are accepted for
// the app's calls and change nothing; title becomes the picker activity's title.
package gun0912.tedimagepicker.builder;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

public class TedImagePicker {
    private TedImagePicker() {
    }

    @NonNull
    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private int maxCount = Integer.MAX_VALUE;
        private String maxCountMessage;

        Builder(Context context) {
            this.context = context;
        }

        @NonNull
        public Builder title(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder buttonText(@NonNull String buttonText) {
            return this;
        }

        @NonNull
        public Builder backButton(@DrawableRes int backButton) {
            return this;
        }

        @NonNull
        public Builder showCameraTile(boolean showCameraTile) {
            return this;
        }

        /** At most maxCount images are handed on; the message is shown when more were chosen. */
        @NonNull
        public Builder max(int maxCount, @NonNull String maxCountMessage) {
            this.maxCount = maxCount;
            this.maxCountMessage = maxCountMessage;
            return this;
        }

        public void start(@NonNull OnSelectedListener listener) {
            TedImagePickerActivity.pendingSingle = listener;
            TedImagePickerActivity.pendingMulti = null;
            launch(false);
        }

        public void startMultiImage(@NonNull OnMultiSelectedListener listener) {
            TedImagePickerActivity.pendingSingle = null;
            TedImagePickerActivity.pendingMulti = listener;
            launch(true);
        }

        private void launch(boolean multiple) {
            Intent intent = new Intent(context, TedImagePickerActivity.class)
                    .putExtra(TedImagePickerActivity.EXTRA_TITLE, title)
                    .putExtra(TedImagePickerActivity.EXTRA_MULTIPLE, multiple)
                    .putExtra(TedImagePickerActivity.EXTRA_MAX_COUNT, maxCount)
                    .putExtra(TedImagePickerActivity.EXTRA_MAX_COUNT_MESSAGE, maxCountMessage);
            context.startActivity(intent);
        }
    }
}
