package com.zenvivik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.server.ApiServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server on a free port for each test class, points the app at it
 * (-Dzenvivik.server) and keeps what the server logs, where the SMS codes are.
 */
public abstract class ServerTestBase {
    protected static ApiServer server;
    private static final List<ActivityController<MyHome>> homes = new ArrayList<>();
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private static PrintStream console;

    @BeforeClass
    public static void startServer() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true, "UTF-8"));
        server = ApiServer.start(0);
        System.setProperty("zenvivik.server", "http://127.0.0.1:" + server.port() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.setOut(console);
    }

    /** Runs the main looper, its clock included, while the app's own threads talk to the server. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A condition on the server's state is read again when a server thread changed that state meanwhile. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (java.util.ConcurrentModificationException e) {
            return false;
        }
    }

    /** Waits for the app to start an activity of that class and returns its intent. */
    protected static Intent waitForStarted(Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    /** The last SMS code the server logged for that phone. */
    protected static String smsCode(String phone) {
        String log;
        synchronized (serverLog) {
            log = serverLog.toString();
        }
        Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(log);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Every text the latest toast shows (the app's toasts are custom views). */
    protected static String latestToastText() {
        Toast toast = ShadowToast.getLatestToast();
        StringBuilder text = new StringBuilder();
        if (toast != null) {
            collectText(toast.getView(), text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Logs in on the login screen with a seeded account and opens the home the app then starts. */
    protected static MyHome logInToHome(String phone, String password) {
        return logInToHome(phone, password, () -> { });
    }

    /** The same, with what the user does before the home opens (e.g. {@link #buyVip}). */
    protected static MyHome logInToHome(String phone, String password, Runnable first) {
        Activity login = Robolectric.buildActivity(LoginOrRegister.class).setup().get();
        ((EditText) login.findViewById(R.id.tv_login_phone_num)).setText(phone);
        ((EditText) login.findViewById(R.id.tv_login_pwd)).setText(password);
        login.findViewById(R.id.rl_login_enter).performClick();
        Intent started = waitForStarted(MyHome.class);
        first.run();
        return home(started);
    }

    /** A VIP month for the user logged in: the order made through the app's own client, paid as WeChat Pay tells the server. */
    protected static void buyVip() {
        try {
            String paymentno = new ApiClient(app()).readyForPay("1").getJSONObject("data").getString("paymentno");
            synchronized (server.store()) {
                server.store().wallet.pay(server.store(), paymentno);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a home (null: as the launcher would), which is left when the test ends. */
    protected static MyHome home(Intent intent) {
        ActivityController<MyHome> home = Robolectric.buildActivity(MyHome.class, intent).setup();
        homes.add(home);
        return home.get();
    }

    /**
     * The user leaves each test's homes at its end: a home left open polls the server every minute, and shows the
     * user's notices over a later test's screens (its prefs are the latest activity's, a static field).
     */
    @After
    public void leaveHomes() {
        for (ActivityController<MyHome> home : homes) {
            home.pause().stop().destroy();
        }
        homes.clear();
    }

    /** The seeded user 测试用户 at home. */
    protected static MyHome logInToHome() {
        return logInToHome("13800000000", "123456");
    }

    /**
     * The view with that id on the page of the pager now in sight, or null. A tab activity's decor view is a
     * namespace of its own, which the host's findViewById does not enter.
     */
    protected static <T extends View> T tabPage(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX() && page.findViewById(id) != null) {
                return page.findViewById(id);
            }
        }
        return null;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The view of the screen a fragment makes, once the fragment manager has made it and it has slid in (400 ms). */
    protected static View screen(Supplier<Fragment> fragment) {
        waitFor("the screen", () -> fragment.get() != null && fragment.get().getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return fragment.get().getView();
    }

    /** A picture file, as the gallery's document picker returns it. */
    protected static Intent picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /**
     * The device's media store: the pictures on the device (id n is the n-th file added) and the files the system
     * scans into it, as a camera's output is scanned when an app of target SDK 28 names a file for it.
     */
    public static class Gallery extends ContentProvider {
        final List<File> files = new ArrayList<>();

        Uri add(File file) {
            files.add(file);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
        }

        private File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection != null ? projection : new String[] {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME});
            for (int i = 0; i < files.size(); i++) {
                String id = String.valueOf(i + 1);
                boolean one = selection != null && selection.startsWith(MediaStore.Images.Media._ID);
                if (one && !id.equals(args[0]) || uri.getLastPathSegment().matches("\\d+") && !id.equals(uri.getLastPathSegment())) {
                    continue;
                }
                Object[] row = new Object[rows.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    String column = rows.getColumnName(c);
                    row[c] = column.equals(MediaStore.Images.Media.DATA) ? files.get(i).getPath()
                            : column.equals(MediaStore.Images.Media.SIZE) ? files.get(i).length()
                            : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? files.get(i).getName() : id;
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
