/*
 * Shows notification settings: one switch for each notification category, plus a master switch.
 * The switch states load from a view model, and a full set of blocks is saved back whenever one
 * category's stored preference changes. onCreatePreferences inflates the XML and binds the switch
 * fields, and onCreate builds the view model and starts the load. onViewCreated observes the
 * loaded blocks and save errors. onResume syncs the master switch with the activity's notification
 * state and enables or disables the category switches to match. Preference changes are listened
 * for only from onResume to onPause.
 */
package uk.co.valroro.domain.settings

import app.account.AccountRepository
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreference
import com.google.android.material.bottomnavigation.BottomNavigationView
import settings.SettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.platform.NavigationHandler
import app.settings.NotificationBlocksViewModel
import theme.themeColors
import tracking.PostTracker
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksDto
import uk.co.valroro.lippert.R

/**
 * Abstract; the nested EntryPoint subclass at the bottom is the concrete type.
 */
abstract class NotificationSettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject
    lateinit var postTracker: PostTracker

    @Inject
    lateinit var settingsRepository: SettingsRepository

    /**
     * These stay null until bindPreferences runs. Every use is a safe call, so a key missing from
     * the XML just skips that switch.
     */
    private var liveStreamsSwitch: SwitchPreference? = null
    private var newMessagesSwitch: SwitchPreference? = null
    private var friendRequestsSwitch: SwitchPreference? = null
    private var onYourPostsSwitch: SwitchPreference? = null
    private var byFriendsSwitch: SwitchPreference? = null
    private var mentionsSwitch: SwitchPreference? = null
    private var enableSwitch: SwitchPreference? = null
    private var generalHeader: PreferenceGroup? = null

    private var notificationOptionPref: Preference? = null

    private lateinit var viewModel: NotificationBlocksViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // In PreferenceFragmentCompat, super.onCreate runs onCreatePreferences. The fields used
        // below are therefore already bound.
        super.onCreate(savedInstanceState)

        viewModel = createViewModel()
        viewModel.loadNotificationBlocks()

        // add notification options preference if feature is enabled
        with(accountRepository.getCurrentAccount()) {
            // No current account counts as not allowed, so the option preference is removed.
            if (this != null && this.isNotificationOptionsAllowed()) {
                notificationOptionPref?.let { generalHeader?.addPreference(it) }
            } else {
                notificationOptionPref?.let { generalHeader?.removePreference(it) }
            }
        }

        postTracker.trackNotificationSettingsOpened()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.notifications_settings_preferences, null)
        bindPreferences()
        // Returning false rejects the toggle, so its value is never stored from here. Its checked
        // state is set only in onResume, from the activity.
        enableSwitch?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            NavigationHandler.create(requireActivity()).openNotificationOptions()
            false
        }
    }

    private fun bindPreferences() {
        enableSwitch = findPreference(getString(R.string.pn_settings_enable_notifications))
        notificationOptionPref = findPreference(getString(R.string.prefs_pn_notification_option))
        generalHeader = findPreference(getString(R.string.pn_settings_header_general))

        liveStreamsSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_live_streams))
        newMessagesSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_new_messages))
        friendRequestsSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_friend_requests))
        onYourPostsSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_on_your_posts))
        byFriendsSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_by_friends))
        mentionsSwitch = preferenceScreen.findPreference(getString(R.string.pn_settings_mentions))
    }

    fun createViewModel(): NotificationBlocksViewModel {
        return ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // The unchecked cast holds because the provider below only asks for
                // NotificationBlocksViewModel.
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NotificationBlocksViewModel(settingsRepository) as T
            }
        ).get(NotificationBlocksViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as? BaseActionBarActivity
        activity?.let {
            val areNotificationsEnabled = it.areNotificationsEnabled
            // This is nullable. If the switch is missing, the comparison below never matches and
            // the change is tracked on every resume.
            val isSwitchEnabledBeforeResume = enableSwitch?.isChecked
            enableSwitch?.isChecked = areNotificationsEnabled
            setPreferencesEnabled(areNotificationsEnabled)

            // if value has changed
            if (areNotificationsEnabled != isSwitchEnabledBeforeResume) {
                postTracker.trackNotificationsEnabledChanged(areNotificationsEnabled)
            }
        }
        // The listener is active only between here and onPause, so preference writes made outside
        // that window, the enable switch's above included, are not sent.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Builds a complete DTO on every change. The changed key is read from SharedPreferences, where
     * a missing value defaults to true, meaning not blocked. Every other category comes from its
     * switch, and a missing switch counts as blocked. Example: turning off mentions gives
     * getBoolean false, so newMentionBlocked is true, while checked switches give false for the
     * rest.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val blocks = NotificationBlocksDto()
        blocks.liveStreamStartBlocked = if (key == requireActivity().getString(R.string.pn_settings_live_streams)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            liveStreamsSwitch?.isChecked != true
        }
        blocks.newMessageInConversationBlocked = if (key == requireActivity().getString(R.string.pn_settings_new_messages)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            newMessagesSwitch?.isChecked != true
        }
        blocks.newFriendshipRequestBlocked = if (key == requireActivity().getString(R.string.pn_settings_friend_requests)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            friendRequestsSwitch?.isChecked != true
        }
        blocks.newCommentInUserPostBlocked = if (key == requireActivity().getString(R.string.pn_settings_on_your_posts)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            onYourPostsSwitch?.isChecked != true
        }
        blocks.newFriendCommentInUserPostBlocked = if (key == requireActivity().getString(R.string.pn_settings_by_friends)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            byFriendsSwitch?.isChecked != true
        }
        blocks.newMentionBlocked = if (key == requireActivity().getString(R.string.pn_settings_mentions)) {
            !sharedPreferences.getBoolean(key, true)
        } else {
            mentionsSwitch?.isChecked != true
        }
        // Every change sends a single save that holds all six categories.
        viewModel.saveNotificationBlocks(blocks)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureToolbar()
        // The divider and background colours come from the current theme, found by name.
        setDivider(ColorDrawable(themeColors(this).getColor("post_detail")))
        setDividerHeight(1)
        view.setBackgroundColor(themeColors(this).getColor("post_background"))

        // Any error emission shows the same generic toast; the value is ignored.
        viewModel.saveError.observe(viewLifecycleOwner) { Toast.makeText(requireContext(), R.string.error_generic, Toast.LENGTH_SHORT).show() }
        // Setting isChecked also stores the value. While the listener is registered, a load that
        // changes a switch therefore also sends a save.
        viewModel.blocksResult.observe(viewLifecycleOwner) { dto ->
            val (blocks) = dto
            // A switch is checked when its category is not blocked.
            liveStreamsSwitch?.isChecked = !blocks.liveStreamStartBlocked
            newMessagesSwitch?.isChecked = !blocks.newMessageInConversationBlocked
            friendRequestsSwitch?.isChecked = !blocks.newFriendshipRequestBlocked
            onYourPostsSwitch?.isChecked = !blocks.newCommentInUserPostBlocked
            byFriendsSwitch?.isChecked = !blocks.newFriendCommentInUserPostBlocked
            mentionsSwitch?.isChecked = !blocks.newMentionBlocked
        }
    }

    /**
     * Hides the bottom navigation and shows the action bar with the settings title. Each view
     * lookup is optional, so an activity without one of these views skips it.
     */
    fun configureToolbar() {

        requireActivity().findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = View.GONE

        requireActivity().findViewById<View>(R.id.actionbar_layout)?.visibility = View.VISIBLE

        requireActivity().findViewById<TextView>(R.id.toolbar_text)?.apply {
            visibility = View.VISIBLE
            setText(R.string.pn_settings)
        }

        requireActivity().findViewById<ImageView>(R.id.toolbar_image)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Covers only the category switches; the master switch stays enabled so it can still be
     * tapped.
     */
    fun setPreferencesEnabled(enabled: Boolean) {
        liveStreamsSwitch?.isEnabled = enabled
        newMessagesSwitch?.isEnabled = enabled
        friendRequestsSwitch?.isEnabled = enabled
        onYourPostsSwitch?.isEnabled = enabled
        byFriendsSwitch?.isEnabled = enabled
        mentionsSwitch?.isEnabled = enabled
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the view model created in onCreate.
        viewModel.dispose()
    }

    /**
     * The concrete subclass with the Hilt base that fills the injected fields.
     */
    @AndroidEntryPoint(NotificationSettingsFragment::class)
    class EntryPoint : Hilt_NotificationSettingsFragment_EntryPoint()
}
