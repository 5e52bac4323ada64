/*
 * Holds a node's refusal to start as three strings, with value equality over all three, where null
 * equals only null.
 */
package com.peldato.artes.ihas;

import java.io.Serializable;

/**
 * A reason a node gives for not starting its services. Vetos with equal name, description and
 * hint are equal.
 */
public class StartupVeto implements Serializable {

   private static final long serialVersionUID = 1L;
   private final String name;
   private final String description;
   private final String hint;

   public StartupVeto(String name, String description, String hint) {
      this.name = name;
      this.description = description;
      this.hint = hint;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getHint() {
      return hint;
   }

   @Override
   public boolean equals(Object obj) {
      // The instanceof check also makes null unequal, and it lets a subclass instance equal a
      // StartupVeto.
      if (!(obj instanceof StartupVeto)) {
         return false;
      }
      StartupVeto other = (StartupVeto) obj;
      return same(name, other.name) && same(description, other.description) && same(hint, other.hint);
   }

   private static boolean same(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode() {
      // Combines the three hashes with the multiplier 31, counting a null as 0, so equal vetos
      // hash alike; a veto with three null fields hashes to 0.
      int hash = name == null ? 0 : name.hashCode();
      hash = 31 * hash + (description == null ? 0 : description.hashCode());
      return 31 * hash + (hint == null ? 0 : hint.hashCode());
   }
}
