package com.lanbefen.musicvideoplayer.youtube

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.netutils.RequestSuggestionUtils
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.view.activity.search.ActivitySearch
import com.lanbefen.youtubeservice.YoutubeStandInServer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The stand-in YouTube service with the sample catalog, the media store stand-in over a temporary
 * folder and the three player services, created and handed out by bindService. The test plays the
 * system's part: it hands started-service intents to the YouTube service and runs the main looper.
 */
abstract class YoutubeTestBase {
    @get:Rule
    val folder = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each controller is built with the test instance, and JUnit makes a new instance for every
     * test, so every test gets fresh services.
     */
    private val youtube = Robolectric.buildService(YoutubePlayerService::class.java)
    private val music = Robolectric.buildService(MusicPlayerService::class.java)
    private val video = Robolectric.buildService(VideoPlayerService::class.java)
    val service: YoutubePlayerService get() = youtube.get()
    val musicService: MusicPlayerService get() = music.get()
    val videoService: VideoPlayerService get() = video.get()
    private lateinit var provider: FolderMediaStoreProvider
    /**
     * Every activity opened through launch is kept here so stopAll can shut it down.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun startServices() {
        // EventBus's default bus lives for the whole process, so sticky events left by an earlier
        // test would otherwise reach this test's subscribers.
        EventBus.getDefault().removeAllStickyEvents()
        // Background work runs where it is subscribed, so idle() finds it done.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The catalog has to be on the test classpath; the !! fails setup if it is not.
        val catalog = File(javaClass.getResource("/youtube/catalog.json")!!.toURI())
        // Whatever start returns is used as the localhost port in the URL stored under
        // RequestSuggestionUtils' property.
        System.setProperty(RequestSuggestionUtils.URL_PROPERTY, "http://localhost:" + YoutubeStandInServer.start(0, catalog))
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.root.path)
        // The root property is set first, so it is already in place when the provider is created
        // under the media authority.
        provider = Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Overlay permission is granted so the floating player window can be added.
        ShadowSettings.setCanDrawOverlays(true)
        // Each service is created and bound once here. The binder from that single onBind call is
        // what every later bindService for the service's intent gets.
        for ((controller, type) in listOf(youtube to YoutubePlayerService::class.java, music to MusicPlayerService::class.java,
                video to VideoPlayerService::class.java)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, type), ComponentName(app, type), controller.create().get().onBind(Intent(app, type)))
        }
    }

    @After
    fun stopAll() {
        // Screens that are already destroyed, such as a player screen the close action finished,
        // are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // The stop action goes straight to the controller, and 600 ms of looper time lets the
        // stop's delayed work finish before the service is destroyed.
        youtube.withIntent(Intent("youtubeAction.STOP_SERVICE")).startCommand(0, 0)
        idle(600)
        youtube.destroy()
        music.withIntent(Intent("const.action_stop")).startCommand(0, 0)
        music.destroy()
        videoService.releasePlayer()
        video.destroy()
        provider.shutdown()
        YoutubeStandInServer.stop()
        System.clearProperty(RequestSuggestionUtils.URL_PROPERTY)
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
        EventBus.getDefault().removeAllStickyEvents()
        // Also removes the io scheduler handler that startServices installed.
        RxJavaPlugins.reset()
    }

    fun <A : Activity> launch(type: Class<A>, intent: Intent = Intent(app, type)): A {
        val controller = Robolectric.buildActivity(type, intent)
        screens += controller
        // setup takes the activity through create, start and resume to visible, and idle then runs
        // the work those steps posted.
        return controller.setup().get().also { idle() }
    }

    /** The search screen with the YouTube tab that youtube_type chooses, open on tab page. */
    fun search(youtubeType: Int, page: Int = 0): ActivitySearch {
        // commit writes synchronously, so the value is stored before the screen is launched.
        app.getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE).edit().putInt("youtube_type", youtubeType).commit()
        return launch(ActivitySearch::class.java, Intent(app, ActivitySearch::class.java).putExtra("SEARCH_TYPE", page))
    }

    fun ActivitySearch.type(text: String) {
        findViewById<EditText>(R.id.edtSearch).setText(text)
        idle()
    }

    fun ActivitySearch.submit(text: String) {
        type(text)
        // Sends the search through the keyboard's search action, the same path as a user pressing
        // search.
        findViewById<EditText>(R.id.edtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    fun idle(ms: Long = 0) {
        // Advances the looper clock by ms and runs whatever falls due; with 0 it runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            // Started-service intents are peeked and then taken off the queue. Only intents for
            // the YouTube service are delivered; the others are dropped.
            val intent = shadowOf(app).peekNextStartedService() ?: break
            shadowOf(app).nextStartedService
            if (intent.component?.className == YoutubePlayerService::class.java.name) youtube.withIntent(intent).startCommand(0, 0)
        }
        // Runs what the delivered commands posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // At most 500 rounds. The looper advances 10 ms each round, 5 s in all, and the thread
        // sleeps 5 ms each round, at least 2.5 s of real time for work that does not run on the
        // looper.
        repeat(500) {
            idle(10)
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting until $what")
    }

    /** Lays the list out height pixels high and returns its rows. */
    fun rows(list: RecyclerView, height: Int = 2000): List<View> {
        // Exact measure specs force a 480-pixel-wide list of the given height; only rows that fit
        // become children, so a taller height returns more rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, height)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Creates dir and any parents under the temporary folder, writes the bytes over any existing
     * file, and returns the file.
     */
    fun file(dir: String, name: String, bytes: ByteArray): File =
        File(folder.root, dir).apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }

    /** Half a second of silent 8 kHz mono PCM. */
    fun wav(): ByteArray = ByteBuffer.allocate(8044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(8036)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(8000).array()

    /** The header of an MP4 file whose movie lasts a second. */
    fun mp4(): ByteArray = ByteBuffer.allocate(36).putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray())
        .putInt(0).putLong(0).putInt(1000).putInt(1000).array()

    /**
     * Plays the web page's part for the player view the service built: the network is up, then the
     * IFrame API and the player report ready. Returns the page, whose last loaded URL is the
     * player's last command.
     */
    fun readyPlayer(): WebView {
        // The connectivity broadcast comes first. The bridge then reports the IFrame API ready and
        // then the player ready, idling after each so the work they post runs before the next
        // step.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // The !! fails if the service has no player view yet, so a video must already be playing.
        val page = webView(service.youTubePlayerView!!)!!
        val bridge = shadowOf(page).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        idle()
        bridge.sendReady()
        idle()
        return page
    }

    /**
     * A depth-first search that returns the first WebView found, counting the view itself.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    fun lastCommand(page: WebView): String? = shadowOf(page).lastLoadedUrl
}
