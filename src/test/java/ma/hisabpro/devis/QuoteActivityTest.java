/*
 * Launches QuoteActivity under Robolectric from the launcher intent and checks how it connects its
 * WebView page to Android. The connections covered are the logo, backup and camera file choosers,
 * dictation, backup saving, PDF sharing through a content provider, and outbound links. The
 * @Before method captures the activity, its shadow, the content WebView and the "HisabAndroid"
 * bridge object, and every test then drives these. Activities started for a result are popped from
 * the shadow's queue with started() and answered with shadow.receiveResult. Each value a file
 * chooser callback receives is appended to the shared answers list in order.
 */
package ma.hisabpro.devis;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QuoteActivityTest {
    private QuoteActivity activity;
    private WebView view;
    private ShadowActivity shadow;
    /**
     * The object the page reaches as HisabAndroid; tests call its methods directly, as page script
     * would.
     */
    private QuoteActivity.Sharing sharing;
    /**
     * Each chooser callback appends either null or the list of returned Uris, so assertions check
     * both the order and the count of answers.
     */
    private final ArrayList<Object> answers = new ArrayList<>();

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
    @Before public void launch() {
        // The intent is resolved through the manifest, so the next assertion fails if a different
        // activity becomes the launcher entry.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ma.hisabpro.devis");
        assertEquals(QuoteActivity.class.getName(), start.getComponent().getClassName());
        // setup() takes the activity through creation to the resumed state, so the WebView, its
        // bridges and its clients are all in place before any test runs.
        activity = Robolectric.buildActivity(QuoteActivity.class, start).setup().get();
        shadow = shadowOf(activity);
        // The content view is expected to be the WebView itself; the cast fails if the layout ever
        // wraps it in another view.
        view = (WebView) shadow.getContentView();
        sharing = (QuoteActivity.Sharing) shadowOf(view).getJavascriptInterface("HisabAndroid");
    }

    @Test public void launcherStartsTheQuotePage() {
        // Besides the page URL, both bridge names must be registered: HisabPlan as a Subscription
        // and HisabAndroid as a Sharing.
        assertEquals("file:///android_asset/quote.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getJavascriptInterface("HisabPlan") instanceof Subscription);
        assertNotNull(sharing);
        // Insets.of takes left, top, right, bottom, so the padding check expects the system insets
        // to be copied one for one onto the WebView's padding.
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{view.getPaddingLeft(),
                view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()});
    }

    /**
     * The accept types lead with an empty string before the given type, so the kind of picker has
     * to follow from the second entry; capture selects the camera path.
     */
    private void choose(boolean capture, String type) {
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.isCaptureEnabled()).thenReturn(capture);
        when(params.getAcceptTypes()).thenReturn(new String[]{"", type});
        // The callback turns the Uri array into a List so recorded answers compare with equals; a
        // null answer is recorded as null.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view,
                value -> answers.add(value == null ? null : Arrays.asList(value)), params);
    }

    /**
     * Pops the next activity started for a result, checks its request code and returns its intent
     * so the test can answer it.
     */
    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    @Test public void logoPickerAnswersEachChooserOnce() {
        choose(false, "image/png");
        Intent picker = started(31);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri logo = Uri.parse("content://docs/logo.png");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(logo));
        choose(false, ".hpb");
        picker = started(31);
        assertEquals("*/*", picker.getType());
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        // No result is delivered for these two choosers. The expected list ends with one more
        // null, which shows that opening a chooser while another is pending answers the earlier
        // one with null, and the newer one stays pending.
        choose(false, ".hpb");
        choose(false, ".hpb");
        assertEquals(Arrays.asList(Arrays.asList(logo), null, null), answers);
    }

    @Test public void cameraWritesThroughTheProvider() throws Exception {
        choose(true, "image/*");
        // The capture flag switches to the camera with request code 34 instead of a document
        // picker.
        Intent capture = started(34);
        // The photo Uri uses the app's own provider authority, the same one that serves shared
        // PDFs.
        Uri photo = Uri.parse("content://ma.hisabpro.devis.pdf/product-camera.jpg");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(photo, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The output Uri is also set as ClipData, and read and write grants are added, so the
        // camera app is permitted to write through the provider.
        assertEquals(photo, capture.getClipData().getItemAt(0).getUri());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, capture.getFlags() & grants);
        // The cache file behind the photo Uri has length 0 before the camera returns.
        assertEquals(0, new File(activity.getCacheDir(), "product-camera.jpg").length());
        // RESULT_OK with no data intent still answers with the preset photo Uri, because the
        // picture is written to the output location and not returned in the result.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        choose(true, "image/*");
        shadow.receiveResult(started(34), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.asList(photo), null), answers);
    }

    @Test public void dictationQuotesTheFirstResult() {
        // Dictation uses request code 33. This first request is never answered; the later one
        // replaces it.
        sharing.dictate("ar-MA", 5);
        assertEquals("ar-MA", started(33).getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sharing.dictate("en-US", 6);
        Intent speech = started(33);
        // ar-MA is passed through unchanged, but en-US is sent as fr-FR.
        assertEquals("fr-FR", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadow.receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("2 x \"pot\"", "other"))));
        // Only the first recognition result is used. It is written as a JavaScript string literal
        // with its quotes escaped and passed together with the caller's token, 6, to voiceResult.
        assertEquals("voiceResult(6,\"2 x \\\"pot\\\"\")", shadowOf(view).getLastEvaluatedJavascript());
        shadow.receiveResult(speech, Activity.RESULT_CANCELED, null);
        // Cancelling still calls voiceResult with the same token and an empty string, so the page
        // learns that the request ended.
        assertEquals("voiceResult(6,\"\")", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test public void backupRunsOneAtATime() throws Exception {
        File target = File.createTempFile("backup", ".hpb");
        sharing.saveBackup("{\"client\":\"Said\"}");
        // This call arrives while the first save is still pending, and the assertNull below shows
        // that it starts no second document request.
        sharing.saveBackup("dropped");
        Intent save = started(32);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("HisabPro.hpb", save.getStringExtra(Intent.EXTRA_TITLE));
        // Once a save is cancelled, the next saveBackup opens a new create-document request.
        shadow.receiveResult(save, Activity.RESULT_CANCELED, null);
        sharing.saveBackup("{\"client\":\"سعيد\"}");
        shadow.receiveResult(started(32), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // readString decodes UTF-8, so the Arabic text only matches if the activity writes the
        // backup as UTF-8.
        assertEquals("{\"client\":\"سعيد\"}", Files.readString(target.toPath()));
    }

    @Test public void sharedPdfIsServedByTheProvider() throws Exception {
        byte[] pdf = "%PDF-1.4 devis".getBytes();
        // shareDocument decodes the Base64 PDF, stores it and returns true when a share chooser
        // was started.
        assertTrue(sharing.shareDocument(Base64.encodeToString(pdf, Base64.NO_WRAP), "Devis-3.pdf"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri names a numbered devis file in the provider and carries the display title as a
        // query parameter.
        assertTrue(uri.toString(), uri.toString().matches(
                "content://ma\\.hisabpro\\.devis\\.pdf/devis-[0-9]+\\.pdf\\?title=Devis-3\\.pdf"));
        ContentResolver resolver = activity.getContentResolver();
        try(InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(pdf, input.readAllBytes());
        }
        // A query on the shared Uri returns one row: the display name comes from the title
        // parameter, and the size is the decoded byte count, here 14.
        try(Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Devis-3.pdf", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Input that is not valid Base64 makes shareDocument return false.
        assertFalse(sharing.shareDocument("not base64 !", "Devis-4.pdf"));
    }

    @Test public void providerServesOnlyItsOwnFiles() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        String base = "content://ma.hisabpro.devis.pdf/";
        new File(activity.getCacheDir(), "devis-1.pdf").createNewFile();
        // Names other than the two served kinds are rejected with IllegalArgumentException.
        // devis-x.pdf fails even though its prefix and suffix match, which shows the middle part
        // must be digits.
        for(String name : new String[]{"notes.txt", "devis-x.pdf"}) try {
            resolver.openFileDescriptor(Uri.parse(base + name), "r");
            fail(name);
        } catch(IllegalArgumentException expected) {}
        // Shared PDFs open read-only; asking for write mode fails with FileNotFoundException.
        try {
            resolver.openFileDescriptor(Uri.parse(base + "devis-1.pdf"), "w");
            fail("PDF opened for writing");
        } catch(FileNotFoundException expected) {}
        resolver.openFileDescriptor(Uri.parse(base + "devis-1.pdf"), "r").close();
        // The camera file accepts write mode, which the capture intent needs.
        resolver.openFileDescriptor(Uri.parse(base + "product-camera.jpg"), "w").close();
        assertEquals("image/jpeg", resolver.getType(Uri.parse(base + "product-camera.jpg")));
        assertEquals("application/pdf", resolver.getType(Uri.parse(base + "devis-1.pdf")));
    }

    /**
     * Feeds a mocked request for the URL to the activity's WebViewClient and returns whether the
     * WebView's own loading was overridden.
     */
    private boolean navigate(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test public void onlyWhatsAppLinksLeave() {
        // Only the https link to the wa.me host is handed to the system as an ACTION_VIEW intent
        // carrying the full URL.
        assertTrue(navigate("https://wa.me/212600000000?text=Devis"));
        Intent link = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://wa.me/212600000000?text=Devis", link.getDataString());
        // The plain-http form and other hosts also return true, so the WebView does not load them,
        // but no activity starts for them.
        assertTrue(navigate("http://wa.me/212600000000"));
        assertTrue(navigate("https://example.com/"));
        assertNull(shadow.getNextStartedActivity());
    }
}
