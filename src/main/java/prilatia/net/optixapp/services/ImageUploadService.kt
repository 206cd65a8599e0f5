package prilatia.net.optixapp.services

import android.content.ContentResolver
import android.net.Uri
import java.io.File

/** Picked images once they are uploaded. */
object ImageUploadService {

    /** Deletes the picked image when it is a file of the app's own; a gallery's image is left alone. */
    fun deleteImage(uri: Uri) {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path ?: return).delete()
        }
    }
}
