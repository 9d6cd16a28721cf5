/*
 * Builds a SOAP envelope for each XMDS method, posts it through the shared OkHttp client from
 * XmdsState, and returns the text result or throws SoapException. The public methods are thin
 * wrappers: they name the method, add its parameters in pairs and turn the answer into a String,
 * int, boolean or decoded bytes, while call does all the building, sending and parsing. ping
 * stands apart and reports only a status code. A 503 with Retry-After sets the shared
 * backOffUntil.
 */
package soap;

import android.content.Context;
import android.util.Base64;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * SOAP 1.1 client of the CMS at {@link XmdsSettings#xmdsUrl}. Every request carries the server key
 * and the display's hardware key; a SOAP Fault becomes a {@link SoapException}.
 */
public class XmdsClient {
    private static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    /**
     * Static, so every client shares it; it is set only by call, on a 503 carrying Retry-After, to
     * now plus that many seconds.
     */
    public static LocalDateTime backOffUntil;

    public final Context context;

    public XmdsClient(Context context) {
        this.context = context;
    }

    /**
     * Sends a GET, or an empty text/xml POST when post is true, and returns the HTTP status of any
     * answer. 0 means there was no answer, whether from a network error, a bad URL or any other
     * exception.
     */
    public static int ping(Context context, String url, boolean post) {
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (post) {
                request.post(RequestBody.create(new byte[0], XML));
            }
            try (Response response = XmdsState.httpClient.newCall(request.build()).execute()) {
                return response.code();
            }
        } catch (Exception e) {
            LogManager.getLogger("XmdsClient").warn("ping: %s unreachable, %s", url, e.getMessage());
            return 0;
        }
    }

    public String registerDisplay(String displayName, String clientType, int clientCode, String operatingSystem) throws SoapException {
        return call("RegisterDisplay", "displayName", displayName, "clientType", clientType,
                "clientCode", String.valueOf(clientCode), "operatingSystem", operatingSystem);
    }

    public String getSchedule() throws SoapException {
        return call("Schedule");
    }

    public String getRequiredFiles() throws SoapException {
        return call("RequiredFiles");
    }

    /**
     * The trimmed answer must be a decimal integer, and anything else becomes a SoapException.
     */
    public int getVersion() throws SoapException {
        try {
            return Integer.parseInt(call("GetVersion").trim());
        } catch (NumberFormatException e) {
            throw new SoapException("Invalid version: " + e.getMessage());
        }
    }

    public boolean reportFaults(String json) throws SoapException {
        // Only the text true, in any letter case, gives true; any other answer is false rather
        // than an error.
        return Boolean.parseBoolean(call("ReportFaults", "fault", json).trim());
    }

    public String getWeather() throws SoapException {
        return call("GetWeather");
    }

    public byte[] getFile(String fileId, String fileType, long offset, long size) throws SoapException {
        // The chunk arrives Base64 encoded, and the offset and size go out as decimal text.
        return Base64.decode(call("GetFile", "fileId", fileId, "fileType", fileType,
                "chunkOffset", String.valueOf(offset), "chunkSize", String.valueOf(size)), Base64.DEFAULT);
    }

    public boolean submitLog(String logXml) throws SoapException {
        return Boolean.parseBoolean(call("SubmitLog", "logXml", logXml).trim());
    }

    public boolean submitStats(String statXml) throws SoapException {
        return Boolean.parseBoolean(call("SubmitStats", "statXml", statXml).trim());
    }

    public boolean notifyStatus(String status) throws SoapException {
        return Boolean.parseBoolean(call("NotifyStatus", "status", status).trim());
    }

    /**
     * Posts method with serverKey, hardwareKey and the name/value pairs; returns the text of the
     * answer's first element inside the response element.
     */
    private String call(String method, String... params) throws SoapException {
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            request = factory.newDocumentBuilder().newDocument();
            Element envelope = request.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Envelope");
            Element body = request.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Body");
            Element call = request.createElementNS("urn:xmds", "tns:" + method);
            request.appendChild(envelope).appendChild(body).appendChild(call);
            // Parameters are name/value pairs placed after serverKey and hardwareKey, so getFile
            // sends serverKey, hardwareKey, fileId, fileType, chunkOffset and chunkSize in that
            // order. An odd count runs past the array and ends as a SoapException.
            String[] all = new String[params.length + 4];
            all[0] = "serverKey";
            all[1] = XmdsSettings.serverKey;
            all[2] = "hardwareKey";
            all[3] = XmdsSettings.hardwareKey;
            System.arraycopy(params, 0, all, 4, params.length);
            for (int i = 0; i < all.length; i += 2) {
                // Parameter elements carry no namespace, and a null value is sent as an empty
                // element.
                call.appendChild(request.createElement(all[i])).setTextContent(all[i + 1] == null ? "" : all[i + 1]);
            }
            java.io.StringWriter xml = new java.io.StringWriter();
            javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                    .transform(new javax.xml.transform.dom.DOMSource(request), new javax.xml.transform.stream.StreamResult(xml));

            Request post = new Request.Builder().url(XmdsSettings.xmdsUrl)
                    .header("SOAPAction", "urn:xmds#" + method)
                    .post(RequestBody.create(xml.toString(), XML)).build();
            try (Response response = XmdsState.httpClient.newCall(post).execute()) {
                String retryAfter = response.header("Retry-After");
                // Only a 503 with Retry-After backs off. The header must be whole seconds;
                // otherwise parseInt throws and the outer catch wraps it without setting
                // backOffUntil.
                if (response.code() == 503 && retryAfter != null) {
                    backOffUntil = new LocalDateTime().plusSeconds(Integer.parseInt(retryAfter.trim()));
                    throw new SoapException("CMS asked to back off for " + retryAfter + " s");
                }
                // Other status codes are not checked: the body is parsed either way and judged by
                // its content.
                Document answer = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.body().string())));
                // A Fault in any namespace takes precedence over a result, and its faultstring
                // text, or SOAP Fault if absent, becomes the message.
                NodeList faults = answer.getElementsByTagNameNS("*", "Fault");
                if (faults.getLength() > 0) {
                    NodeList text = ((Element) faults.item(0)).getElementsByTagName("faultstring");
                    throw new SoapException(text.getLength() > 0 ? text.item(0).getTextContent() : "SOAP Fault");
                }
                NodeList results = answer.getElementsByTagNameNS("*", method + "Response");
                if (results.getLength() == 0) {
                    throw new SoapException("HTTP " + response.code() + ": no " + method + "Response");
                }
                Element result = (Element) results.item(0);
                NodeList children = result.getElementsByTagName("*");
                // Takes the first descendant element in document order, so a response wrapping one
                // result element returns that element's text; with no child element the response's
                // own text is used.
                return children.getLength() > 0 ? children.item(0).getTextContent() : result.getTextContent();
            }
        } catch (SoapException e) {
            // Rethrown as is, so messages built above are not prefixed again with the method name.
            throw e;
        } catch (Exception e) {
            throw new SoapException(method + ": " + e.getMessage());
        }
    }
}
