package com.pritador.instasaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.adapters.UserAdapter
import com.pritador.instasaver.models.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.foxinia.igdownloader.R

/**
 * Finds accounts by name; a tap opens the account as the main list does.
 */
class SearchFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val results = view.findViewById<RecyclerView>(R.id.search_results)
        results.layoutManager = LinearLayoutManager(context)
        view.findViewById<EditText>(R.id.search_text).setOnEditorActionListener { field, _, _ ->
            val query = field.text.toString()
            GlobalScope.launch {
                val users = getPostRepository()?.search(query)
                withContext(Dispatchers.Main) {
                    results.adapter = UserAdapter(users.orEmpty(), object : UserAdapter.OnUserClickListener {
                        override fun onUserClick(position: Int, user: UserAccount?) {
                            findNavController().navigate(R.id.userDetailFragment, bundleOf("user" to user))
                        }
                    })
                }
            }
            true
        }
        return view
    }
}
