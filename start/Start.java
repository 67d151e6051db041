/*
 * The start: runs the real MainActivity in its host, Robolectric, as a device would, and forwards a
 * person's commands read from standard input (see the README). After each command it prints the
 * screen's texts and the video being played. Preferences and files persist in device-data/.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricPrompt;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.solrinia.indisplay.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AndroidKeyStoreProvider;

/**
 * Native graphics mode is needed for the shot command to draw real pixels into its bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the working directory; its parent, device-data, is what clear deletes.
     */
    final File saved = new File("device-data/app");
    ActivityController<MainActivity> controller;
    /**
     * The last prepared listener fired, so each listener the activity sets is fired once and not
     * again on every step.
     */
    MediaPlayer.OnPreparedListener prepared;
    /**
     * Text of the last toast already seen, so a toast is printed only when its text changes.
     */
    String toast = "";

    @Test
    public void run() throws Exception {
        // Registered before the first launch so the activity finds the key store provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Copies the previous session's saved data into Robolectric's data directory before
        // launching; copy does nothing if device-data/app does not exist.
        Path data = Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        copy(saved.toPath(), data);
        command("launch");
        for (String line; (line = input.readLine()) != null; ) {
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A failing command is printed with "! " and the loop goes on; data is still saved
            // afterwards.
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Skipping the copy after clear keeps the just-deleted device-data folder from being
            // written again.
            if (line.trim().equals("clear")) continue;
            copy(data, saved.toPath());
        }
        // At end of input the activity is torn down unless it is already destroyed.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    void command(String line) throws Exception {
        // Splits at the first space only: "type Site = a.com" gives "type" and "Site = a.com".
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        // Null before the first launch or after clear, so commands that use the activity throw
        // here and the run loop prints the error.
        Activity activity = controller == null ? null : controller.get();
        switch (words[0]) {
            case "launch": controller = Robolectric.buildActivity(MainActivity.class).setup(); break;
            case "type": {
                // "Login = loja" sets every EditText whose hint is "Login"; without " = value" the
                // field is cleared; a field with no hint only matches the word "null".
                String[] parts = argument.split(" = ", 2);
                for (View view : views(activity.getWindow().getDecorView())) {
                    if (view instanceof EditText && parts[0].equals(String.valueOf(((EditText) view).getHint()))) {
                        ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                    }
                }
                break;
            }
            case "tap": {
                View target = null;
                for (View view : views(activity.getWindow().getDecorView())) {
                    // The last visible matching button in tree order wins; buttons in the latest
                    // dialog are searched only when the activity has none, and without the isShown
                    // check.
                    if (view instanceof Button && view.isShown() && argument.equals(((Button) view).getText().toString())) target = view;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (target == null && dialog != null && dialog.isShowing()) {
                    for (View view : views(dialog.getWindow().getDecorView())) {
                        if (view instanceof Button && argument.equals(((Button) view).getText().toString())) target = view;
                    }
                }
                if (target == null) throw new IllegalArgumentException("no button " + argument);
                target.performClick();
                break;
            }
            case "touch": {
                long now = SystemClock.uptimeMillis();
                // A press at (400, 300) with a release 50 ms later, both sharing one down time, as
                // one touch.
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 300, 0));
                break;
            }
            case "key": {
                // "menu" becomes KEYCODE_MENU; an unknown name gives KEYCODE_UNKNOWN, which is
                // still dispatched as a down and an up.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument.toUpperCase());
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "rotate": {
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                // portrait is the new orientation: true when the current one is not portrait;
                // width and height in dp are swapped to match.
                boolean portrait = config.orientation != Configuration.ORIENTATION_PORTRAIT;
                config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                int width = config.screenWidthDp;
                config.screenWidthDp = config.screenHeightDp;
                config.screenHeightDp = width;
                controller.configurationChange(config);
                break;
            }
            case "tv": {
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                // Only the UI mode type bits are replaced, so other bits such as night mode are
                // kept; "on" selects television and anything else normal.
                config.uiMode = (config.uiMode & ~Configuration.UI_MODE_TYPE_MASK)
                        | ("on".equals(argument) ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
                controller.configurationChange(config);
                break;
            }
            case "secure":
                // "on" makes the lock screen secure; any other argument makes it insecure.
                shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure("on".equals(argument));
                break;
            case "kiosk": {
                // The activity's own component is made device owner; "on" allows lock task for the
                // app's package, and anything else sets an empty list.
                DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(activity, MainActivity.class);
                shadowOf(policy).setDeviceOwner(admin);
                policy.setLockTaskPackages(admin, "on".equals(argument) ? new String[]{activity.getPackageName()} : new String[0]);
                break;
            }
            case "credential":
                // "ok" passes the pending credential prompt; any other argument cancels it.
                if ("ok".equals(argument)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
                break;
            case "end": {
                VideoView video = video(activity);
                // Calling the completion listener directly stands in for the video ending.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                break;
            }
            case "wait":
                // Same stepping as the tests' run(), plus prepare() after each step; it uses
                // controller.get(), so it throws if nothing was launched.
                for (int i = 0; i < Double.parseDouble(argument) * 10; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    prepare(controller.get());
                }
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            // After close, print reports the app as closed.
            case "close": controller.pause().stop().destroy(); break;
            case "clear": {
                // Clears in this order: destroy the activity, forget it, delete saved copies,
                // clear each preferences file through the API so in-memory values go too, delete
                // app files, then drop every key.
                if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
                controller = null;
                delete(saved.getParentFile().toPath());
                Path data = Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
                File[] prefs = data.resolve("shared_prefs").toFile().listFiles();
                for (File file : prefs == null ? new File[0] : prefs) {
                    // The preferences name is the file name without ".xml".
                    RuntimeEnvironment.getApplication().getSharedPreferences(file.getName().replace(".xml", ""), 0).edit().clear().commit();
                }
                delete(data.resolve("files"));
                AndroidKeyStoreProvider.KEYS.clear();
                System.out.println("Dados do aparelho apagados; use launch.");
                // Returns before the idle and print at the end, since there is no activity to
                // show.
                return;
            }
            case "shot": {
                View root = activity.getWindow().getDecorView();
                // Sized to the decor view; if it has not been laid out yet, a zero width or height
                // makes createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(argument)) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
        // Runs posted UI work first, so the printed screen includes the command's effects.
        shadowOf(Looper.getMainLooper()).idle();
        print(controller == null ? null : controller.get());
    }

    void prepare(Activity activity) {
        VideoView video = video(activity);
        // Fires only a listener different from the last one fired, passing a new unprepared
        // MediaPlayer.
        if (video != null && shadowOf(video).getOnPreparedListener() != null && shadowOf(video).getOnPreparedListener() != prepared) {
            prepared = shadowOf(video).getOnPreparedListener();
            prepared.onPrepared(new MediaPlayer());
        }
    }

    void print(Activity activity) {
        // A finishing activity is reported as closed too.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            System.out.println("[aplicativo encerrado]");
            return;
        }
        prepare(activity);
        StringBuilder screen = new StringBuilder();
        // Tree order: EditText prints as [hint: text], Button as (text), other non-empty text with
        // newlines turned to spaces; EditText is checked first because EditText and Button are
        // both TextViews.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!view.isShown() || !(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (view instanceof EditText) screen.append("[").append(text.getHint()).append(": ").append(text.getText()).append("] ");
            else if (view instanceof Button) screen.append("(").append(text.getText()).append(") ");
            else if (text.length() > 0) screen.append(text.getText().toString().replace('\n', ' ')).append(" | ");
        }
        System.out.println(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder("diálogo: ");
            for (View view : views(dialog.getWindow().getDecorView())) {
                if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append(" | ");
            }
            System.out.println(texts);
        }
        // A missing toast text becomes "null"; a toast repeating the previous text is not printed
        // again.
        String latest = String.valueOf(ShadowToast.getTextOfLatestToast());
        if (ShadowToast.getLatestToast() != null && !latest.equals(toast)) System.out.println("aviso: " + latest);
        toast = latest;
        VideoView video = video(activity);
        if (video != null) {
            ShadowVideoView shadow = shadowOf(video);
            // Only the START state counts as playing; every other state prints as stopped,
            // followed by the file name of the URI when one is set.
            System.out.println("vídeo: " + (shadow.getCurrentVideoState() == ShadowVideoView.START ? "reproduzindo " : "parado ")
                    + (shadow.getVideoURIString() == null ? "" : new File(shadow.getVideoURIString()).getName()));
        }
    }

    VideoView video(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // The first VideoView in tree order; null if there is none.
            if (view instanceof VideoView) return (VideoView) view;
        }
        return null;
    }

    /**
     * Pre-order walk: a parent comes before its children, the root first.
     */
    static java.util.List<View> views(View root) {
        java.util.List<View> all = new java.util.ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    static void copy(Path from, Path to) throws Exception {
        // A missing source leaves the target untouched; otherwise the target is deleted first so
        // files gone from the source vanish from it as well.
        if (!Files.isDirectory(from)) return;
        delete(to);
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The walk starts with from itself, whose relative path is empty, so target
                // directories are created before the files under them.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path root) throws Exception {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when deleted; a failed File.delete only returns false and is not reported.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
