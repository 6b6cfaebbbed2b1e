/*
 * Shows the contents of one archive folder in a recycler list, and turns taps on its items into
 * opening, downloading or removing them. The arguments written by createArgs are read in
 * onViewCreated and passed to viewModel.configure. After that, live data from the view model
 * drives the screen: openedFolder goes to bindFolder, folderItems to onItemsLoaded, errors to
 * onLoadError, itemStatus to onItemUpdated and actionStream to the navigation handler. folderId
 * starts from the argument, is replaced by the id of the bound folder, and is then used by refresh
 * and paging. Documents are opened through a redirect request and a PDF chooser. The view model's
 * item observation is stopped in onPause and started again in onResume.
 */
package uk.co.valroro.feature.archive.ui

import app.billing.domain.AccountSource
import actionbar.ActionBarConfig
import actionbar.ActionBarStyle
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import app.archive.ArchiveViewMode
import app.archive.file
import app.archive.fileType
import app.archive.isBeingDownloaded
import app.archive.isDownloaded
import app.archive.isHideNames
import app.archive.isSentinelItem
import app.archive.meta
import app.archive.name
import app.archive.premiumStatus
import app.archive.redirectedUrl
import app.archive.viewType
import app.adapter.items
import dagger.hilt.android.AndroidEntryPoint
import app.content.ArchiveBuyDialog
import app.content.ArchiveListAdapter
import app.content.ArchiveViewModel
import app.ext.ViewModelFactory
import app.ext.backStackEntryCount
import app.fragment.RecyclerFragment
import app.fragment.StartupCallback
import app.network.DeviceHelper
import app.network.RedirectHeadRequest
import app.network.isNetworkError
import app.platform.NavigationHandler
import androidx.appcompat.app.AppCompatDelegate
import app.paywall.ViewIds
import imageloader.ImageLoadMode
import images.ImageLoader
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.sentry.Sentry
import java.io.File
import javax.inject.Inject
import androidx.core.view.ViewCompat
import paywall.PaywallNavigator
import paywall.fragmentNavigator
import javax.inject.Provider
import resource.Resource
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage
import app.startup.StartupDto
import uk.co.valroro.domain.video.MediaViewActivity
import uk.co.valroro.feature.archive.data.ArchiveItemDownloader
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.layout.DCollapsingToolbarLayout
import uk.co.valroro.theme.widget.layout.DNestedCoordinatorLayout
import uk.co.valroro.theme.widget.text.DTextView
import uk.co.valroro.view.LinkPreviewImage
import url.LinkOpenFeedback
import url.UrlNavAction
import app.util.ViewUtils
import errors.CommentErrorView
import widget.ListDividerDecoration

/**
 * Abstract base screen; the nested EntryPoint subclass is the one Hilt injects, so the lateinit
 * fields are only filled on that subclass.
 */
abstract class ArchiveFolderFragment : RecyclerFragment(), StartupCallback {

    companion object {

        /**
         * Runs once, when the class is first initialized, so vector drawables from resources can
         * be used by compat views before any layout of this screen is inflated.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Keys written here must match the getters below. A folderId of -1 means no folder id was
         * given, the tag is left out when null, and origin is stored even when null.
         */
        fun createArgs(tag: String? = null, folderId: Long = -1L, offlineFolder: Boolean = false, rootFolder: Boolean = false, hideToolbarOnScroll: Boolean = false, origin: String? = null): Bundle {
            val args = Bundle()
            args.putLong("ARG_ARCHIVE_FOLDER_ID", folderId)
            tag?.let { args.putString("ARG_ARCHIVE_TAG", it) }
            args.putBoolean("IS_OFFLINE_FOLDER", offlineFolder)
            args.putBoolean("IS_ROOT_FOLDER", rootFolder)
            args.putBoolean("HIDE_TOOLBAR_ON_SCROLL", hideToolbarOnScroll)
            args.putString("ORIGIN", origin)
            return args
        }
    }

    /**
     * Each getter reads the arguments bundle on every access, and requireArguments throws if
     * createArgs was never used to set them.
     */
    val archiveTag get() = requireArguments().getString("ARG_ARCHIVE_TAG")
    val isOfflineFolder get() = requireArguments().getBoolean("IS_OFFLINE_FOLDER", false)
    val isRootFolder get() = requireArguments().getBoolean("IS_ROOT_FOLDER", false)
    val hideToolbarOnScroll get() = requireArguments().getBoolean("HIDE_TOOLBAR_ON_SCROLL", false)
    val origin get() = requireArguments().getString("ORIGIN")
    val folderIdArgument get() = requireArguments().getLong("ARG_ARCHIVE_FOLDER_ID", -1L)

    /**
     * Starts at -1, takes the argument value in onViewCreated, then bindFolder overwrites it with
     * the opened folder's id; refresh and onLoadMore send its string form to the view model.
     */
    var folderId: Long = -1L

    /**
     * Created on first use, and every row action is forwarded with its action code to
     * onItemAction.
     */
    val adapter by lazy {
        ArchiveListAdapter { item, action -> onItemAction(item, action) }
    }

    val paywallNavigator: PaywallNavigator = fragmentNavigator(this)

    @Inject lateinit var viewModelProvider: Provider<ArchiveViewModel>

    /**
     * Built on first access through the injected provider, so it must not be touched before
     * injection has run; ViewModelProvider returns the same instance for this fragment on later
     * calls.
     */
    val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(ArchiveViewModel::class.java)
    }

    /**
     * When the toolbar hides on scroll, the top bar is drawn transparent over the content.
     */
    override fun isTransparentTopBar() = hideToolbarOnScroll

    override fun getLayoutResId(): Int =
        R.layout.fragment_archive_items

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val snackbars = CommentErrorView(view)
        // folderId has to be set before configure so the view model and later refreshes start from
        // the argument's folder.
        folderId = folderIdArgument

        viewModel.configure(folderId, isOfflineFolder, isRootFolder, archiveTag, origin)

        ViewCompat.requestApplyInsets(view.findViewById<DNestedCoordinatorLayout>(ViewIds.coordinator_layout))

        val list = recyclerView
        list?.adapter = adapter
        // With the expanded title transparent, the folder title only shows once the toolbar has
        // collapsed.
        view.findViewById<DCollapsingToolbarLayout>(ViewIds.collapsing_toolbar)?.setExpandedTitleColor(Color.TRANSPARENT)
        view.findViewById<DCollapsingToolbarLayout>(ViewIds.collapsing_toolbar)?.setCollapsedTitleTextColor(Color.BLACK)

        // Update folder UI
        viewModel.openedFolder.observe(viewLifecycleOwner, this::bindFolder)

        // Load folder items
        viewModel.errors.observe(viewLifecycleOwner) { this.onLoadError(snackbars, it) }
        // An empty result only stops the loading indicator; the list and the empty label stay as
        // they are.
        viewModel.emptyEvents.observe(viewLifecycleOwner) { showLoading(false) }
        viewModel.folderItems.observe(viewLifecycleOwner, this::onItemsLoaded)

        // Download state of single items
        viewModel.itemStatus.observe(viewLifecycleOwner, this::onItemUpdated)

        observeNavigation()
    }

    fun observeNavigation() {
        // Each view model action is mapped to a screen here. Locked opens the offline folder with
        // no tag and id -1. If an OpenFolder action has neither a tag nor an id, it is reported to
        // Sentry and nothing opens.
        val navigationHandler: NavigationHandler = NavigationHandler.new(requireActivity())

        viewModel.actionStream.observe(viewLifecycleOwner) { action: ArchiveViewModel.Action ->
            if (action == ArchiveViewModel.Action.Locked) {
                navigationHandler.openFolder("", -1L, true, false,
                    "from folders section and starting offline folder" )
            } else if (action is ArchiveViewModel.Action.OpenFolder) {
                val archiveSectionTag = action.archiveSectionTag
                val folderId = action.folderId
                if (archiveSectionTag == null && folderId == -1L) {
                    Sentry.captureException(IllegalStateException("Can not open folder " + viewModel.currentFolder)) { it.setExtra("where", "ArchiveFolderFragment#load") }
                } else {
                    navigationHandler.openFolder(archiveSectionTag, folderId, false, false,
                        "from folders section and opening nested folder " + viewModel.currentFolder)
                }
            } else if (action is ArchiveViewModel.Action.OpenDeepLink) {
                // Deep links only run when the host is a HomeActivity; with any other activity the
                // action is dropped.
                val homeActivity = requireActivity() as? HomeActivity ?: return@observe
                homeActivity.executeDeepLink(deepLinkArgumentsFactory.create(action.url, action.sharable))
            } else if (action is ArchiveViewModel.Action.OpenWebView) {
                navigationHandler.openWebView(WebViewFragment.Args(action.url, action.allowSharing, action.externalLinkInBrowser, null, true))
            } else if (action is ArchiveViewModel.Action.OpenBrowser) {
                // The URL is resolved first, and the result is shown to the user whether or not a
                // link could be opened.
                val result = urlNavAction.resolve(action.url)
                LinkOpenFeedback.showOpenResult(result, requireActivity())
            } else if (action is ArchiveViewModel.Action.OpenMusicPlayer) {
                navigationHandler.openMusicPlayer(action.albumTrack)
            } else if (action is ArchiveViewModel.Action.OpenMedia) {
                MediaViewActivity.Companion.launch(requireActivity(), action.archiveItems, action.position)
            } else if (action is ArchiveViewModel.Action.OpenArticle) {
                navigationHandler.openArticle(action.id, action.showCommentsBar, action.shareTitle, action.fullUrl)
            } else if (action is ArchiveViewModel.Action.OpenSpotify) {
                navigationHandler.openSpotify(action.url)
            } else if (action is ArchiveViewModel.Action.OpenDocument) {
                openItem(action.archiveItem)
            }
        }
    }

    override fun createScreenConfig(): ActionBarConfig {
        val style = if (isOfflineFolder) ActionBarStyle.NONE else ActionBarStyle.ARCHIVE
        // Example: with 0 back stack entries this screen is the root, so there is no left icon;
        // with 1 or more a back icon is shown.
        val leftIconMode = if ((activity as FragmentActivity).backStackEntryCount == 0) LeftIconMode.NONE else LeftIconMode.BACK
        return ActionBarConfig.create(leftIconMode, style)
    }

    fun onItemAction(item: ArchiveItem, action: Int) {
        // Action codes come from the adapter's callback: 1 opens, 2 downloads, 3 removes; any
        // other code does nothing.
        when (action) {
            // Open the item
            1 -> {
                this.pendingArchiveItem = item
                // The item is remembered as pending even when no folder is open yet; in that case
                // the selection itself is dropped.
                val currentFolder = viewModel.currentFolder
                if (currentFolder != null) {
                    handleItemSelection(currentFolder, item)
                }
            }
            // Download the item
            2 -> {
                // The no-connection snackbar is only a warning, and the download is still
                // requested from the view model.
                if (!DeviceHelper.isConnected(requireActivity())) {
                    val errorSnackbar = (activity as? HomeActivity)?.errorSnackbar
                    errorSnackbar?.showNoConnection()
                }
                viewModel.downloadItem(item)
            }
            // Remove the item from offline storage
            3 -> if (isOfflineFolder) {
                val builder = AlertDialog.Builder(requireActivity())
                val alertDialog = builder.create()
                alertDialog.setTitle(item.name)
                alertDialog.setMessage("Delete item from offline?")
                // After the item is removed, the downloaded list is loaded again so the item
                // disappears from the screen.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok") { _, _ ->
                    viewModel.removeDownload(item)
                    viewModel.loadDownloaded()
                }
                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    "cancel"
                ) { dialogInterface, _ -> dialogInterface.dismiss() }
                alertDialog.show()
            }
        }
    }

    fun onLoadError(snackbars: CommentErrorView, error: Throwable) {
        // On a network error, if the view model can show offline content, the screen switches to
        // the offline folder instead of showing an error.
        if (isNetworkError(error) && viewModel.canShowOffline()) {
            viewModel.openOfflineFolder()
        } else {
            snackbars.showError(error)
        }
    }

    /**
     * A null resource changes nothing but still hides loading. On success the data is copied and,
     * when typeFilter is set, narrowed to that file type. For example, 5 items with 2 documents
     * and a DOCUMENT filter show 2 rows and hide the empty label, while no match shows the label.
     * A resource that is not a success goes to the adapter unchanged and leaves the label alone.
     */
    fun onItemsLoaded(resource: Resource<ArchiveItem>?) {
        if (resource != null) {
            if (resource is Resource.Success) {
                val items = ArrayList(resource.data)
                if (typeFilter != null) {
                    val filteredItems = items.filter { it.fileType == typeFilter }
                    adapter.submit(Resource.Success(filteredItems))
                    ViewUtils.setVisible(requireView().findViewById<DTextView>(ViewIds.empty_label), filteredItems.isEmpty())
                } else {
                    adapter.submit(Resource.Success(items))
                    ViewUtils.setVisible(requireView().findViewById<DTextView>(ViewIds.empty_label), items.isEmpty())
                }
            } else {
                adapter.submit(resource)
            }
        }
        showLoading(false)
    }

    /**
     * Bind folder to UI elements.
     */
    fun bindFolder(a: ArchiveItem) {

        folderId = a.id.toLong()

        adapter.archiveViewMode = a.viewType
        adapter.selectionEnabled = a.isHideNames

        if (a.viewType == ArchiveViewMode.ARTICLE_LIST) {
           recyclerView?.addItemDecoration(ListDividerDecoration(requireActivity(), LinearLayoutManager.VERTICAL, android.R.attr.listDivider, false))
        }

        // Span choice: a folder gets 2 columns, other types get 3, a gallery without nested
        // folders is forced to 3, and list or article-list views get 1. For example, a gallery
        // folder with nested folders keeps 2. The count is only applied when the layout manager is
        // a GridLayoutManager.
        var spanCount = if (a.fileType === ArchiveItemType.FOLDER) 2 else 3
        if (a.viewType == ArchiveViewMode.GALLERY) {
            if (!a.hasNestedFolders()) {
                spanCount = 3
            }
        }
        if (a.viewType == ArchiveViewMode.LIST) {
            spanCount = 1
        }
        if (a.viewType == ArchiveViewMode.ARTICLE_LIST) {
            spanCount = 1
        }

        (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = spanCount

        val meta = a.meta
        // The secondary image is loaded only when the meta has one; otherwise its view is hidden.
        if (meta?.secondaryImage != null) {
            val secondaryImage = a.meta?.secondaryImage
            val image: ImageVersions2? = secondaryImage?.imageFromApi?.versions

            val imageView = requireView().findViewById<LinkPreviewImage>(ViewIds.secondary_image)
            ImageLoader.load(image, imageView, ImageLoadMode.PLAIN, 500.0f)
        } else {
            view?.findViewById<LinkPreviewImage>(ViewIds.secondary_image)?.visibility = View.GONE
        }

        view?.findViewById<DTextView>(ViewIds.folder_title)?.text = a.name
        view?.findViewById<DTextView>(ViewIds.folder_description)?.text = a.meta?.description
        // An empty or missing description hides the description view so it takes no space.
        if (TextUtils.isEmpty(a.meta?.description)) {
            view?.findViewById<DTextView>(ViewIds.folder_description)?.visibility = View.GONE
        }

        // Refreshing here loads the contents for the folderId that was just assigned above.
        refresh()
    }


    /**
     * Free items open at once. In-app purchase items show the buy dialog with refresh as its
     * listener. Subscription items open the paywall with the required plans, sorted by
     * AccountSource's comparator and mapped to product ids, and reload only after a successful
     * purchase. Any other status does nothing.
     */
    fun handleItemSelection(currentFolder: ArchiveItem, item: ArchiveItem) {

        val openItem = { viewModel.onItemClicked(currentFolder, item, adapter.items, archiveTag) }

        val status = item.premiumStatus

        if (status == ArchiveItem.PremiumStatus.Free) {
            openItem()
        } else if (status is ArchiveItem.PremiumStatus.InAppPurchase) {
            // Show purchase dialog.
            showPurchaseDialog(status.productName, ::refresh)
        } else if (status is ArchiveItem.PremiumStatus.Subscription) {
            // Open the paywall with the required plans and reload once purchased.
            val productIds = status.requiredPlans.sortedWith(AccountSource.comparator())
                .map { it.productId }
            paywallNavigator.open(productIds.toList()) { result: PaywallNavigator.PurchaseResult ->
                if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                    refresh()
                }
            }
        }
    }

    fun onItemUpdated(item: ArchiveItem) {
        // A document update is treated as ready to open, so it is opened right away before its row
        // is updated.
        if (item.fileType == ArchiveItemType.DOCUMENT) {
            this.pendingArchiveItem = item
            openItem(item)
        }

        // Returns when the update has no id or the adapter holds no item with that id. Otherwise
        // only the two download flags are copied onto the adapter's own item before it is redrawn.
        val currentItem = item.id?.let { adapter.findItem(it) as ArchiveItem? } ?: return
        currentItem.setBeingDownloaded(item.isBeingDownloaded)
        currentItem.setDownloaded(item.isDownloaded)
        adapter.updateItem(currentItem)
    }

    fun openItem(a: ArchiveItem) {
        // A URL resolved earlier is reused. Otherwise the item's file URL is needed, and without
        // one the method returns and nothing opens. On success the resolved URL is stored on the
        // item, so the next open skips the request.
        if (a.redirectedUrl != null) {
            openDocument(a)
        } else {
            val image: PostImage? = a.file
            val url = image?.fileUrl ?: return
            // Only the latest request is held, so onDestroyView can dispose it. On failure the
            // stack trace is printed, an error is shown and nothing opens.
            subscription = redirectHeadRequest.resolveRedirectAsync(url).subscribeBy(
                onError = { error ->
                    error.printStackTrace()
                    view?.let { CommentErrorView(it).showError(error) }
                },
                onSuccess = { redirectedUrl ->
                    a.redirectedUrl = redirectedUrl
                    openDocument(a)
                }
            )
        }
    }

    /**
     * Starts out already disposed, so onDestroyView can call dispose even when no request was ever
     * made.
     */
    var subscription: Disposable = Disposables.disposed()

    /**
     * Prefers a local copy named after the item plus ".pdf" in the app's external files directory;
     * for example, an item named Guide looks for Guide.pdf. A local file is shared through the
     * FileProvider with read permission granted; without one the redirected URL is opened. The
     * user picks the viewer from a chooser.
     */
    fun openDocument(a: ArchiveItem) {
        val context = requireContext().applicationContext
        val cacheFile = File(context.getExternalFilesDir("DocumentDownloads4"), a.name + ".pdf")
        val intentUri = if (cacheFile.exists()) {
            FileProvider.getUriForFile(context, "uk.co.valroro.lippert.provider", cacheFile)
        } else {
            Uri.parse(a.redirectedUrl)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(intentUri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.choose)))
    }

    /**
     * Show purchase dialog for product.
     */
    fun showPurchaseDialog(productName: String, purchaseListener: ArchiveBuyDialog.PurchaseListener) {
        // The dialog is shown on the activity's fragment manager, so it belongs to the activity
        // rather than to this fragment.
        val dialog = ArchiveBuyDialog.newInstance(productName)
        dialog.purchaseListener = purchaseListener
        dialog.show(requireActivity().supportFragmentManager, "PURCHASE_DIALOG")
    }

    /**
     * When null, onItemsLoaded shows every item; when set, only items of that file type are shown.
     */
    var typeFilter: ArchiveItemType? = null
    var pendingArchiveItem: ArchiveItem? = null

    /**
     * Sentinel folders reload the downloaded items. Folders with nested folders are refreshed as a
     * folder, and any other folder, or none, has its contents loaded. Before a folder has been
     * opened, currentFolder is null, so the contents path is taken.
     */
    override fun refresh() {
        if (viewModel.currentFolder?.isSentinelItem == true) {
            viewModel.loadDownloaded()
            return
        }
        if (viewModel.currentFolder?.hasNestedFolders() == true) {
            viewModel.refreshFolder(folderId.toString())
        } else {
            viewModel.loadFolderContents(folderId.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume: the view model's subscriptions are cleared while the screen is
        // paused and item observation starts again on resume.
        viewModel.clearDisposables()
    }

    override fun onResume() {
        super.onResume()
        viewModel.observeItems()
    }

    override fun onDestroyView() {
        // Disposing before super stops a pending redirect callback from opening a document after
        // the view is gone.
        subscription.dispose()
        super.onDestroyView()
    }

    @Inject lateinit var redirectHeadRequest: RedirectHeadRequest
    @Inject lateinit var deepLinkArgumentsFactory: DeepLinkArgumentsFactory
    @Inject lateinit var urlNavAction: UrlNavAction

    override fun onLoadMore() {
        // Paging is skipped while the list is empty or touches are intercepted, so a next page is
        // only requested after a first page has been shown.
        if (!adapter.isEmpty && !interceptTouch) {
            viewModel.fetchNextPage(folderId.toString())
        }
    }

    @Inject lateinit var archiveItemDownloader: ArchiveItemDownloader
    @Inject @DeepLinkExecutor.FragmentScoped
    lateinit var deepLinkExecutor: DeepLinkExecutor

    @SuppressLint("NotifyDataSetChanged")
    override fun onStartupLoaded(startupResponse: StartupDto) {
        // Startup data can change how every row is drawn, so all rows are rebound.
        adapter.notifyDataSetChanged()
    }

    @AndroidEntryPoint(ArchiveFolderFragment::class)
    class EntryPoint : Hilt_ArchiveFolderFragment_EntryPoint()
}
