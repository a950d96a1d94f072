package fenlevex.pool.cache.jcs;

import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.jcs3.engine.control.CompositeCacheManager;

/**
 * <pre>
 * jcsConfig에 설정된 key/value 값으로 JCS CompositeCacheManager를 구성하는 서비스.
 * </pre>
 *
 */
public class JcsCacheService extends AbstractService implements
		CoreService {

	private CompositeCacheManager ccm;

	private Map<String, String> jcsConfig;

	@Override
	public void start() throws Exception {
		// Stays at 1 if building or configuring the manager throws, and becomes 2 only after
		// configure returns.
		status = 1;
		Properties props = getJcsProperties();
		// Gets an unconfigured instance so the properties below are the only configuration
		// applied.
		ccm = CompositeCacheManager.getUnconfiguredInstance();
		ccm.configure(props);
		status = 2;
	}

	@Override
	public void stop() throws Exception {
		ccm.shutDown();
		status = 0;
	}

	/**
	 * <pre>
	 * jcs config
	 * </pre>
	 * @return
	 */
	public Map<String, String> getJcsConfig() {
		return jcsConfig;
	}

	/**
	 * <pre>
	 * jcs config
	 * </pre>
	 * @param jcsConfig
	 */
	public void setJcsConfig(Map<String, String> jcsConfig) {
		this.jcsConfig = jcsConfig;
	}

	/**
	 * <pre>
	 * jcsConfig를 properties로 변환해서 돌려준다.
	 * </pre>
	 * @return
	 */
	public Properties getJcsProperties() {
		Properties props = new Properties();
		// jcsConfig must be set before start(), or this throws NullPointerException.
		Set<Map.Entry<String, String>> entries = jcsConfig.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			props.put(entry.getKey(), entry.getValue());
		}

		return props;
	}
}
