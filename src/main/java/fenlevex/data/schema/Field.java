package fenlevex.data.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A field of a block, from a BLD
 * {@code <field name="" type="30" size="4" xpath="" ref-block="" ref-bld="">} element with
 * {@code <property name="" value=""/>} and {@code <parameter name="" value="" field=""/>} children.
 * The type is a code: 13 date, 15 date-time, 30 int, 40 long, 50 float, 60 double, 90 boolean,
 * anything else text.
 */
public class Field {
    private final String name;
    private final int type;
    private final int size;
    private final String xpathExpression;
    private final String refBlockId;
    private final String refBldId;
    private final Properties properties;
    private final List<Parameter> parameters = new ArrayList<>();

    public Field(Element e) {
        name = IOSchema.attr(e, "name");
        type = IOSchema.intAttr(e, "type", 0);
        size = IOSchema.intAttr(e, "size", 0);
        xpathExpression = IOSchema.attr(e, "xpath");
        refBlockId = IOSchema.attr(e, "ref-block");
        refBldId = IOSchema.attr(e, "ref-bld");
        properties = IOSchema.properties(e);
        for (Element p : IOSchema.children(e, "parameter"))
            parameters.add(new Parameter(IOSchema.attr(p, "name"), IOSchema.attr(p, "value"), IOSchema.attr(p, "field")));
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /** Byte length in fixed-length formats; below 1 means variable. */
    public int getSize() {
        return size;
    }

    public String getXpathExpression() {
        return xpathExpression;
    }

    public String getRefBlockId() {
        return refBlockId;
    }

    public String getRefBldId() {
        return refBldId;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public int getParameterSize() {
        return parameters.size();
    }

    public Parameter getParameter(int i) {
        return parameters.get(i);
    }

    /**
     * A value passed to the child BLD: the fixed value, or, when that is null, the output row's
     * value of the named field.
     */
    public static class Parameter {
        private final String name;
        private final Object val;
        private final String fieldName;

        public Parameter(String name, Object val, String fieldName) {
            this.name = name;
            this.val = val;
            this.fieldName = fieldName;
        }

        public String getName() {
            return name;
        }

        public Object getVal() {
            return val;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
