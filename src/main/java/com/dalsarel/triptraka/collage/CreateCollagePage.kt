/*
 * Builds a photo collage from the pictures passed in the launching intent, showing a portrait and
 * a landscape layout as two pages of a view pager. setCollageLayout creates both fragments before
 * the adapter is built, so page 0 is always portrait and page 1 is landscape, and isPortrait must
 * stay in step with the current page. On done, the visible page is captured from the window,
 * rotated if it is landscape, saved to a file, and the file path is handed to the add-photo
 * screen. A shared application flag lets the add-photo flow close this screen when it resumes.
 */
package com.dalsarel.triptraka.collage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window

import androidx.fragment.app.Fragment

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.AddPhotoMultiplePage
import com.dalsarel.triptraka.adapters.FragmentViewPagerAdapter
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.GalleryPicture
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager

class CreateCollagePage : BrBaseActivity() {

    /**
     * Starts false to match the landscape page selected at the end of setUI.
     */
    var isPortrait = false
    var landscapeFragmemt:CollageFragment? = null
    var portraitFragment:CollageFragment? = null
    var isAddPhotos:Boolean = false

    var pictures:ArrayList<GalleryPicture> = ArrayList()
    var fragments:ArrayList<Fragment> = ArrayList()
    private var fragmentPagerAdapter: FragmentViewPagerAdapter? = null
    private val container_collage by lazy { findViewById<ViewPager>(R.id.container_collage) }
    private val container_loading by lazy { findViewById<View>(R.id.container_loading) }
    private val btn_portrait by lazy { findViewById<ImageView>(R.id.btn_portrait) }
    private val btn_landscape by lazy { findViewById<ImageView>(R.id.btn_landscape) }
    private val btn_back by lazy { findViewById<View>(R.id.btn_back) }
    private val txt_done by lazy { findViewById<View>(R.id.txt_done) }

    override fun iniData() {
        super.iniData()
        hasToolbar = false
        analyticsScreenName = "Create Collage"
        pageTitle = getString(R.string.collage_title)
    }

    override fun iniViews() {
        super.iniViews()
        // The intent must carry a "pictures" list; the rest of the screen sizes its templates and
        // asset names from its length.
        pictures = intent.getParcelableArrayListExtra("pictures")!!
        isAddPhotos = intent.getBooleanExtra("is_add_photo",false)
        setCollageLayout()
        fragmentPagerAdapter = FragmentViewPagerAdapter(supportFragmentManager,fragments)
        container_collage.setEnabled(false)
        container_loading.visibility = View.VISIBLE
    }

    override fun setUI() {
        super.setUI()
        setButtonSelected()

        // Preview asset names follow the picture count, for example 3 pictures gives
        // "port_3_1.jpg" and "land_3_1.jpg".
        btn_portrait.setImageBitmap(Utils.getBitmapFromAssets(this,"port_" + pictures.size +  "_1.jpg"))
        btn_landscape.setImageBitmap(Utils.getBitmapFromAssets(this,"land_" + pictures.size + "_1.jpg"))
        container_collage.setAdapter(fragmentPagerAdapter)

        btn_back.setOnClickListener {
            onBackPressed()
        }

        btn_portrait.setOnClickListener {
            if(!isPortrait){
                isPortrait = true
                setButtonSelected()
                // Index 0 is the portrait fragment because setCollageLayout adds it first.
                container_collage.setCurrentItem(0, false)
            }
        }

        btn_landscape.setOnClickListener {
            if(isPortrait){
                isPortrait = false
                setButtonSelected()
                container_collage.setCurrentItem(1, false)
            }
        }

        txt_done.setOnClickListener {
            // These calls run before saveImage, so the capture sees both fragments in the state
            // they leave.
            landscapeFragmemt?.hideAllRotationViews()
            portraitFragment?.hideAllRotationViews()
            landscapeFragmemt?.setEnableViews(null)
            portraitFragment?.setEnableViews(null)
            saveImage{
                // The location comes from the same fragment that saveImage captures, chosen by
                // isPortrait.
                val location = if(isPortrait)  portraitFragment?.collageLocation else landscapeFragmemt?.collageLocation
                val type = if(isAddPhotos) AddPhotoMultiplePage.SOURCE_TYPE_SHARE else AddPhotoMultiplePage.SOURCE_TYPE_COLLAGE
                // it is the file path returned by ImageUtility.saveBitmapToFile.
                brNavHelper.gotoAddPhotoV2(type,pictures,it,"",location,false,false)
            }
        }

        container_collage.setCurrentItem(1)
    }

    fun saveImage(bitmapCallback: ((String) -> Unit)) {
        val fragment = if(isPortrait) portraitFragment else landscapeFragmemt
        // requireView throws if the chosen fragment has no view yet.
        val view = fragment!!.requireView()
        val window = window
        captureView(view,window){
            Log.d(this,"COLLAGE", "Collage resolution: ${it.width}  ${it.height}")
            var bitmap = it
            // Landscape collage is rotated by 90 degrees before saving
            if(!isPortrait){
                val matrix = Matrix()
                // A positive angle turns clockwise, so a 1200x800 capture is saved as 800x1200.
                matrix.postRotate(90f)
                bitmap = Bitmap.createBitmap(it,0,0,it.width,it.height,matrix,true)
            }
            bitmapCallback.invoke(ImageUtility.saveBitmapToFile(this,bitmap))
        }
    }

    fun setButtonSelected(){
        btn_portrait.isSelected = isPortrait
        btn_landscape.isSelected = !isPortrait
    }

    fun setCollageLayout(){
        // Counts other than 2 to 5 keep these two-picture templates.
        var portraitTemplate = TemplateType.PORT_2_1
        var landscapeTemplate = TemplateType.LAND_2_1

        if(pictures.size == 2){
            portraitTemplate = TemplateType.PORT_2_1
            landscapeTemplate = TemplateType.LAND_2_1
        }else if(pictures.size == 3){
            portraitTemplate = TemplateType.PORT_3_1
            landscapeTemplate = TemplateType.LAND_3_1
        }else if(pictures.size == 4){
            portraitTemplate = TemplateType.PORT_4_1
            landscapeTemplate = TemplateType.LAND_4_1
        }else if(pictures.size == 5){
            portraitTemplate = TemplateType.PORT_5_1
            landscapeTemplate = TemplateType.LAND_5_1
        }

        // Both fragments get the same picture list; the boolean differs so each knows its
        // orientation.
        portraitFragment = CollageFragment.newInstance(pictures, portraitTemplate,true)
        landscapeFragmemt = CollageFragment.newInstance(pictures, landscapeTemplate,false)
        fragments.add(portraitFragment!!)
        fragments.add(landscapeFragmemt!!)
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_create_collage
    }


    fun getBitmapFromView(view: View): Bitmap {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Redraws the view in software rather than reading screen pixels, so it serves as the
        // fallback when PixelCopy fails.
        view.draw(canvas)
        return bitmap
    }

    // Copies the on-screen pixels of the view from the window
    fun captureView(view: View, window: Window, bitmapCallback: ((Bitmap) -> Unit)) {
        val bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val locationOfViewInWindow = IntArray(2)
        view.getLocationInWindow(locationOfViewInWindow)
        val x = locationOfViewInWindow[0]
        val y = locationOfViewInWindow[1]
        // The source rectangle is in window coordinates, for example a 1080x1440 view at (0, 150)
        // copies Rect(0, 150, 1080, 1590).
        PixelCopy.request(
            window,
            Rect(x, y, view.width + x, y + view.height),
            bitmap,
            {copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    bitmapCallback.invoke(bitmap)
                } else {
                    bitmapCallback.invoke(getBitmapFromView(view))
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    fun showLoadingContainer(isShow:Boolean){
        // Only the visible fragment's isLoaded decides whether the loading overlay is hidden.
        val loaded = if(isPortrait) portraitFragment!!.isLoaded else landscapeFragmemt!!.isLoaded
        container_loading.visibility = if(loaded) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The flag is shared through MainApplication, so once set, this screen finishes as soon as
        // it comes back to the front.
        if(MainApplication.getInstance()!!.isCloseCustomGallery){
            finish()
        }
    }

    override fun onBackPressed() {
        if(isAddPhotos){
            // Set before leaving so the shared flag is already true when earlier screens resume.
            MainApplication.getInstance()!!.isCloseCustomGallery = true
        }
        super.onBackPressed()
    }
}
