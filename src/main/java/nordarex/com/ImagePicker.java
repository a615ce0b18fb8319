package nordarex.com;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Builds the chooser between picking a photo from the gallery and taking one with the camera. The
 * callers handle both results: a gallery pick returns a Uri, the camera a "data" bitmap.
 */
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The gallery pick is the main target and the camera is offered as an extra choice. With
        // no EXTRA_OUTPUT set, the camera returns its image as the "data" extra.
        Intent chooserIntent = Intent.createChooser(pickIntent, "Seleccione una imagen");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooserIntent;
    }
}
