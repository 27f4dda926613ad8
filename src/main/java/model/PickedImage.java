package model;

import android.net.Uri;

/**
 * A picture the member picked, readable through the content resolver.
 */
public class PickedImage {

    private final Uri uri;

    public PickedImage(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
