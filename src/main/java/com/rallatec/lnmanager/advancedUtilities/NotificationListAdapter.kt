/*
 * Fills a list with NotificationData rows that cannot be clicked, showing each row's description
 * and date. Unread rows get the new-notification background and read rows get white. Row count and
 * contents come from dataList, which setNewData swaps for another list and clearData empties in
 * place.
 */
package com.rallatec.lnmanager.advancedUtilities

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.NotificationData

import java.util.ArrayList

internal class NotificationListAdapter(context: Context, private val resource: Int, data: ArrayList<NotificationData>) : ArrayAdapter<NotificationData>(context, resource, data) {
    /**
     * Holds the caller's list itself, so clearData also empties the list that was passed in.
     */
    private var dataList: ArrayList<NotificationData> = data

    override fun getCount(): Int = dataList.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var notificationItemView = convertView
        // A recycled view is reused as it is; a new row is inflated from resource only when
        // convertView is null.
        if (notificationItemView == null) {
            val vi = LayoutInflater.from(context)
            notificationItemView = vi.inflate(resource, parent, false)
        }
        notificationItemView!!.findViewById<TextView>(R.id.description).text = dataList[position].description
        notificationItemView.findViewById<TextView>(R.id.date).text = dataList[position].date
        notificationItemView.setBackgroundColor(ContextCompat
                .getColor(context, if (!dataList[position].isRead) R.color.advanced_notification_new_notification_background else android.R.color.white))
        return notificationItemView
    }

    fun setNewData(data: ArrayList<NotificationData>) {
        this.dataList = data
        this.notifyDataSetChanged()
    }

    fun clearData() {
        dataList.clear()
        this.notifyDataSetChanged()
    }

    /**
     * Every row reports itself disabled, so tapping a row does nothing.
     */
    override fun isEnabled(position: Int): Boolean = false
}
