/*
 * Wraps a TabularData value for the exchange between agent and console. The constructor converts
 * every row into an AgentCompositeData in the order values() iterates them. getJmxValue builds an
 * empty TabularDataSupport for the given TabularType and puts each rebuilt row, converted with
 * that type's row type.
 */
package com.peldato.artes.imon.jmx.convert;

import java.util.Collection;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Used for exchanging JMX TabularData between agent and management console.
 *
 */
public final class AgentTabularData extends AgentData
{
    private static final long serialVersionUID = -2323908369240587510L;
    
    /**
     * Null unless the constructor received a TabularData.
     */
    private AgentCompositeData rows[];

    /**
     * Constructor
     * @param javaValue
     */
    public AgentTabularData(Object javaValue)
    {
        super(javaValue);
        if (javaValue instanceof TabularData)
        {
            TabularData tdata = (TabularData)(javaValue);
            int i = 0;
            Collection<?> values = tdata.values();
            this.rows = new AgentCompositeData[values.size()];
            for (Object comp : values)
            {
                // Each row value of a TabularData is a CompositeData, so the composite wrapper
                // applies.
                this.rows[i++] = new AgentCompositeData(comp);
            }
        }
    }

    /**
     * @see com.peldato.artes.imon.jmx.convert.AgentData#getJmxValue(javax.management.openmbean.OpenType)
     */
    public Object getJmxValue(OpenType<?> openType)
    {
        TabularData result = null;
        TabularType ttype = (TabularType)openType;
        // Starts empty; rows are added below.
        result = new TabularDataSupport(ttype);
        for (int i=0; i<this.rows.length; i++)
        {
            // put places each row by its index values, which are taken from the row itself, so row
            // order does not matter; TabularDataSupport.put throws if the row type differs or the
            // index is already present.
            result.put((CompositeData)(rows[i].getJmxValue(ttype.getRowType())));
        }
        return result;
    }
}
