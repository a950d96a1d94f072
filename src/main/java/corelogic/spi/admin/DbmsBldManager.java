/*
 * Maintains a database index of BLD XML definition files kept under the BLD_ROOT_DIRECTORY
 * attribute. refreshAll runs "system/bld/delete" and then walks the directory tree, while refresh
 * reads a single file; both pass through store. store reads the name, description, author and
 * processor type, uses optimze to reduce every SQL query to sets of words and statement types, and
 * inserts a row through "system/bld/insert". search upper-cases the sqlInfo criterion before it
 * runs "system/bld/list". Failures show up as a false or null return value rather than as
 * exceptions.
 */
package corelogic.spi.admin;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

public class DbmsBldManager implements BldManager {
    public boolean refresh(String bldId) {
        String bldRootPath = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");  
        // An ID may contain subdirectories, so "order/save" maps to the root plus
        // "/order/save.xml".
        String filepath = bldRootPath + "/" + bldId + ".xml";
        
        try {
            // store absorbs a SAXException itself, so only other exceptions, such as an
            // IOException, make this method return false.
            store(bldId, new File(filepath));
            return true;
        } catch(Exception e) {
        }    
        
        return false;
    }
    
    public boolean refreshAll() {
        try {
            InteractionBean interact = new InteractionBean();
            // Existing rows are removed before re-indexing; if indexing then throws, the rows
            // inserted up to that point stay and false is returned.
            interact.execute("system/bld/delete", new DataSet());
            
            String bldRootPath = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");  
            
            File f = new File(bldRootPath);
            
            // With an empty base path, top-level file names become IDs with no leading slash.
            indexing("", f); 
            return true;
        } catch(Exception e) {
        }    
        
        return false;
    }
    private void store(String bldId, File f) throws IOException {
        try {
            XmlDataSet xds = new XmlDataSet(f, false);
            
            String name     = xds.getText("/transaction/info/name");
            String desc     = xds.getText("/transaction/info/description");
            String writer   = xds.getText("/transaction/info/author");
            String type     = xds.getText("/transaction/processor-info/@type");
            
            XMLReferer xref = new XMLReferer(xds);
            xref.lookup("/transaction/processor-info/sql/query");
            
            Set<String> sqlWords = new HashSet<String>();
            Set<String> crudTypes = new HashSet<String>();
            
            // Every query node feeds the same two sets, so a word or type that repeats across
            // queries is stored once.
            while(xref.next()) {
                String sql = xref.getText();
                
                optimze(sql, sqlWords, crudTypes);
            }    
            
            String optimizedSql = getText(sqlWords);
            String optTypes = getText(crudTypes);
            
            // Only the word list is capped; for example, a list of 4500 characters keeps its first
            // 4000, which can cut a word in half. crudInfo is not capped.
            if(optimizedSql.length() > 4000) {
                optimizedSql = optimizedSql.substring(0, 4000);
            }    
            
            DataSet input = new DataSet();
            
            input.put("bldId", bldId);
            input.put("name", name);
            input.put("type", type);
            input.put("desc", desc);
            input.put("writer", writer);
            input.put("sqlInfo", optimizedSql);
            input.put("crudInfo", optTypes);
            
            InteractionBean interact = new InteractionBean();
            interact.execute("system/bld/insert", input);            
        } catch(SAXException e) {
        }    
    } 
    
    private void indexing(String baseBldPath, File dir) throws IOException, SAXException {
        File[] files = dir.listFiles();
        
        for(File f : files) {
            String fileName = f.getName();
            // Skips version-control folders named .svn or .CVS, along with everything under them.
            if(".svn".equals(fileName) || ".CVS".equals(fileName)) continue;
            
            String bldId = fileName;
            if(StringUtil.hasLength(baseBldPath)) {
                bldId = baseBldPath + "/" + fileName;
            }    
            
            if(f.isDirectory()) {
                indexing(bldId, f);
            }
            else {    
                // Any name that contains ".xml" counts as a definition; for example,
                // "order/save.xml" is stored under the ID "order/save".
                if(bldId.indexOf(".xml") >= 0) {
                    bldId = StringUtil.replaceStr(bldId, ".xml", "");

                    store(bldId, f);
                }
            }    
        }     
    }
    
    public DataSet search(DataSet queryDs) {
        InteractionBean interact = new InteractionBean();
        
        try {
            // Upper-casing matches the upper-case words that optimze stores in sqlInfo.
            String val = queryDs.getText("sqlInfo").toUpperCase();
            queryDs.put("sqlInfo", val);
            
            return interact.execute("system/bld/list", queryDs);    
        }
        catch(Exception e) { 
            // After printing the stack trace, the method falls through and returns null.
            e.printStackTrace();
        }
        
        return null;
    }        
      
    /**
     * Appends each element followed by one space, so {A, B} gives "A B " in the set's iteration
     * order, which a HashSet leaves unspecified; an empty set gives "".
     */
    private String getText(Set<String> set) {        
        StringBuffer buf = new StringBuffer();
        
        Iterator<String> i = set.iterator();
        while(i.hasNext()) {
            buf.append( i.next() ).append(" ");
        }    
        
        return buf.toString();
    }       
    
    /**
     * Tokenizes on newlines, spaces and commas and collects each word that is not a keyword or a
     * ":" bind parameter. The last DML keyword seen becomes the returned type (not UPDATE right after
     * FOR), or null if there is none. Example: "select a, b from t where c = :x" adds A, B, T, C
     * and "=" and returns SELECT.
     */
    public String optimze(String sql, Set<String> keys, Set<String> types) {
        String type = null;
        // Tracks the previous token so that UPDATE directly after FOR does not count as a DML
        // type.
        String preToken = null;
        
        String[] lines = StringUtil.split(sql, "\n");
    
        for(String line: lines) {
            if(!StringUtil.hasLength(line)) continue;

            String[] items = StringUtil.split(line, " ");
            
            for(String item: items) {
                if(!StringUtil.hasLength(item)) continue;
                
                // Splitting happens only on newline, space and comma, so text such as "a=b" or
                // words separated by tabs stay a single token.
                String[] tokens = StringUtil.split(item, ",");
                
                for(String token: tokens) {
                    if(!StringUtil.hasLength(token)) continue;
                    
                    // Trimming and upper-casing with the English locale make keyword matching and
                    // the stored words independent of case and of the default locale.
                    token = token.trim().toUpperCase(Locale.ENGLISH);

                    if("SELECT".equals(token)) type = "SELECT";
                    else if("INSERT".equals(token)) type = "INSERT";
                    else if("UPDATE".equals(token) && !"FOR".equals(preToken)) type = "UPDATE";
                    else if("DELETE".equals(token)) type = "DELETE";
                    else if("WHERE".equals(token) || "FROM".equals(token) ||
                            "OUTTER".equals(token) || "INNER".equals(token) ||
                            "INTO".equals(token) || "FOR".equals(token) ||
                            "JOIN".equals(token) || token.indexOf(":") == 0) ;
                    else {
                        keys.add(token);
                    }    
                    // Updated for every token, skipped keywords included, which is what lets FOR
                    // be seen before UPDATE.
                    preToken = token;
                }    
            }    
        }    
        
        // At most one type is added per call; for example, "insert into t select * from s" records
        // only SELECT.
        if(type != null) types.add(type);
        
        return type;
    }
}
