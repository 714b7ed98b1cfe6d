/*
 * Wraps the FAQ list found under the JSON key "Data", which is null when missing.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class FaqsData(@SerializedName("Data")
               val faqs: List<Faqs>? = null)
