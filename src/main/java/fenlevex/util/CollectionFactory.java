package fenlevex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 기본 Map / List 생성.
 * 매번 새 인스턴스를 만든다. Map 은 null 값을 받고 넣은 순서를 유지한다(직렬화 가능).
 * </pre>
 */
public class CollectionFactory {

	public static <K, V> Map<K, V> getDefaultMap() {
		// A new insertion-ordered map on each call; it is not synchronized.
		return new LinkedHashMap<K, V>();
	}

	public static <E> List<E> getDefaultList() {
		// A new list on each call; it accepts null and is not synchronized.
		return new ArrayList<E>();
	}
}
