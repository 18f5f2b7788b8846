/*
 * Stand-in for the stock Elasticsearch 5.4 client interface, built from the project's sources so
 * that it takes the stock one's place: its four methods, plus the transport-client scroll that the
 * client ScanTest was written for adds. That scroll hands on to the stock scroll.
 */
package org.elasticsearch.client;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.client.transport.search.TransportClientSearchScrollRequestBuilder;
import org.elasticsearch.threadpool.ThreadPool;

public interface ElasticsearchClient {

    <Request extends ActionRequest, Response extends ActionResponse,
            RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> ActionFuture<Response> execute(
            Action<Request, Response, RequestBuilder> action, Request request);

    <Request extends ActionRequest, Response extends ActionResponse,
            RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> void execute(
            Action<Request, Response, RequestBuilder> action, Request request, ActionListener<Response> listener);

    <Request extends ActionRequest, Response extends ActionResponse,
            RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> RequestBuilder prepareExecute(
            Action<Request, Response, RequestBuilder> action);

    ThreadPool threadPool();

    default TransportClientSearchScrollRequestBuilder prepareTransportClientSearchScroll(String scrollId) {
        return new TransportClientSearchScrollRequestBuilder(this, scrollId);
    }
}
