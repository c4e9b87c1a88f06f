/*
 * Static wrapper around engine.HapticPlayer. A play method loads a pattern into
 * engine.PatternLoader (from a string, or from a .he file read as text), creates a new player in
 * the shared static field and starts it. The envelope and effect variants fall back to a plain
 * start when the engine lacks the extended method. The control methods act on whichever player was
 * created last, so they do nothing until a play call has reached the constructor. Every public
 * method catches Throwable and only prints it, so callers never get an exception.
 */
package com.renviren.haptic;

import android.text.TextUtils;

import com.renviren.haptic.base.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class HapticsPlayerUtils {
   private static final String TAG = "HapticsPlayerUtils";

   /**
    * Shared by all methods; null until the first play call gets past pattern loading, and replaced
    * by each later successful play.
    */
   static engine.HapticPlayer player;

   /**
    * Returns null when the path fails the ".he" check. If reading fails partway, it returns
    * whatever was read before the error, which may be an empty string.
    */
   public static String readPatternFile(File file) {
      if(!Utils.validatePath(file.getPath(), ".he")) {
         return null;
      } else {
         StringBuilder builder = new StringBuilder();

         try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            while(true) {
               String line = reader.readLine();
               if(line == null) {
                  break;
               }

               // readLine strips line terminators and none are added back, so a file holding "a",
               // newline, "b" yields "ab".
               builder.append(line);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return builder.toString();
      }
   }

   public static void stop() {
      try {
         if(player != null) {
            player.stop();
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }


   /**
    * Silently does nothing when the engine is unavailable, no player exists yet, or the engine's
    * player has no setIntensity method (NoSuchMethodError is caught separately).
    */
   public static void setIntensity(int intensity){
      try {
         if(engine.HapticPlayer.isAvailable() && player != null) {
            try {
               player.setIntensity(intensity);
            } catch (NoSuchMethodError ignored) {

            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public static void seekTo(int position) {
      try {
         if(engine.HapticPlayer.isAvailable() && player != null) {
            try {
               player.seekTo(position);
            } catch (NoSuchMethodError ignored) {

            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * The three integers are forwarded unchanged to the engine's playSegment, with the same guards
    * and missing-method handling as setIntensity.
    */
   public static void playSegment(int first, int second, int third) {
      try {
         if(engine.HapticPlayer.isAvailable() && player != null) {
            try {
               player.playSegment(first, second, third);
            } catch (NoSuchMethodError ignored) {

            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public static void playFile(File file, int loop) {
      try {
         if(engine.HapticPlayer.isAvailable()) {
            String pattern = readPatternFile(file);
            // A null result (bad extension) or an empty file returns here, before loading, so the
            // previous player stays in place.
            if(TextUtils.isEmpty(pattern)) {
               return;
            }

            // The pattern is loaded before the player is constructed with a null argument, and
            // that player is then started with the loop count.
            engine.PatternLoader.load(pattern);
            player = new engine.HapticPlayer(null);
            player.start(loop);
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public static void playFileEnvelope(File file, int loop, int second, int third) {
      try {
         if(engine.HapticPlayer.isAvailable()) {
            String pattern = readPatternFile(file);
            if(TextUtils.isEmpty(pattern)) {
               return;
            }

            engine.PatternLoader.load(pattern);
            player = new engine.HapticPlayer(null);

            try {
               // If the engine has no startWithEnvelope, this falls back to a plain start with the
               // same loop count, dropping the other two values.
               player.startWithEnvelope(loop, second, third);
            } catch (NoSuchMethodError e) {
               // older players only support a plain start
               player.start(loop);
            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public static void playFileWithEffect(File file, int loop, int second, int third, int fourth) {
      try {
         if(engine.HapticPlayer.isAvailable()) {
            String pattern = readPatternFile(file);
            if(TextUtils.isEmpty(pattern)) {
               return;
            }

            engine.PatternLoader.load(pattern);
            player = new engine.HapticPlayer(null);

            try {
               // This uses a four-argument extended start, and a missing method again degrades to
               // start(loop).
               player.startWithEffect(loop, second, third, fourth);
            } catch (NoSuchMethodError e) {
               player.start(loop);
            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Unlike the file variants, there is no emptiness check; the string goes straight to
    * PatternLoader.load, and any resulting error is caught below.
    */
   public static void playPattern(String pattern, int loop) {
      try {
         if(engine.HapticPlayer.isAvailable()) {
            engine.PatternLoader.load(pattern);
            player = new engine.HapticPlayer(null);
            player.start(loop);
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * This calls startWithEffect with all four values, the same start call that playFileWithEffect
    * uses.
    */
   public static void playPatternEnvelope(String pattern, int loop, int second, int third, int fourth) {
      try {
         if(engine.HapticPlayer.isAvailable()) {
            engine.PatternLoader.load(pattern);
            player = new engine.HapticPlayer(null);

            try {
               player.startWithEffect(loop, second, third, fourth);
            } catch (NoSuchMethodError e) {
               player.start(loop);
            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Any Throwable from the availability check, including a missing engine class, is reported as
    * false.
    */
   public static boolean isSupported() {
      try {
         return engine.HapticPlayer.isAvailable();
      } catch (Throwable e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * The value goes to the engine's resume unchanged, and it is ignored when no player exists or
    * the method is absent.
    */
   public static void resume(int value) {
      try {
         if(engine.HapticPlayer.isAvailable() && player != null) {
            try {
               player.resume(value);
            } catch (NoSuchMethodError ignored) {

            }
         }

      } catch (Throwable e) {
         e.printStackTrace();
      }
   }
}
