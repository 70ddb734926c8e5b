/*
 * Shows saved favorites as cells with a cover image, a title and, when a favorite callback is
 * given, a favorite icon. The context taken in onCreateViewHolder must exist before any binding
 * takes effect. Both click paths map a view tag back into lstFavorite at the moment of the click.
 * lstFavorite is a mutable, replaceable list, and getItemCount reads it each time it is called.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

class NeoFlipHorizontalAdapter(
    var lstFavorite: MutableList<Favorite>,
    private val fncClick: (Favorite) -> Unit,
    private val fncClickFavorite: ((Favorite) -> Unit)?
) : RecyclerView.Adapter<NeoFlipHorizontalHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHorizontalHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_horizontal, parent, false)
        context = parent.context

        return NeoFlipHorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHorizontalHolder, position: Int) {
        val favorite = lstFavorite[position]

        context?.let { context ->
            holder.imgCover.tag = null
            Glide.with(context).load(favorite.imageUrl).into(holder.imgCover)
            holder.imgCover.tag = position
            holder.imgCover.setOnClickListener { view ->
                fncClick(lstFavorite[view.tag as Int])
            }
            // The ByDate label type shows favorite.date through DateUtil.formatDefault, and any
            // other type shows the stored title.
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(context) == NeoFlipConfigUtil.LabelType.ByDate) DateUtil.formatDefault(Date(favorite.date)) else favorite.title
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipCorHintCelulaPadrao))

            // Without fncClickFavorite this block is skipped, so the icon keeps whatever
            // visibility the layout or an earlier bind gave it.
            fncClickFavorite?.let { fnc ->
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener { view ->
                    fnc.invoke(lstFavorite[view.tag as Int])
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return lstFavorite.size
    }
}
