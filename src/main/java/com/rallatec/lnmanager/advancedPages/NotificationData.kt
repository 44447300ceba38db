package com.rallatec.lnmanager.advancedPages

/**
 * 功能：存储通知
 */
data class NotificationData(val description: String, val date: String, val isRead: Boolean)
