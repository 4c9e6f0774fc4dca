package com.dallelor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the reader the way the device would, in Robolectric, which stands in for the device, and
 * plays the page's part, whose JavaScript Robolectric's WebView does not run. Run on demand:
 * {@code mvn -q test -Dtest=ReaderLauncher -Dcalls="speak:Hello there;praise"}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLauncher {

    /** Makes speech and media ready as on a phone and starts the launcher activity. */
    static ActivityController<MainActivity> start() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static TextToSpeech engine(MainActivity activity, String field) {
        return ReflectionHelpers.getField(activity, field);
    }

    /** Reports both engines' init as SUCCESS; the English engine's renders complete. */
    static void ready(MainActivity activity) {
        ShadowTextToSpeech english = shadowOf(engine(activity, "englishTts"));
        english.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        english.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(engine(activity, "chineseTts")).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object bridge(MainActivity activity) {
        return shadowOf(webView(activity)).getJavascriptInterface("Dallelor");
    }

    /** Calls a bridge method as the page does, the arguments converted to its parameter types. */
    static Object call(MainActivity activity, String name, String... args) throws Exception {
        for (Method method : bridge(activity).getClass().getMethods()) {
            if (!method.getName().equals(name) ||
                    !method.isAnnotationPresent(JavascriptInterface.class) ||
                    method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == double.class ? (Object) Double.parseDouble(args[i]) :
                        type == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            }
            return method.invoke(bridge(activity), values);
        }
        throw new IllegalArgumentException("no bridge call " + name + "/" + args.length);
    }

    /** Runs the main looper task by task for millis of its clock; returns the scripts sent. */
    static List<String> run(MainActivity activity, long millis) {
        ShadowWebView web = shadowOf(webView(activity));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        List<String> scripts = new ArrayList<>();
        while (true) {
            if (web.getLastEvaluatedJavascript() != null) {
                scripts.add(web.getLastEvaluatedJavascript());
                ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            }
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end) break;
            looper.runOneTask();
        }
        looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        return scripts;
    }

    @Test public void launch() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ready(activity);
        ShadowWebView web = shadowOf(webView(activity));
        System.out.println("page: " + web.getLastLoadedUrl());
        Map<String, Object> bridges = ReflectionHelpers.getField(web, "javascriptInterfaces");
        System.out.println("bridge: " + String.join(", ", bridges.keySet()));
        int logs = ShadowLog.getLogs().size();
        int english = 0, chinese = 0, toasts = 0;
        String calls = System.getProperty("calls", "");
        for (String call : calls.isEmpty() ? new String[0] : calls.split(";")) {
            String[] parts = call.split(":", 2);
            String[] args = parts.length < 2 ? new String[0] : parts[1].split("\\|", -1);
            System.out.println("> " + call);
            if (parts[0].equals("back")) {
                activity.onBackPressed();
                web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + args[0] + "\"");
                System.out.println("  finishing: " + activity.isFinishing());
            } else if (parts[0].equals("pause")) {
                controller.pause().resume();
            } else {
                call(activity, parts[0], args);
            }
            List<String> scripts = run(activity, 5000);
            for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
                if (item.tag.startsWith("Dallelor")) System.out.println("  log " + item.tag + ": " + item.msg);
            }
            logs = ShadowLog.getLogs().size();
            List<String> spoken = shadowOf(engine(activity, "englishTts")).getSpokenTextList();
            for (String text : spoken.subList(english, spoken.size())) System.out.println("  spoken en: " + text);
            english = spoken.size();
            spoken = shadowOf(engine(activity, "chineseTts")).getSpokenTextList();
            for (String text : spoken.subList(chinese, spoken.size())) System.out.println("  spoken zh: " + text);
            chinese = spoken.size();
            for (String script : scripts) System.out.println("  script: " + script);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            toasts = ShadowToast.shownToastCount();
        }
    }
}
