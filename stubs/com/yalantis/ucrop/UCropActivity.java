// Stands in for com.yalantis.ucrop.UCropActivity (uCrop image cropper). A small replacement written
// for this project: there is no crop screen. In onCreate it decodes the source image through the
// ContentResolver, cuts the centred largest region with the asked aspect ratio, scales it down to
// the maximum size, writes it as JPEG to the destination (a file:// URI, as the app gives) and
// finishes with RESULT_OK and the output URI, or with UCrop.RESULT_ERROR and the Throwable that
// UCrop.getError reads.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI), output,
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f),
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri input, Uri output, float ratioX, float ratioY, int maxWidth, int maxHeight)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode image: " + input);
        }

        // The region to keep, in the source's pixels.
        int cropWidth = bounds.outWidth;
        int cropHeight = bounds.outHeight;
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if ((float) cropWidth / cropHeight > ratio) {
                cropWidth = Math.max(1, Math.round(cropHeight * ratio));
            } else {
                cropHeight = Math.max(1, Math.round(cropWidth / ratio));
            }
        }
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight));
        }

        // Decode at the coarsest power-of-two step that still leaves enough pixels for the result.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (cropWidth * scale * options.inSampleSize * 2 <= cropWidth
                && cropHeight * scale * options.inSampleSize * 2 <= cropHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode image: " + input);
        }

        float toDecoded = (float) decoded.getWidth() / bounds.outWidth;
        int width = Math.max(1, Math.min(decoded.getWidth(), Math.round(cropWidth * toDecoded)));
        int height = Math.max(1, Math.min(decoded.getHeight(), Math.round(cropHeight * toDecoded)));
        Bitmap region = Bitmap.createBitmap(decoded,
                (decoded.getWidth() - width) / 2, (decoded.getHeight() - height) / 2, width, height);

        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));
        Bitmap result = region.getWidth() == outWidth && region.getHeight() == outHeight
                ? region : Bitmap.createScaledBitmap(region, outWidth, outHeight, true);

        try (OutputStream out = new FileOutputStream(output.getPath())) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write image: " + output);
            }
        }
    }
}
