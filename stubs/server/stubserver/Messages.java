// Stand-in for the app's server: push messages (api.php Fun=msg op=msglist), each read once per tick;
// a stored message is published on the broker to the queue of each device it is for.
package stubserver;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
    private static final String[] FIELDS = {"T", "alert", "category", "R", "ST"};
    private final Sessions sessions;
    private final Devices devices;
    private final List<Map<String, String>> messages = new ArrayList<>();
    int brokerPort = ConnectionFactory.DEFAULT_AMQP_PORT;

    Messages(Sessions sessions, Devices devices) {
        this.sessions = sessions;
        this.devices = devices;
    }

    /** Admin: POST /admin/push T, alert, category, R, ST and member (a UserNbr; empty = every member). */
    synchronized String push(Map<String, String> p) {
        if (p.getOrDefault("T", "").isEmpty()) return Json.ret(0).put("Msg", "T missing").toString();
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : FIELDS) m.put(f, p.getOrDefault(f, ""));
        m.put("member", p.getOrDefault("member", ""));
        messages.add(m);
        publish(m);
        return Json.ret(1).put("tick", messages.size()).toString();
    }

    /**
     * The push: {"content": the message's fields} to the queue of each broker device whose last
     * login is the message's member (any, when for every member). The queue is declared as the app
     * declares it, so a message waits there until the app consumes; with the broker down it is
     * only read by msglist.
     */
    private void publish(Map<String, String> m) {
        Json content = Json.obj();
        for (String f : FIELDS) content.put(f, m.get(f));
        byte[] body = Json.obj().put("content", content).toString().getBytes(StandardCharsets.UTF_8);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(brokerPort);
        for (Map.Entry<String, String> device : devices.queues().entrySet()) {
            String member = sessions.caller(Map.of("devCode", device.getKey()));
            if (!m.get("member").isEmpty() && !m.get("member").equals(member)) continue;
            try {
                Connection connection = factory.newConnection();
                try {
                    Channel channel = connection.createChannel();
                    channel.queueDeclare(device.getValue(), false, false, true, null);
                    channel.basicPublish("", device.getValue(), null, body);
                } finally {
                    connection.close();
                }
            } catch (IOException e) {
                System.err.println("push not published: " + e);
            }
        }
    }

    /** msglist: the caller's messages (and those for every member) after the tick sent, oldest first, and the new tick. */
    synchronized String answer(String op, Map<String, String> p) {
        if (!op.equals("msglist")) return Json.ret(0).put("Msg", "unknown call Fun=msg op=" + op).toString();
        String member = sessions.caller(p);
        long tick = Row.number(p.get("tick"), 0);
        List<Json> content = new ArrayList<>();
        for (int i = (int) Math.max(0, tick); i < messages.size(); i++) {
            Map<String, String> m = messages.get(i);
            if (!m.get("member").isEmpty() && !m.get("member").equals(member)) continue;
            Json row = Json.obj();
            for (String f : FIELDS) row.put(f, m.get(f));
            content.add(row);
        }
        return Json.ret(1).put("Content", content).put("tick", String.valueOf(messages.size())).toString();
    }
}
