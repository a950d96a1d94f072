/*
 * Generates an OpenAPI 3.0.0 JSON document that describes services as POST operations. The static
 * transform takes a list of IOSchemas and derives the server URL from the configured domain name
 * or the request. It builds a tree of maps with one path per schema, a request body referencing a
 * components entry, the body model from getCompnentModel, and an OAuth2 authorization-code
 * security scheme. The instance transform adapts the SchemaTransformer interface by wrapping the
 * context's single IOSchema in a list. Attr and AttrList are raw LinkedHashMap and ArrayList
 * subclasses used to build that tree.
 */
package corelogic.transform.schema.impl;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.util.JSONUtil;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;
import corelogic.transform.schema.SchemaTransformer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenApiSchemaTransformer implements SchemaTransformer
{
    /**
     * Always returns 0; attributeMap is not read here.
     */
    public static int transform(List<IOSchema> schemas, Writer writer, HttpServletRequest req, Map attributeMap) throws IOException
    {
        /***
         * 서버정보및 기본적인 서비스 호출정보를 추출함
         */
        int port = req.getServerPort();
        boolean isHttps = req.isSecure();
        String portInfo = "";
        // The port is added only when it differs from the default for the connection's security,
        // e.g. plain HTTP on 8080 gives ":8080" and HTTPS on 443 gives nothing.
        if((isHttps && port != 443) || (!isHttps && port != 80))
        {
            portInfo = ':' + String.valueOf(port);
        }
        
        String scheme = req.getScheme();
        
        String domainName = (String)CoreApplication.getInstance().getAttribute("domain.name");
        
        // The request's scheme, host and port replace the configured domain when it is empty,
        // equals localhost, or contains .yourdomain.com after its first character.
        if(!StringUtil.hasLength(domainName) || domainName.indexOf(".yourdomain.com")>0 || "localhost".equals(domainName))
        {
            domainName = scheme+"://"+req.getServerName()+portInfo;
        }
        else
        {
            if(domainName.indexOf("http")!=0)
            {
                domainName = scheme+"://"+domainName;
            }
        }
        
        // Operations sit under the configured base URL, /api/process by default, appended to the
        // domain; the OAuth endpoints below hang off the same URL.
        String baseUrl = Configuration.lookup("/resource/dbridge/api/process").getString("base-url","/api/process");
        String openAPIUrl = domainName+baseUrl;
        String version = "1.0.0";
        
        Map root = new Attr();
        root.put("openapi","3.0.0");
        root.put("servers",new AttrList("url",openAPIUrl));
        Map info = new Attr();
        String title = CoreApplication.getInstance().getAttributeText("solution.type");
        // When solution.type has text it becomes both title and description; otherwise the fixed
        // placeholders are used.
        String desc = "TEST API"; 
        if(!StringUtil.hasText(title))
        {
            title = "OPEN API Description";
        }
        else
        {
            desc = CoreApplication.getInstance().getAttributeText("solution.type");
        }
        
        // A single schema replaces version, title and description with its own metadata, which is
        // always the case for calls through the instance transform.
        if(schemas.size()==1)
        {
            IOSchema schema = schemas.get(0);
            version = schema.getVersion();
            title = schema.getInfoName();
            desc = schema.getDescription();
        }
        
        
        info.put("version",version);
        info.put("title",title);
        info.put("description",desc);
        
        root.put("info",info);
        
        Attr  svcMap = new Attr();
        root.put("paths",svcMap);
        
        Attr components = new Attr();
        root.put("components",components);        
        Attr requestBodies = new Attr();        
        components.put("requestBodies",requestBodies);
        
        /***
         * 서비스별 스키마정보를 REQUEST-BODY 정보로 변환함.
         */
        for(IOSchema schema:schemas)
        {
            Map post = new Attr();            
            post.put("summary",schema.getInfoName());
            post.put("description",schema.getDescription());
            
            
            // Model ids number the request bodies in order: model1, model2, ...
            String modelId = "model"+(requestBodies.size()+1);
            // The operation body is a $ref into components/requestBodies, so the same modelId must
            // key the entry added below.
            post.put("requestBody",new Attr("$ref","#/components/requestBodies/"+modelId));
            // Schemas with the same name replace each other's path entry, while each still adds
            // its own request body.
            svcMap.put("/"+schema.getName(),new Attr("post",post));
            
            
            Attr componentSchema = new Attr();
            componentSchema.put("schema",getCompnentModel(schema));
            Attr content = new Attr();
            // Request bodies are declared only for the application/json media type.
            content.put("application/json",componentSchema);
            Attr inputModel = new Attr();
            inputModel.put("content",content);
            requestBodies.put(modelId,inputModel);
        }
        
        
        /***
         * OAuth설정을 구성함.
         */
        Attr authorizationCode = new Attr();
        authorizationCode.put("authorizationUrl",openAPIUrl+"/auth/authorize");
        authorizationCode.put("tokenUrl",openAPIUrl+"/auth/token");
        Attr oauth = new Attr();
        oauth.put("type","oauth2");        
        oauth.put("flows",new Attr("authorizationCode",authorizationCode));
        components.put("securitySchemes",new Attr("OAuth2",oauth));
        

        JSONUtil.printJSON(root, writer, JSONUtil.BLANK);
        return 0;
    }

    @Override
    public int transform(BusinessLogicContext ctx, Writer writer,Map attributeMap) throws IOException, TransformerException
    {
        String enc = "utf-8";
        HttpServletResponse resp = (HttpServletResponse)attributeMap.get("HTTP_RESPONSE");
        if(resp != null)
        {
            enc = resp.getCharacterEncoding();
        }
        HttpServletRequest req = (HttpServletRequest)attributeMap.get("HTTP_REQUEST");
        
        List<IOSchema> schemas = new ArrayList<IOSchema>();
        schemas.add(ctx.getIOSchema());         
        return transform(schemas, writer, req,attributeMap);
    }
    
    
    

    /**
     * Builds the JSON schema object from the visible input blocks. In tree format, or for an array
     * block, each block becomes a named property: an array of objects or a single object.
     * Otherwise the fields of flat blocks are merged into the top-level properties, where a later
     * field with the same name replaces an earlier one.
     */
    private static Attr getCompnentModel(IOSchema schema)
    {
        boolean isTreeFormat = isTreeFormat(schema);
        Attr properties = new Attr();
        Block [] blocks = schema.getInputBlocks();
        
        
        for(Block block:blocks)
        {
            if("false".equals(block.getProperty("visibility")))//visibility=false 이면 모델에 넣지 않도록 함
            {
                continue;
            }
            Attr blockMap = new Attr();
            
            boolean isArray = block.isArray();
            Attr fieldProperties = new Attr();
            if(isTreeFormat || isArray)
            {
                if(isArray)
                {
                    properties.put(block.getName(), blockMap);
                    
                    blockMap.put("type","array");
                    
                    
                    Attr obj = new Attr();
                    obj.put("type","object");
                    obj.put("properties",fieldProperties);
                    blockMap.put("items",obj);
                    
                }
                else
                {
                    properties.put(block.getName(), blockMap);
                    blockMap.put("type","object");
                    blockMap.put("properties",fieldProperties);
                }
            }
            else
            {
                // Pointing fieldProperties at properties is what flattens the block, since its
                // fields are then put straight into the model.
                fieldProperties = properties;
            }
            Field [] fields = block.getFields();
            for(Field field:fields)
            {
                if("false".equals(field.getProperty("visibility")))//visibility=false 이면 모델에 넣지 않도록 함
                {
                    continue;
                }
                Attr fieldMap = new Attr();
                // The type code is mapped twice, once to a JSON type and once to an optional
                // format; e.g. code 40 gives integer with int64, and code 15 gives string with
                // date-time.
                String type = getTypeName(field.getType());
                String format = getFormat(field.getType());
                
                fieldMap.put("type",type);
                
                if(format != null)
                {
                    fieldMap.put("format",format);
                }
                
                fieldProperties.put(field.getName(), fieldMap);
            }
        }
        
        Attr model = new Attr();
        model.put("type","object");
        model.put("properties",properties);
        return model;
    }

    
    
    /**
     * True when any of the three processor properties contains "true"; the values are
     * concatenated, so one set to "true" with the others unset still counts, and a null schema
     * gives false.
     */
    public static boolean isTreeFormat(IOSchema schema)
    {
        boolean isStrictFormat = false;
        if(schema != null)
        {
            Processor p = schema.getProcessor();
            String val = p.getProperty("json.strict-format")+p.getProperty("transform.dataset.strict-block")
                    +p.getProperty("transform.tree-model");
            if(val != null)
            {
                if(val.indexOf("true")>=0)
                {
                    isStrictFormat = true;
                }
                else if(val.indexOf("false")>=0)
                {
                    isStrictFormat = false;
                }
            }
        }
        return isStrictFormat;
    }
    
    /**
     * Lists each visible input field, flattened across blocks, as an OpenAPI query parameter with
     * its type and optional format.
     */
    private AttrList getParameterList(IOSchema schema)
    {        
        AttrList list = new AttrList();
        Block [] blocks = schema.getInputBlocks();
        for(Block block:blocks)
        {
            if("false".equals(block.getProperty("visibility")))//visibility=false 이면 파라미터 목록에 넣지 않도록 함
            {
                continue;
            }
            Field [] fields = block.getFields();
            for(Field field:fields)
            {
                if("false".equals(field.getProperty("visibility")))//visibility=false 이면 파라미터 목록에 넣지 않도록 함
                {
                    continue;
                }                    
                
                Attr fieldMap = new Attr();
                fieldMap.put("name",field.getName());
                fieldMap.put("in","query");                
                
                Attr typeSchema = new Attr();                
                String type = getTypeName(field.getType());
                String format = getFormat(field.getType());                
                typeSchema.put("type",type);
                if(format != null)
                {
                    typeSchema.put("format",format);
                }
                fieldMap.put("schema",typeSchema);
                list.add(fieldMap);
            }
        }
        
        return list;
    }
    
    /**
     * Type codes not listed here map to "string". Codes 30 and 40 are integers, told apart by
     * their format.
     */
    public static String getTypeName(int type)
    {
        switch(type)
        {
            case 30:
                return "integer";
            case 40:
                return "integer";
            case 50:
            case 60:
                return "number";
            case 90:
                return "boolean";
        }
        
        return "string";
    }
    /**
     * Returns null for codes without a format, and the callers shown then leave out the format
     * key.
     */
    public static String getFormat(int type)
    {
        switch(type)
        {
            case 13:
                return "date";
            case 15:
                return "date-time";
            case 30:
                return "int32";
            case 40:
                return "int64";
            case 50:
                return "float";
            case 60:
                return "double";
        }
        return null;
    }

    public String getContentType()
    {
        return "application/json";
    }
    /**
     * Keeps keys in insertion order; the one-pair constructor builds a single-entry object such as
     * a $ref.
     */
    static public class Attr extends LinkedHashMap
    {
        public Attr()
        {}
        
        public Attr(String key,Object val)
        {
            put(key,val);
        }
    }
    /**
     * The one-pair constructor yields a list holding one single-entry Attr, as used for servers
     * with one url.
     */
    static public class AttrList extends ArrayList
    {
        public AttrList()
        {
            
        }
        public AttrList(String key,Object val)
        {
            add(key,val);
        }
        
        /**
         * A String first argument selects this overload rather than List.add(int, E), and the pair
         * is wrapped in an Attr.
         */
        public void add(String key,Object val)
        {
            add(new Attr(key,val));
        }
    }

}
