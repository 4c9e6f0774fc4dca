/*
 * Hosts one full-screen WebView that loads the bundled reader page and gives it a JavaScript
 * bridge for speech and sound effects. Page calls arrive on the bridge and move to the UI thread.
 * Most of them stop whatever audio is playing, then start English or Chinese text-to-speech or a
 * MediaPlayer clip from the assets. Progress goes back to the page by evaluating global window
 * callbacks such as onGradedNarration, onPageNarrationFinished and onPraiseFinished, each guarded
 * so a missing handler is skipped. Slow graded English is synthesized to a cache WAV file and
 * replayed at a chosen speed while a timer reports word ranges. Requests made before an engine is
 * ready wait in pending fields until its init callback replays them.
 */
package com.dallelor.reader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    private WebView webView;
    /**
     * English and Chinese use separate engines, so each keeps its own language, voice, rate and
     * pitch; the speak paths stop the other engine before speaking.
     */
    private TextToSpeech englishTts;
    private TextToSpeech chineseTts;
    /**
     * The single clip player for feedback sounds. A new clip releases the old one, and the
     * listeners compare against this field so callbacks from a replaced player are ignored.
     */
    private MediaPlayer feedbackPlayer;
    /**
     * The current slow graded session, or null. Engine and player callbacks carry an utterance id
     * and act only when it matches this session's id.
     */
    private GradedRender gradedRender;
    /**
     * Set in the engine init callbacks. False covers a missing or unsupported language as well as
     * a failed init; in all these cases speak requests are parked in the pending fields.
     */
    private boolean englishReady = false;
    private boolean chineseReady = false;
    /**
     * Only the latest English request is parked, because each new call overwrites the text. A null
     * page token means the request was a plain speak rather than speakPage.
     */
    private String pendingEnglishText = null;
    private String pendingEnglishPageToken = null;
    private String pendingChineseText = null;
    /**
     * Incremented for each slow graded request, so two renders for the same page token still get
     * distinct utterance ids and cache file names.
     */
    private long gradedRenderSequence = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * State of the current Chinese utterance: its text for retries, its id for matching callbacks,
     * the attempt number starting at zero, and whether onStart has arrived.
     */
    private String activeChineseText = null;
    private String activeChineseUtteranceId = null;
    private int activeChineseRetry = 0;
    private boolean activeChineseStarted = false;
    /**
     * Gives each Chinese attempt, retries included, a fresh id, so callbacks from an abandoned
     * attempt no longer match activeChineseUtteranceId.
     */
    private long chineseUtteranceSequence = 0;
    /**
     * Timeout task posted after each Chinese speak call. It is cancelled once speech starts,
     * finishes, fails or is superseded.
     */
    private Runnable chineseSpeechWatchdog = null;
    /**
     * Page token reported to onHanziNarrationFinished when the current Chinese utterance finishes.
     * It is cleared after being reported, so it fires once.
     */
    private String chinesePageToken = null;
    private String pendingChinesePageToken = null;
    /**
     * Applied when the parked Chinese text is finally spoken; true makes that utterance's
     * completion call notifyPraiseFinished.
     */
    private boolean pendingChinesePraise = false;
    /**
     * Runs once when the active Chinese utterance finishes, before the page token callback.
     */
    private Runnable chineseCompletion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Engine initialisation is asynchronous, so the page can call the bridge before either
        // engine is ready. Those calls fall into the pending fields, which the init callbacks
        // below drain.
        super.onCreate(savedInstanceState);
        if (useFixedReaderViewport()) {
            // Poke3 readers get a fixed portrait layout.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // The light status bar flag gives dark status icons, so they stay visible on the white
        // bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The init callback runs once. On any status other than SUCCESS nothing is configured,
        // englishReady stays false and parked requests stay parked.
        englishTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int languageResult = englishTts.setLanguage(Locale.US);
                selectOfflineEnglishVoice();
                // Base English rate for normal reading. The graded paths scale this same value or
                // reset the engine to it.
                englishTts.setSpeechRate(0.78f);
                englishTts.setPitch(1.02f);
                // Listener callbacks arrive on the engine's thread, so anything that reads or
                // changes the graded session is first posted to mainHandler.
                englishTts.setOnUtteranceProgressListener(
                        new UtteranceProgressListener() {
                            @Override public void onStart(String utteranceId) {
                                Log.i("DallelorReading", "started id=" + utteranceId);
                            }

                            @Override public void onDone(String utteranceId) {
                                Log.i("DallelorReading", "finished id=" + utteranceId);
                                // Render ids must be checked before the generic graded prefix,
                                // because "graded-render-..." also starts with "graded-". A
                                // finished file synthesis means the WAV is written and can be
                                // played.
                                if (utteranceId != null &&
                                        utteranceId.startsWith("graded-render-")) {
                                    mainHandler.post(() -> playGradedRender(utteranceId));
                                } else {
                                    handleEnglishUtteranceFinished(utteranceId);
                                }
                            }

                            @Override public void onError(String utteranceId) {
                                Log.e("DallelorReading", "speech failed id=" + utteranceId);
                                if (utteranceId != null &&
                                        utteranceId.startsWith("graded-render-")) {
                                    mainHandler.post(() -> failGradedRender(utteranceId));
                                } else if (utteranceId != null &&
                                        utteranceId.startsWith("graded-")) {
                                    // Direct graded speech (rate 0.75 and up) reports its failure
                                    // straight to the page. Other ids fall through to the shared
                                    // finish handler, so a failed page narration is still reported
                                    // as finished.
                                    notifyGraded(utteranceId, "error", 0, 0);
                                } else {
                                    handleEnglishUtteranceFinished(utteranceId);
                                }
                            }

                            @Override public void onRangeStart(String utteranceId,
                                    int start, int end, int frame) {
                                // While a render is synthesizing to file, the word ranges the
                                // engine reports are stored with their audio frame. The playback
                                // ticker later uses them instead of estimated timings.
                                if (utteranceId != null &&
                                        utteranceId.startsWith("graded-render-")) {
                                    mainHandler.post(() -> {
                                        if (gradedRender != null &&
                                                utteranceId.equals(
                                                        gradedRender.utteranceId)) {
                                            gradedRender.ranges.add(new int[] {
                                                    start, end, frame
                                            });
                                        }
                                    });
                                } else {
                                    // Any other id goes to notifyGraded, which drops everything
                                    // that is not "graded-" followed by digits, so only direct
                                    // graded speech reports live ranges.
                                    notifyGraded(utteranceId, "range", start, end);
                                }
                            }

                            @Override public void onBeginSynthesis(
                                    String utteranceId, int sampleRate,
                                    int audioFormat, int channelCount) {
                                // The engine's actual sample rate replaces the 22050 default, so
                                // frame positions convert to the right milliseconds.
                                mainHandler.post(() -> {
                                    if (gradedRender != null &&
                                            utteranceId.equals(
                                                    gradedRender.utteranceId) &&
                                            sampleRate > 0) {
                                        gradedRender.sampleRate = sampleRate;
                                    }
                                });
                            }

                            @Override public void onStop(String utteranceId,
                                    boolean interrupted) {
                                // A stopped render may have left a partial WAV;
                                // deleteStaleGradedFile removes it only when the id is no longer
                                // the current session.
                                if (utteranceId != null &&
                                        utteranceId.startsWith("graded-render-")) {
                                    mainHandler.post(() ->
                                            deleteStaleGradedFile(utteranceId));
                                }
                            }
                        });

                // setLanguage returns an availability code. Only missing data or no support mark
                // the engine unusable, so a country-variant fallback still counts as ready.
                englishReady = languageResult != TextToSpeech.LANG_MISSING_DATA &&
                        languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
                // The parked request is taken and cleared before the hop to the UI thread. A null
                // page token selects plain reading; otherwise page narration is used, which
                // reports its token when it ends.
                final String queuedText = pendingEnglishText;
                final String queuedPage = pendingEnglishPageToken;
                pendingEnglishText = null;
                pendingEnglishPageToken = null;
                if (englishReady && queuedText != null) {
                    runOnUiThread(() -> {
                        if (queuedPage == null) speakEnglishNow(queuedText);
                        else speakEnglishPageNow(queuedText, queuedPage);
                    });
                }
            }
        });

        chineseTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int languageResult = chineseTts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                selectOfflineChineseVoice();
                // Chinese uses its own slightly faster rate and higher pitch, and nothing in the
                // activity changes these later.
                chineseTts.setSpeechRate(0.88f);
                chineseTts.setPitch(1.05f);
                // Every Chinese callback is moved to the UI thread, where all Chinese state is
                // read and written, so the handlers never race the bridge calls.
                chineseTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {
                        runOnUiThread(() -> handleChineseSpeechStarted(utteranceId));
                    }
                    @Override public void onDone(String utteranceId) {
                        runOnUiThread(() -> handleChineseSpeechFinished(utteranceId, "done"));
                    }
                    @Override public void onError(String utteranceId) {
                        runOnUiThread(() -> retryChineseSpeech(utteranceId, "error"));
                    }
                    // Both onError overloads go to the retry logic; this overload adds the error
                    // code to the logged reason.
                    @Override public void onError(String utteranceId, int errorCode) {
                        runOnUiThread(() -> retryChineseSpeech(utteranceId, "error-" + errorCode));
                    }
                    @Override public void onStop(String utteranceId, boolean interrupted) {
                        Log.i("DallelorHanzi", "stopped id=" + utteranceId + " interrupted=" + interrupted);
                    }
                });
                chineseReady = languageResult != TextToSpeech.LANG_MISSING_DATA &&
                        languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
                Log.i("DallelorHanzi", "TTS ready=" + chineseReady + " languageResult=" + languageResult);
                // The parked Chinese request restores its page token and optional praise
                // completion before speaking, matching what speakChinesePage would have set.
                final String queued = pendingChineseText;
                final String queuedPage = pendingChinesePageToken;
                final boolean queuedPraise = pendingChinesePraise;
                pendingChineseText = null;
                pendingChinesePageToken = null;
                pendingChinesePraise = false;
                if (chineseReady && queued != null) {
                    runOnUiThread(() -> {
                        chinesePageToken = queuedPage;
                        chineseCompletion = queuedPraise ? this::notifyPraiseFinished : null;
                        speakChineseNow(queued);
                    });
                }
            }
        });

        // A hardware layer plus disabled scrollbars and overscroll keep the page as a fixed
        // full-screen surface.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A fixed 100% text zoom keeps the page layout from following the system font size.
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDefaultTextEncodingName("UTF-8");
        // Remote debugging of the page is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Debug-only startup check: each listed asset is opened and one byte is read, so logcat
        // shows whether it is packaged and readable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            for (String path : new String[] {"index.html", "art/sprout-mascot.png",
                    "art/mole/normal.png", "art/initiation-v2/pages-01.png"}) {
                try (InputStream input = getAssets().open(path)) {
                    Log.i("DallelorWeb",
                            "native asset OK " + path + " firstByte=" + input.read());
                } catch (IOException e) {
                    Log.e("DallelorWeb", "native asset FAILED " + path, e);
                }
            }
        }
        // Both clients only log. Resource load errors and console messages from the page go to
        // logcat under the web tag, and returning true marks the console message as handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request,
                    WebResourceError error) {
                Log.e("DallelorWeb", "resource error " + error.getErrorCode() + " " +
                        request.getUrl() + " " + error.getDescription());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                Log.i("DallelorWeb", message.messageLevel() + " " + message.message() +
                        " " + message.sourceId() + ":" + message.lineNumber());
                return true;
            }
        });
        // The page reaches this object as window.Dallelor. Methods marked @JavascriptInterface are
        // called on a WebView background thread, not the UI thread, which is why most of them post
        // their work with runOnUiThread.
        webView.addJavascriptInterface(new ReaderBridge(), "Dallelor");
        // Poke3 readers start at a fixed scale; other devices use the default.
        webView.setInitialScale(useFixedReaderViewport() ? 45 : 0);
        setContentView(webView);
        // The page is loaded last, after the bridge is added, so its first script already sees
        // window.Dallelor.
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Page-facing calls. Most sound requests call stopAllAudio first so only one voice or clip
     * plays at a time. Tokens from the page are cut to digits before they are placed inside a
     * quoted script string, which keeps the literal well-formed.
     */
    public class ReaderBridge {
        /**
         * Plain reading. It speaks at once when the engine is ready; otherwise it replaces any
         * parked English request and shows a waiting toast, and the init callback speaks the
         * parked text later.
         */
        @JavascriptInterface public void speak(String text) {
            runOnUiThread(() -> {
                if (englishReady) speakEnglishNow(text);
                else {
                    pendingEnglishText = text;
                    pendingEnglishPageToken = null;
                    Toast.makeText(MainActivity.this,
                            "语音正在准备，稍后自动播放", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Same as speak, but the page token travels inside the utterance id, so
         * onPageNarrationFinished can report it when the speech ends.
         */
        @JavascriptInterface public void speakPage(String text, String pageToken) {
            runOnUiThread(() -> {
                if (englishReady) speakEnglishPageNow(text, pageToken);
                else {
                    pendingEnglishText = text;
                    pendingEnglishPageToken = pageToken;
                    Toast.makeText(MainActivity.this,
                            "语音正在准备，稍后自动播放", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Graded narration, where rate is a speed factor from the page. At 0.75 or above the
         * engine speaks directly at a scaled rate; below that the text is synthesized to a file
         * and played back slower. Requests whose token is not all digits are dropped before the UI
         * hop, because the token becomes part of the ids that notifyGraded matches.
         */
        @JavascriptInterface public void speakGraded(
                String text, double rate, String requestToken) {
            if (text == null || requestToken == null ||
                    !requestToken.matches("[0-9]+")) return;
            runOnUiThread(() -> {
                stopAllAudio();
                if (!englishReady) {
                    notifyGraded("graded-" + requestToken, "error", 0, 0);
                } else if (rate >= 0.75) {
                    // The factor multiplies the 0.78 base and is capped at 1.25: rate 1.0 gives
                    // 0.78, and rate 2.0 gives 0.78 × 1.25 = 0.975. The changed rate stays until
                    // another path resets it to 0.78.
                    englishTts.setSpeechRate((float) (0.78 * Math.min(1.25, rate)));
                    int result = englishTts.speak(text, TextToSpeech.QUEUE_FLUSH,
                            null, "graded-" + requestToken);
                    if (result == TextToSpeech.ERROR) {
                        notifyGraded("graded-" + requestToken, "error", 0, 0);
                    }
                } else {
                    // Below 0.75, for example at 0.5, renderGradedSpeech plays the synthesized
                    // file at MediaPlayer speed 0.5 instead of asking the engine for a slower
                    // voice.
                    renderGradedSpeech(text, rate, requestToken);
                }
            });
        }

        /**
         * Both the current and the parked page token are cleared, so a plain request never
         * triggers onHanziNarrationFinished for an earlier page.
         */
        @JavascriptInterface public void speakChinese(String text) {
            runOnUiThread(() -> {
                // A plain request replaces a page request, so no page token is reported for it.
                chinesePageToken = null;
                pendingChinesePageToken = null;
                if (chineseReady) speakChineseNow(text);
                else {
                    pendingChineseText = text;
                    Toast.makeText(MainActivity.this,
                            "中文语音正在准备，稍后自动播放", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Unlike speakChinese, no toast is shown when the engine is not ready; the text and token
         * are parked silently.
         */
        @JavascriptInterface public void speakChinesePage(String text, String pageToken) {
            runOnUiThread(() -> {
                if (chineseReady) {
                    chinesePageToken = pageToken;
                    speakChineseNow(text);
                } else {
                    pendingChineseText = text;
                    pendingChinesePageToken = pageToken;
                }
            });
        }

        /**
         * When the praise clip finishes, or fails to play, onPraiseFinished runs on the page.
         * Stopping the clip early does not call it.
         */
        @JavascriptInterface public void praise() {
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset("audio/praise.mp3", MainActivity.this::notifyPraiseFinished);
            });
        }

        /**
         * Keys outside the list fall back to the generic praise clip, so the page can send any key
         * without a missing-file error.
         */
        @JavascriptInterface public void praiseHanzi(String key) {
            String asset = praiseAsset(key);
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset(asset, MainActivity.this::notifyPraiseFinished);
            });
        }

        @JavascriptInterface public void wrong() {
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset("audio/wrong.mp3", MainActivity.this::notifyWrongFinished);
            });
        }

        @JavascriptInterface public void moleHit(String token) {
            // The token is cut to its digits before the UI hop and echoed back in
            // onMoleHitFinished after the clip ends or fails; for example, "t-42" becomes "42".
            String safeToken = token.replaceAll("[^0-9]", "");
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset("audio/mole-hit.wav", () -> {
                    Log.i("DallelorAudio", "mole hit finished token=" + safeToken);
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.onMoleHitFinished && " +
                                "window.onMoleHitFinished('" + safeToken + "')",
                                null);
                    }
                });
            });
        }

        @JavascriptInterface public void moleEncourage(String key, String token) {
            // Mole keys map to their own clip. Any other key goes through praiseAsset, so
            // "praise-nice" is accepted here too and anything else gets the generic praise clip.
            String asset = molePraiseAsset(key);
            String safeToken = token.replaceAll("[^0-9]", "");
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset(asset, () -> {
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.onMoleEncouragementFinished && " +
                                "window.onMoleEncouragementFinished('" +
                                safeToken + "')", null);
                    }
                });
            });
        }

        @JavascriptInterface public void moleRetry(String token) {
            String safeToken = token.replaceAll("[^0-9]", "");
            runOnUiThread(() -> {
                stopAllAudio();
                playFeedbackAsset("audio/try-again.mp3", () -> {
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.onMoleRetryFinished && " +
                                "window.onMoleRetryFinished('" + safeToken + "')",
                                null);
                    }
                });
            });
        }

        /**
         * The victory clip always plays, and the completion line follows only when success is
         * true. Neither step calls back to the page.
         */
        @JavascriptInterface public void moleComplete(boolean success) {
            runOnUiThread(() -> {
                stopAllAudio();
                playVictoryThen(() -> {
                    if (success) playFeedbackAsset("audio/complete.mp3", null);
                });
            });
        }

        /**
         * complete, storyComplete and hanziComplete each play victory.wav, then their own closing
         * clip through playVictoryThen's finish callback.
         */
        @JavascriptInterface public void complete() {
            runOnUiThread(() -> {
                stopAllAudio();
                playVictoryThen(() ->
                        playFeedbackAsset("audio/complete.mp3", null));
            });
        }

        @JavascriptInterface public void storyComplete() {
            runOnUiThread(() -> {
                stopAllAudio();
                playVictoryThen(() ->
                        playFeedbackAsset("audio/story-complete.mp3", null));
            });
        }

        @JavascriptInterface public void hanziComplete() {
            runOnUiThread(() -> {
                stopAllAudio();
                playVictoryThen(() ->
                        playFeedbackAsset("audio/hanzi-complete.mp3", null));
            });
        }

        /**
         * Stops everything and drops parked requests, with no finish callback to the page.
         */
        @JavascriptInterface public void stopAudio() {
            runOnUiThread(MainActivity.this::stopAllAudio);
        }

        @JavascriptInterface public String appPackageName() {
            return getPackageName();
        }

        /**
         * Lets the page choose the same fixed-viewport layout that the activity applies natively.
         */
        @JavascriptInterface public boolean useFixedReaderViewport() {
            return MainActivity.this.useFixedReaderViewport();
        }

        /**
         * Keys on the list become "audio/<key>.mp3", so "praise-quick" becomes
         * "audio/praise-quick.mp3". The list keeps arbitrary page strings out of asset paths.
         */
        private String praiseAsset(String key) {
            switch (key) {
                case "praise-nice":
                case "praise-quick":
                case "praise-amazing":
                case "praise-great":
                    return "audio/" + key + ".mp3";
                default:
                    return "audio/praise.mp3";
            }
        }

        private String molePraiseAsset(String key) {
            switch (key) {
                case "mole-precise":
                case "mole-awesome":
                case "mole-great":
                case "mole-super":
                case "mole-streak-3":
                case "mole-streak-5":
                case "mole-streak-10":
                    return "audio/" + key + ".mp3";
                default:
                    return praiseAsset(key);
            }
        }

        /**
         * log and toast pass page text to logcat or to a short toast; toast hops to the UI thread
         * as Toast requires.
         */
        @JavascriptInterface public void log(String message) {
            Log.i("DallelorGame", message);
        }

        @JavascriptInterface public void toast(String message) {
            runOnUiThread(() ->
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Plain reading resets the rate to 0.78, because a direct graded call may have changed it. It
     * then ends any graded render and Chinese speech and flushes the English queue. Clearing
     * activeChineseUtteranceId turns late Chinese callbacks into no-ops.
     */
    private void speakEnglishNow(String text) {
        releaseGradedRender();
        englishTts.setSpeechRate(0.78f);
        cancelChineseWatchdog();
        activeChineseUtteranceId = null;
        if (chineseTts != null) chineseTts.stop();
        englishTts.stop();
        englishTts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
                "dallelor-reading");
    }

    /**
     * Same as speakEnglishNow. The token in the id "dallelor-page-<token>" is what
     * handleEnglishUtteranceFinished hands back to the page.
     */
    private void speakEnglishPageNow(String text, String pageToken) {
        releaseGradedRender();
        englishTts.setSpeechRate(0.78f);
        cancelChineseWatchdog();
        activeChineseUtteranceId = null;
        if (chineseTts != null) chineseTts.stop();
        englishTts.stop();
        englishTts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
                "dallelor-page-" + pageToken);
    }

    /**
     * Called from the engine thread on both done and error. Direct graded ids report "done", the
     * English praise id reports praise finished, and page ids report their token. Any other id,
     * such as plain reading, reports nothing.
     */
    private void handleEnglishUtteranceFinished(String utteranceId) {
        if (utteranceId != null && utteranceId.startsWith("graded-")) {
            notifyGraded(utteranceId, "done", 0, 0);
        } else if ("dallelor-praise-en".equals(utteranceId)) {
            notifyPraiseFinished();
        } else if (utteranceId != null &&
                utteranceId.startsWith("dallelor-page-")) {
            notifyPageNarrationFinished(
                    utteranceId.substring("dallelor-page-".length()));
        }
    }

    /**
     * One slow graded request. ranges holds {textStart, textEnd, audioFrame} entries in text
     * order, either from the engine or estimated at playback. lastRange is the index last sent to
     * the page, or -1 before the first word.
     */
    private static class GradedRender {
        String utteranceId;
        String callbackId;
        String text;
        File file;
        float rate;
        /**
         * Default until onBeginSynthesis reports the engine's real rate; dividing a frame by this
         * value gives seconds.
         */
        int sampleRate = 22050;
        MediaPlayer player;
        Runnable ticker;
        int lastRange = -1;
        final List<int[]> ranges = new ArrayList<>();
    }

    /**
     * The field is cleared before teardown, so every callback that compares against gradedRender
     * treats this session as gone. Then the ticker is removed, the player released and the cache
     * WAV deleted.
     */
    private void releaseGradedRender() {
        GradedRender session = gradedRender;
        gradedRender = null;
        if (session == null) return;
        if (session.ticker != null) mainHandler.removeCallbacks(session.ticker);
        if (session.player != null) session.player.release();
        if (session.file != null) session.file.delete();
    }

    /**
     * Only ids of the exact render shape are turned into a cache path, so other ids never name a
     * file. The current session's file is kept because it is still in use.
     */
    private void deleteStaleGradedFile(String utteranceId) {
        if (utteranceId == null ||
                !utteranceId.matches("graded-render-[0-9]+-[0-9]+")) {
            return;
        }
        if (gradedRender == null ||
                !utteranceId.equals(gradedRender.utteranceId)) {
            File stale = new File(getCacheDir(), utteranceId + ".wav");
            stale.delete();
        }
    }

    /**
     * A failure for a superseded render only cleans up its file. For the current render, the
     * session is torn down and the page gets an error under the callback id.
     */
    private void failGradedRender(String utteranceId) {
        if (gradedRender == null ||
                !utteranceId.equals(gradedRender.utteranceId)) {
            deleteStaleGradedFile(utteranceId);
            return;
        }
        String callbackId = gradedRender.callbackId;
        releaseGradedRender();
        notifyGraded(callbackId, "error", 0, 0);
    }

    /**
     * Runs on the main thread once the WAV is written. A stale id means a newer request or a stop
     * replaced the session, so its file is deleted and nothing plays.
     */
    private void playGradedRender(String utteranceId) {
        GradedRender session = gradedRender;
        if (session == null || !utteranceId.equals(session.utteranceId)) {
            deleteStaleGradedFile(utteranceId);
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            session.player = player;
            // Setup ends with prepareAsync, and playback starts in the prepared listener below.
            // Any exception thrown during setup fails the render.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(session.file.getAbsolutePath());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.e("DallelorReading", "graded playback failed " + what +
                        "/" + extra);
                failGradedRender(session.utteranceId);
                return true;
            });
            // Completion tears the session down and then reports done; the identity check skips a
            // player whose session was already replaced.
            player.setOnCompletionListener(mediaPlayer -> {
                if (gradedRender != session) return;
                String callbackId = session.callbackId;
                Log.i("DallelorReading",
                        "graded playback finished rate=" + session.rate);
                releaseGradedRender();
                notifyGraded(callbackId, "done", 0, 0);
            });
            player.setOnPreparedListener(mediaPlayer -> {
                if (gradedRender != session) return;
                try {
                    if (session.ranges.isEmpty()) {
                        Matcher matcher = Pattern.compile(
                                "[A-Za-z0-9]+(?:['’\\-][A-Za-z0-9]+)*")
                                .matcher(session.text);
                        List<int[]> words = new ArrayList<>();
                        int audioCharacters = 0;
                        while (matcher.find()) {
                            words.add(new int[] {
                                    matcher.start(), matcher.end(),
                                    audioCharacters
                            });
                            // Only letters and digits count, so spaces and punctuation take no
                            // share of the duration.
                            audioCharacters += matcher.end() - matcher.start();
                        }
                        // The product is computed in long to avoid int overflow on long clips, and
                        // Math.max(1, ...) keeps the divisor above zero when nothing matched.
                        for (int[] word : words) {
                            session.ranges.add(new int[] {
                                    word[0], word[1],
                                    (int) ((long) word[2] *
                                            mediaPlayer.getDuration() *
                                            session.sampleRate /
                                            (1000L *
                                                    Math.max(1, audioCharacters)))
                            });
                        }
                        // The "timing" event tells the page that the ranges it is about to receive
                        // are estimates.
                        notifyGraded(session.callbackId, "timing", 0, 0);
                    }
                    // Speed is applied to the prepared player with pitch held at 1, so slowed
                    // speech keeps its normal pitch. A rejected parameter throws, which is caught
                    // below and turned into a render failure.
                    mediaPlayer.setPlaybackParams(new PlaybackParams()
                            .setSpeed(session.rate).setPitch(1f));
                    mediaPlayer.start();
                    Log.i("DallelorReading", "graded playback started rate=" +
                            session.rate + " ranges=" + session.ranges.size());
                    // The ticker runs on the main handler every 40 ms while the session is
                    // current. It sends a range only when the word index changes, so each word is
                    // reported once as playback reaches it.
                    session.ticker = new Runnable() {
                        @Override public void run() {
                            if (gradedRender != session ||
                                    session.player == null) {
                                return;
                            }
                            int position = session.player.getCurrentPosition();
                            int current = -1;
                            for (int i = 0; i < session.ranges.size(); i++) {
                                int[] range = session.ranges.get(i);
                                // Ranges are in ascending frame order, so the scan stops at the
                                // first one still ahead; the last one at or before the position is
                                // the current word. At 450 ms with starts at 0, 400 and 600 ms,
                                // index 1 is current.
                                if (range[2] * 1000L / session.sampleRate <=
                                        position) {
                                    current = i;
                                } else break;
                            }
                            if (current >= 0 && current != session.lastRange) {
                                session.lastRange = current;
                                int[] range = session.ranges.get(current);
                                notifyGraded(session.callbackId, "range",
                                        range[0], range[1]);
                            }
                            // The ticker re-posts itself. It stops when the session is released
                            // through removeCallbacks, or when the check above finds a different
                            // session.
                            mainHandler.postDelayed(this, 40);
                        }
                    };
                    session.ticker.run();
                } catch (RuntimeException error) {
                    Log.e("DallelorReading",
                            "Cannot set graded playback speed", error);
                    failGradedRender(session.utteranceId);
                }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            Log.e("DallelorReading", "Cannot play rendered graded speech", error);
            failGradedRender(session.utteranceId);
        }
    }

    /**
     * The session is installed before synthesis, so engine callbacks for its id are recognised.
     * The engine id is "graded-render-<token>-<seq>", while the page-facing id stays
     * "graded-<token>".
     */
    private void renderGradedSpeech(String text, double rate, String token) {
        GradedRender session = new GradedRender();
        session.utteranceId = "graded-render-" + token + "-" +
                (++gradedRenderSequence);
        session.callbackId = "graded-" + token;
        session.text = text;
        session.file = new File(getCacheDir(), session.utteranceId + ".wav");
        // Playback speed is clamped to 0.4–1.25, so a rate of 0.2 plays at 0.4.
        session.rate = (float) Math.max(0.4, Math.min(1.25, rate));
        gradedRender = session;
        // Synthesis uses the normal base rate; all of the slowing comes from playback speed.
        englishTts.setSpeechRate(0.78f);
        int result = englishTts.synthesizeToFile(
                text, new Bundle(), session.file, session.utteranceId);
        // A synchronous ERROR fails the render at once. Success means the file completes later
        // through onDone, which posts playGradedRender.
        if (result == TextToSpeech.ERROR) failGradedRender(session.utteranceId);
    }

    /**
     * Only ids of the form "graded-<digits>" are forwarded, which also filters render, page and
     * plain ids out of the shared listener. The post moves the script call to the UI thread,
     * because callers include engine threads. For example, ("graded-17","range",4,9) runs
     * onGradedNarration('17','range',4,9).
     */
    private void notifyGraded(String utteranceId, String type, int start, int end) {
        if (utteranceId == null || !utteranceId.matches("graded-[0-9]+") ||
                webView == null) return;
        String token = utteranceId.substring("graded-".length());
        webView.post(() -> webView.evaluateJavascript(
                "window.onGradedNarration && window.onGradedNarration('" +
                        token + "','" + type + "'," + start + "," + end + ")",
                null));
    }

    private void notifyPageNarrationFinished(String pageToken) {
        // Non-digits are stripped before the token goes into the script string, and a null token
        // becomes an empty string.
        String safeToken = pageToken == null ? "" :
                pageToken.replaceAll("[^0-9]", "");
        Log.i("DallelorReading", "page narration finished token=" + safeToken);
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(
                    "window.onPageNarrationFinished && " +
                            "window.onPageNarrationFinished('" +
                            safeToken + "')", null));
        }
    }

    /**
     * Posted through the WebView, so this can be called from engine or player threads.
     */
    private void notifyPraiseFinished() {
        Log.i("DallelorGame", "native praise finished");
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(
                    "window.onPraiseFinished && window.onPraiseFinished('native')",
                    null));
        }
    }

    private void notifyWrongFinished() {
        Log.i("DallelorGame", "native wrong finished");
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(
                    "window.onWrongFinished && window.onWrongFinished('native')",
                    null));
        }
    }

    /**
     * Listeners are cleared before stopping, so a stopped clip never runs its finish callback.
     * stop() on a player in a bad state throws IllegalStateException; it is ignored because the
     * player is released right after.
     */
    private void releaseFeedbackPlayer() {
        if (feedbackPlayer == null) return;
        MediaPlayer player = feedbackPlayer;
        feedbackPlayer = null;
        try {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            if (player.isPlaying()) player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
    }

    /**
     * Plays one asset clip and runs finished once, whether the clip completes, fails during
     * playback or cannot be set up. Any clip already playing is released first, without its
     * callback.
     */
    private void playFeedbackAsset(String assetPath, Runnable finished) {
        try {
            releaseFeedbackPlayer();
            MediaPlayer player = new MediaPlayer();
            feedbackPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // openFd works only for assets stored uncompressed. For compressed ones it throws
            // FileNotFoundException, and the asset is copied to a cache file instead;
            // "audio/praise.mp3", for example, is copied to "audio-audio-praise.mp3", overwritten
            // on each use.
            try (AssetFileDescriptor fd = getAssets().openFd(assetPath)) {
                player.setDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength());
            } catch (FileNotFoundException uncompressedAssetMissing) {
                File cached = new File(getCacheDir(),
                        "audio-" + assetPath.replace('/', '-'));
                try (InputStream input = getAssets().open(assetPath);
                     FileOutputStream output = new FileOutputStream(cached, false)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                }
                player.setDataSource(cached.getAbsolutePath());
                Log.i("DallelorAudio", "using cached compressed asset " + assetPath);
            }
            // These identity checks ignore callbacks from a player that is no longer the current
            // one.
            player.setOnCompletionListener(mediaPlayer -> {
                if (feedbackPlayer != mediaPlayer) return;
                feedbackPlayer = null;
                mediaPlayer.release();
                if (finished != null) finished.run();
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (feedbackPlayer != mediaPlayer) return true;
                Log.e("DallelorAudio", "Playback error " + assetPath +
                        " what=" + what + " extra=" + extra);
                feedbackPlayer = null;
                mediaPlayer.release();
                if (finished != null) finished.run();
                return true;
            });
            // prepare is synchronous here. An I/O failure lands in the catch, which still runs
            // finished so the page is not left waiting.
            player.prepare();
            player.start();
            Log.i("DallelorAudio", "playing " + assetPath);
        } catch (IOException | IllegalStateException error) {
            Log.e("DallelorAudio", "Cannot play " + assetPath, error);
            releaseFeedbackPlayer();
            if (finished != null) finished.run();
        }
    }

    private void playVictoryThen(Runnable finished) {
        playFeedbackAsset("audio/victory.wav", finished);
    }

    /**
     * Picks an offline voice for zh. Any zh voice beats none, a CN voice replaces a non-CN one,
     * and within the same CN or non-CN group the higher quality wins. If a zh-TW voice of quality
     * 400 is chosen, a zh-CN voice of quality 200 still replaces it. With no match, the language
     * set by setLanguage stays in effect.
     */
    private void selectOfflineChineseVoice() {
        Voice best = null;
        if (chineseTts.getVoices() != null) for (Voice voice : chineseTts.getVoices()) {
            Locale locale = voice.getLocale();
            if (locale == null || !"zh".equals(locale.getLanguage()) ||
                    voice.isNetworkConnectionRequired()) continue;
            boolean mandarin = "CN".equalsIgnoreCase(locale.getCountry());
            if (best == null ||
                    mandarin && !"CN".equalsIgnoreCase(best.getLocale().getCountry()) ||
                    mandarin == "CN".equalsIgnoreCase(best.getLocale().getCountry()) &&
                            voice.getQuality() > best.getQuality()) {
                best = voice;
            }
        }
        if (best != null) {
            int result = chineseTts.setVoice(best);
            Log.i("DallelorHanzi", "offline voice=" + best.getName() +
                    " result=" + result);
        } else {
            Log.w("DallelorHanzi", "no explicit offline Chinese voice; using language fallback");
        }
    }

    /**
     * Uses the same ranking as the Chinese selection, with US as the preferred country among en
     * voices. The result code is not checked, and with no match the setLanguage default stays in
     * effect.
     */
    private void selectOfflineEnglishVoice() {
        Voice best = null;
        if (englishTts.getVoices() != null) for (Voice voice : englishTts.getVoices()) {
            Locale locale = voice.getLocale();
            if (locale == null || !"en".equals(locale.getLanguage()) ||
                    voice.isNetworkConnectionRequired()) continue;
            boolean us = "US".equalsIgnoreCase(locale.getCountry());
            if (best == null ||
                    us && !"US".equalsIgnoreCase(best.getLocale().getCountry()) ||
                    us == "US".equalsIgnoreCase(best.getLocale().getCountry()) &&
                            voice.getQuality() > best.getQuality()) {
                best = voice;
            }
        }
        if (best != null) {
            englishTts.setVoice(best);
            Log.i("DallelorReading", "offline voice=" + best.getName());
        }
    }

    /**
     * Full reset: ends the graded render, Chinese attempts and retries, parked requests in both
     * languages, the pending completion and the feedback clip, then stops both engines. None of
     * these steps calls back to the page.
     */
    private void stopAllAudio() {
        releaseGradedRender();
        cancelChineseWatchdog();
        activeChineseUtteranceId = null;
        activeChineseText = null;
        chinesePageToken = null;
        pendingEnglishText = null;
        pendingEnglishPageToken = null;
        pendingChineseText = null;
        pendingChinesePageToken = null;
        pendingChinesePraise = false;
        chineseCompletion = null;
        releaseFeedbackPlayer();
        if (englishTts != null) englishTts.stop();
        if (chineseTts != null) chineseTts.stop();
    }

    /**
     * The field is nulled, so repeated calls do nothing.
     */
    private void cancelChineseWatchdog() {
        if (chineseSpeechWatchdog != null) {
            mainHandler.removeCallbacks(chineseSpeechWatchdog);
            chineseSpeechWatchdog = null;
        }
    }

    /**
     * onStart for the active attempt marks it started, which rules out further retries, and
     * cancels the start timeout.
     */
    private void handleChineseSpeechStarted(String utteranceId) {
        if (!utteranceId.equals(activeChineseUtteranceId)) return;
        activeChineseStarted = true;
        cancelChineseWatchdog();
        Log.i("DallelorHanzi", "started id=" + utteranceId +
                " text=" + activeChineseText);
    }

    /**
     * The praise id reports praise finished whatever attempt is active. For the active attempt,
     * the completion runs first and then the page token is reported; each is cleared first so it
     * fires once. This already runs on the UI thread, so the script is evaluated without a post.
     */
    private void handleChineseSpeechFinished(String utteranceId, String reason) {
        if ("dallelor-praise".equals(utteranceId)) {
            notifyPraiseFinished();
            return;
        }
        if (!utteranceId.equals(activeChineseUtteranceId)) return;
        cancelChineseWatchdog();
        Log.i("DallelorHanzi", "finished id=" + utteranceId + " reason=" + reason);
        Runnable nativeCompletion = chineseCompletion;
        chineseCompletion = null;
        if (nativeCompletion != null) nativeCompletion.run();
        if (chinesePageToken != null && webView != null) {
            String token = chinesePageToken.replaceAll("[^0-9]", "");
            chinesePageToken = null;
            webView.evaluateJavascript(
                    "window.onHanziNarrationFinished && " +
                            "window.onHanziNarrationFinished('" + token + "')",
                    null);
        }
    }

    /**
     * Retries only an attempt that never started, with at most two retries and so three attempts
     * in all. After 180 ms the text is spoken again under a new id, if the same attempt is still
     * active and not started. Otherwise the failure is only logged, and no completion or page
     * callback runs.
     */
    private void retryChineseSpeech(String utteranceId, String reason) {
        if (utteranceId == null || !utteranceId.equals(activeChineseUtteranceId)) return;
        cancelChineseWatchdog();
        if (!activeChineseStarted && activeChineseRetry < 2 && activeChineseText != null) {
            final String retryText = activeChineseText;
            final int nextRetry = activeChineseRetry + 1;
            Log.w("DallelorHanzi", "retrying text=" + retryText + " reason=" + reason +
                    " retry=" + nextRetry);
            mainHandler.postDelayed(() -> {
                if (utteranceId.equals(activeChineseUtteranceId) && !activeChineseStarted) {
                    startChineseSpeechAttempt(retryText, nextRetry);
                }
            }, 180);
        } else {
            Log.e("DallelorHanzi", "speech failed id=" + utteranceId +
                    " reason=" + reason + " retry=" + activeChineseRetry +
                    " started=" + activeChineseStarted);
        }
    }

    /**
     * Each attempt stops both engines and any graded render, records the new active state and arms
     * a 1600 ms watchdog. If attempt 0 gets no onStart within 1600 ms, retry 1 follows 180 ms
     * later, then retry 2, and then the attempts stop.
     */
    private void startChineseSpeechAttempt(String text, int retry) {
        cancelChineseWatchdog();
        releaseGradedRender();
        if (englishTts != null) englishTts.stop();
        if (chineseTts != null) chineseTts.stop();
        String utteranceId = "dallelor-chinese-" + (++chineseUtteranceSequence);
        activeChineseText = text;
        activeChineseUtteranceId = utteranceId;
        activeChineseRetry = retry;
        activeChineseStarted = false;
        int result = chineseTts.speak(text, TextToSpeech.QUEUE_FLUSH,
                null, utteranceId);
        Log.i("DallelorHanzi", "requested id=" + utteranceId + " text=" + text +
                " retry=" + retry + " result=" + result);
        if (result == TextToSpeech.ERROR) {
            // A synchronous ERROR goes straight to the retry logic, and no watchdog is armed.
            retryChineseSpeech(utteranceId, "speak-return-error");
        } else {
            chineseSpeechWatchdog = () -> retryChineseSpeech(utteranceId,
                    "start-timeout");
            mainHandler.postDelayed(chineseSpeechWatchdog, 1600);
        }
    }

    private void speakChineseNow(String text) {
        startChineseSpeechAttempt(text, 0);
    }

    private boolean useFixedReaderViewport() {
        // The match ignores case and spaces in Build.MODEL.
        String model = Build.MODEL.toLowerCase(Locale.ROOT).replace(" ", "");
        return model.contains("poke3");
    }

    @Override public void onBackPressed() {
        // The page decides what back does. evaluateJavascript returns a JSON-encoded result, so
        // the string 'exit' arrives as "\"exit\"". When window.appBack is missing the expression
        // yields 'exit' and the activity handles back normally; any other result keeps the app
        // open.
        webView.evaluateJavascript(
                "window.appBack ? window.appBack() : 'exit'", value -> {
                    if ("\"exit\"".equals(value)) super.onBackPressed();
                });
    }

    @Override protected void onPause() {
        // Only slow graded playback and the English engine are stopped here; Chinese speech and
        // clips keep playing. The page is then told it was hidden.
        if (gradedRender != null) {
            releaseGradedRender();
            if (englishTts != null) englishTts.stop();
        }
        if (webView != null) {
            webView.evaluateJavascript("window.onAppHidden && window.onAppHidden()", null);
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Releases the graded session, watchdog and clip, shuts down both engines and destroys the
        // WebView before the superclass call.
        releaseGradedRender();
        cancelChineseWatchdog();
        releaseFeedbackPlayer();
        if (englishTts != null) {
            englishTts.stop();
            englishTts.shutdown();
        }
        if (chineseTts != null) {
            chineseTts.stop();
            chineseTts.shutdown();
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
