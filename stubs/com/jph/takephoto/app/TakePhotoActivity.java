/*
 * Stand-in for the TakePhoto photo-picking library, which no registry here serves: an Activity
 * that picks images through the system's picker and hands back the picked file's path.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

public class TakePhotoActivity extends Activity {

    private static final int PICK_CODE = 1001;
    private final TakePhoto takePhoto = new TakePhoto();

    public TakePhoto getTakePhoto() {
        return takePhoto;
    }

    public void takeSuccess(TResult result) {
    }

    public void takeFail(TResult result, String msg) {
    }

    public void takeCancel() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_CODE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            takeCancel();
            return;
        }
        Uri uri = data == null ? null : data.getData();
        String path = uri == null ? null : "file".equals(uri.getScheme()) ? uri.getPath() : queryPath(uri);
        if (path == null) {
            takeFail(new TResult(null), "No file for the picked image");
        } else {
            takeSuccess(new TResult(new TImage(path)));
        }
    }

    /**
     * The file column of a content Uri, or null.
     */
    private String queryPath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public class TakePhoto {

        /**
         * Starts the system's image picker; several images may be picked only when limit allows.
         */
        public void onPickMultiple(int limit) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
            startActivityForResult(intent, PICK_CODE);
        }
    }
}
