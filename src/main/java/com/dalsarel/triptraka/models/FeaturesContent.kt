/*
 * Holds feature flags and text content that Gson reads from JSON, matching each annotated
 * constructor property to the key given in its SerializedName. The companion object carries a
 * table name and one column-name string per property. Those column names are spelled separately
 * from the JSON keys, so renaming one never changes the other. The id property has no annotation,
 * so Gson matches it by its own field name.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * The id, the three Boolean flags and the five content strings after them are declared non-null.
 * Every later property is nullable.
 */
data class FeaturesContent(
        val id: Int?,
        @SerializedName("ShowPromotionCodeEntryForm") val promotionCodeEntryForm: Boolean,
        @SerializedName("ShowEmailTerms") val showEmailTerms: Boolean,
        @SerializedName("ShowFacebookShareLink") val showFacebooklShare: Boolean,
        @SerializedName("PrivacyPolicyContent") val privacyPolicy: String,
        @SerializedName("EmailTermsContent") val emailTermsContent: String,
        @SerializedName("AccountTermsContent") val accountTermsContent: String,
        @SerializedName("AboutContent") val aboutContent: String,
        @SerializedName("ConnectionPingUrl") val connectionPingUrl: String,
        @SerializedName("AppSupportEmailAddress") val appSupportEmailAddress: String?,
        @SerializedName("CaptionEnabled") val postcardCaption: Boolean?,
        @SerializedName("ShareCompanyContent") val shareCompanyContent: String?,
        @SerializedName("TourConfirmDeletionMessage") val tourConfirmDeletionMessage: String?,
        @SerializedName("TourDeletionImageExistsMessage") val tourDeletionImageExistsMessage: String?,
        @SerializedName("AddbookingPageNote") val addBookingPageNote: String?,
        @SerializedName("DayPlannerPreActiveMessage") val dayPlannerPreActiveMessage: String?,
        @SerializedName("PrivacyPolicyURL") val privacyPolicyURL: String?) {

    /**
     * Column constants follow the property order but use their own spelling. For example,
     * postcardCaption is read from the JSON key CaptionEnabled, while its column constant is
     * postcard_caption.
     */
    companion object {

        val TABLE_NAME = "tbl_features_content"

        val COLUMN_ID = "id"

        val COLUMN_PROMOTION_CODE = "show_promotion_code_entry_form"

        val COLUMN_SHOW_EMAIL_TERMS = "show_email_terms"

        val COLUMN_FACEBOOK_SHARE = "show_facebook_share"

        val COLUMN_PRIVACY_POLICY = "privacy_policy"

        val COLUMN_EMAIL_TERMS = "email_terms_content"

        val COLUMN_ACCOUNT_TERMS = "account_terms_content"

        val COLUMN_ABOUT_CONTENT = "about_content"

        val COLUMN_CONNECTION_PING = "connection_ping_url"

        val COLUMN_APPSUPPORTEMAIL = "appsupport_emailaddress"

        val COLUMN_POSTCARDCAPTION = "postcard_caption"

        val COLUMN_SHARECOMPANYCONTENT = "share_companycontent"

        val COLUMN_TOURCONFIRMDELETION = "tour_confirmdeletion"

        val COLUMN_TOURDELETION_IMAGEEXISTS = "tour_deletion_imageexists"

        val COLUMN_ADDBOOKING_PAGENOTE = "addbooking_pagenote"

        val COLUMN_DAYPLANNER_PREACTIVE_MESSAGE = "dayplanner_preactive_message"

        val COLUMN_PRIVACY_POLICY_URL = "privacy_policyurl"

    }

}
