/*
 * Stand-in for the Android system. Robolectric records the activities and services that the app
 * starts but starts none; this brings each of them up as the system would: a running singleTop
 * activity (or one reached with FLAG_ACTIVITY_CLEAR_TOP) gets onNewIntent, a running service gets
 * onStartCommand again, a finished activity and a service that stopped itself are destroyed.
 * Intents for activities outside the app (browser, chooser, system settings) are kept in
 * outsideActivities. Each instance stands for a new process of the app.
 */
package fm.mystage.capture.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.websnap.WebsnapActivity;
import fm.mystage.capture.websnap.WebsnapJobService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public class AndroidSystem {
  private final Application app = RuntimeEnvironment.getApplication();
  private final PackageManager packageManager = app.getPackageManager();
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final Set<Activity> paused = new HashSet<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  public final List<Intent> outsideActivities = new ArrayList<>();
  private int startId = 0;

  public AndroidSystem() {
    // A new process: the app's static state starts empty.
    ReflectionHelpers.setStaticField(MonitorManager.class, "instance", null);
    ReflectionHelpers.setStaticField(WebsnapActivity.class, "sCachedWebview", null);
    ReflectionHelpers.setStaticField(WebsnapActivity.class, "sCachedUrl", "");
    ReflectionHelpers.setStaticField(WebsnapJobService.class, "nextRegisteredAlarm", 0L);
  }

  /** Starts the launcher activity as the home screen does. */
  public Activity launch() {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ResolveInfo info = packageManager.resolveActivity(main, 0);
    main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    app.startActivity(main);
    step();
    return top();
  }

  /** The activity on top, or null when none runs. */
  public Activity top() {
    return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
  }

  /** The running service of that class, or null. */
  public <T extends Service> T service(Class<T> serviceClass) {
    ServiceController<? extends Service> controller = services.get(serviceClass);
    return controller == null ? null : serviceClass.cast(controller.get());
  }

  public boolean hasRunningServices() {
    return !services.isEmpty();
  }

  /** Runs the system until the condition holds; false when it did not within the time. */
  public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      step();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /** Runs the main looper once and brings up, or takes down, what the app asked for. */
  public void step() {
    ShadowApplication shadowApp = shadowOf(app);
    boolean changed = true;
    while (changed) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // Robolectric hands the started activities back newest first, the services oldest first.
      List<Intent> started = new ArrayList<>();
      for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
        started.add(0, intent);
      }
      started.forEach(this::startActivity);
      changed = !started.isEmpty();
      for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; changed = true) {
        startService(intent);
      }
      for (int i = activities.size() - 1; i >= 0; i--) {
        if (activities.get(i).get().isFinishing()) {
          destroy(activities.remove(i));
          changed = true;
        }
      }
      for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
        if (shadowOf(services.get(serviceClass).get()).isStoppedBySelf()) {
          services.remove(serviceClass).destroy();
          changed = true;
        }
      }
      Activity top = top();
      if (top != null && paused.remove(top)) {
        activityController(top).resume();
      }
    }
  }

  private void startActivity(Intent intent) {
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo info = packageManager.resolveActivity(intent, 0);
      if (info != null) {
        component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
      }
    }
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      outsideActivities.add(intent);
      return;
    }
    ActivityInfo info;
    Class<? extends Activity> activityClass;
    try {
      info = packageManager.getActivityInfo(component, 0);
      activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      throw new IllegalStateException("not in the manifest: " + component, e);
    }
    boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
    boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
    for (int i = activities.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> running = activities.get(i);
      if (running.get().getClass() == activityClass && !running.get().isFinishing()
          && (clearTop || (singleTop && i == activities.size() - 1))) {
        while (activities.size() > i + 1) {
          destroy(activities.remove(activities.size() - 1));
        }
        if (paused.remove(running.get())) {
          running.resume();
        }
        running.newIntent(intent);
        return;
      }
    }
    Activity top = top();
    if (top != null && paused.add(top)) {
      activityController(top).pause();
    }
    activities.add(Robolectric.buildActivity(activityClass, intent).setup());
  }

  private void startService(Intent intent) {
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo info = packageManager.resolveService(intent, 0);
      component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
    Class<? extends Service> serviceClass;
    try {
      serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("no such service: " + component, e);
    }
    ServiceController<? extends Service> controller = services.get(serviceClass);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass, intent).create();
      services.put(serviceClass, controller);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  private ActivityController<? extends Activity> activityController(Activity activity) {
    for (ActivityController<? extends Activity> controller : activities) {
      if (controller.get() == activity) {
        return controller;
      }
    }
    throw new IllegalStateException("not running: " + activity);
  }

  private void destroy(ActivityController<? extends Activity> controller) {
    if (!paused.remove(controller.get())) {
      controller.pause();
    }
    controller.stop().destroy();
  }
}
