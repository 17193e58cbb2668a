/*
 * Every method hands its work to the shared disk I/O executor and returns a LiveData at once,
 * which postValue fills when the job ends. uploadBytes writes the camera's JPEG bytes unchanged.
 * uploadUri decodes a picked photo, redraws it rotated and mirrored, lays the filter over the
 * whole frame and re-encodes it. fetchString does a plain GET. Pictures go through newFile, each
 * under a fresh unique name, so no call overwrites an earlier picture.
 */
package com.selrodor.live.repository;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.photo.HttpClients;
import com.selrodor.live.utils.photo.ResourceUtils;
import com.selrodor.live.utils.photo.SelfieCamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The selfie cam's pictures, written to files of the app, and the pages it fetches. Work runs off
 * the main thread; each call answers with a LiveData that gets the result once it is there.
 */
public class UploadRepository {
    private static final String TAG = "UploadRepository";
    private static final String PICTURES_DIR = "selfies";
    private static final long TIMEOUT_MS = 30_000L;

    public static final class BytesRequest {
        final byte[] bytes;
        /**
         * Degrees the picture must turn to stand upright; it is only kept beside the file, not
         * applied to the bytes.
         */
        final int rotation;

        public BytesRequest(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    public static final class UriRequest {
        /**
         * Not used for the picture; it is passed back in the result so the caller can tell the
         * answers apart.
         */
        final String type;
        final Uri photo;
        final String filter;
        final int rotation;

        public UriRequest(String type, Uri photo, String filter, int rotation) {
            this.type = type;
            this.photo = photo;
            this.filter = filter;
            this.rotation = rotation;
        }
    }

    private final Context mContext;
    private final Executor mExecutor = AppExecutors.getInstance().diskIO();

    public UploadRepository(Application application) {
        mContext = application;
    }

    /**
     * The JPEG written to a new file, with its rotation; null when it can't be written.
     */
    public LiveData<SelfieCamUtils.SavedImage> uploadBytes(BytesRequest request) {
        final MutableLiveData<SelfieCamUtils.SavedImage> result = new MutableLiveData<>();
        mExecutor.execute(() -> {
            try {
                final File file = newFile();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(request.bytes);
                }
                result.postValue(new SelfieCamUtils.SavedImage(Uri.fromFile(file), request.rotation));
            } catch (IOException e) {
                Log.e(TAG, "Cannot keep the picture", e);
                result.postValue(null);
            }
        });
        return result;
    }

    /**
     * The photo as the selfie cam shows it (turned upright, mirrored) with the filter image (a
     * drawable name or a URL; none when null) drawn over it, written to a new JPEG file: the
     * request's type with the file's Uri, or with null when it fails.
     */
    public LiveData<Pair<String, Uri>> uploadUri(UriRequest request) {
        final MutableLiveData<Pair<String, Uri>> result = new MutableLiveData<>();
        mExecutor.execute(() -> {
            Uri uri = null;
            try {
                uri = compose(request);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot make the picture", e);
            }
            result.postValue(new Pair<>(request.type, uri));
        });
        return result;
    }

    /**
     * The body of a GET of the URL; null when the URL is null or the request fails.
     */
    public LiveData<String> fetchString(String url) {
        final MutableLiveData<String> result = new MutableLiveData<>();
        // A null URL is answered at once, without going through the executor.
        if (url == null) {
            result.postValue(null);
            return result;
        }
        mExecutor.execute(() -> result.postValue(fetch(url)));
        return result;
    }

    private Uri compose(UriRequest request) throws IOException {
        final Bitmap photo;
        try (InputStream in = mContext.getContentResolver().openInputStream(request.photo)) {
            photo = BitmapFactory.decodeStream(in);
        }
        if (photo == null) throw new IOException("Not a picture: " + request.photo);

        // A quarter turn swaps the sides: a 4000×3000 photo with rotation 90 gives a 3000×4000
        // canvas, while 0 or 180 keep it 4000×3000.
        final boolean turned = request.rotation % 180 != 0;
        final int width = turned ? photo.getHeight() : photo.getWidth();
        final int height = turned ? photo.getWidth() : photo.getHeight();
        final Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(picture);

        // turned and mirrored as CUESelfieCamFragment shows it
        final Matrix matrix = new Matrix();
        // The photo's centre is moved to the origin, turned back by the rotation, mirrored left to
        // right, then moved to the canvas centre. Turning about the centre keeps the picture on
        // the canvas: at rotation 90 the centre (2000,1500) of a 4000×3000 photo lands on
        // (1500,2000).
        matrix.postTranslate(-photo.getWidth() / 2f, -photo.getHeight() / 2f);
        matrix.postRotate(360 - request.rotation);
        matrix.postScale(-1f, 1f);
        matrix.postTranslate(width / 2f, height / 2f);
        canvas.drawBitmap(photo, matrix, null);

        if (request.filter != null) {
            final Bitmap filter = loadFilter(request.filter);
            // An unreadable filter fails the whole picture instead of saving it without the
            // overlay.
            if (filter == null) throw new IOException("No filter image: " + request.filter);
            // A null source rect takes the whole filter, which is stretched over the full canvas
            // whatever its own size.
            canvas.drawBitmap(filter, null, new Rect(0, 0, width, height), null);
        }

        final File file = newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private Bitmap loadFilter(String source) throws IOException {
        final int resId = ResourceUtils.getResourceId(mContext, source);
        // A drawable with that name wins; the source is tried as a URL only when the lookup gives
        // 0.
        if (resId > 0) return BitmapFactory.decodeResource(mContext.getResources(), resId);

        final Request request = new Request.Builder().url(source).build();
        try (Response response = HttpClients.Default.INSTANCE.create(TIMEOUT_MS).newCall(request).execute()) {
            final ResponseBody body = response.body();
            // A failed status, a missing body or an undecodable image all give null, which compose
            // reports as a missing filter.
            return response.isSuccessful() && body != null ? BitmapFactory.decodeStream(body.byteStream()) : null;
        }
    }

    private String fetch(String url) {
        try (Response response = HttpClients.Default.INSTANCE.create(TIMEOUT_MS).newCall(new Request.Builder().url(url).build()).execute()) {
            final ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : null;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot fetch " + url, e);
            return null;
        }
    }

    private File newFile() throws IOException {
        final File dir = new File(mContext.getFilesDir(), PICTURES_DIR);
        // The folder is made on first use, and a failed mkdirs becomes an IOException for the
        // callers' catch.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot make " + dir);
        // createTempFile inserts a unique part between prefix and suffix, so each call makes a
        // new, empty file that stays after the process ends.
        return File.createTempFile("selfie_", ".jpg", dir);
    }
}
