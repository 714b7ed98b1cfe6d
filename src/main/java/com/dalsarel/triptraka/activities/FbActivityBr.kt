/*
 * Adds a Facebook login button to a base activity. iniData sets up the SDK, creates a callback
 * manager and registers this activity as the login callback. The button starts a read-permission
 * login only after a connectivity check passes. Results come back through onActivityResult, which
 * must hand them to the callback manager so that onSuccess, onCancel or onError runs. Success is
 * only logged, and cancel and error do nothing.
 */
package com.dalsarel.triptraka.activities

import android.content.Intent
import android.util.Log
import android.widget.Button
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.jetbrains.anko.doAsync

open class FbActivityBr : BrBaseActivity(),FacebookCallback<LoginResult> {
    private lateinit var callbackManager : CallbackManager

    fun iniFacebook(){
        FacebookSdk.fullyInitialize()
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager,this)
    }

    override fun iniData() {
        super.iniData()
        iniFacebook()
    }

    override fun iniViews() {
        super.iniViews()
        val btn : Button = findViewById(R.id.btn_login_fb)
        btn.setOnClickListener {
            doAsync{
                // get() blocks this background thread until the ping check finishes, keeping the
                // wait off the UI thread.
                val connected = isPingConnected().get()
                runOnUiThread {
                    // With no connection the click does nothing and shows no message; a null
                    // result makes !! throw.
                    if (connected!!) {
                        LoginManager.getInstance().logInWithReadPermissions(this@FbActivityBr,
                                listOf("public_profile", "email"))
                    }
                }
            }
        }
    }

    override fun onCancel() {
    }

    override fun onSuccess(loginResult: LoginResult) {

        Log.d("Success",loginResult.toString())
    }

    override fun onError(error: FacebookException) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
