/*
 * Loads, orients, scales and encodes photos, and creates image files in the app's external
 * pictures directory. decodeSampledBitmapFromUri drives the load path: it reads the bounds, picks
 * a sample size with calculateInSampleSize, decodes, then applies the EXIF rotation through
 * rotatePhoto, opening a new stream for each pass. The file helpers return null when external
 * storage is not mounted, and contentUriFromFile turns a created file into a content URI.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoUtil {

    public static boolean isExternalDirMounted() {
        // MEDIA_MOUNTED means mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // rotates the bitmap to match the EXIF orientation stored in the image that source reads
    public static Bitmap rotatePhoto(Bitmap bitmap, InputStream source) {

        if(bitmap == null)
            return null;

        Matrix matrix;
        try {
            ExifInterface exif = new ExifInterface(source);
            // A missing tag reads as 1, normal orientation, which gives angle 0; orientations
            // other than the three rotations also give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            int rotationAngle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            // A 90 or 270 rotation swaps width and height in the result. On IOException the input
            // bitmap is returned unrotated.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The ratio uses the shorter side. Example: 4000x3000 with 1000x1000 requested: width is
        // larger, so 3000/1000 rounds to 3.
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri imageUri, int reqWidth, int reqHeight) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            // Decoding consumes the stream, so each of the three passes opens a fresh one.
            try (InputStream boundsStream = context.getContentResolver().openInputStream(imageUri)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream decodeStream = context.getContentResolver().openInputStream(imageUri)) {
                // Returns null for undecodable data; rotatePhoto then also returns null.
                bitmap = BitmapFactory.decodeStream(decodeStream, null, options);
            }

            // applies the EXIF orientation of the source, read through the resolver as a content
            // URI has no file path
            try (InputStream exifStream = context.getContentResolver().openInputStream(imageUri)) {
                bitmap = rotatePhoto(bitmap, exifStream);
            }


        } catch (Exception e) {
            // Any exception while opening or decoding yields null.
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        String encodedResult = null;

        try {
            // bitmap to bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80; Base64.DEFAULT inserts line breaks in the output. A null bitmap
            // or any failure yields null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] photoBytes = baos.toByteArray();

            // bytes to base64 string
            encodedResult = Base64.encodeToString(photoBytes, Base64.DEFAULT);

        } catch (Exception e) {
        }
        return encodedResult;

    }

    public static Bitmap createBitmapWithSizeAndBitmap(int finalSize, Bitmap bitmap){

        Bitmap scaledBitmap;
        if(bitmap.getHeight()>bitmap.getWidth()){
            // The shorter side becomes finalSize and the other keeps the aspect ratio by integer
            // division: 1000x2000 at 500 gives 500x1000.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalSize, bitmap.getHeight()*finalSize/bitmap.getWidth(), false);
        }else {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*finalSize/bitmap.getHeight(), finalSize, false);
        }
        return scaledBitmap;
    }

    public static File createFileInExternalPictureFilesDir(Context context) throws IOException {
        if (!isExternalDirMounted())
            return null;

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile adds a random number between the prefix and .jpg, so names stay unique
        // within the same second.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File imagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!imagePath.exists())
            imagePath.mkdirs();

        return File.createTempFile(imageFileName, ".jpg", imagePath);
    }

    public static File createFileInExternalPictureFilesDir(Context context, String fileName) throws IOException {
        if (!isExternalDirMounted())
            return null;

        File imagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!imagePath.exists())
            imagePath.mkdirs();

        // createTempFile needs a prefix of at least three characters.
        return File.createTempFile(fileName, ".jpg", imagePath);
    }

    public static File getPNGFileFromExternalDirectory(Context context, String fileName) throws IOException {
        if (!isExternalDirMounted())
            return null;
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Only builds the path; it creates no file or directory.
        return new File(path, fileName + ".png");
    }

    public static Uri contentUriFromFile(Context context, File file) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path that provider exposes.
        return FileProvider.getUriForFile(context, "prilatia.net.optixapp.loftoffice.fileprovider", file);
    }
}
