/*
 * Supplies the list of groups shown on a wall and routes taps on its entries. At construction it
 * subscribes to the repository's group list and starts a fetch; each emission is stored and, for
 * an active group, posted as a GroupList widget whose item listener calls handleEntry. handleEntry
 * sends a tapped group's key to searchSubject or to the feed controller's hashtag stream, and
 * sends a footer tap to openSearchSubject.
 */
package app.groupmembers2

import androidx.lifecycle.MutableLiveData
import logging.AppLogger
import groups.GroupsRepository
import app.account.AccountNotificationsRepository
import app.comment.view.WallWidgetController
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import qr.GroupListItemListener
import qr.GroupListWidgetVM
import io.reactivex.android.schedulers.AndroidSchedulers
import rr.ListItemHolder
import io.reactivex.disposables.CompositeDisposable
import tn.WallWidget
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.LayoutType
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry

class GroupListViewModel(
    private val groupsRepository: GroupsRepository,
    private val group: Group?,
    private val feedController: WallWidgetController,
    private val accountNotificationsRepository: AccountNotificationsRepository
) {
    private var entries: List<GroupListEntry> = emptyList()
    val disposables = CompositeDisposable()
    val state = MutableLiveData<WallWidget>()
    val searchSubject = PublishSubject.create<String>()
    val openSearchSubject = PublishSubject.create<String>()
    private val itemListener = object : GroupListItemListener {
        override fun onItemSelected(list: GroupListWidgetVM, item: ListItemHolder) {
            // Items whose nested value is null are ignored.
            item.value.value?.let(::handleEntry)
        }
    }

    fun handleEntry(entry: GroupListEntry) {
        when (entry) {
            is GroupListEntry.GroupItem -> {
                entry.group.key?.let {
                    // Immersive groups go to search; all other layouts open as a hashtag feed.
                    // Either way the repository is told the group was opened.
                    if (entry.group.layoutType == LayoutType.IMMERSIVE) {
                        searchSubject.onNext(it)
                    } else {
                        feedController.observeHashTag().onNext(it)
                    }
                    accountNotificationsRepository.onGroupOpened(entry.group.key ?: "")
                }
            }
            is GroupListEntry.GroupFooter -> openSearchSubject.onNext("OPEN SEARCH")
        }
    }

    init {
        // Subscription errors are only logged through AppLogger. A null or inactive group never
        // gets a widget from this subscription.
        disposables.add(groupsRepository.groupsListSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // entries is kept even when no widget is posted.
                entries = it.data
                if (group?.isActive == true) {
                    state.postValue(
                        WallWidget.GroupList(
                            GroupListWidgetVM(
                                groupList = entries,
                                listener = itemListener
                            )
                        )
                    )
                }
            },
                { AppLogger.logError(GroupListViewModel::class, it, "groupsRepository.groupsListSubject()") }))

        // The fetch starts after the subscription above is in place, and its disposable joins the
        // same container.
        disposables.add(groupsRepository.fetchGroups())
    }

    fun loadGroups() {
        // Example: a null group gives null, not true, so no fetch starts.
        if (group?.isActive != true) return
        disposables.add(groupsRepository.fetchGroups())
    }
}
