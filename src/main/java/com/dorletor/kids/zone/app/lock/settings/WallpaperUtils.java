package com.dorletor.kids.zone.app.lock.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.ResetEvent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

import android.widget.Toast;

public class WallpaperUtils {
    /**
     * Writes the bitmap into the MediaStore image collection and returns the new entry's URI.
     * Running out of memory shows a toast and returns null.
     */
    public static Uri saveBitmapToUri(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            return Uri.parse(MediaStore.Images.Media.insertImage(App.getContext().getContentResolver(), bitmap, null, null));
        } catch (OutOfMemoryError unused) {
            Toast.makeText(App.getContext(), R.string.toast_error_wallpaper_too_large, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * A URI with an authority is decoded and saved again, and the new MediaStore URI is stored in
     * its place. A URI without an authority is stored unchanged.
     */
    public static void setWallpaperFromUri(WallpaperStore wallpaperStore, Uri uri) {
        Context context = App.getContext();
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    wallpaperStore.setWallpaperUri(saveBitmapToUri(bitmap).toString());
                } catch (NullPointerException unused) {
                    Toast.makeText(context, App.getContext().getString(R.string.toast_error_wallpaper_selection), Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, whether decoding succeeds or throws.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } else {
            wallpaperStore.setWallpaperUri(uri.toString());
        }
        // Posted on every path, including when nothing was stored.
        EventBus.getDefault().post(new ResetEvent());
    }
}
