/*
 * Supplies one zoomable PhotoView page per URL to the viewer's pager, loading each image through
 * GlideUtils when the pager instantiates that position. The inflated page view itself is returned
 * as the key object, which is why isViewFromObject compares by identity and destroyItem removes
 * that same view.
 */
package com.or.web.adsfarm.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.or.web.adsfarm.R
import com.zeropercenthappy.glideutil.GlideUtils

class ViewPagerAdapter(private val context: Context, var imgUrls:ArrayList<String>, var imgNo : Int) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null
    var mImgUrl = imgUrls
    var mImgNo = imgNo
    override fun getCount(): Int {
        return mImgUrl.size
    }
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
    /**
     * A fresh view is inflated on every call with no recycling, so a page destroyed beyond the
     * pager's offscreen limit is rebuilt and reloaded when revisited.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater!!.inflate(R.layout.viewpager_activity, null)
        val imageView = view.findViewById<PhotoView>(R.id.adapter_gallery_image)

        GlideUtils.loadImage(context, mImgUrl[position], imageView)
        container.addView(view, 0)
        return view
    }
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
