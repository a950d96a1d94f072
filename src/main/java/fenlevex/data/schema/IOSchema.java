package fenlevex.data.schema;

import fenlevex.data.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The input and output structure of one BLD, read from its file:
 * <pre>
 * &lt;transaction xmlns="http://www.vendor.example/xml/bld"&gt;
 *   &lt;info&gt;&lt;name/&gt;&lt;description/&gt;&lt;author/&gt;&lt;version/&gt;&lt;/info&gt;
 *   &lt;input-xml&gt;SOAP input body template&lt;/input-xml&gt;
 *   &lt;dataset type="input"&gt; &lt;block ...&gt;&lt;field .../&gt;&lt;/block&gt; &lt;/dataset&gt;
 *   &lt;dataset type="output"&gt; ... &lt;/dataset&gt;
 * &lt;/transaction&gt;
 * </pre>
 * The name is the BLD id: the file's path below the BLD folder without ".xml". The processor is
 * set by whoever builds the schema.
 */
public class IOSchema {
    private final String name;
    private String version;
    private String infoName;
    private String description;
    private String inputXmlText;
    private Block[] inputBlocks = new Block[0];
    private Block[] outputBlocks = new Block[0];
    private Processor processor;
    private final Map<String, DataSetBroker> brokers = new HashMap<>();

    public IOSchema(String name, Element transaction) {
        this.name = name;
        for (Element info : children(transaction, "info")) {
            infoName = childText(info, "name");
            description = childText(info, "description");
            version = childText(info, "version");
        }
        inputXmlText = childText(transaction, "input-xml");
        for (Element ds : children(transaction, "dataset")) {
            List<Element> list = children(ds, "block");
            Block[] blocks = new Block[list.size()];
            for (int i = 0; i < blocks.length; i++)
                blocks[i] = new Block(list.get(i));
            if ("output".equals(attr(ds, "type")))
                outputBlocks = blocks;
            else
                inputBlocks = blocks;
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getInfoName() {
        return infoName;
    }

    public String getDescription() {
        return description;
    }

    public String getInputXmlText() {
        return inputXmlText;
    }

    public Block[] getInputBlocks() {
        return inputBlocks;
    }

    public Block[] getOutputBlocks() {
        return outputBlocks;
    }

    /** The output fields of all output blocks, in block order. */
    public Field[] getOutputFieldArray() {
        List<Field> list = new ArrayList<>();
        for (Block b : outputBlocks) {
            for (Field f : b.getFields())
                list.add(f);
        }
        return list.toArray(new Field[0]);
    }

    /** The output fields filled by running a child BLD: those with a "bld url" property. */
    public Field[] getBldExecuteFieldArray() {
        List<Field> list = new ArrayList<>();
        for (Field f : getOutputFieldArray()) {
            if (f.getProperty("bld url") != null)
                list.add(f);
        }
        return list.toArray(new Field[0]);
    }

    /** The input or output block with that id, or null. */
    public Block getBlockById(String id) {
        for (Block[] blocks : new Block[][] {inputBlocks, outputBlocks}) {
            for (Block b : blocks) {
                if (id != null && id.equals(b.getId()))
                    return b;
            }
        }
        return null;
    }

    public Processor getProcessor() {
        return processor;
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
        processor.setIOSchema(this);
    }

    /** A new processor configured like getProcessor(), for one execution. */
    public Processor createProcessor() {
        return processor.newProcessor();
    }

    /** The broker shared by the requests whose input has the same content. */
    public DataSetBroker getDataSetBroker(DataSet input) {
        String key = String.valueOf(input);
        synchronized (brokers) {
            return brokers.computeIfAbsent(key, k -> new DataSetBroker(brokers, k));
        }
    }

    /** The attribute, null when absent or empty. */
    public static String attr(Element e, String name) {
        String val = e.getAttribute(name);
        return val.length() == 0 ? null : val;
    }

    static int intAttr(Element e, String name, int def) {
        String val = attr(e, name);
        return val == null ? def : Integer.parseInt(val.trim());
    }

    /** Child elements by local name, with or without namespaces. */
    public static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (name.equals(local))
                    list.add((Element) n);
            }
        }
        return list;
    }

    static String childText(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0).getTextContent();
    }

    /** The {@code <property name="" value=""/>} children. */
    public static Properties properties(Element e) {
        Properties props = new Properties();
        for (Element p : children(e, "property"))
            props.setProperty(p.getAttribute("name"), p.getAttribute("value"));
        return props;
    }
}
