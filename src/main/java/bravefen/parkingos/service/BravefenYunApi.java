/*
 * Keeps one socket link to the cloud platform at the etc.park ip and port, and relays the
 * platform's pay requests to lane devices over HTTP. init starts a task that launches the
 * heartbeat loop, then connects, reads in receive until the link drops, closes it and retries
 * every 10 seconds. receive splits the character stream into brace-balanced JSON messages for
 * handleMsg; a pay message goes to sendEtc, which posts to the lane's device and reports back
 * through sendMsg. The static socket, the heartbeat failure count and the last connect time are
 * shared by these threads, and every write goes through sendLock.
 */
package bravefen.parkingos.service;

import bravefen.parkingos.config.EtcConfig;
import bravefen.parkingos.domain.BravefenComm;
import bravefen.parkingos.domain.YsEtcComm;
import bravefen.parkingos.domain.YsEtcPay;
import bravefen.parkingos.util.DateUtil;
import bravefen.parkingos.util.ExecutorsUtil;
import bravefen.parkingos.util.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BravefenYunApi {

    // 日志
    private static final Logger logger = LoggerFactory.getLogger(BravefenYunApi.class);

    /**
     * Supplies the park map for the link and heartbeat, and the gate map for device hosts, the
     * private key and the ids in finish messages.
     */
    @Autowired
    private EtcConfig etcConfig;
    // 客户端
    private static Socket socket = null;
    // 允许失败的心跳次数
    private  final int HEARTBEAT_COUNT = 3;
    // 上次的心跳时间
    private  Date HEARTBEAT_DATE ;
    // 心跳失败次数
    private  int heartbeat_fail = 0;
    // 发送锁
    private Object sendLock = new Object();

    // 初始化
    public void init(){
        // 接收消息
        ExecutorsUtil.getExecutorService().execute(new Runnable() {
            // heartbeat() only submits its own looping task and returns, so it starts before the
            // first connection and keeps running across reconnects; each call to init starts one
            // more such pair of tasks.
            @Override
            public void run() {
                // 心跳
                heartbeat();
                while (true) {
                    // Reset on every attempt so a new connection starts with zero failures; the
                    // heartbeat task measures from this time, not from its last send.
                    HEARTBEAT_DATE = new Date();
                    try {
                        heartbeat_fail = 0;
                        // A refused or unreachable endpoint throws IOException, which leads
                        // through finally to the 10 second wait before the next try.
                        socket = new Socket(etcConfig.getPark().get("ip"), Integer.parseInt(etcConfig.getPark().get("port")));
                        // receive blocks this thread until the platform ends the stream or a read
                        // throws, which also happens when the heartbeat task closes the socket.
                        if( socket.isConnected()){
                            // 接收消息
                            receive(socket);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        if(socket!=null){
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            socket = null;
                        }
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // 心跳执行 每分钟一次
    private void heartbeat() {
        // Polls the link state and failure count, sends a heartbeat when the time since the last
        // connect attempt exceeds the threshold, then sleeps 60 seconds.
        ExecutorsUtil.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // 如果连接断开 心跳停止
                    if (socket == null || !socket.isConnected()) {
                        // With no link the count is held at zero and the loop checks again every
                        // 10 seconds.
                        heartbeat_fail = 0;
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // 如果大于一定的次数
                    if(heartbeat_fail >= HEARTBEAT_COUNT){
                        // 主动断开连接
                        logger.info("因心跳超过".concat(HEARTBEAT_COUNT+"次，主动断开与平台连接"));
                        // Closing the socket makes the blocked read in receive throw, so the
                        // connect loop reconnects; this pass skips the sleep and the next one
                        // finds the null socket. Example: three heartbeats with no response
                        // between them raise the count to 1, 2, 3, and the fourth pass closes the
                        // link.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        socket = null;
                        continue;
                    }

                    // 一分钟执行一次
                    if (DateUtil.getTimeDifferSec(new Date(), HEARTBEAT_DATE) > 1) {
                        // 心跳失败次数 + 1
                        heartbeat_fail = heartbeat_fail + 1;
                        // 构造消息
                        BravefenComm bravefenComm = new BravefenComm<>();
                        // The count rises before sending, so a heartbeat sendMsg could not write
                        // also counts as unanswered; handleMsg resets it on a response.
                        bravefenComm.setMethod("ystx.heartbeat");
                        JSONObject object = new JSONObject();
                        // Ids come from the park map, whereas sendEtc's finish messages take them
                        // from the gate map.
                        object.put("union_id",etcConfig.getPark().get("unionId"));
                        object.put("park_id",etcConfig.getPark().get("parkId"));
                        object.put("time",System.currentTimeMillis());
                        bravefenComm.setData(object);
                        // 发送消息
                        sendMsg(JSONObject.toJSONString(bravefenComm));
                    }
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 接收socket数据
    private void receive(Socket socket) {
        // Reads up to 1024 characters per pass until read returns -1 or throws; either way it
        // returns to the connect loop, which closes the socket.
        InputStreamReader in = null;
        // 上次读取剩下的不完整报文
        String rest = "";
        while (true) {
            // Framing spans reads: an unfinished message is kept in rest and joined with the next
            // read; one reader decodes utf-8 across reads.
            char[] buff = new char[1024];
            try {
                if (in == null) {
                    in = new InputStreamReader(socket.getInputStream(), "utf-8");
                }
                int length = in.read(buff);
                // Line breaks are stripped from the joined text, so newline-terminated or
                // pretty-printed JSON frames the same way.
                if (length != -1) {
                    // 当接收报文不为空时 读取报文，判断报文结束符
                    String msg = rest.concat(new String(buff, 0, length)).replace("\n","").replace("\r","");
                    try {
                        // 判断报文完整性
                        int count = 0;
                        // Example: msg {"a":1}{"b" reaches count 0 at index 6, so {"a":1} goes to
                        // handleMsg, msg becomes {"b", the scan restarts and ends at count 1, and
                        // {"b" is kept as rest.
                        for (int i = 0; i < msg.length(); i++) {
                            if (msg.charAt(i) == '{') {
                                count += 1;
                            }
                            if (msg.charAt(i) == '}') {
                                count -= 1;
                            }
                            // 消息完整时就处理
                            if (count == 0) {
                                try {
                                    // 截取第一条完整消息
                                    String msg_sub = msg.substring(0, i + 1);
                                    // 处理单条消息
                                    handleMsg(msg_sub);
                                    // 移位
                                    msg = msg.substring(i + 1, msg.length());
                                    // Set to -1 so the loop increment restarts the scan at index 0
                                    // of the shortened msg, with count already 0.
                                    i = -1;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        // 未完整的报文留待下次读取
                        rest = count > 0 ? msg : "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.info("处理云平台下发消息异常：{}", e.getMessage());
                    }

                } else {
                    break;
                }
            } catch (Exception e) {
                // Any read failure, including one caused by the heartbeat task closing the socket,
                // closes the reader and returns for a reconnect.
                logger.info("云平台连接异常断开,系统准备重连...");
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    // 处理云平台下发的消息
    public void handleMsg(String msg) {
        // Parsing and handling run on the executor, so the receive loop goes straight back to
        // reading.
        ExecutorsUtil.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                logger.info("接收平台下发的消息:".concat(msg));
                // 解析消息
                BravefenComm bravefenComm = JSON.parseObject(msg, BravefenComm.class);
                if(bravefenComm==null||bravefenComm.getMethod()==null){
                    return;
                }
                switch (bravefenComm.getMethod()){
                    // 处理心跳
                    case "ystx.heartbeat.response":
                        // A response clears the failure count, so unanswered heartbeats are
                        // counted from zero again.
                        heartbeat_fail = 0;
                        break;
                    // 处理扣款请求
                    case "ystx.pay":
                        // 数据转换
                        JSONObject etc_pay = JSON.parseObject(msg).getJSONObject("data");
                        // 云平台交易号
                        String etcPayTradeNo = etc_pay.getString("trade_no");
                        // 设置数据
                        YsEtcComm<YsEtcPay> pay_ysEtcComm = new YsEtcComm<>();
                        // sysTime is the data's date and time strings joined by the letter T.
                        pay_ysEtcComm.setSysTime(etc_pay.getString("date").concat("T").concat(etc_pay.getString("time")));
                        pay_ysEtcComm.setMethod("hswg.parktrade.deduct");
                        pay_ysEtcComm.setVersion("3000");
                        // 设置业务参数
                        YsEtcPay pay_ysEtcPay = YsEtcPay.builder()
                                .laneId(etc_pay.getString("lane_id"))
                                .license(etc_pay.getString("license"))
                                .money(etc_pay.getFloat("money"))
                                .sysDate(etc_pay.getLong("date"))
                                .time(etc_pay.getLong("time"))
                                .serial(System.currentTimeMillis())
                                .parkTime(etc_pay.getLong("park_time"))
                                .build();
                        // 设置数据
                        pay_ysEtcComm.setBizContent(pay_ysEtcPay);
                        // Passes the gate map's privateKey to getSign before sendEtc serialises
                        // the envelope.
                        pay_ysEtcComm.getSign(etcConfig.getGate().get("privateKey"));
                        // 构造订单数据
                        Map<String, String> orderInfoPay = new HashMap<>();
                        // Only the platform trade number and the license travel to sendEtc, which
                        // echoes them in the finish message.
                        orderInfoPay.put("tradeNo", etcPayTradeNo);
                        orderInfoPay.put("license", etc_pay.getString("license"));
                        // 向设备发起请求
                        sendEtc(etc_pay, pay_ysEtcComm, orderInfoPay);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 向设备发送
    public void sendEtc(JSONObject jsonObject, YsEtcComm<YsEtcPay> ysEtcComm, Map<String, String> orderInfo) {
       // Runs on the executor; every outcome ends in one ystx.deduct.finish message to the
       // platform.
       ExecutorsUtil.getExecutorService().execute(new Runnable() {
           @Override
           public void run() {
               // 设置返回数据
               BravefenComm finish = BravefenComm.builder().method("ystx.deduct.finish").build();
               // 设置消息
               JSONObject json = new JSONObject();
               // Defaults describe a failed request; only a completed POST sets state to 1.
               json.put("state", 0);
               json.put("errmsg", "请求失败");
               try {
                   // 请求数据
                   // 发送请求
                   String url = "http://".concat(gateHost(ysEtcComm.getBizContent().getLaneId())).concat(":8003/app/do");
                   // 打印日志
                   logger.info("请求url:" + url + "请求数据:" + JSONObject.toJSONString(ysEtcComm).replace("\n", ""));
                   String msg = HttpUtil.doPost(url, JSONObject.toJSONString(ysEtcComm));
                   msg = new String(msg.getBytes("utf-8"), "utf-8");
                   json.put("state", 1);
                   json.put("msg", "请求成功");
                   json.put("data", msg);
               } catch (IOException | NullPointerException e) {
                   e.printStackTrace();
                   // On IOException, or a lane with no device host (gateHost gives null), msg is
                   // set while errmsg keeps its default text.
                   json.put("state", 0);
                   json.put("msg", "设备连接异常");
               }
               // 订单号
               json.put("tradeNo", orderInfo.get("tradeNo"));
               // 车牌号
               json.put("license", orderInfo.get("license"));
               // 公司编号
               json.put("union_id",etcConfig.getGate().get("unionId"));
               // 停车场编号
               json.put("park_id",etcConfig.getGate().get("parkId"));
               // 设置data
               finish.setData(json);
               // 通过平台通道网关发送
               sendMsg(JSONObject.toJSONString(finish));
           }
       });
    }

    // 根据车道编号获取设备地址（不含网关参数项）
    private String gateHost(String laneId) {
        // The gate map mixes lane-to-host entries with these three settings, so a lane id equal to
        // a setting name yields null rather than, say, the private key as a host.
        if ("privateKey".equals(laneId) || "unionId".equals(laneId) || "parkId".equals(laneId)) {
            return null;
        }
        // An unknown lane id also yields null, which sendEtc reports as a device connection error.
        return etcConfig.getGate().get(laneId);
    }

    // 消息发送
    public boolean sendMsg(String msg) {
        // Called from the heartbeat task and the sendEtc tasks; holding sendLock keeps one
        // message's bytes from interleaving with another's.
        boolean flag = true;
        OutputStream out = null;
        synchronized (sendLock){
            try {
                // With no open socket nothing is written and false is returned.
                if (socket != null && socket.isConnected()) {
                    byte[] data = msg.getBytes("utf-8");
                    out = socket.getOutputStream();
                    out.write(data, 0, data.length);
                    out.flush();
                    logger.info("向平台发送消息：".concat(msg));
                } else {
                    flag = false;
                    logger.info("平台未连接，消息未发送：".concat(msg));
                }
            } catch (Exception e) {
                flag = false;
                logger.info("向平台发送消息失败：".concat(msg));
            } finally {
                // The stream is flushed but never closed, because closing a socket's output stream
                // closes the socket itself.
                try {
                    if (out != null) {
                       out.flush();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // false when no link is open or encoding or writing throws.
            return flag;
        }
    }

}
