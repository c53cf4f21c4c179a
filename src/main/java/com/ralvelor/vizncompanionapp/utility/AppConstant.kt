package com.ralvelor.vizncompanionapp.utility

/**
 * Keys, messages, UUIDs and timings shared by the screens. The JSON names compared with the
 * board's lower-cased keys are lower-case; delays are milliseconds.
 */
object AppConstant {
    // shared preference keys
    const val SHARED_KEY_LAUNCH_INFO_SCRREN = "launch_info_screen"
    const val SHARED_KEY_LINKING_PROCESS = "linking_process"
    const val SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION = "never_ask_again_location_permission"
    const val SHARED_KEY_WIFI_LOST = "wifi_lost"

    const val BUTTON_TEXT = "Back"

    // UDP exchange with the board
    const val UDP_PORT = 8888
    const val BROADCAST_ADDRESS = "255.255.255.255"
    const val BROADCAST_MSG = "Discover"
    const val DEVICE_CONFIRM_REQUEST_MSG = "Confirm"
    const val NO_OF_BROADCAST = 3

    // keys of the board's replies, lower-case
    const val DEVICE_PRODUCT_ID = "productid"
    const val DEVICE_DSN = "dsn"
    const val DEVICE_CODE_CHALLENGE = "codechallenge"
    const val DEVICE_STATE = "state"
    const val DEVICE_STATUS = "status"
    const val DEVICE_METADATA = "metadata"

    // keys of the linking message to the board
    const val DEVICE_AUTH_CODE = "AuthCode"
    const val DEVICE_REDIRECT_URL = "RedirectUri"
    const val DEVICE_CLIENT_ID = "ClientId"

    // board states
    const val DEVICE_STATE_ALREADY_CONNECTED = "Connected"
    const val DEVICE_STATE_CONFIRM_RESPONSE = "ConfirmResponse"

    // board and linking statuses
    const val DEVICE_STATUS_CONNECTION_COMPLETE = "Connection complete"
    const val DEVICE_STATUS_CONNECTION_ERROR = "Connection error"
    const val DEVICE_AMAZON_RESPONSE = "Amazon response received"
    const val DEVICE_SEND_AUTH_TO_PRODUCT = "Sending authorization to product"

    // row texts
    const val DEVICE_STATUS_COMPLETE = "Complete"
    const val DEVICE_STATUS_CONFIRM = "Waiting for confirmation"

    // BLE service and its Wi-Fi credentials characteristic
    const val DEVICE_SERVICE_UUID = "5e2a1c90-7b3d-4f61-a8e2-0c9d3b4f6a10"
    const val DEVICE_WIFI_UUID = "5e2a1c91-7b3d-4f61-a8e2-0c9d3b4f6a10"

    // timings, ms
    const val DEVICE_BROADCAST_TIMEOUT = 15000L
    const val DEVICE_SCAN_TIMEOUT = 20000L
    const val DEVICE_RESPONSE_TIMEOUT = 10000L
    const val DEVICE_SEND_CRED_TIMEOUT = 5000L
    const val BLE_SCAN_PERIOD = 10000L

    // set by NetworkChangeReceiver's worker thread, read by NetworkErrorActivity
    @Volatile
    var IS_INTERNET = false
    @Volatile
    var IS_NETWORK_SCREEN_ON = false
}
