package start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import dagger.hilt.EntryPoints
import stubserver.StubServer
import uk.co.valroro.domain.account.OnBoardingEditAccountView

/**
 * The start command (README): starts the stand-in server and the app's launcher activity, then
 * follows the steps in the file that -Dstart.steps names, one a line:
 *   tap <view id or shown text>    type <view id> <text>    back    wait
 * After the start and each step it prints the text on the screen and saves a PNG of it in
 * -Dstart.out (target/start by default). -Dstart.activity starts another screen by class name;
 * -Dstart.member="<e-mail> <password>" signs a member in first. A screen that leads on to another
 * is printed as it is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }

    @Test
    fun start() {
        val server = StubServer.start(StubServer.SEED)
        try {
            testing.bindAppServices(app)
            System.getProperty("start.member")?.split(" ")?.let { (email, password) ->
                EntryPoints.get(app, OnBoardingEditAccountView.Dependencies::class.java).accountRepository
                    .login(email, password).blockingFirst()
            }
            val first = System.getProperty("start.activity")?.let { Intent().setClassName(app, it) }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("The manifest names no launcher activity; start a screen with -Dstart.activity=<class>")
            open(first)
            show("start")
            System.getProperty("start.steps")?.let { File(it).readLines() }.orEmpty()
                .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEachIndexed { index, step ->
                    perform(step)
                    show(step)
                }
        } finally {
            server.stop()
        }
    }

    private val current: Activity get() = screens.last().get()

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // a screen that fails to open is reported, not followed
        val screen = runCatching { Robolectric.buildActivity(type, intent).setup() }.getOrElse {
            println("(the app opens ${type.name}, which fails to open: ${it.message})")
            return
        }
        // the screen that it covers goes to the background, as on a device
        screens.lastOrNull()?.takeUnless { it.get().isFinishing }?.pause()?.stop()
        screens.addLast(screen)
        settle()
    }

    /** Lets the app's work and its answers from the server arrive, and follows where it leads. */
    private fun settle() {
        // the app's clock goes on with the real one, so what it posts for later (a panel that opens
        // after the keyboard closes) happens too
        repeat(60) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25))
            Thread.sleep(25)
        }
        ShadowLooper.idleMainLooper()
        val next = shadowOf(current).nextStartedActivity
        when {
            next?.component != null && runCatching { Class.forName(next.component!!.className) }.isSuccess -> show("leads on").also { open(next) }
            next != null -> println("(the app opens ${next.component?.className ?: next.action}, which is not in the build yet)")
            current.isFinishing && screens.size > 1 -> screens.removeLast().also { left ->
                left.pause()
                // a screen started for a result hands it back to the one before, which comes back to the front
                runCatching { shadowOf(current).receiveResult(left.intent, shadowOf(left.get()).resultCode, shadowOf(left.get()).resultIntent) }
                screens.last().takeUnless { it.get().isFinishing }?.restart()?.resume()
            }.stop().destroy().also { settle() }
        }
    }

    private fun perform(step: String) {
        val words = step.split(" ", limit = 3)
        when (words[0]) {
            // as a finger would: the view, or the row around it that takes the tap
            "tap" -> generateSequence(view(step.removePrefix("tap "))) { it.parent as? View }.let { views -> views.firstOrNull { it.isClickable } ?: views.first() }.performClick()
            "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "back" -> @Suppress("DEPRECATION") current.onBackPressed()
            "wait" -> Unit
            else -> error("Unknown step: $step")
        }
        settle()
    }

    /** The view with that id, else the shown text that reads so. */
    private fun view(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView ?: current.window.decorView
        return (if (id != 0) root.findViewById(id) ?: current.findViewById(id) else null)
            ?: listOf(root, current.window.decorView).firstNotNullOfOrNull { shownText(it, idName) }
            ?: error("No view with id or text $idName on this screen")
    }

    private fun shownText(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownText(view.getChildAt(it), text) }
        else -> null
    }

    private var shown = 0
    private var lastToast: android.widget.Toast? = null

    private fun show(step: String) {
        val index = shown++
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("== $index. $step: ${current.javaClass.name}")
        texts(current.window.decorView).forEach { println("  $it") }
        dialog?.window?.decorView?.let { texts(it).forEach { text -> println("  [dialog] $text") } }
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; println("  [toast] ${ShadowToast.getTextOfLatestToast()}") }
        val root = (dialog?.window ?: current.window).decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "%02d.png".format(index)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
