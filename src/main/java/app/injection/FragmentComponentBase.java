/*
 * Gathers the injector and entry-point interfaces of many fragment features into one abstract type
 * with no members of its own, covering features such as wall, events, chat, search, settings and
 * onboarding. A concrete subclass has to supply every method those interfaces declare, for example
 * inject(FriendsPagerFragment.EntryPoint) from FriendsPagerEntryPointInjector. One object can then
 * inject any of these fragments. FriendsPagerFragmentBase.inject casts its component object to
 * FriendsPagerEntryPointInjector, and an instance of this type satisfies that cast.
 */
package app.injection;

import app.account.confirmemail.EmailConfirmationInjector;
import app.mediaviewer.MediaViewerInjector;

import base.FragmentDependencies;
import base.FragmentEntryPoint;

import comments.CommentsInjector;

import app.chat.view.ConversationCreateFragmentInjector;
import conversations.ConversationInjector;

import app.friend.FragmentInjector;

import gallery.GalleryEntryPoint;
import gallery.GalleryInjector;

import groups.GroupsInjector;

import menu.MenuInjector;

import paywall.ConversationCreateBaseInjector;
import paywall.HiltBaseFragmentInjector;

import app.musictrack.MusicTrackComponent;

import app.notifications.NotificationCentreComponent;

import onboarding.OnBoardingInjector;
import onboarding.OnBoardingStepInjector;

import people.PeopleInjector;

import premium.PremiumInjector;

import app.search.SearchArticlesComponent;
import app.search.SearchComponent;
import app.search.SearchMembersComponent;

import tags.TagsInjector;

import timeline.TimelineInjector;

import uk.co.valroro.domain.article.ArticleInjector;
import uk.co.valroro.domain.events.EventsEntryPoint;
import uk.co.valroro.domain.events.EventsInjector;
import uk.co.valroro.domain.friendsandfollowers.FriendsPagerEntryPointInjector;
import uk.co.valroro.domain.groupInfo.GroupInfoInjector;
import uk.co.valroro.domain.invite.InviteInjector;
import uk.co.valroro.domain.livechat.ArtistLiveStreamChatInjector;
import uk.co.valroro.domain.livechat.LiveChatInjector;
import uk.co.valroro.domain.members.directory.MembersDirectoryInjector;
import uk.co.valroro.domain.members.list.MembersListInjector;
import uk.co.valroro.domain.messages.ChatFragment2Injector;
import uk.co.valroro.domain.settings.SettingsEntryPoint;
import uk.co.valroro.domain.settings.SettingsInjector;
import uk.co.valroro.domain.video.VideoInjector;
import uk.co.valroro.domain.wall.WallInjector;
import uk.co.valroro.domain.wall.account.AccountWallInjector;
import uk.co.valroro.domain.wall.addpost.AddPostInjector;
import uk.co.valroro.domain.wall.immersive.WallPagerImmersiveInjector;
import uk.co.valroro.feature.archive.ui.ArchiveFolderInjector;
import uk.co.valroro.fragment.BaseFragmentInjector;

import app.webview.WebViewComponent;

/**
 * Adding a fragment feature means listing its interface here. If the component object stops
 * implementing an interface that some code casts to, such as the cast in
 * FriendsPagerFragmentBase.inject, that cast throws ClassCastException when the fragment attaches.
 * Abstract methods with identical signatures in several of these interfaces merge into one, so a
 * single implementation covers them all. The first three supertypes keep their short names as they
 * stand.
 */
public abstract class FragmentComponentBase implements ed.c_2,
        id.a_2.b_2,
        kd.a_2,
        FragmentEntryPoint,
        FragmentDependencies,
        ArticleInjector,
        EventsInjector,
        EventsEntryPoint,
        FragmentInjector,
        FriendsPagerEntryPointInjector,
        GroupInfoInjector,
        GroupsInjector,
        InviteInjector,
        ArtistLiveStreamChatInjector,
        LiveChatInjector,
        MembersDirectoryInjector,
        MembersListInjector,
        ChatFragment2Injector,
        ConversationCreateFragmentInjector,
        ConversationInjector,
        MenuInjector,
        MusicTrackComponent,
        NotificationCentreComponent,
        GalleryInjector,
        GalleryEntryPoint,
        SearchArticlesComponent,
        SearchComponent,
        SearchMembersComponent,
        SettingsInjector,
        SettingsEntryPoint,
        TagsInjector,
        TimelineInjector,
        MediaViewerInjector,
        VideoInjector,
        WallInjector,
        AccountWallInjector,
        AddPostInjector,
        WallPagerImmersiveInjector,
        EmailConfirmationInjector,
        ArchiveFolderInjector,
        CommentsInjector,
        OnBoardingInjector,
        OnBoardingStepInjector,
        PremiumInjector,
        ConversationCreateBaseInjector,
        HiltBaseFragmentInjector,
        PeopleInjector,
        WebViewComponent,
        BaseFragmentInjector {
}
