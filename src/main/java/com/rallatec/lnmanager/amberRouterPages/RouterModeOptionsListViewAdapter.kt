/*
 * Shows four fixed router mode names, one per row, and passes the tapped name to the
 * RouterModeChangeListener given to the constructor.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.rallatec.lnmanager.R

import java.util.Arrays

class RouterModeOptionsListViewAdapter(context: Context, private val resource: Int,
        private val modeChangeListener: SetRouterModeFragment.RouterModeChangeListener): ArrayAdapter<String>(context, resource) {

    private val options = Arrays.asList("DHCP", "STATIC", "PPPOE", "BRIDGE")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused, so the click listener is set again on each call to report this
        // position's mode.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val textView = view.findViewById<TextView>(R.id.mode_text)

        textView.text = options[position]

        view.setOnClickListener {modeChangeListener.onChange(options[position])}

        return view
    }

    /**
     * No items are passed to the ArrayAdapter constructor, so the count is taken from options
     * instead.
     */
    override fun getCount(): Int = options.size
}
