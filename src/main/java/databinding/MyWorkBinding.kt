/*
 * Binds the my_work screen: a status bar binding, a toolbar binding, two anchor views and an
 * EmptyRecyclerView of files, each found in the constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import app.views.EmptyRecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of my_work.xml.
 */
class MyWorkBinding(val root: View) {
    val statusBar = LayoutStatusBarBinding(root.findViewById(R.id.statusBar))
    val tbCustom = LayoutMyWorkToolbarBinding(root.findViewById(R.id.tbCustom))
    /**
     * tabAnchor and sortAnchor are held as plain View, so any view type under these ids is
     * accepted.
     */
    val tabAnchor: View = root.findViewById(R.id.tabAnchor)
    val sortAnchor: View = root.findViewById(R.id.sortAnchor)
    val rvFiles: EmptyRecyclerView = root.findViewById(R.id.rvFiles)

    companion object {
        fun inflate(inflater: LayoutInflater): MyWorkBinding =
            MyWorkBinding(inflater.inflate(R.layout.my_work, null, false))
    }
}
