/*
 * Turns Java values into JSON text by recursing on each value's runtime type. java.lang and
 * primitive values are written as quoted, escaped text or as their plain text; Lists and arrays
 * become bracketed sequences; DataSet writes its own toJSON; request parameters, Maps and beans
 * become objects. The getJSONText methods write into a StringWriter and wrap any IOException in a
 * RuntimeException. Keys go through getKeyText, which quotes them or drops them, and nullText is
 * passed down every recursive call so nested nulls print the same way.
 */
package fenlevex.util;

import fenlevex.data.DataSet;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class JSONUtil {

  public static final String NULL = "null";
  public static final String BLANK = "\"\"";

  /**
   * nullText is written as given wherever a null value appears at any depth, so passing NULL
   * prints null there.
   */
  public static String getJSONText(Object val, String nullText) {
    StringWriter sw = new StringWriter();
    try {
      printJSON(val, sw, nullText);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    return sw.toString();
  }

  public static String getJSONText(Object val) {
    StringWriter sw = new StringWriter();
    try {
      printJSON(val, sw, BLANK);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    return sw.toString();
  }

  public static String getPrimitiveValue(Object val) {
    // The backslash is escaped first, so the backslashes added for quotes and line breaks are not
    // doubled again; for example a"b becomes "a\"b".
    if (val instanceof CharSequence || val instanceof Character) {
      String txt = val.toString();
      txt =
          txt.replace("\\", "\\\\")
              .replace("\"", "\\\"")
              .replace("\r", "\\r")
              .replace("\n", "\\n")
              .replace("\t", "\\t");
      return "\"" + txt + "\"";
    }
    // Other values are written through String.valueOf, so 4 becomes 4 and true becomes true.
    return String.valueOf(val);
  }

  public static void printJSON(Object val, Writer writer, String nullText) throws IOException {
    if (val == null) {
      writer.write(nullText);
      return;
    }

    Class c = val.getClass();

    // Any class whose name starts with java.lang lands here before the List and Map checks, so an
    // Integer is written bare and a String is quoted.
    if (c.isPrimitive() || c.getName().indexOf("java.lang")
        == 0) // String ,Integer ,Long .... and primitive class
    writer.write(getPrimitiveValue(val));
    else if (val instanceof List) {
      List list = (List) val;

      writer.write("[");
      for (int i = 0; i < list.size(); i++) {
        Object item = list.get(i);
        if (i > 0) writer.write(",");
        printJSON(item, writer, nullText);
      }

      writer.write("]");
    } else if (val instanceof DataSet) {
      DataSet ds = (DataSet) val;

      writer.write(ds.toJSON());
    } else if (val instanceof HttpServletRequest) {
      // flat request content
      HttpServletRequest req = (HttpServletRequest) val;
      Enumeration<String> fieldNames = req.getParameterNames();
      writer.write("{");
      boolean isFirst = true;
      while (fieldNames.hasMoreElements()) {
        String paramName = fieldNames.nextElement();
        // With dot checking on, getKeyText returns null for a name containing a dot, so that
        // parameter is left out entirely.
        String key = getKeyText(paramName);
        // don't put key with dot char in a multiply-fields-map
        if (key == null) continue;

        String[] values = req.getParameterValues(paramName);
        Object value = null;
        // A parameter with one value is written as a string; several values are written through
        // the array branch as a list of strings.
        if (values.length == 1) value = values[0];
        else value = values;

        if (!isFirst) writer.write(",");

        writer.write(key);
        writer.write(":");
        printJSON(value, writer, nullText);
        isFirst = false;
      }

      writer.write("}");
    } else if (val instanceof Map) {
      Map map = (Map) val;
      Set s = map.entrySet();
      Iterator i = s.iterator();

      writer.write("{");
      boolean isFirst = true;
      while (i.hasNext()) {
        Map.Entry m = (Map.Entry) i.next();
        // Map keys are not dot-checked, so only null keys are skipped; isFirst only changes after
        // a key is written, so a skipped entry never leaves a stray comma.
        String key = getKeyText(m.getKey(), false);
        // skip null keys
        if (key == null) continue;

        if (!isFirst) writer.write(",");

        writer.write(key);
        writer.write(":");
        printJSON(m.getValue(), writer, nullText);
        isFirst = false;
      }
      writer.write("}");
    } else if (c.isArray()) {
      int arrlength = Array.getLength(val);
      writer.write("[");
      for (int i = 0; i < arrlength; i++) {
        // Array.get boxes primitive elements, so each one goes back through the java.lang branch.
        Object item = Array.get(val, i);
        if (i > 0) writer.write(",");
        printJSON(item, writer, nullText);
      }
      writer.write("]");
    } else {
      PropertyDescriptor[] prps = null;

      try {
        prps = Introspector.getBeanInfo(c).getPropertyDescriptors();
      } catch (IntrospectionException ie) {
        ie.printStackTrace();
        // If introspection fails, the stack trace is printed and nothing at all is written for
        // this value.
        return;
      }

      writer.write("{");
      boolean isFirst = true;
      for (PropertyDescriptor p : prps) {
        // Properties without a getter, and the class property, produce no key.
        if (p.getReadMethod() == null) continue;

        String propertyName = p.getName();
        // ignore "class property"
        if ("class".equals(propertyName)) {
          continue;
        }

        if (!isFirst) writer.write(",");
        else isFirst = false;
        writer.write(getKeyText(propertyName));
        writer.write(":");

        // If the getter throws or cannot be accessed, BLANK is written, so the key already written
        // still gets a value.
        try {
          BeanUtil.getProperty(val, propertyName);
          printJSON(BeanUtil.getProperty(val, propertyName), writer, nullText);
        } catch (InvocationTargetException ite) {
          writer.write(BLANK);
        } catch (IllegalAccessException iae) {
          writer.write(BLANK);
        }
      }

      writer.write("}");
    }
  }

  public static String getKeyText(Object val) {
    return getKeyText(val, true);
  }

  /**
   * Example: Outer$field has $ at index 5 and becomes "field"; for $x the $ is at index 0, so the
   * text stays whole; with checkDot, a.b returns null.
   */
  public static String getKeyText(Object val, boolean checkDot) {
    if (val != null) {
      String valTxt = val.toString();

      if (!checkDot || valTxt.indexOf(".") < 0) {
        int z = valTxt.indexOf("$");
        if (z > 0) valTxt = valTxt.substring(z + 1);
        return getPrimitiveValue(valTxt);
      }
    }

    return null;
  }

  /**
   * Prints the list as ["sdf","sdfsdf"], then prints the DataSet's own JSON; the map is built but
   * never printed.
   */
  public static void main(String[] args) throws Exception {
    String text = "x";
    Map map = new HashMap();
    map.put("x", "y");
    map.put("x2", 4);
    map.put("x25", true);

    List l = new ArrayList();
    l.add("sdf");
    l.add("sdfsdf");

    map.put("ggg", l);

    String result = JSONUtil.getJSONText(l);

    System.out.println(result);

    DataSet ds = new DataSet();

    ds.put("x", "1");
    ds.put("x2", "1");

    System.out.println(ds.toJSON());
  }
}
