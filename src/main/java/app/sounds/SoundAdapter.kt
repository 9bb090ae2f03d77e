/*
 * Shows a list of sounds as alternating light and dark cards and plays a sound's raw resource when
 * its card is tapped. All holders share one MediaPlayer and the playingHolder field, so only the
 * last tapped sound plays and its card shows the image instead of the title. A long press first
 * needs write permission. With it, showOptions copies the raw resource into the external cache and
 * opens a SoundOptionsSheet. From the sheet the cached file can be shared, or written to
 * MediaStore by setAsDefaultSound and made the default ringtone or notification.
 */
package app.sounds

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.devforfun.rusbesounds.MainActivity
import com.devforfun.rusbesounds.R
import com.google.android.material.navigation.NavigationView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Items are looked up by adapter position in sounds. The long-press path and showOptions cast
 * context to MainActivity or Activity, so the adapter must be built with that activity as its
 * context.
 */
class SoundAdapter(private val sounds: List<Sound>, val context: Context): RecyclerView.Adapter<SoundAdapter.SoundViewHolder>() {

    /**
     * A single player is reused for every tap. The error listener swaps in a new instance, so code
     * must read this field each time rather than keep a reference to it.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Holds the card that last started playback, so that a later tap can turn its image back into
     * its title before another sound starts.
     */
    private var playingHolder: SoundViewHolder? = null
    /**
     * When set, it replaces the layout params of every item at bind time. When null, the params
     * from inflation are kept.
     */
    var itemLayoutParams: RelativeLayout.LayoutParams? = null

    inner class SoundViewHolder(v: View): RecyclerView.ViewHolder(v) {

        val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        val cardView = itemView.findViewById<CardView>(R.id.card_view)
        val titleView = itemView.findViewById<TextView>(R.id.title)

        init {

            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is unbound or its item is being
                // removed; the guard keeps sounds[index] in range.
                val index = adapterPosition
                if (index != RecyclerView.NO_POSITION) {
                    var sound: AssetFileDescriptor? = null
                    try {
                        // The raw resource is found by its name, through the item's resourceName.
                        val resID = context.resources.getIdentifier(sounds[index].resourceName, "raw", context.packageName)
                        sound = context.resources.openRawResourceFd(resID)
                        mediaPlayer.apply {
                            // Stops the previous sound and restores the card that was playing it.
                            // Without this, two cards could show the playing image at once.
                            if (isPlaying) {
                                stop()
                                playingHolder?.run { imageView.visibility = View.GONE; titleView.visibility = View.VISIBLE }
                            }
                            // reset returns the player to its idle state, which setDataSource
                            // requires. Calling it on a prepared or started player throws
                            // IllegalStateException.
                            reset()
                            // The listeners are set again on each tap, so each callback updates
                            // the views of the holder that was tapped last.
                            setOnPreparedListener {
                                it.start()
                                playingHolder = this@SoundViewHolder
                                if (imageView.visibility == View.GONE) {
                                    titleView.visibility = View.GONE
                                    imageView.visibility = View.VISIBLE
                                }
                            }
                            // The failed player is released and a fresh one replaces the shared
                            // field. Returning true marks the error as handled, so the completion
                            // listener is not called as well.
                            setOnErrorListener { mp, _, _ ->
                                mp.release()
                                mediaPlayer = MediaPlayer()
                                imageView.visibility = View.GONE
                                titleView.visibility = View.VISIBLE
                                true
                            }
                            // The player is reset after completion, so the next tap starts from
                            // the idle state.
                            setOnCompletionListener {
                                imageView.visibility = View.GONE
                                titleView.visibility = View.VISIBLE
                                it.reset()
                            }
                        }
                        // From Android N the usage is set through AudioAttributes. Older versions
                        // fall back to the music stream type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        else mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        // Raw resources are packed inside the APK, so playback reads only the
                        // resource's slice of the shared descriptor, given by its offset and
                        // length. MediaPlayer lets the caller close the descriptor as soon as this
                        // call returns, which the finally block does.
                        mediaPlayer.setDataSource(sound!!.fileDescriptor, sound.startOffset, sound.length)
                        // Returns at once. Playback and the swap from title to image happen in the
                        // prepared listener.
                        mediaPlayer.prepareAsync()
                    } catch (ex: IOException) { ex.printStackTrace() }
                    finally {
                        try { sound?.close() } catch (ex: IOException) { ex.printStackTrace() }
                    }
                }
            }

            itemView.setOnLongClickListener {
                val index = adapterPosition
                if (index != RecyclerView.NO_POSITION) {
                    // On M and later, without write permission, the press only requests it with
                    // request code 1. The user has to long-press again once it is granted before
                    // the options appear.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions((context as MainActivity), arrayOf(WRITE_EXTERNAL_STORAGE), 1)
                    else showOptions(sounds[index])
                }
                // Returning true consumes the long press, so the click listener does not also
                // start playback.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.view_item_sound, parent, false)
        return SoundViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SoundViewHolder, position: Int) {
        itemLayoutParams?.let { holder.itemView.layoutParams = it }
        val item = sounds[position]
        // The colors alternate by position. Even positions get a light card with dark text and odd
        // ones the reverse, so position 3 gives a dark card with light text.
        holder.cardView.setCardBackgroundColor(if (position % 2 == 0) ContextCompat.getColor(context, R.color.lightTheme) else ContextCompat.getColor(context, R.color.darkTheme))
        holder.titleView.setTextColor(if (position % 2 == 0) ContextCompat.getColor(context, R.color.darkTheme) else ContextCompat.getColor(context, R.color.lightTheme))
        holder.titleView.text = item.title
        try {
            // The item image is decoded from assets on every bind. An IOException is only logged.
            val ims = context.assets.open(item.imageAsset)
            val bitmap = BitmapFactory.decodeStream(ims)
            holder.imageView.setImageBitmap(bitmap)
            ims.close()
        } catch (ex: IOException) { ex.printStackTrace() }
    }

    override fun getItemCount() = sounds.size

    /**
     * Show sound options BottomSheetDialog
     * @param item  Sound that will receive options
     */
    fun showOptions(item: Sound) {
        // The file is named after resourceName with an .mp3 suffix, so opening the options again
        // for the same sound overwrites the same cache file.
        val cacheFile = File(context.externalCacheDir?.absolutePath, "${item.resourceName}.mp3")
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = context.resources.openRawResource(context.resources.getIdentifier(item.resourceName, "raw", context.packageName))
            outputStream = FileOutputStream(cacheFile)
            // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            val buffer = ByteArray(1024)
            var bufferLength: Int
            while (true) {
                bufferLength = inputStream.read(buffer)
                if (bufferLength == -1) {
                    break
                }
                outputStream.write(buffer, 0, bufferLength)
            }
            inputStream.close()
            outputStream.close()
        }
        catch (ex: IOException) {
            ex.printStackTrace()
            // If the copy fails, no options sheet is shown.
            return
        }
        finally {
            // This cleanup covers the case where the copy throws before the explicit close calls
            // are reached.
            try { inputStream?.close() } catch (ioex: IOException) { ioex.printStackTrace() }
            try { outputStream?.close() } catch (ioex: IOException) { ioex.printStackTrace() }
        }
        // Without the read permission the options are still shown, with no shareable uri
        val path: Uri? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Above M, the file is exposed through the FileProvider authority as a content
                // uri. On M and below, a plain file uri is used.
                FileProvider.getUriForFile(context, "com.devforfun.rusbesounds.provider", cacheFile)
            }
            else {
                ActivityCompat.requestPermissions(context as Activity, arrayOf(READ_EXTERNAL_STORAGE), 1)
                null
            }
        }
        else Uri.fromFile(cacheFile)
        val options = SoundOptionsSheet()
        // Menu items are matched by comparing their titles with string resources. Only the share
        // item opens a chooser. The ringtone and notification items either set the sound or send
        // the user to the write-settings screen for this package.
        options.optionsListener = NavigationView.OnNavigationItemSelectedListener { menuItem ->
            var shareIntent = Intent(Intent.ACTION_SEND)
            if (menuItem.title == context.getString(R.string.share_text)) {
                shareIntent.type = "audio/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, path)
            }
            else if (menuItem.title == context.getString(R.string.set_ring_text)) {
                // On M and later, changing system sound settings needs the write-settings grant,
                // which canWrite checks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) setAsDefaultSound(cacheFile, RingtoneManager.TYPE_RINGTONE, item.title)
                else {
                    Toast.makeText(context, context.getString(R.string.set_ring_exp), Toast.LENGTH_SHORT).show()
                    shareIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    shareIntent.data = Uri.parse("package:" + context.packageName)
                    context.startActivity(shareIntent)
                }
            }
            else if (menuItem.title == context.getString(R.string.set_notif_text)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) setAsDefaultSound(cacheFile, RingtoneManager.TYPE_NOTIFICATION, item.title)
                else {
                    shareIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    shareIntent.data = Uri.parse("package:" + context.packageName)
                    context.startActivity(shareIntent)
                }
            }
            if (menuItem.title == context.getString(R.string.share_text)) {
                val chooser = Intent.createChooser(shareIntent, context.getString(R.string.share_title))
                // The chooser is started only if some app can handle the send intent.
                if (shareIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(chooser)
                }
            }
            options.dismiss()
            // Returning false leaves the item unselected. The sheet is already dismissed at this
            // point.
            false
        }
        options.show((context as MainActivity).supportFragmentManager, "tag")
    }

    /**
     * Adds the file to MediaStore, makes the new entry the default sound for the given type, and
     * shows a toast naming what was set. It returns false only when the Q and later copy fails.
     * The older path always returns true.
     */
    private fun setAsDefaultSound(file: File, type: Int, title: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
            // The ringtone or notification flag is chosen from type. Any other type gets neither
            // flag.
            if (RingtoneManager.TYPE_RINGTONE == type) put(MediaStore.Audio.Media.IS_RINGTONE, true)
            else if (RingtoneManager.TYPE_NOTIFICATION == type) put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        }
        val resolver = context.contentResolver
        val uri: Uri?
        var message = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, a new row is inserted into the external audio collection and the cached
            // bytes are written into it through the resolver.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            // Copy the cached file into the new MediaStore entry
            try {
                resolver.openOutputStream(uri!!).use { stream ->
                    val bytes = ByteArray(file.length().toInt())
                    try {
                        val buf = BufferedInputStream(FileInputStream(file))
                        buf.read(bytes, 0, bytes.size)
                        buf.close()
                        stream!!.write(bytes)
                        stream.close()
                        stream.flush()
                    }
                    catch (ex: IOException) {
                        return false
                    }
                }
            }
            catch (ex: Exception) { return false }
            // The uri of the newly inserted entry becomes the default sound for type.
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri)
            message = if (RingtoneManager.TYPE_RINGTONE == type) context.getString(R.string.ringtone) else context.getString(R.string.notification)
        }
        else {
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            val uriPath = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
            // Before the insert, any existing row with the same file path is deleted, so repeated
            // use for the same cached file keeps a single entry.
            resolver.delete(uriPath, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath))
            uri = resolver.insert(uriPath, values)
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri)
            message = if (RingtoneManager.TYPE_RINGTONE == type) context.getString(R.string.ringtone) else context.getString(R.string.notification)
        }
        // The message is the ringtone or notification string, chosen by type.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return true
    }
}
