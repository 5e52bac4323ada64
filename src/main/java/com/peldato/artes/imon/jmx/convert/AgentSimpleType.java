/*
 * Describes a simple JMX value type, or an array of such values, by its Java binary class name.
 * equals, hashCode and toString all rest only on that name. getOpenType loads the class and maps
 * it to a SimpleType, or to an ArrayType for array classes, dealing with primitive and wrapper
 * arrays separately. Classes outside the SimpleType set cause an IllegalArgumentException.
 */
package com.peldato.artes.imon.jmx.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Represents a Java Class.
 *
 */
public final class AgentSimpleType extends AgentType
{
    /**
     * Shared instances for the standard types; because equality compares names, new
     * AgentSimpleType("java.lang.Long") equals LONG.
     */
    public static final AgentSimpleType BIGDECIMAL = new AgentSimpleType(BigDecimal.class.getName());
    public static final AgentSimpleType BIGINTEGER = new AgentSimpleType(BigInteger.class.getName());
    public static final AgentSimpleType BOOLEAN = new AgentSimpleType(Boolean.class.getName());
    public static final AgentSimpleType BYTE = new AgentSimpleType(Byte.class.getName());
    public static final AgentSimpleType CHARACTER = new AgentSimpleType(Character.class.getName());
    public static final AgentSimpleType DATE = new AgentSimpleType(Date.class.getName());
    public static final AgentSimpleType DOUBLE = new AgentSimpleType(Double.class.getName());
    public static final AgentSimpleType FLOAT = new AgentSimpleType(Float.class.getName());
    public static final AgentSimpleType INTEGER = new AgentSimpleType(Integer.class.getName());
    public static final AgentSimpleType LONG = new AgentSimpleType(Long.class.getName());
    public static final AgentSimpleType OBJECTNAME = new AgentSimpleType(ObjectName.class.getName());
    public static final AgentSimpleType SHORT = new AgentSimpleType(Short.class.getName());
    public static final AgentSimpleType STRING = new AgentSimpleType(String.class.getName());
    public static final AgentSimpleType VOID = new AgentSimpleType(Void.class.getName());
    
    /**
     * Binary name as returned by Class.getName, e.g. "java.lang.Integer", or "[[I" for int[][].
     */
    private String className;

    /**
     * Constructor.
     * @param className The name of the Class object represented by this 
     * AgentSimpleType object.
     */
    public AgentSimpleType(String className)
    {
        super();
        // Rejecting null here lets equals, hashCode and toString use className without null
        // checks.
        if (className == null)
        {
            throw new IllegalArgumentException("Invalid className");
        }
        this.className = className;
    }

    /**
     * @return Returns the className.
     */
    public String getClassName()
    {
        return this.className;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        boolean result = false;

        if ((obj != null) && (obj instanceof AgentSimpleType))
        {
            AgentSimpleType other = (AgentSimpleType)obj;
            result = this.className.equals(other.className);
        }
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return this.className.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The bare class name is what appears inside composite and tabular text forms, and what
        // AgentTypeFactory.parse reads back.
        return this.className;
    }

    /**
     * @see com.peldato.artes.imon.jmx.convert.AgentType#getOpenType()
     */
    public OpenType<?> getOpenType()
    {
        OpenType<?> result = null;
        try
        {
            // Array binary names such as "[Ljava.lang.String;" load here as well; a primitive name
            // such as "int" cannot be loaded and ends in the ClassNotFoundException branch.
            Class<?> clazz = Class.forName(this.className);
            if (clazz.isArray())
            {
                if (this.getBaseClass(clazz).isPrimitive())
                {
                    // For example int[][] yields a two-dimensional ArrayType whose element type is
                    // SimpleType.INTEGER, flagged as a primitive array.
                    result = ArrayType.getPrimitiveArrayType(clazz);
                }
                else
                {
                    // For example "[[Ljava.lang.Integer;" has base class Integer and dimension 2,
                    // giving new ArrayType(2, SimpleType.INTEGER).
                    SimpleType<?> simpleType = this.getSimpleType(this.getBaseClass(clazz));
                    result = new ArrayType<Object>(this.getDimension(clazz), simpleType);
                }
            }
            else
            {
                // A non-array class must be one of the SimpleType classes; otherwise getSimpleType
                // throws.
                result = this.getSimpleType(clazz);
            }
        }
        catch (ClassNotFoundException cnfex)
        {
            throw new IllegalArgumentException("Class not found: "+this.className);
        }
        catch (OpenDataException odex)
        {
            // ArrayType construction failures are turned into the unchecked exception that the
            // other failures here also use.
            throw new IllegalArgumentException("Can't build OpenType array for: "+this.className);
        }
        return result;
    }

    /**
     * @param clazz
     * @return the innermost component class of an array class, or the class itself
     */
    private Class<?> getBaseClass(Class<?> clazz)
    {
        // Unwraps one array level per call: int[][] gives int[], then int, whose component type is
        // null, so int is returned.
        Class<?> result = clazz.getComponentType();
        if (result == null)
        {
            result = clazz;
        }
        else
        {
            result = this.getBaseClass(result);
        }
        return result;
    }

    /**
     * @param clazz
     * @return short
     */
    private short getDimension(Class<?> clazz)
    {
        // Counts array levels: "[[I" gives 1 + (1 + 0) = 2, and a non-array class gives 0.
        short result = 0;
        Class<?> baseClass = clazz.getComponentType();
        if (baseClass != null)
        {
            result++;
            result += this.getDimension(baseClass);
        }
        return result;
    }

    /**
     * @param baseClass
     * @return SimpleType
     */
    private SimpleType<?> getSimpleType(Class<?> baseClass)
    {
        // Matches only the wrapper and reference classes that SimpleType defines; primitive base
        // classes are handled earlier by getPrimitiveArrayType.
        SimpleType<?> result = null;
        if (baseClass.equals(String.class))
        {
            result = SimpleType.STRING;
        }
        else if (baseClass.equals(Boolean.class))
        {
            result = SimpleType.BOOLEAN;
        }
        else if (baseClass.equals(Byte.class))
        {
            result = SimpleType.BYTE;
        }
        else if (baseClass.equals(Character.class))
        {
            result = SimpleType.CHARACTER;
        }
        else if (baseClass.equals(Double.class))
        {
            result = SimpleType.DOUBLE;
        }
        else if (baseClass.equals(Float.class))
        {
            result = SimpleType.FLOAT;
        }
        else if (baseClass.equals(Integer.class))
        {
            result = SimpleType.INTEGER;
        }
        else if (baseClass.equals(Long.class))
        {
            result = SimpleType.LONG;
        }
        else if (baseClass.equals(Short.class))
        {
            result = SimpleType.SHORT;
        }
        else if (baseClass.equals(Date.class))
        {
            result = SimpleType.DATE;
        }
        else if (baseClass.equals(BigDecimal.class))
        {
            result = SimpleType.BIGDECIMAL;
        }
        else if (baseClass.equals(BigInteger.class))
        {
            result = SimpleType.BIGINTEGER;
        }
        else if (baseClass.equals(ObjectName.class))
        {
            result = SimpleType.OBJECTNAME;
        }
        else if (baseClass.equals(Void.class))
        {
            result = SimpleType.VOID;
        }
        else 
        {
            // Any other class, such as java.lang.Object, is rejected, and the message names the
            // full className rather than the base class.
            throw new IllegalArgumentException("Invalid OpenType: "+this.className);
        }
        return result;
    }
}
