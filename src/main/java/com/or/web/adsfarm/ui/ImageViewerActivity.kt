/*
 * Shows one or more images in a swipeable pager and downloads the one on screen. onCreate splits
 * the imgUrl extra on '|' into imgUrls, hands the list to ViewPagerAdapter, and keeps imgPos and
 * the counter text in step through the page-change listener. The download button reads
 * imgUrls[imgPos] and queues it with the system DownloadManager into the public Downloads
 * directory, but only when both storage permissions are already granted; otherwise it only
 * requests them.
 */
package com.or.web.adsfarm.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.or.web.adsfarm.R

class ImageViewerActivity : AppCompatActivity() {
    internal lateinit var viewpager: MyViewPager
    internal lateinit var downBtn: Button
    internal lateinit var closeBtn: Button
    internal lateinit var posTxt: TextView
    /**
     * Holds several URLs joined by '|'; "a.jpg|b.jpg" gives imgUrls [a.jpg, b.jpg] and a counter
     * of 1/2.
     */
    var imgUrl = ""
    var imgNo = 0
    val imgUrls = ArrayList<String>()
    /**
     * Index into imgUrls of the page last reported by onPageScrolled; 0 matches the first page
     * shown.
     */
    var imgPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imageviewer)

        // The imgUrl extra is required; a launch without it throws here.
        imgUrl = intent.getStringExtra("imgUrl")!!
        // Defaults to 0 and is only passed on to the adapter.
        imgNo = intent.getIntExtra("imgNo", 0)
        viewpager = findViewById(R.id.viewpager)
        downBtn = findViewById<Button>(R.id.downbtn)
        closeBtn = findViewById<Button>(R.id.closebtn)
        posTxt = findViewById(R.id.postxt)

        // split always yields at least one element, so an empty extra gives one empty URL and a
        // counter of 1/1.
        val imgSize = imgUrl.split("|").size
        posTxt.text = "1/"+ imgSize
        for (i : Int in 0..imgSize-1){
            imgUrls.add(imgUrl.split("|")[i])
        }

        viewpager.adapter = ViewPagerAdapter(this, imgUrls, imgNo)

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {}
            // position is the leftmost visible page, so while dragging back imgPos can briefly
            // point at the previous page until the scroll settles.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                imgPos = position
                posTxt.text = (position+1).toString() + "/" + imgSize
            }
        })

        downBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                Log.d("test", "imagedown!!")
                if ( ActivityCompat.checkSelfPermission
                    (this@ImageViewerActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this@ImageViewerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    download(imgUrls[imgPos])
                } else {
                    // Request code 1; the download is not started from this branch.
                    ActivityCompat.requestPermissions(this@ImageViewerActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),1)
                }
            }
        })

        closeBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                Log.d("test", "close!!!")
                finish()
            }
        })

    }

    private fun download(imageUrl : String){
        Toast.makeText(applicationContext, "현재 이미지를 다운받습니다.", Toast.LENGTH_SHORT).show()
        var request = DownloadManager.Request(Uri.parse(imageUrl))
        request.setDescription("Downloading requested image....");
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The name is derived from the URL, e.g. a path ending in photo.jpg gives photo.jpg, and
        // is reused for the saved file and the notification title.
        var imgName = URLUtil.guessFileName(imageUrl, null, null)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imgName)
        request.setTitle("Image Download : $imgName")
        var manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept, so progress is not tracked here.
        manager.enqueue(request)
    }

}
