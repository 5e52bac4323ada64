package com.peldato.artes.imon.jmx.convert;

import javax.management.openmbean.OpenType;

/**
 * Used for exchanging JMX data between agent and management console.
 *
 */
public class AgentSimpleData extends AgentData
{
    private static final long serialVersionUID = 2709934799538070015L;
    
    private Object value;

    /**
     * Constructor.
     * @param javaValue The Java object to create the AgentSimpleData for.
     */
    public AgentSimpleData(Object javaValue)
    {
        super(javaValue);
        this.value = javaValue;
    }

    /**
     * getter.
     */
    public Object getValue()
    { 
        return this.value; 
    }

    /**
     * @see com.peldato.artes.imon.jmx.convert.AgentData#getJmxValue(javax.management.openmbean.OpenType)
     */
    public Object getJmxValue(OpenType<?> openType)
    {
        // The requested OpenType is ignored and the stored value is returned unchanged, so it must
        // already match that type.
        return value;
    }
}
