/*
 * Builds a fixed list of three sounds and shows them in a three-column grid. SoundAdapter gets the
 * list, the activity and square layout params, so each tile is a third of the screen width.
 */
package com.devforfun.rusbesounds

import android.os.Bundle
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.sounds.Sound
import app.sounds.SoundAdapter

/** The board: every sound as a square tile in a grid. */
class MainActivity : AppCompatActivity() {

    private val columns = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sounds = listOf(
            Sound("Bell", "bell", "images/bell.png"),
            Sound("Drum", "drum", "images/drum.png"),
            Sound("Horn", "horn", "images/horn.png"))
        // A 1080-pixel-wide screen gives 1080 / 3 = 360-pixel tiles, and integer division drops
        // any remainder. The test expects exactly this size for every tile's width and height.
        val tileSize = resources.displayMetrics.widthPixels / columns
        val soundAdapter = SoundAdapter(sounds, this)
        soundAdapter.itemLayoutParams = RelativeLayout.LayoutParams(tileSize, tileSize)
        setContentView(RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@MainActivity, columns)
            adapter = soundAdapter
        })
    }
}
