/*
 * Shows a list of color strings as circles and tracks one selected position. Binding marks the
 * circle whose position equals checkedPosition. A click moves that position, stores the color in
 * pickedColor, reports it through OnColorSelected and rebinds every row. addColors swaps the list
 * and resets the selection to the first color.
 */
package com.alledor.eggsmash.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alledor.eggsmash.R

class ColorItemAdapter(
    var colors: ArrayList<String>?,
    var context: Context?,
    var onColorSelected: OnColorSelected
) : RecyclerView.Adapter<ColorItemAdapter.ViewHolder>() {

    /**
     * Index of the selected row; starting at 0 means the first color is selected by default.
     */
    private var checkedPosition = 0
    var pickedColor: String? = ""


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =

        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.color_item, parent, false)
        )

    override fun getItemCount(): Int = colors?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(colors?.get(position))
    }

    fun addColors(colors: ArrayList<String>) {
        this.colors = colors
        checkedPosition = 0
        // Requires a non-empty list, since colors[0] throws on an empty one.
        pickedColor = colors[0] // SET DEFAULT PALETTE COLOR
        onColorSelected.onColorSelected(colors[0]) // SET DEFAULT PALETTE COLOR
        notifyDataSetChanged()
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(color: String?) {
            // Each string must be in a format that Color.parseColor accepts, e.g. "#RRGGBB".
            view.findViewById<ColorCircle>(R.id.color_circle).setInnerColor(Color.parseColor(color))

            if (checkedPosition == adapterPosition) {
                view.findViewById<ColorCircle>(R.id.color_circle).setIsColorSelected(true)
            } else view.findViewById<ColorCircle>(R.id.color_circle).setIsColorSelected(false)
            view.setOnClickListener {
                // Clicking the row that is already selected does nothing; otherwise
                // notifyDataSetChanged rebinds all rows, so only the new position shows as
                // selected.
                if (checkedPosition != adapterPosition) {
                    checkedPosition = adapterPosition
                    colors?.let { if (it.isNotEmpty()) pickedColor = it[checkedPosition] }
                    onColorSelected.onColorSelected(color)
                    notifyDataSetChanged()
                }
            }
        }
    }

    interface OnColorSelected {
        fun onColorSelected(color: String?)
    }
}
