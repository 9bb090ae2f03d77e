/*
 * Runs MainActivity under Robolectric and drives its sound grid through taps, long presses and the
 * options sheet, checking tile layout, playback, permission requests, sharing and setting default
 * sounds. Helpers look up view holders by adapter position, advance the main looper's clock so
 * posted work and playback events run, grant permissions, and pick a sheet item after a long press
 * on the first tile. Shadows of the package manager, content resolver, app ops and media player
 * let each test set what the device allows and read back what the app asked for.
 */
package app.sounds

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView

import com.devforfun.rusbesounds.MainActivity
import com.devforfun.rusbesounds.R
import com.google.android.material.navigation.NavigationView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * JUnit makes a new instance for each test, so every test starts with a freshly set-up activity,
 * list and resolver shadow.
 */
@RunWith(RobolectricTestRunner::class)
class SoundBoardTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * setContentView put the RecyclerView as the only child of the content frame.
     */
    private val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
    private val resolver = shadowOf(activity.contentResolver)

    /**
     * Only holders that are laid out can be found, and all three tiles fit on screen.
     */
    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position) as SoundAdapter.SoundViewHolder
    /**
     * With the default of 0 this runs only tasks already due. A larger value moves the clock
     * forward so scheduled playback completion or errors fire.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    /**
     * The sheet is expected under the tag "tag". A null result means no sheet is showing.
     */
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("tag") as SoundOptionsSheet?
    private fun player() = SoundAdapter::class.java.getDeclaredField("mediaPlayer").run { isAccessible = true; get(list.adapter) as MediaPlayer }
    private fun rawBytes(id: Int) = activity.resources.openRawResource(id).use { it.readBytes() }

    private fun longPress() {
        // Always long-presses the first tile, so every option test acts on Bell.
        holder(0).itemView.performLongClick()
        idle()
    }

    private fun pick(option: Int) {
        longPress()
        // The menu is cast to MenuBuilder so performItemAction can dispatch the item to the
        // sheet's listener as if it were tapped. Option 0 is share, 1 is ringtone and 2 is
        // notification, matching the order the sheet adds them.
        val menu = (sheet()!!.view as NavigationView).menu as MenuBuilder
        menu.performItemAction(menu.getItem(option), 0)
        idle()
    }

    /**
     * Without a resolvable ACTION_SEND activity for audio, share starts nothing, as the first half
     * of the share test checks.
     */
    private fun addShareTarget() = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_SEND).setType("audio/*"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share.target"; name = "Share" } })

    private fun assertShowing(holder: SoundAdapter.SoundViewHolder, picture: Boolean) {
        assertEquals(if (picture) View.VISIBLE else View.GONE, holder.imageView.visibility)
        assertEquals(if (picture) View.GONE else View.VISIBLE, holder.titleView.visibility)
    }

    @Test
    fun startListsEverySoundAsSizedTileInAlternatingColours() {
        val light = activity.getColor(R.color.lightTheme)
        val dark = activity.getColor(R.color.darkTheme)
        val size = activity.resources.displayMetrics.widthPixels / 3
        assertEquals(3, list.adapter!!.itemCount)
        listOf("Bell", "Drum", "Horn").forEachIndexed { position, title ->
            val holder = holder(position)
            assertEquals(title, holder.titleView.text)
            // Even positions get a light card with dark text and odd positions the reverse, so
            // Drum at position 1 has a dark card.
            assertEquals(if (position % 2 == 0) light else dark, holder.cardView.cardBackgroundColor.defaultColor)
            assertEquals(if (position % 2 == 0) dark else light, holder.titleView.currentTextColor)
            assertEquals(size, holder.itemView.width)
            assertEquals(size, holder.itemView.height)
        }
    }

    @Test
    fun tapPlaysItsOwnSoundAloneShowingThePictureUntilItCompletesOrFails() {
        val played = mutableListOf<String>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += DataSource::class.java.getDeclaredField("dataSource").run { isAccessible = true; get(source) as String }
            // Every source plays for 1000 ms. Only the second source set, which is the second Drum
            // tap, gets an error scheduled at 500 ms.
            ShadowMediaPlayer.MediaInfo(1000, 0).apply { if (played.size == 2) scheduleErrorAtOffset(500, 1, 0) }
        }
        val holder = holder(1)
        holder.itemView.performClick()
        idle()
        val offset = activity.resources.openRawResourceFd(R.raw.drum).use { it.startOffset }
        // The recorded source string ends with the start offset of the drum file, which tells
        // which raw resource was opened.
        assertTrue(played.single().endsWith(offset.toString()))
        assertShowing(holder, picture = true)
        // Reaching the 1000 ms duration completes playback, so the title must show again.
        idle(1000)
        assertShowing(holder, picture = false)

        holder.itemView.performClick()
        idle()
        assertShowing(holder, picture = true)
        // At 600 ms the error scheduled at 500 ms has fired, so the title shows even though
        // playback never completed.
        idle(600)
        assertShowing(holder, picture = false)

        holder(0).itemView.performClick()
        idle()
        val bell = player()
        holder.itemView.performClick()
        idle()
        // Bell's player is captured before Drum is tapped. Exactly one of the two may still be
        // playing, and Bell's tile must have fallen back to its title.
        assertEquals(1, setOf(bell, player()).count { it.isPlaying })
        assertShowing(holder(0), picture = false)
    }

    @Test
    fun longPressAsksForWritePermissionThenShowsTheThreeOptions() {
        longPress()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Without the write permission the sheet must not open at all.
        assertNull(sheet())

        grant(WRITE_EXTERNAL_STORAGE)
        longPress()
        val menu = (sheet()!!.view as NavigationView).menu
        assertEquals(listOf(R.string.share_text, R.string.set_ring_text, R.string.set_notif_text).map(activity::getString),
            (0 until menu.size()).map { menu.getItem(it).title })
    }

    @Test
    fun shareSendsTheCachedCopyThroughTheFileProviderWhenAnAppTakesIt() {
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        pick(0)
        // No share target is registered yet, so nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        addShareTarget()
        pick(0)
        // The shared file is expected to be a byte-for-byte copy of the raw resource in the
        // external cache, named after the resource.
        assertArrayEquals(rawBytes(R.raw.bell), File(activity.externalCacheDir, "bell.mp3").readBytes())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/*", send.type)
        assertEquals(Uri.parse("content://com.devforfun.rusbesounds.provider/sounds/bell.mp3"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The sheet is expected to be dismissed once an option is handled.
        assertNull(sheet())
    }

    @Test
    fun shareWithoutReadPermissionAsksForItAndSendsNoUri() {
        grant(WRITE_EXTERNAL_STORAGE)
        addShareTarget()
        pick(0)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), request.requestedPermissions)
        // The chooser is still started, but its send intent carries no stream.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    /** Picks [option] without, then with, the right to change system settings. */
    private fun setAsDefault(option: Int, type: Int, flag: String, done: Int, explanation: Int?) {
        grant(WRITE_EXTERNAL_STORAGE)
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED denies the settings-write right, so picking the option should only open the
        // system screen for this package.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
        pick(option)
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.action)
        assertEquals(Uri.parse("package:" + activity.packageName), screen.data)
        // For the notification case the explanation is null, so no toast must have been shown.
        assertEquals(explanation?.let(activity::getString), ShadowToast.getTextOfLatestToast())
        assertTrue(resolver.insertStatements.isEmpty())

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        // This is the URI the first insert into the external audio table is expected to return.
        // Registering a stream for it captures the bytes the app writes there.
        val entry = Uri.parse("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/1")
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(entry, written)
        pick(option)
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE))
        assertEquals("audio/mp3", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The flag is IS_RINGTONE or IS_NOTIFICATION, depending on which option was picked.
        assertTrue(values.getAsBoolean(flag))
        assertArrayEquals(rawBytes(R.raw.bell), written.toByteArray())
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(activity, type))
        assertEquals(activity.getString(done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setAsRingtoneStoresTheSoundAndMakesItTheDefault() =
        setAsDefault(1, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, R.string.ringtone, R.string.set_ring_exp)

    @Test
    fun setAsNotificationStoresTheSoundAndMakesItTheDefault() =
        setAsDefault(2, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, R.string.notification, null)
}
