/*
 * Runs a full-screen video player for a signage display that signs in to a site's REST endpoints,
 * either with login and password or through a QR code approved from a phone, then keeps a
 * downloaded playlist in sync and plays it in a loop. The login screen and the player are built in
 * code and swapped with setContentView: loginScreen tears the player down and startPlayer builds
 * it, and each bumps generation so work queued under the previous screen is dropped. Network and
 * file work runs on the single worker thread and posts results back through the ui handler, which
 * applies a result only if its captured generation or pairEpoch still matches. The session token
 * is encrypted with an AES-GCM keystore key before it goes into SharedPreferences, and the
 * playlist catalog and video files live in the app's files directory. On a secured phone or
 * tablet, exiting, or signing out from the player, first needs the device credential.
 */
package br.com.solrinia.indisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Carries the HTTP status of an error response so poll can tell 401 and 403, which suspend the
     * session, apart from other failures, which only count as being offline.
     */
    static class ApiException extends IOException {
        final int code;
        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Every view change and every non-volatile shared field, such as playlist, index and the
     * pairing fields, is touched only from callbacks run on this main-thread handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs tasks one at a time in submission order, so a long video download delays any
     * login, pairing or cancel request queued behind it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    SharedPreferences prefs;
    FrameLayout player;
    VideoView video;
    TextView message;
    /**
     * True only while the player screen is up; it gates polling, playback, the touch and key
     * interception and how the logout action is authorized.
     */
    volatile boolean active = false;
    /**
     * Stops a new poll from starting while the previous one's worker task is still running; it is
     * set on the main thread and cleared in the worker's finally block.
     */
    volatile boolean busy = false;
    /**
     * Incremented whenever the player starts or stops; background tasks capture it and discard
     * their results, or abort downloads, once it has changed.
     */
    volatile int generation = 0;
    /**
     * Resolved site root that request appends its REST route to; it is also stored in the cached
     * catalog so loadCached can reject a catalog written for another site.
     */
    volatile String base = "";
    volatile String token = "";
    /**
     * Revision of the playlist now applied; poll sends it to the server, and resetting it to empty
     * forces the next poll to rebuild the whole playlist.
     */
    volatile String revision = "";
    /**
     * Human-readable player state sent to the server with every poll; playback callbacks and the
     * sync task both overwrite it.
     */
    volatile String status = "Aguardando programação";
    /**
     * Entries hold a local file name and title; the array is replaced as a whole, never edited in
     * place.
     */
    JSONArray playlist = new JSONArray();
    /**
     * Position in playlist; play reduces it modulo the playlist length before use.
     */
    int index = 0;
    Typeface font;

    // Controles ocultos: só aparecem após um gesto explícito do usuário.
    LinearLayout controls;
    EditText siteField, loginField, passwordField;
    Button connect;
    Button pairConnect;
    LinearLayout pairBox;
    TextView loginMessage;
    /**
     * Tracks the single credential request that may be pending; its begin, complete and cancel
     * calls decide which operation, if any, runs after the device credential prompt.
     */
    final ActionAuthorization authorization = new ActionAuthorization();
    CancellationSignal credentialSignal;
    /**
     * revealingGesture and remoteReveal swallow the rest of the touch or key press that revealed
     * the hidden controls, so that press cannot also hit a button.
     */
    boolean revealingGesture = false, remoteReveal = false, kioskStarted = false;
    /**
     * Posted 10 seconds after each showControls; a null check covers the case where loginScreen
     * has already dropped the panel.
     */
    final Runnable hideControls = () -> {
        if (controls != null) {
            controls.setVisibility(View.GONE);
        }
    };
    /**
     * Reschedules itself every 15 seconds while the player is active; it stops once active turns
     * false or the callback is removed, and poll itself skips a tick while an earlier sync is
     * still busy.
     */
    final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (active) {
                poll();
                ui.postDelayed(this, 15000);
            }
        }
    };

    /**
     * Posted 5 seconds after a playback error, which has already advanced index, so playback moves
     * on to the next video.
     */
    final Runnable retryPlayback = new Runnable() {
        @Override
        public void run() {
            if (active) {
                play();
            }
        }
    };

    // Pareamento por QR Code na tela de login.
    volatile int pairEpoch = 0;
    /**
     * Site, session id and secret of the QR pairing shown on screen; the secret never goes into
     * the QR code and is used only for polling and cancelling.
     */
    String pairSite = "", pairId = "", pairSecret = "";
    /**
     * Wall-clock time in milliseconds after which pollPair gives up, set to 180000 ms (3 minutes)
     * after the QR code appears.
     */
    long pairDeadline = 0;
    /**
     * True only while a QR code is showing and being polled; cancelPair and onDestroy clear it.
     */
    boolean pairing = false;

    /**
     * Posted on ui 2 seconds after each pairing answer, so at most one pairing poll is ever in
     * flight.
     */
    final Runnable pairTick = () -> pollPair();

    /**
     * Picks the first screen from stored state: the blocked flag shows the suspended message even
     * though the token is kept, an empty token shows the plain login form, and anything else
     * starts the player at once without contacting the server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones and tablets are held in landscape, while TVs keep the system's own orientation.
        setRequestedOrientation(isTv()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        prefs = getSharedPreferences("indisplay", MODE_PRIVATE);
        try {
            font = Typeface.createFromAsset(getAssets(), "Quicksand.ttf");
        } catch (Exception ignored) {
            // Fonte ausente não deve impedir o player.
        }
        base = prefs.getString("site", "");
        // If decryption fails, for example because the keystore key is gone, the stored token
        // counts as absent and the login form is shown.
        try {
            token = decrypt(prefs.getString("token", ""));
        } catch (Exception revoked) {
            token = "";
        }
        if (prefs.getBoolean("authorizationBlocked", false)) {
            loginScreen("Acesso suspenso pelo servidor. Confira o cadastro do display e conecte novamente.");
        } else if (token.isEmpty()) {
            loginScreen("");
        } else {
            startPlayer();
        }
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(5) is 7.5 and becomes 7.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Base label for all screens; the bundled font is applied only if it loaded in onCreate.
     */
    TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        if (font != null) {
            view.setTypeface(font);
        }
        return view;
    }

    /**
     * Rounded, semi-transparent fill with a thin light border, used as the base for fields and
     * buttons.
     */
    GradientDrawable bg(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(5));
        drawable.setStroke(dp(1), 0x55FFFFFF);
        return drawable;
    }

    /**
     * Single-line input 54dp tall with a 14dp top margin; the password flag only switches the
     * input type so the characters are masked.
     */
    EditText field(String hint, boolean password) {
        EditText view = new EditText(this);
        view.setSingleLine(true);
        view.setTextColor(Color.WHITE);
        view.setHintTextColor(0xFFC2C8DC);
        view.setHint(hint);
        view.setTextSize(16);
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setBackground(bg(0x18FFFFFF));
        view.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        view.setTypeface(font != null ? font : Typeface.DEFAULT, Typeface.NORMAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
        layout.setMargins(0, dp(14), 0, 0);
        view.setLayoutParams(layout);
        return view;
    }


    /**
     * Detects a TV from the UI mode type; this decides orientation, the two-pane login layout,
     * focus handling and whether exiting needs the device credential.
     */
    boolean isTv() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the empty catch-all set must
     * come last; focused and pressed both get the thicker 3dp outline.
     */
    Drawable focusBackground(int fill, int stroke) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = bg(fill);
        focused.setStroke(dp(3), 0xFFED8B42);
        GradientDrawable normal = bg(fill);
        normal.setStroke(dp(1), stroke);
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focused);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * A missing or unreadable asset leaves the ImageView empty; the image is kept out of focus and
     * accessibility as decoration.
     */
    ImageView assetImage(String path) {
        ImageView image = new ImageView(this);
        try (InputStream input = getAssets().open(path)) {
            image.setImageDrawable(Drawable.createFromStream(input, path));
        } catch (IOException ignored) {
            // A tela continua funcional mesmo se uma arte não estiver disponível.
        }
        image.setFocusable(false);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Letter spacing is given in ems, so 3dp is divided by the text size in pixels: at density 2
     * and 17sp, 6 / 34 gives about 0.18em.
     */
    TextView loginText(String value, int sizeSp, int color) {
        TextView view = text(value, sizeSp);
        view.setTextColor(color);
        view.setLetterSpacing(dp(3) / view.getTextSize());
        return view;
    }

    /**
     * The normal stroke is 1.5dp rounded and never under 1 pixel: density 1 gives round(1.5) = 2
     * px, and density 0.5 gives max(1, round(0.75)) = 1 px.
     */
    Drawable loginBackground(int fill, int stroke, int radiusDp, int focusStroke) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(fill);
        normal.setCornerRadius(dp(radiusDp));
        normal.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density * 1.5f)), stroke);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(fill);
        focused.setCornerRadius(dp(radiusDp));
        focused.setStroke(dp(2), focusStroke);
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focused);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Bumping pairEpoch makes every pending beginPair or pollPair callback ignore its result; the
     * session fields are copied before clearing because the server cancel runs later on the
     * worker.
     */
    void cancelPair() {
        pairEpoch++;
        pairing = false;
        ui.removeCallbacks(pairTick);

        // Cancela explicitamente no servidor a sessão pendente para permitir
        // um novo QR imediato.
        String cancelSite = pairSite;
        String cancelId = pairId;
        String cancelSecret = pairSecret;
        pairId = "";
        pairSecret = "";

        // A server cancel is sent only when a session was actually started; its failure is
        // swallowed because the session also expires on its own deadline.
        if (!cancelId.isEmpty()) {
            worker.execute(() -> {
                try {
                    request(cancelSite, "pair/cancel", "", new JSONObject()
                            .put("id", cancelId)
                            .put("secret", cancelSecret));
                } catch (Exception ignored) {
                    // Falha ao cancelar é ignorada.
                }
            });
        }
    }

    /**
     * Shows either the credential form with its two buttons or the QR box, never both.
     */
    void pairMode(boolean enabled) {
        siteField.setVisibility(enabled ? View.GONE : View.VISIBLE);
        loginField.setVisibility(enabled ? View.GONE : View.VISIBLE);
        passwordField.setVisibility(enabled ? View.GONE : View.VISIBLE);
        connect.setVisibility(enabled ? View.GONE : View.VISIBLE);
        pairConnect.setVisibility(enabled ? View.GONE : View.VISIBLE);
        pairBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates the site on the main thread, then resolves the server, starts a pairing session,
     * renders the QR code on the worker and finally swaps the form for the QR box on the main
     * thread, where pollPair takes over.
     */
    void beginPair() {
        String site;
        try {
            site = normalize(siteField.getText().toString());
        } catch (Exception badSite) {
            loginMessage.setText("Informe o site antes de conectar por QR Code.");
            return;
        }

        // Cancels any earlier session first, so its server state is released and its late
        // callbacks fail the epoch check against the new value captured next.
        cancelPair();
        int epoch = pairEpoch;
        pairConnect.setEnabled(false);
        connect.setEnabled(false);
        loginMessage.setText("Gerando QR Code…");

        worker.execute(() -> {
            try {
                String resolved = discoverServer(site);
                JSONObject response = request(resolved, "pair/start", "", new JSONObject());
                String id = response.getString("id");
                String secret = response.getString("secret");
                String code = response.getString("code");
                // The QR payload is a JSON object with a type tag, a version, the site the server
                // reports, the session id and the short code.
                String payload = new JSONObject()
                        .put("type", "displayplus-pair")
                        .put("v", 1)
                        .put("site", response.getString("site"))
                        .put("id", id)
                        .put("code", code)
                        .toString();

                // Encodes a 600x600 matrix and copies it into a bitmap pixel by pixel on the
                // worker thread, which keeps this loop of 360000 setPixel calls off the UI thread.
                BitMatrix matrix = new QRCodeWriter().encode(payload,
                        BarcodeFormat.QR_CODE, 600, 600);
                Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 600; y++) {
                    for (int x = 0; x < 600; x++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }

                ui.post(() -> {
                    // A result arriving after the user went back or started another session is
                    // dropped here.
                    if (epoch != pairEpoch) {
                        return;
                    }
                    pairSite = resolved;
                    pairId = id;
                    pairSecret = secret;
                    pairDeadline = System.currentTimeMillis() + 180000;
                    pairing = true;

                    pairBox.removeAllViews();
                    ImageView image = new ImageView(this);
                    image.setImageBitmap(bitmap);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setContentDescription("QR Code para conectar este aparelho");
                    // pairBox is emptied first, so a repeated pairing never stacks a second QR
                    // code or button.
                    pairBox.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(250)));
                    TextView help = loginText("No celular, abra Displays no painel e toque no display desejado para ler este código. Válido por 3 minutos.",
                            12, 0xFF858596);
                    pairBox.addView(help);
                    Button back = actionButton("VOLTAR AO LOGIN");
                    pairBox.addView(back);
                    // Going back cancels the server session and restores the form, with focus on
                    // the QR button for D-pad users.
                    back.setOnClickListener(v -> {
                        cancelPair();
                        pairMode(false);
                        loginMessage.setText("");
                        pairConnect.requestFocus();
                    });
                    pairMode(true);
                    back.requestFocus();
                    loginMessage.setText("");
                    pairConnect.setEnabled(true);
                    connect.setEnabled(true);
                    // The first status check comes 2 seconds after the code is shown.
                    ui.postDelayed(pairTick, 2000);
                });
            } catch (Exception e) {
                // Failures are shown only if no newer pairing attempt or cancel has happened
                // meanwhile.
                ui.post(() -> {
                    if (epoch == pairEpoch) {
                        pairConnect.setEnabled(true);
                        connect.setEnabled(true);
                        loginMessage.setText(friendly(e));
                    }
                });
            }
        });
    }

    /**
     * Each tick checks the deadline, then sends one pair/poll request with the captured session;
     * every outcome reschedules pairTick except approval, expiry or a stale epoch.
     */
    void pollPair() {
        if (!pairing) {
            return;
        }
        // Expiry cancels the session on the server as well, so the user must go back and generate
        // a new code.
        if (System.currentTimeMillis() > pairDeadline) {
            cancelPair();
            loginMessage.setText("QR Code expirado. Volte e gere outro.");
            return;
        }
        int epoch = pairEpoch;
        String site = pairSite;
        String id = pairId;
        String secret = pairSecret;
        worker.execute(() -> {
            try {
                JSONObject response = request(site, "pair/poll", "", new JSONObject()
                        .put("id", id)
                        .put("secret", secret));
                // Any state other than "ready" means the phone has not approved yet, and the next
                // tick is scheduled only if this session is still current.
                if (!"ready".equals(response.optString("state"))) {
                    ui.post(() -> {
                        if (epoch == pairEpoch && pairing) {
                            ui.postDelayed(pairTick, 2000);
                        }
                    });
                    return;
                }
                String nextToken = response.getString("token");
                String nextLogin = response.getString("login");
                // The token must be exactly 64 lowercase hex characters, or the response counts as
                // invalid and the retry path below runs.
                if (!nextToken.matches("[a-f0-9]{64}")) {
                    throw new IOException("Resposta inválida");
                }
                // Encryption runs on the worker because it may create the keystore key on first
                // use.
                String encrypted = encrypt(nextToken);
                ui.post(() -> {
                    if (epoch != pairEpoch || !pairing) {
                        return;
                    }
                    // commit is synchronous, so a failed write is known before switching screens;
                    // the stored password is removed because a paired device never had one.
                    boolean saved = prefs.edit()
                            .putString("site", site)
                            .putString("login", nextLogin)
                            .putString("token", encrypted)
                            .remove("password")
                            .putBoolean("authorizationBlocked", false)
                            .commit();
                    if (!saved) {
                        loginMessage.setText("Não foi possível salvar o login. Tente novamente.");
                        ui.postDelayed(pairTick, 2000);
                        return;
                    }
                    // Only after the save succeeds does the live session change; emptying revision
                    // and deleting the old catalog make the player download the new site's
                    // playlist from scratch.
                    base = site;
                    token = nextToken;
                    revision = "";
                    new File(getFilesDir(), "playlist.json").delete();
                    // Called after saving so the session that just succeeded is not cancelled on
                    // the server, since pairId has not been cleared yet at this point.
                    cancelPair();
                    startPlayer();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (epoch == pairEpoch && pairing) {
                        loginMessage.setText(friendly(e));
                        ui.postDelayed(pairTick, 2000);
                    }
                });
            }
        });
    }

    /**
     * Stops every player activity (pairing, pending credential prompt, lock task, polling, retries
     * and video) before building the login layout, and bumps generation so in-flight syncs and
     * logins are ignored.
     */
    void loginScreen(String reason) {
        cancelPair();
        cancelAuthorization();
        leaveKiosk();
        ui.removeCallbacks(hideControls);
        controls = null;
        active = false;
        generation++;
        ui.removeCallbacks(pollTask);
        ui.removeCallbacks(retryPlayback);
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Two panes are used on TVs or when the screen is at least 761dp wide; at 1280dp the form
        // is min(640, 589) = 589dp with padding max(24, 114) = 114dp, and the artwork gets 691dp
        // with padding max(60, 135) = 135dp.
        boolean twoPane = isTv() || getResources().getConfiguration().screenWidthDp >= 761;
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        // In single pane, at 400dp, the form takes the full width, and both paddings fall back to
        // their minimum of 24dp because (400 - 360) / 2 = 20 and (400 - 420) / 2 is negative.
        int formWidth = twoPane ? Math.min(640, Math.round(screenWidth * 0.46f)) : screenWidth;
        int formPadding = Math.max(24, (formWidth - 360) / 2);
        int heroWidth = twoPane ? screenWidth - formWidth : screenWidth;
        int heroPadding = Math.max(twoPane ? 60 : 24, (heroWidth - 420) / 2);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(twoPane ? 0xFFFFFFFF : 0xFF0B0A1F);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(twoPane ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(
                dp(formPadding),
                dp(40), dp(formPadding), dp(40));
        box.setBackgroundColor(twoPane ? 0xFFFFFFFF : 0xFF0B0A1F);
        root.addView(box, twoPane
                ? new LinearLayout.LayoutParams(dp(formWidth), MATCH_PARENT)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView heading = loginText("FAÇA SEU LOGIN AGORA", 17,
                twoPane ? 0xFF25234B : 0xFFFFFFFF);
        heading.setTextSize(16.8f);
        heading.setTypeface(font, Typeface.NORMAL);
        heading.setLetterSpacing(dp(3) / heading.getTextSize());
        box.addView(heading);
        TextView instruction = loginText("Entre com o seu usuário de acesso.", 11,
                twoPane ? 0xFF858596 : 0xB3FFFFFF);
        instruction.setTextSize(11.2f);
        instruction.setLetterSpacing(dp(2) / instruction.getTextSize());
        LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subtitleLayout.setMargins(0, dp(8), 0, dp(28));
        box.addView(instruction, subtitleLayout);

        siteField = field("site.com.br", false);
        siteField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        siteField.setText(base.replaceFirst("^https://", "").replaceFirst("^www\\.", ""));
        siteField.setContentDescription("Endereço do site, sem https ou www");
        loginField = field("Digite seu usuário", false);
        loginField.setText(prefs.getString("login", ""));
        loginField.setContentDescription("Usuário do display");
        passwordField = field("Digite sua senha", true);
        // A password saved by an earlier credential login is prefilled; if it is absent or cannot
        // be decrypted, the field stays empty.
        try {
            passwordField.setText(decrypt(prefs.getString("password", "")));
        } catch (Exception ignored) {
            // Credenciais locais antigas são opcionais.
        }
        passwordField.setContentDescription("Senha do display");
        // Generated ids let the explicit next-focus links below work for D-pad navigation between
        // fields and buttons.
        for (EditText editText : new EditText[]{siteField, loginField, passwordField}) {
            editText.setId(View.generateViewId());
            editText.setTextColor(twoPane ? 0xFF25234B : 0xFFFFFFFF);
            editText.setHintTextColor(twoPane ? 0xFFB4B4C0 : 0xB3FFFFFF);
            editText.setTextSize(14);
            editText.setPadding(dp(14), dp(13), dp(14), dp(13));
            editText.setIncludeFontPadding(false);
            editText.setTypeface(font != null ? font : Typeface.DEFAULT, Typeface.NORMAL);
            editText.setLetterSpacing(dp(2) / editText.getTextSize());
            editText.setBackground(loginBackground(twoPane ? 0xFFFFFFFF : 0x14FFFFFF,
                    twoPane ? 0xFFDDDDE3 : 0x47FFFFFF, 9,
                    twoPane ? 0xFF6756AA : 0xFFFFFFFF));
            editText.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(49)));
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        // Only the second and third fields get a top gap; the site field sits directly under the
        // subtitle margin.
        for (EditText editText : new EditText[]{loginField, passwordField}) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
            layoutParams.topMargin = dp(18);
            editText.setLayoutParams(layoutParams);
        }
        box.addView(siteField);
        box.addView(loginField);
        box.addView(passwordField);
        connect = new Button(this);
        connect.setId(View.generateViewId());
        connect.setText("ENTRAR NO DISPLAY PLUS");
        connect.setTextSize(10.5f);
        connect.setMinHeight(0);
        connect.setMinimumHeight(0);
        connect.setPadding(dp(13), dp(13), dp(13), dp(13));
        connect.setLetterSpacing(dp(3) / connect.getTextSize());
        if (font != null) {
            connect.setTypeface(font);
        }
        connect.setTextColor(Color.WHITE);
        connect.setBackground(loginBackground(0xFF1B2A57, 0xFF1B2A57, 8, 0xFF6756AA));
        LinearLayout.LayoutParams connectLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        connectLayout.setMargins(0, dp(36), 0, 0);
        box.addView(connect, connectLayout);

        pairConnect = new Button(this);
        pairConnect.setText("CONECTE POR QRCODE");
        pairConnect.setTextSize(10.5f);
        if (font != null) {
            pairConnect.setTypeface(font);
        }
        pairConnect.setLetterSpacing(dp(3) / pairConnect.getTextSize());
        pairConnect.setTextColor(Color.WHITE);
        pairConnect.setBackground(loginBackground(0xFF1B2A57, 0xFF1B2A57, 8, 0xFF6756AA));
        LinearLayout.LayoutParams pairButtonLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        pairButtonLayout.topMargin = dp(18);
        box.addView(pairConnect, pairButtonLayout);

        pairBox = new LinearLayout(this);
        pairBox.setOrientation(LinearLayout.VERTICAL);
        pairBox.setVisibility(View.GONE);
        box.addView(pairBox);
        pairConnect.setId(View.generateViewId());
        // Links the two buttons for D-pad up and down; the id is generated here because
        // pairConnect had none when it was added.
        connect.setNextFocusDownId(pairConnect.getId());
        pairConnect.setNextFocusUpId(connect.getId());
        pairConnect.setOnClickListener(v -> beginPair());

        loginMessage = loginText(reason, 12, 0xFFA13D2D);
        loginMessage.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
        // Keeps the message line collapsed whenever its text is empty, so every setText("") call
        // elsewhere also hides it.
        loginMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                loginMessage.setVisibility(
                        sequence.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        loginMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        box.addView(loginMessage);
        connect.setOnClickListener(v -> authenticate());
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the keyboard in the password field submits the form like the connect
        // button.
        passwordField.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            authenticate();
            return true;
        });
        siteField.setNextFocusDownId(loginField.getId());
        loginField.setNextFocusUpId(siteField.getId());
        loginField.setNextFocusDownId(passwordField.getId());
        passwordField.setNextFocusUpId(loginField.getId());
        passwordField.setNextFocusDownId(connect.getId());
        connect.setNextFocusUpId(passwordField.getId());
        // The logout button appears whenever any credential key is left, including the suspended
        // state; here active is false, so requestAuthorization signs out without a prompt.
        if (prefs.contains("token") || prefs.contains("password") || prefs.contains("login")) {
            Button logout = actionButton("DESLOGAR");
            logout.setTextColor(0xFF25234B);
            logout.setBackground(focusBackground(0xFFFFFFFF, 0xFFDDDDE3));
            box.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            logout.setOnClickListener(v -> requestAuthorization(ActionAuthorization.LOGOUT));
        }

        FrameLayout artworkPane = new FrameLayout(this);
        root.addView(artworkPane, twoPane
                ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, dp(360)));
        ImageView background = assetImage("login-background.jpg");
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artworkPane.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setPadding(dp(heroPadding), dp(twoPane ? 60 : 48),
                dp(heroPadding), dp(twoPane ? 60 : 48));
        artworkPane.addView(copy, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView logo = assetImage("display-logo.png");
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("Display Plus");
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A width of -1 is MATCH_PARENT; the logo height is a fractional dp value scaled by
        // density and rounded.
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(
                -1, Math.round((twoPane ? 57.96f : 50.60f)
                * getResources().getDisplayMetrics().density));
        logoLayout.setMargins(0, 0, 0, dp(twoPane ? 48 : 24));
        copy.addView(logo, logoLayout);
        TextView bannerTitle = loginText("Gerencie seus displays em um só lugar", 15, 0xFFFFFFFF);
        bannerTitle.setTextSize(15.3f);
        bannerTitle.setLetterSpacing(dp(3) / bannerTitle.getTextSize());
        // Weight 800 needs the API 28 Typeface.create overload; older versions fall back to plain
        // bold.
        bannerTitle.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(font, 800, false) : Typeface.create(font, Typeface.BOLD));
        bannerTitle.setLineSpacing(0, 1.3f);
        copy.addView(bannerTitle);
        TextView bannerText = loginText("O Display Plus conecta diversos displays de sua empresa, gerencie todos os vídeos em um único lugar.", 15, 0xCCFFFFFF);
        bannerText.setLetterSpacing(dp(2) / bannerText.getTextSize());
        bannerText.setLineSpacing(0, 1.76f);
        LinearLayout.LayoutParams bannerCopy = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bannerCopy.setMargins(0, dp(16), 0, 0);
        copy.addView(bannerText, bannerCopy);
        setContentView(scroll);
        // On TV the site field takes focus so the remote can start typing; elsewhere the container
        // takes focus so no field grabs it and pops up the keyboard.
        if (isTv()) {
            siteField.requestFocus();
        } else {
            box.setFocusableInTouchMode(true);
            box.requestFocus();
        }
        // O teclado não abre sozinho; quando aberto, o layout é redimensionado.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * While the login screen is up, a configuration change rebuilds it for the new size and puts
     * back typed text and the message; calling loginScreen also cancels any QR pairing in
     * progress, so the form returns.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (active || siteField == null) {
            return;
        }
        // Values are read before loginScreen replaces the fields, because it sets new texts from
        // preferences.
        String savedSite = siteField.getText().toString();
        String savedLogin = loginField.getText().toString();
        String savedPassword = passwordField.getText().toString();
        String savedMessage = loginMessage.getText().toString();
        loginScreen(savedMessage);
        siteField.setText(savedSite);
        loginField.setText(savedLogin);
        passwordField.setText(savedPassword);
    }

    /**
     * Throws on an unusable address; the callers show the exception's message or a fixed prompt.
     */
    String normalize(String input) throws Exception {
        return SiteAddress.normalize(input);
    }

    /**
     * Only an unknown host triggers a second attempt with the www variant, and only when that
     * variant differs from the input; any other failure propagates unchanged.
     */
    String discoverServer(String entered) throws Exception {
        try {
            return resolveServer(entered);
        } catch (UnknownHostException failed) {
            String fallback = SiteAddress.withWww(entered);
            if (fallback.equals(entered)) {
                throw failed;
            }

            // Tenta novamente com o endereço alternativo com www.
            return resolveServer(fallback);
        }
    }

    /**
     * Follows at most six redirects by hand, resolving each Location through SiteAddress.redirect,
     * and returns the base of the first URL that answers with a non-3xx status, whatever that
     * status is.
     */
    String resolveServer(String entered) throws Exception {
        String target = entered + "/?rest_route=/";
        for (int i = 0; i < 6; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            try {
                int statusCode = connection.getResponseCode();
                if (statusCode >= 300 && statusCode < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirecionamento inválido do site.");
                    }
                    target = SiteAddress.redirect(entered, target, location);
                } else {
                    return SiteAddress.baseFrom(target);
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Redirecionamentos em excesso no site.");
    }

    /**
     * Validates input, then resolves the server and logs in on the worker; a successful result is
     * saved and starts the player only if no screen change happened meanwhile.
     */
    void authenticate() {
        cancelPair();
        // A disabled connect button means a login is already in flight, so repeated taps or done
        // presses are ignored.
        if (!connect.isEnabled()) {
            return;
        }
        String login = loginField.getText().toString().trim();
        String passwordValue = passwordField.getText().toString();
        String site;
        try {
            site = normalize(siteField.getText().toString());
            // Throwing here routes the empty-field case through the same catch, which shows its
            // message.
            if (login.isEmpty() || passwordValue.isEmpty()) {
                throw new Exception("Preencha login e senha.");
            }
        } catch (Exception invalid) {
            loginMessage.setText(invalid.getMessage());
            return;
        }
        connect.setEnabled(false);
        loginMessage.setText("Conectando…");
        // The epoch is the player generation rather than pairEpoch, so a later loginScreen or
        // startPlayer makes this result obsolete.
        int epoch = generation;
        worker.execute(() -> {
            try {
                String resolved = discoverServer(site);
                JSONObject response = request(resolved, "login", "", new JSONObject()
                        .put("login", login).put("password", passwordValue));
                String newToken = response.getString("token");
                String encryptedToken = encrypt(newToken);
                // The password is stored encrypted next to the token so the form can prefill it
                // after a later sign-out or suspension.
                String encryptedPassword = encrypt(passwordValue);
                ui.post(() -> {
                    if (epoch != generation) {
                        return;
                    }
                    boolean saved = prefs.edit()
                            .putString("site", resolved)
                            .putString("login", login)
                            .putString("token", encryptedToken)
                            .putString("password", encryptedPassword)
                            .putBoolean("authorizationBlocked", false)
                            .commit();
                    if (!saved) {
                        connect.setEnabled(true);
                        loginMessage.setText("Não foi possível salvar o login no tablet. Tente novamente.");
                        return;
                    }
                    base = resolved;
                    token = newToken;
                    revision = "";
                    new File(getFilesDir(), "playlist.json").delete();
                    // The field is cleared before startPlayer replaces the screen, so the
                    // plaintext does not stay in the view.
                    passwordField.setText("");
                    startPlayer();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (epoch == generation) {
                        connect.setEnabled(true);
                        loginMessage.setText(friendly(e));
                    }
                });
            }
        });
    }

    /**
     * Builds the player and controls before showing them, restores the cached playlist so playback
     * starts offline, and posts pollTask immediately so the first sync does not wait 15 seconds.
     */
    void startPlayer() {
        active = true;
        generation++;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        player = new FrameLayout(this);
        player.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        player.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        message = text("Aguardando vídeos…", 20);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(30), dp(30), dp(30), dp(30));
        player.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        buildControls();
        setContentView(player);
        enterKiosk();
        loadCached();
        if (playlist.length() > 0) {
            play();
        }
        ui.removeCallbacks(pollTask);
        ui.post(pollTask);
    }

    /**
     * Sticky immersive mode lets the bars reappear briefly on a swipe and hide again, and
     * onWindowFocusChanged reapplies it after dialogs or prompts.
     */
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus && active) {
            immersive();
        }
    }

    /**
     * All or nothing: a site mismatch, a missing video file or any parse error leaves the playlist
     * empty and revision unchanged, so the next poll can rebuild the list.
     */
    void loadCached() {
        playlist = new JSONArray();
        try {
            File file = new File(getFilesDir(), "playlist.json");
            // The catalog file is read with a 1 MiB cap through read, which also closes the
            // stream.
            JSONObject data = new JSONObject(read(new FileInputStream(file), 1024 * 1024));
            if (!data.optString("site").equals(base)) {
                return;
            }
            JSONArray videos = data.getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                if (!new File(getFilesDir(), videos.getJSONObject(i).getString("file")).isFile()) {
                    return;
                }
            }
            playlist = videos;
            revision = data.getString("revision");
        } catch (Exception ignored) {
            // O fluxo será reconstruído no próximo polling.
        }
    }

    /**
     * Plays playlist[index] and reinstalls its listeners on every call; completion advances and
     * calls play again, while an error advances and retries after 5 seconds, so one bad file never
     * stops the rotation.
     */
    void play() {
        ui.removeCallbacks(retryPlayback);
        if (!active || video == null) {
            return;
        }
        if (playlist.length() == 0) {
            video.stopPlayback();
            message.setText("Aguardando vídeos.\nSelecione o conteúdo no painel Display Plus.");
            message.setVisibility(View.VISIBLE);
            status = "Aguardando vídeos";
            return;
        }
        try {
            // Keeps index in range after the playlist shrinks: index 5 with 3 videos becomes 2.
            index = index % playlist.length();
            JSONObject item = playlist.getJSONObject(index);
            File file = new File(getFilesDir(), item.getString("file"));
            message.setVisibility(View.GONE);
            // Playback starts only once the file is prepared, and status switches to playing at
            // that point.
            video.setOnPreparedListener(mp -> {
                // Um único vídeo é repetido em loop.
                mp.setLooping(playlist.length() == 1);
                mp.setVolume(1, 1);
                video.start();
                status = "Reproduzindo";
            });
            video.setOnCompletionListener(mp -> {
                index = (index + 1) % playlist.length();
                play();
            });
            // Returning true marks the error as handled, so the player does not also run its
            // completion listener.
            video.setOnErrorListener((mp, what, extra) -> {
                status = "Vídeo incompatível. Use MP4 H.264/AAC.";
                message.setText(status);
                message.setVisibility(View.VISIBLE);
                index = (index + 1) % playlist.length();
                ui.postDelayed(retryPlayback, 5000);
                return true;
            });
            video.setVideoURI(Uri.fromFile(file));
            // Focus goes to the video only when the controls are hidden, so D-pad focus inside the
            // visible panel is not stolen.
            if (controls == null || controls.getVisibility() != View.VISIBLE) {
                video.requestFocus();
            }
        } catch (Exception e) {
            status = "Falha ao abrir vídeo";
            message.setText(status);
            message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Snapshots the session on the main thread and syncs on the worker: a new revision makes every
     * video download, the catalog get written atomically and the playlist swap on the main thread,
     * while an unchanged revision leaves playback alone.
     */
    void poll() {
        if (busy || !active) {
            return;
        }
        busy = true;
        int epoch = generation;
        String site = base, auth = token, currentRevision = revision, currentStatus = status;
        worker.execute(() -> {
            try {
                JSONObject response = request(site, "playlist", auth,
                        new JSONObject().put("revision", currentRevision)
                                .put("status", currentStatus)
                                .put("app_version", "1.1.25"));
                String newRevision = response.getString("revision");
                // An unchanged revision means nothing to download; only the empty-playlist case
                // further down still calls play, to show the waiting message.
                if (!newRevision.equals(currentRevision)) {
                    JSONArray videos = response.getJSONArray("videos");
                    JSONArray ready = new JSONArray();
                    status = "Baixando nova programação";
                    for (int i = 0; i < videos.length(); i++) {
                        // Checked before each video so that signing out or a new login stops a
                        // long batch between downloads.
                        if (epoch != generation) {
                            return;
                        }
                        JSONObject item = videos.getJSONObject(i);
                        String url = item.getString("url");
                        // Video URLs must use https; a single http entry fails the whole sync
                        // through the offline path.
                        if (!"https".equalsIgnoreCase(new URI(url).getScheme())) {
                            throw new IOException("Vídeo sem HTTPS");
                        }
                        // The local name is video- plus a SHA-256 over site, URL and refresh key,
                        // so a new refresh key gives a new file while unchanged entries keep their
                        // name and skip downloading.
                        String file = "video-" + sha(site + "|" + url + "|"
                                + response.optString("refresh_key", "")) + ".mp4";

                        // A chave de atualização também é enviada na URL do download.
                        String target = url;
                        String refreshKey = response.optString("refresh_key", "");
                        if (!refreshKey.isEmpty()) {
                            target = Uri.parse(url).buildUpon()
                                    .appendQueryParameter("indisplay_refresh", refreshKey)
                                    .build().toString();
                        }

                        download(target, new File(getFilesDir(), file), epoch);
                        ready.put(new JSONObject().put("file", file)
                                .put("title", item.optString("title")));
                    }
                    if (epoch != generation) {
                        return;
                    }
                    JSONObject data = new JSONObject().put("site", site)
                            .put("revision", newRevision).put("muted", false).put("videos", ready);
                    // The catalog is written to a temporary file, synced to disk and then renamed
                    // over playlist.json, so a crash leaves either the old catalog or the complete
                    // new one.
                    File tmp = new File(getFilesDir(), "playlist.tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(data.toString().getBytes("UTF-8"));
                        out.getFD().sync();
                    }
                    // A generation change during the write discards the temporary file, so a
                    // catalog written for an old session never replaces the current one.
                    if (epoch != generation) {
                        tmp.delete();
                        return;
                    }
                    File catalog = new File(getFilesDir(), "playlist.json");
                    if (!tmp.renameTo(catalog)) {
                        throw new IOException("Falha ao salvar programação");
                    }
                    // The swap happens on the main thread and starts over from the first video;
                    // the old file is stopped before cleanup can delete it.
                    ui.post(() -> {
                        if (epoch != generation || !active) {
                            return;
                        }
                        video.stopPlayback();
                        playlist = ready;
                        revision = newRevision;
                        index = 0;
                        play();
                        // Runs after the new list is in place and deletes every video- file that
                        // the new list no longer names.
                        cleanup(ready);
                    });
                } else if (playlist.length() == 0) {
                    ui.post(() -> {
                        if (epoch == generation) {
                            play();
                        }
                    });
                }
            } catch (ApiException security) {
                // 401 and 403 suspend the session on the main thread, unless the screen has
                // changed meanwhile; other API errors are handled like a lost connection.
                if (security.code == 401 || security.code == 403) {
                    ui.post(() -> {
                        if (epoch == generation) {
                            suspendAuthorization();
                        }
                    });
                } else {
                    offline(security, epoch);
                }
            } catch (Exception offline) {
                offline(offline, epoch);
            } finally {
                // Cleared on every exit, including the early returns for a changed generation, so
                // the next pollTask tick can sync again.
                busy = false;
            }
        });
    }

    /**
     * Records the failure for the next status report; the on-screen message appears only when
     * there is nothing to play, so a cached playlist keeps running through outages.
     */
    void offline(Exception cause, int expected) {
        status = "Sem sincronização: " + friendly(cause);
        ui.post(() -> {
            if (expected == generation && active && playlist.length() == 0) {
                message.setText(status + "\nTentaremos novamente automaticamente.");
                message.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Keeps only the files the given list names; an empty list removes every video- file, as
     * disconnect needs, and partial downloads whose names begin with video- are removed too.
     */
    void cleanup(JSONArray ready) {
        Set<String> files = new HashSet<>();
        for (int i = 0; i < ready.length(); i++) {
            files.add(ready.optJSONObject(i).optString("file"));
        }
        File dir = getFilesDir();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().startsWith("video-") && !files.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Skips any destination that already exists with content; otherwise streams into a .part file,
     * checks free space and the size, syncs, and renames into place, while the finally block
     * removes any leftover partial file.
     */
    void download(String url, File destination, int expected) throws Exception {
        if (destination.isFile() && destination.length() > 0) {
            return;
        }
        File temporary = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connection(url);
            int statusCode = connection.getResponseCode();
            if (statusCode != 200) {
                throw new IOException("Download retornou HTTP " + statusCode);
            }
            long expectedBytes = connection.getContentLengthLong();
            // A missing Content-Length yields -1, which passes this check; otherwise the download
            // must leave at least 32 MiB free, so 100 MiB needs more than 132 MiB usable.
            if (expectedBytes > getFilesDir().getUsableSpace() - 32 * 1024 * 1024) {
                throw new IOException("Espaço insuficiente no tablet");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                // total grows in the loop update, after each write, so it counts only bytes
                // already written.
                for (int read; (read = input.read(buffer)) != -1; total += read) {
                    // Aborts mid-file when the session changes or free space drops under 16 MiB;
                    // the finally block then deletes the partial file.
                    if (expected != generation) {
                        throw new IOException("Cancelado");
                    }
                    if (getFilesDir().getUsableSpace() < 16 * 1024 * 1024) {
                        throw new IOException("Espaço insuficiente no tablet");
                    }
                    output.write(buffer, 0, read);
                }
                // An empty body always fails, and a body whose size differs from a declared length
                // fails; with an unknown length any non-empty body is accepted.
                if (total == 0 || (expectedBytes >= 0 && total != expectedBytes)) {
                    throw new IOException("Download incompleto");
                }
                output.getFD().sync();
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Não foi possível salvar vídeo");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temporary.delete();
        }
    }

    /**
     * Follows at most six redirects by hand, requiring https on every hop and resolving a relative
     * Location against the current URL; the returned connection already has its status read, and
     * the caller must disconnect it.
     */
    HttpURLConnection connection(String target) throws Exception {
        URL next = new URL(target);
        for (int i = 0; i < 6; i++) {
            if (!"https".equalsIgnoreCase(next.getProtocol())) {
                throw new IOException("HTTPS obrigatório");
            }
            HttpURLConnection c = (HttpURLConnection) next.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Display Plus/1.1.25 Android");
            int code = c.getResponseCode();
            if (code < 300 || code >= 400) {
                return c;
            }
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (location == null) {
                throw new IOException("Redirecionamento inválido");
            }
            next = new URL(next, location);
        }
        throw new IOException("Redirecionamentos em excesso");
    }

    /**
     * POSTs the JSON body to the plugin route; a redirect is an error, and any 4xx or 5xx with a
     * JSON body or no body becomes an ApiException carrying the status and the server's message.
     */
    JSONObject request(String site, String action, String auth, JSONObject body) throws Exception {
        String target = site + "/?rest_route=/indisplay/v1/" + action;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // The token header is sent only when auth is non-empty, which is how login and the pair
        // calls go out without it.
        if (!auth.isEmpty()) {
            connection.setRequestProperty("X-Indisplay-Token", auth);
        }
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
            // getResponseCode sends the request and waits for the answer; the body must already be
            // written by then.
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new IOException("Use o endereço final HTTPS do site, com ou sem www conforme configurado.");
            }
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new ApiException(code, "HTTP " + code);
            }
            String responseText = read(stream, 2 * 1024 * 1024);
            JSONObject response;
            try {
                response = new JSONObject(responseText);
            } catch (Exception invalid) {
                throw new IOException("Resposta inválida. Verifique o plugin e o endereço do site.");
            }
            if (code >= 400) {
                throw new ApiException(code, response.optString("message", "HTTP " + code));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 up to maximum bytes and closes it; the check runs before
     * each write, so exactly maximum bytes passes and one byte more fails.
     */
    static String read(InputStream raw, int maximum) throws IOException {
        try (InputStream input = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (out.size() + read > maximum) {
                    throw new IOException("Resposta muito grande");
                }
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, two per byte.
     */
    String sha(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for (byte b : hash) {
            result.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return result.toString();
    }

    /**
     * Creates the AES key under the fixed alias on first use with GCM and no padding; the key
     * stays in the Android keystore, and if it is ever lost, every stored value becomes
     * undecryptable.
     */
    SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("indisplay-token")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("indisplay-token",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("indisplay-token", null);
    }

    /**
     * The cipher picks a fresh random IV on each call; the result is the Base64 IV, a colon, then
     * the Base64 ciphertext with its authentication tag.
     */
    String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt; empty input means nothing was stored, and altered or foreign data fails
     * the GCM tag check and throws, which callers treat as no stored value.
     */
    String decrypt(String value) throws Exception {
        if (value.isEmpty()) {
            return "";
        }
        // Splitting on ":" is safe because standard Base64 output never contains a colon.
        String[] parts = value.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * Unknown host and timeouts get a generic offline text, other errors show their own message,
     * and a null message gets a fallback.
     */
    String friendly(Exception error) {
        if (error instanceof UnknownHostException || error instanceof SocketTimeoutException) {
            return "Sem conexão com o servidor";
        }
        return error.getMessage() == null ? "Falha de conexão" : error.getMessage();
    }

    /**
     * Removes the credentials first and stops only if that write fails, keeping the session
     * running; the site is kept so the form stays prefilled.
     */
    void disconnect(String reason) {
        // Só sai da sessão se o login for de fato removido.
        if (!prefs.edit().remove("token").remove("password").remove("login")
                .remove("authorizationBlocked").commit()) {
            Toast.makeText(this, "Não foi possível remover o login. Tente novamente.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        token = "";
        revision = "";
        playlist = new JSONArray();
        index = 0;
        loginScreen(reason);
        // File removal runs on the single worker, so it waits for any queued sync, which meanwhile
        // sees the bumped generation and stops.
        worker.execute(() -> {
            new File(getFilesDir(), "playlist.json").delete();
            new File(getFilesDir(), "playlist.tmp").delete();
            cleanup(new JSONArray());
        });
    }

    /**
     * Keeps token and login but sets the blocked flag, so later launches open on the suspended
     * login screen until a new login or pairing clears it.
     */
    void suspendAuthorization() {
        // Mantém o login salvo e marca o acesso como suspenso.
        prefs.edit().putBoolean("authorizationBlocked", true).commit();
        revision = "";
        playlist = new JSONArray();
        loginScreen("Acesso suspenso pelo servidor. Seu login está salvo. Confira o cadastro do display e conecte novamente.");
    }

    /**
     * Shared styling for panel and login buttons, with the orange outline when focused or pressed.
     */
    Button actionButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setLetterSpacing(dp(3) / button.getTextSize());
        if (font != null) {
            button.setTypeface(font);
        }
        button.setBackground(focusBackground(0x2214255C, 0x77FFFFFF));
        return button;
    }

    /**
     * Builds the hidden top panel with exit and logout; both buttons go through
     * requestAuthorization, which decides whether the device credential is needed.
     */
    void buildControls() {
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(16), dp(12), dp(16), dp(12));
        controls.setBackgroundColor(0xCC14255C);
        controls.setElevation(dp(12));
        Button exit = actionButton("SAIR DO APLICATIVO");
        Button logout = actionButton("DESLOGAR");
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(54), 1);
        left.setMargins(0, 0, dp(12), 0);
        controls.addView(exit, left);
        controls.addView(logout, new LinearLayout.LayoutParams(0, dp(54), 1));
        controls.setVisibility(View.GONE);
        player.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        exit.setOnClickListener(v -> requestAuthorization(ActionAuthorization.EXIT));
        logout.setOnClickListener(v -> requestAuthorization(ActionAuthorization.LOGOUT));
    }

    /**
     * Every call restarts the 10-second auto-hide timer, so steady interaction keeps the panel
     * open.
     */
    void showControls() {
        if (!active || controls == null) {
            return;
        }
        boolean wasHidden = controls.getVisibility() != View.VISIBLE;
        controls.setVisibility(View.VISIBLE);
        // Na TV, o foco vai para o painel apenas quando ele acaba de aparecer.
        if (isTv() && wasHidden) {
            controls.getChildAt(0).requestFocus();
        }
        controls.bringToFront();
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, 10000);
    }

    /**
     * The first touch while the panel is hidden only reveals it and consumes the whole gesture
     * through up or cancel; touches while visible pass through and restart the hide timer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (active && controls != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Um toque oculto apenas revela o painel, sem acionar o botão.
                revealingGesture = controls.getVisibility() != View.VISIBLE;
                showControls();
            }
            if (revealingGesture) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    revealingGesture = false;
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * D-pad, enter and menu keys get the same treatment: the first press while hidden reveals the
     * panel and its events are consumed until the key comes up, so its key up cannot click the
     * newly focused button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean navigation = code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MENU;
        if (active && navigation && controls != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && controls.getVisibility() != View.VISIBLE) {
                remoteReveal = true;
                showControls();
                return true;
            }
            if (remoteReveal) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    remoteReveal = false;
                }
                return true;
            }
            // With the panel already visible, navigation passes through and each press postpones
            // hiding; other keys are not intercepted here, and back goes to onBackPressed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                showControls();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Enters lock task mode only when device policy allows this package; otherwise the player runs
     * as a normal activity and kioskStarted stays false.
     */
    void enterKiosk() {
        try {
            DevicePolicyManager manager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            if (manager != null && manager.isLockTaskPermitted(getPackageName())) {
                startLockTask();
                kioskStarted = true;
            }
        } catch (SecurityException ignored) {
            kioskStarted = false;
        }
    }

    void leaveKiosk() {
        if (kioskStarted) {
            try {
                stopLockTask();
            } catch (IllegalStateException | SecurityException ignored) {
                // A plataforma pode já ter encerrado o lock task.
            }
            kioskStarted = false;
        }
    }

    /**
     * Logout outside the player, on TV or without a secure lock goes straight through, and exit on
     * TV also goes straight through; on a secured phone or tablet both need the device credential,
     * and without a secure lock exit is refused with a dialog.
     */
    void requestAuthorization(int operation) {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean secure = keyguard != null && keyguard.isDeviceSecure();
        if (operation == ActionAuthorization.LOGOUT && (!active || isTv() || !secure)) {
            // Fora do player, na TV ou sem bloqueio seguro, desloga sem pedir a credencial do aparelho.
            cancelAuthorization();
            disconnect("Login removido. Informe os dados para conectar.");
            return;
        }
        // Only exit and logout are handled, and a second request while one is pending is ignored.
        if (operation != ActionAuthorization.EXIT && operation != ActionAuthorization.LOGOUT
                || authorization.pending()) {
            return;
        }
        if (isTv()) {
            // Na TV, sai sem pedir a credencial do aparelho.
            exitApplication();
            return;
        }
        if (!secure) {
            // Dismissing the dialog puts back immersive mode, since the dialog shows the system
            // bars.
            new AlertDialog.Builder(this)
                    .setTitle("Proteção do aparelho necessária")
                    .setMessage("Configure uma senha, PIN ou padrão de bloqueio nas configurações do Android. Sem essa proteção, não é possível sair do aplicativo neste tablet. Deslogar continua disponível.")
                    .setPositiveButton("ENTENDI", (dialog, which) -> {
                        if (active) {
                            immersive();
                        }
                    }).show();
            return;
        }

        // A zero id means the request was not started, so no prompt is shown.
        int requestId = authorization.begin(operation, generation);
        if (requestId == 0) {
            return;
        }
        // Auto-hide stops while the prompt is up; finishAuthorization shows the panel again and
        // restarts the timer.
        ui.removeCallbacks(hideControls);
        try {
            // API 30 and later use BiometricPrompt limited to the device credential; older
            // versions launch the confirm-credential screen with the request id as its request
            // code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                credentialSignal = new CancellationSignal();
                BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                        .setTitle("Autorizar saída do Display Plus")
                        .setDescription("Confirme a senha, PIN ou padrão de bloqueio deste aparelho.")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();
                prompt.authenticate(credentialSignal, getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                finishAuthorization(requestId, true);
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence text) {
                                finishAuthorization(requestId, false);
                            }
                        });
            } else {
                Intent intent = keyguard.createConfirmDeviceCredentialIntent(
                        "Autorizar saída do Display Plus",
                        "Confirme a senha, PIN ou padrão de bloqueio deste aparelho.");
                if (intent == null) {
                    finishAuthorization(requestId, false);
                } else {
                    startActivityForResult(intent, requestId);
                }
            }
        } catch (RuntimeException unavailable) {
            finishAuthorization(requestId, false);
            Toast.makeText(this,
                    "Não foi possível confirmar a senha do tablet. A ação foi bloqueada.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * complete returns the operation to run only for a successful, current request; anything else
     * just restores immersive mode and the panel if the player is still active.
     */
    void finishAuthorization(int requestId, boolean success) {
        int operation = authorization.complete(requestId, success, generation);
        if (!authorization.pending()) {
            credentialSignal = null;
        }
        if (operation == ActionAuthorization.EXIT) {
            exitApplication();
        } else if (operation == ActionAuthorization.LOGOUT) {
            disconnect("Login removido. Informe os dados para conectar.");
        } else if (active) {
            // Volta ao modo imersivo após a janela de autenticação.
            immersive();
            showControls();
        }
    }

    /**
     * Clears the pending request and dismisses an open BiometricPrompt; a confirm-credential
     * screen already launched still returns a result, which then matches no pending request.
     */
    void cancelAuthorization() {
        authorization.cancel();
        if (credentialSignal != null) {
            credentialSignal.cancel();
            credentialSignal = null;
        }
    }

    /**
     * Only request codes of 1001 and above go to finishAuthorization, where RESULT_OK counts as
     * success.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request >= 1001) {
            finishAuthorization(request, result == RESULT_OK);
        }
    }

    /**
     * Stops the player the same way loginScreen does, leaves lock task mode, since the task cannot
     * be closed while pinned, and finishes the whole task.
     */
    void exitApplication() {
        active = false;
        generation++;
        ui.removeCallbacks(pollTask);
        ui.removeCallbacks(retryPlayback);
        ui.removeCallbacks(hideControls);
        if (video != null) {
            video.stopPlayback();
        }
        leaveKiosk();
        // Encerra todas as activities da tarefa.
        finishAndRemoveTask();
    }
    /**
     * During playback back only reveals the controls, on the login screen it closes an open QR
     * box, and otherwise it falls through to the default.
     */
    @Override
    public void onBackPressed() {
        if (active) {
            // Durante a reprodução, voltar apenas mostra os controles.
            showControls();
        } else if (pairBox != null && pairBox.getVisibility() == View.VISIBLE) {
            cancelPair();
            pairMode(false);
            loginMessage.setText("");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops polling, retries and auto-hide while in the background; onResume posts polling again,
     * and a sync already running still finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(hideControls);
        ui.removeCallbacks(pollTask);
        ui.removeCallbacks(retryPlayback);
        if (video != null && active) {
            video.pause();
        }
    }

    /**
     * Resumes with the controls hidden, reapplies immersive mode and keep-screen-on, restarts the
     * video and polls right away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (active) {
            // A retomada começa com os controles ocultos.
            hideControls.run();
            immersive();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (video != null) {
                video.start();
            }
            ui.removeCallbacks(pollTask);
            ui.post(pollTask);
        }
    }

    /**
     * Invalidates every pending pairing, login and sync callback, drops all handler messages and
     * interrupts the worker, so no result reaches views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        pairEpoch++;
        pairing = false;
        active = false;
        generation++;
        ui.removeCallbacksAndMessages(null);
        if (video != null) {
            video.stopPlayback();
        }
        worker.shutdownNow();
        cancelAuthorization();
        super.onDestroy();
    }
}
