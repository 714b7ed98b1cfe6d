/*
 * Template base for fragments: onCreateView inflates the subclass's layout, then calls iniData,
 * iniViews and setUI in that order before returning the view.
 */
package com.dalsarel.triptraka.abstracts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.BrNavHelper

abstract class BaseFragment : Fragment() {

    lateinit var mainView: View
    lateinit var mainContext: Context
    lateinit var brNavHelper: BrNavHelper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainContext = context
    }

    /**
     * Subclasses override this, since inflating resource 0 fails.
     */
    open fun contentLayoutResource(): Int { return 0 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        mainView = inflater.inflate(contentLayoutResource(), container, false)

        // mainView is already assigned here. A subclass overriding iniData must call super before
        // it uses brNavHelper.
        iniData()
        iniViews()
        setUI()

        return mainView
    }

    open fun iniData() {
        // Throws NullPointerException when the app instance or its current activity is null. It
        // navigates with the app's current activity, not this fragment's host.
        brNavHelper = BrNavHelper(MainApplication.instance!!.getCurrentActivity()!!)
    }

    abstract fun iniViews()

    abstract fun setUI()
}
