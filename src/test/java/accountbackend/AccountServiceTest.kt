package accountbackend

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
import uk.co.valroro.disciple.core.service.account.dto.LoginParamDto

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private lateinit var server: StubServer
    private lateinit var vault: LoginDataVault
    private lateinit var service: AccountServiceImpl

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        System.setProperty(NetworkModule.SERVER_URL_PROPERTY, server.url())
        val app = RuntimeEnvironment.getApplication() as Application
        vault = LoginDataVault(app)
        val module = NetworkModule()
        val retrofit = module.provideRetrofit(app, module.provideOkHttpClient(vault), Gson())
        service = AccountServiceImpl(AccountServiceRetrofit.create(retrofit))
    }

    @After
    fun tearDown() {
        System.clearProperty(NetworkModule.SERVER_URL_PROPERTY)
        server.stop()
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServersReason() {
        val result = service.login(LoginParamDto("ada@example.org", "wrong")).blockingFirst()
        val error = (result as Either.Left).value
        assertEquals(401, error.errorCode)
        assertEquals("The e-mail or password is wrong.", error.errorMessage)
    }

    @Test
    fun theSignedInMembersAccountIsServedWithTheSessionsHeaders() {
        val login = service.login(LoginParamDto("ada@example.org", "lovelace1815")).blockingFirst().getOrThrow()
        vault.store(AccountMapper.convertDto(login.dto))
        val account = AccountMapper.toAccount(service.getAccount().blockingGet().user)
        assertEquals("u1", account.id)
        assertEquals("Ada Lovelace", account.displayName)
    }
}
