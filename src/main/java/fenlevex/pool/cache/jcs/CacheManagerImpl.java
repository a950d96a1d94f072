package fenlevex.pool.cache.jcs;

import fenlevex.log.Logger;
import fenlevex.pool.cache.CacheManager;
import fenlevex.pool.cache.CacheObject;

import java.util.LinkedList;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;

/**
 * <pre>
 * JCS를 이용한 Cache처리를 지원하기 위한 Manager.
 * 지정된 key값에 해당하는 데이터를 등록할때 사용한다.  (valuePool)
 * 지정된 key값에 해당하는 데이터 조회를 요구할때 사용한다. (값을 참조할때 사용)
 * Cache 클리어를 위해 사용된다.                            (clear pool)
 * </pre>
 *
 */
public class CacheManagerImpl implements CacheManager {

	/**
	 * Set by createCache; stays null if the JCS lookup fails, and later calls then fail on it.
	 */
	private CacheAccess cache = null;

	private String      name     = null;
	private long        expireTime  = 0;
    /**
     * Keys in insertion order, kept beside the JCS region so size() can count entries without
     * asking JCS.
     */
    private LinkedList<Object> list = new LinkedList<Object>();

	public CacheManagerImpl() {
	}

	/**
	 * maxnum is not used here; only the name and the expire time are kept.
	 */
	public synchronized void setInfo(String paramName, int maxnum, long expireTime) {
		this.name = paramName;
        this.expireTime = expireTime;
		createCache(paramName);
	}

	/**
	 * <pre>
	 * 설정된 name에 해당하는 Cache를 가져온다. (실패하면 로그만 남긴다.)
	 * </pre>
	 * @param uri
	 */
	public synchronized void createCache(String uri) {
		try {
			// Looks up the region by the name set in setInfo, not by the uri argument, so setInfo
			// must set the name before this runs.
			cache = JCS.getInstance( name );
		} catch (Exception e) {
			Logger.warn.println("<CacheManagerFactory> " + name + " 캐쉬를 생성하지 못했습니다.", e);
		}
	}

	/**
	 * <pre>
	 * 데이터를 cache에 넣는다...
	 * </pre>
	 * @param key
	 * @param obj
	 */
	public synchronized void insert(Object key, Object obj) {
	    // Each value is wrapped with the expire time so call() can tell when it has expired.
	    CacheObject cObj = new CacheObject(obj, expireTime);
		try {
			cache.put(key, cObj);
            // The key is recorded once, only after put succeeds; keys JCS has evicted are dropped.
            list.remove(key);
            list.addLast(key);
            list.retainAll(cache.getCacheControl().getKeySet());
		} catch (Exception e) {
			Logger.warn.println("<CacheManager> " + key + " 캐쉬를 입력하는 과정에서 문제가 발생 하였습니다..", e);
		}
	}

	/**
	 * <pre>
	 * 요청된 key에 해당하는 데이터를 Cache로부터 반환한다..
	 * 값이 없거나 만료된 경우에는 null을 리턴한다.. (만료된 값은 삭제한다.)
	 * </pre>
	 * @param key
	 * @return
	 */
	public synchronized Object call(Object key) {
		CacheObject cObj = (CacheObject)cache.get(key);
		if(cObj != null) {
	        if(cObj.isExpired()) {
	            try {
	                cache.remove(key);
	                list.remove(key);
	            } catch (Exception e) {
	                Logger.warn.println("<CacheManager> " + key + " 캐쉬를 삭제하는 과정에서 문제가 발생 하였습니다..", e);
	            }
	            return null;
	        } else {
	            Logger.debug.println("<CacheManager> find in cache. " + name + " " + cObj.getHitCount());
	            return cObj.getObject();
	        }
		} else
	        return null;
	}

	/**
	 * <pre>
	 * Cache에 들어있는 데이터의 개수를 조회한다..
	 * </pre>
	 * @return
	 */
	public synchronized int size() {
		return list.size();
	}

	/**
	 * <pre>
	 * 현재의 Cache 를 모두 클리어한다..
	 * </pre>
	 */
	public synchronized void reset() {
		try {
			cache.clear();
            list.clear();
		} catch (Exception e) {
			Logger.warn.println("<CacheManager> " + name + " 캐쉬를 초기화하는 과정에서 문제가 발생 하였습니다..", e);
		}
	}

	/**
	 * <pre>
	 * cache 명을 조회한다.
	 * </pre>
	 * @return
	 */
	public synchronized String getName() {
		return this.name;
	}

}
