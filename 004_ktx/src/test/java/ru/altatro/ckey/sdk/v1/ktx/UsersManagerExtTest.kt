package ru.altatro.ckey.sdk.v1.ktx

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altatro.ckey.sdk.v1.R
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.UsersManager
import ru.altatro.ckey.sdk.v1.__ui_activities_SecurityWarningsActivity
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.UsersCallback
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class UsersManagerExtTest {

    @Test
    fun listStorageDeliversWhatTheJavaCallDelivers() {
        AndroidKeyStoreProvider.install()
        val app: Application = RuntimeEnvironment.getApplication()
        val stored = JSONObject()
            .put("uuid", "0d6c1a7e-3b2f-4f4e-8a8e-6f1b2c3d4e5f").put("id", "record-7")
            .put("keyAuth", JSONObject().put("type", 1).put("blob", "a1b2c3d4").put("checksum", "0f0f"))
            .put("keyConf", JSONObject().put("type", 1).put("blob", "d4c3b2a1").put("checksum", "f0f0"))
            .put("authKeyFlags", 0).put("confirmKeyFlags", 0).put("keyName", "Stored user")
            .put("notAfter", 0L).put("notBefore", 0L).put("kid", "kid-7").put("userId", "user-7")
            .put("serviceUrl", "https://dss.example/").put("activationState", 2)
        app.getSharedPreferences("ru.altatro.ckey.sdk.v1", Context.MODE_PRIVATE).edit()
            .putString("KeysList", JSONArray().put(stored).toString()).commit()

        var initialised: ru.altatro.ckey.sdk.v1.CKey? = null
        CKey(app, ru.altatro.ckey.sdk.v1.CKey.RootCertificateType.Development, ru.altatro.ckey.sdk.v1.CKey.NO_LOGGING,
            { throw AssertionError(it.message) }, {}) { initialised = it }
        acceptSecurityWarnings(app)
        assertSame(ru.altatro.ckey.sdk.v1.CKey.getInstance(), initialised)

        var ktxUsers: List<User>? = null
        usersManager.listStorage({ throw AssertionError(it.message) }) { ktxUsers = it }
        var javaUsers: List<User>? = null
        UsersManager.listStorage(object : UsersCallback {
            override fun success(users: List<User>) { javaUsers = users }
            override fun error(error: Error) = throw AssertionError(error.message)
        })
        assertEquals(listOf("kid-7"), ktxUsers!!.map { it.cKeyID })
        assertEquals(javaUsers!!.map { it.cKeyID }, ktxUsers!!.map { it.cKeyID })
    }

    /** Answers "yes" to each security warning that the SDK's init shows before it succeeds, as the app's user would. */
    private fun acceptSecurityWarnings(app: Application) {
        var intent = shadowOf(app).nextStartedActivity
        for (i in 0 until 100) {
            if (intent != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
        }
        assertNotNull("no security warnings shown", intent)
        val fragments = Robolectric.buildActivity(__ui_activities_SecurityWarningsActivity::class.java, intent)
            .setup().get().supportFragmentManager
        for (i in 0 until 5) {
            val warning = fragments.findFragmentByTag("dialog_security_warning_fragment_tag") as DialogFragment? ?: break
            warning.requireDialog().findViewById<View>(R.id.ckey_button_yes)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
