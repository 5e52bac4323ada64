/*
 * Pairs a cluster service with the node it was found on and a settable index. Equality, hashing,
 * the string form and ordering all depend on the service alone. Two entries for the same service
 * on different node objects are therefore equal and sort together, and neither the node nor the
 * index changes that.
 */
package com.peldato.artes.ihas.lookup;

import com.peldato.artes.ihas.ClusterService;
import com.peldato.util.platform.ClusterNode;

public class LookupClusterService implements Comparable<LookupClusterService>{
   private ClusterService service;
   private ClusterNode node;
   /**
    * 0 until setIndex is called; no method here reads it.
    */
   private int index;

   public LookupClusterService(ClusterService service, ClusterNode node) {
      this.service = service;
      this.node = node;
   }

   public ClusterNode getClusterNode() {
      return node;
   }

   public ClusterService getClusterService() {
      return service;
   }

   public int getIndex() {
      return index;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      final LookupClusterService other = (LookupClusterService) obj;
      // Equal when both services are the same reference, which includes both being null, or when
      // both are non-null and equal under ClusterService.equals.
      if (this.service != other.service && (this.service == null || !this.service.equals(other.service))) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      return getClusterService().hashCode();
   }

   @Override
   public String toString() {
      return getClusterService().toString();
   }

   public int compareTo(LookupClusterService o) {
      return getClusterService().compareTo(o.getClusterService());
   }
}
