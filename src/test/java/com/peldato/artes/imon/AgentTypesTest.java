/*
 * Checks that agent types and values survive a round trip through their conversion. An AgentType
 * built from each sample value must equal the type parsed back from its string form. A composite
 * row and a two-row table, rebuilt through AgentDataFactory and the parsed open type, must equal
 * the originals.
 */
package com.peldato.artes.imon;

import static org.junit.Assert.assertEquals;

import com.peldato.artes.imon.jmx.convert.AgentData;
import com.peldato.artes.imon.jmx.convert.AgentDataFactory;
import com.peldato.artes.imon.jmx.convert.AgentType;
import com.peldato.artes.imon.jmx.convert.AgentTypeFactory;

import java.util.HashSet;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.Test;

public class AgentTypesTest {

    /**
     * The same array gives the row type's item names and descriptions, and the order in which
     * row() supplies its values.
     */
    private static final String[] ITEMS = { "name", "size", "tags" };

    private static CompositeType rowType() throws Exception {
        return new CompositeType("Volume", "a volume", ITEMS, ITEMS,
                new OpenType<?>[] { SimpleType.STRING, SimpleType.LONG, ArrayType.getArrayType(SimpleType.STRING) });
    }

    private static CompositeData row(String name, long size) throws Exception {
        // The tags item is a String array holding the name and "disk", so the round trip must also
        // carry an array nested inside a composite.
        return new CompositeDataSupport(rowType(), ITEMS, new Object[] { name, size, new String[] { name, "disk" } });
    }

    @Test
    public void parseOfEachKindOfTypeGivesAnEqualType() throws Exception {
        TabularType tableType = new TabularType("Volumes", "volumes", rowType(), new String[] { "name" });
        // Covers a simple long, a primitive int array, a String array, a composite type and a
        // tabular type.
        for (AgentType type : new AgentType[] { AgentTypeFactory.create(5L), AgentTypeFactory.create(new int[0]),
                AgentTypeFactory.create(new String[0]), AgentTypeFactory.create(rowType()),
                AgentTypeFactory.create(tableType) }) {
            assertEquals(type, AgentTypeFactory.parse(type.toString()));
        }
    }

    @Test
    public void jmxValuesAreRebuiltEqual() throws Exception {
        CompositeData row = row("C:\\", 42);
        assertEquals(row, rebuild(row));
        // The table is indexed by name, so the two rows need different names;
        // TabularDataSupport.put throws KeyAlreadyExistsException for a second row with an
        // existing key.
        TabularData table = new TabularDataSupport(new TabularType("Volumes", "volumes", rowType(), new String[] { "name" }));
        table.put(row);
        table.put(row("D:\\", 7));
        TabularData rebuilt = (TabularData) rebuild(table);
        // the index names are not carried, so the rows are compared
        assertEquals(new HashSet<Object>(table.values()), new HashSet<Object>(rebuilt.values()));
    }

    /** The way the monitor service gets a value: type by its string, value from the AgentData. */
    private static Object rebuild(Object value) {
        AgentData data = AgentDataFactory.create(value);
        // The open type comes from parsing the type's string form rather than from the value
        // itself, so anything toString or parse loses makes this rebuild differ.
        return data.getJmxValue(AgentTypeFactory.parse(AgentTypeFactory.create(value).toString()).getOpenType());
    }
}
