/*
 * Hosts one CookieWebView that opens a URL built from the main URL string resource plus sub-ID
 * query parameters, sending a stored session cookie along when one exists. onCreateContent asks
 * for storage and camera permissions, binds the web view and its cookie policy, installs a chrome
 * client, then loads the page; a local broadcast received while the activity is resumed reloads
 * it. File inputs in the page open a chooser whose result returns through onActivityResult. On
 * Lollipop and later that result goes to fileCallback, as the picked content URI or the camera
 * photo named by photoPath; on older versions it goes to uploadMessage. Each callback is nulled
 * once it has been answered there.
 */
package com.elsano.onmerise.ui.web

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.elsano.onmerise.R
import com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf.ExternalSchemeHandler
import com.elsano.onmerise.hsdifjoasudfsdf.data.model.Quintet
import com.elsano.onmerise.hsdifjoasudfsdf.gsadifjsdf.IntroActivity
import com.elsano.onmerise.posdaifjsdofsdf.bsadioufsdf.CookieWebView
import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.BaseActivity
import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf.AppConfig
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class WebViewActivity : BaseActivity() {
    /**
     * Assigned by bindWebView during onCreateContent; the !! dereferences in this class depend on
     * that having run first.
     */
    private var webView: CookieWebView? = null
    /**
     * Pending upload callback from onShowFileChooser, answered and then nulled by deliverFiles.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Pending single-URI callback for the pre-Lollipop openFileChooser path, nulled after
     * onActivityResult answers it.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Path of the temp image the camera was asked to write, with a "file:" prefix, or null when no
     * capture file exists; it becomes the result when the chooser returns no data URI.
     */
    private var photoPath: String? = null
    /**
     * One request code shared by every chooser launch, so onActivityResult can tell these results
     * apart from others.
     */
    private val requestCode = 1

    // Reloads the session page whenever the session broadcast arrives
    private val sessionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadPage()
        }
    }

    override fun getLayoutId() = R.layout.sdf_d

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Must come first: it assigns webView, which the !! on the next statement dereferences.
        initViews()

        webView!!.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A callback still pending from an earlier chooser receives null here, so the page
                // is not left waiting, before the new callback replaces it.
                cancelFileCallback()
                fileCallback = filePathCallback
                // Clears the path from any earlier capture, so a stale photo is not returned if
                // this attempt creates no file.
                photoPath = null

                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // The camera entry is offered only when some installed activity can handle the
                // capture intent.
                if (takePictureIntent?.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", photoPath)
                    } catch (ex: IOException) {
                        Log.e(tag, "Image file creation failed", ex)
                    }

                    // With no file for the camera to write into, the capture intent is nulled and
                    // left out of the chooser.
                    if (photoFile != null) {
                        // For example "file:" followed by the Pictures directory path and a name
                        // such as img_yyyyMMdd_HHmmss_<digits>.jpg; photoOrUris parses this string
                        // back into the result URI.
                        photoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"

                val intentArray: Array<Intent> = takePictureIntent?.let { arrayOf(it) } ?: arrayOf(Intent())

                // The chooser's main entry is the any-type openable-content picker, and the
                // capture intent, when kept, is added as an extra initial entry.
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                ActivityCompat.startActivityForResult(outerActivity(), chooserIntent, requestCode, null)
                // Returning true tells the WebView that the app will call filePathCallback itself,
                // which happens in onActivityResult.
                return true
            }

            // Only the three-argument overload overrides a (hidden) WebChromeClient method; the
            // other two override nothing. Their result reaches uploadMessage in onActivityResult
            // below Lollipop.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                uploadMessage = uploadMsg

                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"

                outerActivity().startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    requestCode
                )
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                uploadMessage = uploadMsg

                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"

                outerActivity().startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    requestCode
                )
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                uploadMessage = uploadMsg

                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"

                outerActivity().startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    requestCode
                )
            }
        }

        // Runs only after the chrome client is installed, so file inputs on the first page already
        // use it.
        loadPage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Newer versions answer the array callback set by onShowFileChooser; older ones answer the
        // single-URI callback set by openFileChooser.
        if (isLollipopOrLaterCheck()) {
            var results: Array<Uri>? = null
            if (isExpectedResult(resultCode) && isRequestCode(requestCode)) {
                // A successful result that arrives with no pending callback is dropped.
                if (fileCallback == null) return
                results = resolveIntentUris(intent, results)
            }
            // A cancelled result or a different request code still answers a pending callback,
            // with null; with none pending, nothing is delivered.
            deliverFiles(results)
        } else {
            // Only this activity's request code with a waiting callback is handled; anything else
            // returns without delivering.
            if (requestCode != this.requestCode || uploadMessage == null) return
            // A cancelled result or a missing intent delivers null, which still ends the page's
            // pending upload.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            uploadMessage?.onReceiveValue(result)
            uploadMessage = null
        }
    }

    // Back only navigates within the web view history
    override fun onBackPressed() {
        // super is not called, so when the history has no earlier entry, pressing back does
        // nothing and the activity stays open.
        goBackIfPossible()
    }

    public override fun onPause() {
        // Paired with registration in onResume, so session broadcasts reload the page only while
        // the activity is resumed.
        unregisterSessionReceiver()
        super.onPause()
    }

    public override fun onResume() {
        // Registered before super.onResume; every resume adds this registration again, matched by
        // the removal in each onPause.
        registerSessionReceiver()
        super.onResume()
    }

    private fun goBackIfPossible() {
        if (canWebViewGoBack()) {
            goBackInWebView()
        }
    }

    private fun canWebViewGoBack() = webView?.canGoBack()!!

    private fun goBackInWebView() {
        webView?.goBack()
    }

    private fun clearFileCallback() {
        fileCallback = null
    }

    private fun loadSessionPage() {
        val (url, cookie) = sessionCookiePair()
        // The URL is built, and logged, before the cookie is read, so each reload picks up the
        // current sub-IDs and stored session value.
        loadOrSetCookie(cookie, url)
    }

    /**
     * A missing key gives the empty string, which loadOrSetCookie treats as having no session.
     */
    private fun getSessionCookie() = prefs().getString(sessionKey, "")

    private fun loadOrSetCookie(cookie: String, url: String) {
        if (cookie.isNonEmpty()) {
            // A stored value abc becomes "PHPSESSID=abc", which is set in CookieManager and also
            // sent as the Cookie header of this load.
            setCookieEntry(cookieAssignment(cookie), url)
        } else {
            loadUrlPlain(url)
        }
    }

    private fun String.isNonEmpty() = this.isNotEmpty()

    private fun unregisterSessionReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver)
    }

    private fun outerActivity() = this@WebViewActivity

    private fun registerSessionReceiver() {
        localBroadcastManager().registerReceiver(sessionReceiver, sessionIntentFilter())
    }

    private fun loadPage() {
        loadSessionPage()
    }

    private fun cookieAssignment(cookie: String): String {
        return sessionCookieName + "=" + cookie
    }

    /**
     * Private preferences file whose name comes from AppConfig.prefsName().
     */
    private fun prefs() = getSharedPreferences(appConfigName(), prefsMode())

    private fun sessionCookiePair(): Pair<String, String> {
        return sessionUrlAndCookie()
    }

    private fun sessionUrlAndCookie() = sessionUrl() to sessionKeyValue()

    private fun prefsMode() = Context.MODE_PRIVATE

    private fun sessionKeyValue(): String = getSessionCookie()

    private fun appConfigName() = AppConfig.prefsName()

    private fun subIds(): Quintet = AppConfig.subIds(applicationContext)

    private fun sessionUrl() = trackedUrl()

    private fun trackedUrl() = logUrl(buildTrackingUrl(subIds()))

    private fun buildTrackingUrl(params: Quintet): String {
        // With a main URL of base and sub-IDs a, b, c and d, the result is
        // base?subid1=a&subid2=b&subid3=c&subid4=d; only the first four Quintet components are
        // read.
        return mainUrl() + "?subid1=" + params.first + "&subid2=" + params.second +
                "&subid3=" + params.third + "&subid4=" + params.fourth
    }

    // Logs the URL and hands it back unchanged
    private fun logUrl(url: String): String {
        logLoadUrl(url)
        return url
    }

    private fun logLoadUrl(url: String) {
        Log.d(logTag(), loadUrlPrefix() + url)
    }

    private fun logTag() = "MainURL"

    private fun loadUrlPrefix() = "loadUrl: "

    private fun cookieUrl() = mainUrl()

    private fun mainUrl() = getString(R.string.soaidf)

    private fun cancelFileCallback() {
        fileCallback?.onReceiveValue(null)
    }

    private val tag = IntroActivity::class.java.simpleName

    private fun requireWebView(): CookieWebView {
        // A layout without this view id fails here, before any web view setup runs.
        return findWebView() ?: throw TypeCastException("null cannot be cast to non-null type com.elsano.onmerise.posdaifjsdofsdf.bsadioufsdf.CookieWebView")
    }

    /**
     * The cast is nullable, so a missing view yields null, but a view of another type throws
     * ClassCastException.
     */
    private fun findWebView(): CookieWebView? = findViewById<View>(R.id.siajdf_sdaf) as CookieWebView?

    private fun sessionIntentFilter() = IntentFilter(AppConfig.broadcastAction())

    /**
     * Preferences key under which the session cookie value is read.
     */
    private var sessionKey = "SESSION"

    private var sessionCookieName = "PHPSESSID"

    private fun localBroadcastManager() = LocalBroadcastManager.getInstance(this)

    @Throws(IOException::class)
    fun createImageFile(): File {
        val (imageFileName, storageDir) = imageNameAndDirectory()
        // createTempFile places generated digits between the prefix and ".jpg" and creates the
        // file, so repeated captures in the same second still get distinct names.
        return File.createTempFile(imageFileName, attachmentSuffix(), storageDir)
    }

    private fun initViews() {
        requestStoragePermissionIfNeeded()
        initWebViewAndCookies()
    }

    // 파라미터 없음, 리턴값 없음
    private fun requestStoragePermissionIfNeeded() {
        // The request is fired without waiting for the user's answer; initViews goes straight on
        // to bind the web view.
        if (isStoragePermissionMissing()) {
            requestStoragePermissions()
        }
    }

    private fun initWebViewAndCookies() {
        bindWebView()
        syncCookies()
    }

    private fun bindWebView() {
        webView = requireWebView()
        webView!!.addLoadingInterceptor(ExternalSchemeHandler(this))
    }

    private fun syncCookies() {
        applyCookieSettings(cookieManagerForSync())
    }

    private fun isStoragePermissionMissing(): Boolean {
        // Below Marshmallow, permissions are granted at install time, so nothing is reported
        // missing.
        if (!isMarshmallowOrLater()) return false
        val storageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Either permission being denied triggers a request for both.
        return storageCheck != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
    }

    private fun isMarshmallowOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    private fun requestStoragePermissions() {
        ActivityCompat.requestPermissions(
            selfActivity(),
            storageAndCameraPermissions(),
            1
        )
    }

    private fun storageAndCameraPermissions() = arrayOf(writeStoragePermission(), cameraPermission())

    private fun writeStoragePermission() = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private fun cameraPermission() = Manifest.permission.CAMERA

    private fun sdkVersion() = Build.VERSION.SDK_INT

    private fun cookieManagerForSync(): CookieManager {
        return cookieManager()
    }

    private fun selfActivity() = this

    private fun applyCookieSettings(cookieManager: CookieManager) {
        // The third-party setting needs the web view instance, so this must run after bindWebView,
        // as initWebViewAndCookies orders it.
        if (isLollipopOrLater()) {
            setThirdPartyCookies(cookieManager)
        } else {
            cookieManager.setAcceptCookie(true)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setThirdPartyCookies(cookieManager: CookieManager) {
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    private fun isLollipopOrLater(): Boolean {
        return sdkVersion() >= Build.VERSION_CODES.LOLLIPOP
    }

    private fun cookieManager(): CookieManager {
        return CookieManager.getInstance()
    }

    private fun setSessionCookie(value: String) {
        // The cookie is stored against the main URL, which is also the base of the tracking URL
        // that is loaded.
        cookieManager().setCookie(cookieUrl(), value)
    }

    private fun setCookieEntry(cookie: String, url: String) {
        storeCookie(HashMap(), cookie, url)
    }

    private fun storeCookie(map: HashMap<String, String>, cookie: String, url: String) {
        // The header is filled and the cookie stored before loadUrl, so both CookieManager and
        // this first request carry the session.
        putCookieHeader(map, cookie)
        storeSessionCookie(cookie)
        loadUrlWithHeaders(url, map)
    }

    private fun storeSessionCookie(cookie: String) {
        setSessionCookie(cookie)
    }

    private fun loadUrlWithHeaders(url: String, map: HashMap<String, String>) {
        webView?.loadUrl(url, map)
    }

    private fun loadUrlPlain(url: String) {
        webView?.loadUrl(url)
    }

    private fun putCookieHeader(map: HashMap<String, String>, cookie: String) {
        map["Cookie"] = cookie
    }

    private fun expectedResultCode() = RESULT_OK

    private fun isExpectedResult(resultCode: Int) = resultCode == expectedResultCode()

    private fun isRequestCode(requestCode: Int) = requestCode == this.requestCode

    private fun resolveUrisWithIntent(intent: Intent, photoUris: Array<Uri>?) =
        pickUrisFromIntent(photoUris, intent)

    private fun resolveUrisWithString(photoPath: String?, photoUris: Array<Uri>?) =
        pickUrisFromString(photoUris, photoPath)

    private fun resolveIntentUris(intent: Intent?, photoUris: Array<Uri>?) =
        resolveUrisForIntent(intent, photoUris)

    // Picked content wins; otherwise the captured photo, if any
    private fun resolveUrisForIntent(intent: Intent?, photoUris: Array<Uri>?): Array<Uri>? =
        if (intent != null && intent.data != null) resolveUrisWithIntent(intent, photoUris) else filterUris(photoUris)

    private fun filterUris(intentUris: Array<Uri>?) = photoOrUris(intentUris)

    private fun photoOrUris(uris: Array<Uri>?): Array<Uri>? =
        if (photoPath != null) photoPathUris() else uris

    private fun photoPathUris(): Array<Uri> = arrayOf(parseUri(photoPath))

    private fun deliverFiles(results: Array<Uri>?) {
        deliverFileUris(results)
        clearFileCallback()
    }

    private fun deliverFileUris(results: Array<Uri>?) {
        fileCallback?.onReceiveValue(results)
    }

    private fun pickUrisFromIntent(photoUris: Array<Uri>?, intent: Intent): Array<Uri>? =
        resolveUrisWithString(intent.dataString, photoUris)

    private fun pickUrisFromString(photoUris: Array<Uri>?, photoPath: String?) =
        urisFromString(photoPath, photoUris)

    private fun urisFromString(value: String?, uris: Array<Uri>?): Array<Uri>? =
        if (value != null) uriArrayOf(value) else uris

    private fun uriArrayOf(value: String): Array<Uri> = arrayOf(parseUri(value))

    private fun parseUri(value: String?) = Uri.parse(value)

    private fun attachmentSuffix(): String {
        return ".jpg"
    }

    private fun isLollipopOrLaterCheck(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    private fun imageNameAndDirectory(): Pair<String, File> {
        return fileNameAndDirectory()
    }

    private fun fileNameAndDirectory(): Pair<String, File> {
        return timestampFileName() to picturesDir()
    }

    private fun timestampFileName(): String {
        return buildImageFileName(currentTimestampName())
    }

    private fun currentTimestampName(): String = currentTimestamp()

    private fun currentTimestamp(): String {
        return createTimestampFormat().format(Date())
    }

    /**
     * Uses the default locale and time zone; a new formatter is built for each call.
     */
    private fun createTimestampFormat() = SimpleDateFormat("yyyyMMdd_HHmmss")

    private fun buildImageFileName(timeName: String) =
        imagePrefix() + timeName + fileNameSeparator()

    private fun imagePrefix() = "img_"

    private fun fileNameSeparator() = "_"

    private fun picturesDir(): File {
        return externalPicturesDir()
    }

    private fun externalPicturesDir() =
        Environment.getExternalStoragePublicDirectory(picturesDirType())

    private fun picturesDirType() = Environment.DIRECTORY_PICTURES
}
