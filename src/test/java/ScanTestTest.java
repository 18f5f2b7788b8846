/*
 * Seeds the index once before any test, runs ScanTest.main with positional arguments and captures
 * what it prints. Each test then checks the captured text: the count after "Total docs: ", and in
 * one test the printed ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ScanTest.main against the local node, on an index of seven documents that the test seeds.
 */
public class ScanTestTest {
    private static final String INDEX = "scan_test";
    /**
     * Seeding gives int_a the value i % 3, so d0 to d6 hold 0, 1, 2, 0, 1, 2, 0.
     */
    private static final int DOCS = 7;

    @BeforeClass
    public static void seed() {
        try (TransportClient client = new PreBuiltTransportClient(Settings.builder().put("cluster.name", "es5.4").build())) {
            client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress("es-node1.example", 9310)));
            // Any index left from an earlier run is deleted so the counts start from exactly seven
            // documents. The existence check comes first because deleting a missing index fails.
            if (client.admin().indices().prepareExists(INDEX).get().isExists()) {
                client.admin().indices().prepareDelete(INDEX).get();
            }
            // With an IMMEDIATE refresh the documents are searchable as soon as the bulk returns;
            // without it a scan could count fewer than seven.
            BulkRequestBuilder bulk = client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            for (int i = 0; i < DOCS; i++) {
                bulk.add(client.prepareIndex(INDEX, "doc", "d" + i).setSource("int_a", i % 3));
            }
            // If any single document failed to index, the whole class stops here instead of
            // failing later with a wrong count.
            assertFalse(bulk.get().hasFailures());
        }
    }

    /**
     * Swaps System.out for an auto-flushing buffer while main runs. The finally block restores the
     * console even if main throws, so later output is not swallowed.
     */
    private static String scan(String... args) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ScanTest.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Reads only the first "Total docs: N," match. The assertion message carries the whole output
     * so a failure shows what was printed.
     */
    private static long total(String output) {
        Matcher matcher = Pattern.compile("Total docs: (\\d+),").matcher(output);
        assertTrue(output, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    public void scanCountsEveryDocument() throws InterruptedException {
        assertEquals(DOCS, total(scan(INDEX, "doc", "2", "false", "false", "1")));
    }

    @Test
    public void slicesOverTheTransportClientScrollPrintEveryDocumentOnce() throws InterruptedException {
        // Every line starting with "id: " holds tab-separated ids. Sorting them and comparing
        // against the exact list fails on any missing or repeated id.
        String output = scan(INDEX, "doc", "2", "false", "true", "3", "false", "-1", "true");
        List<String> ids = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.startsWith("id: ")) {
                ids.addAll(Arrays.asList(line.substring(4).trim().split("\t")));
            }
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList("d0", "d1", "d2", "d3", "d4", "d5", "d6"), ids);
        assertEquals(DOCS, total(output));
    }

    /**
     * The count grows a whole page at a time, so a limit of 3 still yields 4.
     */
    @Test
    public void termQueryAndMaxDocsLimitTheScan() throws InterruptedException {
        // int_a is 0 in d0, d3 and d6.
        assertEquals(3, total(scan(INDEX, "doc", "2", "false", "false", "1", "false", "-1", "false", "true", "false", "int_a", "0")));
        // The page that reaches maxDocs is counted whole.
        assertEquals(4, total(scan(INDEX, "doc", "2", "false", "false", "1", "false", "3")));
    }
}
