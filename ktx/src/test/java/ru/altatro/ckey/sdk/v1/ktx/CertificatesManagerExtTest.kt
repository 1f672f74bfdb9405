package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.altatro.ckey.sdk.v1.Certificate

class CertificatesManagerExtTest : KtxTest() {
    @Test
    fun certificatesCreatedThroughTheWrappersAreListed() {
        val name = "ktx-certs-" + System.nanoTime()
        val user = registerUser(name)
        val issued = await<Certificate> { put -> certificatesManager.createCertificate(user, 1, "1", hashMapOf("2.5.4.3" to name), put, put) }
        val request = await<Certificate> { put ->
            getCertificatesManagerNonQual().createCertificate(user, 1, "1", mapOf("2.5.4.3" to name), true, put, put)
        }
        val listed = await<Array<Certificate>> { put -> certificatesManager.listCertificates(user, put, put) }
        // Certificates are keyed by certificateId and requests by certificateRequestId, each
        // paired with its type, so containsAll matches each entry by its own ID.
        val ids = listed.map { (if (it.type == Certificate.Type.Crt) it.certificateId else it.certificateRequestId) to it.type }
        assertTrue(ids.containsAll(listOf(issued.certificateId to Certificate.Type.Crt, request.certificateRequestId to Certificate.Type.Req)))
        assertEquals(name, issued.subjectDN["2.5.4.3"])
    }
}
