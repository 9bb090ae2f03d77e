package app.sounds

/**
 * One sound of the board: its title, the name of its file in res/raw and the path of its picture
 * under assets/.
 */
data class Sound(val title: String, val resourceName: String, val imageAsset: String)
