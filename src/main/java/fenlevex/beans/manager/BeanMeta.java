package fenlevex.beans.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/** One bean definition: its class, source file and property values; the instance is made on first use. */
public class BeanMeta {

    private final String className;

    private final String filePath;

    private final Map<String, ValueInfo> properties = new LinkedHashMap<String, ValueInfo>();

    private Object object;

    public BeanMeta(String className, String filePath) {
        this.className = className;
        this.filePath = filePath;
    }

    public void addProperty(String name, ValueInfo value) {
        properties.put(name, value);
    }

    public Class getType() throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    public String getFilePath() {
        return filePath;
    }

    public synchronized Object getObject() throws Exception {
        if (object == null) {
            Object obj = getType().getDeclaredConstructor().newInstance();
            BeanWrapperImpl wrapper = new BeanWrapperImpl(obj);
            for (Map.Entry<String, ValueInfo> e : properties.entrySet()) {
                wrapper.setPropertyValue(e.getKey(), e.getValue().getValue());
            }
            object = obj;
        }
        return object;
    }

    public synchronized void close() {
        object = null;
    }
}
