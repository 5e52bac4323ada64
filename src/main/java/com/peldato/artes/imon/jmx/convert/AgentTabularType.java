/*
 * Describes a TabularType as a type name plus an AgentCompositeType for its rows. toString gives a
 * text form such as "Users[User{id(java.lang.Long),name(java.lang.String)}]". equals and hashCode
 * rest on that text, and AgentTypeFactory.parse reads it back. getOpenType rebuilds a TabularType
 * from the row type, indexing on all of the row's items.
 */
package com.peldato.artes.imon.jmx.convert;

import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

/**
 * Used for exchanging the type information of JMX TabularData between agent and management console.
 *
 */
public class AgentTabularType extends AgentType
{
    private String typeName;
    /**
     * The index names of the source TabularType are not kept; only the row structure is.
     */
    private AgentCompositeType rowType;
    
    /**
     * Constructor.
     * @param tabularType
     */
    public AgentTabularType(TabularType tabularType)
    {
        this.typeName = tabularType.getTypeName();
        // The row CompositeType is converted recursively, including any nested item types.
        this.rowType = new AgentCompositeType(tabularType.getRowType());
    }
    
    /**
     * Constructor.
     * @param typeName
     * @param rowType
     */
    AgentTabularType(String typeName, AgentCompositeType rowType)
    {
        // Used by AgentTypeFactory.parse.
        this.typeName = typeName;
        this.rowType = rowType;
    }
    
    /**
     * getter.
     */
    public AgentCompositeType getRowType()
    { 
        return this.rowType; 
    }

    /**
     * getter.
     */
    public String getTypeName()
    { 
        return this.typeName; 
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        boolean result = false;

        if ((obj != null) && (obj instanceof AgentTabularType))
        {
            AgentTabularType other = (AgentTabularType)obj;
            // Equality compares hashCode values, which are hashes of the toString text, instead of
            // comparing the texts themselves.
            result = (this.hashCode() == other.hashCode());
        }
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The '[' right after the name is what AgentTypeFactory.parse uses to recognise a tabular
        // type.
        StringBuffer sb = new StringBuffer();
        sb.append(this.getTypeName());
        sb.append("[");
        sb.append(this.getRowType().toString());
        sb.append("]");
        return sb.toString();
    }

    /**
     * @see com.peldato.artes.imon.jmx.convert.AgentType#getOpenType()
     */
    public OpenType<?> getOpenType()
    {
        TabularType result = null;
        // Every row item becomes an index column, so the rebuilt TabularType can differ in its
        // index from the TabularType this object was built from.
        String[] indexNames = this.getRowType().getItemNames();
        try
        {
            // The row AgentCompositeType always yields a CompositeType, so the cast holds;
            // "unused" is a placeholder description.
            result = new TabularType(this.getTypeName(), "unused", (CompositeType)this.getRowType().getOpenType(), indexNames);
        }
        catch (OpenDataException ode)
        {
            // Raised when TabularType rejects the arguments, for example when an index name does
            // not fit the row type.
            throw new IllegalArgumentException("Cannot construct open TabularType.");
        }
        return result;
    }
}
