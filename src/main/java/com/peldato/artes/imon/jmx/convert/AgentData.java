package com.peldato.artes.imon.jmx.convert;

import java.io.Serializable;

import javax.management.openmbean.OpenType;

/**
 * Supertype of all 'data' classes used for exchanging JMX artifacts between 
 * agent and management console.
 *
 */
public abstract class AgentData implements Serializable
{
    private static final long serialVersionUID = 5196778045736064938L;
    
    /**
     * Not serialized, so getType() returns null on a deserialized instance.
     */
    private transient AgentType type;

    /**
     * Constructor.
     * @param javaValue the Java value to create the AgentType for.
     */
    public AgentData(Object javaValue)
    {
        // A null value yields a null type, since AgentTypeFactory.create returns null for it.
        this.type = AgentTypeFactory.create(javaValue);
    }

    /**
     * @return the AgentType of the wrapped value
     */
    public AgentType getType()
    { 
        return this.type; 
    }

    /**
     * Must be implemented by all subclasses. Called by the  management console 
     * to retrieve the JMX compatible Java object.
     * @param openType The OpenType for which the JMX value is desired.
     * @return Object
     */
    public abstract Object getJmxValue(OpenType<?> openType);
}
