// Stand-in for the Android host's part of a launch, under Robolectric (the app's host here): it
// points the app's fixed hosts at this machine, starts the stand-ins of stubs/, grants what a user
// would grant, gives the phone its ANDROID_ID, starts the FirebaseInitProvider that Robolectric does
// not start and registers the media provider (MediaStoreProvider) and Google Play services
// (GooglePlayServices) stand-ins that it does not have; the media provider's external storage
// holds the public folders (DCIM) as on a phone. See README.
package standin;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {
    /** The fixed host names of the app's code; each is pointed at 127.0.0.1 by its setting. */
    static final String[] HOSTS = { "p2p1.example", "p2p.example", "p2pbk1.example", "p2pbk2.example", "p2p.server.example" };
    /** The IP-camera P2P server's host names, pointed at ipcamAddress(). */
    static final String[] IPCAM_HOSTS = { "ipcam.example", "ipcam.relay.example" };
    /** The phone's ANDROID_ID (Settings.Secure), which Robolectric leaves unset. */
    static final String ANDROID_ID = "5d3c9a07e21f46b8";
    private static boolean started;
    /** The device stand-in. */
    public static Recorder recorder;
    /** The cloud service stand-in. */
    public static Cloud cloud;
    /** The WinNVR / CM128 server stand-in. */
    public static WinNVR winNVR;
    /** The P2P server stand-ins: the recorders' server, and the IP cameras' one (it knows none here). */
    public static P2PServer p2p, p2pIpcam;

    private Host() {
    }

    /**
     * The loopback address the stand-ins listen on: 127.0.0.1, or the setting standin.address (another
     * 127.x address lets two test runs share the machine).
     */
    public static String address() {
        return System.getProperty("standin.address", "127.0.0.1");
    }

    /**
     * The second loopback address, of the IP-camera P2P server (its port is the same fixed UDP port):
     * address() with its second byte one higher, 127.1.0.1 by default.
     */
    static String ipcamAddress() {
        String[] b = address().split("\\.");
        return b[0] + "." + (Integer.parseInt(b[1]) + 1) + "." + b[2] + "." + b[3];
    }

    /** Sets the app's host settings and starts the stand-ins, once per test class loader. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        for (String host : HOSTS) {
            setting("fuho.host." + host, address());
        }
        for (String host : IPCAM_HOSTS) {
            setting("fuho.host." + host, ipcamAddress());
        }
        try {
            recorder = new Recorder(address(), 0);
            cloud = new Cloud(address(), 0);
            winNVR = new WinNVR(address(), recorder);
            p2p = new P2PServer(address(), recorder);
            p2pIpcam = new P2PServer(ipcamAddress());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        setting("fuho.url.cloud.example", "http://" + cloud.hostPort() + "/cloudWeb/cloudAPIsAction.do");
        setting("fuho.url.cloudapi.vendor.example", "http://" + cloud.hostPort() + "/cloudWeb/pushAction.do");
        setting("fuho.host.cloud-server.example", cloud.hostPort());
        setting("fuho.host.p2p01.vendor.example", cloud.hostPort());
        setting("fuho.port.160", String.valueOf(p2p.httpPort()));
        started = true;
    }

    /** Sets a setting unless it was given on the command line. */
    static void setting(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Does the host's part of a launch and returns the app (MyApplication, from the manifest). */
    public static Application launch() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        GooglePlayServices.install(app);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // As on a phone, the public folders (DCIM, ...) are those of external storage, where the media
        // provider keeps its files; Robolectric gives them two roots.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Phone.install();
        // A launch starts a new process, whose FileProvider has no paths cached; Robolectric keeps
        // classes from test to test, while each test has its own files folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }
}
