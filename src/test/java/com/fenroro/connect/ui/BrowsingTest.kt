/*
 * Browses the clinic from the signed-in home against the stub API. It covers offer cards, category
 * and speciality rows, service detail pages, and the doctors tab with its speciality filter and
 * name search. The helpers find views by shown text. row climbs from a matching text to the
 * RecyclerView item holding it, offerCard swipes the card stack until the wanted card is on top,
 * and filterDialog opens the speciality filter. Doctor checks filter the fixed doctors list by the
 * shown texts, so they prove which doctors are present, not their order on screen.
 */
package com.fenroro.connect.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.AppHost
import com.fenroro.connect.R
import com.fenroro.connect.signedInHome
import com.fenroro.connect.tap
import com.fenroro.connect.ui.call.await
import com.fenroro.connect.ui.category.CategoryDetailActivity
import com.fenroro.connect.ui.main.OfferDetailActivity
import com.fenroro.connect.ui.main.home.adapter.CardStackAdapter
import com.fenroro.connect.ui.service.ServiceDetailActivity
import com.fenroro.connect.ui.speciality.detail.SpecialityDetailActivity
import com.fenroro.stubs.api.ApiServer
import com.google.android.material.tabs.TabLayout
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackState
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The clinic's offers, services, categories, specialities and doctors, browsed from the home screen. */
@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = ApiServer.start()
    private lateinit var host: AppHost

    @After
    fun stop() = api.stop()

    private fun home(): Activity {
        // host is set only here, so every test reaches home through this call first.
        host = signedInHome(app)
        return host.front!!
    }

    @Test
    fun homeShowsTheClinicsOffersCategoriesAndSpecialities() {
        val home = home()
        val stack = home.findViewById<CardStackView>(R.id.card_stack_view)
        assertEquals(listOf("Free check-up with every cleaning", "Family health package", "Laser season: 3 sessions for 2"),
            (stack.adapter as CardStackAdapter).getOffers().map { it.title })
        assertTrue(host.texts().containsAll(listOf("What's new", "General Care", "Dental", "Skin & Aesthetics", "Diagnostics")))
        // The specialities sit in the third home section, so the list is scrolled until it is
        // bound.
        home.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(2)
        host.settle()
        assertTrue(host.texts().containsAll(listOf("General Practice", "Paediatrics", "Dentistry", "Dermatology", "Radiology")))
    }

    @Test
    fun offerCardOpensItsDetailAndAnOfferWithAUrlTheBrowser() {
        val home = home()
        // This offer carries a URL, so tapping it starts an ACTION_VIEW intent instead of opening
        // the detail screen.
        home.offerCard("Laser season: 3 sessions for 2").performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://www.palmgrove-clinic.example/offers/laser"), browser.data)

        home.offerCard("Family health package").performClick()
        // An offer without a URL opens its detail screen.
        assertTrue(host.settle() is OfferDetailActivity)
        assertTrue(host.texts().contains("Family health package"))
    }

    @Test
    fun categoryRowOpensItsServicesAndAServiceItsDetail() {
        val home = home()
        home.row("Diagnostics").performClick()
        host.settle()
        val tabs = home.findViewById<TabLayout>(R.id.tab_layout)
        // Tapping a category row selects that category's tab, which lists only its services.
        assertEquals("Diagnostics", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        assertTrue(host.texts().containsAll(listOf("Blood Tests", "Ultrasound Scan")))
        assertFalse(host.texts().contains("Dental Cleaning"))

        home.row("Blood Tests").performClick()
        val detail = host.settle()
        assertTrue(detail is ServiceDetailActivity)
        // The title joins the category and service names. The price shows the currency and two
        // decimals.
        assertTrue(host.texts().containsAll(listOf("Diagnostics: Blood Tests", "AED 180.00")))
        assertEquals(listOf("Omar Haddad", "Yousef Qasim"), doctors.filter { it in host.texts() })
        // the service's flags: booking and questions, no call
        assertTrue(detail.findViewById<View>(R.id.item_appointment).isShown)
        assertTrue(detail.findViewById<View>(R.id.item_question).isShown)
        assertFalse(detail.findViewById<View>(R.id.item_call).isShown)
    }

    @Test
    fun categoryInfoIconOpensTheCategory() {
        // The info icon, not the row itself, opens the category detail.
        home().row("Dental").findViewById<View>(R.id.img_info).performClick()
        assertTrue(host.settle() is CategoryDetailActivity)
        assertTrue(host.texts().containsAll(listOf("Dental", "Cleaning, fillings and cosmetic dentistry.")))
        assertEquals(listOf("Rami Saleh", "Hana Aziz"), doctors.filter { it in host.texts() })
    }

    @Test
    fun specialityRowOpensTheSpeciality() {
        val home = home()
        home.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(2)
        host.settle()
        home.row("Paediatrics").performClick()
        val detail = host.settle()
        assertTrue(detail is SpecialityDetailActivity)
        assertTrue(host.texts().containsAll(listOf("Paediatrics", "Care for babies, children and teenagers.")))
        assertEquals(listOf("Layla Mansour"), doctors.filter { it in host.texts() })
        // the content ends above the action bar
        val actions = detail.findViewById<View>(R.id.layout_action).height
        assertTrue(actions > 0)
        // The scroll view's bottom margin equals the action bar's height.
        assertEquals(actions, (detail.findViewById<View>(R.id.nested_scroll_view).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun doctorsFilterBySpecialitiesAndTheDialogRefusesAnEmptyChoice() {
        val home = doctorsTab()
        val dialog = home.filterDialog()
        // With nothing ticked, the dialog shows a toast and stays open.
        dialog.findViewById<View>(R.id.btn_filter).performClick()
        assertEquals("Select at least one", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShown)

        // the server fails the filtered load; Refresh on its message loads the filtered doctors again
        api.clinic.failNext("GET doctors")
        dialog.row("Dentistry").performClick()
        dialog.findViewById<View>(R.id.btn_filter).performClick()
        host.settle()
        home.window.decorView.tap("Refresh")
        host.settle()
        // After Refresh, only the doctors of the chosen speciality are listed.
        assertEquals(listOf("Rami Saleh", "Hana Aziz"), doctors.filter { it in host.texts() })

        // The dialog still has the first speciality ticked, so adding a second one lists the
        // doctors of both.
        home.filterDialog().apply { row("Radiology").performClick() }.findViewById<View>(R.id.btn_filter).performClick()
        host.settle()
        assertEquals(listOf("Rami Saleh", "Yousef Qasim", "Hana Aziz"), doctors.filter { it in host.texts() })
    }

    @Test
    fun doctorsSearchByName() {
        val search = doctorsTab().findViewById<EditText>(R.id.edit_search)
        search.performClick()
        search.setText("mansour")
        host.settle()
        // A lowercase part of a name still matches, and a name nobody has gives an empty list.
        assertEquals(listOf("Layla Mansour"), doctors.filter { it in host.texts() })
        search.setText("Smith")
        host.settle()
        assertEquals(emptyList<String>(), doctors.filter { it in host.texts() })
    }

    /**
     * The order of this list is the order in which the assertions expect names back.
     */
    private val doctors = listOf("Omar Haddad", "Layla Mansour", "Rami Saleh", "Nadia Farouk", "Yousef Qasim", "Hana Aziz")

    private fun doctorsTab() = home().also {
        it.findViewById<View>(R.id.navigation_doctors).performClick()
        host.settle()
    }

    /** Opens the doctors' speciality filter; its view. */
    private fun Activity.filterDialog(): View {
        findViewById<View>(R.id.img_filter).performClick()
        host.settle()
        return ((this as FragmentActivity).supportFragmentManager.findFragmentByTag("select-dialog") as DialogFragment).requireView()
    }

    /** The offer card titled [title], once the user has swiped it to the top of the stack. */
    private fun Activity.offerCard(title: String): View {
        val stack = findViewById<CardStackView>(R.id.card_stack_view)
        val cards = stack.layoutManager as CardStackLayoutManager
        fun top() = cards.findViewByPosition(cards.topPosition)!!
        // Each poll checks the top card only while the stack is idle. If its title matches, the
        // wait ends. Otherwise it swipes and the poll yields false, so the loop waits for the
        // swipe to finish and tries again.
        await {
            cards.cardStackState.status == CardStackState.Status.Idle &&
                (top().findViewById<TextView>(R.id.item_title).text == title || false.also { stack.swipe() })
        }
        return top()
    }

    private fun Activity.row(text: String) = window.decorView.row(text)

    /** The list row (a RecyclerView's item) that shows [text]. */
    private fun View.row(text: String): View = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .filter { (it as TextView).text.toString() == text }
        .firstNotNullOf { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
}
