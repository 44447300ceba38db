package com.rallatec.lnmanager.advancedPages

/**
 * 功能：存通知的内容
 */
data class NotificationDescription(val id: String, val description: String)
