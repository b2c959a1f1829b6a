/*
 * Feeds a ListView with text options and marks one of them as chosen. getView reuses a recycled
 * row when one is given, finding its binding through the view's tag, and then sets the text and a
 * selected or deselected icon. updateItems replaces the texts and the chosen index together and
 * redraws the list.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import databinding.SelectingTextItemBinding
import com.b01t.pdfeditor.R

class SelectingTextAdapter(private val context: Context, private var textList: ArrayList<String>, private var selectedIndex: Int) : BaseAdapter() {

    private class SelectingTextViewHolder(val binding: SelectingTextItemBinding) {
        val root: View = binding.root
    }


    fun updateItems(textList: ArrayList<String>, selectedIndex: Int){
        this.textList = textList
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return textList.size
    }

    override fun getItem(position: Int): Any {
        return textList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: SelectingTextViewHolder

        if (convertView == null) {
            val dataBinding = SelectingTextItemBinding.inflate(LayoutInflater.from(parent!!.context), parent, false)
            holder = SelectingTextViewHolder(dataBinding)
            // Storing the holder in the tag is what lets the else branch recover the binding when
            // this view comes back as convertView.
            holder.root.tag = holder
        } else {
            holder = convertView.tag as SelectingTextViewHolder
        }

        holder.binding.tvText.text = textList[position]
        // An index matching no row, such as -1, leaves every row with the deselected icon.
        if (selectedIndex == position) {
            holder.binding.ivSelection.setImageResource(R.drawable.ic_selected_text)
        } else {
            holder.binding.ivSelection.setImageResource(R.drawable.ic_deselected_text)
        }

        return holder.root
    }
}
