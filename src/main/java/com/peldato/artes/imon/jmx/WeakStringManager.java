package com.peldato.artes.imon.jmx;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * is able to hold strings with less memory.
 * 
 */
public class WeakStringManager {
   private static Map<String, WeakReference<String>> _weakStringMap =
         new WeakHashMap<String, WeakReference<String>>();
   private static long _nrOfHits;

   private WeakStringManager() {
   }

   /**
    * append weakstring to the internal strings queue
    * 
    * @param value to append
    * 
    * @return weakstring
    */
   public static synchronized String weakString(String value) {
      // Returns the first stored instance equal to value, so equal strings share one object. Keys
      // are weak and the value refers to the key, so an entry vanishes once no caller holds that
      // string.
      // A stored string that is collected before get() counts as not found.
      WeakReference<String> reference = _weakStringMap.get(value);
      String stored = (reference == null) ? null : reference.get();

      if (stored == null) {
         reference = new WeakReference<String>(value);
         _weakStringMap.put(value, reference);
         stored = value;
      }
      else {
         // Counts lookups that found an existing entry.
         _nrOfHits++;
      }
      return stored;
   }

   /**
    * 
    * @param value to weak
    * @return the weak descriptions
    */
   public static synchronized String[] weakStringArray(String[] value) {
      String[] result = new String[value.length];

      for (int i = 0; i < value.length; i++) {
         result[i] = weakString(value[i]);
      }
      return result;
   }

   /**
    * nr of holded weak string descriptions
    * @return number of weak stirngs
    */
   public static synchronized int getNrOfWeakedStrings() {
      return _weakStringMap.size();
   }

   /**
    * hits how many strings are recycled again
    * @return hits of recycled weakstrings
    */
   public static synchronized long getNrOfWeakedStringHits() {
      return _nrOfHits;
   }
}
