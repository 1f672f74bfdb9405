package ru.altatro.ckey.sdk.v1.ktx

import android.content.Context
import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Appearance
import ru.altatro.ckey.sdk.v1.LayoutMapper
import ru.altatro.ckey.sdk.v1.QRCode
import ru.altatro.ckey.sdk.v1.QRCodeKinit
import ru.altatro.ckey.sdk.v1.utils.AlternativeLogger
import ru.altatro.ckey.sdk.v1.utils.InitCallback

/**
 * Kotlin wrapper for the C-KEY SDK
 *
 * @param context Base context of the application
 * @param certificate root certificate type
 * @param logLevel SDK log level
 * @param onError callback when DSSInstance sends an error message
 * @param onCustomizationReady callback when DSSInstance is ready and customization variables are available
 * @param onSuccess callback with the initialized DSSInstance
 * @constructor initializes DSSInstance singleton
 */
class CKey (
    context: Context,
    certificate: ru.altatro.ckey.sdk.v1.CKey.RootCertificateType,
    logLevel: Int,
    onError: (error: ru.altatro.ckey.sdk.v1.utils.Error) -> Unit,
    onCustomizationReady: () -> Unit,
    onSuccess: (instance: ru.altatro.ckey.sdk.v1.CKey) -> Unit
){

    /**
     * Constructing this object starts SDK initialisation. The constructor arguments are kept only
     * inside the callback below. Every other member reads the shared static SDK rather than this
     * object.
     */
    init {
        ru.altatro.ckey.sdk.v1.CKey.init(context, certificate, logLevel, object : InitCallback {
            // The instance is passed through unchanged. The instance property below reads the same
            // static SDK through getInstance, which is typed nullable.
            override fun success(myDssInstance: ru.altatro.ckey.sdk.v1.CKey) = onSuccess.invoke(myDssInstance)
            override fun error(dssError: ru.altatro.ckey.sdk.v1.utils.Error) = onError.invoke(dssError)
            // Without parentheses, this name resolves to the constructor parameter, not to this
            // override, so the call forwards instead of recursing.
            override fun onCustomizationReady() = onCustomizationReady.invoke()
        })
    }


    /**
     * Checks whether the device is rooted
     *
     * @return True, if you have modified system files
     */
    fun checkRoot(): Boolean  = ru.altatro.ckey.sdk.v1.CKey.checkRoot()

    /**
     * @return True, if you have anti virus installed
     */
    fun isAntivirusInstalled(): Boolean = ru.altatro.ckey.sdk.v1.CKey.isAntivirusInstalled()

    /**
     * Checks installed applications for spyware
     *
     * @return Apps with spyware functionality list
     */
    fun obtainSpyAppsList(): HashMap<String, String> = ru.altatro.ckey.sdk.v1.CKey.obtainSpyAppsList()

    /**
     * @return DSSInstance
     */
    val instance: ru.altatro.ckey.sdk.v1.CKey?
        get() = ru.altatro.ckey.sdk.v1.CKey.getInstance()

    /**
     * @return SDK version name
     */
    val version: String
        get() = ru.altatro.ckey.sdk.v1.CKey.getVersion()

    /**
     * @return current CKey appearance parameters
     */
    val appearance: Appearance?
        get() = ru.altatro.ckey.sdk.v1.CKey.getAppearance()

    /**
     * @return activity <-> layout id mapping
     */
    val layoutMapper: LayoutMapper?
        get() = ru.altatro.ckey.sdk.v1.CKey.getLayoutsMapper()

    /**
     * Feed alternative logger with C-KEY logs
     * @param alternativeLogger - logger that receives the SDK logs
     */
    fun setAlternativeLogger(alternativeLogger: AlternativeLogger) { ru.altatro.ckey.sdk.v1.CKey.setAlternativeLogger(alternativeLogger) }

    /**
     * Validates a Altatro QR code
     * @param qrValue - QR code
     * @return an object with validation result
     */
    fun analyzeQR(qrValue: String): QRCode? = ru.altatro.ckey.sdk.v1.CKey.analyzeQR(qrValue)

    /**
     * Activates a generic DSS key
     * @param kInit activation QR code
     * @param code activation code
     * {@link QRCodeKinit}
     */
    @Keep
    inline fun activate(kInit: QRCodeKinit, code: String, crossinline onError: (error: ru.altatro.ckey.sdk.v1.utils.Error) -> Unit, crossinline onSuccess: (qrCodeKinit: QRCodeKinit) -> Unit) {
        // The lambdas are crossinline because they are called from inside this anonymous callback,
        // which rules out returning from the caller's function.
        ru.altatro.ckey.sdk.v1.CKey.activate(kInit, code, object : ru.altatro.ckey.sdk.v1.utils.QRCodeCallback{

            override fun success(qrCodeKinit: QRCodeKinit) = onSuccess.invoke(qrCodeKinit)

            override fun error(error: ru.altatro.ckey.sdk.v1.utils.Error) = onError.invoke(error)
        })
    }
}
