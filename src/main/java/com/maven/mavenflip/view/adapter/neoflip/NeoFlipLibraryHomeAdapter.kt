/*
 * Builds a vertical list where each row shows an event's name, a horizontal strip of that event's
 * editions and a see-all link. The editions for a row come from the LiveData that
 * fncLoadEventChild returns for the event id, observed against the supplied lifecycle owner. Each
 * emission wraps the list in a NeoFlipLibraryHomeHorizontalAdapter that shares this adapter's
 * favorites list and click callbacks. The context is captured when a holder is created, and
 * binding does nothing until that has happened.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem

class NeoFlipLibraryHomeAdapter(
    var lstLibraryEvent: List<LibraryEventItem>,
    val lifecycle: LifecycleOwner,
    private val lstFavorites: List<Favorite>?,
    private val fncClickFavorite: (imgFavorite: ImageView, edition: LibraryEventEditionItem) -> Unit,
    private val fncLoadEventChild: (eventId: Int) -> LiveData<List<LibraryEventEditionItem>>,
    private val fncClickSeeAll: (item: LibraryEventItem) -> Unit,
    private val fncClickChild: (item: LibraryEventEditionItem) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryHomeHolder>() {

    /**
     * Set from the parent in onCreateViewHolder; while it is null, onBindViewHolder returns early
     * and leaves the row unbound.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHolder {
        return NeoFlipLibraryHomeHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.it_neoflip_library_main, parent, false)
        ).also {
            context = parent.context
        }
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHolder, position: Int) {
        val item = lstLibraryEvent[position]
        val parent = context ?: return

        holder.txtTitle.text = item.name

        // Each emission replaces both the child adapter and the layout manager, so a new edition
        // list rebuilds the whole horizontal row. Updates stop once lifecycle is destroyed, or once
        // the holder is bound to another event, whose list then alone fills the row.
        holder.eventChild?.removeObservers(lifecycle)
        // A fresh LiveData is requested on every bind, even when the holder is bound again to the
        // same event.
        holder.eventChild = fncLoadEventChild(item.id)
        holder.eventChild?.observe(lifecycle) { lst ->
            holder.recycler.adapter =
                NeoFlipLibraryHomeHorizontalAdapter(lst, lstFavorites, fncClickFavorite, fncClickChild)
            // The parent context captured at bind time is reused for each layout manager built
            // inside the observer.
            holder.recycler.layoutManager = LinearLayoutManager(
                parent,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }

        // The click reads the position back from the tag when it fires, so it looks up whatever
        // lstLibraryEvent holds at that moment, not the item captured at bind time.
        holder.txtSeeAll.tag = position
        holder.txtSeeAll.setOnClickListener { view ->
            fncClickSeeAll(lstLibraryEvent[view.tag as Int])
        }
    }

    override fun getItemCount(): Int {
        return lstLibraryEvent.size
    }
}
