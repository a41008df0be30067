/*
 * Fills a ViewPager with four drawable pages and then, in the same onCreateContent call, starts
 * WebViewActivity. getPager finds the pager among the activity's views by id. initPager attaches
 * an ImagePagerAdapter over the list from getImageIds, applies the page transformer, and then
 * launches the next screen. The adapter inflates one item layout per page, sets that page's
 * ImageView from the id list, and uses the inflated view itself as the page key. Apart from the
 * adapter's list, no state is kept.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.gsadifjsdf

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.a.a.a.b_2
import com.elsano.onmerise.R
import com.elsano.onmerise.ui.web.WebViewActivity
import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.BaseActivity

/**
 * Fills an image pager and then, in the same call, starts the next screen.
 */
class IntroActivity : BaseActivity() {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // getPager is evaluated first, so a missing pager view fails before any adapter is built
        // and before the next screen starts.
        setupPager(getPager())
    }

    override fun getLayoutId(): Int {
        return R.layout.df
    }

    private fun setupPager(pager: ViewPager) {
        initPager(pager, getImageIds())
    }

    private fun initPager(
        pager: ViewPager,
        imageIds: List<Int>
    ) {
        setPagerAdapter(pager, imageIds)
        // The adapter is set before finishPagerSetup, so the pager already has its pages when the
        // transformer is applied and WebViewActivity is started.
        finishPagerSetup(pager)
    }

    private fun setPagerAdapter(
        pager: ViewPager,
        imageIds: List<Int>
    ) {
        // A new adapter is created on each call and keeps the list by reference. The pager then
        // asks it for pages only when it needs them.
        pager.adapter = ImagePagerAdapter(imageIds)
    }

    private fun finishPagerSetup(pager: ViewPager) {
        applyTransformer(pager)
        // The next screen is started right after the adapter and transformer are set. Nothing here
        // waits for the pages to be viewed.
        launchNextScreen()
    }

    private fun applyTransformer(pager: ViewPager) {
        setPageTransformer(pager)
    }

    private fun setPageTransformer(pager: ViewPager) {
        // true draws the pages in reverse order.
        pager.setPageTransformer(
            shouldReverseTransform(),
            createPageTransformer()
        )
    }

    private fun getPager(): ViewPager = requirePager()

    private fun requirePager(): ViewPager {
        // The cast throws if the layout has no view with this id.
        return findPager() as ViewPager
    }

    private fun findPager(): ViewPager? {
        return findViewById(R.id.sadufisd)
    }

    private fun launchNextScreen() {
        startWithFlags(createNextIntent())
    }

    private fun startWithFlags(intent: Intent) {
        addClearTopFlag(intent)
        // The flag has to be set before startActivity, because the intent is read at that call.
        startIntent(intent)
    }

    private fun addClearTopFlag(intent: Intent) {
        // setFlags replaces any flags already on the intent. CLEAR_TOP finishes the activities
        // above an existing instance of the target in the task.
        intent.setFlags(getClearTopFlag())
    }

    private fun startIntent(intent: Intent) {
        startActivity(intent)
    }

    private fun createNextIntent(): Intent {
        // An explicit intent, so the target is fixed by class and no intent filter is consulted.
        return Intent(getSelf(), getTargetClass())
    }

    private fun getTargetClass(): Class<WebViewActivity> {
        return WebViewActivity::class.java
    }

    private fun getSelf(): IntroActivity = this

    private fun getClearTopFlag(): Int = Intent.FLAG_ACTIVITY_CLEAR_TOP

    /**
     * Page order follows this list, and getCount is its size.
     */
    private fun getImageIds(): List<Int> {
        // Four entries, so getCount returns 4 and valid positions run from 0 to 3.
        return listOf(
            getFirstImageRes(),
            getSecondImageRes(),
            R.drawable.sadhbjfsd_sdfsa,
            R.drawable.suaidhfsdf
        )
    }

    private fun getFirstImageRes(): Int = R.drawable.sauihdfsdf_sadfsdf

    private fun getSecondImageRes(): Int = R.drawable.sduaiyfsf_sadf

    private fun shouldReverseTransform(): Boolean = true

    private fun createPageTransformer(): b_2 {
        // Each setup creates a new transformer instance, and setPageTransformer keeps only the
        // most recent one.
        return b_2()
    }

    /**
     * Each page's key object is its own inflated view. isViewFromObject compares by identity, and
     * destroyItem casts the object back to View to remove it.
     */
    inner class ImagePagerAdapter(private val images: List<Int>) : PagerAdapter() {

        override fun getCount(): Int {
            return getImageCount()
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // ViewPager calls this for pages near the current one and later destroys them. Each
            // call inflates a new view, and nothing is reused.
            return createItemView(container, position)
        }

        private fun createItemView(
            container: ViewGroup,
            position: Int
        ): ViewGroup {
            val itemGroup = getItemGroup(container)
            // setupItemView adds the view to container, so the view is already attached when it is
            // returned, as ViewPager expects from instantiateItem.
            setupItemView(itemGroup, position, container)
            return itemGroup
        }

        private fun setupItemView(
            itemView: ViewGroup,
            position: Int,
            container: ViewGroup
        ) {
            bindImageItem(getImageView(itemView), position, container, itemView)
        }

        private fun bindImageItem(
            imageView: ImageView,
            position: Int,
            container: ViewGroup,
            itemView: ViewGroup
        ) {
            setImageForPosition(imageView, position)
            addItemView(container, itemView)
        }

        private fun setImageForPosition(
            view: ImageView,
            position: Int
        ) {
            // For example, position 2 shows the third entry of getImageIds.
            view.setImageResource(getImageId(position))
        }

        private fun addItemView(
            container: ViewGroup,
            itemView: ViewGroup
        ) {
            container.addView(itemView)
        }

        private fun getImageId(position: Int): Int {
            // position must be in 0 until images.size. The pager only asks within getCount.
            return images[position]
        }

        private fun getItemGroup(container: ViewGroup): ViewGroup {
            return inflateItemGroup(container)
        }

        private fun inflateItemGroup(container: ViewGroup): ViewGroup {
            val view = inflateItemView(container)
            // The cast throws if the item layout's root is not a ViewGroup.
            return view as ViewGroup
        }

        private fun inflateItemView(container: ViewGroup): View? {
            // With attachToRoot false, the view gets the container's layout params but is not
            // added. addItemView adds it exactly once.
            return getInflater().inflate(
                getItemLayoutId(),
                container,
                false
            )
        }

        /**
         * The inflater comes from the activity, so item views take the activity's theme.
         */
        private fun getInflater(): LayoutInflater =
            LayoutInflater.from(getOuterActivity())

        private fun getItemLayoutId(): Int = R.layout.dfsda

        private fun getOuterActivity(): IntroActivity =
            this@IntroActivity

        private fun getImageView(container: ViewGroup): ImageView {
            return findImageView(container)
        }

        private fun findImageView(container: ViewGroup): ImageView {
            // The generic findViewById takes its type from the return type, and a missing view
            // fails when the platform value is returned as a non-null ImageView.
            return container.findViewById(R.id.sdiofuaf)
        }

        private fun getImageCount(): Int = images.size

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            removeItemView(container, `object`)
        }

        private fun removeItemView(
            container: ViewGroup,
            `object`: Any
        ) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean =
            view === `object`

        override fun getPageTitle(position: Int): CharSequence {
            // Every page gets the same title, whatever its position.
            return getDebugTag()
        }

        private fun getDebugTag(): String {
            return "TEST"
        }
    }
}
