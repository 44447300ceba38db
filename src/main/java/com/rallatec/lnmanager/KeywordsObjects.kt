package com.rallatec.lnmanager

/**
 * Keyword constants
 */
class KeywordsObjects {
    /**
     * Any match against these values is case-sensitive, so KEY_Password ("Password") and
     * KEY_password ("password") are different keys. Some constants share a value: CONST_expired
     * and KEY_expired are both "expired", and CONST_passphrase and KEY_passphrase are both
     * "passphrase". The constant name is not always a guide to its text: KEY_err_id holds only
     * "id", and KEY_disk_index holds the camel-case "diskIndex". CONST_null is the four-letter
     * string "null", not a Kotlin null. Being const val, each value is inlined wherever it is
     * used.
     */
    companion object {
        // active
        const val CONST_ACTIVE ="ACTIVE"

        // All
        const val CONST_all = "all"

        // Assoc
        const val CONST_assoc = "assoc"

        // Amber
        const val CONST_MODEL_AMBER = "Amber"

        // Unknown model
        const val CONST_MODEL_UNKNOWN = "Unknown"

        // Broken
        const val CONST_Broken = "Broken"

        // Cifs
        const val CONST_cifs = "cifs"

        // expired
        const val CONST_expired = "expired"

        // File Protocol - AFP
        const val CONST_afp = "afp"

        // File Protocol - FTP
        const val CONST_ftp = "ftp"

        // Firmware upgrading
        const val CONST_Firmware_upgrading = "Firmware upgrading"

        // initializing
        const val CONST_initializing = "initializing"

        // initialized
        const val CONST_initialized = "initialized"

        // invited
        const val CONST_invited = "Invited"

        // Lifeos
        const val CONST_LifeOS = "LifeOS"

        // Music
        const val CONST_Music = "Music"

        // New
        const val CONST_New = "New"

        // normal
        const val CONST_normal = "normal"

        // null
        const val CONST_null = "null"

        // OK
        const val CONST_OK = "OK"

        // Password Error
        const val CONST_PWD_ERROR = "PWD_ERROR"

        // passphrase
        const val CONST_passphrase = "passphrase"

        // pre assoc
        const val CONST_pre_assoc = "pre_assoc"

        // Photos
        const val CONST_Photos = "Photos"

        // rapid task
        const val CONST_rapidTask = "rapidTask"

        // ready
        const val CONST_ready = "ready"

        // short
        const val CONST_short = "short"

        // staged
        const val CONST_staged = "staged"

        // uninitialized
        const val CONST_uninitialized = "uninitialized"

        // up
        const val CONST_up = "up"

        // Video
        const val CONST_Videos = "Videos"

        /**
         * The capital V and the trailing digit are part of the value, and it is not built from
         * KEY_volume.
         */
        const val CONST_Volume1 = "Volume1"

        // Allowed fail disk number
        const val KEY_AllowFailDiskNum = "AllowFailDiskNum"

        // Capacity
        const val KEY_Capacity = "Capacity"

        // Key Password
        const val KEY_Password = "Password"

        /**
         * Unlike the other KEY_ constants, this value keeps the "KEY_" prefix inside the string
         * itself.
         */
        const val KEY_UserData = "KEY_UserData"

        // access token
        const val KEY_access_token = "access_token"

        // Key: Account
        const val KEY_account = "account"

        // action
        const val KEY_action = "action"

        // allows the fail disk number
        const val KEY_allow_fail = "allow_fail"

        const val KEY_authorization_code = "authorization_code"

        // auto_enable
        const val KEY_auto_enable = "auto_enable"
        // available
        const val KEY_available = "available"

        // Bonjour
        const val KEY_bonjour = "bonjour"

        // cached
        const val KEY_cached = "cached"

        const val KEY_clean = "clean"

        // cloud account
        const val KEY_cloud_account = "cloud_account"

        // Cloud ID
        const val KEY_cloud_id = "cloud_id"

        // Cloud Service
        const val KEY_cloud_serv = "cloud_serv"

        // which components
        const val KEY_components = "components"

        // current version
        const val KEY_current_version = "current_version"

        // data
        const val KEY_data = "data"

        // default
        const val KEY_default = "default"

        // description
        const val KEY_desc = "desc"

        // Disk Index
        const val KEY_disk_index = "diskIndex"

        // Disk List
        const val KEY_disk_list = "disk_list"

        // disk name
        const val KEY_disk_name = "disk_name"

        // Disk Name
        const val KEY_disk_name_string = "disk_name_string"

        // disk string
        const val KEY_disk_string = "disk_string"

        // display name
        const val KEY_display_name = "display_name"

        // Disuse
        const val KEY_disuse = "disuse"

        // Download URL
        const val KEY_download_url = "download_url"

        // enable
        const val KEY_enable = "enable"

        // KEY Encrypt
        const val KEY_encrypt = "encrypt"

        // Error
        const val KEY_err = "err"

        // Error ID
        const val KEY_err_id = "id"

        // ERROR Message
        const val KEY_error = "error"

        // events
        const val KEY_events = "events"
        const val KEY_evt_id = "evt_id"

        // expired
        const val KEY_expired = "expired"

        // expired_date_iso
        const val KEY_expired_date_iso = "expired_date_iso"

        // firmware
        const val KEY_firmware = "firmware"

        // First call
        const val KEY_first_call = "first_call"

        const val KEY_folder_name = "folder_name"

        // Volume - freespace
        const val KEY_freespace = "freespace"

        // Gemini
        const val KEY_gemini = "Gemini"

        // host
        const val KEY_host = "host"

        // hostname
        const val KEY_hostname = "hostname"

        const val KEY_hour = "hour"
        // inet address
        const val KEY_inet = "inet"

        // info
        const val KEY_info = "info"

        // ITEMS
        const val KEY_items = "items"

        const val KEY_key = "key"
        const val KEY_keyword = "keyword"

        // language
        const val KEY_language = "language"

        // last time
        const val KEY_last_time = "last_time"

        // level
        const val KEY_level = "level"

        // limit
        const val KEY_limit = "limit"

        // List Type
        const val KEY_list_type = "list_type"

        // Local Account
        const val KEY_local_account = "local_account"

        /**
         * KEY_hour, KEY_minute and KEY_weekday are three separate keys. None of them is built from
         * KEY_time or KEY_time_rule.
         */
        const val KEY_minute = "minute"

        // models
        const val KEY_models = "models"

        // msg
        const val KEY_msg = "msg"

        /**
         * This is plain "name". KEY_display_name, KEY_disk_name, KEY_volume_name and KEY_task_name
         * are distinct keys that never match it.
         */
        const val KEY_name = "name"

        // Network
        const val KEY_network = "network"

        // new password
        const val KEY_new_password = "new_password"

        // new username
        const val KEY_new_username = "new_username"

        // Option
        const val KEY_option = "option"

        // passphrase
        const val KEY_passphrase = "passphrase"

        // user password
        const val KEY_password = "password"

        // path
        const val KEY_path = "path"

        // Percent
        const val KEY_percent = "percent"

        // percentage
        const val KEY_percentage = "percentage"

        // progress
        const val KEY_progress = "progress"

        // Read
        const val KEY_read = "read"

        const val KEY_reg_key = "reg_key"

        // Result
        const val KEY_result = "result"

        // serv_video
        const val KEY_serv_video = "serv_video"

        // SERVICE
        const val KEY_service = "service"

        /**
         * This key is distinct from KEY_read, because "set_read" and "read" never compare equal.
         */
        const val KEY_set_read = "set_read"

        const val KEY_shareable = "shareable"

        // status
        const val KEY_status = "status"

        const val KEY_task_name = "task_name"

        const val KEY_time = "time"

        // Time Rule
        const val KEY_time_rule = "time_rule"

        // token
        const val KEY_token = "token"

        // total
        const val KEY_total = "total"

        // totalspace
        const val KEY_totalspace = "totalspace"

        // type
        const val KEY_type = "type"

        // unread only
        const val KEY_unread_only = "unread_only"

        // update first
        const val KEY_update_first = "update_first"

        // Update Step
        const val KEY_update_step = "update_step"

        const val KEY_uptime = "uptime"

        // URL
        const val KEY_url = "url"

        // user account
        const val KEY_user_account = "user_account"

        // UserName
        const val KEY_username = "username"

        // user type
        const val KEY_usertype = "usertype"

        const val KEY_variable = "variable"

        // version
        const val KEY_version = "version"

        // VOLUME
        const val KEY_volume = "volume"

        // Volume Name
        const val KEY_volume_name = "volume_name"

        // weekday
        const val KEY_weekday = "weekday"

        // serv_photo
        const val KEY_serv_photo = "serv_photo"
    }
}
