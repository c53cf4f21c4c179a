/*
 * Lists the devices held by DeviceViewModel and turns a tap on one into a linking step. The
 * LiveData observer set up in onCreate feeds every new device list to the ListAdapter. A tap
 * stores the tapped device in currentDevice and then either shows a dialog or starts a Login with
 * Amazon authorization. AuthorizeListenerImpl is registered on the RequestContext before any tap,
 * receives the outcome and reads currentDevice to know which address to update, so a second tap
 * before the callback makes the callback act on the newer device. The view model's socket, timers
 * and handlers are released in both onDestroy and onBackPressed.
 */
package com.ralvelor.vizncompanionapp.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ScopeFactory
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.adapters.ListAdapter
import com.ralvelor.vizncompanionapp.model.Device
import com.ralvelor.vizncompanionapp.utility.AppConstant
import com.ralvelor.vizncompanionapp.utility.DisplayNotifications
import com.ralvelor.vizncompanionapp.utility.NetworkChangeReceiver
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper
import com.ralvelor.vizncompanionapp.viewModel.DeviceViewModel
import kotlinx.android.synthetic.main.device_list_ip.*
import org.json.JSONObject

class DeviceListingActivity : AppCompatActivity() {

    /**
     * Read on each tap to check whether a linking process is underway.
     */
    var preference: PreferencesHelper? = null

    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()

    private var mDeviceViewModel: DeviceViewModel? = null

    var adapter: ListAdapter? = null

    private var requestContext: RequestContext? = null

    /**
     * Set on each tap and read by every authorization callback; it stays null until the first tap.
     */
    private var currentDevice: Device? = null

    /**
     * PKCE method name sent with the device's code challenge, telling the authorization server
     * that the challenge is a SHA-256 hash of a verifier.
     */
    private val CODE_CHALLENGE_METHOD = "S256"

    private val networkChangeReceiver = NetworkChangeReceiver()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_list_ip)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        preference = PreferencesHelper(this)
        adapter = ListAdapter(this)
        rvDeviceIpList.adapter = adapter
        rvDeviceIpList.layoutManager = LinearLayoutManager(this)

        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        // Observed with this activity as lifecycle owner, so list updates stop once it is
        // destroyed; nothing is loaded here, and getDevice at the end of onCreate asks for the
        // list.
        mDeviceViewModel?.allDevices?.observe(this, Observer<List<Device>> { allDevices ->
            adapter?.setDevices(allDevices)
        })
        // The listener must be registered on this context before authorize is called, because
        // results are delivered to registered listeners rather than returned; onResume forwards to
        // the context so a result can be delivered when the activity resumes after sign-in.
        requestContext = RequestContext.create(this)
        requestContext?.registerListener(AuthorizeListenerImpl())
        onClickListener()
        getDevice()
    }

    /**
     * Asks the view model to broadcast and then load devices; the devices arrive later through the
     * allDevices observer, not as a return value.
     */
    fun getDevice(){
        mDeviceViewModel?.sendBroadcast(this)
        mDeviceViewModel?.loadDevices(this)
    }

    /**
     * A tap on a board: while linking runs only the linking dialog shows; a board waiting for
     * confirmation gets the device-action dialog; any other board is authorized with Login with
     * Amazon, its product id and DSN in the scope data and its code challenge as PKCE parameter.
     */
    private fun onClickListener(){
        adapter?.setOnItemClickListener(object : ListAdapter.MyClickListener {
            override fun onItemClick(position: Int, v: View, mDeviceList: List<Device>?) {
                currentDevice = mDeviceList?.get(position)
                // The tapped device's address is required: !! throws NullPointerException when it
                // is null, before any dialog or authorization runs.
                mDeviceViewModel?.setIPAddress(currentDevice?.mDeviceAddress!!)
                // Comparing with true makes a missing preference helper or an unset flag count as
                // not linking.
                if (preference?.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LINKING_PROCESS) == true) {
                    mDeviceViewModel?.displayLinkingProcessDialog(this@DeviceListingActivity)
                } else if (currentDevice?.mState == AppConstant.DEVICE_STATE_CONFIRM_RESPONSE) {
                    mDisplayNotifications.displayErrorDialog(this@DeviceListingActivity, getString(R.string.device_action_msg),
                            getString(R.string.update_credentials), getString(R.string.send_confirm))
                } else {
                    // Example scope data: {"productID": P, "productInstanceAttributes":
                    // {"deviceSerialNumber": D}}; JSONObject.put with a null value drops the key,
                    // so a null DSN leaves the inner object empty.
                    val productInstanceAttributes = JSONObject().put("deviceSerialNumber", currentDevice?.mDsn)
                    val scopeData = JSONObject().put("productID", currentDevice?.mProductID)
                            .put("productInstanceAttributes", productInstanceAttributes)
                    // authorize returns at once; the result comes back later on
                    // AuthorizeListenerImpl through requestContext.
                    AuthorizationManager.authorize(AuthorizeRequest.Builder(requestContext)
                            .addScope(ScopeFactory.scopeNamed("alexa:all", scopeData))
                            .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                            .withProofKeyParameters(currentDevice?.mCodeChallenge, CODE_CHALLENGE_METHOD)
                            .build())
                }
            }
        })
    }



    /**
     * Inner so its callbacks can reach currentDevice and the view model; all three callbacks
     * update the device found by currentDevice's address, and their !! throws if no device has
     * been tapped.
     */
    private inner class AuthorizeListenerImpl : AuthorizeListener() {
        override fun onSuccess(authorizeResult: AuthorizeResult) {
            // The state change is sent before the code, using a Device that carries only the
            // address and DEVICE_AMAZON_RESPONSE, with every other field empty.
            mDeviceViewModel?.updateDeviceDetails(Device(
                    "", "", "", "",
                    currentDevice?.mDeviceAddress!!, AppConstant.DEVICE_AMAZON_RESPONSE, ""
                ), this@DeviceListingActivity)
            // Authorization code, redirect URI and client id are forwarded together to the view
            // model.
            val authorizationCode = authorizeResult.authorizationCode
            val redirectUri = authorizeResult.redirectURI
            val clientId = authorizeResult.clientId
            mDeviceViewModel?.sendAuthCode(authorizationCode,redirectUri,clientId,this@DeviceListingActivity)
        }

        /**
         * An error and a cancellation both mark the device with DEVICE_STATUS_CONNECTION_ERROR;
         * only the log text differs.
         */
        override fun onError(authError: AuthError) {
            Log.e("TAG",authError.localizedMessage)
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

    /**
     * Opens WifiListingActivity in "update_mode" for the tapped device's address; assigning intent
     * replaces the activity's own intent through setIntent.
     */
    fun updateWifiCredentials() {
        intent = Intent(this, WifiListingActivity::class.java)
        intent.putExtra("action", "update_mode")
        intent.putExtra("ipAddress", currentDevice?.mDeviceAddress)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun sendConfirmRequest() {
        mDeviceViewModel?.sendConfirmationRequest(this)
    }

    override fun onResume() {
        super.onResume()
        requestContext?.onResume()
    }


    /**
     * The up arrow goes through onBackPressed so the same teardown runs.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Releases what the view model keeps running for this screen: the socket, the timers and
     * pending handler callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkChangeReceiver.stopTimer()
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()
    }

    /**
     * Repeats the onDestroy teardown right after super.onBackPressed, then finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        networkChangeReceiver.stopTimer()
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()
        finish()
    }

}
