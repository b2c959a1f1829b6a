package interfaces

/**
 * Lets BaseActivity tell the screen that a background return (and its app-open ad) has finished.
 */
interface ActivityCallbacks {
    fun onComplete()
}
