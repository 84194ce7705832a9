package com.or.web.adsfarm.ui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The image viewer's pager, inflated from activity_imageviewer.
 */
class MyViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
