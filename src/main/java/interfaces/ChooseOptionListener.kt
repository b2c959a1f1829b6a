package interfaces

/**
 * type: 0 rename, 1 share, 2 delete.
 */
interface ChooseOptionListener {
    fun onOptionSelected(type: Int, path: String, name: String, position: Int, listType: String)
}
