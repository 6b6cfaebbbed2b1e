package testing

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.activity.StartupActivity

/** The billing stand-in holds a monthly plan bought with [token]: test-only code, as GUIDE decision 8 says. */
fun buyPlan(token: String) {
    val purchase = Purchase("""{"productIds":["lippert.monthly"],"purchaseToken":"$token","packageName":"uk.co.valroro.lippert"}""", "")
    BillingClient.purchases.add(BillingClient.OwnedPurchase(purchase, BillingClient.SkuType.SUBS))
}

/**
 * The app's own services bind as on a device (Robolectric hands a bound screen no binder): each that no system
 * permission guards is made once, and a bind gets its own binder.
 */
fun bindAppServices(app: android.app.Application) {
    val services = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_SERVICES).services.orEmpty()
    for (info in services.filter { it.permission == null }) {
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<android.app.Service>).create().get()
        val intent = Intent().setClassName(app, info.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, android.content.ComponentName(app, info.name), service.onBind(intent))
    }
}

/** FileProvider keeps each authority's roots for the whole run, and each test has data folders of its own: it forgets them. */
fun forgetFileProviderRoots() = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

/** The home shell as the start opens it (with [tap], the intent that started it, if any), created and resumed. */
fun openHomeShell(tap: Intent? = null): ActivityController<MainActivity.EntryPoint> {
    val start = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java, tap).setup().get()
    waitUntil { start.isFinishing }
    val shell = shadowOf(start).nextStartedActivity
    assertEquals(MainActivity.EntryPoint::class.java.name, shell.component?.className)
    return Robolectric.buildActivity(MainActivity.EntryPoint::class.java, shell).setup().closedAtEnd()
}

/** The screens that this test opened and that [closeScreens] closes. */
private val openScreens = mutableListOf<ActivityController<*>>()

/** This screen, closed by [closeScreens] when the test ends. */
fun <T : ActivityController<*>> T.closedAtEnd(): T = also { openScreens.add(it) }

/**
 * Closes the screens that the test opened, before its stand-in server stops. A screen left open goes on taking the
 * answers still on their way (a failed call's message, a dialog's dismissal, a layout), and Robolectric runs them
 * while it sets up the next test, before that test has an application, where they throw.
 */
fun closeScreens() {
    val screens = openScreens.asReversed().toList()
    openScreens.clear()
    screens.forEach { it.close() }
}

/** This view and every view under it. */
fun View.descendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** The texts that this view and the views under it show. */
fun View.texts(): List<String> = descendants().filterIsInstance<TextView>().map { it.text.toString() }

/** The menu tab's section titled [title], tapped. */
fun MainActivity.EntryPoint.openMenuSection(title: String) {
    findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(uk.co.valroro.lippert.R.id.bottom_nav_view).selectedItemId = uk.co.valroro.lippert.R.id.menu
    // a section below the screen's end is scrolled to
    val menu = waitFor { findViewById<androidx.recyclerview.widget.RecyclerView>(uk.co.valroro.lippert.R.id.nav_listview)?.takeIf { (title in it.texts()).also { found -> if (!found) it.scrollBy(0, it.height / 2) } } }!!
    (0 until menu.childCount).map { menu.getChildAt(it) }.first { it.findViewById<TextView>(uk.co.valroro.lippert.R.id.section_title)?.text == title }.performClick()
}

/** The wall's new post button, and the group [groupKey] picked: the composer opens for it. */
fun MainActivity.EntryPoint.openComposer(groupKey: String) {
    findViewById<View>(uk.co.valroro.lippert.R.id.floating_button).performClick()
    val picker = waitFor { shadowOf(this).nextStartedActivityForResult }!!
    assertEquals(uk.co.valroro.domain.groupselect.SelectGroupActivity::class.java.name, picker.intent.component?.className)
    val group = dagger.hilt.EntryPoints.get(application, uk.co.valroro.domain.account.OnBoardingEditAccountView.Dependencies::class.java)
        .accountRepository.getCurrentAccount()!!.groups.first { it.key == groupKey }
    shadowOf(this).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().putExtra("GROUP", group))
    // what the picker started is set aside
    while (shadowOf(this).nextStartedActivity != null) Unit
}
