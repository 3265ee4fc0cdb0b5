// Stands in for the picker screen of TedImagePicker (gun0912.tedimagepicker). A small replacement
// written for this project: it shows nothing of its own; it asks Android for images with
// ACTION_GET_CONTENT (image/*, EXTRA_ALLOW_MULTIPLE for startMultiImage), hands the chosen URI(s)
// (at most the builder's max) to the listener kept by TedImagePicker.Builder, and finishes. A
// cancelled pick calls no listener, as with the real picker.
package gun0912.tedimagepicker.builder;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

public class TedImagePickerActivity extends Activity {
    static final String EXTRA_TITLE = "gun0912.tedimagepicker.TITLE";
    static final String EXTRA_MULTIPLE = "gun0912.tedimagepicker.MULTIPLE";
    static final String EXTRA_MAX_COUNT = "gun0912.tedimagepicker.MAX_COUNT";
    static final String EXTRA_MAX_COUNT_MESSAGE = "gun0912.tedimagepicker.MAX_COUNT_MESSAGE";
    private static final int REQUEST_PICK = 1;

    /** A listener cannot travel in an Intent, so the builder leaves it here. */
    static OnSelectedListener pendingSingle;
    static OnMultiSelectedListener pendingMulti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (savedInstanceState != null) {
            // Recreated while Android's picker is open: its result still comes here.
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (getIntent().getBooleanExtra(EXTRA_MULTIPLE, false)) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnSelectedListener single = pendingSingle;
        OnMultiSelectedListener multi = pendingMulti;
        pendingSingle = null;
        pendingMulti = null;
        finish();

        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            return;
        }

        if (multi != null) {
            int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
            if (uris.size() > max) {
                Toast.makeText(this, getIntent().getStringExtra(EXTRA_MAX_COUNT_MESSAGE), Toast.LENGTH_SHORT).show();
                uris = new ArrayList<>(uris.subList(0, max));
            }
            multi.onSelected(uris);
        } else if (single != null) {
            single.onSelected(uris.get(0));
        }
    }
}
