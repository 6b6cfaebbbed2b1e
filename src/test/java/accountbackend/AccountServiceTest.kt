/*
 * Runs the account and upload services against a stub server under Robolectric, through the HTTP
 * setup that NetworkModule builds. Each test starts the server from its seed and stops it
 * afterwards. Tests that act signed in first store the login's account in the vault that the HTTP
 * client was built with. The checks cover a refused login's code and message, the account served
 * after sign-in, and an upload's key, stored bytes and last progress.
 */
package accountbackend

import app.AppConnectivityError
import session.SessionObserver
import android.app.Application
import app.account.mapper.AccountMapper
import app.injection.NetworkModule
import com.google.gson.Gson
import either.Either
import either.getOrThrow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.LoginDataVault
import stubserver.StubServer
import uk.co.valroro.disciple.backend.service.account.AccountServiceRetrofit
import s3.S3MediaUploader
import app.account.UploadOptions
import uk.co.valroro.disciple.backend.service.upload.UploadServiceRetrofit
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.disciple.core.service.account.dto.LoginParamDto
import upload.UploadListener
import uploadbackend.UploadServiceImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private lateinit var server: StubServer
    private lateinit var vault: LoginDataVault
    private lateinit var service: AccountServiceImpl
    private lateinit var uploads: UploadServiceImpl

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        val app = RuntimeEnvironment.getApplication() as Application
        vault = LoginDataVault(app)
        val module = NetworkModule()
        // Retrofit, the OkHttp client and Gson come from NetworkModule, as in the app; the client
        // gets the vault that the tests fill.
        val retrofit = module.provideRetrofit(module.provideServerUrl(app), module.provideOkHttpClient(vault, AppConnectivityError(), SessionObserver()), Gson())
        service = AccountServiceImpl(AccountServiceRetrofit.create(retrofit))
        uploads = UploadServiceImpl(S3MediaUploader(app), UploadServiceRetrofit.create(retrofit))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServersReason() {
        val result = service.login(LoginParamDto("ada@example.org", "wrong")).blockingFirst()
        val error = (result as Either.Left).value
        // A refused login arrives as a Left holding the server's status code and message.
        assertEquals(401, error.errorCode)
        assertEquals("The e-mail or password is wrong.", error.errorMessage)
    }

    @Test
    fun theSignedInMembersAccountIsServedWithTheSessionsHeaders() {
        val login = service.login(LoginParamDto("ada@example.org", "lovelace1815")).blockingFirst().getOrThrow()
        vault.store(AccountMapper.convertDto(login.dto))
        val account = AccountMapper.toAccount(service.getAccount().blockingGet().user)
        assertEquals("1", account.id)
        assertEquals("Ada Lovelace", account.displayName)
    }

    @Test
    fun anAvatarIsUploadedToTheMediaStoreWithTheHandedOutCredentials() {
        val login = service.login(LoginParamDto("ada@example.org", "lovelace1815")).blockingFirst().getOrThrow()
        vault.store(AccountMapper.convertDto(login.dto))
        // 70,000 bytes cycling through 0 to 250, so any change of order or length fails the byte
        // comparison.
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        var lastProgress = 0
        val options = uploads.uploadFile(
            listOf(UploadMediaFile(UploadMediaFileType.IMAGE, "me.jpeg", bytes)),
            object : UploadListener { override fun onProgress(progress: Int) { lastProgress = progress } },
            UploadOptions()
        ).blockingFirst().getOrThrow()
        // The same UploadOptions come back with each file's result added, the key among them.
        val key = options.request.key!!
        assertTrue(key.startsWith("lippert/") && key.endsWith("_me.jpeg"))
        // The stub server holds uploads under media/, and the stored bytes must match those sent.
        assertArrayEquals(bytes, server.`object`("media/$key"))
        // Progress is (index + progress) / files.size * 100 as an Int; with one file, it reads 100
        // only when the uploader's own progress reaches 1.
        assertEquals(100, lastProgress)
    }
}
