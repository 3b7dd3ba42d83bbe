// Stand-in for the analytics SDK's value-provider interface (the SDK can't be had here), under the
// name that TimestampProvider imports: the SDK asks a provider for a value, giving it the event's map.
package L5;

import java.util.Map;

public interface b_2 {
    String getValue(Map<String, Object> map);
}
