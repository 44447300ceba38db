package com.rallatec.lnmanager

/**
 * Shared string constants: store links and package names, keys for passing values between pages,
 * device-finder field names, URL pieces and HTTP API paths. Many keys are readable phrases such as
 * "Data For Next". Where two of them are put into the same Bundle or map, their values must
 * differ, or the later put replaces the earlier one. The id in APP_LINK_RALLATEC_LIFE equals
 * PKG_NAME_AMBER_LIFE, while the other two links use different ids. PKG_NAME_GOOGLE_PLAY is the
 * Play Store's own package name. FINDER_HOSTNAME and FINDER_VERSION hold the same text as
 * KeywordsObjects.KEY_hostname and KEY_version. FINDER_SERIAL_NUMBER and FINDER_SERIAL_NUMBER2
 * differ only by an underscore versus a space, so neither value matches the other.
 */
class StringsObject {
    companion object {
        // Google Play link
        const val APP_LINK_RALLATEC_LIFE = "https://play.google.com/store/apps/details?id=com.rallatec.ltsPSM"

        // Google Play link
        const val APP_LINK_RALLATEC_AMBERONE = "https://play.google.com/store/apps/details?id=com.latticeworkinc.amberone"

        // Google Play link
        const val APP_LINK_RALLATEC_IX = "https://play.google.com/store/apps/details?id=com.rallatec.ltsPSM.ix"

        // ADD_USER_LOCAL_ACCOUNT_PASSWORD
        const val ADD_USER_LOCAL_ACCOUNT_PASSWORD = "Add User Local Account Password"

        // Add User Local Account
        const val Add_USER_LOCAL_ACCOUNT_NAME= "Add User Local Account Name"

        // AMBER_NAME_ON_CLOUD
        const val AMBER_NAME_ON_CLOUD = "Amber Name On Cloud"

        // CONST_DEFAULT_ADMIN_PASSWORD
        const val CONST_DEFAULT_ADMIN_PASSWORD = "admin1234"

        // CONST_FORGET_PASSWORD_POSTFIX
        const val CONST_FORGET_PASSWORD_POSTFIX = "/#ln/rpw"

        // Create Volume Allow Fail Disk Number
        const val CREATE_VOLUME_ALLOW_FAIL_DISK_NUMBER = "Create Volume Allow Fail Disk Number"

        // CREATE_VOLUME_AMBER_NAME
        const val CREATE_VOLUME_AMBER_NAME = "Create Volume Amber Name"

        // CREATE_VOLUME_ENCRYPT_PASSPHRASE
        const val CREATE_VOLUME_ENCRYPT_PASSPHRASE = "Create Volume Encrypt Passphrase"

        // CREATE_VOLUME_DISK_NAME_LIST
        const val CREATE_VOLUME_DISK_NAME_LIST = "Create Volume Disk Name List"

        // DATA_FOR_NEXT
        const val DATA_FOR_NEXT = "Data For Next"

        // DATA_IN_ACTIVITY_BUNDLE
        const val DATA_IN_ACTIVITY_BUNDLE = "Data In Activity Bundle"

        // ENUM_FROM_WHICH_PAGE
        const val ENUM_FROM_WHICH_PAGE ="From Which Page"

        // WANTED_CLOUD_BEHAVIOR
        const val ENUM_WANTED_CLOUD_BEHAVIOR ="Wanted Cloud Behavior"

        // WHICH_CLOUD_ACCOUNT_BEHAVIOR
        const val ENUM_WHICH_CLOUD_ACCOUNT_BEHAVIOR = "Which Cloud Account Behavior"

        // com.android.vending
        const val PKG_NAME_GOOGLE_PLAY = "com.android.vending"

        // com.rallatec.ltsPSM
        const val PKG_NAME_AMBER_LIFE = "com.rallatec.ltsPSM"

        // FINDER_HOSTNAME
        const val FINDER_HOSTNAME = "hostname"

        // FINDER_INTERFACE
        const val FINDER_INTERFACE = "interface"

        // FINDER_IP
        const val FINDER_IP = "ip"

        // FINDER_MACADDR
        const val FINDER_MACADDR = "macaddr"

        // FINDER_MODEL
        const val FINDER_MODEL = "model"

        // FINDER_SERIAL_NUMBER
        const val FINDER_SERIAL_NUMBER = "serial_number"

        // FINDER_SERIAL_NUMBER2
        const val FINDER_SERIAL_NUMBER2 = "serial number"

        // FINDER_VERSION
        const val FINDER_VERSION = "version"

        // FIRMWARE_URL_TO_INSTALL
        const val FIRMWARE_URL_TO_INSTALL = "Firmware Url To Install"

        // FRAGMENT_INDEX_IN_ACTIVITY_BUNDLE
        const val FRAGMENT_INDEX_IN_ACTIVITY_BUNDLE = "Fragment Index In Activity Bundle"

        // google url
        const val GOOGLE = "google.com"

        // HEADER_HTTP
        const val HEADER_HTTP = "http://"

        // HEADER_HTTPS
        const val HEADER_HTTPS = "https://"

        // Installation_Fail_Result_Message
        const val INSTALLATION_FAIL_RESULT_MESSAGE ="Installation Fail Result Message"

        // Invite_User_Doing_Pre_association_Only
        const val INVITE_USER_DOING_PREASSOCIATION_ONLY = "Invite User Doing Pre-association Only"

        // Is Auto Login After Installation
        const val IS_AUTO_LOGIN_AFTER_INSTALLATION = "Is Auto Login After Installation"

        // IS_FIRST_TIME_RUN_AMBER_FINDER
        const val IS_FIRST_TIME_RUN_AMBER_FINDER = "Is First Time Run Amber Finder"

        // IS_VOLUME_ENCRYPTED
        const val IS_VOLUME_ENCRYPTED = "Is Volume Encrypted"

        // LOADER_PORT
        const val LOADER_PORT = "8080"

        // METHOD_GET
        const val METHOD_GET = "GET"

        // METHOD_POST
        const val METHOD_POST = "POST"

        // NAS Port
        const val NAS_PORT = "80"

        // OLD_CLOUD_ACCOUNT
        const val OLD_CLOUD_ACCOUNT = "Old Cloud Account"

        // OLD_CLOUD_ACCOUNT_PASSWORD
        const val OLD_CLOUD_ACCOUNT_PASSWORD = "Old Cloud Account Password"

        // QRCODE_CONTENT
        const val QRCODE_CONTENT  = "QRCode Content"

        // SSID_IN_QRCODE
        const val SSID_IN_QRCODE = "SSID In QRCode"

        // VIEW_PAGER_INDEX
        const val VIEW_PAGER_INDEX = "ViewPager Index"

        // WANTED_FUNCTION_IN_ADVANCED_PAGE
        const val WANTED_FUNCTION_IN_ADVANCED_PAGE = "Wanted Function In Advanced Page"
        // Wanted Register Cloud Account
        const val WANTED_REGISTER_CLOUD_ACCOUNT = "Wanted Register Cloud Account"
        // Wanted Register Cloud Account Password
        const val WANTED_REGISTER_CLOUD_ACCOUNT_PASSWORD = "Wanted Register Cloud Account Password"

        /**************************************************************************************
         *                                      API
         **************************************************************************************/
        // API: add_smart_task
        const val add_smart_task = "/api/storage/add_smart_task"

        // API: auth
        const val auth = "/api/auth/auth"

        // API: ccstat
        const val ccstat = "/life/ccstat"

        // API: check_cloud_id_in_use
        const val check_cloud_id_in_use = "/api/nasfs/check_cloud_id_in_use"

        // API: check_server_cert
        const val check_server_cert = "/api/system/check_server_cert"

        // API: account active
        const val cloud_account_active = "/life/v1/account/active"

        // API: account get status
        const val cloud_account_get_status = "/life/v1/account/get_status"

        // API: account register
        const val cloud_account_register = "/life/v1/account/register"

        // API: account resend activation
        const val cloud_account_resend_activation = "/life/v1/account/resend_activation"

        //  API: cloud_admin
        const val cloud_admin = "/api/cloud/cloud_admin"

        // API: cloud_bind
        const val cloud_bind = "/api/cloud/cloud_bind"

        // API: Cloud Account Active
        const val cloud_cloud_account_active = "/life/v1/cloud/account/active"

        // API: Create Folder
        const val cloud_create_folder = "/life/v1/folder"

        // API: export folder
        const val cloud_export_folder = "/life/v1/node/export"

        // API: cloud login
        const val cloud_login = "/life/v1/cloud/login"

        // API: cloud logout
        const val cloud_logout = "/life/v1/cloud/logout"

        // API: cloud_register_key
        const val cloud_register_key = "/life/v1/cloud/register/key"

        // API: Create user
        const val create_user = "/api/user/create_user"

        // API: create_volume
        const val create_volume = "/api/storage/create_volume"

        // API: create_volume_test
        const val create_volume_test = "/api/storage/create_volume_test"

        // API: Del User
        const val del_user = "/api/user/del_user"

        // API: destroy_all_volume
        const val destroy_all_volume = "/api/storage/destroy_all_volume"

        // API: do_download
        const val do_download = "/api/update/do_download"

        // API: do_upgrade
        const val do_upgrade = "/api/update/do_upgrade"

        // API: download image
        const val downloadimg = "/api/system/downloadimg"

        // API: folder create
        const val folder_create = "/api/folder/create"

        // API: get_cloud_admin
        const val get_cloud_admin = "/api/cloud/get_cloud_admin"

        // API: get_disk_action
        const val get_disk_action = "/api/storage/get_disk_action"

        // API: get_disk_name_list
        const val get_disk_name_list = "/api/storage/get_disk_name_list"

        // API: get_diskinfo
        const val get_diskinfo = "/api/setup/get_diskinfo"

        // API: get_download_status
        const val get_download_status = "/api/update/get_download_status"

        // API: get_health
        const val get_health = "/api/system/get_health"

        // API: get host name
        const val get_host_name = "/api/setup/get_host_name"

        // API: get_info
        const val get_info = "/api/cloud/get_info"

        // API: get_init_reason
        const val get_init_reason = "/api/setup/get_init_reason"

        // API: get_init_status
        const val get_init_status = "/api/system/get_init_status"

        // API: get_link_status
        const val get_link_status = "/api/setup/get_link_status"

        // API: get notification event Internationalization table
        const val get_notification_table = "/app/default/data/evt_i18n.json"

        // API: get preload available
        const val get_preload_available = "/api/setup/get_preload_avaiable"

        // API: get_progress
        const val get_progress = "/api/setup/get_progress"

        // API: get_public_conn
        const val get_public_conn = "/api/setup/get_public_conn"

        // API: get_public_connection
        const val get_public_connection = "/api/update/get_public_conn"

        // API: get_rnote
        const val get_rnote = "/api/system/get_rnote"

        // API: get_smart_test_result
        const val get_smart_test_result = "/api/storage/get_smart_test_result"

        // API: get_status
        const val get_status = "/api/system/get_status"

        // API: get_sys_info
        const val get_sys_info = "/api/system/get_sys_info"

        // API: get_url
        const val get_url = "/api/setup/get_url"

        // API: get user list detail
        const val get_user_list_detail = "/api/user/get_user_list_detail"

        // API: get_volume_info
        const val get_volume_info = "/api/storage/get_volume_info"

        // API: global_identity
        const val global_identity = "/api/cloud/global_identity"

        // API: global_identity_acquire
        const val global_identity_acquire = "/api/cloud/global_identity_acquire"

        // API: global_identity_change
        const val global_identity_change = "/api/cloud/global_identity_change"

        // API: global_identity_gen
        const val global_identity_gen = "/api/cloud/global_identity_gen"

        // API: global_identity_validate
        const val global_identity_validate = "/api/cloud/global_identity_validate"

        // API: init_wizard_step
        const val init_wizard_step = "/api/system/init_wizard_step"

        // API: invite_login
        const val invite_login = "/api/nasfs/invite_login"

        // API: is_installed
        const val is_installed = "/api/system/is_installed"

        // API: is_stay_loader
        const val is_stay_loader = "/api/system/is_stay_loader"

        // API: list_invite
        const val list_invite = "/api/nasfs/list_invite"

        // API: modify_personal_info
        const val modify_personal_info = "/api/user/modify_personal_info"

        // API: Modify User
        const val modify_user = "/api/user/modify_user"

        // API: notify_get
        const val notify_get = "/api/eventlog/notify_get"

        // API: notify_get_count
        const val notify_get_count = "/api/eventlog/notify_get_count"

        // API: package install
        const val package_install = "/api/package/install"

        // API: poweroff
        const val poweroff = "/api/system/poweroff"

        // API: rebind_cloud_admin
        const val rebind_cloud_admin = "/api/cloud/rebind_cloud_admin"

        // API: reboot
        const val reboot = "/api/system/reboot"

        // API: recovery_install
        const val recovery_install = "/api/recovery/recovery_install"

        // API: remove_invite
        const val remove_invite = "/api/nasfs/remove_invite"

        // API: router IP
        const val router_ip = "/api/pairdevice/get_ip"

        // API: set_folder_option
        const val set_folder_option = "/api/nasfs/set_folder_option"

        // API: set_initial_done
        const val set_initial_done = "/api/flowsystem/set_initial_done"

        // API: set_ntp
        const val set_ntp = "/api/setup/set_ntp"

        // API: set_service
        const val set_service = "/api/fileshare/set_service"

        // API: sys_reboot
        const val sys_reboot = "/api/system/sys_reboot"

        // API: trigger_smart_test
        const val trigger_smart_test = "/api/storage/trigger_smart_test"

        // API: unauth
        const val unauth= "/api/auth/unauth"

        // API: unbind cloud admin
        const val unbind_cloud_admin = "/api/cloud/unbind_cloud_admin"

        // API: unlock_volume
        const val unlock_volume = "/api/storage/unlock_volume"

        // API: update get_download_status
        const val update_get_download_status = "/api/update/get_download_status"

        // API: update get_status
        const val update_get_status = "/api/update/get_status"

        // API: validate preload image
        const val validate_preload_image = "/api/system/validate_preloadimage"
    }
}
