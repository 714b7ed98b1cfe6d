/*
 * Runs the create-account screen: it collects email, a re-entered email, first and last name and a
 * password, then registers the account through brApiHelper. A sign-up click checks connectivity on
 * a background thread and fetches feature content in a coroutine. Only when that content is
 * non-null does it move on to trySignup, then formValidation, then signup, then
 * createAccountResponse. On success a token is stored and the screen finishes with RESULT_OK.
 * Error code -2 opens a dialog whose confirm button hands the email back with RESULT_CANCELED. The
 * lateinit views are bound in iniViews, so clicks rely on that having run first.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.CustomDialog
import com.facebook.login.LoginResult
import com.facebook.login.widget.ToolTipPopup
import kotlin.Pair
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

class CreateAccountPage : FbActivityBr() {

    /**
     * Set only by accountExists; the btn_confirm branch dereferences it with !!, so that click is
     * expected only after the account-exists dialog has been shown.
     */
    private var customDialog : CustomDialog? = null
    /**
     * Non-null exactly while the password tooltip is showing; the img_tooltip click toggles it
     * between shown and null.
     */
    private var toolTip : ToolTipPopup? = null

    private lateinit var etEmail : EditText
    private lateinit var etReenter : EditText
    private lateinit var etFname : EditText
    private lateinit var etLname : EditText
    private lateinit var etPassword : EditText
    private lateinit var btnSignup : BrButton
    private lateinit var txtInvalid : TextView
    private lateinit var imgTooltip : ImageView
    private lateinit var txtConfirmationDescription : TextView


    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Create an Account"

        hasBack = true
        pageTitle = getString(R.string.createaccount_title)

        hasNotification = false
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_create_account
    }

    /**
     * Binds every lateinit view and routes the sign-up button and tooltip icon to onClick, which
     * dispatches on the view id.
     */
    override fun iniViews() {
        super.iniViews()

        etEmail = findViewById(R.id.et_email)
        etReenter = findViewById(R.id.et_re_email)
        etFname = findViewById(R.id.et_fname)
        etLname = findViewById(R.id.et_lname)
        etPassword = findViewById(R.id.et_password)
        txtInvalid = findViewById(R.id.txt_invalid)
        imgTooltip = findViewById(R.id.img_tooltip)
        txtConfirmationDescription = findViewById(R.id.txt_confirmation_details)

        btnSignup = findViewById(R.id.btn_signup)
        btnSignup.setOnClickListener(this)

        imgTooltip.setOnClickListener(this)

        // Fills the application name into the confirmation-email description string.
        txtConfirmationDescription.text = getString(R.string.createaccount_description_confirmationemail_substitution,
            MainApplication.instance!!.getApplicationName())
    }

    /**
     * Email and password are trimmed here but the names are not. The previous error text is
     * cleared before the request starts.
     */
    private fun signup(){
        Utils.hideKeyboard(this)
        txtInvalid.text = ""

        val email = etEmail.text
            .toString().trim()
        val password = etPassword.text
            .toString().trim()
        val firstName = etFname.text
            .toString()
        val lastName = etLname.text
            .toString()

        showLoadingMain(true)
        // The callback is wrapped in runOnUiThread because it touches views. A null result is only
        // logged, and the spinner is hidden in both cases.
        brApiHelper.createAccount(email, password, firstName, lastName){ runOnUiThread {
            if(it != null){
                createAccountResponse(it)
            } else {
                Log.i(this, LOG_TAG, "Account creation failed.")
            }

            showLoadingMain(false)
        } }
    }

    /**
     * A non-null token wins over any error. If both halves are null, nothing further happens.
     */
    private fun createAccountResponse(response: Pair<TokenLogin?, ErrorResponse?>){
        val token = response.first
        if(token != null){
            registerSuccess(token)

        } else {
            val error = response.second
            if(error != null){
                Log.i(this, BrBaseActivity.LOG_TAG, "Creating account failed - " + error.message)
                // Code -2 is handled as "account already exists" and opens the login dialog; any
                // other error shows the server message in an alert with an empty title.
                if(error.code != null && error.code!! == -2){
                    accountExists(getString(R.string.createaccount_dialog_error_validation_accountexists_title))
                } else {
                    showMessageInvalid(error)
                }
            }
        }
    }


    private fun showMessageInvalid(error : ErrorResponse){
        showAlert("", error.message)
    }

    private fun formValidation(): String{
        Utils.hideKeyboard(this)
        val email = etEmail.text
            .toString().trim()
        val emailValidation = etReenter.text
            .toString().trim()
        val firstName = etFname.text
            .toString()
        val lastName = etLname.text
            .toString()
        val password = etPassword.text
            .toString()

        when {
            email.isEmpty() || emailValidation.isEmpty() || firstName.isEmpty() ||
                    lastName.isEmpty() || password.isEmpty() ->
                return getString(R.string.createaccount_dialog_error_validation_emptyfields_message)
            email != emailValidation ->
                return getString(R.string.createaccount_dialog_error_validation_emailmatch_message)
        }

        return ""
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id){

            // isPingConnected().get() blocks the doAsync worker, not the UI thread. When there is
            // no connection nothing is shown. When featureContent returns null the spinner is
            // hidden and sign-up does not proceed.
            R.id.btn_signup -> {
                Utils.hideKeyboard(this)
                doAsync {
                    if(isPingConnected().get()){
                        runOnUiThread {
                            showLoadingMain(true)
                            GlobalScope.launch {
                                val api: DataManager = BrDataManager()
                                val contents = api.featureContent()
                                if (contents != null) {
                                    runOnUiThread {
                                        showLoadingMain(false)
                                        trySignup()
                                    }
                                } else {
                                    runOnUiThread {
                                        showLoadingMain(false)
                                    }
                                }
                            }
                        }

                    }
                }

            }

            // Tapping the icon again dismisses the popup and clears the reference, so the next tap
            // creates a fresh one.
            R.id.img_tooltip -> {
                if(null != toolTip){
                    toolTip!!.dismiss()
                    toolTip = null
                } else {
                    toolTip = ToolTipPopup(getString(R.string.createaccount_passwordtooltip), v)
                    toolTip!!.setStyle(ToolTipPopup.Style.BLACK)
                    toolTip!!.show()
                }
            }

            // Confirm button of the account-exists dialog. The typed email is put under "email"
            // and the result is set before onBackPressed finishes the screen.
            R.id.btn_confirm ->{
                customDialog!!.dismiss()
                Log.i(this, LOG_TAG, String.format("\nGo Login with Email: %1\$s", etEmail.text.toString()))
                intent.putExtra("email", etEmail.text.toString())
                setResult(Activity.RESULT_CANCELED, intent)
                onBackPressed()
            }
        }
    }

    /**
     * Adds the zoom/slide exit transition after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_out)
    }

    /**
     * Facebook login result: returns the access token string under "access_token" with RESULT_OK
     * and closes the screen.
     */
    override fun onSuccess(loginResult: LoginResult) {
        intent.putExtra("access_token", loginResult.accessToken.token)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Registers this activity as the dialog's click listener, so its confirm button reaches
     * onClick as btn_confirm. The title is shown in upper case.
     */
    private fun accountExists(error: String){
        showLoadingMain(false)
        customDialog = CustomDialog(this).apply {
            show()
            setOnClickListener(this@CreateAccountPage, null)
            setData(error.uppercase(),
                    getString(R.string.createaccount_dialog_error_validation_accountexist_message),
                    "")
            setConfirmationText(getString(R.string.createaccount_button_login))
        }
    }

    companion object {
        private const val LOG_TAG = "TRAKA_CREATE_ACCOUNT"
        private const val REQUEST_AGREEMENT = 101
    }

    /**
     * The token is tagged with platform "ct" and saved before the read-terms request is sent.
     * finish() does not wait for that request, whose callback only logs.
     */
    private fun registerSuccess(tokenLogin: TokenLogin){
        Log.i(this, LOG_TAG, "Registration Successful")

        tokenLogin.platform = "ct"

        preferences.setToken(tokenLogin)

        showLoadingMain(false)

        Log.i(this, LOG_TAG, "\nSend Read Terms to Api")
        ApiHelper(this).readTerms(false){
            Log.d(this,"CreateAccount", "Read terms set to false")
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Public entry from the sign-up flow. Validation messages go to txtInvalid and make it
     * visible; signup later clears that text.
     */
    fun trySignup() {
        val validationMessage = formValidation()
        if (validationMessage.isEmpty()) {
            signup()
        } else {
            Log.i(this, LOG_TAG, String.format("\nFailed: %1\$s", validationMessage))
            txtInvalid.text = validationMessage
            txtInvalid.visibility = View.VISIBLE
        }
    }

}
