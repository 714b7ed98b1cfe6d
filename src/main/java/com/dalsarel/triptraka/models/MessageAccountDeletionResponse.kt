/*
 * Holds the three nullable, mutable strings Gson reads from the DeleteArchiveQuestion,
 * DeleteArchiveTooltip and DeleteArchiveTooltipTitle keys.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class MessageAccountDeletionResponse(
    @SerializedName("DeleteArchiveQuestion") var deleteArchiveQuestion: String?,
    @SerializedName("DeleteArchiveTooltip") var deleteArchiveTooltip: String?,
    @SerializedName("DeleteArchiveTooltipTitle") var deleteArchiveTooltipTitle: String?
) {

}
