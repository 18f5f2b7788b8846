/*
 * Stand-in for the transport-client scroll builder that the Elasticsearch client ScanTest was
 * written for adds. It hands on to the stock scroll.
 */
package org.elasticsearch.action.client.transport.search;

import org.elasticsearch.action.search.SearchScrollAction;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.common.unit.TimeValue;

public class TransportClientSearchScrollRequestBuilder extends SearchScrollRequestBuilder {

    public TransportClientSearchScrollRequestBuilder(ElasticsearchClient client, String scrollId) {
        super(client, SearchScrollAction.INSTANCE, scrollId);
    }

    @Override
    public TransportClientSearchScrollRequestBuilder setScroll(TimeValue keepAlive) {
        super.setScroll(keepAlive);
        return this;
    }
}
