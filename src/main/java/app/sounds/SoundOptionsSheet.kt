package app.sounds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.devforfun.rusbesounds.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView

/**
 * Bottom sheet with a sound's options. SoundAdapter tells the items apart by their titles and
 * handles them in optionsListener.
 */
class SoundOptionsSheet : BottomSheetDialogFragment() {

    var optionsListener: NavigationView.OnNavigationItemSelectedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        NavigationView(inflater.context).apply {
            menu.add(R.string.share_text)
            menu.add(R.string.set_ring_text)
            menu.add(R.string.set_notif_text)
            setNavigationItemSelectedListener(optionsListener)
        }
}
