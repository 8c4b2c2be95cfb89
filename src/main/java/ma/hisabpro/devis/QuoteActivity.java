/*
 * Hosts the quote page in a full-screen WebView loaded from the app assets and gives it native
 * services through two JavaScript bridges: a Sharing object for dictation, backups, printing, PDF
 * sharing and a bundled worker script, and a Subscription object for the paid plan. Actions that
 * need another app are started with request codes 31 (document picker), 32 (backup file), 33
 * (speech) and 34 (camera). onActivityResult routes each answer back to the page. The fields
 * pendingLogo, pendingBackup, captureUri and speechToken hold each request's context between the
 * start call and its result.
 */
package ma.hisabpro.devis;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class QuoteActivity extends Activity {
    private WebView view;
    private Uri captureUri;
    private Subscription subscription;

    @Override protected void onResume() {
        super.onResume();
        if(subscription != null) subscription.refresh();
    }

    @Override protected void onDestroy() {
        if(subscription != null) subscription.close();
        super.onDestroy();
    }
    /**
     * File-chooser callback from the WebView that is still waiting for an answer; each path
     * answers it with URIs or null and then clears it, so a stale callback is never reused.
     */
    private ValueCallback<Uri[]> pendingLogo;
    /**
     * Token the page sent with its latest dictation request, echoed back in voiceResult so the
     * page can match the answer to that request.
     */
    private int speechToken;
    /**
     * Backup text waiting for the user to pick a destination; while it is non-null, a save is in
     * progress.
     */
    private String pendingBackup;

    /**
     * Ends a camera request: clears captureUri first, revokes the read/write grants given to the
     * camera app, and gives the page the capture URI only on RESULT_OK, otherwise null.
     */
    private void finishCapture(int result) {
        Uri uri = captureUri;
        captureUri = null;
        if(uri != null) revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(pendingLogo != null) {
            pendingLogo.onReceiveValue(result == RESULT_OK && uri != null ? new Uri[]{uri} : null);
            pendingLogo = null;
        }
    }


    /**
     * JSONObject.quote turns the text into a quoted, escaped JavaScript string literal, so
     * recognized speech that contains quotes or newlines cannot break the voiceResult call.
     */
    private void deliverSpeech(String text) {
        view.evaluateJavascript("voiceResult(" + speechToken + ","
                + JSONObject.quote(text) + ")", null);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 34) {
            finishCapture(resultCode);
            return;
        }
        if(requestCode == 33) {
            // Only the first recognition is used; a cancel, missing data or an empty list all send
            // "", so the page always gets an answer for its token.
            ArrayList<String> results = resultCode == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            deliverSpeech(results == null || results.isEmpty() ? "" : results.get(0));
            return;
        }
        if(requestCode == 32) {
            // pendingBackup is taken and cleared before the result is checked, so a cancelled or
            // failed save still lets the next saveBackup call start.
            String backup = pendingBackup;
            pendingBackup = null;
            if(resultCode == RESULT_OK && data != null && data.getData() != null && backup != null) try(
                OutputStream output = getContentResolver().openOutputStream(data.getData())){
                output.write(backup.getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this,"Sauvegarde enregistrée / تم الحفظ", Toast.LENGTH_SHORT).show();
            } catch(Exception error) {
                showError();
            }
            return;
        }
        // Any other request code is ignored; 31 is the document picker, whose single chosen URI,
        // or null on cancel, goes to the waiting chooser callback.
        if(requestCode != 31) return;
        if(pendingLogo != null) {
            pendingLogo.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            pendingLogo = null;
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(view = new WebView(this));
        // Pads the WebView by the system bar insets so the page is not drawn under the status or
        // navigation bars.
        view.setOnApplyWindowInsetsListener((panel, insets) -> {
            panel.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setAllowFileAccess(false);
        view.setWebViewClient(new WebViewClient() {
            // Only WhatsApp links leave the app; every other navigation is blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView panel, WebResourceRequest request) {
                Uri destination = request.getUrl();
                if("https".equals(destination.getScheme()) && "wa.me".equals(destination.getHost())) try {
                    startActivity(new Intent(Intent.ACTION_VIEW, destination));
                } catch(ActivityNotFoundException error) {
                    showError();
                }
                // true is returned for every URL, wa.me included, so the WebView itself never
                // navigates away from the asset page.
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView panel,
                                                       ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser request that is still open is answered with null before it is
                // replaced, so the page's earlier request is completed.
                if(pendingLogo != null) pendingLogo.onReceiveValue(null);
                pendingLogo = callback;
                if(params.isCaptureEnabled()) {
                    try {
                        // The empty file has to exist because QuoteProvider opens the camera file
                        // for writing without a create flag; creating it also clears any earlier
                        // photo.
                        File photo = new File(getCacheDir(), "product-camera.jpg");
                        new FileOutputStream(photo).close();
                        // The camera writes through this content URI, whose authority is the
                        // package name plus ".pdf", the same one shareDocument uses; the clip data
                        // and flags grant the camera app access, and finishCapture revokes those
                        // grants.
                        captureUri = Uri.parse("content://" + getPackageName() + ".pdf/product-camera.jpg");
                        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        capture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                        capture.setClipData(ClipData.newRawUri("Product", captureUri));
                        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(capture, 34);
                    } catch(Exception error) {
                        finishCapture(RESULT_CANCELED);
                        showError();
                    }
                    return true;
                }
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(Arrays.stream(params.getAcceptTypes())
                                .anyMatch(type -> type.startsWith("image/")) ? "image/*" : "*/*");
                try {
                    startActivityForResult(picker, 31);
                } catch(ActivityNotFoundException error) {
                    // When no app can pick documents, the callback is answered with null here,
                    // because onActivityResult will never run for this request.
                    pendingLogo.onReceiveValue(null);
                    pendingLogo = null;
                    showError();
                }
                return true;
            }
        });
        // The Subscription instance is kept so onResume can refresh it and onDestroy can close its
        // billing connection.
        subscription = new Subscription(this, view);
        view.addJavascriptInterface(subscription, "HisabPlan");
        view.addJavascriptInterface(new Sharing(), "HisabAndroid");
        view.loadUrl("file:///android_asset/quote.html");
    }

    private void showError() {
        runOnUiThread(() -> Toast.makeText(this,
                "Action indisponible / الإجراء غير متاح", Toast.LENGTH_LONG).show());
    }

    /**
     * Methods the page calls from JavaScript; they run on a WebView bridge thread, so any work
     * that touches the activity or views is posted with runOnUiThread.
     */
    public class Sharing {
        /**
         * Returns the whole label-worker.txt asset as a UTF-8 string, read in 16 KiB chunks, or ""
         * if it cannot be read.
         */
        @JavascriptInterface public String labelWorker() {
            try(InputStream input = getAssets().open("label-worker.txt");
                ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16_384]; int read;
                while((read = input.read(buffer)) != -1) result.write(buffer, 0, read);
                return result.toString("UTF-8");
            } catch(IOException error) {
                return "";
            }
        }

        /**
         * Starts one free-form recognition, in Moroccan Arabic when lang is "ar-MA" and in French
         * for any other value, and stores the token for voiceResult. If no recognizer can be
         * started, the page gets "" at once and the user is pointed to the keyboard microphone.
         */
        @JavascriptInterface public void dictate(String lang, int token) {
            runOnUiThread(() -> {
                speechToken = token;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                        "ar-MA".equals(lang) ? "ar-MA" : "fr-FR");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                try {
                    startActivityForResult(intent, 33);
                } catch(ActivityNotFoundException | SecurityException error) {
                    deliverSpeech("");
                    Toast.makeText(QuoteActivity.this,
                            "Utilisez le micro du clavier / استخدم ميكروفون لوحة المفاتيح",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface public void saveBackup(String text) {
            runOnUiThread(() -> {
                // A second save while one is still waiting for its destination is dropped, so the
                // held text is not overwritten.
                if(pendingBackup != null) return;
                pendingBackup = text;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, "HisabPro.hpb"), 32);
                } catch(ActivityNotFoundException error) {
                    pendingBackup = null;
                    showError();
                }
            });
        }

        @JavascriptInterface public void printQuote() {
            // Prints what the WebView currently shows, as a job named "HisabPro Devis".
            runOnUiThread(() -> ((PrintManager) getSystemService(PRINT_SERVICE)).print(
                    "HisabPro Devis", view.createPrintDocumentAdapter("Devis"), null));
        }

        /**
         * Decodes the base64 PDF into a new "devis-" temp file in the cache and shares it through
         * a content URI whose title parameter carries the display name that QuoteProvider reports.
         * Returns true once the chooser is scheduled and false if decoding or writing fails,
         * including on malformed base64; the file work runs on the bridge thread and only the
         * chooser is posted to the UI thread.
         */
        @JavascriptInterface public boolean shareDocument(String encoded, String name) {
            try {
                File document = File.createTempFile("devis-", ".pdf", getCacheDir());
                try(OutputStream output = new FileOutputStream(document)) {
                    output.write(Base64.decode(encoded, Base64.DEFAULT));
                }
                Uri uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".pdf")
                        .appendPath(document.getName()).appendQueryParameter("title", name).build();
                Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri);
                share.setClipData(ClipData.newRawUri("Devis", uri));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> {
                    try {
                        startActivity(Intent.createChooser(share, null));
                    } catch(ActivityNotFoundException error) {
                        showError();
                    }
                });
                return true;
            } catch(Exception error) {
                return false;
            }
        }
    }
}
