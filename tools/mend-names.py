#!/usr/bin/env python3
"""Dev-time helper (not part of the build): mends, in the given source files, the shrunk library
class names and the imports of one project class under several names, as decided so far (README,
notes on the code). Shrunk member names (.u0, .m, ...) are left to a person: they depend on the
receiver's type. usage: tools/mend-names.py FILE..."""
import sys, re
M={
 'od.Single':'io.reactivex.Single','od.Observable':'io.reactivex.Observable',
 'od.Maybe':'io.reactivex.Maybe','od.Completable':'io.reactivex.Completable',
 'oe.Schedulers':'io.reactivex.schedulers.Schedulers','pe.PublishSubject':'io.reactivex.subjects.PublishSubject',
 'pe.BehaviorSubject':'io.reactivex.subjects.BehaviorSubject','rd.AndroidSchedulers':'io.reactivex.android.schedulers.AndroidSchedulers',
 'sd.CompositeDisposable':'io.reactivex.disposables.CompositeDisposable','sd.Disposable':'io.reactivex.disposables.Disposable',
 'ne.subscribeBy':'io.reactivex.rxkotlin.subscribeBy','ne.addTo':'io.reactivex.rxkotlin.addTo',
 'qe.Provider':'javax.inject.Provider','cd.EntryPoints':'dagger.hilt.EntryPoints','sg.Retrofit':'retrofit2.Retrofit',
 'sg.HttpException':'retrofit2.HttpException','ud.BiFunction':'io.reactivex.functions.BiFunction',
 'd0.NotificationCompat':'androidx.core.app.NotificationCompat','d0.NotificationManagerCompat':'androidx.core.app.NotificationManagerCompat',
 'l0.bundleOf':'androidx.core.os.bundleOf','n0.HtmlCompat':'androidx.core.text.HtmlCompat',
}

# one project class under several names: every import points at the one that is written
J={}
for a in ['theming','app.theme','kq','colors','themes']: J[a+'.ThemeColors']='theme.ThemeColors'
for a in ['app.login','login']: J[a+'.LoginDataVault']='session.LoginDataVault'
J['app.login.Session']='session.Session'
for a in ['app.logging','app.log']: J[a+'.AppLogger']='logging.AppLogger'
for a in ['app.paywall','usecases','billing','app.billing.domain','subscription','domain']: J[a+'.GetPaywall']='paywall.GetPaywall'
for a in ['app.paywall','billing','plans','model','subscription','domain','app.subscription','app.billing.domain']: J[a+'.Paywall']='paywall.Paywall'
J['app.paywall.asSingle']='paywall.asSingle'
J['app.repository.StartupRepository']='startup.StartupRepository'
for n in ['_unsafeGetEither','unwrap','getOrThrow','Either']: J['app.either.'+n]='either.'+n
J['aj.getOrThrow']='either.getOrThrow'
for a in ['app.errors','app.view','comments','errorviews','pq','snackbar','snackbars','views','widget']: J[a+'.CommentErrorView']='errors.CommentErrorView'
for a in ['app.livedata','livedata','event']: J[a+'.EventSubject']='events.EventSubject'
J['model.Identifiable']='app.viewmodel.Identifiable'
J['app.event.Event']='events.Event'
J['entrypoint.EntryPointLookup']='di.EntryPointLookup'
J['app.interceptor.Interceptor']='io.github.inflationx.viewpump.Interceptor'
J['startupmodel.StartupDto']='app.startup.StartupDto'
for a in ['session','state']: J[a+'.OnBoardingState']='onboarding.OnBoardingState'
J['disposables.Disposable']='io.reactivex.disposables.Disposable'
J['disposables.Disposables']='io.reactivex.disposables.Disposables'
J['subscribers.subscribeBy']='io.reactivex.rxkotlin.subscribeBy'
J['livedata.Event']='events.Event'
J['result.getOrThrow']='either.getOrThrow'
J['contextwrapper.wrapContext']='ui.wrapContext'
for n in ['Completable','Maybe','Observable','Single']: J['rx.'+n]='io.reactivex.'+n
for n in ['BehaviorRelay','Relay','PublishRelay']: J['relay.'+n]='com.jakewharton.rxrelay2.'+n
for n in ['AcknowledgePurchaseParams','BillingFlowParams']: J['params.'+n]='com.android.billingclient.api.'+n
for a in ['dialogs']: J[a+'.showDialog']='common.resources.showDialog'; J[a+'.showDialogFragment']='common.resources.showDialogFragment'
J['ext.enableImmersiveMode']='app.ext.enableImmersiveMode'
for a in ['app.actionbar','app.toolbar','toolbar','oh']:
    for n in ['ActionBarConfig','ActionBarBinder']: J[a+'.'+n]='actionbar.'+n
J['app.logging.logError']='logging.logError'
J['connectivity.AppConnectivityError']='app.AppConnectivityError'
J['storage.LocalDataStorage']='app.storage.LocalDataStorage'
J['stream.LiveStreamState']='app.livestream2.LiveStreamState'
J['sj.LiveChatMessage']='app.livechat.LiveChatMessage'
for n in ['MessageInputViewModel','MessageInputListener']: J['pm.'+n]='messaging.'+n
for p in ['ej','data','paging','pagination','app.resource']: J[p+'.Resource']='resource.Resource'
J['rp.Event']='events.Event'
J['oh.ImageMode']='actionbar.ImageMode'
for p in ['sq','ui','views']: J[p+'.setVisible']='app.ui.setVisible'
J['pg.click']='app.widget.click'
# qh.BaseEndlessAdapter (rows of several holder classes) stands in qh; endless.BaseEndlessAdapter is NotificationAdapter's
for p in ['xh','ids','views','res','viewids','app.ids']: J[p+'.ViewIds']='app.paywall.ViewIds'
J['views.ViewUtils']='app.util.ViewUtils'
for p in ['app.dotmenu','app.menu','menu','zq']:
    for n in ['CommentMenuAction','DotMenuViewModel','MenuItem2','MenuItem','DotMenuState','ContextMenuListener','MenuPopup']: J[p+'.'+n]='dotmenu.'+n
for n in ['theme','withAlpha']: J['colors.'+n]='theme.'+n
for n in ['findFragmentManager','setTint']: J['viewutils.'+n]='app.util.'+n
J['pg.applyTextColor']='app.ui.applyTextColor'
J['sq.setHidden']='app.ui.setHidden'
for n in ['themeColors','withAlpha']: J['kq.'+n]='theme.'+n; J['app.theme.'+n]='theme.'+n
J['formatting.CountFormatter']='app.platform.CountFormatter'
for p in ['app.haptics','haptic','kp']: J[p+'.HapticFeedback']='haptics.HapticFeedback'
J['jr.SocialActionState']='social.SocialActionState'
J['viewmodel.ViewModelFactory']='app.ext.ViewModelFactory'
J['activities.ActivitiesRepository']='uk.co.valroro.disciple.core.repository.activities.ActivitiesRepository'
J['nj.ActivitiesRepository']='uk.co.valroro.disciple.core.repository.activities.ActivitiesRepository'
J['fonts.CalligraphyWrapper']='calligraphy.CalligraphyWrapper'
for p in ['fragment','fragments','floatingbutton']: J[p+'.getFloatingButton']='app.fragment.getFloatingButton'
J['app.startup.StartupRepository']='startup.StartupRepository'
J['billing.BillingService']='app.billingservice.BillingService'
J['subscriptions.RestoreOwnedSubscriptions']='billing.RestoreOwnedSubscriptions'
for a in ['app.banner','app.events','cj','events']: J[a+'.DiscipleEventBus']='eventbus.DiscipleEventBus'
for a in ['app.ui','ext']: J[a+'.setStatusBarColor']='app.ext.setStatusBarColor'
for a in ['image','app.image','app.images','imageloader','imageloading','lp']: J[a+'.ImageLoader']='images.ImageLoader'
for n in ['VerifyPurchase','VerifyPurchaseJob']: J['paywall.'+n]='verification.'+n
for a in ['domain','billing','to']: J[a+'.PurchaseItem']='billing.PurchaseItem'
J['domain.PurchaseFlow']='billing.PurchaseFlow'
for a in ['app.billing.domain','model','app.subscription']: J[a+'.Paywall.PaywallPlan']='paywall.Paywall.PaywallPlan'
for a in ['accounts','billing']: J[a+'.AccountSource']='app.billing.domain.AccountSource'
for n in ['Purchased','Unavailable']: J['domain.'+n]='app.subscription.'+n
J['app.billing.domain.toOldPurchase']='paywall.toOldPurchase'
J['app.paywall.optionalPaywall']='paywall.optionalPaywall'
J['configmodel.ConfigurationDto']='uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto'
J['billing.PaywallException']='billing.BillingException'
J['common.Identifiable']='app.viewmodel.Identifiable'
J['restore.RestoreOwnedSubscriptions']='billing.RestoreOwnedSubscriptions'
J['image.IconLoader']='images.IconLoader'
J['premium.IsPremiumApp']='app.premium.IsPremiumApp'
J['nh.b_2']='top.defaults.drawabletoolbox.DrawableBuilder'
J['usecases.LogOutAction']='billing.LogOutAction'
J['messaging.MessagingService']='messagingservice.MessagingService'
for n in ['Event','postEvent','observeEvent']: J['event.'+n]='events.'+n; J['app.livedata.'+n]='events.'+n
J['livedata.observeWith']='app.livedata.observeWith'
for p in ['textstyle','views','pg','styling']: J[p+'.TextViewStyler']='app.widget.TextViewStyler'
for p in ['subscription','to','account','subscriptions','plans','app.account']: J[p+'.AccountSource']='app.billing.domain.AccountSource'
for p in ['qe','di','provider','injection','app.inject']: J[p+'.Provider']='javax.inject.Provider'
for p in ['model','hj','identity','entity','app.model']: J[p+'.Identifiable']='app.viewmodel.Identifiable'
for n in ['Event','postEvent','observeEvent']: J['app.event.'+n]='events.'+n
for p in ['app.views','views','pg','clicks']: J[p+'.ViewClickBinder']='app.widget.ViewClickBinder'
for p in ['app.network','network','connectivity']: J[p+'.NetworkChecker']='app.network.DeviceHelper.NetworkChecker'
M.update(J)
# shrunk class -> real class (RxJava 2: the shrunk Rx names chain with RxJava 2 in this code)
C={
 'od.o_2':'io.reactivex.Observable','od.u_2':'io.reactivex.Single','od.b_2':'io.reactivex.Completable','od.j_2':'io.reactivex.Maybe',
 'od.f_2':'io.reactivex.CompletableSource','od.c_2':'io.reactivex.CompletableEmitter',
 'oe.a_2':'io.reactivex.schedulers.Schedulers','pe.b_2':'io.reactivex.subjects.PublishSubject','pe.a_2':'io.reactivex.subjects.BehaviorSubject',
 'pe.d_2':'io.reactivex.subjects.Subject','sd.b_2':'io.reactivex.disposables.CompositeDisposable','sd.c_2':'io.reactivex.disposables.Disposable',
 'sd.d_2':'io.reactivex.disposables.Disposables','rd.a_2':'io.reactivex.android.schedulers.AndroidSchedulers',
 'vf.e0_2':'okhttp3.ResponseBody','vf.z_2':'okhttp3.OkHttpClient','vf.c0_2':'okhttp3.RequestBody','vf.x_2':'okhttp3.MediaType',
 'vg.a_2':'retrofit2.http.Body','vg.b_2':'retrofit2.http.DELETE','vg.f_2':'retrofit2.http.GET','vg.o_2':'retrofit2.http.POST',
 'vg.w_2':'retrofit2.http.Streaming','vg.y_2':'retrofit2.http.Url','sg.u_2':'retrofit2.Retrofit',
 'qe.a_2':'javax.inject.Provider','androidx.lifecycle.v_2':'androidx.lifecycle.MutableLiveData','androidx.lifecycle.k0_2':'androidx.lifecycle.ViewModel',
 'androidx.lifecycle.m0_2':'androidx.lifecycle.ViewModelProvider','aj.d_2':'either.Either','aq.e_2':'auth.LoginResponse',
 'cd.a_2':'dagger.hilt.android.EntryPointAccessors','p0.l0_2':'androidx.core.view.WindowInsetsControllerCompat',
 'p0.y_2':'androidx.core.view.ViewCompat','p0.j0_2':'androidx.core.view.WindowInsetsCompat','e0.a_2':'androidx.core.content.ContextCompat',
 'd.a_2':'androidx.activity.result.contract.ActivityResultContract','p1.n_2':'androidx.media3.exoplayer.ExoPlayer',
 'm1.f_2':'androidx.media3.datasource.DataSource','y1.q_2':'androidx.media3.exoplayer.source.DefaultMediaSourceFactory',
 'n1.a_2':'androidx.media3.datasource.cache.Cache','n1.q_2':'androidx.media3.datasource.cache.SimpleCache',
 'n1.o_2':'androidx.media3.datasource.cache.NoOpCacheEvictor','n1.c_2':'androidx.media3.datasource.cache.CacheDataSource',
 'l1.d_2':'androidx.media3.database.StandaloneDatabaseProvider','androidx.media3.common.k_2':'androidx.media3.common.MediaItem',
 'md.d_2':'io.github.inflationx.viewpump.Interceptor','md.c_2':'io.github.inflationx.viewpump.InflateResult',
 'f0.f_2':'androidx.core.content.res.ResourcesCompat','g0.a_2':'androidx.core.graphics.ColorUtils','h0.a_2':'androidx.core.graphics.drawable.DrawableCompat',
 's0.n_2':'androidx.core.widget.TextViewCompat','cd.EntryPoints':'dagger.hilt.EntryPoints',
}
# one project class that files import under another simple name
C['uk.co.valroro.disciple.core.repository.startup.model.StartupResponse']='app.startup.StartupDto'
C['fragments.FragmentStartupChanges']='app.fragment.StartupCallback'
for p in ['account','app.account']: C[p+'.AccountNotificationRepository']='app.account.AccountNotificationsRepository'
C['navigation.PaywallErrorMapper']='paywall.PurchaseErrorMapper'
C['pubnub.PubnubRepository']='pubnub.PubNubRepository'
C['network.ConnectivityHelper']='app.network.DeviceHelper.NetworkChecker'
C['rx.Single2']='io.reactivex.Single'
C['hiltsupport.Casts']='dagger.hilt.internal.UnsafeCasts'
C['hiltsupport.Checks']='dagger.hilt.internal.Preconditions'
C['hiltsupport.GeneratedComponentOwner']='dagger.hilt.internal.GeneratedComponentManager'
C['hiltsupport.GeneratedComponentHolder']='dagger.hilt.internal.GeneratedComponentManager'
C['viewmodelfactory.ViewModelFactoryHelper']='dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories'
C['viewmodelfactory.ViewModelFactories']='dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories'
C['navigation.Navigator']='app.platform.DeepLinkHandler'
C['navigation.ActivityNavigator']='app.platform.DeepLinkHandler'
C['app.platform.ActivityNavigator']='app.platform.DeepLinkHandler'
C['platform.ScreenNavigator']='app.platform.DeepLinkHandler'
for p in ['sj','chat']:
    for n in ['ChatStatus','ChatConnectionStatus','CommentState']: C[p+'.'+n]='app.livechat.ChatStatus'
C['rp.observeValue']='events.observeEvent'
C['http.HttpGet']='retrofit2.http.GET'
C['network.RestClient']='retrofit2.Retrofit'
for p in ['app.conversation','conversations','app.conversations']:
    for n in ['ConversationRepository','ConversationsRepository']: C[p+'.'+n]='conversation.ConversationRepository'
for p in ['app.requests','dk']: C[p+'.EventTracker']='friendrequests.EventTracker'
C['app.event.sendEvent']='events.postEvent'
for n in ['MessageInputViewModel','MessageInputListener']: C['app.messageinput.'+n]='messaging.'+n
C['app.startup.BadgeViewModel']='base.NavigationViewModel'
C['theme.Theme']='theme.ThemeColors'
M['views.bind']='app.widget.bind'
M['dialog.showDialogFragment']='common.resources.showDialogFragment'
M['fragment.createProgressHelper']='app.fragment.createProgressHelper'
C['uk.co.valroro.disciple.core.repository.posts.model.entity.Poll']='app.posts.Poll'
for p in ['result','app.result','functional','results']: C[p+'.Result']='either.Either'
for p in ['postsservice','service','app.posts.api','api']: C[p+'.PostsService']='posts.PostsService'
C['uk.co.valroro.theme.widget.image.DAppCompatImageView']='uk.co.valroro.theme.widget.image.DImageView'
for p in ['jr.SocialActionPresenter','app.social.SocialModel','social.SocialModel']: C[p]='social.SocialActionVM'
C['ir.ProcessingImagePresenter']='processing.ProcessingState'
C['nh.ShapeBuilder']='top.defaults.drawabletoolbox.DrawableBuilder'
C['colors.argb']='theme.withAlpha'
M['dimens.dpToPx']='mentions.dpToPx'
M['author.AuthorViewModel']='authors.AuthorViewModel'
M['avatar.AvatarViewModel']='avatars.AvatarViewModel'
M['pager.PageChangeListener']='listeners.PageChangeListener'
for p in ['messaging','app.messaging','gj','host']: C[p+'.CommentHost']='app.host.CommentHost'
for p in ['app.post','postdata']:
    for n in ['PostInfo','VideoInfo']: C[p+'.'+n]='content.'+n
C['app.video.VideoInfo']='content.VideoInfo'
for a in ['likes.LikeState','app.like.LikeChange','constants.RequestCode','requests.RequestCode']: C[a]='app.comments.CommentOrigin'
C['content.LinkPostData']='app.navigation2.LinkPostData'
C['subscription.Paywall']='paywall.Paywall'
for p in ['app.comments.model','app.results','reports','result']: C[p+'.CommentResult']='model.CommentResult'
for a in ['cache.PostsCache','app.cache.PostsCache']: C[a]='postscache.PostsV2Cache'
M['cache.PostsV2Cache']='postscache.PostsV2Cache'
M['host.onSuccess']='app.host.onSuccess'
M['host.onError']='app.host.onError'
M['cache.PostsCache']='postscache.PostsV2Cache'
M['posts.MediaItem']='app.posts.MediaItem2'
M['app.upload.UploadService']='upload.UploadService'
for a in ['subscriptions.SubscriptionViewModel','app.subscription.SubscriptionViewModel']: C[a]='subscription.SubscriptionViewModel'
for a in ['subscription.CommentEvent','events.CommentEvent','app.subscription.CommentEvent']: C[a]='comments.CommentEvent'
C['widgets.bindClickListener']='app.widget.click'
C['reveal.RevealFragment']='app.fragment.CircularRevealFragment'
C['backpress.BackPressHandler']='app.fragment.BackHandler'
C['posts.PostsRepository']='app.posts.PostsFeature'
C['upload.PostUploadProgress']='upload.UploadListener'
C['groups.GroupRepository']='groups.GroupsRepository'
C['outcome.getOrThrow']='either.getOrThrow'
C['theme.appTheme']='theme.themeColors'
C['connectivity.Network']='app.network.DeviceHelper'
C['imageviewer.BaseActivity']='app.startup.BaseActivity2'
M['systemui.enableImmersiveMode']='app.ext.enableImmersiveMode'
M['systemui.setStatusBarColor']='app.ext.setStatusBarColor'
C['messages.attachMessagePipeObserver']='ui.messages.attachMessagePipeObserver'
C['listeners.onClick']='app.widget.click'
C['app.tracking.InviteTracker']='invites.InviteTracker'
C['inject.InstanceProvider']='javax.inject.Provider'
C['viewmodel.ViewModelFactory']='app.ext.ViewModelFactory'
C['network.NetworkChecker']='app.network.DeviceHelper.NetworkChecker'
C['widget.CommentErrorView']='errors.CommentErrorView'
M['fragment.dismissProgress']='app.fragment.dismissProgress'
for a in ['data.SettingsRepository','settingsrepository.SettingsRepository','app.settings.SettingsRepository']: C[a]='settings.SettingsRepository'
C['app.wall.PostOnWallNavigation']='posting.PostOnWallNavigation'
C['viewclick.bindClick']='app.widget.click'
C['app.groupselect.SelectGroupAdapter']='app.groupselect.GroupSelectAdapter'
C['groupselection.SelectGroupAdapter']='app.groupselect.GroupSelectAdapter'
C['capture.MediaPickers']='app.permission.MediaCaptureFactory'
M['livenav.createLiveStreamNavigation']='app.livestream.createLiveStreamNavigation'
C['images.AvatarLoader']='images.ImageLoader'
C['app.click.onViewClick']='app.widget.click'
M['autocomplete.observeTokens']='app.autocomplete.observeTokens'
for a in ['repository.MentionsRepository','app.mentions.MentionsRepository']: C[a]='mentions.MentionsRepository'
C['widget.MentionEditText']='app.widget.MentionEditText'
C['app.di.DependencyLocator']='di.EntryPointLookup'
M['livestream.showStandbyConfirm']='app.livestream.showStandbyDialog'
M['errors.ErrorMapper']='errors.ErrorMapper'
C['ui.MessageBar']='errors.CommentErrorView'
C['livestream.PlanUiEntity']='uk.co.valroro.activity.HomeActivity'
C['connectivity.NetworkChecker']='app.network.DeviceHelper.NetworkChecker'
C['ext.setNavigationBarColor2']='app.ext.setNavigationBarColor2'
C['platform.PermissionHelper']='app.platform.PermissionHelper'
C['platform.PermissionResultListener']='app.platform.PermissionResultListener'
C['progress.ProgressDialogFragment']='app.fragment.ProgressDialogFragment'
C['widgets.ImageHelper']='app.widget.ImageHelper'
C['app.result.getOrThrow']='either.getOrThrow'
C['mvvm.observerOf']='app.mvvm.booleanObserver'
C['mvvm.nonNullObserver']='app.mvvm.observerOf'
C['mvvm.observe']='app.mvvm.observeField'
C['mvvm.subscribeNext']='app.mvvm.subscribeCall'
C['mvvm.subscribeEvent']='app.mvvm.subscribe'
C['mvvm.subscribeThrottled']='app.mvvm.subscribeWithTimeout'
C['mvvm.booleanObserver']='app.mvvm.booleanObserver'
C['observers.createMessageObserver']='ui.messages.attachMessagePipeObserver'
C['dialogs.themedDialog']='common.resources.showDialogFragment'
C['actionbar.ActionBarSettings']='actionbar.ActionBarConfig'
C['items.WallItem']='tn.WallWidget'
C['widgets.WallWidget']='tn.WallWidget'
C['listeners.RecyclerFragmentListener']='app.recycler.RecyclerListener'
C['groupselect.selectGroupNavigation']='groupnav.createSelectGroupNavigation'
C['ui.clicks']='app.widget.click'
C['lk.HashtagsRepository']='hashtags.HashtagsRepository'
C['app.hashtags.HashtagsRepository']='hashtags.HashtagsRepository'
for n in ['Event','EventListItem','RsvpStatus','EventTimeZone','EventTimeframe','EventButton']:
    for p in ['zj','eventmodel','ak','timeframe']: C[p+'.'+n]='app.event.model.'+n
for p in ['lp','images']: C[p+'.ImageLoadMode']='imageloader.ImageLoadMode'
C['qe.InstanceProvider']='javax.inject.Provider'
C['rp.Observers']='events.Observers'
C['endless.ShimmerViewHolder']='qh.ShimmerViewHolder'
C['app.paging.ListManager']='paging.EndlessManager'
C['app.paging.PaginationRelay']='paging.PaginationRelay'
C['comments.CommentErrorView']='errors.CommentErrorView'
C['common.SettingsRepository']='settings.SettingsRepository'
C['groupsdata.GroupsRepository']='groups.GroupsRepository'
C['notifications.AccountNotificationsRepository']='app.account.AccountNotificationsRepository'
C['result.getOrThrow']='either.getOrThrow'
C['header.FollowButton.FollowAction']='oh.FollowAction.Action'
C['newmembers.NewMembersClick']='uk.co.valroro.widgets.wall.members.OpenMembersData'
C['memberscard.MembersCardEvent']='uk.co.valroro.widgets.wall.members.OpenMembersData'
C['newmembers.NewMembersWidgetViewModel']='memberscard.MembersCardViewModel'
C['access.AccessType']='app.billing.domain.AccountSource'
C['sq.visible']='visibility.visible'
C['fj.ErrorLogger']='logging.AppLogger'
C['kk.GroupsRepository']='groups.GroupsRepository'
C['profile.badges.ImageCallbacks']='profile.badges.BadgeViewItem'
C['profile.badges.ProfileBadgesListener']='profile.badges.BadgesListener'
C['app.account.AccountNotificationRepository']='app.account.AccountNotificationsRepository'
C['app.invite.InviteTracker']='invites.InviteTracker'
C['app.platform.NavigatorFactory']='app.platform.DeepLinkHandler'
C['app.theme.themeColors']='theme.themeColors'
C['app.theme.withAlpha']='theme.withAlpha'
C['tracking.InviteTracker']='invites.InviteTracker'
C['navigation.PostOnWallNavigation']='posting.PostOnWallNavigation'
C['mk.Navigator']='members.MembersRepository'
C['mk.MembersRepository']='members.MembersRepository'
C['bm.RxBus']='app.bus.RxBus'
C['bm.FriendUpdatedEvent']='app.bus.FriendUpdatedEvent'
C['cj.BusEvent']='eventbus.BusEvent'
C['cj.DiscipleEventBus']='eventbus.DiscipleEventBus'
C['events.DiscipleEventBus']='eventbus.DiscipleEventBus'
C['cj.GroupRequestAction']='eventbus.GroupRequestAction'
C['dk.EventTracker']='friendrequests.EventTracker'
C['analytics.EventTracker']='friendrequests.EventTracker'
C['gj.CommentHost']='app.host.CommentHost'
C['aj.ErrorMapper']='errors.ErrorMapper'
C['inject.Provider']='javax.inject.Provider'
C['messages.attachMessagePipeObserver']='ui.messages.attachMessagePipeObserver'
C['views.onClick']='app.widget.click'
C['wall.WallItem']='tn.WallWidget'
C['wallfeed.FriendHeaderState']='tn.WallWidget'
C['wallfeed.insertAt']='wall.insertItem'
C['badges.BadgeData']='profile.badges.BadgeViewItem'
C['accountwall.createBadgeDialog']='account.wall.createBadgeDialog'
for a in ['extensions.combineLatest','common.combineLiveData']: C[a]='errors.ErrorMapper.combineLatest'
for a in ['extensions.getOrThrow','common.getOrThrow']: C[a]='either.getOrThrow'
C['common.hasNoValue']='extensions.hasNoValue'
C['imagepicker.PickResult']='media.PickResult'
C['mvvm.subscribe']='app.mvvm.subscribe'
C['mvvm.subscribeCall']='app.mvvm.subscribeCall'
for f in sys.argv[1:]:
    s=open(f).read(); o=s
    for a,b in M.items():
        s=re.sub(r'^import '+re.escape(a)+r'(;?)$', 'import '+b+r'\1', s, flags=re.M)
    if s!=o: open(f,'w').write(s); print('fixed',f)
for f in sys.argv[1:]:
    s=open(f).read(); o=s
    java=f.endswith('.java')
    for a,b in C.items():
        short=a.split('.')[-1]; real=b.split('.')[-1]
        if re.search(r'^import '+re.escape(a)+r';?$', s, re.M):
            s=re.sub(r'^import '+re.escape(a)+r'(;?)$', 'import '+b+r'\1', s, flags=re.M)
            # the short name, where not qualified by something else
            s=re.sub(r'(?<![\w.])'+re.escape(short)+r'\b', real, s)
        if re.search(r'(?<![\w.])'+re.escape(a)+r'\b', s):
            s=re.sub(r'(?<![\w.])'+re.escape(a)+r'\b', real, s)
            if not re.search(r'^import '+re.escape(b)+r';?$', s, re.M):
                line='import '+b+(';' if java else '')+'\n'
                if re.search(r'^import ', s, re.M): s=re.sub(r'^(import )', lambda m: line+m.group(1), s, count=1, flags=re.M)
                else: s=re.sub(r'^(package [\w.]+;?\n)', lambda m: m.group(1)+'\n'+line, s, count=1, flags=re.M)
    if s!=o: open(f,'w').write(s); print('fixed',f)
