/*
 * Shows a list of suggestion strings in a RecyclerView, one row per string, and passes the string
 * of a tapped row to the listener. The adapter reads itemList directly and never copies it, so a
 * caller that changes the list must also call a notify method for the rows to match.
 */
package com.evvofen.writer.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvofen.writer.R

class AutocompleteRecyclerAdapter(var context: Context?, var itemList: ArrayList<String>, var listener: AutocompleteAdapterListener)
    : RecyclerView.Adapter<AutocompleteRecyclerAdapter.ViewHolder>() {

    interface AutocompleteAdapterListener {
        fun onSuggestionClicked(suggestion: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutocompleteRecyclerAdapter.ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_view_autocomplete, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.suggestion.text = itemList[position]
        // Each bind sets a new click listener, so a recycled row never keeps the handler of its
        // previous item.
        holder.itemView.setOnClickListener {
            // The position is fixed when the row is bound, but the string is read from the list
            // only when the row is tapped.
            listener.onSuggestionClicked(itemList[position])
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var suggestion: TextView = itemView.findViewById(R.id.suggestionTV)
        var suggestionFrameLayout : FrameLayout = itemView.findViewById(R.id.suggestionFrameLayout)
    }
}
