/*
 * Runs MainActivity under Robolectric against a SiteStub server that is started fresh before each
 * test and stopped after it. The admin helper changes what that site serves: videos, revocations,
 * pairing approvals, redirects and refresh keys. The tests then drive the app through its views
 * and listeners and check what they show and store. Helpers share the controller field and the
 * site address, so a test must launch or log in before it touches the controller. run() advances
 * real time and the paused main looper together, so both network replies and posted UI work are
 * processed.
 */
package br.com.solrinia.indisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.AndroidKeyStoreProvider;
import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * JUnit creates a new temporary folder per test and deletes it afterwards; videos() fills
     * folders here that the site is told to serve.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SiteStub site;
    String address;
    ActivityController<MainActivity> controller;

    @Before
    public void startSite() throws Exception {
        // Has to happen before any launch so the activity can find an "AndroidKeyStore" provider;
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so repeating it in every test is harmless.
        Security.addProvider(new AndroidKeyStoreProvider());
        site = SiteStub.start();
        // The same host:port string is typed into the site field and passed with each admin
        // command, so the app and the commands name one site.
        address = "display.test:" + site.port();
    }

    @After
    public void stopSite() {
        // Runs after every test, failing ones included, so no test reuses another's site.
        site.stop();
    }

    MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible; each launch
        // replaces controller, so later pause/stop calls act on the most recent activity only.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Each step sleeps 100 ms of real time for background work against the site, then moves the
     * main looper clock forward 100 ms so posted and delayed UI tasks run; run(2.5) gives 25
     * steps, about 2.5 s of both clocks.
     */
    void run(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Splits on '?': "videos?login=loja&folder=/tmp/x" gives the command "videos" and the query
     * "login=loja&folder=/tmp/x"; a command with no '?' throws ArrayIndexOutOfBoundsException, and
     * anything after a second '?' is dropped.
     */
    String admin(String command) throws Exception {
        return site.command(command.split("\\?")[0], SiteStub.query(command.split("\\?")[1]), address).toString();
    }

    /**
     * Always launches a new activity, so every call starts from the saved preferences.
     */
    MainActivity login(String siteText, String user, String password) throws Exception {
        MainActivity activity = launch();
        activity.siteField.setText(siteText);
        activity.loginField.setText(user);
        activity.passwordField.setText(password);
        activity.connect.performClick();
        // The 2 s wait lets the connect request finish; the activity returned may still show the
        // form with an error, which loginErrorsAreShownInTheForm relies on.
        run(2);
        return activity;
    }

    File videos(String... names) throws Exception {
        File dir = folder.newFolder();
        // Each file holds "video " plus its name, so no file is empty and no two files have the
        // same content.
        for (String name : names) Files.writeString(new File(dir, name).toPath(), "video " + name);
        return dir;
    }

    String playing(MainActivity activity) {
        // Only the last path segment of the URI is kept, so it can be looked up in getFilesDir().
        return new File(shadowOf(activity.video).getVideoURIString()).getName();
    }

    @Test
    public void launchShowsLoginThenPlayerWithSavedTokenAndSuspendedMessageWhenBlocked() throws Exception {
        // With nothing saved yet the login form shows an empty message.
        assertEquals("", launch().loginMessage.getText().toString());
        MainActivity player = login(address, "loja", "senha123");
        assertTrue(player.active);
        // Destroying the first activity and launching again shows that the saved token alone
        // brings the player back, with no new login.
        controller.pause().stop().destroy();
        assertTrue(launch().active);
        // commit() writes synchronously, so the next launch already sees the flag.
        player.prefs.edit().putBoolean("authorizationBlocked", true).commit();
        assertTrue(launch().loginMessage.getText().toString().startsWith("Acesso suspenso pelo servidor."));
    }

    @Test
    public void loginSavesEncryptedTokenAndPlayerDownloadsPlaysLoopsAndCleansUp() throws Exception {
        // The site is given its videos before login, so the first sync already finds two files.
        admin("videos?login=loja&folder=" + videos("a.mp4", "b.mp4").getPath());
        MainActivity activity = login(address, "loja", "senha123");
        // The stored form holds a ':' separator and decrypts back to the 64-character token kept
        // in memory.
        assertTrue(activity.prefs.getString("token", "").contains(":"));
        assertEquals(activity.token, activity.decrypt(activity.prefs.getString("token", "")));
        assertEquals(64, activity.token.length());
        String first = playing(activity);
        assertTrue(new File(activity.getFilesDir(), first).isFile());
        assertTrue(new File(activity.getFilesDir(), "playlist.json").isFile());
        // Calling the completion listener directly stands in for the end of playback; with two
        // videos the second completion wraps back to the first.
        shadowOf(activity.video).getOnCompletionListener().onCompletion(null);
        String second = playing(activity);
        assertFalse(first.equals(second));
        shadowOf(activity.video).getOnCompletionListener().onCompletion(null);
        assertEquals(first, playing(activity));
        admin("videos?login=loja&folder=" + videos("c.mp4").getPath());
        // 16 s is the wait these tests allow for the player to pick up a change made on the site.
        run(16);
        assertFalse(new File(activity.getFilesDir(), first).exists());
        assertFalse(new File(activity.getFilesDir(), second).exists());
        assertTrue(new File(activity.getFilesDir(), playing(activity)).isFile());
        // An empty folder leaves the player waiting.
        admin("videos?login=loja&folder=" + folder.newFolder().getPath());
        run(16);
        assertTrue(activity.message.getText().toString().startsWith("Aguardando vídeos"));
    }

    @Test
    public void revokedTokenSuspendsAndKeepsLogin() throws Exception {
        MainActivity activity = login(address, "loja", "senha123");
        admin("revoke?login=loja");
        run(16);
        // After revocation the player is inactive, but the login field still holds the saved user.
        assertFalse(activity.active);
        assertTrue(activity.loginMessage.getText().toString().contains("Seu login está salvo"));
        assertEquals("loja", activity.loginField.getText().toString());
    }

    @Test
    public void qrPairingSavesTokenAndStartsPlayer() throws Exception {
        MainActivity activity = launch();
        // Without a site address, pairing fails locally with a message and shows no pairing box.
        activity.pairConnect.performClick();
        assertEquals("Informe o site antes de conectar por QR Code.", activity.loginMessage.getText().toString());
        activity.siteField.setText(address);
        activity.pairConnect.performClick();
        run(1);
        assertEquals(View.VISIBLE, activity.pairBox.getVisibility());
        run(2.5);
        // Approves the single pending pairing by its code; the site's reply text contains "true"
        // on success.
        assertTrue(admin("approve?login=recepcao&code=" + site.pairings.values().iterator().next().code).contains("true"));
        // The waits before and after the approval give the app time to poll for the pairing
        // result.
        run(2.5);
        assertTrue(activity.active);
        assertEquals("recepcao", activity.prefs.getString("login", ""));
    }

    @Test
    public void backOnPairingCancelsItOnTheSite() throws Exception {
        MainActivity activity = launch();
        activity.siteField.setText(address);
        activity.pairConnect.performClick();
        run(1);
        // Back during pairing closes the box, and the site's pairing list is left empty.
        activity.onBackPressed();
        run(1);
        assertEquals(View.GONE, activity.pairBox.getVisibility());
        assertTrue(site.pairings.isEmpty());
    }

    @Test
    public void touchKeyAndBackRevealControlsThatHideAfterTenSeconds() throws Exception {
        MainActivity activity = login(address, "loja", "senha123");
        assertEquals(View.GONE, activity.controls.getVisibility());
        // The menu key shows the controls; 11 s of looper time, past the ten seconds the test name
        // gives, hides them again; back then shows them instead of leaving.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, activity.controls.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
    }

    @Test
    public void exitNeedsSecureLockAndCredential() throws Exception {
        MainActivity activity = login(address, "loja", "senha123");
        // Controls are reached by position: index 0 is exit, index 1 is the control the kiosk and
        // logout tests click.
        Button exit = (Button) activity.controls.getChildAt(0);
        exit.performClick();
        // Without a secure lock screen, exit only shows a dialog and the activity keeps running.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        exit.performClick();
        // Idle so the credential prompt has been opened before its outcome is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        // 10 is the user-cancel code that Start passes by name; a cancelled prompt must not finish
        // the activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelado");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "television")
    public void exitOnTvNeedsNoCredential() throws Exception {
        // Under the television qualifier, exit finishes at once with no credential step.
        MainActivity activity = login(address, "loja", "senha123");
        ((Button) activity.controls.getChildAt(0)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kioskStartsWithPlayerWhenPermittedAndStopsOnLeaving() throws Exception {
        // Makes a component the device owner and allows lock task for the app's package, so the
        // player may start kiosk mode.
        android.app.admin.DevicePolicyManager policy = (android.app.admin.DevicePolicyManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName admin = new android.content.ComponentName("br.com.solrinia.indisplay", "Admin");
        shadowOf(policy).setDeviceOwner(admin);
        policy.setLockTaskPackages(admin, new String[]{"br.com.solrinia.indisplay"});
        MainActivity activity = login(address, "loja", "senha123");
        assertTrue(activity.kioskStarted);
        ((Button) activity.controls.getChildAt(1)).performClick();
        assertFalse(activity.kioskStarted);
    }

    @Test
    public void logoutRemovesLoginPlaylistAndVideos() throws Exception {
        admin("videos?login=loja&folder=" + videos("a.mp4").getPath());
        MainActivity activity = login(address, "loja", "senha123");
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        ((Button) activity.controls.getChildAt(1)).performClick();
        // The token stays until the credential succeeds; logout runs only after the successful
        // prompt.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.prefs.contains("token"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        run(1);
        assertFalse(activity.prefs.contains("token"));
        assertFalse(activity.prefs.contains("login"));
        // Counts remaining files whose names start with "video-" or "playlist"; logout must leave
        // none.
        assertEquals(0, activity.getFilesDir().list((dir, name) -> name.startsWith("video-") || name.startsWith("playlist")).length);
        assertEquals("", activity.loginField.getText().toString());
    }

    @Test
    public void configurationChangeKeepsTypedValues() {
        MainActivity activity = launch();
        activity.siteField.setText("exemplo.com.br");
        activity.loginField.setText("loja");
        // A copy of the current configuration is enough to trigger the change path; typed text
        // must survive it.
        controller.configurationChange(new android.content.res.Configuration(activity.getResources().getConfiguration()));
        assertEquals("exemplo.com.br", activity.siteField.getText().toString());
        assertEquals("loja", activity.loginField.getText().toString());
    }

    @Test
    public void pauseAndResumeStopAndRestartPlaybackAndPolling() throws Exception {
        admin("videos?login=loja&folder=" + videos("a.mp4").getPath());
        MainActivity activity = login(address, "loja", "senha123");
        VideoView video = activity.video;
        // While paused, the video shadow reports PAUSE and the 16 s after a revocation leave the
        // player active, so polling is stopped too.
        controller.pause();
        assertEquals(org.robolectric.shadows.ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        admin("revoke?login=loja");
        run(16);
        assertTrue(activity.active);
        // Resuming restarts playback, and within 1 s the revocation is noticed.
        controller.resume();
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        run(1);
        assertFalse(activity.active);
    }

    @Test
    public void loginErrorsAreShownInTheForm() throws Exception {
        // Each check logs in from a new activity; the blank password is rejected before any
        // request is sent.
        assertEquals("Preencha login e senha.", login(address, "loja", "").loginMessage.getText().toString());
        assertEquals("Informe o domínio do site, por exemplo xxx.com.br.",
                login("http://" + address, "loja", "x").loginMessage.getText().toString());
        assertEquals("Usuário ou senha inválidos.", login(address, "loja", "x").loginMessage.getText().toString());
        assertEquals("Sem conexão com o servidor", login("nada.test", "loja", "x").loginMessage.getText().toString());
        // The redirect loop is set only now, so it affects just the last login.
        admin("discovery?redirect=loop");
        assertEquals("Redirecionamentos em excesso no site.", login(address, "loja", "senha123").loginMessage.getText().toString());
    }

    @Test
    public void discoveryFollowsWwwRedirectAndFallsBackToWwwForUnknownHost() throws Exception {
        admin("discovery?redirect=www");
        MainActivity first = login(address, "loja", "senha123");
        // The site's redirect to www becomes the saved base.
        assertEquals("https://www." + address, first.base);
        // Preferences are cleared so the second login does not reuse the first one's token and
        // base.
        first.prefs.edit().clear().commit();
        admin("discovery?redirect=none");
        // With no redirect, an unknown host falls back to its www form while keeping the port.
        assertEquals("https://www.tela.test:" + site.port(), login("tela.test:" + site.port(), "loja", "senha123").base);
    }

    @Test
    public void downloadFollowsHttpsRedirectsWithRefreshKeyAndRefusesHttpOrEmptyFiles() throws Exception {
        File dir = videos("a.mp4", "b.mp4");
        admin("videos?login=loja&folder=" + dir.getPath());
        admin("redirect?login=loja&file=b.mp4");
        admin("refresh?login=loja&key=k1");
        MainActivity activity = login(address, "loja", "senha123");
        // Both files reach the playlist even though b.mp4 is served through a redirect and a
        // refresh key is set.
        assertEquals(2, activity.playlist.length());
        // A redirect to http must stop sync with the HTTPS status message.
        admin("redirect?login=loja&file=a.mp4&to=http");
        run(16);
        assertEquals("Sem sincronização: HTTPS obrigatório", activity.status);
        admin("redirect?login=loja&file=a.mp4&to=https");
        // An empty c.mp4 is added and the folder is registered again, so the next sync tries to
        // fetch a zero-byte file.
        Files.write(new File(dir, "c.mp4").toPath(), new byte[0]);
        admin("videos?login=loja&folder=" + dir.getPath());
        run(16);
        assertEquals("Sem sincronização: Download incompleto", activity.status);
    }

    @Test
    public void siteAddressAndAuthorizationRules() throws Exception {
        assertEquals("https://loja.com.br/wp", SiteAddress.normalize(" Loja.com.br/wp/indisplay/ "));
        assertEquals("https://www.loja.com.br:8443", SiteAddress.withWww("https://loja.com.br:8443"));
        // A redirect from the bare host to its www form is accepted and returned as given.
        assertEquals("https://www.loja.com.br/?rest_route=/",
                SiteAddress.redirect("https://loja.com.br", "https://loja.com.br/?rest_route=/", "https://www.loja.com.br/?rest_route=/"));
        // Another host, plain http and another port must all be refused.
        for (String foreign : new String[]{"https://outra.com.br/", "http://loja.com.br/", "https://loja.com.br:444/"}) {
            try {
                SiteAddress.redirect("https://loja.com.br", "https://loja.com.br/?rest_route=/", foreign);
                // AssertionError is an Error, not an Exception, so the catch below does not
                // swallow it when redirect fails to throw.
                throw new AssertionError(foreign);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("O site redirecionou"));
            }
        }
        // Path and query are cut off, leaving scheme and host.
        assertEquals("https://loja.com.br", SiteAddress.baseFrom("https://loja.com.br/?rest_route=/"));
        ActionAuthorization authorization = new ActionAuthorization();
        // begin returns a token; a second begin while one is pending returns 0.
        int token = authorization.begin(ActionAuthorization.EXIT, 1);
        assertEquals(0, authorization.begin(ActionAuthorization.LOGOUT, 1));
        // A wrong token gives NONE, and so does the right token with 2 where begin had 1.
        assertEquals(ActionAuthorization.NONE, authorization.complete(token + 1, true, 1));
        assertEquals(ActionAuthorization.NONE, authorization.complete(token, true, 2));
        // By now nothing is pending, so a new begin is accepted and its matching complete yields
        // EXIT.
        assertFalse(authorization.pending());
        token = authorization.begin(ActionAuthorization.EXIT, 1);
        assertEquals(ActionAuthorization.EXIT, authorization.complete(token, true, 1));
    }
}
