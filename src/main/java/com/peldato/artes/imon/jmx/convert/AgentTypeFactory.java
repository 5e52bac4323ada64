/*
 * Produces AgentType descriptions from four kinds of input: MBean attributes, runtime values,
 * OpenTypes and class-name strings. It also parses the toString text of those descriptions back
 * into objects. The overloads feed into each other: an attribute goes to its value or its declared
 * type name, a value goes to its OpenType or its class name, and an OpenType goes to a class name
 * or to a composite or tabular type. The composite and tabular constructors call back into create
 * for their items. parse splits text into word tokens, and a recursive reader then consumes them
 * from the front of a shared list.
 */
package com.peldato.artes.imon.jmx.convert;

import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

/**
 * Creates AgentType objects corresponding to Java object and JMX object 'types'.
 *
 */
public class AgentTypeFactory
{
    /**
     * Taken from the platform MBean server once, when the class is initialised; every attribute
     * lookup in this class goes to this server.
     */
    private static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * Factory class - do not instantiate directly. 
     */
    private AgentTypeFactory()
    {
    }

    /**
     * Returns the AgentType for the specified MBean attribute.
     * @param oName The MBean's ObjectName.
     * @param attributeInfo The MBeanAttributeInfo of the MBean's attribute to get the value of.
     */
    public static AgentType create(ObjectName oName, MBeanAttributeInfo attributeInfo)
    {
        AgentType result = null;

        // Both arguments are required; null for either ends in the exception at the bottom.
        if ((oName != null) && (attributeInfo != null))
        {
        	String attributeName = attributeInfo.getName();
            try
            {
                // An unreadable attribute only offers its declared type string, e.g. "int" or
                // "javax.management.openmbean.CompositeData"; the latter is not in the accepted
                // list of create(String) and is rejected.
                if (!attributeInfo.isReadable())
                {
                	// Not readable, take type from attributeInfo.
                    result = create(attributeInfo.getType());
                }
                else
                {
                	// Readable attribute
                    Object jmxValue = null;
                    try
                    {
                        // Reading the value is preferred, because a CompositeData or TabularData
                        // value carries its item structure, while the declared type name does not.
                        jmxValue = mbs.getAttribute(oName, attributeName);
                    }
                    catch (InstanceNotFoundException infe)
                    {
                        // A missing MBean is only logged; jmxValue stays null, so the declared
                        // type is used below.
                        LogHandler.log("PERF", LogLevel.ERROR, "MBean instance not found: ", infe, new Object[0]);
                    }
                    // A null value has no runtime class, so the declared type is the only source
                    // left.
                    if (jmxValue == null)
                    {
                        // Getter returned null, take type from attributeInfo.
                        result = create(attributeInfo.getType());
                    }
                    else 
                    {
                    	// Getter returned a value, deduct type from value
                        if (jmxValue instanceof Attribute)
                        {
                            // Unwrap values returned as Attribute objects.
                            jmxValue = ((Attribute)jmxValue).getValue();
                        }
                        // The value is first unwrapped from an Attribute if needed, then its type
                        // is taken from its runtime class or OpenType.
                        result = create(jmxValue);
                    }
                }
            }
            catch (AttributeNotFoundException anf)
            {
                throw new IllegalArgumentException("Attribute "+attributeName+" not found in bean "+oName.getCanonicalName());
            }
            catch (ReflectionException re)
            {
                throw new IllegalArgumentException("Unable to get value from "+attributeName+" in bean "+oName.getCanonicalName());
            }
            catch (MBeanException mbe)
            {
                throw new IllegalArgumentException("Error during access to bean "+oName.getCanonicalName());
            }
            catch (Exception e)
            {
                // This also catches the IllegalArgumentException thrown by the create calls above,
                // so an unsupported type is reported with this getter message.
                throw new IllegalArgumentException("Error in getter method of bean "+oName.getCanonicalName()+", method: "+attributeName);
            }
            if (result == null)
            {
                throw new IllegalArgumentException("No AgentType for "+oName.getCanonicalName()+", attributeInfo="+attributeInfo.getName());
            }
        }
        else
        {
            throw new IllegalArgumentException("null arguments not allowed");
        }
        return result;
    }

    /**
     * Returns the AgentType for a Java object or CompositeData.
     * @return AgentType
     */
    public static AgentType create(Object jmxValue)
    {
        AgentType result = null;

        // Composite and tabular values are described through their OpenType, which keeps item
        // names and nested types.
        if (jmxValue instanceof CompositeData)
        {
            OpenType<?> openType = ((CompositeData)jmxValue).getCompositeType();
            result = AgentTypeFactory.create(openType);
        }
        else if (jmxValue instanceof TabularData)
        {
            OpenType<?> openType = ((TabularData)jmxValue).getTabularType();
            result = AgentTypeFactory.create(openType);
        }
        else if (jmxValue != null)
        {
            // We have all the Wrapper types (Boolean, ..., and String) and arrays of them.
            result = AgentTypeFactory.create(jmxValue.getClass().getName());
        }
        // Stays null for a null value; the attribute overload falls back to the declared type in
        // that case.
        return result;
    }

    /**
     * Returns the AgentType for the OpenType.
     * @param openType
     * @return AgentType
     */
    public static AgentType create(OpenType<?> openType)
    {
        AgentType result = null;

        if (openType instanceof ArrayType)
        {
            ArrayType<?> arrayType = (ArrayType<?>)openType;
            // ArrayType's type name is the array class name, e.g. "[Ljava.lang.Integer;" or "[I"
            // for a primitive array, which create(String) accepts.
            result = AgentTypeFactory.create(arrayType.getTypeName());
        }
        else if (openType instanceof CompositeType)
        {
            CompositeType compType = (CompositeType)openType;
            result = new AgentCompositeType(compType);
        }
        else if (openType instanceof TabularType)
        {
            TabularType tabularType = (TabularType)openType;
            result = new AgentTabularType(tabularType);
        }
        else if (openType instanceof SimpleType)
        {
            SimpleType<?> simpleType = (SimpleType<?>)openType;
            // For example SimpleType.STRING gives "java.lang.String".
            result = AgentTypeFactory.create(simpleType.getClassName());
        }
        else
        {
            // Any other OpenType subclass, and null, which matches no instanceof test, ends here.
            throw new IllegalArgumentException("Invalid open type: "+openType);
        }
        return result;
    }

    /**
     * Returns the AgentType for the class type specified as reported by a Class object using method getTypeName().
     * @param arg the class name
     * @return AgentType
     */
    public static AgentType create(String arg)
    {
        // Accepts class names as Class.getName reports them; primitive names are mapped to
        // wrappers first because Class.forName cannot load them, so "int" becomes
        // "java.lang.Integer".
        AgentType result = null;
        Class<?> clazz = null;
        String className = arg;
        if (className == null)
        {
            throw new IllegalArgumentException("Unsupported dataType: null");
        }
        if (className.equals("boolean"))
        {
            clazz = Boolean.class;
        }
        else if (className.equals("byte"))
        {
            clazz = Byte.class;
        }
        else if (className.equals("char"))
        {
            clazz = Character.class;
        }
        else if (className.equals("double"))
        {
            clazz = Double.class;
        }
        else if (className.equals("float"))
        {
            clazz = Float.class;
        }
        else if (className.equals("int"))
        {
            clazz = Integer.class;
        }
        else if (className.equals("long"))
        {
            clazz = Long.class;
        }
        else if (className.equals("short"))
        {
            clazz = Short.class;
        }
        else if (className.equals("void"))
        {
            clazz = Void.class;
        }
        else
        {
            try
            {
                // Array binary names such as "[[D" or "[Ljava.lang.String;" load here too.
                clazz = Class.forName(className);
            }
            catch (ClassNotFoundException cnfe)
            {
                throw new IllegalArgumentException("Unknown class: "+className);
            }
        }
        // Switches to the canonical binary name, so a primitive name turns into its wrapper name
        // from here on.
        className = clazz.getName();
        
// TODO: Allow any class to be specified.
        
        if ((clazz == Boolean.class) || (clazz == Byte.class) || (clazz == Character.class) || (clazz == Double.class)
            || (clazz == Float.class) || (clazz == Integer.class) || (clazz == Long.class) 
            || (clazz == Short.class) || (clazz == Void.class)
            || (className.indexOf("[Z") > -1)
            || (className.indexOf("[B") > -1)
            || (className.indexOf("[C") > -1)
            || (className.indexOf("[D") > -1)
            || (className.indexOf("[F") > -1)
            || (className.indexOf("[I") > -1)
            || (className.indexOf("[J") > -1)
            || (className.indexOf("[S") > -1)
            || (className.indexOf(String.class.getName()) > -1)
            || (className.indexOf(Boolean.class.getName()) > -1)
            || (className.indexOf(Byte.class.getName()) > -1)
            || (className.indexOf(Character.class.getName()) > -1)
            || (className.indexOf(Double.class.getName()) > -1)
            || (className.indexOf(Float.class.getName()) > -1)
            || (className.indexOf(Integer.class.getName()) > -1)
            || (className.indexOf(Long.class.getName()) > -1)
            || (className.indexOf(Short.class.getName()) > -1)
            || (className.indexOf(Date.class.getName()) > -1)
            || (className.indexOf(BigDecimal.class.getName()) > -1)
            || (className.indexOf(BigInteger.class.getName()) > -1)
            || (className.indexOf(ObjectName.class.getName()) > -1))
        {
            // Reached for the nine wrapper classes by identity and, through substring matches on
            // the binary name, for primitive arrays of any dimension and for the listed reference
            // classes and arrays of them, e.g. "[[Ljava.lang.Long;" contains "java.lang.Long".
            result = new AgentSimpleType(className);
        }
        else
        {
            // For example java.lang.Object, or a CompositeData class name, ends here.
            throw new IllegalArgumentException("Unsupported dataType: "+className);
        }

        return result;
    }

    /**
     * Reads the text produced by AgentType.toString back into an AgentType; only word tokens are
     * kept, so '(', ')' and ',' work purely as separators.
     */
    public static AgentType parse(String typeString)
    {
        AgentType result = null;
        List<String> tokens = new ArrayList<String>();
        // With StreamTokenizer's defaults plus the extra word characters,
        // "P{x(java.lang.Integer),y(java.lang.Long)}" splits into "P{x", "java.lang.Integer", "y",
        // "java.lang.Long", "}".
        TypeTokenizer tokenizer = new TypeTokenizer(typeString);
        try
        {
            do
            {
                tokenizer.nextToken();
                // The TT_WORD case falls through into the default case, which is empty, so other
                // token types are just skipped.
                switch (tokenizer.ttype)
                {
                    case StreamTokenizer.TT_WORD:
                    {
                        tokens.add(tokenizer.sval);
                    }
                    default:
                    {
                        // Not interested
                    }
                }
            } while (tokenizer.ttype != StreamTokenizer.TT_EOF);
        }
        catch (IOException ioe)
        {
            // StringReader does not raise I/O errors in practice, but nextToken declares
            // IOException, so it is mapped here.
            throw new IllegalArgumentException("Unable to parse type: "+typeString);
        }
        result = create(tokens);
        return result;
    }

    /**
     * Removes from the front of tokens exactly the tokens of one type and returns that type, so
     * recursive calls continue where the previous one stopped.
     */
    private static AgentType create(List<String> tokens)
    {
        AgentType result = null;
        List<String> itemNames = new ArrayList<String>();
        List<AgentType> itemTypes = new ArrayList<AgentType>();
        String token = null;
        int pos = -1;
        
        // Uses '>0' rather than '>=0' so that array names starting with '[', such as "[I", fall
        // through to the simple case.
        if (tokens.get(0).indexOf('[') > 0)
        {
            token = tokens.remove(0);
            pos = token.indexOf('[');
            String tabularTypeName = token.substring(0, pos);
            // For "T[Row{a" this leaves "Row{a", which is pushed back and parsed as the row
            // composite; its closing token arrives as "}]" and is removed by the composite branch.
            String rowTypeName = token.substring(pos+1);
            tokens.add(0, rowTypeName);
            AgentCompositeType rowType = (AgentCompositeType)create(tokens);
            result = new AgentTabularType(tabularTypeName, rowType);
        }
        else if (tokens.get(0).indexOf('{') > 0)
        {
            token = tokens.remove(0);
            pos = token.indexOf('{');
            String compositeTypeName = token.substring(0, pos);
            String firstItemName = token.substring(pos+1);
            tokens.add(0, firstItemName);
            // Items are read until a token holding '}' ("}" or "}]"); for "P{}" the pushed-back
            // first item is "}" itself, giving a composite with no items.
            while (tokens.get(0).indexOf('}') < 0)
            {
                String itemName = tokens.remove(0);
                itemNames.add(itemName);
                // A nested composite item consumes its own closing brace, so this loop resumes at
                // the next item name of the outer composite.
                AgentType itemType = create(tokens);
                itemTypes.add(itemType);
            }
            result = new AgentCompositeType(compositeTypeName, 
                                            itemNames.toArray(new String[itemNames.size()]), 
                                            itemTypes.toArray(new AgentType[itemTypes.size()]));
            // Discards the closing token so that the caller's next token is the following item or
            // type.
            tokens.remove(0); // Remove the '}'.
        }
        else
        {
            // A single token names a simple type or array class and goes through create(String).
            result = create(tokens.remove(0));
        }
        return result;
    }

    /**
     * Tokenizer that treats braces, brackets and semicolons as word characters.
     */
    private static class TypeTokenizer extends StreamTokenizer
    {
        public TypeTokenizer(String typeString)
        {
            super(new StringReader(typeString));
            // Braces and brackets must stay attached to type names so that the reader can tell
            // composite and tabular headers apart; ';' keeps names such as "[Ljava.lang.String;"
            // in one token.
            this.wordChars('{', '{');
            this.wordChars('}', '}');
            this.wordChars('[', '[');
            this.wordChars(']', ']');
            this.wordChars(';', ';');
        }
    }
}
