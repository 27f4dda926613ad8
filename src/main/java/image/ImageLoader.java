package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.AppConfig;

/**
 * Fetches the shop server's pictures over HTTP off the main thread and hands each back on the
 * main thread: a failed fetch gives a null bitmap, a server in maintenance the tag "maintenance".
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String tag);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageLoadListener listener;

    public ImageLoader(Context ctx) {
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /** Loads the server picture the query names ("id=<n>"); the tag comes back unchanged. */
    public void load(Context ctx, String query, String tag) {
        fetch(AppConfig.getInstance().getServerUrl() + "image?" + query, tag);
    }

    /** Loads a static map picture; it comes back with the tag "request_map". */
    public void loadMap(Context ctx, String url, int requestId) {
        fetch(url, "request_map");
    }

    private void fetch(final String url, final String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String answerTag = tag;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        answerTag = "maintenance";
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final String resultTag = answerTag;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onImageLoaded(result, resultTag);
                        }
                    }
                });
            }
        });
    }
}
