/*
 * A spinner adapter for categories. It inflates spinner_item for both the closed spinner and its
 * drop-down list, and writes each category's categoryName into txtTitle.
 */
package com.dravetro.dravetro.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dravetro.dravetro.R
import com.brabetor.core.data.Category

class CategorySpinnerAdapter(context: Context) : ArrayAdapter<Category>(context, R.layout.spinner_item, R.id.txtTitle) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            withName(position, super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            withName(position, super.getDropDownView(position, convertView, parent))

    // ArrayAdapter writes the item's toString(); the category's name replaces it.
    private fun withName(position: Int, view: View) = view.apply {
        // A null item or name leaves the text empty.
        findViewById<TextView>(R.id.txtTitle).text = getItem(position)?.categoryName
    }
}
