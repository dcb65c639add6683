/*
 * Translates text through the HTTP server named in the preferences and caches replies by source
 * text for the current language pair. translate answers a request from the cache, fails it while
 * detached, or else adds it to pending and fetches on the executor. The result is then posted to
 * the service's handler, which delivers it only if the request is still pending. setLanguages
 * clears the cache when the pair changes. detach fails every pending request, while shutdown drops
 * them without any callback, so network fetches start only between attach and either of those two
 * calls.
 */
package com.calridor.languagenavi.translation;

import android.view.View;

import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.model.Language;
import com.calridor.languagenavi.services.AccessibilityService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's translator. It asks the translation server (Apertium APy) over HTTP on background
 * threads and delivers every result on the service's main thread.
 */
public final class TranslationView {
    private final AccessibilityService service;
    private final PreferenceStore preferences;
    private final View view;
    /**
     * Cached pool: each uncached request runs its fetch on a thread, and idle threads are reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // Translations received for the current language pair, by source text.
    private final HashMap<String, String> cache = new HashMap<>();
    /**
     * Requests awaiting a reply. A reply whose request has left this list is thrown away.
     */
    private final ArrayList<TranslationRequest> pending = new ArrayList<>();
    private Language from;
    private Language to;
    private boolean attached;

    public TranslationView(AccessibilityService service) {
        this.service = service;
        this.preferences = new PreferenceStore(service);
        this.view = new View(service);
    }

    public View getView() {
        return view;
    }

    public void setLanguages(Language from, Language to) {
        // Identity comparison is enough for enum values. The cache is cleared on a change because
        // its keys are source text only, without the pair.
        if (from != this.from || to != this.to) {
            cache.clear();
            this.from = from;
            this.to = to;
        }
    }

    public String getCachedTranslation(String text) {
        return cache.get(text);
    }

    public void attach() {
        attached = true;
    }

    /**
     * Drops the requests still pending; each ends in onError, so its item asks again once shown.
     */
    public void detach() {
        attached = false;
        // The list is copied and cleared first, so a callback that asks again sees an empty list
        // and, being detached, fails at once instead of re-adding.
        ArrayList<TranslationRequest> dropped = new ArrayList<>(pending);
        pending.clear();
        for (TranslationRequest request : dropped) {
            request.callback.onError();
        }
    }

    public void shutdown() {
        attached = false;
        // Unlike detach, this calls no callback for the dropped requests.
        pending.clear();
    }

    void translate(final TranslationRequest request) {
        // A cache hit answers at once, on the caller's thread, even while detached.
        String cached = cache.get(request.text);
        if (cached != null) {
            request.callback.onTranslated(cached);
            return;
        }
        if (!attached) {
            request.callback.onError();
            return;
        }
        pending.add(request);
        // The pair and server are captured now, so a later setLanguages or settings change does
        // not alter this fetch.
        final Language from = this.from;
        final Language to = this.to;
        final String server = preferences.getTranslationServer();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String translated = fetch(server, from, to, request.text);
                service.postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        // remove returns false when detach or shutdown dropped the request, and
                        // then no second callback fires.
                        if (!pending.remove(request)) {
                            return;
                        }
                        if (translated == null) {
                            request.callback.onError();
                            return;
                        }
                        // A reply fetched for an older pair still reaches its callback but is not
                        // cached under the new pair.
                        if (from == TranslationView.this.from && to == TranslationView.this.to) {
                            cache.put(request.text, translated);
                        }
                        request.callback.onTranslated(translated);
                    }
                });
            }
        });
    }

    /**
     * The server's translation, or null for any other answer or an I/O failure.
     */
    private static String fetch(String server, Language from, Language to, String text) {
        try {
            // Both the pair and the text are URL-encoded; for example, en|es becomes en%7Ces.
            URL url = new URL(server + "/translate?langpair=" + URLEncoder.encode(from.code + "|" + to.code, "UTF-8")
                    + "&q=" + URLEncoder.encode(text, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // A non-200 HTTP status returns null without reading the body, and the finally
                // block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                JSONObject answer = new JSONObject(body.toString("UTF-8"));
                // The body carries its own status; optInt gives 0 when it is missing, which also
                // counts as failure.
                if (answer.optInt("responseStatus") != 200) {
                    return null;
                }
                // A missing field throws JSONException, which the catch below turns into null.
                return answer.getJSONObject("responseData").getString("translatedText");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static final class TranslationRequest {
        final String text;
        final TranslationCallback callback;

        public TranslationRequest(String text, TranslationCallback callback) {
            this.text = text;
            this.callback = callback;
        }

        public interface TranslationCallback {
            void onError();

            void onTranslated(String translatedText);
        }
    }
}
