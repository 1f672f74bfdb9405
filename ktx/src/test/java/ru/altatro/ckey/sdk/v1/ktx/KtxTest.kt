package ru.altatro.ckey.sdk.v1.ktx

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altatro.ckey.sdk.v1.R
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.SecurityWarningsActivity
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider
import ru.altatro.ckey.stubs.server.SigningServer
import ru.altatro.ckey.sdk.v1.CKey as JavaCKey

/** Runs the Kotlin wrappers as a host app does, under Robolectric, against the signing server stand-in (as v1's SdkTest). */
@RunWith(RobolectricTestRunner::class)
abstract class KtxTest {
    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Runs before every test, so the key store provider and ckey.timesync.url are in place
        // before any init() runs.
        AndroidKeyStoreProvider.install()
        System.setProperty("ckey.timesync.url", server.url())
    }

    @After
    fun destroySdk() = JavaCKey.destroy()

    /** Initialises the SDK through [CKey] (or [CKeyNonQual]) and accepts each security warning as a user would. */
    protected fun init(nonQual: Boolean = false): JavaCKey {
        // Holds whichever comes first: an Error from onError or the CKey instance from the last
        // callback.
        val result = AtomicReference<Any>()
        val onError = { e: ru.altatro.ckey.sdk.v1.utils.Error -> result.set(e) }
        val type = JavaCKey.RootCertificateType.Development
        if (nonQual) CKeyNonQual(app, type, JavaCKey.LOG_VERBOSE, onError, {}) { result.set(it) }
        else CKey(app, type, JavaCKey.LOG_VERBOSE, onError, {}) { result.set(it) }
        // Init starts SecurityWarningsActivity; the test builds that activity itself from the
        // started intent.
        val warnings = waitFor { shadowOf(app).nextStartedActivity }
        val fragments = Robolectric.buildActivity(SecurityWarningsActivity::class.java, warnings)
            .setup().get().supportFragmentManager
        // Each pass clicks "yes" on the warning dialog being shown, so a run of warnings is
        // accepted one at a time until a callback sets result.
        val ckey = waitFor {
            val warning = fragments.findFragmentByTag("dialog_security_warning_fragment_tag") as DialogFragment?
            warning?.dialog?.findViewById<View>(R.id.ckey_button_yes)?.takeIf { it.isShown }?.performClick()
            result.get()
        }
        // An Error also ends the wait; it then fails here, with its text in the message.
        return ckey as? JavaCKey ?: throw AssertionError("init failed: $ckey")
    }

    /** Registers a user on the server stand-in through [usersManagerNonQual] and stores it under [name]. */
    protected fun registerUser(name: String, password: String = "123456"): User {
        // Initialises only when no instance exists, so a test may call init() itself first, for
        // example with nonQual = true.
        if (JavaCKey.getInstance() == null) init()
        val created = await<User> { put -> usersManagerNonQual.createUser(name, null, server.url(), "Test phone", null, put, put, put) }
        return await { put -> usersManagerNonQual.store(created, name, password, put, put, put) }
    }

    companion object {
        /**
         * Started on first use and shared by every test in the JVM; tests keep apart through
         * unique user names.
         */
        val server: SigningServer by lazy { SigningServer.start() }

        /** Runs the main looper until [get] gives a value. */
        fun <T : Any> waitFor(get: () -> T?): T {
            // Polls for at most 30 s. Each pass runs the main looper's pending tasks, then sleeps
            // 20 ms so background threads can progress.
            val end = System.currentTimeMillis() + 30000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                get()?.let { return it }
                if (System.currentTimeMillis() > end) throw AssertionError("timed out")
                Thread.sleep(20)
            }
        }

        /** Calls [call] with a function that keeps its result (or error), waits for it and expects a [T]. */
        inline fun <reified T> await(call: (put: (Any) -> Unit) -> Unit): T {
            val result = AtomicReference<Any>()
            // A result set while call is still running is kept too, because waitFor checks result
            // before sleeping.
            call { result.set(it) }
            val r = waitFor { result.get() }
            return r as? T ?: throw AssertionError("expected ${T::class.simpleName}, got $r")
        }
    }
}
