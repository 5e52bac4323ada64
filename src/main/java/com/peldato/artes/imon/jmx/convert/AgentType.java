package com.peldato.artes.imon.jmx.convert;

import javax.management.openmbean.OpenType;

/**
 * Supertype of all 'type' classes used for exchanging the class type information of JMX artifacts 
 * between agent and management console.
 */
public abstract class AgentType
{
    /**
     * Redeclared abstract so every subtype must define its own equality, hashing and the string
     * form parse reads.
     */
    public abstract boolean equals(Object obj);
    public abstract int hashCode();
    public abstract String toString();
    
    /**
     * Returns the OpenType for this AgentType.
     * @return OpenType.
     */
    public abstract OpenType<?> getOpenType();
}
