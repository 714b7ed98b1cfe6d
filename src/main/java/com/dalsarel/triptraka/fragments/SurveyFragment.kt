/*
 * Lists survey items in a RecyclerView and keeps a count of answered questions for the host
 * activity. newInstance places the items in the arguments, and onCreate restores them and binds to
 * the host, which must be a BaseSurvey. iniData builds the adapter over the item list and
 * registers this fragment for clicks and responses, and iniViews finds the list view. setUI then
 * attaches the adapter, so it needs both of those to have run first. Each response reported by the
 * adapter triggers a fresh count and a progress update on the host.
 */
package com.dalsarel.triptraka.fragments

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseFragment
import com.dalsarel.triptraka.abstracts.BaseSurvey
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.interfaces.OnSurveyResponseListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.SurveyItemResponse

class SurveyFragment : BaseFragment() ,
    RecyclerItemClickListener,
    OnSurveyResponseListener {

    companion object {
        fun newInstance(arrayListSurveyResponse: ArrayList<SurveyItemResponse>): SurveyFragment {
            val fragment = SurveyFragment()
            val args = Bundle()
            args.putParcelableArrayList("survey_list", arrayListSurveyResponse)
            fragment.arguments = args
          return fragment
        }
    }


    lateinit var mainActivity: BaseSurvey

    private lateinit var brRecyclerAdapter: BrRecyclerAdapter
    var recyclerView: RecyclerView? = null

    lateinit var arrayListSurveyResponse : ArrayList<SurveyItemResponse>
    /**
     * Holds the same survey items typed as Any. The adapter keeps this very list, and the counting
     * loop casts every entry back to SurveyItemResponse.
     */
    var arrayList: ArrayList<Any> =  ArrayList()
    var questionAnswered = 0
    var hasRating = false

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments!!.run {
            arrayListSurveyResponse = getParcelableArrayList("survey_list")!!
            arrayList.addAll(arrayListSurveyResponse)
            // Throws if the host activity is not a BaseSurvey.
            mainActivity = activity as BaseSurvey
        }
    }

    override
    fun iniData() {
        super.iniData()
        brRecyclerAdapter = BrRecyclerAdapter(mainActivity as Context)
        brRecyclerAdapter.arrayList = arrayList
        brRecyclerAdapter.recyclerItemClickListener = this
        brRecyclerAdapter.surveyListener = this

        mainActivity.getSurveyResponse()?.let {
            brRecyclerAdapter.ratingGuides = it.ratingGuide
        }

        // Type 13 marks a rating question
        arrayListSurveyResponse.forEach {
            // Only sets hasRating and changes no item. One type-13 item is enough to make it true.
            if(it.type == 13) {
                hasRating = true
                return@forEach
            }
        }

        countQuestionsAnswered()
    }

    fun showValidation() {
        brRecyclerAdapter.showValidation = true
        brRecyclerAdapter.notifyDataSetChanged()
    }

    override
    fun iniViews() {
        recyclerView = mainView.findViewById(R.id.recycler_view)
    }

    override
    fun setUI() {
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.isNestedScrollingEnabled = true
        recyclerView!!.hasFixedSize()
        recyclerView!!.adapter = brRecyclerAdapter
        brRecyclerAdapter.notifyDataSetChanged()
    }

    override
    fun onItemClickListener(view: View, position: Int) {

    }

    fun countQuestionsAnswered() {

        // Recounts from zero, so three questions with two answered gives 2. Items that are not
        // questions never count.
        questionAnswered = 0
        arrayList.forEach {
            // hasResponse() must not return null here, or the assertion throws.
            if ((it as SurveyItemResponse).isQuestion && it.hasResponse()!!)
                questionAnswered++
        }
    }

    override
    /**
     * row and response go unused. The count is rebuilt before the host is asked to update
     * progress.
     */
    fun addedResponse(row: Int, response: String) {
        countQuestionsAnswered()
        mainActivity.updateProgress()
    }

    override
    /**
     * This layout must contain recycler_view for iniViews to find.
     */
    fun contentLayoutResource(): Int = com.dalsarel.triptraka.R.layout.fragment_survey

}
