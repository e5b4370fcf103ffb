package jetbrains.buildServer.maven.util;

/**
 * Reads one value by its key, so that the values may be looked up where they live on each call.
 */
public interface PropertyReader<K, V> {
  V getValue(K key);
}
