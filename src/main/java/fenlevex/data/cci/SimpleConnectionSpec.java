package fenlevex.data.cci;

import fenlevex.data.schema.IOSchema;
import fenlevex.util.StringUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * 접속스펙을 정의하기 위해 기본적인 Properties를 사용한다.
 */
public class SimpleConnectionSpec implements ConnectionSpec {
    private Properties props;
    private boolean isTransactionSupport = false;
    private IOSchema ioSchema;
    
    public SimpleConnectionSpec() {
        // Transaction support is off unless given.
        this(new Properties(), false);
    }    
    
    public SimpleConnectionSpec(String propertyText) {
        this(new Properties(), false);
        // AA=BB&CC=DD 처럼 프로퍼티 변수들이 '&'로 구성되오니 이를 분리해서 프로퍼티 객체를 생성한다.
        String[] properties = StringUtil.split(propertyText, "&");
        for(String property : properties) {
            String[] keyVal = property.split("=", 2);
            // Each part is split at its first '='; a part without one gets an empty value. A later
            // duplicate key replaces the earlier one.
            props.put(keyVal[0].trim(), keyVal.length > 1 ? keyVal[1].trim() : "");
        }
    }

    public SimpleConnectionSpec(Properties props, boolean isTransactionSupport) {
        // The given Properties is kept as is, so setProperty changes are seen by the caller, and
        // the caller's changes are seen here.
        this.props = props;
        this.isTransactionSupport = isTransactionSupport;
    }
    
    public Enumeration keys() {
        return props.keys();
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }
    
    public void setProperty(String key, String val) {
        props.setProperty(key, val);
    }
    
    /**
     * This is the live key view of the Properties.
     */
    public Set<Object> keySet() {
        return props.keySet();
    }

    public boolean isTransactionSupport() {
        return isTransactionSupport;
    }

    public void setIOSchema(IOSchema schema) {
        this.ioSchema = schema;
    }
    
    public IOSchema getIOSchema() {
        return this.ioSchema;
    }

}
