/*
 * Benchmarks scroll reads against an Elasticsearch cluster from the command line. main parses the
 * thread count, starts that many ScanThread tasks on a fixed pool, waits for all of them and sums
 * the documents each one counted. Each task parses the same argument array and sends one search
 * request, sliced by its id when more than one thread runs. It then follows the scroll id from
 * response to response until its document limit is reached or a page comes back empty, printing
 * server and client timings for each page. All tasks share one lazily built TransportClient and,
 * when collecting, one static counts map guarded by synchronized methods.
 */
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.action.client.transport.search.TransportClientSearchScrollRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.slice.SliceBuilder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class ScanTest {
    private static final String clusterName = "es5.4";
    private static final String[] unicastHosts = {"es-node1.example", "es-node2.example", "es-node3.example"};
    private static final int port = 9310;
    private static final String maxThreads = "maxThreads";

    /**
     * Holds the single TransportClient shared by every thread; getTransportClient sets it once and
     * reads it through get().
     */
    private static final AtomicReference<TransportClient> client = new AtomicReference<>();
    /**
     * Counts shared across threads, keyed field_value; only the synchronized collect and
     * printCollection touch it.
     */
    private static final Map<String, Integer> map = new HashMap<>();

    /**
     * Positional argument names. Their split lengths (6 required, 7 optional) fix the valid
     * argument count in checkArgs and the index of maxThreads in main, so reordering or adding
     * names changes parsing.
     */
    private static final String requiredArgs = "indexName indexType batchSize largeResultSetOptimization clientScan " + maxThreads;
    private static final String optionalArgs = "profile maxDocs verbose source collect queryField queryValue";

    /**
     * One scan worker: id selects its slice, and totalDocs keeps the count it read, which stays 0
     * unless the loop reaches its stop condition.
     */
    static class ScanThread implements Runnable {
        private String[] args;
        private int id;
        private long totalDocs;

        ScanThread(String[] args, int id) {
            this.args = args;
            this.id = id;
        }

        @Override
        public void run() {
            // Each worker rechecks the arguments; a bad count ends the whole JVM through
            // System.exit.
            ScanTest.checkArgs(args);

            Iterator<String> iterator = Arrays.asList(args).iterator();
            String indexName = getRequiredString(iterator);
            String indexType = getRequiredString(iterator);
            int batchSize = Integer.parseInt(getRequiredString(iterator));
            boolean largeResultSetOptimization = Boolean.parseBoolean(getRequiredString(iterator));
            boolean clientScan = Boolean.parseBoolean(getRequiredString(iterator));
            int maxThreads = Integer.parseInt(getRequiredString(iterator));
            String val;

            // Optional values are positional, so giving a later one such as queryField needs all
            // earlier ones present. When absent, profile, verbose and collect default to false,
            // source to true, and maxDocs and queryValue to -1.
            boolean profile = (val = getOptionalString(iterator)) != null && Boolean.parseBoolean(val);
            long maxDocs = (val = getOptionalString(iterator)) != null ? Long.parseLong(val) : -1;
            boolean verbose = (val = getOptionalString(iterator)) != null && Boolean.parseBoolean(val);
            boolean source = (val = getOptionalString(iterator)) == null || Boolean.parseBoolean(val);
            boolean collect = (val = getOptionalString(iterator)) != null && Boolean.parseBoolean(val);
            String queryField = getOptionalString(iterator);
            int queryValue = (val = getOptionalString(iterator)) != null ? Integer.parseInt(val) : -1;

            ScanTest.printArgs(args);
            SearchRequestBuilder searchRequestBuilder = ScanTest.getTransportClient().prepareSearch()
                    .setIndices(indexName).setTypes(indexType).setSize(batchSize).setScroll(TimeValue.timeValueMinutes(1))
                    .setQuery(ScanTest.getSampleQuery(queryField, queryValue)).setLargeResultSetOptimization(largeResultSetOptimization)
                    .setLazyScroll(clientScan).setProfile(profile).setFetchSource(source);
            // With maxThreads 4, threads 0 to 3 each request slice id of 4, so together they cover
            // the index once; a single thread scrolls unsliced.
            if (maxThreads > 1) {
                searchRequestBuilder.slice(new SliceBuilder(id, maxThreads));
            }
            System.out.println("Id: " + id + ", request: " + searchRequestBuilder);

            // Client time spans only the blocking execute().actionGet() call; the nanoTime
            // difference divided by 1,000,000 gives milliseconds.
            long time1 = System.nanoTime();
            SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
            long time2 = System.nanoTime();

            long currentDocs = 0;
            // A negative maxDocs (default -1) means read everything: the limit becomes the total
            // hits reported by the first response.
            if (maxDocs < 0) {
                maxDocs = searchResponse.getHits().getTotalHits();
            }

            // Each pass counts the page already in hand, then fetches the next one. With maxDocs
            // 1000 and full pages of 300, the loop stops after the fourth page at 1200, so the
            // count can overshoot by up to one page.
            while (true) {
                String scrollId = searchResponse.getScrollId();
                SearchHit[] hits = searchResponse.getHits().getHits();
                long serverTimeCost = searchResponse.getTookInMillis();
                currentDocs += hits.length;
                System.out.println("Id: " + id + ", Docs: " + currentDocs + "/" + searchResponse.getHits().getTotalHits() +
                        ", time cost in server: " + serverTimeCost + " ms" + ", time cost in client: " + (time2 - time1) / 1000000.0 + " ms.");
                if (verbose) {
                    ScanTest.printHits(hits);
                }
                if (collect) {
                    ScanTest.collect(hits);
                }
                // stop once enough docs were read or the scroll is exhausted
                if (currentDocs >= maxDocs || hits.length == 0) {
                    // Only this branch sets totalDocs. printCollection prints the shared map,
                    // which by then may also hold counts from other threads.
                    totalDocs = currentDocs;
                    if (collect) {
                        ScanTest.printCollection();
                    }
                    break;
                }

                // clientScan picks which scroll builder continues the scan; both keep the scroll
                // alive for one more minute and use the scroll id of the latest response.
                if (clientScan) {
                    TransportClientSearchScrollRequestBuilder searchScrollRequestBuilder = ScanTest
                            .getTransportClient().prepareTransportClientSearchScroll(scrollId).setScroll(TimeValue.timeValueMinutes(1));
                    time1 = System.nanoTime();
                    searchResponse = searchScrollRequestBuilder.execute().actionGet();
                    time2 = System.nanoTime();
                } else {
                    SearchScrollRequestBuilder searchScrollRequestBuilder = ScanTest
                            .getTransportClient().prepareSearchScroll(scrollId).setScroll(TimeValue.timeValueMinutes(1));
                    time1 = System.nanoTime();
                    searchResponse = searchScrollRequestBuilder.execute().actionGet();
                    time2 = System.nanoTime();
                }
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // Builds the shared client before any worker starts, so workers find it already set.
        getTransportClient();
        checkArgs(args);
        // The thread count is the last required argument: six required names give index 5.
        int maxThreads = Integer.parseInt(args[requiredArgs.split(" ").length - 1]);
        // Pool size equals the task count, so every slice runs at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(maxThreads);
        ScanThread[] threads = new ScanThread[maxThreads];
        long time1 = System.nanoTime();
        for (int i = 0; i < maxThreads; i++) {
            threads[i] = new ScanThread(args, i);
            executor.execute(threads[i]);
        }
        executor.shutdown();
        // Blocks until every task has ended; the ScanThread objects stay in threads so their
        // totalDocs can be summed afterward.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        long time2 = System.nanoTime();
        long totalDocs = 0;
        for (int i = 0; i < maxThreads; i++) {
            totalDocs += threads[i].totalDocs;
        }
        System.out.println("Total docs: " + totalDocs + ", time cost: " + (time2 - time1) / 1000000.0 + " ms");
    }

    private static void checkArgs(String[] args) {
        // With 6 required and 7 optional names, valid lengths are 6 through 13; any other length
        // prints usage and ends the JVM with status 1.
        int minLength = requiredArgs.split(" ").length;
        int maxLength = minLength + optionalArgs.split(" ").length;
        if (args.length < minLength || args.length > maxLength) {
            System.out.println("Usage: java " + ScanTest.class.getName() +
                    " " + requiredArgs + " <" + optionalArgs + ">");
            System.exit(1);
        }
    }

    /**
     * Double-checked lazy init. The unlocked get() skips the lock once the client is set, the
     * second check inside the lock stops two callers from both building one, and compareAndSet
     * publishes the client that was built.
     */
    private static TransportClient getTransportClient() {
        if (ScanTest.client.get() == null) {
            synchronized (ScanTest.client) {
                if (ScanTest.client.get() == null) {
                    Settings settings = Settings.builder()
                            .put("cluster.name", clusterName).build();
                    TransportClient ret = new PreBuiltTransportClient(settings);
                    // Every host is added at the same port.
                    for (String host : unicastHosts) {
                        ret.addTransportAddress(
                                new InetSocketTransportAddress(new InetSocketAddress(host, port)));
                    }
                    ScanTest.client.compareAndSet(null, ret);
                }
            }
        }
        return ScanTest.client.get();
    }

    private static void printHits(SearchHit[] hits) {
        StringBuilder sb = new StringBuilder();
        for (SearchHit hit : hits) {
            sb.append(hit.getId() + "\t");
        }
        System.out.println("id: " + sb.toString());
    }

    /**
     * For every source field whose name starts with int, increments a counter keyed name_value;
     * int1=5 in two hits gives int1_5 : 2. The method is static synchronized, so calls from all
     * threads take turns on the class lock.
     */
    private static synchronized void collect(SearchHit[] hits) {
        for (SearchHit hit : hits) {
            for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                if (!entry.getKey().startsWith("int")) {
                    continue;
                }
                String key = entry.getKey() + "_" + entry.getValue();
                if (map.containsKey(key)) {
                    map.put(key, map.get(key) + 1);
                } else {
                    map.put(key, 1);
                }
            }
        }
    }

    /**
     * Locks the class like collect, so no thread updates the map while it is being iterated.
     */
    private static synchronized void printCollection() {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            System.out.println(entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * Builds a term query of queryField against queryValue when a field is given (queryValue is -1
     * if not supplied), otherwise a match-all query.
     */
    private static QueryBuilder getSampleQuery(String queryField, int queryValue) {
        return queryField != null ? QueryBuilders.termQuery(queryField, queryValue) :
                QueryBuilders.matchAllQuery();
    }

    /**
     * Casts every aggregation to Terms and adds up bucket doc counts, so the response must carry
     * only terms aggregations.
     */
    private static void printAggregation(SearchResponse response) {
        double totalCount = 0;
        for (Aggregation agg : response.getAggregations()) {
            for (Terms.Bucket bucket : ((Terms) agg).getBuckets()) {
                totalCount += bucket.getDocCount();
            }
        }
        System.out.println("count(*)=" + totalCount + ", time cost: " + response.getTookInMillis() + " ms");
    }

    /**
     * A missing required value surfaces as IllegalStateException; checkArgs normally prevents this
     * by rejecting short argument arrays.
     */
    private static String getRequiredString(Iterator<String> iter) {
        if (!iter.hasNext()) {
            throw new IllegalStateException("Can't get more strings");
        }
        return iter.next();
    }

    /**
     * Returns null once the arguments run out, which the callers treat as use-the-default.
     */
    private static String getOptionalString(Iterator<String> iter) {
        if (!iter.hasNext()) {
            return null;
        }
        return iter.next();
    }

    private static void printArgs(String[] args) {
        String[] requiredArgList = requiredArgs.split(" ");
        String[] optionalArgList = optionalArgs.split(" ");
        StringBuilder sb = new StringBuilder();
        sb.append("Required arguments:\n");
        for (int i = 0; i < requiredArgList.length; i++) {
            sb.append(requiredArgList[i] + "=" + args[i] + ", ");
        }
        // Optional names are paired from index 0 while args continue past the required ones;
        // checkArgs caps the length, so j stays inside optionalArgList.
        if (requiredArgList.length < args.length) {
            sb.append("\nOptional arguments:\n");
            for (int i = requiredArgList.length, j = 0; i < args.length; i++, j++) {
                sb.append(optionalArgList[j] + "=" + args[i] + ", ");
            }
        }
        System.out.println(sb.toString());
    }
}
