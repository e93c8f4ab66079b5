/*
 * Starts the whole Spring application against a fake platform and a fake lane device, then drives
 * it only over the wire. The platform port is chosen freely and injected as etc.park.port. The
 * test writes ystx.pay messages down the accepted socket, and a reader thread collects what the
 * service sends back. Each test then polls for ystx.deduct.finish or ystx.heartbeat. The socket
 * and both message lists are static, so they are shared by every test.
 */
package bravefen.parkingos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The test plays the platform (a ServerSocket) and the lane devices (an HttpServer on
 * 127.0.0.1:8003) for the service as Spring starts it.
 */
@SpringBootTest
class BravefenYunApiTest {

    /**
     * Created in the static initializer so the port exists before Spring resolves etc.park.port.
     */
    static final ServerSocket platform;
    /**
     * Copy-on-write lists because the reader thread and the HTTP handler threads add entries while
     * test threads stream over them.
     */
    static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    static final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /**
     * Outlives each test instance; accept reuses it while it is still open.
     */
    static Socket link;

    static {
        try {
            platform = new ServerSocket(0);
            // A blocked accept gives up after 30 seconds instead of hanging when the service never
            // connects.
            platform.setSoTimeout(30000);
            HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 8003), 0);
            device.createContext("/app/do", exchange -> {
                JSONObject post = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                posts.add(post);
                // Echoing lane_id lets each test match a finish report to the device answer it
                // carried.
                byte[] answer = ("{\"code\":0,\"lane\":\"" + post.getJSONObject("biz_content").getString("lane_id") + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            device.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void platformPort(DynamicPropertyRegistry registry) {
        // Supplied lazily, so the port is read when Spring builds its environment.
        registry.add("etc.park.port", platform::getLocalPort);
    }

    // 接受服务的连接，另起线程按大括号切分收到的消息
    @BeforeEach
    void accept() throws IOException {
        if (link != null && !link.isClosed()) {
            return;
        }
        link = platform.accept();
        InputStream in = link.getInputStream();
        new Thread(() -> {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int depth = 0;
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    msg.write(b);
                    // Counts nesting so a message ends when its outer brace closes. For example,
                    // {"a":{}} goes to depth 1, 2, 1, 0, and is parsed at the last brace. Messages
                    // are expected back to back.
                    depth += b == '{' ? 1 : b == '}' ? -1 : 0;
                    if (depth == 0) {
                        // Decoding only whole messages keeps multi-byte characters intact across
                        // reads.
                        received.add(JSON.parseObject(msg.toString(StandardCharsets.UTF_8)));
                        msg.reset();
                    }
                }
            } catch (IOException ignored) {
                // 连接已关闭
            }
        }).start();
    }

    static void send(String msg) throws IOException {
        link.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
    }

    // 等待平台收到的某条消息；心跳线程连接后可能先睡 60 秒
    static JSONObject await(String method, String tradeNo) throws InterruptedException {
        // 750 polls of 100 ms give up to 75 seconds, enough to outlast a 60-second heartbeat
        // sleep.
        for (int i = 0; i < 750; i++) {
            Optional<JSONObject> found = received.stream().filter(m -> method.equals(m.getString("method"))
                    && (tradeNo == null || tradeNo.equals(m.getJSONObject("data").getString("tradeNo")))).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        return fail("no " + method + " " + tradeNo);
    }

    static String pay(String tradeNo, String lane, String license) {
        // Fixed date 20261217 and time 103000 are what the device request's sys_time
        // 20261217T103000 is expected to come from.
        return "{\"method\":\"ystx.pay\",\"data\":{\"trade_no\":\"" + tradeNo + "\",\"date\":\"20261217\",\"time\":\"103000\","
                + "\"lane_id\":\"" + lane + "\",\"license\":\"" + license + "\",\"money\":5.5,\"park_time\":3600}}";
    }

    @Test
    void relaysJoinedPaysToLaneDevicesAndReportsFinish() throws Exception {
        // Both pays go out in one write, so the service must split joined messages itself.
        send(pay("T1", "1", "粤B12345") + pay("T2", "2", "粤B54321"));

        for (String lane : new String[] {"1", "2"}) {
            JSONObject finish = await("ystx.deduct.finish", "T" + lane).getJSONObject("data");
            assertEquals(1, finish.getIntValue("state"));
            // The finish report carries the device's raw response body as its data.
            assertEquals("{\"code\":0,\"lane\":\"" + lane + "\"}", finish.getString("data"));
            assertEquals(lane.equals("1") ? "粤B12345" : "粤B54321", finish.getString("license"));
            assertEquals("U0001", finish.getString("union_id"));
            assertEquals("P0001", finish.getString("park_id"));
            // 设备应答之前已收到请求
            JSONObject post = posts.stream().filter(p -> lane.equals(p.getJSONObject("biz_content").getString("lane_id")))
                    .findFirst().orElseThrow();
            assertEquals("hswg.parktrade.deduct", post.getString("method"));
            assertEquals("3000", post.getString("version"));
            assertEquals("20261217T103000", post.getString("sys_time"));
            assertEquals(finish.getString("license"), post.getJSONObject("biz_content").getString("license"));
            assertEquals(5.5f, post.getJSONObject("biz_content").getFloatValue("money"));
            assertNotNull(post.getString("sign"));
        }
    }

    @Test
    void relaysPaySplitAcrossReads() throws Exception {
        String pay = pay("T3", "1", "粤B12345");
        byte[] bytes = pay.getBytes(StandardCharsets.UTF_8);
        // 在车牌汉字的字节中间切开，分两次写出
        int cut = pay.indexOf('粤') + 1;
        link.getOutputStream().write(bytes, 0, cut);
        // The pause makes it likely that the two halves arrive as separate reads.
        Thread.sleep(500);
        link.getOutputStream().write(bytes, cut, bytes.length - cut);

        JSONObject finish = await("ystx.deduct.finish", "T3").getJSONObject("data");
        assertEquals(1, finish.getIntValue("state"));
        assertEquals("粤B12345", finish.getString("license"));
    }

    @Test
    void reportsFailureForLaneWithoutDevice() throws Exception {
        // No device answers for lane 9, so the service must report state 0 with its
        // connection-error message.
        send(pay("T9", "9", "粤B99999"));

        JSONObject finish = await("ystx.deduct.finish", "T9").getJSONObject("data");
        assertEquals(0, finish.getIntValue("state"));
        assertEquals("设备连接异常", finish.getString("msg"));
    }

    @Test
    void heartbeatsAndReconnectsAfterPlatformCloses() throws Exception {
        JSONObject heartbeat = await("ystx.heartbeat", null).getJSONObject("data");
        assertEquals("U0001", heartbeat.getString("union_id"));
        assertEquals("P0001", heartbeat.getString("park_id"));

        // Closing makes the next accept call wait on the server socket. Its 30-second timeout
        // covers the service's reconnect delay.
        link.close();
        // 服务 10 秒后重连
        accept();
        assertTrue(link.isConnected());
    }
}
