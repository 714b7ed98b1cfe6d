/*
 * Exercises the offers screen for a signed-in cruise account, reached through the SignedInCruise
 * rule's benefits feature button, and waits for both offers to be listed. Offer OF2 first asks
 * whether the user is a travel advisor. Answering No opens ViewOfferPage with a saved PDF
 * attachment and a send button whose outcome depends on account flags set on the server. Offer OF1
 * opens a web page whose JavaScript bridge reports back through a dialog. The checks read the
 * latest dialog's text, the next started intent and files on disk.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.dalsarel.triptraka.InfoSteps.latestDialogText
import com.dalsarel.triptraka.InfoSteps.nextStarted
import com.dalsarel.triptraka.InfoSteps.tapRow
import com.dalsarel.triptraka.InfoSteps.waitUntil
import com.dalsarel.triptraka.activities.BrOffersPage
import com.dalsarel.triptraka.activities.BrViewWebOffer
import com.dalsarel.triptraka.activities.ViewOfferPage
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.Offer
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Offers and benefits: the list, the travel-advisor question, the attachment, family and friends, the web offer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class OffersTest {
    @get:Rule val cruise = SignedInCruise()

    private fun tapOffer(offers: BrOffersPage, id: String) =
        offers.recyclerView.tapRow(offers.arrayList.indexOfFirst { (it as Offer).offerId == id })

    /**
     * Presses a button in the latest shown dialog. What that button means depends on the dialog,
     * for example Yes or No for the advisor question and Resend for email verification.
     */
    private fun answer(button: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()

    private fun openOffers(preview: Boolean = false): BrOffersPage {
        // The operator makes this account a previewer, who only looks at offers.
        if (preview) cruise.server.setAccountFlag("ana@example.org", "CanPreview", true)
        val offers = cruise.feature(R.id.btn_feature_benefits, BrOffersPage::class.java)
        waitUntil("the offers") { offers.adapter.itemCount == 2 }
        return offers
    }

    @Test
    fun advisorsAreAskedTheAttachmentShowsAndGoesToFamilyAndFriends() {
        // A non-null result means the recipient was added; it reappears as the bcc address of the
        // email below.
        assertTrue(cruise.blocking { DataManager().addEmailRecipient("luis@example.org") } != null)
        val offers = openOffers()

        tapOffer(offers, "OF2")
        assertTrue(latestDialogText().contains("Are you a travel advisor?"))
        answer(R.id.btn_confirm) // Yes
        // Answering Yes ends at this message and opens no offer page, so OF2 is tapped again to
        // take the No path.
        assertTrue(latestDialogText().contains("Ask your travel advisor about this offer."))

        tapOffer(offers, "OF2")
        answer(R.id.btn_cancel) // No
        val view = cruise.started(ViewOfferPage::class.java)
        // The attachment is saved under the offers directory of trip T100, named after the offer
        // and trip ids, and must begin with the PDF header.
        assertTrue(File(Utils.getDirectoryOffers(cruise.context, "T100"), "OF2-T100.pdf").readText().startsWith("%PDF-"))
        val pdf = view.findViewById<PDFView>(R.id.pdfview)
        waitUntil("the attachment") { pdf.pageCount == 1 }
        val send = view.findViewById<Button>(R.id.btn_viewoffer)
        assertEquals("Send to Family & Friends", send.text.toString())

        // Clicking waits until the page holds the account status, which decides what the send
        // button does.
        waitUntil("the account status") { view.accountStatus != null }
        send.performClick()
        var mail: Intent? = null
        // The started intent wraps the mail intent in its EXTRA_INTENT extra; the loop captures
        // that inner intent as soon as a start appears.
        waitUntil("the email") { nextStarted()?.also { mail = it.getParcelableExtra(Intent.EXTRA_INTENT) } != null }
        assertEquals(Intent.ACTION_SENDTO, mail!!.action)
        val uri = mail!!.data!!
        // Cutting at the first "&" leaves just the recipient part of the mailto address.
        assertEquals("mailto:?bcc=luis@example.org", uri.toString().substringBefore("&"))
        assertEquals("<p>Your friend invites you on a river cruise.</p>", Uri.parse(uri.toString().replaceFirst("mailto:", "mailto://x")).getQueryParameter("body"))
    }

    @Test
    fun previewAccountsCannotSendAndUnverifiedOnesAreAskedToVerifyFirst() {
        val offers = openOffers(preview = true)
        tapOffer(offers, "OF2")
        answer(R.id.btn_cancel)
        val preview = cruise.started(ViewOfferPage::class.java)
        val button = preview.findViewById<Button>(R.id.btn_viewoffer)
        // For a previewer, the send button becomes disabled once the account status arrives.
        waitUntil("the preview status") { !button.isEnabled }
        preview.finish()

        cruise.server.setAccountFlag("ana@example.org", "CanPreview", false)
        cruise.server.setAccountFlag("ana@example.org", "EmailVerified", false)
        // Clearing the time of the last account check makes the page fetch the status again, so it
        // sees the changed flags.
        Preferences(cruise.context).lastCheckAccountCalled = null // the saved status has expired
        tapOffer(offers, "OF2")
        answer(R.id.btn_cancel) // the saved attachment opens at once
        val view = cruise.started(ViewOfferPage::class.java)
        waitUntil("the account status") { view.accountStatus != null }
        view.findViewById<View>(R.id.btn_viewoffer).performClick()
        waitUntil("the verify question") { latestDialogText() == "Verify Your Email | Please verify your email address to receive offers from TripTraka." }
        answer(R.id.btn_cancel) // Resend
        waitUntil("the sent message") { latestDialogText().endsWith("A verification email has been sent. Please check your inbox.") }
        // Nothing is started afterwards: an unverified account gets the verification flow instead
        // of an email.
        assertEquals(null, nextStarted())
    }

    @Test
    fun otherOffersOpenTheirWebPageWhoseScriptReportsBack() {
        val offers = openOffers()
        tapOffer(offers, "OF1")
        val view = cruise.started(ViewOfferPage::class.java)
        assertEquals("View offer", view.findViewById<Button>(R.id.btn_viewoffer).text.toString())
        view.findViewById<View>(R.id.btn_viewoffer).performClick()

        val web = cruise.started(BrViewWebOffer::class.java)
        val page = shadowOf(web.findViewById<WebView>(R.id.webview))
        // The page URL is the server's base URL plus the offer's web page, with platform=android
        // added as a query parameter.
        assertEquals(cruise.server.baseUrl() + "web/offer-of1.html?platform=android", page.lastLoadedUrl)
        val bridge = page.getJavascriptInterface("JSInterface") as BrViewWebOffer.JavaScriptInterface
        // Calls the bridge method directly, as the page's script would, with the message the
        // dialog must then show.
        bridge.savedSuccess("Thank you, a cruise consultant will call you back.")
        waitUntil("the page's message") { latestDialogText() == "Success! | Thank you, a cruise consultant will call you back." }
        answer(R.id.btn_confirm)
        // Confirming the success dialog closes the web offer screen.
        assertTrue(web.isFinishing)
    }
}
