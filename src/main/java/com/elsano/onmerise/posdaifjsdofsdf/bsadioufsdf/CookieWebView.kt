/*
 * Adds attribute-driven settings, session cookie capture and URL interception to WebView.
 * Inflation goes through loadAttributes, which writes every R.styleable.Lx value into WebSettings,
 * recycles the array, and then installs setupSessionClient's WebViewClient and a plain
 * WebChromeClient. The code-only constructor skips the attributes and installs setupCookieClient's
 * client instead. After each finished page, both clients ask CookieManager for that URL's cookie
 * string, pick out sessionCookieName with getCookieValue, and write it under sessionKey only while
 * that key is empty. loadUrl offers each parsed URL to loadingInterceptors before the WebView
 * loads it.
 */
package com.elsano.onmerise.posdaifjsdofsdf.bsadioufsdf

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.elsano.onmerise.R
import com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf.UriHandler
import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf.AppConfig

/**
 * WebView that takes its WebSettings from the R.styleable.Lx attributes when inflated. After each
 * finished page it stores that page's session cookie in the app preferences. Calls to loadUrl can
 * be taken over by UriHandler instances in loadingInterceptors.
 */
class CookieWebView : WebView {

    /**
     * Tried in list order by loadUrl. The first handler whose canHandle returns true gets the URI,
     * and the WebView then does not load it.
     */
    private val loadingInterceptors = ArrayList<UriHandler>()

    private var interceptorMode = Choice.saudfsdf
    private val extras = ArrayList<Any>()
    /**
     * Cookie looked up after every finished page. Its value is stored in the preferences under
     * sessionKey.
     */
    private var sessionCookieName = "PHPSESSID"
    /**
     * Preference key for the session value. Both WebViewClients read and write only this key, in
     * the preferences file named by AppConfig.prefsName.
     */
    private var sessionKey = "SESSION"

    /**
     * Code-only construction reads no styled attributes, so every WebSettings value stays at the
     * platform default.
     */
    constructor(context: Context) : super(context) {
        // initialize sets the scroll style first, then the cookie WebViewClient, then the chrome
        // client, whose setup also clears the cache and history.
        initialize(context)
    }

    /**
     * Inflated construction applies the attributes and recycles the TypedArray before the
     * WebViewClient and WebChromeClient are installed.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // All settings are applied before any client is installed. loadAttributes installs the
        // clients afterwards.
        loadAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        // Same path as the two-argument constructor. defStyle goes only to WebView, because
        // obtainAttributes reads the attributes without it.
        loadAttributes(context, attrs)
    }

    private fun parseCookieValue(cookie: String, value: String?, name: String): String? {
        // getCookieValue always passes value as null, so a cookie string without the named pair
        // yields null.
        return extractCookieValue(cookie, value, name)
    }

    private fun extractSecondPart(value: String?, parts: Array<String>): String {
        // For a pair " PHPSESSID=" the split gives [" PHPSESSID", ""], so the result is "" and the
        // save checks later skip it.
        return parts[1]
    }

    private fun findCookieParam(pairs: Array<String>, name: String, value: String?): String? {
        return findMatchingCookie(pairs, name, value)
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }
    }


    private fun initialize(context: Context) {
        setupWebView(context)
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet) {
        applyAttributes(context, attrs)
    }

    private fun getSdkVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun configureLollipopSettings(settings: WebSettings) {
        if (getSdkVersion() >= getLollipopSdk()) {
            // Compatibility mode lets an HTTPS page load some insecure HTTP subresources,
            // following the approach of a modern browser.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // This call is outside the inner check, so every call to this method ends with a hardware
        // layer.
        setLayerType(getHardwareLayer(), null)
    }

    private fun getLollipopSdk(): Int {
        return Build.VERSION_CODES.LOLLIPOP
    }

    private fun setLayerTypeForKitKat() {
        setLayerType(getHardwareLayer(), null)
    }

    private fun getHardwareLayer(): Int {
        return View.LAYER_TYPE_HARDWARE
    }

    private fun setSoftwareLayer() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        // The TypedArray is obtained here and passed on. configureFromArray's first step reads and
        // recycles it, and its second step does not touch it.
        configureFromArray(obtainAttributes(context, attrs), context)
    }

    private fun configureFromArray(array: TypedArray, context: Context) {
        configureArray(array)
        // Runs after the array has been recycled and installs the scroll style and both clients.
        setupAttributedView(context)
    }

    private fun applyMainSettings(
        settings: WebSettings,
        contentAccess: Boolean, fileAccess: Boolean,
        fileUrlAccess: Boolean, universalAccess: Boolean,
        appCache: Boolean, blockImages: Boolean,
        blockLoads: Boolean, builtInZoom: Boolean,
        cacheMode: Int,
        databaseEnabled: Boolean, displayZoom: Boolean,
        domStorage: Boolean,
        geolocation: Boolean
    ) {
        applyAccessAndAppCacheSettings(settings, contentAccess, fileAccess, fileUrlAccess, universalAccess, appCache)
        applyAllStorageSettings(
            settings,
            blockImages,
            blockLoads,
            builtInZoom,
            cacheMode,
            databaseEnabled,
            displayZoom,
            domStorage,
            geolocation
        )
    }

    private fun applyAllStorageSettings(
        settings: WebSettings,
        blockImages: Boolean, blockLoads: Boolean, builtInZoom: Boolean,
        cacheMode: Int,
        databaseEnabled: Boolean, displayZoom: Boolean,
        domStorage: Boolean,
        geolocation: Boolean
    ) {
        applyWebStorageSettings(
            settings,
            blockImages,
            blockLoads,
            builtInZoom,
            cacheMode,
            databaseEnabled,
            displayZoom,
            domStorage
        )
        setGeolocation(settings, geolocation)
    }

    private fun applyWebStorageSettings(
        settings: WebSettings,
        blockImages: Boolean, blockLoads: Boolean, builtInZoom: Boolean,
        cacheMode: Int,
        databaseEnabled: Boolean, displayZoom: Boolean,
        domStorage: Boolean
    ) {
        blockNetworkImages(settings, blockImages)
        applyStorageSettings(
            settings,
            blockLoads,
            builtInZoom,
            cacheMode,
            databaseEnabled,
            displayZoom,
            domStorage
        )
    }

    private fun blockNetworkImages(settings: WebSettings, blockImages: Boolean) {
        // true stops images from loading over the network only. loadsImagesAutomatically is set
        // separately in applyOverviewSettings.
        settings.blockNetworkImage = blockImages
    }

    private fun applyStorageSettings(
        settings: WebSettings,
        blockLoads: Boolean, builtInZoom: Boolean,
        cacheMode: Int,
        databaseEnabled: Boolean, displayZoom: Boolean,
        domStorage: Boolean
    ) {
        applyCacheSettings(settings, blockLoads, builtInZoom, cacheMode)
        applyDomStorageSettings(settings, databaseEnabled, displayZoom, domStorage)
    }

    private fun applyCacheSettings(
        settings: WebSettings,
        blockLoads: Boolean, builtInZoom: Boolean,
        cacheMode: Int
    ) {
        // With blockNetworkLoads true the WebView does not fetch resources from the network at
        // all.
        settings.blockNetworkLoads = blockLoads
        settings.builtInZoomControls = builtInZoom
        // The cacheMode attribute is passed through unchecked, so any LOAD_* value such as
        // LOAD_CACHE_ELSE_NETWORK takes effect as given.
        settings.cacheMode = cacheMode
    }

    private fun applyDomStorageSettings(
        settings: WebSettings,
        databaseEnabled: Boolean, displayZoom: Boolean,
        domStorage: Boolean
    ) {
        settings.setDatabaseEnabled(databaseEnabled)
        settings.setDisplayZoomControls(displayZoom)
        settings.setDomStorageEnabled(domStorage)
    }

    private fun applyAccessAndAppCacheSettings(
        settings: WebSettings,
        contentAccess: Boolean, fileAccess: Boolean,
        fileUrlAccess: Boolean, universalAccess: Boolean,
        appCache: Boolean
    ) {
        applyAccessSettings(settings, contentAccess, fileAccess, fileUrlAccess, universalAccess)
        enableAppCache(settings, appCache)
    }

    private fun applyAccessSettings(
        settings: WebSettings,
        contentAccess: Boolean, fileAccess: Boolean,
        fileUrlAccess: Boolean, universalAccess: Boolean
    ) {
        applyFileAccessSettings(settings, contentAccess, fileAccess)
        setUniversalFileAccess(settings, fileUrlAccess, universalAccess)
    }

    private fun applyFileAccessSettings(
        settings: WebSettings,
        contentAccess: Boolean, fileAccess: Boolean
    ) {
        enableContentAccess(settings, contentAccess)
        settings.setAllowFileAccess(fileAccess)
    }

    private fun enableContentAccess(settings: WebSettings, contentAccess: Boolean) {
        settings.setAllowContentAccess(contentAccess)
    }

    private fun setUniversalFileAccess(
        settings: WebSettings,
        fileUrlAccess: Boolean, universalAccess: Boolean
    ) {
        settings.setAllowFileAccessFromFileURLs(fileUrlAccess)
        // When universal access is true, the file-URL setting has no effect, because universal
        // access is the broader permission.
        settings.setAllowUniversalAccessFromFileURLs(universalAccess)
    }

    private fun applyFlagSettings(settings: WebSettings, wideViewPort: Boolean) {
        useWideViewPort(settings, wideViewPort)
        configureSavePassword(settings)
    }

    private fun applyAllSettingsTail(
        settings: WebSettings,
        canOpenWindows: Boolean, javaScriptEnabled: Boolean,
        overviewMode: Boolean, loadImages: Boolean,
        initialFocus: Boolean, saveFormData: Boolean,
        multipleWindows: Boolean, supportZoom: Boolean,
        wideViewPort: Boolean
    ) {
        applyPageSettings(
            settings,
            canOpenWindows,
            javaScriptEnabled,
            overviewMode,
            loadImages,
            initialFocus,
            saveFormData,
            multipleWindows,
            supportZoom
        )
        applyFlagSettings(settings, wideViewPort)
    }

    private fun applyPageSettings(
        settings: WebSettings,
        canOpenWindows: Boolean, javaScriptEnabled: Boolean,
        overviewMode: Boolean, loadImages: Boolean,
        initialFocus: Boolean, saveFormData: Boolean,
        multipleWindows: Boolean, supportZoom: Boolean
    ) {
        applyViewSettings(settings, canOpenWindows, javaScriptEnabled, overviewMode, loadImages)
        applyFocusFormAndWindowSettings(settings, initialFocus, saveFormData, multipleWindows, supportZoom)
    }

    private fun applyViewSettings(
        settings: WebSettings,
        canOpenWindows: Boolean, javaScriptEnabled: Boolean,
        overviewMode: Boolean, loadImages: Boolean
    ) {
        applyJavaScriptSettings(settings, canOpenWindows, javaScriptEnabled)
        applyOverviewSettings(settings, overviewMode, loadImages)
    }

    private fun applyJavaScriptSettings(
        settings: WebSettings,
        canOpenWindows: Boolean, javaScriptEnabled: Boolean
    ) {
        // true lets scripts call window.open without a user gesture. Whether a new window can
        // appear also depends on supportMultipleWindows, which enableMultiWindow sets.
        settings.javaScriptCanOpenWindowsAutomatically = canOpenWindows
        settings.javaScriptEnabled = javaScriptEnabled
    }

    private fun applyOverviewSettings(
        settings: WebSettings,
        overviewMode: Boolean, loadImages: Boolean
    ) {
        settings.loadWithOverviewMode = overviewMode
        settings.loadsImagesAutomatically = loadImages
    }

    private fun useWideViewPort(settings: WebSettings, wideViewPort: Boolean) {
        // When true, a page's viewport meta width is used, and a page without one is laid out in a
        // wide viewport. When false, the layout width is always the view's own width.
        settings.useWideViewPort = wideViewPort
    }

    private fun applyFocusFormAndWindowSettings(
        settings: WebSettings,
        initialFocus: Boolean, saveFormData: Boolean,
        multipleWindows: Boolean, supportZoom: Boolean
    ) {
        setFocusAndFormData(settings, initialFocus, saveFormData)
        enableMultiWindow(settings, multipleWindows, supportZoom)
    }

    private fun setFocusAndFormData(
        settings: WebSettings,
        initialFocus: Boolean, saveFormData: Boolean
    ) {
        settings.setNeedInitialFocus(initialFocus)
        settings.saveFormData = saveFormData
    }

    private fun enableAppCache(settings: WebSettings, appCache: Boolean) {
        settings.setAppCacheEnabled(appCache)
    }

    private fun setGeolocation(settings: WebSettings, geolocation: Boolean) {
        settings.setGeolocationEnabled(geolocation)
    }

    private fun setSupportZoom(settings: WebSettings, supportZoom: Boolean) {
        settings.setSupportZoom(supportZoom)
    }

    private fun resetScrollBarStyle() {
        // Same style that clearScrollBarStyle sets on the code-only path, so both constructors end
        // with SCROLLBARS_INSIDE_OVERLAY.
        setScrollBarStyle(getScrollStyleDefault())
    }

    private fun getScrollStyleDefault(): Int {
        return View.SCROLLBARS_INSIDE_OVERLAY
    }

    private fun initScroll() {
        clearScrollBarStyle()
    }

    private fun clearScrollBarStyle() {
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
    }

    private fun configureArray(array: TypedArray) {
        // Applies the attributes and recycles the array in one step, in applyTypedDefaults.
        applyArrayDefaults(array)
    }

    private fun applyArrayDefaults(array: TypedArray) {
        applyTypedDefaults(array)
    }

    private fun configureClient() {
        setupChromeClient()
    }

    /**
     * Public, so it can run again after construction. The array must come from R.styleable.Lx and
     * must not be recycled yet, and each call also resets the layer type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun applyAllSettings(array: TypedArray) {
        // Each read below names its attribute in R.styleable.Lx. Defaults apply when the layout
        // omits an attribute. For example, JavaScript defaults to on and universal access from file
        // URLs to off.
        val accessPair = loadAccessPair(array)
        val fileUrlPair = loadFileUrlPair(array)
        val appCacheImagePair = loadAppCacheImagePair(array)
        val networkZoomPair = loadNetworkZoomPair(array)

        // cacheMode is read as an Int and must hold one of the WebSettings LOAD_* constants. The
        // default is WebSettings.LOAD_DEFAULT.
        val (cacheMode, databaseEnabled) = loadCacheMode(array)
        val zoomDomPair = loadZoomDomPair(array)
        val geolocationWindowsPair = loadGeolocationWindowsPair(array)
        val javaScriptEnabled = isJavaScriptEnabled(array)
        val overviewImagesPair = loadOverviewImagesPair(array)
        val focusFormPair = loadFocusFormPair(array)
        val windowsZoomPair = loadWindowsZoomPair(array)
        // getSettings returns the view's single live WebSettings, so every setter below changes
        // this view directly.
        val (wideViewPort, settings) = loadSettingsPair(array)

        // layer type
        if (getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and up also allow mixed content in compatibility mode and get a hardware
            // layer. API 19 and 20 get only the hardware layer, and older versions use a software
            // layer.
            configureLollipopSettings(settings)
        } else if (getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            setLayerTypeForKitKat()
        } else if (getSdkVersion() < Build.VERSION_CODES.KITKAT) {
            setSoftwareLayer()
        }

        // The arguments are positional Booleans, mapped in this order: content, file, file-URL and
        // universal access, app cache, image blocking, load blocking, built-in zoom, cache mode,
        // database, display zoom, DOM storage, geolocation. A swapped pair still compiles and
        // silently flips two settings.
        applyMainSettings(
            settings,
            accessPair.first,
            accessPair.second,
            fileUrlPair.first,
            fileUrlPair.second,
            appCacheImagePair.first,
            appCacheImagePair.second,
            networkZoomPair.first,
            networkZoomPair.second,
            cacheMode,
            databaseEnabled,
            zoomDomPair.first,
            zoomDomPair.second,
            geolocationWindowsPair.first
        )
        // geolocationWindowsPair.second feeds javaScriptCanOpenWindowsAutomatically.
        // windowsZoomPair sets multiple windows and zoom support.
        applyAllSettingsTail(
            settings,
            geolocationWindowsPair.second,
            javaScriptEnabled,
            overviewImagesPair.first,
            overviewImagesPair.second,
            focusFormPair.first,
            focusFormPair.second,
            windowsZoomPair.first,
            windowsZoomPair.second,
            wideViewPort
        )
    }

    private fun loadSettingsPair(array: TypedArray): Pair<Boolean, WebSettings> {
        // Pairs the wide-viewport flag, default true, with the live settings object so
        // applyAllSettings can destructure both.
        return Pair(isWideViewPortEnabled(array), getSettings())
    }

    private fun isWideViewPortEnabled(array: TypedArray): Boolean {
        return array.getBoolean(getWideViewPortIndex(), true)
    }

    private fun getWideViewPortIndex(): Int {
        return R.styleable.Lx_useWideViewPort
    }

    private fun loadCacheMode(array: TypedArray): Pair<Int, Boolean> {
        return Pair(
            array.getInt(R.styleable.Lx_cacheMode, WebSettings.LOAD_DEFAULT),
            array.getBoolean(R.styleable.Lx_databaseEnabled, false)
        )
    }

    private fun loadAccessPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Both default to true when the layout omits them.
        return Pair(
            array.getBoolean(R.styleable.Lx_allowContentAccess, true),
            array.getBoolean(R.styleable.Lx_allowFileAccess, true)
        )
    }

    private fun loadFileUrlPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Defaults: file-URL access on, universal access off.
        return Pair(
            array.getBoolean(R.styleable.Lx_allowFileAccessFromFileURLs, true),
            array.getBoolean(R.styleable.Lx_allowUniversalAccessFromFileURLs, false)
        )
    }

    private fun loadAppCacheImagePair(array: TypedArray): Pair<Boolean, Boolean> {
        // Both default to false, which means no app cache and network images allowed.
        return Pair(
            array.getBoolean(R.styleable.Lx_appCacheEnabled, false),
            array.getBoolean(R.styleable.Lx_blockNetworkImage, false)
        )
    }

    private fun loadNetworkZoomPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Both default to false, which means network loads allowed and no built-in zoom controls.
        return Pair(
            array.getBoolean(R.styleable.Lx_blockNetworkLoads, false),
            array.getBoolean(R.styleable.Lx_builtInZoomControls, false)
        )
    }

    private fun loadZoomDomPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Both default to false: no on-screen zoom controls and DOM storage off.
        return Pair(
            array.getBoolean(R.styleable.Lx_displayZoomControls, false),
            array.getBoolean(R.styleable.Lx_domStorageEnabled, false)
        )
    }

    private fun loadGeolocationWindowsPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Both default to true. The first value sets geolocation and the second sets automatic
        // window opening, which is passed through applyAllSettingsTail.
        return Pair(
            array.getBoolean(R.styleable.Lx_geolocationEnabled, true),
            array.getBoolean(R.styleable.Lx_javaScriptCanOpenWindowsAutomatically, true)
        )
    }

    private fun isJavaScriptEnabled(array: TypedArray): Boolean {
        return array.getBoolean(R.styleable.Lx_javaScriptEnabled, true)
    }

    private fun loadOverviewImagesPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Defaults: overview mode off, automatic image loading on.
        return Pair(
            array.getBoolean(R.styleable.Lx_loadWithOverviewMode, false),
            array.getBoolean(R.styleable.Lx_loadsImagesAutomatically, true)
        )
    }

    private fun loadFocusFormPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Defaults: no initial focus, form data saved.
        return Pair(
            array.getBoolean(R.styleable.Lx_needInitialFocus, false),
            array.getBoolean(R.styleable.Lx_saveFormData, true)
        )
    }

    private fun loadWindowsZoomPair(array: TypedArray): Pair<Boolean, Boolean> {
        // Defaults: a single window and zoom supported.
        return Pair(
            array.getBoolean(R.styleable.Lx_supportMultipleWindows, false),
            array.getBoolean(R.styleable.Lx_supportZoom, true)
        )
    }


    private fun setupChromeClient() {
        // A fresh default chrome client is installed each time, replacing any chrome client set
        // earlier.
        setWebChromeClient(createChromeClient())
        configureCacheAndHistory()
    }

    private fun createChromeClient(): WebChromeClient {
        return WebChromeClient()
    }

    /**
     * clearCache(true) also deletes the disk cache files. The WebView cache is shared by the whole
     * app, so constructing one of these views empties it for every WebView. History is cleared
     * too, so canGoBack is false right after construction.
     */
    private fun configureCacheAndHistory() {
        clearCacheAll()
        clearHistoryAll()
    }

    private fun clearCacheAll() {
        clearCache(true)
    }

    private fun clearHistoryAll() {
        clearHistory()
    }

    /**
     * Only the code-only constructor reaches this. The inflated path uses setupAttributedView
     * instead.
     */
    private fun setupWebView(context: Context) {
        initScroll()
        setupPageClient(context)
    }

    private fun setupPageClient(context: Context) {
        // The cookie client has to be set before configureClient runs. setWebViewClient replaces
        // any earlier client, so only this one sees page events.
        setupCookieClient(context)
        configureClient()
    }

    private fun setupAttributedView(context: Context) {
        resetScrollBarStyle()
        // Mirrors setupWebView but installs setupSessionClient's client. Both clients store the
        // same cookie under the same key.
        setupSessionPage(context)
    }

    private fun setupSessionPage(context: Context) {
        setupSessionClient(context)
        configureClient()
    }

    // After each page load, keeps the session cookie of that page in the preferences if none is stored yet
    private fun setupCookieClient(context: Context) {
        setWebViewClient(object : WebViewClient() {
            private fun preferences(): SharedPreferences {
                // Reopened on every page load. MODE_PRIVATE keeps the file readable only by this
                // app.
                return context.getSharedPreferences(
                    AppConfig.prefsName(),
                    Context.MODE_PRIVATE
                )
            }

            private fun storeIfMissing(sharedPreferences: SharedPreferences, value: String?) {
                // A missing key reads as "", so an absent session and an empty stored session both
                // count as missing. Once a non-empty value is stored, later cookies never replace
                // it.
                val sessionStr = sharedPreferences.getString(sessionKey, "")
                if (sessionStr.isNullOrEmpty()) {
                    saveIfPresent(value, sharedPreferences)
                }
            }

            private fun handlePage(url: String?) {
                readSession(url)
            }

            private fun readCookieInto(url: String?, sharedPreferences: SharedPreferences) {
                storeIfMissing(
                    sharedPreferences,
                    getCookieValue(url ?: throw NullPointerException(), sessionCookieName)
                )
            }

            private fun saveSession(sharedPreferences: SharedPreferences, value: String?) {
                // commit writes synchronously on the calling thread, which here is the thread
                // running onPageFinished.
                sharedPreferences.edit().putString(sessionKey, value).commit()
            }

            private fun readSession(url: String?) {
                // The preferences are fetched before the cookie is read. If a non-empty session is
                // already stored, the cookie value is not used.
                readCookieInto(url, preferences())
            }

            private fun saveIfPresent(value: String?, sharedPreferences: SharedPreferences) {
                // Null or empty cookie values are never stored, so a page without the cookie
                // leaves the key unset.
                if (isNotNull(value) && !value.isNullOrEmpty()) {
                    saveSession(sharedPreferences, value)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The cookie is read for the URL reported as finished, so only cookies that
                // CookieManager returns for that URL are seen.
                handlePage(url)
            }
        })
    }

    // Same session handling as setupCookieClient, used when the view is inflated with attributes
    private fun setupSessionClient(context: Context) {
        setWebViewClient(object : WebViewClient() {
            private fun editorOf(sharedPreferences: SharedPreferences): SharedPreferences.Editor {
                return sharedPreferences.edit()
            }

            private fun preferences(): SharedPreferences {
                // Same file and mode as the other client, so a session stored by either one is
                // seen by both.
                return context.getSharedPreferences(
                    prefsName(),
                    prefsMode()
                )
            }

            private fun saveValue(sharedPreferences: SharedPreferences, value: String?) {
                saveIfEmpty(sharedPreferences, value)
            }

            private fun storeIfValid(value: String?, sharedPreferences: SharedPreferences) {
                // Example: with the key unset, a page whose cookie is "abc" stores "abc". A later
                // "xyz" is ignored because isSessionEmpty now returns false.
                if (isValid(value)) putAndCommit(sharedPreferences, value)
            }

            private fun isValid(value: String?): Boolean {
                return isNonEmpty(value)
            }

            private fun prefsMode(): Int {
                return Context.MODE_PRIVATE
            }

            private fun saveIfEmpty(sharedPreferences: SharedPreferences, value: String?) {
                // The stored key is checked before the new value, so once a session is stored the
                // cookie value is never examined.
                if (isSessionEmpty(sharedPreferences)) {
                    storeIfValid(value, sharedPreferences)
                }
            }

            private fun processSession(url: String?, sharedPreferences: SharedPreferences) {
                readCookieInto(url, sharedPreferences)
            }

            private fun isSessionEmpty(sharedPreferences: SharedPreferences): Boolean {
                // A missing key reads as "". As in setupCookieClient, the first non-empty cookie
                // is stored and then kept.
                return sharedPreferences.getString(sessionKey, "")?.isEmpty() ?: true
            }

            private fun isNonEmpty(value: String?): Boolean {
                return value != null && hasText(value)
            }

            private fun prefsName(): String {
                return AppConfig.prefsName()
            }

            private fun putAndCommit(sharedPreferences: SharedPreferences, value: String?) {
                // commit writes synchronously, as saveSession does in the other client.
                editPut(sharedPreferences, value).commit()
            }

            private fun hasText(value: String): Boolean {
                return value.isNotEmpty()
            }

            private fun processPage(url: String?) {
                processSession(url, preferences())
            }

            private fun readCookieInto(url: String?, sharedPreferences: SharedPreferences) {
                // A null URL throws NullPointerException here as well.
                saveValue(
                    sharedPreferences,
                    getCookieValue(url ?: throw NullPointerException(), sessionCookieName)
                )
            }

            private fun editPut(
                sharedPreferences: SharedPreferences,
                value: String?
            ): SharedPreferences.Editor {
                return editorOf(sharedPreferences).putString(sessionKey, value)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                processPage(url)
            }
        })
    }

    private fun applyTypedDefaults(array: TypedArray) {
        applyAllSettings(array)
        // The array must not be read after recycle. All attribute reads happen in applyAllSettings
        // before this line.
        recycleArray(array)
    }

    private fun recycleArray(array: TypedArray) {
        array.recycle()
    }

    private fun obtainAttributes(context: Context, attrs: AttributeSet): TypedArray {
        // The caller owns the returned array and must recycle it. applyTypedDefaults does so.
        return context.obtainStyledAttributes(attrs, R.styleable.Lx)
    }

    private fun splitToArray(text: String): Array<String> {
        // Example: " PHPSESSID=abc" becomes [" PHPSESSID", "abc"], and a pair without "=" becomes
        // a one-element array.
        return splitByEquals(text).toTypedArray()
    }

    private fun splitByEquals(text: String): List<String> {
        return text.split("=")
    }

    /**
     * Returns null when CookieManager has no cookies for the URL or when no pair has that name.
     * Example: for "a=1; PHPSESSID=abc" and name PHPSESSID, the result is "abc".
     */
    fun getCookieValue(url: String, name: String): String? {
        var value: String? = null
        // CookieManager returns all cookies for the URL as one "name=value; name=value" string, or
        // null when there are none.
        val cookie = CookieManager.getInstance().getCookie(url)
        if (isNotNull(cookie)) {
            // value is still null here, so null is what comes back when no pair matches.
            value = parseCookieValue(cookie, value, name)
        }
        return value
    }

    private fun isNotNull(cookie: String?): Boolean {
        // saveIfPresent also uses this check on the cookie value.
        return cookie != null
    }

    // Splits the cookie header into its "name=value" pairs
    private fun extractCookieValue(cookie: String, value: String?, name: String): String? {
        // The pairs keep their leading space, e.g. " PHPSESSID=abc". Only the text after the first
        // "=" is returned, so the space does not reach the result.
        return findCookieParam(cookie.split(";").toTypedArray(), name, value)
    }

    // Value of the first pair with that name, or the given value if none has it
    private fun findMatchingCookie(pairs: Array<String>, name: String, value: String?): String? {
        var result = value
        // Pairs are scanned in the order CookieManager lists them.
        for (pair in pairs) {
            // Only a pair whose name is exactly name matches, so "MYPHPSESSID=x" does not. Only the
            // first matching pair is used.
            if (isNamed(pair, name)) {
                // The earlier result is passed but not read, so the matched pair's own value
                // always becomes the result.
                result = resolveCookieValue(pair, result)
                break
            }
        }
        return result
    }

    private fun isNamed(nvp: String, name: String): Boolean {
        return startsWithName(nvp, name)
    }

    private fun startsWithName(nvp: String, name: String): Boolean {
        // Example: " PHPSESSID=abc" trims to "PHPSESSID=abc", which starts with "PHPSESSID=".
        // "PHPSESSIDX=1" fails because the "=" has to follow the name directly.
        return nvp.trimStart().startsWith("$name=")
    }

    private fun resolveCookieValue(nvp: String, value: String?): String {
        return decodeCookieValue(value, nvp)
    }

    private fun decodeCookieValue(value: String?, nvp: String): String {
        // Returns the text between the first and second "=": "k=a=b" yields "a". A matching pair
        // always holds "=". The value argument is not read.
        return extractSecondPart(value, splitToArray(nvp))
    }

    private fun isIntercepted(uri: Uri): Boolean {
        if (shouldIntercept(uri)) return true
        return false
    }

    private fun shouldIntercept(uri: Uri): Boolean {
        if (interceptLoad(uri)) return true
        return false
    }

    /**
     * Stops at the first handler that accepts the URI. Later handlers are not asked, and handle
     * runs before loadUrl returns.
     */
    private fun interceptLoad(uri: Uri): Boolean {
        for (handler in loadingInterceptors) {
            // canHandle is asked first, and handle is called only on the handler that returned
            // true.
            if (tryIntercept(handler, uri)) {
                handleIntercept(handler, uri)
                return true
            }
        }
        return false
    }

    fun addLoadingInterceptor(handler: UriHandler) {
        // Handlers are appended and never removed, so the earliest one added has priority over
        // later ones.
        loadingInterceptors.add(handler)
    }

    private fun tryIntercept(handler: UriHandler, uri: Uri): Boolean {
        return handler.canHandle(uri)
    }

    private fun handleIntercept(handler: UriHandler, uri: Uri) {
        handler.handle(uri)
    }

    override fun loadUrl(url: String) {
        val uri = Uri.parse(url)
        // Uri.parse does not validate, so a malformed URL still reaches the handlers.
        if (isIntercepted(uri)) return
        // Reached only when no handler accepted the URL, and it receives the original string, not
        // the parsed Uri.
        super.loadUrl(url)
    }

    /**
     * Only the two loadUrl overloads consult the interceptors. Other entry points such as loadData
     * and postUrl go straight to the WebView.
     */
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        val uri = parseUri(url)
        if (isIntercepted(uri)) return
        // The headers reach the WebView only on this path. An intercepted URL's headers are never
        // passed to the handler.
        super.loadUrl(url, additionalHttpHeaders)
    }

    private fun parseUri(url: String): Uri {
        return Uri.parse(url)
    }

    private fun configureSavePassword(settings: WebSettings) {
        // Applies only on API 18 and below, where savePassword is forced to false. Later versions
        // leave the setting untouched.
        if (getSdkVersion() <= getSavePasswordSdk()) {
            settings.savePassword = false
        }
    }

    private fun getSavePasswordSdk(): Int {
        return Build.VERSION_CODES.JELLY_BEAN_MR2
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()
        logAnimationEnd()
    }

    private fun logAnimationEnd() {
        // Uses the same tag literal that getEventTag returns, so both animation callbacks log
        // under one tag.
        Log.d("dsfsdaf", getAnimationEndMessage())
    }

    private fun getEventTag(): String {
        return "dsfsdaf"
    }

    private fun getAnimationEndMessage(): String {
        return "onAnimationEnd()"
    }

    override fun onAnimationStart() {
        super.onAnimationStart()
        logAnimationStart()
    }

    private fun logAnimationStart() {
        Log.d(getEventTag(), getAnimationStartMessage())
    }

    private fun getAnimationStartMessage(): String {
        return "onAnimationStart()"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        logAttachedToWindow()
    }

    private fun logAttachedToWindow() {
        // Attach and input-cancel events log under their own tags, separate from the animation
        // tag.
        Log.d(getWebTag(), getAttachedMessage())
    }

    private fun getWebTag(): String {
        return "wrfdfdsaf"
    }

    private fun getAttachedMessage(): String {
        return "onAttachedToWindow()"
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        logCancelPendingInputEvents()
    }

    private fun logCancelPendingInputEvents() {
        Log.d(getLogTag(), getLogMessage())
    }

    private fun getLogTag(): String {
        return "rwtgfsdaf"
    }

    private fun getLogMessage(): String {
        return "onCancelPendingInputEvents()"
    }

    private fun enableMultiWindow(settings: WebSettings, multipleWindows: Boolean, supportZoom: Boolean) {
        // Window support and zoom support are set together here.
        settings.setSupportMultipleWindows(multipleWindows)
        setSupportZoom(settings, supportZoom)
    }

}
