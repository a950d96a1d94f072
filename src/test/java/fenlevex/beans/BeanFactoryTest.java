/*
 * Loads the same bean definition file through DefaultBeanFactory and SpringBeanFactory and expects
 * the same results from both. The file uses the Spring beans namespace and sets Holder properties
 * through a value attribute, a value element, a map, a list, a nested bean and a ref. The map and
 * list entries point to the second bean. Each factory is also checked for singleton reuse, bean
 * type, defining file, definition names in file order and a BeanNotFoundException for an unknown
 * id, and it is closed in finally.
 */
package fenlevex.beans;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BeanFactoryTest {

    /**
     * A public class with public setters, so both factories can set properties by name; the public
     * fields let the assertions read the values directly.
     */
    public static class Holder {
        public String text;
        public int number;
        public Map<String, Object> map;
        public List<Object> list;
        public Object inner;
        public Object ref;

        public void setText(String text) { this.text = text; }
        public void setNumber(int number) { this.number = number; }
        public void setMap(Map<String, Object> map) { this.map = map; }
        public void setList(List<Object> list) { this.list = list; }
        public void setInner(Object inner) { this.inner = inner; }
        public void setRef(Object ref) { this.ref = ref; }
    }

    /**
     * JUnit gives each parameterized run its own temporary directory, so each factory reads its
     * own beans.xml.
     */
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = { "default", "spring" })
    void readsTheFiveValueForms(String kind) throws Exception {
        String h = Holder.class.getName();
        Path file = dir.resolve("beans.xml");
        Files.writeString(file, "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                + "<bean id=\"main\" class=\"" + h + "\">"
                + "<property name=\"text\" value=\"hello\"/>"
                + "<property name=\"number\"><value>5</value></property>"
                + "<property name=\"map\"><map><entry key=\"k\" value=\"v\"/><entry key=\"r\" value-ref=\"other\"/></map></property>"
                + "<property name=\"list\"><list><value>a</value><ref bean=\"other\"/></list></property>"
                + "<property name=\"inner\"><bean class=\"" + h + "\"><property name=\"text\" value=\"in\"/></bean></property>"
                + "<property name=\"ref\" ref=\"other\"/>"
                + "</bean>"
                + "<bean id=\"other\" class=\"" + h + "\"><property name=\"text\" value=\"o\"/></bean>"
                + "</beans>");
        String[] paths = { file.toString() };
        BeanFactory factory = kind.equals("spring") ? new SpringBeanFactory(paths) : new DefaultBeanFactory(paths);
        try {
            Holder main = (Holder) factory.getBean("main");
            Holder other = (Holder) factory.getBean("other");
            assertEquals("hello", main.text);
            assertEquals(5, main.number);
            // Holder does not override equals, so these map and list comparisons pass only if
            // value-ref and ref bean give the very instance that getBean("other") returns.
            assertEquals(Map.of("k", "v", "r", other), main.map);
            assertEquals(List.of("a", other), main.list);
            assertEquals("in", ((Holder) main.inner).text);
            assertSame(other, main.ref);
            // A second getBean for the same id returns the same instance.
            assertSame(main, factory.getBean("main"));
            assertEquals(Holder.class, factory.getType("main"));
            assertEquals(file.toString(), factory.getBeanDefinitionFilePath("main"));
            // Definition names come back in the order the beans appear in the file.
            assertEquals(List.of("main", "other"), List.of(factory.getBeanDefinitionNames()));
            assertThrows(BeanNotFoundException.class, () -> factory.getBean("none"));
        } finally {
            factory.close();
        }
    }
}
