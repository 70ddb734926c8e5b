/*
 * Shows videos in a list and calls fncLoadMore whenever the last row is bound, in every branch, so
 * the caller can append more items. In the ByVideo mode each item's uri is split on "?v=" to get a
 * YouTube video id, from which a thumbnail address is built and loaded with Glide. Other modes
 * show a fixed placeholder image. Taps pass the item to fncClick, except for ByVideo items with no
 * id.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.view.fragment.issueList.VideoListFragmentType

class IssueListVideoAdapter(
    var listVideo: ArrayList<Videoteca>,
    val fragmentType: VideoListFragmentType,
    private val fncClick: (Videoteca) -> Unit,
    private val fncLoadMore: () -> Unit
) : RecyclerView.Adapter<IssueListVideoHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueListVideoHolder {
        return IssueListVideoHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.it_issue_list_video, parent, false
            )
        ).apply {
            context = parent.context
        }
    }

    override fun onBindViewHolder(holder: IssueListVideoHolder, position: Int) {
        val item = listVideo[position]

        //imagem de capa
        if (fragmentType == VideoListFragmentType.ByVideo) {
            // For a uri ending in "watch?v=abc" the split gives two parts and the second, "abc",
            // is the id. A uri without the marker gives one part and falls to the else branch.
            val uri = item.uri.split("?v=")
            if (uri.size > 1) {
                val urlImage = "https://i3.ytimg.com/vi/${uri[1]}/hqdefault.jpg"
                Glide.with(context!!)
                    .asBitmap()
                    .load(urlImage)
                    .into(holder.imageView!!)

                holder.txtText?.text = item.title
                holder.txtTextCategory?.text = item.category
                holder.imageView?.setOnClickListener {
                    fncClick.invoke(item)
                }

                if (position == listVideo.size - 1) {
                    fncLoadMore.invoke()
                }
            } else {
                // Text, image and listener are all cleared because the holder may be recycled from
                // a row that had them set.
                holder.txtTextCategory?.text = ""
                holder.txtText?.text = "Este vídeo não é Youtube"
                holder.imageView?.setImageDrawable(null)
                holder.imageView?.setOnClickListener(null)

                if (position == listVideo.size - 1) {
                    fncLoadMore.invoke()
                }
            }
        } else {
            holder.imageView?.setImageResource(R.drawable.default360)
            //setar titulo
            holder.txtText?.text = item.title
            holder.txtTextCategory?.text = item.category

            holder.imageView?.setOnClickListener {
                fncClick.invoke(item)
            }

            if (position == listVideo.size - 1) {
                fncLoadMore.invoke()
            }
        }
    }

    override fun getItemCount(): Int {
        return listVideo.count()
    }
}
