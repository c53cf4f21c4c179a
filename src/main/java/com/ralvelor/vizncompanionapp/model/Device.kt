package com.ralvelor.vizncompanionapp.model

/**
 * One board as its replies describe it; rows are merged by mDeviceAddress.
 */
class Device(
    var mProductID: String,
    var mDsn: String,
    var mCodeChallenge: String,
    var mState: String,
    var mDeviceAddress: String,
    var mDeviceStatus: String,
    var mMetadata: String
)
