/*
 * Shows each disk name from the list in its own row, with every row's percentage text set to the
 * initial percent string. Rows reuse convertView when given and inflate the layout resource
 * otherwise.
 */
package com.rallatec.lnmanager.installingUtilities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.rallatec.lnmanager.R

class HealthCheckDiskListAdapter(context: Context, private val resource : Int, private val data : ArrayList<String>) : ArrayAdapter<String>(context, resource, data) {

    override fun getCount(): Int {
        return data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var inflatedView = convertView
        if(inflatedView == null){
            val inflater = LayoutInflater.from(context)
            inflatedView = inflater.inflate(resource, parent, false)
        }
        inflatedView!!.findViewById<TextView>(R.id.disk_name).text = data[position]
        // The percent is reset on every bind, so a reused row never keeps another disk's value.
        inflatedView.findViewById<TextView>(R.id.check_percent).text = context.getString(R.string.initial_percent)

        return inflatedView
    }
}
