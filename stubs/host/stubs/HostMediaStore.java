// Stand-in for a part of the Android host that Robolectric lacks: MediaStore's insertImage from a
// file path throws inside Robolectric's ImageDecoder, so this shadow decodes the file and hands
// the bitmap to the framework's own bitmap overload, as the platform does. Listed in
// robolectric.properties.
package stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;

@Implements(MediaStore.Images.Media.class)
public class HostMediaStore {
    @Implementation
    protected static String insertImage(ContentResolver cr, String imagePath, String name, String description)
            throws FileNotFoundException {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            throw new FileNotFoundException(imagePath);
        }
        return MediaStore.Images.Media.insertImage(cr, source, name, description);
    }
}
