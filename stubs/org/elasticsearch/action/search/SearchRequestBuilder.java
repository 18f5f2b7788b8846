/*
 * Stand-in for the search request builder of the Elasticsearch client that ScanTest was written
 * for: that client adds setLargeResultSetOptimization and setLazyScroll to the stock 5.4 builder.
 * Built from the project's sources, it takes the stock class's place, holding only the members
 * that ScanTest and the stock client call, and writes into the stock SearchRequest. The two added
 * flags have no stock counterpart: the builder keeps them and sends nothing for them.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.slice.SliceBuilder;

public class SearchRequestBuilder extends ActionRequestBuilder<SearchRequest, SearchResponse, SearchRequestBuilder> {
    private boolean largeResultSetOptimization;
    private boolean lazyScroll;

    public SearchRequestBuilder(ElasticsearchClient client, SearchAction action) {
        super(client, action, new SearchRequest());
    }

    public SearchRequestBuilder setIndices(String... indices) {
        request.indices(indices);
        return this;
    }

    public SearchRequestBuilder setTypes(String... types) {
        request.types(types);
        return this;
    }

    public SearchRequestBuilder setSize(int size) {
        sourceBuilder().size(size);
        return this;
    }

    public SearchRequestBuilder setScroll(TimeValue keepAlive) {
        request.scroll(keepAlive);
        return this;
    }

    public SearchRequestBuilder setQuery(QueryBuilder queryBuilder) {
        sourceBuilder().query(queryBuilder);
        return this;
    }

    public SearchRequestBuilder setLargeResultSetOptimization(boolean largeResultSetOptimization) {
        this.largeResultSetOptimization = largeResultSetOptimization;
        return this;
    }

    public SearchRequestBuilder setLazyScroll(boolean lazyScroll) {
        this.lazyScroll = lazyScroll;
        return this;
    }

    public SearchRequestBuilder setProfile(boolean profile) {
        sourceBuilder().profile(profile);
        return this;
    }

    public SearchRequestBuilder setFetchSource(boolean fetch) {
        sourceBuilder().fetchSource(fetch);
        return this;
    }

    public SearchRequestBuilder slice(SliceBuilder builder) {
        sourceBuilder().slice(builder);
        return this;
    }

    private SearchSourceBuilder sourceBuilder() {
        if (request.source() == null) {
            request.source(new SearchSourceBuilder());
        }
        return request.source();
    }

    @Override
    public String toString() {
        return sourceBuilder().toString();
    }
}
