package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem

/**
 * Views are looked up once per holder and reused across binds.
 */
class NeoFlipLibraryHomeHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var recycler: RecyclerView = itemView.findViewById(R.id.recyclerHorizontal)
    /**
     * Assigning a null lookup to this non-null property throws when the holder is created.
     */
    var txtTitle: TextView = itemView.findViewById(br.com.cruzeirosul.R.id.txtTitle)
    var txtSeeAll: TextView = itemView.findViewById(R.id.txtSeeAll)
    /** The edition list of the event this holder is bound to, observed until it is bound again. */
    var eventChild: LiveData<List<LibraryEventEditionItem>>? = null
}
