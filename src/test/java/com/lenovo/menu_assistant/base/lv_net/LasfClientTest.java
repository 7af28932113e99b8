/*
 * The HTTP client is checked here against the local server. An NLP request and LasfClient.connect
 * each connect once and share the saved uid. Later chat-sync and grey-config calls reuse that uid
 * without connecting again, and the server records a key derived from did and stm. Rule and tip
 * files come back as strings or are saved to disk. count reads the server's recorded requests to
 * see how many times an endpoint was hit.
 */
package com.lenovo.menu_assistant.base.lv_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.menu_assistant.base.EngineTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.Test;

public class LasfClientTest extends EngineTestBase {

    private long count(String path) {
        // Each recorded request is a map of its fields, and "path" names the endpoint.
        return server.requests.stream().filter(r -> path.equals(r.get("path"))).count();
    }

    @Test
    public void connectSavesAUidThatLaterCallsReuse() throws Exception {
        // The test starts from a saved uid of -1.
        LasfConstant.saveUid(app, -1L);
        server.answer("/lasf/nlp", "打电话给张三", "{\"focus\":\"contacts\"}");
        LasfHttpClientImpl client = new LasfHttpClientImpl(app);
        assertEquals("{\"focus\":\"contacts\"}", client.requestLasfNlp("打电话给张三"));
        long uid = LasfConstant.getUid(app);
        // requestLasfNlp connected once, and connect connects again and returns the same saved
        // uid, which makes two /lasf/connect requests. The chat and grey calls below add none.
        assertEquals(uid, LasfClient.connect(app));
        assertEquals(2, count("/lasf/connect"));

        assertEquals("success", new JSONObject(client.syncChat("你好", "你好呀", "dumi")).getString("status"));
        // The grey config is set on the server before the query that reads it.
        server.grey = new JSONObject().put("wenwen", true);
        JSONObject grey = client.queryGreyCfg();
        assertEquals(true, grey.getBoolean("wenwen"));
        assertEquals(2, count("/lasf/connect"));
        Map<String, String> chat = server.requests.stream().filter(r -> "/lasf/sync/chat".equals(r.get("path")))
                .collect(Collectors.toList()).get(0);
        assertEquals("你好呀", chat.get("answer"));
        assertEquals(String.valueOf(uid), chat.get("uid"));
        // The key is recomputed from the did and stm that the request carried, so the check does
        // not depend on the clock.
        assertEquals(com.lenovo.lasf.speech.net.SecUtil.genKey(chat.get("did"), Long.parseLong(chat.get("stm"))), chat.get("key"));
    }

    @Test
    public void ruleAndTipsFilesDownload() throws Exception {
        // clearProperty returns the previous value for restoring. System.setProperty throws on a
        // null value, so this test needs lasf.server.url set beforehand.
        String local = System.clearProperty("lasf.server.url");
        assertTrue(LasfConstant.getServerUrl().startsWith("https://"));
        System.setProperty("lasf.server.url", local);
        // The rule and tips endpoints below are answered from these files in the directory the
        // server was built with.
        Files.write(new File(files, "menu_assistant_rule.xml").toPath(), "<nlp>\n</nlp>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "menu_assistant_tips.txt").toPath(), "打电话\n发短信\n".getBytes(StandardCharsets.UTF_8));
        LasfHttpClientImpl client = new LasfHttpClientImpl(app);
        String rules = server.url() + LasfConstant.HTTP_POSTFIX_QUERY_RULEFILE_UPDATE;
        String tips = server.url() + LasfConstant.HTTP_POSTFIX_QUERY_TIPS_UPDATE;

        assertEquals("<nlp>\n</nlp>", client.queryUpdate(new HttpPost(rules)));
        File saved = new File(files, "saved.xml");
        // The two-argument downloadFile writes the body into the given file, while the
        // one-argument form below returns it as a string.
        client.downloadFile(new HttpPost(rules), saved);
        assertEquals("<nlp>\n</nlp>", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("打电话\n发短信\n", client.downloadFile(new HttpPost(tips)));
        // A file name the server has no file for yields null rather than an exception.
        assertNull(client.queryUpdate(new HttpPost(server.url() + "/lasf/client/query?filename=missing.txt")));
    }
}
