/*
 * Builds a signed multipart photo upload from a TripUpdate and hands it to ApiHelper, running as a
 * function over an AnkoAsyncContext. invoke derives a timestamp and an HMAC signature keyed by the
 * stored token secret. It picks the image file by network state and wraps every field as a
 * multipart text part. It then sends the request by one of three web service calls, chosen by
 * emails and imageTimestamp. Each result reaches the given callback through the callback wrapper
 * for that endpoint.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.TripUpdate
import io.reactivex.FlowableEmitter
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.AnkoAsyncContext

class AddPhotoTask(private val tripUpdate: TripUpdate, private val helper: ApiHelper, private val emitter: FlowableEmitter<FileUploadProgress>, private val isBackground: Boolean, private val callback: (AddPhotoResponse?) -> Unit): Function1<AnkoAsyncContext<ApiHelper>, Unit> {
    override fun invoke(async: AnkoAsyncContext<ApiHelper>) {
        // The same timestamp feeds both the signature and the timestamp part, so a stored one is
        // reused and a new one is taken only when it is null.
        val timestamp = tripUpdate.timestamp?: Utils.getTimeStamp()
        val timestampSignature = Utils.getTimestampSignature(timestamp)
        val token = Preferences(helper.context).getToken()
        // The HMAC input is tripId, message and the timestamp signature joined with no separator;
        // token!! throws if no token is stored, before any part is built.
        val signature = Utils.hashMac(tripUpdate.tripId+tripUpdate.message+timestampSignature, token!!.secret)
        Log.d(helper.context, "TimestampSig", tripUpdate.tripId+tripUpdate.message+timestampSignature)
        Log.d(helper.context, "TimestampRaw", timestamp)
        Log.d(helper.context, "Timestamp", signature)
        Log.d(helper.context, "EmailsAdd", "Emails: ${tripUpdate.emails}")
        val allowCompanyMarketing = tripUpdate.allowCompanyMarketing?: false
        // Full-resolution image only over Wi-Fi, otherwise the low-resolution copy
        val imagePath = with(tripUpdate){ if(Utils.isWifiEnabled(helper.context)) localImage else lowResImage}
        val fileBody = File(imagePath).asRequestBody("multipart/form-data".toMediaTypeOrNull())
        // The upload part is built from the chosen path together with the emitter and syncId;
        // imagePath!! throws if the selected image path is null.
        val file = Utils.createMultipartBody(imagePath!!, emitter, tripUpdate.syncId)
        // Each !! below throws on a missing field, which ends invoke before any request is made.
        val tripIdBody = tripUpdate.tripId!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val messageBody = tripUpdate.message!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val shareTo = tripUpdate.emails!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val timestampBody = timestamp.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val latBody = tripUpdate.latitude!!.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val longBody = tripUpdate.longitude!!.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val companyMarketingBody = allowCompanyMarketing.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val allowShareBody = tripUpdate.allowShareLink!!.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val isCollageBody = tripUpdate.isCollage!!.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val timestampSigBody = signature.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        // This fixed rotation part is sent only by sharePhoto.
        val rotationBody = "3".toRequestBody("multipart/form-data".toMediaTypeOrNull())

        // Example: empty emails with imageTimestamp set calls addPhotoWithExif; empty emails with
        // no imageTimestamp calls addPhoto; any non-empty emails calls sharePhoto, which ignores
        // imageTimestamp.
        if(tripUpdate.emails!!.isEmpty()) {
            if (tripUpdate.imageTimestamp != null) {
                val imageTimestampBody = tripUpdate.imageTimestamp!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
                val call = helper.webService.addPhotoWithExif(tripIdBody, messageBody, shareTo, timestampBody, imageTimestampBody, latBody, longBody, companyMarketingBody, allowShareBody, timestampSigBody, isCollageBody, file!!)
                // isBackground is passed through, and the user callback is wrapped in the callback
                // class that matches this endpoint.
                helper.performCall(call, isBackground = isBackground, callback = AddPhotoWithExifCallback(callback))
            } else {
                val call = helper.webService.addPhoto(tripIdBody, messageBody, shareTo, timestampBody, latBody, longBody, companyMarketingBody, allowShareBody, timestampSigBody, isCollageBody, file!!)
                helper.performCall(call, isBackground = isBackground, callback = AddPhotoCallback(callback))
            }
        }
        else {
            // With recipients the photo is shared instead of only added
            val call = helper.webService.sharePhoto(tripIdBody, messageBody, shareTo, timestampBody, latBody, longBody, companyMarketingBody, allowShareBody, timestampSigBody, rotationBody, file!!)
            helper.performCall(call, isBackground = isBackground, callback = SharePhotoCallback(callback))
        }
    }
}
