/*
 * Holds a service name, a node id and the two flags isVetoable and isParallizable, which the
 * two-argument constructor sets to true. Equality, hashing and ordering all go through toString,
 * which yields the name, a space and the node id, so the flags take no part and two services match
 * when name and node id match.
 */
package com.peldato.artes.ihas;

import com.peldato.artes.management.ClusterServiceInfo;
import com.peldato.artes.management.ClusterServiceNode;

import java.io.Serializable;

/**
 * Contains a cluster wide service of a node. Serializable and comparable.
 */
public class ClusterService implements ClusterServiceInfo, ClusterServiceNode, Serializable,
      Comparable<ClusterService> {

   static final long serialVersionUID = -7752286789768189870L;
   private String serviceName;
   private boolean isVetoable;
   private boolean isParallizable;
   private String nodeId;

   public ClusterService(String serviceName, String nodeId) {
      this(serviceName, nodeId, true, true);
   }

   public ClusterService(String serviceName, String nodeId, boolean isVetoable, boolean isParallizable) {
      this.serviceName = serviceName;
      this.isVetoable = isVetoable;
      this.isParallizable = isParallizable;
      this.nodeId = nodeId;
   }

   public String getServiceName() {
      return serviceName;
   }

   public String getNodeId() {
      return nodeId;
   }

   public boolean isVetoable() {
      return isVetoable;
   }

   public boolean isParallizable() {
      return isParallizable;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      return this.toString().equals(obj.toString());
   }

   @Override
   public int hashCode() {
      return this.toString().hashCode();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // StringBuilder appends a null name or node id as the text null, so such services still
      // compare.
      sb.append(serviceName);
      sb.append(" ");
      sb.append(nodeId);

      return sb.toString();
   }

   public int compareTo(ClusterService o) {
      // Compares the same string that equals uses, so compareTo returns 0 exactly when equals is
      // true.
      return this.toString().compareTo(o.toString());
   }
}
