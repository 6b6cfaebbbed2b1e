/*
 * Builds the app's menu screen from three parts: a themed background, an optional invite button
 * and a list of configured sections that each route the user elsewhere when tapped. onViewCreated
 * sets up these parts in turn and shows the view model's errors as toasts. onResume asks the view
 * model to observe notifications and refresh the invite link. Sections arrive through the view
 * model's LiveData and go into a SectionAdapter. A tap marks the section read, then handleSection
 * picks a destination by section type: a navigation action, the NavigationHandler, a web view or
 * the deep-link executor.
 */
package uk.co.valroro.fragment

import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.confirmemail.isEmailConfirmed
import actionbar.ActionBarConfig
import app.ext.ViewModelFactory
import app.fragment.BaseFragment
import app.fragment.MenuViewModel
import app.menu.SectionAdapter
import app.navigation.navigateTo
import app.platform.NavigationHandler
import app.platform.DeepLinkHandler
import theme.themeColors
import theme.withAlpha
import app.ui.ThemeColor
import deeplink.DeepLinkNavigationImpl
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Provider
import mentions.dpToPx
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserMembership
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.config.dto.SectionDto
import uk.co.valroro.domain.wall.WallFragmentV2
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R

/**
 * Abstract, so only subclasses such as the nested EntryPoint are instantiated; the lateinit fields
 * below must be injected before any lifecycle method reads them, or access throws.
 */
abstract class MenuFragment : BaseFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<MenuViewModel>

    @Inject @DeepLinkExecutor.FragmentScoped
    lateinit var deepLinkExecutor: DeepLinkExecutor

    @Inject lateinit var appRepository: AppRepository

    @Inject lateinit var deepLinkArgumentsFactory: DeepLinkArgumentsFactory

    /**
     * Only used to format the support section's FAQ URL.
     */
    @Inject lateinit var serverUrl: String

    /**
     * Scoped to this fragment's ViewModelStore, so one instance outlives configuration changes;
     * the factory defers creation to the injected Provider, and lazy postpones it to the first
     * access in onViewCreated or onResume, after injection.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get))
            .get(MenuViewModel::class.java)
    }

    /**
     * Returns a function instead of acting at once; the nav controller and activity are resolved
     * only when it is invoked, so it must run while the fragment is attached, as requireActivity
     * throws otherwise.
     */
    private fun createDeepLinkHandler(fragment: Fragment, executor: DeepLinkExecutor): (String) -> Unit = { url: String ->
        val navigation = fragment.findNavController()
        val activity = fragment.requireActivity()
        val deepLinkUrl = deepLinkArgumentsFactory.create(url)
        val navigatorFactory = DeepLinkHandler.create(activity, navigation)

        val navigationDsl = DeepLinkNavigationImpl(
            deepLinkHandler = navigatorFactory,
            navigationHandler = NavigationHandler.create(activity))

        executor.execute(navigationDsl, false, deepLinkUrl)
    }

    override fun createScreenConfig(): ActionBarConfig {
        return ActionBarConfig.create()
    }

    override fun showsActionBar(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Both calls repeat on every resume, so returning from a screen opened from the menu
        // triggers them again.
        viewModel.observeNotifications()
        viewModel.refreshInviteLink()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One handler is shared by the invite button and every section tap.
        val navigationHandler = NavigationHandler.create(requireActivity())

        setupBackground(view)
        setupInviteButton(view, navigationHandler)
        setupNavList(view, navigationHandler)

        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // no toast is shown for a dead view.
        viewModel.errors.observe(viewLifecycleOwner) { showError(it) }
    }

    /* Background */
    private fun setBackgroundBitmap(view: ImageView, drawableRes: Int) {
        val bmOptions = BitmapFactory.Options()
        // The sample size comes from resources, e.g. 4 decodes at a quarter of the width and
        // height, a sixteenth of the pixels, to limit memory for a full-screen image.
        bmOptions.inSampleSize = view.resources.getInteger(R.integer.backgrounds_sample_size)
        val bitmap = BitmapFactory.decodeResource(view.resources, drawableRes, bmOptions)
        view.setImageBitmap(bitmap)
    }

    private fun setupBackground(view: View) {
        val backgroundView = view.findViewById<ImageView>(R.id.nav_drawer_background)
        // The drawable is loaded only to check its type: a plain colour resource is replaced by
        // the theme's drawable, anything else is decoded as a downsampled bitmap.
        val drawable = ContextCompat.getDrawable(requireView().context, R.drawable.ref_menu_activity_background)
        if (drawable is ColorDrawable) {
            backgroundView.setImageDrawable(themeColors(this).drawable("post_background"))
        } else {
            setBackgroundBitmap(backgroundView, R.drawable.ref_menu_activity_background)
        }
    }

    /* Invite button */
    private fun setupInviteButton(view: View, navigationHandler: NavigationHandler) {
        val inviteBtn = view.findViewById<ViewGroup>(R.id.invite_button)
        // Checked once per view creation; GONE also removes the button from layout rather than
        // leaving an empty gap.
        val shouldBeVisible = appRepository.appFeatures().invitationLinkMoreMenuEnabled()
        val visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        inviteBtn.visibility = visibility
        inviteBtn.setOnClickListener { view ->
            viewModel.trackInviteMenuShown()
            navigationHandler.openInvite()
        }
    }

    /* Nav list */
    private fun setupNavList(view: View, navigationHandler: NavigationHandler) {
        val navListView = view.findViewById<RecyclerView>(R.id.nav_listview)
        // The section is marked read before navigating, so the read state is updated even though
        // the tap leaves this screen.
        val sectionAdapter = SectionAdapter { section ->
            viewModel.markSectionRead(section)
            handleSection(navigationHandler, section)
        }
        navListView.layoutManager = LinearLayoutManager(navListView.context)
        DividerItemDecoration(navListView.context, DividerItemDecoration.VERTICAL)
            .apply {
                // Divider is the POST_DETAIL colour at 15% alpha, inset 16dp on left and right so
                // the lines stop short of the list edges.
                val sepColorInt = ThemeColor.POST_DETAIL.colorInt(navListView.context)
                val sepColor = sepColorInt.withAlpha(0.15f)
                val sepDrawable = ColorDrawable(sepColor)
                val insetDrawable = InsetDrawable(sepDrawable,
                    navListView.dpToPx(16).toInt(),
                    0,
                    navListView.dpToPx(16).toInt(),
                    0)
                setDrawable(insetDrawable)
            }
            .also { navListView.addItemDecoration(it) }

        navListView.adapter = sectionAdapter
        // Each emission replaces the adapter's contents; tied to the view lifecycle like the error
        // observer.
        viewModel.sections.observe(viewLifecycleOwner, sectionAdapter::update)
    }

    private fun handleSection(navigationHandler: NavigationHandler, dto: SectionDto) {
        // Section types with no branch here fall to the empty else and do nothing beyond being
        // marked read.
        when (dto.type) {
            SectionDto.SectionType.home -> {
                findNavController().navigateTo(R.id.action_to_groupsFragment)
            }
            SectionDto.SectionType.wall,
            SectionDto.SectionType.fanwall -> {
                navigationHandler.openWall(dto.wallId)
            }
            SectionDto.SectionType.onefeed -> {
                val group = Group(id = "", isActivityFeed = true)
                val args = WallFragmentV2.groupWallArgs(group, LeftIconMode.BACK)
                findNavController().navigateTo(
                    resId = R.id.action_to_group,
                    args = args,
                )
            }
            SectionDto.SectionType.immersive_wall -> {
                navigationHandler.openImmersive(dto.wallId)
            }
            SectionDto.SectionType.live -> {
                findNavController().navigateTo(R.id.action_to_viewLiveStreamFragment)
            }
            SectionDto.SectionType.events -> {
                findNavController().navigateTo(R.id.action_to_events)
            }
            SectionDto.SectionType.archive -> {
                navigationHandler.openArchive(dto.archiveFolderId, dto.folderId ?: -1L, false, true)
            }
            SectionDto.SectionType.music -> {
                navigationHandler.startMusicPagerActivity()
            }
            SectionDto.SectionType.friends -> {
                // When the email is not confirmed the tap leads nowhere from this method.
                if (isEmailConfirmed()) {
                    findNavController().navigateTo(R.id.navigation_messages)
                }
            }
            SectionDto.SectionType.members -> {
                navigationHandler.openMembersDirectory()
            }
            SectionDto.SectionType.merchandise -> {
                // The repository's store URL wins when it is neither null nor empty; otherwise the
                // section's own url is used.
                val url = appRepository.storeUrl().takeUnless { it.isNullOrEmpty() } ?: dto.url
                WebViewFragment.Args(url ?: "")
                    .also { navigationHandler.openWebView(it) }
            }
            SectionDto.SectionType.support -> {
                // The FAQ address is the string resource formatted with the injected serverUrl.
                val url = getString(R.string.faqs_remote_url, serverUrl)
                WebViewFragment.Args(url)
                    .also { navigationHandler.openWebView(it) }
            }
            SectionDto.SectionType.web -> {
                WebViewFragment.Args(dto.url ?: "")
                    .also { navigationHandler.openWebView(it) }
            }
            SectionDto.SectionType.deeplink -> {
                // Skipped when the section has no link; otherwise a fresh handler is built for
                // this tap and run at once.
                dto.link?.let { createDeepLinkHandler(this, deepLinkExecutor).invoke(it) }
            }
            else -> {
            }
        }
    }

    private fun showError(e: Throwable) {
        // Uses the nullable context and the throwable's localized message, shown for the long
        // duration.
        Toast.makeText(
            context,
            e.getLocalizedMessage(),
            Toast.LENGTH_LONG
        ).show()
    }

    @AndroidEntryPoint(MenuFragment::class)
    class EntryPoint : Hilt_MenuFragment_EntryPoint()
}
