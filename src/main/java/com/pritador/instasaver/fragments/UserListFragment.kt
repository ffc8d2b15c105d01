/*
 * Shows the signed-in account's header, a drawer menu and a list of accounts fetched through the
 * post repository, and lets the user switch, add or remove stored accounts. Account state is kept
 * in step by hand across three places: the preference store keys (current id, name, cookies and
 * the cached account list), the activity's user table, and the currentUser field. Loading,
 * switching and logout each do their store and network work in GlobalScope coroutines, then move
 * to the main thread to touch views, start activities or recreate the activity. Switching and
 * logout drop the cached list key, and it is written again only when a later fetch returns a list.
 * A tap on the drawer's timeline entry sets a flag so that onResume can check whether the account
 * changed.
 */
package com.pritador.instasaver.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdRequest
import com.squareup.picasso.Picasso
import com.pritador.instasaver.LoginActivity
import com.pritador.instasaver.SplashActivity
import com.pritador.instasaver.adapters.AccountMenuCallbacks
import com.pritador.instasaver.adapters.DrawerMenuAdapter
import com.pritador.instasaver.adapters.UserAdapter
import com.pritador.instasaver.database.UserEntity
import com.pritador.instasaver.models.UserAccount
import com.pritador.instasaver.popups.AccountPopupWindow
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.foxinia.igdownloader.R
import com.pritador.instasaver.BaseActivity

class UserListFragment : BaseFragment() {
    /**
     * Rebuilt from scratch on every load, refresh or account switch, and left null when neither a
     * fetched nor a stored list is available.
     */
    var userAdapter : UserAdapter? = null

    /**
     * Set from the repository's current-user fetch on a background thread during the first load,
     * and rebuilt from the chosen entity on an account switch; onResume compares its username
     * against the stored one.
     */
    private var currentUser: UserAccount? = null
    /**
     * Raised only when the drawer's timeline entry is tapped and cleared by the next onResume, so
     * the account check there runs once per trip to the feed.
     */
    private var needsReload = false
    /**
     * Created lazily by getCachedView; it maps view ids to views found under the current root.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Deletes the account stored under CurrentUserId from the user table, then promotes the first
     * row getAll returns: its cookies, id and name become the current ones, it is written back
     * flagged active, and the activity is recreated to load it. With no rows left, the cached list
     * and cookies are removed and the app restarts at SplashActivity. Example: with rows A, B, C
     * and B current, B is deleted, and if getAll then returns A, C, A becomes current.
     */
    private fun logout() {
        GlobalScope.launch {
            // The check runs once at launch; the activity and preference store are kept then, as
            // the fragment may be detached before the work ends.
            if (isAdded){
                val baseActivity = activity as BaseActivity
                val preferenceStore = getPreferenceStore()
                // A missing id loads as 0 and is passed to deleteById unchanged.
                val currentUserPK = preferenceStore?.load("CurrentUserId", 0)
                baseActivity.database?.userDao()?.deleteById(currentUserPK)
                val users = baseActivity.database?.userDao()?.getAll()
                if (!users.isNullOrEmpty()){
                    // Only the first row's flag is set here; the other rows keep the isActive they
                    // had, and insertAll writes the whole list back.
                    users[0].isActive = true
                    val cookies = users[0].cookies
                    if (cookies != null) preferenceStore?.save("InstaCookies", cookies)
                    preferenceStore?.save("CurrentUserId", users[0].userId)
                    val userName = users[0].username
                    if (userName != null) preferenceStore?.save("CurrentUserName", userName)
                    baseActivity.database?.userDao()?.insertAll(users)
                    // The cached list belonged to the removed account, so it is dropped before the
                    // recreate; the next view load stores a new one if its fetch succeeds.
                    preferenceStore?.remove("CurrentUserList")
                    withContext(Dispatchers.Main){
                        activity?.recreate()
                    }
                }else{
                    preferenceStore?.remove("CurrentUserList")
                    preferenceStore?.remove("InstaCookies")
                    withContext(Dispatchers.Main){
                        // With no account left, the activity is replaced by SplashActivity instead
                        // of being recreated.
                        baseActivity.startActivity(Intent(baseActivity, SplashActivity::class.java))
                        baseActivity.finish()
                    }
                }
            }
        }
    }

    private fun openDrawer() {
        // Looks the drawer up again on each call and does nothing if the view is gone.
        view?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.START)
    }

    /**
     * Targets the Instagram app by its package; if no activity can handle that intent, it falls
     * back to opening the website URL with a plain ACTION_VIEW.
     */
    private fun openInstagramApp() {
        val instagramIntent = Intent(Intent.ACTION_VIEW)
        instagramIntent.setPackage("com.instagram.android")
        try {
            startActivity(instagramIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com")))
        }
    }

    /**
     * Runs its check only after a trip to the timeline. If the stored CurrentUserName differs from
     * the account this view shows, the base refresh runs and the activity is recreated to rebuild
     * every view. Example: leaving as alice and coming back with bob stored triggers the recreate,
     * and so does a missing name, which loads as empty and so differs from alice.
     */
    override fun onResume() {
        super.onResume()
        if (!needsReload) return
        needsReload = false
        val currentUserName = getPreferenceStore()?.loadString("CurrentUserName", "")
        if (currentUserName != currentUser?.username) {
            refreshCurrentUser()
            activity?.recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back press finishes the activity instead of popping the navigation back stack; because
        // the callback is bound to this fragment, it is active only while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireActivity().finish()
        }
    }

    /**
     * Opens a popup under the profile photo that lists the given entities. Menu position 1 opens
     * LoginActivity to add an account, and any other position logs out; choosing an account goes
     * through the selected-account listener set below.
     */
    private fun showAccountMenu(users: List<UserEntity?>?) {
        // opens account menu popup window,
        // with the local user accounts list.
        // user can be change by clicking on the user
        // can add new user or logout
        AccountPopupWindow(context, users) { itemPosition ->
            when (itemPosition) {
                1 -> startActivity(Intent(context, LoginActivity::class.java))
                else -> logout()
            }
        }.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Half the screen width, for example 540 px on a display 1080 px wide.
            width = resources.displayMetrics.widthPixels / 2
            isOutsideTouchable = true
            // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
            isFocusable = true
            showAsDropDown(view?.findViewById(R.id.profile_photo))
            // after the user selected, set the current user
            setOnAccountSelectedListener(object : AccountMenuCallbacks.OnAccountSelectedListener {
                override fun onAccountSelected(
                    index: Int,
                    result: List<UserEntity?>?,
                    selectedUser: UserEntity?
                ) {
                    // checking for selected account
                    for (i in 0 until (result?.size ?: 0)) {
                        // Only the entries whose pk equals the selected pk end up active, and
                        // every other entry is set inactive, so the rows written back have one
                        // active entry when pks are unique.
                        result?.get(i)?.isActive = result?.get(i)?.pk == selectedUser?.pk
                    }

                    //saving selected account to local storage
                    selectedUser?.let { getPreferenceStore()?.save("CurrentUserId", it.userId) }
                    selectedUser?.username?.let { getPreferenceStore()?.save("CurrentUserName", it) }
                    selectedUser?.cookies?.let { getPreferenceStore()?.save("InstaCookies", it) }

                    //clearing old users because u will refill with new array
                    getPreferenceStore()?.remove("CurrentUserList")

                    //save new array to local storage
                    GlobalScope.launch {
                        // The preferences were already written on the main thread before this
                        // runs. If the fragment was detached when the coroutine started, the table
                        // write and the UI update below are both skipped. If fetchAccounts returns
                        // null, the list key stays absent.
                        if (isAdded) {
                            (activity as BaseActivity).database?.userDao()?.insertAll(result)
                            refreshCurrentUser()
                            val accounts = getPostRepository()?.fetchAccounts()
                            accounts?.let { getPreferenceStore()?.save("CurrentUserList", it) }
                            // change UI
                            withContext(Dispatchers.Main) {
                                dismiss()
                                // construct new current user class object
                                currentUser = UserAccount().apply {
                                    username = selectedUser?.username
                                    profilePicUrl = selectedUser?.profilePic
                                    pk = selectedUser?.pk
                                    fullName = selectedUser?.fullName
                                }
                                // load new current user pic
                                Picasso.get().load(currentUser?.profilePicUrl).into(view?.findViewById<CircleImageView>(R.id.profile_photo))
                                Picasso.get().load(currentUser?.profilePicUrl).into(view?.findViewById<CircleImageView>(R.id.profile_image_2))

                                // change texts to current user name and username
                                view?.findViewById<TextView>(R.id.tv_main_tool_fullname)?.text = currentUser?.fullName
                                view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text = currentUser?.username
                                view?.findViewById<TextView>(R.id.txt_drawer_name)?.text = currentUser?.fullName
                                view?.findViewById<TextView>(R.id.txt_drawer_username)?.text = currentUser?.username

                                // initialize user list adapter
                                userAdapter = accounts?.let {
                                    UserAdapter(it, object : UserAdapter.OnUserClickListener {
                                        // clicking on a user and going to their details
                                        override fun onUserClick(position: Int, user: UserAccount?) {
                                            // navigate to userDetailFragment and pass the user object as a parameter
                                            val bundle = bundleOf("user" to user)
                                            findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                                        }
                                    })
                                }

                                // set userList adapter
                                view?.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter = userAdapter
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Inflates the layout, wires the list, the drawer and the header taps, then fills the header
     * and the list asynchronously.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // When the base class already holds a root view, it is returned as is and none of the
        // wiring below runs again, so listeners and coroutines are set up once per root.
        if (getCachedRootView() != null) return getCachedRootView()
        val rootView: View = inflater.inflate(R.layout.fragment_user_list, container, false)

        // Pull-to-refresh fetches the list again and stores it. The spinner is stopped even when
        // the fetch returns null, and in that case the old adapter stays.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            GlobalScope.launch {
                val result = getPostRepository()?.fetchAccounts()
                result?.let { getPreferenceStore()?.save("CurrentUserList", it) }
                withContext(Dispatchers.Main) {
                    if (result != null) {
                        userAdapter = result.let {
                            UserAdapter(it, object : UserAdapter.OnUserClickListener {
                                override fun onUserClick(position: Int, user: UserAccount?) {
                                    // navigate to userDetailFragment and pass the user object as a parameter
                                    val bundle = bundleOf("user" to user)
                                    findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                                }
                            })
                        }
                        rootView.findViewById<RecyclerView>(R.id.userListRecyclerView).adapter = userAdapter
                    }
                    rootView.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing =
                            false
                }
            }
        }

        rootView.findViewById<ImageView>(R.id.nav_downloads).setOnClickListener {
            // navigate to downloadStories Fragment
            findNavController().navigate(R.id.action_userListFragment_to_downloadStoryDialogFragment)
        }

        val layoutManager = LinearLayoutManager(context)

        rootView.findViewById<RecyclerView>(R.id.userListRecyclerView).layoutManager =
                layoutManager

        // Read synchronously before the coroutine starts, so the stored list is ready as a
        // fallback if the fetch yields nothing.
        val users = getPreferenceStore()?.loadArray("CurrentUserList", Array<UserAccount>::class.java, null)?.toList()

        // load the current user and, if known, the fresh accounts list;
        // the stored list is used when nothing new was fetched
        GlobalScope.launch {
            currentUser = getPostRepository()?.fetchCurrentUser()
            // Accounts are fetched only when a current user with a username came back; otherwise
            // accounts stays null and nothing is saved.
            val accounts = if (currentUser?.username != null) getPostRepository()?.fetchAccounts() else null
            accounts?.let { getPreferenceStore()?.save("CurrentUserList", it) }
            withContext(Dispatchers.Main) {
                Picasso.get().load(currentUser?.profilePicUrl).into(rootView.findViewById<CircleImageView>(R.id.profile_photo))
                Picasso.get().load(currentUser?.profilePicUrl).into(rootView.findViewById<CircleImageView>(R.id.profile_image_2))

                rootView.findViewById<TextView>(R.id.tv_main_tool_fullname).text = currentUser?.fullName
                rootView.findViewById<TextView>(R.id.tv_main_tool_username).text = currentUser?.username
                rootView.findViewById<TextView>(R.id.txt_drawer_name).text = currentUser?.fullName
                rootView.findViewById<TextView>(R.id.txt_drawer_username).text = currentUser?.username

                // The stored list is used only when nothing was fetched. A non-null fetch gives
                // the fetched list; a null fetch with a stored list gives the stored one; when
                // both are null the adapter is null and the list shows empty.
                userAdapter = if (accounts == null && users != null) {
                    UserAdapter(users, object : UserAdapter.OnUserClickListener {
                        override fun onUserClick(position: Int, user: UserAccount?) {
                            // navigate to userDetailFragment and pass the user object as a parameter
                            val bundle = bundleOf("user" to user)
                            findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                        }
                    })
                } else {
                    accounts?.let {
                        UserAdapter(it, object : UserAdapter.OnUserClickListener {
                            override fun onUserClick(position: Int, user: UserAccount?) {
                                // navigate to userDetailFragment and pass the user object as a parameter
                                val bundle = bundleOf("user" to user)
                                findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                            }
                        })
                    }
                }
                rootView.findViewById<RecyclerView>(R.id.userListRecyclerView).adapter = userAdapter
            }
        }

        // clicking the menu icon opens the drawer
        rootView.findViewById<ImageView>(R.id.nav_menu).setOnClickListener { openDrawer() }

        // add line between items
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_menu_list)!!)
        }
        rootView.findViewById<RecyclerView>(R.id.menu_recycler_view).addItemDecoration(itemDecoration)

        // construct drawer items
        val items = ArrayList<String>().apply {
            // The order here fixes the positions handled by the click listener below: 0 timeline,
            // 1 downloads, 2 Instagram, 3 logout.
            add(getString(R.string.drawer_menu_timeline))
            add(getString(R.string.drawer_menu_downloads))
            add(getString(R.string.drawer_menu_instagram))
            add(getString(R.string.drawer_menu_logout))
        }

        val drawerAdapter = DrawerMenuAdapter(items).apply {
            // After every tap, matched or not, the drawer is closed through the cached view
            // lookup.
            setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> {
                        // Tells onResume to compare accounts when the user comes back from the
                        // feed.
                        needsReload = true
                        // navigate to userFeedFragment and pass the user object as a parameter
                        val bundle = bundleOf("user" to currentUser)
                        findNavController().navigate(R.id.action_userListFragment_to_userFeedFragment, bundle)
                    }
                    1 -> findNavController().navigate(R.id.action_userListFragment_to_downloadStoryDialogFragment)

                    2 -> openInstagramApp()
                    3 -> logout()
                }
                (getCachedView(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
            }
        }

        val drawerLayoutManager = LinearLayoutManager(context)

        rootView.findViewById<RecyclerView>(R.id.menu_recycler_view).apply {
            this.layoutManager = drawerLayoutManager
            adapter = drawerAdapter
        }

        // show account menu popup window
        rootView.findViewById<CircleImageView>(R.id.profile_photo)?.setOnClickListener {
            // The photo and the name row both read all stored entities off the main thread, then
            // open the account menu on it; nothing opens if the fragment was detached when the
            // coroutine started.
            GlobalScope.launch {
                if (isAdded) {
                    val result = (activity as BaseActivity).database?.userDao()?.getAll()
                    withContext(Dispatchers.Main) {
                        showAccountMenu(result)
                    }
                }
            }
        }

        // show account menu popup window
        rootView.findViewById<LinearLayout>(R.id.lyt_user_name)?.setOnClickListener {
            GlobalScope.launch {
                if (isAdded) {
                    val result = (activity as BaseActivity).database?.userDao()?.getAll()
                    withContext(Dispatchers.Main) {
                        showAccountMenu(result)
                    }
                }
            }
        }

        rootView.findViewById<ImageView>(R.id.img_main_tool_search)?.setOnClickListener {
            findNavController().navigate(R.id.action_userListFragment_to_searchFragment)
        }

        AdRequest.Builder().build()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views, so later lookups go back to findViewById on whatever view is
        // current.
        clearViewCache()
    }

    fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        // getOrPut stores the view it finds. When there is no view or the id is absent, the return
        // inside the lambda exits getCachedView with null and nothing is cached, so a later call
        // tries the lookup again.
        return viewCache!!.getOrPut(id) { this.view?.findViewById(id) ?: return null }
    }

    /**
     * Called from onDestroyView; a cache that was never created is left null.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }
}
