// The program's start: plays Unity's part (AndroidJavaClass, AndroidJavaObject, AndroidJavaProxy) over a console.
// It starts FFMainActivity under Robolectric with a launch intent built from its arguments
// ([url] [key=value...]), starts the stand-in servers, then reads one command a line from stdin:
//   call <Class> <method> [args]        a public static method (or a Kotlin object's, through INSTANCE or
//                                       Class$Companion); suspend functions run to their end, missing
//                                       trailing arguments take their Kotlin defaults
//   new <$name> <Class> [args]          an object, kept as $name
//   call <$name> <method> [args]        a method of a kept object
//   call ... -> <$name>                 keeps the returned object as $name
//   proxy <$name> <Interface>           an object that prints a line for each callback it gets
//   newintent <url> [key=value...]      a new intent to the app's activity that resolves the URL (else the host
//                                       activity), which comes back to the front
//   back                                the user comes back from another app's activity without an answer
//   result <requestCode> <resultCode> [uri]   an activity result
//   config <orientation>                portrait or landscape
//   idle [ms]                           runs the main looper and waits for background work
//   quit
// Arguments: numbers, true/false, 'text' or "text", [a,b,c] arrays, @file (bytes of a file), null, $name.
// ${server} in a line is the URL of that stand-in server; $activity and $app are the host activity and application.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.ixlevan.sigma.FFMainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Console {
    /** Stand-in servers started at boot: name (used as ${name}) and class with a static start() giving its URL. */
    static final String[][] SERVERS = {
        {"stream", "standin.StreamService"},
        {"voice", "standin.VoicePeer"},
        {"sdk", "standin.SdkBackend"},
        {"voicelogin", "standin.VoiceLoginServer"},
        {"voicesignal", "standin.VoiceSignalingServer"},
    };

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Map<String, Object> vars = new HashMap<>();
    private final Map<String, String> urls = new HashMap<>();
    /** Activities started here, newest last; for each, who started it and the request code (-1 if none). */
    private final List<Launched> launched = new ArrayList<>();
    private final Map<Integer, Activity> pendingResults = new HashMap<>();
    private final Map<Integer, Intent> pendingPermissions = new HashMap<>();
    private ActivityController<FFMainActivity> host;
    /** The app's activity that another app's activity covers, until the user comes back. */
    private ActivityController<? extends Activity> paused;

    private static final class Launched {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
        boolean done;
    }

    /** The manifest's content providers, created before the first activity as the system does (androidx.startup's among them). */
    @SuppressWarnings("unchecked")
    private static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (android.content.pm.ProviderInfo p : providers) {
            Robolectric.buildContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    /** The device's browser, another app that supports Custom Tabs (its activities are printed, not run). */
    private static void installBrowser() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    public static void main(String[] args) {
        System.setProperty("console.args", String.join("\u0001", args));
        Result r = new JUnitCore().run(Request.method(Console.class, "run"));
        r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        for (String[] s : SERVERS) {
            try {
                String url = (String) Class.forName(s[1]).getMethod("start").invoke(null);
                urls.put(s[0], url);
                System.out.println("server " + s[0] + " " + url);
            } catch (ClassNotFoundException e) {
                System.out.println("server " + s[0] + " not in the build");
            }
        }
        String joined = System.getProperty("console.args", "");
        List<String> args = joined.isEmpty() ? new ArrayList<>() : Arrays.asList(joined.split("\u0001"));
        installBrowser();
        installProviders();
        host = Robolectric.buildActivity(FFMainActivity.class, intent(args)).setup();
        vars.put("activity", host.get());
        vars.put("app", RuntimeEnvironment.getApplication());
        settle();
        System.out.println("started " + host.get().getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            for (Map.Entry<String, String> u : urls.entrySet()) line = line.replace("${" + u.getKey() + "}", u.getValue());
            List<String> t = tokens(line);
            if (t.isEmpty()) continue;
            if (t.get(0).equals("quit")) break;
            try {
                command(t);
            } catch (Throwable e) {
                Throwable c = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("exception " + c);
            }
            settle();
        }
        host.pause().stop().destroy();
    }

    private void command(List<String> t) throws Exception {
        String cmd = t.get(0);
        List<String> rest = t.subList(1, t.size());
        switch (cmd) {
            case "call": {
                Object target = null;
                Class<?> cls;
                if (rest.get(0).startsWith("$")) {
                    target = var(rest.get(0));
                    cls = target.getClass();
                } else {
                    cls = load(rest.get(0));
                }
                String keep = null;
                if (rest.size() > 3 && rest.get(rest.size() - 2).equals("->")) {
                    keep = rest.get(rest.size() - 1);
                    rest = rest.subList(0, rest.size() - 2);
                }
                Object r = invoke(cls, target, rest.get(1), rest.subList(2, rest.size()));
                if (keep != null) vars.put(keep.substring(1), r);
                System.out.println("=> " + show(r));
                break;
            }
            case "new": {
                Class<?> cls = load(rest.get(1));
                List<String> a = rest.subList(2, rest.size());
                Constructor<?> best = null;
                int bestScore = -1;
                for (Constructor<?> c : cls.getDeclaredConstructors()) {
                    int score = convert(c, a) == null ? -1 : score(c, a);
                    if (score > bestScore) {
                        best = c;
                        bestScore = score;
                    }
                }
                if (best == null) throw new NoSuchMethodException("no constructor of " + cls.getName() + " takes " + a);
                best.setAccessible(true);
                vars.put(rest.get(0).substring(1), best.newInstance(convert(best, a)));
                System.out.println("=> " + rest.get(0));
                break;
            }
            case "proxy": {
                String name = rest.get(0);
                Class<?> iface = load(rest.get(1));
                Object p = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (self, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        if (m.getName().equals("equals")) return self == a[0];
                        if (m.getName().equals("hashCode")) return System.identityHashCode(self);
                        return name + " " + iface.getSimpleName();
                    }
                    StringBuilder sb = new StringBuilder("callback " + name + "." + m.getName() + "(");
                    for (int i = 0; a != null && i < a.length; i++) sb.append(i > 0 ? ", " : "").append(show(a[i]));
                    System.out.println(sb.append(")"));
                    return defaultValue(m.getReturnType());
                });
                vars.put(name.substring(1), p);
                System.out.println("=> " + name);
                break;
            }
            case "newintent": {
                Intent i = intent(rest).setComponent(null);
                Class<? extends Activity> cls = ours(i);
                ActivityController<? extends Activity> to = host;
                for (Launched l : launched) if (!l.done && l.controller.get().getClass() == cls) to = l.controller;
                to.newIntent(i.setClass(RuntimeEnvironment.getApplication(), to.get().getClass()));
                comeBack();
                break;
            }
            case "back":
                comeBack();
                break;
            case "result": {
                int requestCode = Integer.parseInt(rest.get(0));
                Intent data = rest.size() > 2 ? new Intent().setData(Uri.parse(rest.get(2))) : null;
                if (pendingPermissions.containsKey(requestCode)) {
                    answerPermissions(requestCode, Integer.parseInt(rest.get(1)) == Activity.RESULT_OK);
                    break;
                }
                Activity to = pendingResults.containsKey(requestCode) ? pendingResults.remove(requestCode) : host.get();
                shadowOf(to).callOnActivityResult(requestCode, Integer.parseInt(rest.get(1)), data);
                comeBack();
                break;
            }
            case "config": {
                Configuration c = new Configuration(host.get().getResources().getConfiguration());
                c.orientation = rest.get(0).startsWith("land") ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                host.configurationChange(c);
                break;
            }
            case "idle": {
                long ms = rest.isEmpty() ? 500 : Long.parseLong(rest.get(0));
                long end = System.currentTimeMillis() + ms;
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    settle();
                }
                break;
            }
            default:
                System.out.println("unknown command " + cmd);
        }
    }

    /** Runs what is due on the main looper and plays the framework's part for activities started meanwhile. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                Activity caller = top();
                int requestCode = -1;
                ShadowActivity.IntentForResult fr = shadowOf(caller).peekNextStartedActivityForResult();
                if (fr != null && fr.intent.filterEquals(started)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    requestCode = fr.requestCode;
                }
                if (REQUEST_PERMISSIONS.equals(started.getAction()) && requestCode >= 0) {
                    pendingResults.put(requestCode, caller);
                    pendingPermissions.put(requestCode, started);
                    System.out.println("permission request " + requestCode + " "
                            + Arrays.toString(started.getStringArrayExtra(PERMISSION_NAMES)) + ": answer with result " + requestCode + " -1 (allow) or 0 (deny)");
                    continue;
                }
                Class<? extends Activity> cls = ours(started);
                if (cls == null) {
                    System.out.println("started activity " + started + (started.getData() != null ? " " + started.getDataString() : "") + (requestCode >= 0 ? " for result " + requestCode : ""));
                    if (requestCode >= 0) pendingResults.put(requestCode, caller);
                    if (paused == null) paused = topController().pause();
                    continue;
                }
                Launched l = new Launched();
                l.caller = caller;
                l.requestCode = requestCode;
                l.controller = Robolectric.buildActivity(cls, started).setup();
                launched.add(l);
                System.out.println("started " + cls.getName());
            }
            for (Launched l : launched) {
                if (l.done || !l.controller.get().isFinishing()) continue;
                l.done = true;
                changed = true;
                ShadowActivity s = shadowOf(l.controller.get());
                if (l.controller == paused) paused = null;
                else l.controller.pause();
                l.controller.stop().destroy();
                if (l.requestCode >= 0) shadowOf(l.caller).callOnActivityResult(l.requestCode, s.getResultCode(), s.getResultIntent());
                System.out.println("finished " + l.controller.get().getClass().getName());
            }
            if (!changed) return;
        }
    }

    /** The system's permission dialog answered: every permission asked for allowed, or every one denied. */
    private void answerPermissions(int requestCode, boolean allow) {
        String[] names = pendingPermissions.remove(requestCode).getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        shadowOf(pendingResults.remove(requestCode)).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private Activity top() {
        return topController().get();
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (!launched.get(i).done) return launched.get(i).controller;
        }
        return host;
    }

    /** The app's covered activity resumes. */
    private void comeBack() {
        if (paused != null) paused.resume();
        paused = null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> ours(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
        if (name == null) return null;
        try {
            Class<?> c = Class.forName(name);
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Intent intent(List<String> args) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FFMainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        for (String a : args) {
            a = a.replace("\u0000", "");
            int eq = a.indexOf('=');
            if (eq < 0 || a.contains("://") && a.indexOf("://") < eq) {
                i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(a));
                continue;
            }
            String k = a.substring(0, eq), v = a.substring(eq + 1);
            if (v.matches("-?\\d{1,9}")) i.putExtra(k, Integer.parseInt(v));
            else if (v.matches("-?\\d+")) i.putExtra(k, Long.parseLong(v));
            else if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v));
            else i.putExtra(k, v);
        }
        return i;
    }

    private Object invoke(Class<?> cls, Object target, String name, List<String> a) throws Exception {
        Method best = null;
        Object[] bestArgs = null;
        int bestScore = -1;
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !Modifier.isPublic(m.getModifiers())) continue;
                Object[] v = convert(m, a);
                int score = v == null ? -1 : score(m, a);
                if (score > bestScore) {
                    best = m;
                    bestArgs = v;
                    bestScore = score;
                }
            }
        }
        Object on = target;
        if (on == null && (best == null || !Modifier.isStatic(best.getModifiers()))) on = instance(cls);
        if (best == null) return invokeWithDefaults(cls, on, name, a);
        best.setAccessible(true);
        return call(best, on, bestArgs);
    }

    /** A Kotlin object's INSTANCE, or the Companion that a Class$Companion name stands for. */
    private static Object instance(Class<?> cls) throws ReflectiveOperationException {
        if (cls.getName().endsWith("$Companion")) return cls.getDeclaringClass().getField("Companion").get(null);
        return cls.getField("INSTANCE").get(null);
    }

    /** A Kotlin function called with fewer arguments than it has: the rest take their default values. */
    private Object invokeWithDefaults(Class<?> cls, Object on, String name, List<String> a) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name + "$default")) continue;
            Class<?>[] p = m.getParameterTypes();
            int first = p.length > 0 && p[0] == cls ? 1 : 0;
            boolean suspend = p.length >= 3 && p[p.length - 3] == Continuation.class;
            int declared = p.length - 2 - first - (suspend ? 1 : 0);
            if (a.size() > declared) continue;
            Object[] v = new Object[p.length];
            if (first == 1) v[0] = on;
            int mask = 0;
            for (int i = 0; i < declared; i++) {
                if (i < a.size()) v[first + i] = value(a.get(i), p[first + i]);
                else {
                    v[first + i] = defaultValue(p[first + i]);
                    mask |= 1 << i;
                }
            }
            v[p.length - 2] = mask;
            m.setAccessible(true);
            return call(m, null, v);
        }
        throw new NoSuchMethodException("no method " + cls.getName() + "." + name + " takes " + a);
    }

    /** Calls a method; a Kotlin suspend function is run to its end, as a coroutine that blocks the console. */
    private static Object call(Method m, Object on, Object[] v) throws Exception {
        Class<?>[] p = m.getParameterTypes();
        int cont = Arrays.asList(p).lastIndexOf(Continuation.class);
        if (cont < 0) return m.invoke(on, v);
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            v[cont] = continuation;
            try {
                return m.invoke(on, v);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e.getCause());
            }
        });
    }

    /** How closely the tokens fit the parameter types: a bare number fits int before long, text or Object. */
    private static int score(Executable e, List<String> a) {
        int score = 0;
        Class<?>[] types = e.getParameterTypes();
        for (int i = 0; i < a.size(); i++) {
            Class<?> t = box(types[i]);
            String s = a.get(i);
            if (s.startsWith("\u0000")) score += t == String.class ? 4 : 0;
            else if (s.matches("-?\\d+")) score += t == Integer.class ? 4 : t == Long.class ? 3 : Number.class.isAssignableFrom(t) ? 2 : 0;
            else if (s.matches("-?[\\d.]+([eE]-?\\d+)?")) score += t == Float.class || t == Double.class ? 3 : 0;
            else if (s.equals("true") || s.equals("false")) score += t == Boolean.class ? 4 : 0;
            else score += t == Object.class ? 0 : 2;
        }
        return score;
    }

    private Object[] convert(Executable e, List<String> a) {
        Class<?>[] types = e.getParameterTypes();
        boolean suspend = types.length == a.size() + 1 && types[a.size()] == Continuation.class;
        if (types.length != a.size() && !suspend) return null;
        Object[] v = new Object[types.length];
        try {
            for (int i = 0; i < a.size(); i++) v[i] = value(a.get(i), types[i]);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return v;
    }

    private Object value(String s, Class<?> t) {
        if (s.equals("null") && !t.isPrimitive()) return null;
        if (s.startsWith("$") && vars.containsKey(s.substring(1))) {
            Object o = vars.get(s.substring(1));
            if (box(t).isInstance(o)) return o;
            throw new IllegalArgumentException(s);
        }
        if (s.startsWith("\u0000")) s = s.substring(1); // a quoted token: text as it is
        t = box(t);
        try {
            if (t == String.class || t == CharSequence.class || t == Object.class) return s;
            if (t == Integer.class) return Integer.parseInt(s);
            if (t == Long.class) return Long.parseLong(s);
            if (t == Short.class) return Short.parseShort(s);
            if (t == Byte.class) return Byte.parseByte(s);
            if (t == Float.class) return Float.parseFloat(s);
            if (t == Double.class) return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(s);
        }
        if (t == Boolean.class && (s.equals("true") || s.equals("false"))) return Boolean.parseBoolean(s);
        if (t == Character.class && s.length() == 1) return s.charAt(0);
        if (t.isEnum()) {
            for (Object c : t.getEnumConstants()) if (((Enum<?>) c).name().equals(s)) return c;
        }
        if (t == byte[].class && s.startsWith("@")) {
            try {
                return Files.readAllBytes(Paths.get(s.substring(1)));
            } catch (java.io.IOException ex) {
                throw new IllegalArgumentException(s);
            }
        }
        if (t.isArray() && s.startsWith("[") && s.endsWith("]")) {
            String body = s.substring(1, s.length() - 1).trim();
            String[] parts = body.isEmpty() ? new String[0] : body.split(",");
            Object arr = Array.newInstance(t.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) Array.set(arr, i, value(parts[i].trim(), t.getComponentType()));
            return arr;
        }
        throw new IllegalArgumentException(s);
    }

    private Object var(String name) {
        Object o = vars.get(name.substring(1));
        if (o == null) throw new IllegalArgumentException("no object " + name);
        return o;
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Console.class.getClassLoader());
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        return Void.class;
    }

    private static Object defaultValue(Class<?> t) {
        if (!t.isPrimitive() || t == void.class) return null;
        if (t == boolean.class) return false;
        if (t == char.class) return '\0';
        return Array.get(Array.newInstance(t, 1), 0);
    }

    static String show(Object o) {
        if (o == null) return "null";
        if (o.getClass().isArray()) {
            if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) l.add(Array.get(o, i));
            return l.toString();
        }
        return String.valueOf(o);
    }

    /** Splits a line at spaces; 'single' and "double" quotes keep text whole (double quotes take \" and \\). */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ') { i++; continue; }
            StringBuilder sb = new StringBuilder();
            if (c == '\'' || c == '"') {
                sb.append('\u0000');
                i++;
                while (i < line.length() && line.charAt(i) != c) {
                    if (c == '"' && line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    sb.append(line.charAt(i++));
                }
                i++;
            } else {
                while (i < line.length() && line.charAt(i) != ' ') sb.append(line.charAt(i++));
            }
            out.add(sb.toString());
        }
        return out;
    }
}
