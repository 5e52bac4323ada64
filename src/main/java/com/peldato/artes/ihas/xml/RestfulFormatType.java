/*
 * Names the three output kinds for cluster XML; parse falls back to human for any unknown or null
 * name.
 */
package com.peldato.artes.ihas.xml;

public enum RestfulFormatType {
   machine, human, ping;

   public static RestfulFormatType parse(String name) {
      RestfulFormatType result = human;

      // valueOf is case sensitive, so a name such as Human also gives the default.
      try {
         result = RestfulFormatType.valueOf(name);
      } catch (Exception e) {
         // Ignore me : result set to default
      }

      return result;
   }
}
