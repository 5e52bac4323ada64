/*
 * Wraps a CompositeData value so that it can be sent between agent and console and turned back
 * into JMX data. The constructor converts each item value into a child AgentData through
 * AgentDataFactory, in the order CompositeData.values() gives them, which is ascending key order.
 * getJmxValue pairs child i with the i-th item name of the given CompositeType and builds a new
 * CompositeDataSupport. Both sides are sorted by key, so the types must have the same item names
 * for the children to land on the right items.
 */
package com.peldato.artes.imon.jmx.convert;

import java.util.Collection;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * Used for exchanging JMX CompositeData between agent and management console.
 *
 */
public final class AgentCompositeData extends AgentData
{
    private static final long serialVersionUID = -8448809381974665581L;
    
    /**
     * Child data in ascending item-name order; this stays null when the constructor is given
     * anything other than a CompositeData.
     */
    private AgentData attributeData[];

    /**
     * Constructor.
     * @param javaValue
     */
    public AgentCompositeData(Object javaValue)
    {
        super(javaValue);
        if (javaValue instanceof CompositeData)
        {
            CompositeData compData = (CompositeData)(javaValue);
            int i = 0;
            Collection<?> values = compData.values();
            // Sized from the value count so that each item gets exactly one child slot.
            this.attributeData = new AgentData[values.size()];
            for (Object childValue : values)
            {
                this.attributeData[i++] = AgentDataFactory.create(childValue);
            }
        }
    }

    /**
     * getter.
     */
    public Object getJmxValue(OpenType<?> openType)
    {
        CompositeData result = null;
        CompositeType ctype = (CompositeType)openType;
        Set<String> keySet = ctype.keySet();
        String[] itemNames = new String[keySet.size()];
        keySet.toArray(itemNames);
        Object[] itemValues = new Object[itemNames.length];
        for (int i=0; i<itemNames.length; i++)
        {
            // Each child is converted with the OpenType of its own item, so nested composite or
            // tabular items rebuild themselves recursively.
            itemValues[i] = this.attributeData[i].getJmxValue(ctype.getType(itemNames[i]));
        }
        try
        {
            result = new CompositeDataSupport(ctype, itemNames, itemValues);
        }
        catch (OpenDataException odex)
        {
            // A mismatch between the rebuilt values and the CompositeType is reported as an
            // IllegalArgumentException naming the type.
            throw new IllegalArgumentException("OpenDataException for OpenType: "+openType.getTypeName());
        }
        return result;
    }
}
