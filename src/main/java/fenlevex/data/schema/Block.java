package fenlevex.data.schema;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A block of fields, from a BLD {@code <block name="" id="" xpath="" iteration="">} element with
 * {@code <property>} and {@code <field>} children. Without an iteration number the block holds many
 * rows; 0 or 1 means a single row.
 */
public class Block {
    private final String name;
    private final String id;
    private final String xpathExpression;
    private final Integer iterationNum;
    private final Properties properties;
    private final Field[] fields;

    public Block(Element e) {
        name = IOSchema.attr(e, "name");
        id = IOSchema.attr(e, "id");
        xpathExpression = IOSchema.attr(e, "xpath");
        String it = IOSchema.attr(e, "iteration");
        iterationNum = it == null ? null : Integer.valueOf(it.trim());
        properties = IOSchema.properties(e);
        List<Element> list = IOSchema.children(e, "field");
        fields = new Field[list.size()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = new Field(list.get(i));
    }

    public Field[] getFields() {
        return fields;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getXpathExpression() {
        return xpathExpression;
    }

    /** Sum of the field sizes: the record length in fixed-length formats. */
    public int getTotalFieldSize() {
        int total = 0;
        for (Field f : fields)
            total += f.getSize();
        return total;
    }

    public boolean isIterationNumSet() {
        return iterationNum != null;
    }

    public int getIterationNum() {
        return iterationNum == null ? 0 : iterationNum;
    }

    public boolean isArray() {
        return !isIterationNumSet() || getIterationNum() > 1;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
