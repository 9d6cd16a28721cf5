/*
 * A stand-in for the CMS, for tests and local runs only: a small SOAP 1.1 server on 127.0.0.1.
 * Run: java stubs/cms/CmsStub.java <port> <folder> <serverKey>
 * It serves what its folder holds: schedule.xml (Schedule), the files named "<id>.<ext>"
 * (RequiredFiles with real sizes and MD5s, GetFile; .xlf files are layouts), weather.json
 * (GetWeather), settings.properties (settings sent on RegisterDisplay). While a file "maintenance"
 * holds a number of seconds, SOAP calls get 503 with that Retry-After. RegisterDisplay also gives the
 * MD5s of the Schedule and RequiredFiles answers, so the player fetches them only when they change.
 * A wrong serverKey gets a SOAP Fault. What the player sends (faults, logs, stats, status) is
 * appended to received.log.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CmsStub {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    }

    public static HttpServer start(int port, File folder, String serverKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, serverKey);
            } catch (Exception e) {
                reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
            }
        });
        server.start();
        System.out.println("CMS stand-in listening on 127.0.0.1:" + port);
        return server;
    }

    private static void handle(HttpExchange exchange, File folder, String serverKey) throws Exception {
        if (exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 200, "CMS stand-in");
            return;
        }
        File maintenance = new File(folder, "maintenance");
        if (maintenance.exists()) {
            exchange.getResponseHeaders().add("Retry-After", read(maintenance).trim());
            reply(exchange, 503, "maintenance");
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS("*", "Body").item(0);
        Node call = body.getFirstChild();
        while (call.getNodeType() != Node.ELEMENT_NODE) {
            call = call.getNextSibling();
        }
        Map<String, String> params = new HashMap<>();
        for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
            params.put(node.getNodeName(), node.getTextContent());
        }
        String method = call.getLocalName();
        if (!serverKey.equals(params.get("serverKey"))) {
            throw new Exception("Server key incorrect");
        }
        String result;
        switch (method) {
            case "RegisterDisplay":
                StringBuilder display = new StringBuilder("<display status=\"0\" code=\"READY\" message=\"Display "
                        + escape(params.get("displayName")) + " is ready\" scheduleHash=\"" + md5(schedule(folder).getBytes(StandardCharsets.UTF_8))
                        + "\" requiredFilesHash=\"" + md5(requiredFiles(folder).getBytes(StandardCharsets.UTF_8)) + "\">");
                Properties settings = new Properties();
                File file = new File(folder, "settings.properties");
                if (file.exists()) {
                    try (FileReader reader = new FileReader(file)) {
                        settings.load(reader);
                    }
                }
                for (String name : settings.stringPropertyNames()) {
                    display.append('<').append(name).append('>').append(escape(settings.getProperty(name))).append("</").append(name).append('>');
                }
                result = display.append("</display>").toString();
                break;
            case "Schedule":
                result = schedule(folder);
                break;
            case "RequiredFiles":
                result = requiredFiles(folder);
                break;
            case "GetFile":
                result = null;
                for (File content : content(folder)) {
                    if (content.getName().startsWith(params.get("fileId") + ".")) {
                        try (RandomAccessFile in = new RandomAccessFile(content, "r")) {
                            long offset = Long.parseLong(params.get("chunkOffset"));
                            byte[] chunk = new byte[(int) Math.max(0, Math.min(Long.parseLong(params.get("chunkSize")), in.length() - offset))];
                            in.seek(offset);
                            in.readFully(chunk);
                            result = Base64.getEncoder().encodeToString(chunk);
                        }
                    }
                }
                if (result == null) {
                    throw new Exception("File not found: " + params.get("fileId"));
                }
                break;
            case "GetVersion":
                result = "7";
                break;
            case "GetWeather":
                file = new File(folder, "weather.json");
                result = file.exists() ? read(file) : "{}";
                break;
            case "ReportFaults":
            case "NotifyStatus":
            case "SubmitLog":
            case "SubmitStats":
                String sent = params.get(method.equals("ReportFaults") ? "fault" : method.equals("NotifyStatus") ? "status"
                        : method.equals("SubmitLog") ? "logXml" : "statXml");
                int rows = method.startsWith("Submit") ? factory.newDocumentBuilder()
                        .parse(new java.io.ByteArrayInputStream(sent.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement().getChildNodes().getLength() : 1;
                String line = method + " " + rows + " " + sent.replace('\n', ' ') + "\n";
                Files.write(new File(folder, "received.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                result = "true";
                break;
            default:
                throw new Exception("Unknown method " + method);
        }
        reply(exchange, 200, envelope("<tns:" + method + "Response xmlns:tns=\"urn:xmds\"><result>" + escape(result)
                + "</result></tns:" + method + "Response>"));
    }

    private static String schedule(File folder) throws IOException {
        File file = new File(folder, "schedule.xml");
        return file.exists() ? read(file) : "<schedule/>";
    }

    private static String requiredFiles(File folder) throws Exception {
        StringBuilder files = new StringBuilder("<files>");
        for (File content : content(folder)) {
            String name = content.getName();
            files.append("<file type=\"").append(name.endsWith(".xlf") ? "layout" : "media")
                    .append("\" id=\"").append(name.substring(0, name.indexOf('.')))
                    .append("\" size=\"").append(content.length())
                    .append("\" md5=\"").append(md5(Files.readAllBytes(content.toPath())))
                    .append("\" path=\"").append(name).append("\"/>");
        }
        return files.append("</files>").toString();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** The content files: named "<id>.<ext>", id all digits. */
    private static File[] content(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.matches("\\d+\\.\\w+"));
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
