/*
 * Describes a CompositeType as a type name plus parallel arrays of item names and item AgentTypes.
 * Nested item types are built recursively through AgentTypeFactory. toString produces a text form
 * such as "Point{x(java.lang.Integer),y(java.lang.Integer)}". That text drives equals and
 * hashCode, and AgentTypeFactory.parse reads it back. getOpenType rebuilds a real CompositeType
 * from the stored parts.
 */
package com.peldato.artes.imon.jmx.convert;

import java.util.Set;

import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * Used for exchanging the type information of JMX CompositeData between agent and management console.
 *
 */
public class AgentCompositeType extends AgentType
{
    /**
     * Kept as given by the CompositeType, so AgentTypeFactory.parse and toString agree on it.
     */
    private String typeName;
    /**
     * Parallel to itemTypes: itemTypes[i] describes the item named itemNames[i].
     */
    private String[] itemNames;
    private AgentType[] itemTypes;
    
    /**
     * Constructor.
     * @param compositeType The CompositeType to use.
     */
    public AgentCompositeType(CompositeType compositeType)
    {
        this.typeName = compositeType.getTypeName();
        Set<String> keySet = compositeType.keySet();
        this.itemNames = new String[keySet.size()];
        // keySet iterates in ascending name order, which matches the order AgentCompositeData
        // stores its child values in.
        keySet.toArray(this.itemNames);
        this.itemTypes = new AgentType[this.itemNames.length];
        for (int i=0; i<itemNames.length; i++)
        {
            // A composite or tabular item recurses back into this class or AgentTabularType
            // through the factory.
            this.itemTypes[i] = AgentTypeFactory.create(compositeType.getType(this.itemNames[i]));
        }
    }
    
    /**
     * Constructor.
     * @param typeName
     * @param itemNames
     * @param itemTypes
     */
    AgentCompositeType(String typeName, String[] itemNames, AgentType[] itemTypes)
    {
        // Used by AgentTypeFactory.parse; the arrays are stored as passed, without copying.
        this.typeName = typeName;
        this.itemNames = itemNames;
        this.itemTypes = itemTypes;
    }
    
    /**
     * getter.
     * @return the item names
     */
    public String[] getItemNames()
    { 
        // Returns the internal array itself, so changing its elements changes this type's
        // toString, equals and hashCode.
        return this.itemNames; 
    }

    /**
     * getter.
     * @return the item types
     */
    public AgentType[] getItemTypes()
    { 
        return this.itemTypes; 
    }

    /**
     * getter.
     * @return the type name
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

        if ((obj != null) && (obj instanceof AgentCompositeType))
        {
            AgentCompositeType other = (AgentCompositeType)obj;
            // Two types are equal when their text forms match, that is, when the name, item names
            // and item type texts match in the same order.
            result = this.toString().equals(other.toString());
        }
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hashes the same text that equals compares, so equal objects get equal hash codes.
        return this.toString().hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getTypeName());
        sb.append("{");
        for (int i=0; i<this.getItemNames().length; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append(this.getItemNames()[i]);
            sb.append("(");
            // The item type's own toString is inserted here, so nested composite or tabular types
            // appear inline inside the parentheses.
            sb.append(this.getItemTypes()[i].toString());
            sb.append(")");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * @see com.peldato.artes.imon.jmx.convert.AgentType#getOpenType()
     */
    public OpenType<?> getOpenType()
    {
        AgentType[] agentTypes = this.getItemTypes();
        OpenType<?>[] openTypes = new OpenType[agentTypes.length];
        String[] itemDescriptions = new String[agentTypes.length];
        for (int i=0; i<agentTypes.length; i++)
        {
            openTypes[i] = agentTypes[i].getOpenType();
            // CompositeType rejects null or empty descriptions, so a fixed placeholder is used;
            // CompositeType.equals ignores descriptions.
            itemDescriptions[i] = "unused";
        }
        CompositeType result = null;
        try
        {
            result = new CompositeType(this.getTypeName(), "unused", this.getItemNames(), itemDescriptions, openTypes);
        }
        catch (OpenDataException ode)
        {
            // Raised, for example, when the item names collide as CompositeType's constructor
            // defines.
            throw new IllegalArgumentException("Cannot construct open CompositeType.");
        }
        return result;
    }
}
