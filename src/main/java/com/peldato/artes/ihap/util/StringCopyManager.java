/*
 * Maps strings to small int numbers in an open-addressing table made of two parallel arrays, one
 * for keys and one for values, with linear probing. put gives each new key the current count as
 * its number; it returns NULL for a new key and the stored number for a known one. get and remove
 * find keys by the same hash and probe steps. Every method reads the shared mask, which resize
 * recomputes, so hashing and probing always follow the current table length.
 */
package com.peldato.artes.ihap.util;

public class StringCopyManager {
// ------------------------------ FIELDS ------------------------------

   public static final int NULL = -1;
   private String[] _keys = new String[256];
   private int[] _values = new int[256];

   private int _size;
   /**
    * Table length minus one, 255 at first; lengths stay powers of two (256, then four times that),
    * so the mask keeps all the low bits.
    */
   private int _mask = _keys.length - 1;

// ------------------------ CANONICAL METHODS ------------------------

   public StringCopyManager() {
      _size = 0;
   }

// --------------------------- METHODS ---------------------------

   public void clear() {
      String[] keys = _keys;
      int[] values = _values;

      // The arrays keep their length and the mask is unchanged, so clearing does not shrink the
      // table.
      for (int i = keys.length - 1; i >= 0; --i) {
         keys[i] = null;
         values[i] = 0;
      }

      _size = 0;
   }

   public int size() {
      return _size;
   }

   public int get(String key) {
      int mask = _mask;
      // The remainder can be negative, and the AND with the mask brings it into 0..mask; a
      // hashCode of 300 gives 45, and -1 gives 255. A null key throws NullPointerException here.
      int hash = key.hashCode() % mask & mask;
      String[] keys = _keys;

      // Ends at the first null slot; put keeps fewer than a quarter of the slots in use, so a null
      // slot is reached.
      while (true) {
         String mapKey = keys[hash];

         if (mapKey == null) {
            return NULL;
         }

         if (mapKey.equals(key)) {
            return _values[hash];
         }

         // The remainder by mask wraps the probe from 254 back to 0.
         hash = (hash + 1) % mask;
      }
   }

   private void resize(int newSize) {
      String[] newKeys = new String[newSize];
      int[] newValues = new int[newSize];

      // Set before rehashing, because every key is placed by the new mask.
      _mask = newKeys.length - 1;

      int mask = _mask;
      String[] keys = _keys;
      int[] values = _values;

      for (int i = keys.length - 1; i >= 0; --i) {
         String key = keys[i];

         if (key != null) {
            int hash = key.hashCode() % mask & mask;

            while (true) {
               if (newKeys[hash] == null) {
                  newKeys[hash] = key;
                  newValues[hash] = values[i];
                  break;
               }

               hash = (hash + 1) % mask;
            }
         }
      }

      _keys = newKeys;
      _values = newValues;
   }

   public int put(String key) {
      int mask = _mask;
      int hash = key.hashCode() % mask & mask;
      String[] keys = _keys;

      while (true) {
         String mapKey = keys[hash];

         if (mapKey == null) {
            keys[hash] = key;
            // A new key gets the count before this insert as its number, so the first key gets 0.
            _values[hash] = _size++;
            break;
         }

         if (key.equals(mapKey)) {
            return _values[hash];
         }

         hash = (hash + 1) % mask;
      }

      // Grows fourfold once a quarter of the slots are in use; with 256 slots the 64th key
      // triggers a resize to 1024.
      if (keys.length <= 4 * _size) {
         resize(4 * keys.length);
      }

      return NULL;
   }

   public int remove(String key) {
      int mask = _mask;
      int hash = key.hashCode() % mask & mask;

      while (true) {
         String mapKey = _keys[hash];

         if (mapKey == null) {
            return NULL;
         }

         if (mapKey.equals(key)) {
            int value = _values[hash];
            _keys[hash] = null;

            _size--;

            // The keys after the emptied slot are placed again, so no probe chain breaks at it.
            for (int i = (hash + 1) % mask; _keys[i] != null; i = (i + 1) % mask) {
               String moved = _keys[i];
               _keys[i] = null;
               // Each following key is hashed again and goes to the first free slot from its home
               // slot, which can be the slot it just left; the scan stops at the first null slot.
               int slot = moved.hashCode() % mask & mask;
               while (_keys[slot] != null) {
                  slot = (slot + 1) % mask;
               }
               _keys[slot] = moved;
               _values[slot] = _values[i];
            }

            return value;
         }

         hash = (hash + 1) % mask;
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("StringCopyMap[");

      int counter = 0;
      // Pairs appear in slot order, not in insertion order.
      for (int i = 0; i <= _mask; ++i) {
         if (_keys[i] != null) {
            if (counter > 0) {
               sb.append(", ");
            }

            sb.append(_keys[i]);
            sb.append(":");
            sb.append(_values[i]);
            counter++;
         }
      }

      sb.append("]");
      return sb.toString();
   }
}
