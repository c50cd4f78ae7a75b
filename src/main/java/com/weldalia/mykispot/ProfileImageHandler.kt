package com.weldalia.mykispot

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class ProfileImageHandler {
    companion object {
     /**
      * Set by both methods below, so it reflects whichever ran last.
      */
     var uriImageGlobal: Uri? = null

     /**
      * Each call writes a new JPEG into the app-private "images" directory. It stores that path
      * under "profile_image_path" plus the tracker id and returns it. Earlier files are not
      * removed. If the write fails, nothing is stored and imageUri is returned.
      */
     fun saveImageToPhone(context: Context, imageUri: Uri, idOfTracker: String) : Uri {
      val preferences = MyPreferences()
      var bitmap: Bitmap? = null
      // ImageDecoder exists from API 28; older devices use MediaStore.getBitmap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
       val source = ImageDecoder.createSource(context.contentResolver, imageUri)
       bitmap = ImageDecoder.decodeBitmap(source)

      } else {
       bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri)
      }
      // initialize a new file instance to save bitmap object
      val wrapper = ContextWrapper(context)
      var file = wrapper.getDir("images", Context.MODE_PRIVATE);

      file = File(file, "${UUID.randomUUID()}.jpg")
      try {
       val stream: OutputStream = FileOutputStream(file)
       // Quality 100 is the highest JPEG quality, so it gives the largest files. compress tells
       // a failed write (a full disk, say) by returning false.
       val written = bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
       stream.flush()
       stream.close()
       if (!written) throw IOException("image not written")
      } catch (e: IOException) {
       e.printStackTrace()
       // Nothing is stored for a file that could not be written; the picked image is shown as is.
       return imageUri
      }

      preferences.putString(context,
       "profile_image_path" + idOfTracker, file.absolutePath)
      // Parsing a bare absolute path yields a Uri with no scheme.
      uriImageGlobal = Uri.parse(file.absolutePath)
      return Uri.parse(file.absolutePath)
     }

     fun getImageFromPhone (context: Context) {
      val preferences = MyPreferences()
      val path = preferences.getString(context,
       "profile_image_path" + TrackerInformationHandler.selectedTracker.id, "")
      // With no saved path, this falls back to the bundled testdog drawable.
      if (path == "") {
       uriImageGlobal = Uri.parse("android.resource://" + context.packageName + "/"+R.drawable.testdog)
      } else {
       uriImageGlobal = Uri.parse(path);
      }
     }
    }
}
