package io.zennenex.license.es;

/**
 * Features that the Elasticsearch component's license can list, by name.
 */
public enum ESFeature {
    SQL, SECURITY
}
