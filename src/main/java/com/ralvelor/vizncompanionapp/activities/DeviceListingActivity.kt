package com.ralvelor.vizncompanionapp.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.ralvelor.vizncompanionapp.adapters.ListAdapter
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.NetworkChangeReceiver
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.viewModel.DeviceViewModel

class DeviceListingActivity : AppCompatActivity() {

    var prefeernce: PreferencesHelper? = null

    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()

    private var mDeviceViewModel: DeviceViewModel? = null

    var adapter: ListAdapter? = null

    private var requestContext: RequestContext? = null

    private var currentDevice: Device? = null

    /**
     * "S256" is the PKCE code challenge method name, meaning the challenge is the SHA-256 hash of
     * the code verifier.
     */
    private val CODE_CHALLENGE_METHOD = "S256"

    private val networkChangeReceiver = NetworkChangeReceiver()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    fun getDevice(){

    }

    private fun onClickListener(){

    }



    /**
     * Receives the result of the Amazon login authorize flow. Every outcome writes a status for
     * the device at currentDevice's address, so currentDevice must be set before any callback
     * runs, or the !! throws.
     */
    private inner class AuthorizeListenerImpl : AuthorizeListener() {
        override fun onSuccess(authorizeResult: AuthorizeResult) {
            // The Amazon-response status is stored first. Then the authorization code, redirect
            // URI and client id are passed on together in one call.
            mDeviceViewModel?.updateDeviceDetails(Device(
                    "", "", "", "",
                    currentDevice?.mDeviceAddress!!, AppConstant.DEVICE_AMAZON_RESPONSE, ""
                ), this@DeviceListingActivity)
            val authorizationCode = authorizeResult.authorizationCode
            val redirectUri = authorizeResult.redirectURI
            val clientId = authorizeResult.clientId
            mDeviceViewModel?.sendAuthCode(authorizationCode,redirectUri,clientId,this@DeviceListingActivity)
        }

        override fun onError(authError: AuthError) {
            Log.e("TAG",authError.localizedMessage)
            // Error and cancel both store the same connection-error status, so the stored device
            // record cannot tell them apart.
            mDeviceViewModel?.updateDeviceDetails(Device(
                    "", "", "", "",
                    currentDevice?.mDeviceAddress!!, AppConstant.DEVICE_STATUS_CONNECTION_ERROR, ""
                ), this@DeviceListingActivity)
        }

        override fun onCancel(authCancellation: AuthCancellation) {
            Log.e("TAG",authCancellation.toString())
            mDeviceViewModel?.updateDeviceDetails(Device(
                    "", "", "", "",
                    currentDevice?.mDeviceAddress!!, AppConstant.DEVICE_STATUS_CONNECTION_ERROR, ""
                ), this@DeviceListingActivity)


        }
    }

    fun updateWifiCredentials() {
    }

    fun sendConfirmRequest() {
    }

    override fun onResume() {
        super.onResume()

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

}
