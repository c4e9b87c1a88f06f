/*
 * Keeps Android audio output routing in step with a call channel and the microphone state by
 * driving AudioManager's mode, speakerphone and communication device, and handing headset routing
 * to a list of RouteController instances. Joining a channel registers a broadcast receiver and an
 * audio device callback. Enabling the microphone switches to communication mode and selects the
 * first available controller, while controller listener callbacks, device events and intents
 * activate or release it. Two counters guard against late work: a routing version tied to each
 * join, and a microphone task version. Route state is changed on the main thread, and microphone
 * updates are first queued on a private background thread.
 */
package audio.route;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import logging.Logger;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import bluetoothroute.BluetoothRouteController;

import wiredroute.WiredHeadsetRouteController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRouteController {
   /**
    * Log tag passed to Logger.tag for every message in this class.
    */
   private static final String TAG = "b";
   private final Context appContext;
   private final AudioManager audioManager;
   private final HandlerThread routeThread;
   private final Handler routeHandler;
   /**
    * Desired microphone state; when true the class works in communication mode and keeps headset
    * routing.
    */
   private volatile boolean micEnabled;

   /**
    * Speaker state to restore when no headset route is in use; true at construction and reset to
    * true on every channel join.
    */
   private volatile boolean speakerphoneOn;
   /**
    * Last mode this object set through AudioManager.setMode, used to skip redundant calls; it can
    * differ from the platform's reported mode.
    */
   private volatile int audioMode;

   private final Handler mainHandler;
   /**
    * Optional hook run after a route change; only read on the thread that raises the notification.
    */
   private Runnable routeChangedCallback;

   private final RouteController.Listener controllerListener;
   /**
    * Controllers in priority order; list order decides which controller wins when several are
    * available.
    */
   private final List controllers;
   // Bumped for every queued microphone route update; stale tasks are skipped.
   private final AtomicInteger routeVersion;
   private volatile boolean channelJoined;
   // Bumped on channel join/leave; callbacks carrying an older value are ignored.
   private volatile int mediaVersion;
   /**
    * True once monitoring has been started on at least one controller and not yet stopped, so
    * monitoring is not started twice.
    */
   private volatile boolean communicationRouteActive;
   /**
    * Controller currently owning the headset route, or null for speaker or earpiece; can be
    * cleared lazily by getValidActiveController.
    */
   private volatile RouteController activeController;
   private BroadcastReceiver audioReceiver;
   private AudioDeviceCallback audioDeviceCallback;

   /**
    * Uses the default controllers, wired headset first and Bluetooth second.
    */
   public AudioRouteController(Context context) {
      this(context, null);
   }

   /**
    * The given list's elements are used directly as the controllers, copied into an unmodifiable
    * list; null selects the default pair.
    */
   AudioRouteController(Context context, List controllerFactories) {
      this.mediaVersion = 0;
      this.routeVersion = new AtomicInteger(0);
      this.channelJoined = false;
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.micEnabled = false;
      this.speakerphoneOn = true;
      this.audioMode = 0;
      this.communicationRouteActive = false;
      this.appContext = context.getApplicationContext();
      this.audioManager = (AudioManager)context.getSystemService("audio");
      // Daemon thread so the pending microphone queue never keeps the process alive; it must be
      // started before getLooper is used below.
      this.routeThread = new HandlerThread("VodkaAudioRoute");
      this.routeThread.setDaemon(true);
      this.routeThread.start();
      this.routeHandler = new Handler(this.routeThread.getLooper());
      // The listener must exist before createControllers, because each default controller receives
      // it at construction.
      this.controllerListener = this.createRouteListener();
      if (controllerFactories == null) {
         this.controllers = this.createControllers();
      } else {
         this.controllers = Collections.unmodifiableList(new ArrayList(controllerFactories));
      }

   }

   /**
    * Entry point for headset routing; it exits early when no controller is routable, so neither
    * monitoring nor an initial route is attempted.
    */
   private void setupHeadsetRoute() {
      if (!this.hasHeadsetController()) {
         Logger.tag(TAG).debug("[Route] skip communication headset route setup: no headset device");
         return;
      }
      // Monitoring is started before the initial selection so controller state is live when
      // findAvailableController reads it.
      this.startHeadsetRouteMonitoring();
      this.initialHeadsetRoute();
   }

   /**
    * Picks the first available controller in list order; with the default list a wired headset is
    * preferred over Bluetooth.
    */
   private void initialHeadsetRoute() {
      if (!this.micEnabled) {
         Logger.tag(TAG).debug("[Route] skip headset route setup while microphone is disabled");
         return;
      }

      // The version is captured once so that activation and notification both belong to the same
      // channel join.
      int version = this.mediaVersion;
      RouteController selected = this.findAvailableController();
      if (selected != null) {
         Logger.tag(TAG).info("[Route] initial headset playback route: controller=%s, version=%d", this.describeController(selected), version);
         this.routeToController(selected, version);
      } else if (this.hasWaitingController()) {
         Logger.tag(TAG).info("[Route] initial headset playback route waiting: version=%d", version);
      } else {
         Logger.tag(TAG).info("[Route] initial headset playback route unavailable: version=%d", version);
      }

      // Notifies even when nothing was selected, so observers learn the speaker or waiting state
      // of the new setup.
      this.notifyHeadsetRouteIfCurrent("headsetPlaybackRouteSetup", version);
   }

   /**
    * Runs on the route thread. The version is rechecked after the before task and again on the
    * main thread, so a newer applyMicrophoneRouteAsync call or invalidatePendingRouteTasks cancels
    * this task at any of the three points. Example: calls numbered 5 and 6 are queued; when task 5
    * runs, the counter reads 6 and task 5 is skipped.
    */
   private void applyMicrophoneRouteTask(int version, boolean enabled, String reason, Runnable before, Runnable after) {
      if (!this.isCurrentSetupVersion(version)) {
         Logger.tag(TAG).debug("Ignore stale microphone route update: enabled=%s, reason=%s", enabled, reason);
      } else {
         this.runMicrophoneTask(before, "before", enabled, reason);
         if (!this.isCurrentSetupVersion(version)) {
            Logger.tag(TAG).debug("Ignore stale microphone route update after before task: enabled=%s, reason=%s", enabled, reason);
         } else {
            // Route state is owned by the main thread, where device and controller callbacks run.
            this.mainHandler.post(() -> {
               if (!this.isCurrentSetupVersion(version)) {
                  Logger.tag(TAG).debug("Ignore stale microphone route update before apply: enabled=%s, reason=%s", enabled, reason);
                  return;
               }
               this.applyMicrophoneRouteState(enabled);
               this.runMicrophoneTask(after, "after", enabled, reason);
            });
         }
      }
   }

   /**
    * A failing task is logged and swallowed, so the route update still proceeds after a before
    * task throws.
    */
   private void runMicrophoneTask(Runnable task, String stage, boolean enabled, String reason) {
      if (task != null) {
         try {
            task.run();
         } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to run %s microphone route task: enabled=%s, reason=%s", stage, enabled, reason);
         }

      }
   }

   /**
    * Stale means a different join, or a channel that has already been left, because
    * isCurrentRoutingVersion also requires channelJoined.
    */
   private void notifyHeadsetRouteIfCurrent(String reason, int version) {
      if (!this.isCurrentRoutingVersion(version)) {
         Logger.tag(TAG).debug("Ignore headset route notification for stale routing version: %s", reason);
      } else {
         this.notifyHeadsetRouteChanged(reason);
      }
   }

   /**
    * Errors from the callback are caught so a faulty observer cannot break route handling.
    */
   private void notifyHeadsetRouteChanged(String reason) {
      if (this.routeChangedCallback != null) {
         try {
            Logger.tag(TAG).info("[Route] notify headset route changed: reason=%s, current=%s, mic=%s, speakerOn=%s", reason, this.describeController(this.activeController), this.micEnabled, this.isSpeakerphoneOn());
            this.routeChangedCallback.run();
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to notify headset route changed: %s", reason);
         }

      }
   }

   /**
    * Every routable controller receives the same mediaVersion, so their later callbacks can be
    * matched against the current join.
    */
   private void startHeadsetRouteMonitoring() {
      if (!this.communicationRouteActive) {
         int version = this.mediaVersion;
         boolean started = false;
         Iterator iterator = this.controllers.iterator();

         while(iterator.hasNext()) {
            RouteController controller = (RouteController)iterator.next();
            if (this.canRouteController(controller)) {
               controller.startMonitoring(version);
               started = true;
            }
         }

         this.communicationRouteActive = started;
         if (!started) {
            Logger.tag(TAG).debug("[Route] skip communication route monitoring: no headset device");
         }

      }
   }

   /**
    * True when a route is already held or monitoring is running; otherwise scans for any
    * controller canRouteController accepts.
    */
   private boolean hasHeadsetController() {
      if (this.activeController != null) {
         return true;
      } else if (this.communicationRouteActive) {
         return true;
      } else {
         Iterator iterator = this.controllers.iterator();

         RouteController controller;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            controller = (RouteController)iterator.next();
         } while(!this.canRouteController(controller));

         return true;
      }
   }

   /**
    * A Bluetooth controller is treated as routable even when idle if a Bluetooth A2DP output is
    * present, so monitoring starts for a connected media-only device.
    */
   private boolean canRouteController(RouteController controller) {
      boolean routable;
      if (!controller.isAvailable() && !controller.isActive() && !controller.isWaiting()) {
         if (controller instanceof BluetoothRouteController && this.hasBluetoothOutput()) {
            routable = true;
         } else {
            routable = false;
         }
      } else {
         routable = true;
      }

      return routable;
   }

   /**
    * Clearing communicationRouteActive lets the next setupHeadsetRoute start monitoring again.
    */
   private void stopAllControllers() {
      Iterator iterator = this.controllers.iterator();

      while(iterator.hasNext()) {
         RouteController controller = (RouteController)iterator.next();
         controller.stopMonitoring();
      }

      this.communicationRouteActive = false;
   }

   /**
    * The mode follows micEnabled: 3 when the microphone is on, 0 when it is off, from
    * communicationModeFor.
    */
   private void applyCommunicationMode() {
      boolean communication = this.micEnabled;
      if (this.audioManager != null) {
         int targetMode = this.communicationModeFor(communication);
         int prevObjectMode = this.audioMode;
         int prevPlatformMode = this.getAudioMode();
         // Compared against the cached mode rather than the platform's, so a mode changed
         // elsewhere while the cache already matches is not rewritten; the read after the call
         // only logs the difference.
         if (prevObjectMode != targetMode) {
            Logger.tag(TAG).info("[AudioMode] setCommunicationMode: %d -> %d (requestedComm=%s, speakerOn=%s, platformPrev=%d)", prevObjectMode, targetMode, communication, this.audioManager.isSpeakerphoneOn(), prevPlatformMode);
            this.audioManager.setMode(targetMode);
            this.audioMode = targetMode;
         } else {
            Logger.tag(TAG).debug("[AudioMode] setCommunicationMode noop: mode=%d (requestedComm=%s, platformPrev=%d)", targetMode, communication, prevPlatformMode);
         }

         int platformModeAfter = this.getAudioMode();
         if (platformModeAfter != targetMode) {
            Logger.tag(TAG).warn("[AudioMode] setCommunicationMode platform mismatch: expected=%d, platform=%d (vendor may report stale mode)", targetMode, platformModeAfter);
         }

         // Only runs when entering communication mode; leaving it does not touch the speaker here.
         this.restoreSpeakerphoneIfImmediate(communication);
      }

   }

   private void restoreSpeakerphoneIfImmediate(boolean micActive) {
      if (micActive) {
         this.restoreSpeakerphoneRoute("immediate");
      }
   }

   private void restoreSpeakerphoneRoute(String reason) {
      // Skipped when the microphone is off, when no AudioManager exists, or when any controller is
      // available, active or waiting, because then a headset route is expected.
      if (this.micEnabled && this.audioManager != null && !this.hasActiveRoute()) {
         // A Bluetooth A2DP output means the speaker is left alone so the headset route can take
         // over.
         if (this.hasBluetoothOutput()) {
            Logger.tag(TAG).info("[AudioMode] skip restoreSpeakerphoneRoute(%s): BT media output present, defer to headset route", reason);
            return;
         }

         try {
            // Applies the stored preference, true by default, which puts communication audio on
            // the loudspeaker instead of the earpiece.
            this.audioManager.setSpeakerphoneOn(this.speakerphoneOn);
            Logger.tag(TAG).debug("[AudioMode] restoreSpeakerphoneRoute(%s): speakerOn=%s, mode=%d", reason, this.speakerphoneOn, this.audioManager.getMode());
         } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to restore speakerphone route for communication mode");
         }
      }

   }

   /**
    * Used when leaving a channel. It lets each controller restore its idle route, clears the
    * communication device, turns the speaker off and returns to mode 0. Each step has its own
    * failure handling, so later steps still run.
    */
   private void resetAudioRoutes() {
      if (this.audioManager != null) {
         Iterator iterator = this.controllers.iterator();

         while(iterator.hasNext()) {
            RouteController controller = (RouteController)iterator.next();
            controller.restoreIdleRoute();
         }

         this.clearCommunicationDevice("idle route restore");

         try {
            this.audioManager.setSpeakerphoneOn(false);
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to disable speakerphone");
         }

         try {
            int mode = this.getAudioMode();
            // Runs when either the cache or the platform is nonzero; a failed getAudioMode reads
            // Integer.MIN_VALUE and so also forces setMode(0).
            if (this.audioMode != 0 || mode != 0) {
               this.audioManager.setMode(0);
               this.audioMode = 0;
            }
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to restore audio mode");
         }

      }
   }

   /**
    * All callbacks first drop events whose version is not the current join. Status and ready
    * events are also dropped when another controller holds a usable route. Setup failure and loss
    * are dropped only when a different controller is recorded as active.
    */
   private RouteController.Listener createRouteListener() {
      return new RouteController.Listener() {
         @Override
         public void onRouteStatus(RouteController route, String playbackRouteDetail, int version) {
            if (!AudioRouteController.this.isCurrentRoutingVersion(version)) {
               Logger.tag(TAG).debug("Ignore route status for stale routing version: %s", playbackRouteDetail);
            } else if (AudioRouteController.this.hasOtherActiveController(route)) {
               Logger.tag(TAG).debug("Ignore route status from non-current controller: %s, reason=%s", route.getClass().getSimpleName(), playbackRouteDetail);
            } else if (!AudioRouteController.this.micEnabled) {
               Logger.tag(TAG).debug("[Route] ignore route status while microphone disabled: %s", playbackRouteDetail);
            } else {
               AudioRouteController.this.notifyHeadsetRouteIfCurrent(playbackRouteDetail, version);
            }
         }

         @Override
         public void onRouteSetupFailed(RouteController route, int version) {
            if (!AudioRouteController.this.isCurrentRoutingVersion(version)) {
               Logger.tag(TAG).debug("Ignore route setup failure for stale routing version");
            } else if (AudioRouteController.this.activeController != null && AudioRouteController.this.activeController != route) {
               Logger.tag(TAG).debug("Ignore route setup failure from non-current controller: %s", route.getClass().getSimpleName());
            } else {
               AudioRouteController.this.releaseControllerRoute(route, "routeSetupFailed", version);
            }
         }

         @Override
         public void onRouteLost(RouteController route, String playbackRouteDetail, int version) {
            if (!AudioRouteController.this.isCurrentRoutingVersion(version)) {
               Logger.tag(TAG).debug("Ignore route lost for stale routing version: %s", playbackRouteDetail);
            } else if (!AudioRouteController.this.micEnabled) {
               Logger.tag(TAG).debug("[Route] ignore route lost while microphone disabled: %s", playbackRouteDetail);
            } else if (AudioRouteController.this.activeController != null && AudioRouteController.this.activeController != route) {
               Logger.tag(TAG).debug("Ignore lost route from non-current controller: %s, reason=%s", route.getClass().getSimpleName(), playbackRouteDetail);
            } else {
               AudioRouteController.this.releaseControllerRoute(route, playbackRouteDetail, version);
            }
         }

         @Override
         public void onRouteReady(RouteController route, String reason, int version) {
            if (!AudioRouteController.this.isCurrentRoutingVersion(version)) {
               Logger.tag(TAG).debug("Ignore route ready for stale routing version: %s", reason);
            } else if (AudioRouteController.this.hasOtherActiveController(route)) {
               Logger.tag(TAG).debug("Ignore ready route from non-current controller: %s, reason=%s", route.getClass().getSimpleName(), reason);
            } else {
               AudioRouteController.this.activateControllerRoute(route, reason, version);
            }
         }
      };
   }

   /**
    * List order sets priority for findAvailableController and matchControllerForDevices, with
    * wired before Bluetooth.
    */
   private List createControllers() {
      List sources = new ArrayList();
      sources.add(new WiredHeadsetRouteController(this.audioManager, this.mainHandler, this.controllerListener));
      sources.add(new BluetoothRouteController(this.appContext, this.audioManager, this.mainHandler, this.controllerListener));
      return Collections.unmodifiableList(sources);
   }

   /**
    * Accepts a waiting controller as well as an available one, so a route still being set up can
    * be selected.
    */
   private void activateControllerRoute(RouteController controller, String reason, int version) {
      if (!this.isCurrentRoutingVersion(version)) {
         Logger.tag(TAG).debug("Ignore route activation for stale routing version: %s", reason);
      } else if (!this.micEnabled) {
         Logger.tag(TAG).debug("[Route] ignore route activation while microphone disabled: %s", reason);
      } else if (!controller.isAvailable() && !controller.isWaiting()) {
         Logger.tag(TAG).debug("Ignore route activation because controller is unavailable: %s, reason=%s", controller.getClass().getSimpleName(), reason);
      } else {
         Logger.tag(TAG).info("[Route] activate requested: controller=%s, reason=%s, version=%d, available=%s, waiting=%s", this.describeController(controller), reason, version, controller.isAvailable(), controller.isWaiting());
         this.routeToController(controller, version);
         // activeController is read after routeToController, so the log shows whether activation
         // kept this controller or failed and cleared it.
         Logger.tag(TAG).info("[Route] activate result: controller=%s, reason=%s, active=%s", this.describeController(controller), reason, this.activeController == controller);
         this.notifyHeadsetRouteIfCurrent(reason, version);
      }
   }

   private String describeController(RouteController controller) {
      return controller == null ? "none" : controller.getClass().getSimpleName();
   }

   /**
    * Hands off by releasing any different previous controller before activating the new one;
    * selecting the same controller again does not release it first.
    */
   private void routeToController(RouteController controller, int version) {
      if (!this.isCurrentRoutingVersion(version)) {
         Logger.tag(TAG).debug("Ignore routeToController for stale routing version");
      } else if (!this.micEnabled) {
         Logger.tag(TAG).debug("Ignore routeToController while microphone is disabled");
      } else {
         RouteController previous = this.activeController;
         if (previous != null && previous != controller) {
            Logger.tag(TAG).info("[Route] handoff: previous=%s, selected=%s, version=%d", this.describeController(previous), this.describeController(controller), version);
            previous.release(version);
         }

         // Assigned before activate so that listener callbacks for this controller during
         // activation pass the current-controller checks.
         this.activeController = controller;
         if (!controller.activate(version)) {
            Logger.tag(TAG).info("[Route] activation failed: controller=%s, version=%d", this.describeController(controller), version);
            // Rechecked because activeController may have changed during activate, for example
            // through releaseControllerRoute; only this controller's claim is cleared.
            if (this.activeController == controller) {
               this.activeController = null;
            }

            controller.release(version);
            // After a failed activation, the speaker preference and a cleared communication device
            // take over.
            this.restoreSpeakerRouteAfterHeadset();
         }
      }
   }

   /**
    * A release from a controller that was never recorded counts as a pending route giving up only
    * when no route is held and the microphone is on. In that case the speaker route is restored
    * and observers are notified; otherwise the release is ignored.
    */
   private void releaseControllerRoute(RouteController controller, String reason, int version) {
      if (!this.isCurrentRoutingVersion(version)) {
         Logger.tag(TAG).debug("Ignore route release for stale routing version: %s", reason);
      } else if (this.activeController != controller) {
         if (this.activeController == null && this.micEnabled) {
            Logger.tag(TAG).info("[Route] pending route gave up before activation: controller=%s, reason=%s, version=%d", this.describeController(controller), reason, version);
            this.restoreSpeakerRouteAfterHeadset();
            this.notifyHeadsetRouteChanged(reason);
         } else {
            Logger.tag(TAG).debug("Ignore route release from non-current controller: %s, reason=%s", controller.getClass().getSimpleName(), reason);
         }
      } else {
         controller.release(version);
         this.activeController = null;
         Logger.tag(TAG).info("[Route] release current route: controller=%s, reason=%s, version=%d", this.describeController(controller), reason, version);
         this.restoreSpeakerRouteAfterHeadset();
         this.notifyHeadsetRouteChanged(reason);
      }
   }

   /**
    * Clears any forced communication device first, so the speaker setting is not overridden by a
    * headset device the platform still has selected.
    */
   private void restoreSpeakerRouteAfterHeadset() {
      if (this.audioManager != null) {
         Logger.tag(TAG).debug("Restore route after headset: speakerphoneOn=%s", this.speakerphoneOn);
         this.clearCommunicationDevice("headset route restore");
         this.setSpeakerphoneRoute(this.speakerphoneOn, "headset route restore");
      }
   }

   /**
    * True when any controller is available, active or waiting, not only the selected one;
    * restoreSpeakerphoneRoute relies on this to leave the speaker alone.
    */
   public boolean hasActiveRoute() {
      if (this.getValidActiveController() != null) {
         return true;
      } else {
         Iterator iterator = this.controllers.iterator();

         RouteController controller;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            controller = (RouteController)iterator.next();
         } while(!controller.isAvailable() && !controller.isActive() && !controller.isWaiting());

         return true;
      }
   }

   private boolean hasWaitingController() {
      Iterator iterator = this.controllers.iterator();

      RouteController controller;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         controller = (RouteController)iterator.next();
      } while(!controller.isWaiting());

      return true;
   }

   /**
    * Returns the first available controller in list order, or null when none is available.
    */
   private RouteController findAvailableController() {
      Iterator iterator = this.controllers.iterator();

      RouteController controller;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         controller = (RouteController)iterator.next();
      } while(!controller.isAvailable());

      return controller;
   }

   /**
    * Returns null while a usable route exists, so a newly added device never takes over an
    * established route; otherwise the first controller in list order that matches.
    */
   private RouteController matchControllerForDevices(AudioDeviceInfo[] devices) {
      if (this.getValidActiveController() != null) {
         return null;
      } else {
         Iterator iterator = this.controllers.iterator();

         RouteController controller;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            controller = (RouteController)iterator.next();
         } while(!controller.matchesDevices(devices));

         return controller;
      }
   }

   /**
    * Has a side effect: a recorded controller that is neither active nor waiting is dropped from
    * activeController.
    */
   private RouteController getValidActiveController() {
      RouteController controller = this.activeController;
      if (controller == null) {
         return null;
      } else if (this.isControllerUsable(controller)) {
         return controller;
      } else {
         this.activeController = null;
         return null;
      }
   }

   private boolean isControllerUsable(RouteController controller) {
      return controller.isActive() || controller.isWaiting();
   }

   private boolean hasOtherActiveController(RouteController controller) {
      RouteController current = this.getValidActiveController();
      return current != null && current != controller;
   }

   /**
    * The version is captured at registration; callbacks do not check it themselves, and
    * activateControllerRoute and releaseControllerRoute reject it after a leave or rejoin.
    */
   private AudioDeviceCallback createDeviceCallback(int version) {
      return new AudioDeviceCallback() {
         @Override
         public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (!AudioRouteController.this.micEnabled) {
               Logger.tag(TAG).debug("[Route] ignore audio device added while microphone disabled");
            } else {
               RouteController controller = AudioRouteController.this.matchControllerForDevices(addedDevices);
               if (controller != null) {
                  Logger.tag(TAG).debug("Audio device added: %s", controller.getClass().getSimpleName());
                  // Posted rather than run inline, so activation runs as a separate main-thread
                  // message after the device callback returns.
                  AudioRouteController.this.mainHandler.post(() -> {
                     onRouteDeviceAdded(controller, version);
                  });
               }
            }

         }

         @Override
         public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (!AudioRouteController.this.micEnabled) {
               Logger.tag(TAG).debug("[Route] ignore audio device removed while microphone disabled");
            } else {
               // Only the current controller is checked, because removing devices of an unselected
               // controller needs no route change.
               RouteController controller = AudioRouteController.this.activeController;
               if (controller != null && controller.matchesDevices(removedDevices)) {
                  Logger.tag(TAG).debug("Current audio device removed: %s", controller.getClass().getSimpleName());
                  AudioRouteController.this.mainHandler.post(() -> {
                     onRouteDeviceRemoved(controller, version);
                  });
               }
            }
         }

         private void onRouteDeviceAdded(RouteController controller, int version) {
            AudioRouteController.this.activateControllerRoute(controller, "audioDeviceAdded", version);
         }

         private void onRouteDeviceRemoved(RouteController controller, int version) {
            AudioRouteController.this.releaseControllerRoute(controller, "audioDeviceRemoved", version);
         }
      };
   }

   /**
    * The receiver is registered without a handler, so onReceive runs on the main thread like the
    * other route callbacks.
    */
   private BroadcastReceiver createAudioReceiver(int version) {
      return new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (!AudioRouteController.this.isCurrentRoutingVersion(version)) {
               Logger.tag(TAG).debug("Ignore audio receiver for stale routing version: %s", intent.getAction());
            } else if (!AudioRouteController.this.micEnabled) {
               Logger.tag(TAG).debug("[Route] ignore media-mode audio receiver: %s", intent.getAction());
            } else {
               // The active controller receives every intent; without one, the first controller
               // whose handleIntent returns true consumes it and the rest are skipped.
               RouteController activeController = AudioRouteController.this.activeController;
               if (activeController != null) {
                  activeController.handleIntent(context, intent, version);
               } else {
                  Iterator iterator = AudioRouteController.this.controllers.iterator();

                  while(iterator.hasNext()) {
                     RouteController controller = (RouteController)iterator.next();
                     if (controller.handleIntent(context, intent, version)) {
                        break;
                     }
                  }

               }
            }
         }
      };
   }

   /**
    * Scans output devices for type 8, which routeInfoForType labels bluetooth_a2dp; any query
    * failure yields false.
    */
   public boolean hasBluetoothOutput() {
      if (this.audioManager == null) {
         return false;
      } else {
         try {
            AudioDeviceInfo[] outputs = this.audioManager.getDevices(2);

            for(AudioDeviceInfo device : outputs) {
               if (device != null && device.getType() == 8) {
                  return true;
               }
            }
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query Bluetooth output devices");
         }

         return false;
      }
   }

   /**
    * Decides whether applyMicrophoneRouteState can skip work. Example: the microphone stays on,
    * audioMode is 3, no controller is active or waiting, and the speaker is off. The result is
    * false, so the state is reapplied and the speaker restored.
    */
   private boolean isAudioRouteMatching(boolean communicationMode) {
      if (this.audioManager == null) {
         return true;
      } else if (this.audioMode != this.communicationModeFor(communicationMode)) {
         return false;
      } else {
         return communicationMode ? this.isSpeakerRouteAvailable() : this.isEarpieceRouteOrNone();
      }
   }

   /**
    * Any active or waiting headset controller counts as a match, so only the speaker-only case
    * depends on the platform speaker state.
    */
   private boolean isSpeakerRouteAvailable() {
      if (this.activeController == null && !this.hasWaitingController()) {
         return this.isSpeakerphoneOn();
      } else {
         return true;
      }
   }

   private int communicationModeFor(boolean communicationMode) {
      // 3 is the platform's communication mode and 0 its normal mode.
      return communicationMode ? 3 : 0;
   }

   /**
    * Each join starts with the microphone off and the speaker preferred, so the mode returns to 0
    * before the routing receivers are registered. The media argument is not read.
    */
   public void onChannelJoined(VodkaNetConfigs media) {
      this.micEnabled = false;
      this.speakerphoneOn = true;
      Logger.tag(TAG).info("[Route] onChannelJoined: mic=%s, speakerOn=%s", this.micEnabled, this.speakerphoneOn);
      this.applyCommunicationMode();
      this.startChannelRouting();
   }

   /**
    * Returns a two-element array of route type and detail, preferring the platform's communication
    * device over values inferred from controllers.
    */
   public String[] getRouteInfo() {
      String[] route = this.getCurrentRouteInfo();
      RouteController controller = this.getValidActiveController();
      return buildRouteInfo(route[0], route[1], this.isSpeakerphoneOn(), this.isScoRouteActive(controller), this.getRouteDetailFor(controller));
   }

   public boolean isMicrophoneEnabled() {
      return this.micEnabled;
   }

   /**
    * Pending microphone tasks are invalidated first, so none queued before the leave can re-enable
    * the microphone afterwards.
    */
   public void onChannelLeft() {
      this.invalidatePendingRouteTasks();
      this.micEnabled = false;
      this.applyCommunicationMode();
      if (this.channelJoined) {
         this.channelJoined = false;
         // Bumping the version together with clearing channelJoined makes every version captured
         // by receivers, callbacks and controllers stale.
         this.bumpRoutingVersion();
         Logger.tag(TAG).debug("AudioManager onChannelLeft");
         this.resetAudioRoutes();
         // Drops main-thread work posted from this handler, including microphone updates and
         // device events, so nothing runs against the torn-down route.
         this.mainHandler.removeCallbacksAndMessages((Object)null);
         this.stopAllControllers();
         if (this.audioDeviceCallback != null) {
            this.audioManager.unregisterAudioDeviceCallback(this.audioDeviceCallback);
            this.audioDeviceCallback = null;
         }

         if (this.audioReceiver != null) {
            this.appContext.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
         }

         this.activeController = null;
         this.communicationRouteActive = false;
      }
   }

   /**
    * Does nothing when already joined, so repeated joins neither re-register receivers nor bump
    * the version.
    */
   private void startChannelRouting() {
      if (!this.channelJoined) {
         this.channelJoined = true;
         this.bumpRoutingVersion();
         int version = this.mediaVersion;
         Logger.tag(TAG).debug("AudioManager onChannelJoined");
         // The filter is the union of every controller's actions, since one receiver serves all
         // controllers.
         IntentFilter intentFilter = new IntentFilter();
         Iterator iterator = this.controllers.iterator();

         while(iterator.hasNext()) {
            RouteController controller = (RouteController)iterator.next();
            controller.registerIntentActions(intentFilter);
         }

         this.audioReceiver = this.createAudioReceiver(version);
         this.appContext.registerReceiver(this.audioReceiver, intentFilter);
         this.audioDeviceCallback = this.createDeviceCallback(version);
         // Passing mainHandler delivers device callbacks on the main thread, where route state is
         // changed.
         this.audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, this.mainHandler);
         if (this.micEnabled) {
            this.setupHeadsetRoute();
         }

      }
   }

   /**
    * Expected to run on the main thread. When enabling, the mode is set before headset setup, so
    * the route is chosen in communication mode. When disabling, headset routing is released first,
    * then the mode returns to 0.
    */
   public void applyMicrophoneRouteState(boolean enabled) {
      // The call is skipped only when the flag already matches and the platform still agrees; a
      // matching flag with a drifted route still reapplies.
      if (this.micEnabled == enabled && this.isAudioRouteMatching(enabled)) {
         Logger.tag(TAG).info("[AudioMode] applyMicrophoneAudioRouteState unchanged: %s", enabled);
      } else {
         Logger.tag(TAG).info("[AudioMode] applyMicrophoneAudioRouteState: %s -> %s", this.micEnabled, enabled);

         this.micEnabled = enabled;
         if (enabled) {
            this.applyCommunicationMode();
            if (this.channelJoined) {
               this.setupHeadsetRoute();
            }
         } else {
            if (this.channelJoined) {
               this.releaseMediaRoute("microphoneDisabled");
            }

            // Only a communication device of a headset type is cleared, so a speaker or earpiece
            // selection stays.
            this.clearHeadsetCommunicationDevice("microphoneDisabled");
            this.applyCommunicationMode();
         }

      }
   }

   /**
    * Each call takes a new version, so a later call supersedes earlier queued ones; the before
    * runnable runs on the background route thread, and the after runnable runs on the main thread.
    */
   public void applyMicrophoneRouteAsync(boolean enabled, String reason, Runnable beforeMicrophoneChanged, Runnable afterMicrophoneChanged) {
      int version = routeVersion.incrementAndGet();
      this.routeHandler.post(() -> {
         applyMicrophoneRouteTask(version, enabled, reason, beforeMicrophoneChanged, afterMicrophoneChanged);
      });
   }

   public void setRouteChangedCallback(Runnable callback) {
      this.routeChangedCallback = callback;
   }

   /**
    * Sets only the flag, without changing mode or routes; later route checks read the new value.
    */
   public void setMicEnabledFlag(boolean enabled) {
      this.micEnabled = enabled;
   }

   /**
    * Removing queued runnables covers tasks not yet started, and the version bump cancels tasks
    * already handed to the main thread.
    */
   public void invalidatePendingRouteTasks() {
      this.routeVersion.incrementAndGet();
      this.routeHandler.removeCallbacksAndMessages((Object)null);
   }

   private void bumpRoutingVersion() {
      ++this.mediaVersion;
   }

   private boolean isCurrentSetupVersion(int version) {
      return version == this.routeVersion.get();
   }

   private boolean isCurrentRoutingVersion(int version) {
      // A version is current only while joined, so everything is stale after onChannelLeft even
      // before a rejoin.
      return this.channelJoined && version == this.mediaVersion;
   }

   private boolean isSpeakerphoneOn() {
      if (this.audioManager == null) {
         return false;
      } else {
         try {
            return this.audioManager.isSpeakerphoneOn();
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query speakerphone state");
            return false;
         }
      }
   }

   /**
    * Needs API level 31 or higher; when no communication device is set the clear call is skipped.
    */
   private void clearCommunicationDevice(String reason) {
      if (this.audioManager != null && Build.VERSION.SDK_INT >= 31) {
         try {
            if (this.audioManager.getCommunicationDevice() == null) {
               Logger.tag(TAG).debug("Communication device unchanged: none, reason=%s", reason);
               return;
            }

            this.audioManager.clearCommunicationDevice();
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to clear communication device: %s", reason);
         }

      }
   }

   /**
    * Reads the platform state first, so an unchanged value makes no call and logs at debug level
    * only.
    */
   private void setSpeakerphoneRoute(boolean enabled, String reason) {
      if (this.audioManager != null) {
         try {
            if (this.audioManager.isSpeakerphoneOn() == enabled) {
               Logger.tag(TAG).debug("[Route] speakerphone unchanged: enabled=%s, reason=%s", enabled, reason);
               return;
            }

            this.audioManager.setSpeakerphoneOn(enabled);
            Logger.tag(TAG).info("[Route] speakerphone: enabled=%s, reason=%s", enabled, reason);
         } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to set speakerphone route: %s", reason);
         }

      }
   }

   /**
    * Below API level 31, or when no communication device is set, both fields are unknown and
    * buildRouteInfo falls back to inferred values.
    */
   private String[] getCurrentRouteInfo() {
      if (this.audioManager != null && Build.VERSION.SDK_INT >= 31) {
         try {
            AudioDeviceInfo current = this.audioManager.getCommunicationDevice();
            return current == null ? unknownRouteInfo() : routeInfoForType(current.getType());
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query current audio route info");
            return unknownRouteInfo();
         }
      } else {
         return unknownRouteInfo();
      }
   }

   private static String[] unknownRouteInfo() {
      return new String[]{"unknown", "unknown"};
   }

   /**
    * Maps a platform device type to a coarse type and detail, for example 22 gives wired and
    * usb_headset; unlisted types give unknown and unknown.
    */
   static String[] routeInfoForType(int type) {
      switch(type) {
      case 1:
         return routeInfoOf("earpiece", "earpiece");
      case 2:
         return routeInfoOf("speaker", "speaker");
      case 3:
         return routeInfoOf("wired", "wired_headset");
      case 4:
         return routeInfoOf("wired", "wired_headphones");
      case 7:
         return routeInfoOf("bluetooth", "bluetooth_sco");
      case 8:
         return routeInfoOf("bluetooth", "bluetooth_a2dp");
      case 22:
         return routeInfoOf("wired", "usb_headset");
      case 26:
         return routeInfoOf("bluetooth", "bluetooth_ble_headset");
      case 27:
         return routeInfoOf("bluetooth", "bluetooth_ble_speaker");
      default:
         return unknownRouteInfo();
      }
   }

   /**
    * Only the wired controller reports a detail; Bluetooth detail comes from the SCO flag in
    * buildRouteInfo.
    */
   private String getRouteDetailFor(RouteController controller) {
      if (!(controller instanceof WiredHeadsetRouteController)) {
         return null;
      } else {
         String detail = this.getWiredRouteDetail();
         return detail == null ? "wired_headset" : detail;
      }
   }

   /**
    * Returns the detail of the first device whose type maps to wired, using flag 3, inputs plus
    * outputs.
    */
   private String getWiredRouteDetail() {
      if (this.audioManager != null) {
         try {
            AudioDeviceInfo[] devices = this.audioManager.getDevices(3);

            for(AudioDeviceInfo device : devices) {
               String[] routeInfo = routeInfoForType(device.getType());
               if ("wired".equals(routeInfo[0])) {
                  return routeInfo[1];
               }
            }
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query connected wired route detail");
         }

         return null;
      } else {
         return this.isWiredHeadsetOn() ? "wired_headset" : null;
      }
   }

   private static String[] routeInfoOf(String type, String detail) {
      // Null or empty parts collapse to unknown, so callers always get two non-null strings.
      return type != null && !type.isEmpty() && detail != null && !detail.isEmpty() ? new String[]{type, detail} : unknownRouteInfo();
   }

   private AudioDeviceInfo getCommunicationDevice() {
      if (Build.VERSION.SDK_INT < 31) {
         return null;
      } else {
         try {
            return this.audioManager.getCommunicationDevice();
         } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to query communication device");
            return null;
         }
      }
   }

   private void clearHeadsetCommunicationDevice(String reason) {
      // Types 3, 4, 7, 22 and 26 are those routeInfoForType labels as wired headsets or Bluetooth
      // SCO and BLE headsets; A2DP and BLE speaker are excluded.
      if (this.isHeadsetDevice(this.getCommunicationDevice())) {
         this.clearCommunicationDevice(reason);
      }

   }

   private boolean isEarpieceDevice(AudioDeviceInfo device) {
      return device != null && device.getType() == 2;
   }

   private boolean isEarpieceRouteOrNone() {
      AudioDeviceInfo activeDevice = this.getCommunicationDevice();
      return activeDevice == null || this.isEarpieceDevice(activeDevice);
   }

   /**
    * SCO is reported only for the Bluetooth controller, so platform SCO state is ignored on wired
    * or speaker routes.
    */
   private boolean isScoRouteActive(RouteController controller) {
      return !(controller instanceof BluetoothRouteController) ? false : this.isBluetoothScoActive();
   }

   private boolean isHeadsetDevice(AudioDeviceInfo device) {
      if (device == null) {
         return false;
      } else {
         int type = device.getType();
         return type == 3 || type == 4 || type == 7 || type == 22 || type == 26;
      }
   }

   private int getAudioMode() {
      try {
         return this.audioManager.getMode();
      } catch (RuntimeException e) {
         Logger.tag(TAG).error(e, "Failed to query audio mode");
         // Integer.MIN_VALUE never equals a real mode, so callers log a mismatch or force a reset
         // after a failed query.
         return Integer.MIN_VALUE;
      }
   }

   private boolean isWiredHeadsetOn() {
      if (this.audioManager == null) {
         return false;
      } else {
         try {
            return this.audioManager.isWiredHeadsetOn();
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query wired headset state");
            return false;
         }
      }
   }

   private boolean isBluetoothScoActive() {
      if (this.audioManager == null) {
         return false;
      } else {
         try {
            return this.audioManager.isBluetoothScoOn();
         } catch (Exception e) {
            Logger.tag(TAG).error(e, "Failed to query Bluetooth SCO state");
            return false;
         }
      }
   }

   private static boolean isUnknownRoute(String type, String detail) {
      // Only a null or empty part, or both parts unknown, counts as unknown; ("unknown",
      // "speaker") is treated as known.
      return type == null || type.isEmpty() || detail == null || detail.isEmpty() || "unknown".equals(type) && "unknown".equals(detail);
   }

   /**
    * No-op when nothing is held and monitoring never started; otherwise the current route is
    * released and all monitoring stops.
    */
   private void releaseMediaRoute(String reason) {
      if (this.activeController == null && !this.communicationRouteActive) {
         return;
      }

      this.releaseCurrentRouteForMediaMode(reason);
      this.stopAllControllers();
   }

   private void releaseCurrentRouteForMediaMode(String reason) {
      RouteController controller = this.activeController;
      if (controller == null) {
         return;
      }

      // Released under the current mediaVersion, so the controller treats it as a release for the
      // live join.
      controller.release(this.mediaVersion);
      this.activeController = null;
      Logger.tag(TAG).info("[Route] release current route for media mode: controller=%s, reason=%s", this.describeController(controller), reason);
   }

   // A known platform route wins; otherwise fall back to speaker, Bluetooth SCO, then wired detail.
   static String[] buildRouteInfo(String type, String detail, boolean speakerphoneOn, boolean bluetoothScoOn, String playbackRouteDetail) {
      // Example: ("unknown", "unknown", false, true, "wired_headset") skips the platform route and
      // the speaker, then returns bluetooth and bluetooth_sco before the wired detail is
      // considered.
      if (!isUnknownRoute(type, detail)) {
         return routeInfoOf(type, detail);
      } else if (speakerphoneOn) {
         return routeInfoOf("speaker", "speaker");
      } else if (bluetoothScoOn) {
         return routeInfoOf("bluetooth", "bluetooth_sco");
      } else if (playbackRouteDetail != null && !playbackRouteDetail.isEmpty()) {
         return routeInfoOf("wired", playbackRouteDetail);
      } else {
         return unknownRouteInfo();
      }
   }

}
