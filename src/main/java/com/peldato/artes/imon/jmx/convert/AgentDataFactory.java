package com.peldato.artes.imon.jmx.convert;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

public class AgentDataFactory
{
    private AgentDataFactory()
    {
    }

    /**
     * Returns an AgentData object for the given Java type.
     * @param value The value to create the AgentData object for.
     * @return AgentData
     */
    public static AgentData create(Object value)
    {
        AgentData result = null;

        // Composite and tabular values are unpacked recursively. Everything else, null included,
        // is kept whole as AgentSimpleData.
        if (value instanceof CompositeData)
        {
            result = new AgentCompositeData(value);
        }
        else if (value instanceof TabularData)
        {
            result = new AgentTabularData(value);
        }
        else
        {
            result = new AgentSimpleData(value);
        }
        return result;
    }
}
