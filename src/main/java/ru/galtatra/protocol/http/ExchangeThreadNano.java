/*
 * Serves one client request as a task run on a pool, either an HTTP request from the embedded
 * NanoHTTPD server or a direct session with a local payment terminal. call() reads the headers and
 * then branches on the HTTP method. For a POST it decodes SA fields from the body, applies the
 * terminal's configuration and runs a PosExchange on the executor, polling it until it finishes,
 * is cancelled or times out. The outcome becomes an HTML or XML reply with CORS headers, which the
 * caller reads through getResponse() after call() returns. close() only raises a flag, and the
 * polling loop in exchange() turns that flag into a cancel of the running exchange.
 */
package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.IStatus;
import org.nanohttpd.protocols.http.response.Status;

import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.protocol.http.content.MIMEType;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;

/**
 * Клас вызывается каждый раз когда поступает запрос от клиента. Он инкапсулирует данные полученного запроса и
 * обрабатывает его
 * Запрос преобразуется и передается клиенту.
 */
class ExchangeThreadNano implements Callable<DecodeStates>, Closeable {
    /**
     * The property name is looked up among the JVM system properties by calculateAllowHeaders.
     * DEFAULT_ALLOWED_HEADERS is sent as Access-Control-Allow-Headers when that property is not
     * set.
     */
    public static final String
            ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME = "AccessControlAllowHeader",
            DEFAULT_ALLOWED_HEADERS = "Origin, X-Requested-With, Accept, X-PINGOTHER, Content-Type, Accept-Charset";
    /**
     * logger
     */
    private static Log logger = Log.getInstance();
    private static Sessions sessions = Sessions.getInstance();
    private static final int MAX_AGE = 600;
    /**
     * Sent as Access-Control-Allow-Methods, but only in replies to OPTIONS preflight requests.
     */
    private static final String ALLOWED_METHODS = "OPTIONS, GET, POST, PUT";
    /**
     * The exchange started by this task. It is written and read only through the syncObj-guarded
     * accessors, so another thread calling getPosExchange() sees the current value. It stays null
     * until exchange() gets one from the factory.
     */
    private PosExchange posExchange;
    /**
     * Built by call() for HTTP sessions and read through getResponse(). It stays null for local
     * terminal sessions.
     */
    private CustomResponse response;
    private Object syncObj = new Object();
    /**
     * Set by close() and checked by the polling loop in exchange() about every 500 ms. When set,
     * the running PosExchange is cancelled.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Encoding of every HTML and XML reply, and also the charset named in their MIME type. call()
     * replaces it with the first name given in an Accept-Charset header when the JVM supports that
     * name.
     */
    private Charset charset = Utils.defaultCharset();
    private long startTime = System.currentTimeMillis();
    /**
     * Shared source of PosExchange instances for each device and session. It is also asked whether
     * any exchange is ACTIVE for the GET status page.
     */
    private FactoryExchange factoryExchange = FactoryExchange.getInstance();
    private IParameters parameters;
    private ExecutorService executorService;
    private CashierRequest cashierRequest;
    /**
     * List of pending confirmations, shared with the caller. When confirmation is enabled, it is
     * read and replaced through the ConfirmOperationData static helpers around each exchange.
     */
    private LinkedList<ConfirmOperationData> confirmOperationsData;
    /**
     * Parsed Accept header. It starts as a ContentType with no header so that generateResponse can
     * read it even before call() parses the real header.
     */
    private ContentType accept;
    /**
     * HTTP session
     */
    private IHTTPSession httpSession;
    /**
     * Set to "local" only by the device constructor. terminalSession then renames the worker
     * thread to "local-<thread id>".
     */
    private String name;
    /**
     * Terminal used for a direct session. It is null when the task serves an HTTP request.
     */
    private IDevice iDevice;

    /**
     * Shared validation for both public constructors. The exception message names every missing
     * argument; with both missing it reads "ExchangeThreadNano constructor exception
     * ExecutorService is null IParameters is null". cashierRequest and the confirmation list may
     * be null.
     */
    private ExchangeThreadNano(ExecutorService executorService, IParameters parameters,
                               CashierRequest cashierRequest, LinkedList<ConfirmOperationData> confirmOperationsData) {
        super();
        if (executorService == null || parameters == null) {
            throw new NullPointerException(new StringBuilder("ExchangeThreadNano constructor exception ")
                    .append(executorService == null ? "ExecutorService is null " : "")
                    .append(parameters == null ? "IParameters is null" : "").toString());
        }
        this.parameters = parameters;
        this.executorService = executorService;
        this.cashierRequest = cashierRequest;
        this.confirmOperationsData = confirmOperationsData;
        this.accept = new ContentType(null);
    }

    /**
     * Поток для запроса на терминал.
     *
     * @param executorService       Пул потоков.
     * @param parameters              Параметры обработки.
     * @param cashierRequest
     * @param httpSession             HTTP Session
     * @param confirmOperationsList Список подтверждаемых операций.
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters,
                              CashierRequest cashierRequest, IHTTPSession httpSession,
                              LinkedList<ConfirmOperationData> confirmOperationsList) {
        // A non-null httpSession is what sends call() down the HTTP branch rather than into
        // terminalSession.
        this(executorService, parameters, cashierRequest, confirmOperationsList);
        if (httpSession == null) {
            throw new NullPointerException("ExchangeThreadNano constructor exception HttpSession is null");
        }
        this.httpSession = httpSession;
    }

    /**
     * Поток для локального запроса на терминал.
     *
     * @param executorService       Пул потоков.
     * @param parameters              Параметры обработки.
     * @param cashierRequest
     * @param iDevice                 IDevice
     * @param confirmOperationsList Список подтверждаемых операций.
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters,
                              CashierRequest cashierRequest, IDevice iDevice,
                              LinkedList<ConfirmOperationData> confirmOperationsList) {
        // httpSession stays null here, so call() runs terminalSession with this device. The name
        // is set before the null check on the device.
        this(executorService, parameters, cashierRequest, confirmOperationsList);
        name = "local";
        if (iDevice == null) {
            throw new NullPointerException("ExchangeThreadNano constructor exception IDevice is null");
        }
        this.iDevice = iDevice;
    }

    /**
     * Обработка запроса.
     */
    @Override
    public DecodeStates call(){
        // Starting value. Only some branches below override it, so a request that produces a reply
        // without an exchange reports OK.
        DecodeStates decodeStates = DecodeStates.OK;
        try {
            if (httpSession != null) {
                // Collects the text message shown in HTML or XML replies. Several response
                // builders append to it or rewrite it in place.
                StringBuilder body = new StringBuilder();
                SAParam inSAParam, outSAParam;

                Map<String, String> headers = httpSession.getHeaders();
                logger.d(httpSession.getUri());
                // The header loop also logs every header. For Accept-Charset, a value of
                // "windows-1251,utf-8;q=0.7" is cut at ';' and then at ',', which leaves
                // "windows-1251". An unsupported or malformed name throws; the exception is caught
                // and the previous charset stays.
                for (String headerKey : headers.keySet()) {
                    if (headerKey.equalsIgnoreCase("Accept-Charset")) {
                        try {
                            charset = Charset.forName(headers.get(headerKey).split(";")[0].split(",")[0].trim());
                        } catch (Exception e) {
                            logger.e("Error Accept-Charset header? default value =" + charset);
                        }
                    }
                    logger.d(headerKey + " = " + headers.get(headerKey));
                }
                // The encoding from the request's Content-Type is used later to turn the parsed
                // body text back into bytes for the SA decoder.
                ContentType contentType = new ContentType(httpSession.getHeaders().get("content-type"));
                accept = new ContentType(httpSession.getHeaders().get("accept"));
                switch (httpSession.getMethod()) {
                    case OPTIONS:
                        // A preflight reply is an empty 200. The CORS headers are added at the end
                        // of call(), the same as for every other reply.
                        response = CustomResponse.newFixedLengthResponse(Status.OK, "text/plain", null, 0);
                        break;
                    case PUT:
                        response = MethodPUT(body);
                        break;
                    case GET:
                        // The URI must be exactly "/settings", ignoring case. The reply is an HTML
                        // page that echoes the URI.
                        if (httpSession.getUri().equalsIgnoreCase("/settings")) {
                            body.append(httpSession.getUri());
                            response = generateResponse(MIMEType.ContentType.HTML, null,
                                    Status.OK, DecodeStates.OK, body);
                        }else if (httpSession.getUri().contains("favicon.ico")) {
                            // Any URI containing favicon.ico is served from the local file by
                            // serveFile, with support for ranges and ETags.
                            response = serveFile(httpSession.getUri(), httpSession.getHeaders(), NanoHTTPD.getMimeTypeForFile(httpSession.getUri()));
                        } else {
                            response = MethodGET(body);
                        }
                        break;
                    case POST:
                        // Example: POST /command/closeOpenConnection?TerminalId=123 looks up the
                        // device registered for terminal 123 and then that device's exchange. A
                        // successful cancel replies 200. A failed cancel replies 304 with state
                        // ERROR. No device or no exchange replies 404, and the state stays OK.
                        if (httpSession.getUri().equals("/command/closeOpenConnection")) {
                            // Get TerminalId
                            Map<String, String> params = getQueryParams(httpSession.getQueryParameterString());
                            String tid = params.get("TerminalId");
                            if (tid == null) {
                                // This is caught at the bottom of call(), which turns it into a
                                // reply carrying the exception's own 400 status.
                                throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: TerminalId is missing.");
                            }
                            FactoryCommunication factoryCommunication = FactoryCommunication.getInstance();
                            IDevice communication = factoryCommunication.getTerminalByID(tid);
                            PosExchange exchange = communication != null ? factoryExchange.PosExchangeByDevice(communication) : null;
                            if (exchange != null) {
                                // The exchange is marked cancelable before cancel() is called.
                                // isCancelled() is checked right afterwards to choose between the
                                // success and failure replies.
                                exchange.setCancelable(true);
                                exchange.cancel();
                                if (exchange.isCancelled()) {
                                    body.append("Close exchange tid: " + tid);
                                    decodeStates = DecodeStates.OK;
                                    response = generateResponse(null, Status.OK, decodeStates, body);
                                } else {
                                    body.append("Close exchange tid: " + tid + " error");
                                    decodeStates = DecodeStates.ERROR;
                                    response = generateResponse(null, Status.NOT_MODIFIED, decodeStates, body);
                                }
                            } else {
                                decodeStates = DecodeStates.OK;
                                response = generateResponse(null, Status.NOT_FOUND, decodeStates, body);
                            }
                            // Leaves the switch early, so the body-parsing path below runs only
                            // for other POST URIs.
                            break;
                        } else if (((HTTPSession) httpSession).getBodySize() <= 0) {
                            throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: Content is missing.");
                        }
                        ByteArrayInputStream inputStream = null;
                        Map<String, String> files = new HashMap<>();
                        // NanoHTTPD puts a non-multipart body under the key "postData". If that
                        // key is absent, inputStream stays null and is handed to
                        // Request.getSAParam as null.
                        httpSession.parseBody(files);
                        if (files.size() > 0 && files.containsKey("postData")) {
                            logger.i("HTTP body: " + files.get("postData").trim());
                            inputStream = new ByteArrayInputStream(files.get("postData").getBytes(contentType.getEncoding()));
                        }
                        try {
                            Request request = new Request();
                            // Only DeviceParameters can drive a terminal exchange. Any other
                            // IParameters type gets an ERROR reply, which maps to 404.
                            if (parameters instanceof DeviceParameters) {
                                DeviceParameters deviceParameters = (DeviceParameters) parameters;
                                // The hex setting must be applied to the Request before getSAParam
                                // decodes the fields.
                                request.setHexFields(deviceParameters.isHexFormat());
                                inSAParam = request.getSAParam(inputStream);
                                // When a terminal id is present, that terminal's configuration is
                                // loaded into deviceParameters. If the GUI address changes, for
                                // example from null to a set address or from one address to
                                // another, a new CashierRequest is built for the new address and
                                // timeout. A set address becoming null also counts as a change.
                                if (!inSAParam.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                                    SocketAddress lastAddress = deviceParameters.getIpAddressGUI();
                                    ServiceMain.readConfig(deviceParameters, inSAParam.getString(SAParam.ID.SAF_TERMINAL_ID));
                                    if ((deviceParameters.getIpAddressGUI() != null && lastAddress == null)
                                            || (lastAddress != null && !lastAddress.equals(deviceParameters.getIpAddressGUI()))) {
                                        cashierRequest = new CashierRequest(deviceParameters.getIpAddressGUI(), deviceParameters.getConnectTimeOutGui());
                                    }
                                }
                                // The exchange fills this object. It stays empty when the terminal
                                // returns nothing.
                                outSAParam = new SAParam();
                                if (!inSAParam.isEmpty()) {
                                    setParameters(request, deviceParameters);
                                    logger.v(deviceParameters.toString());
                                    FactoryCommunication factoryCommunication = FactoryCommunication.getInstance();
                                    IDevice communication = factoryCommunication.getCommunication(deviceParameters);
                                    // Registering the device under the terminal id is what lets
                                    // /command/closeOpenConnection find it later.
                                    factoryCommunication.setTerminalID(inSAParam.getString(SAParam.ID.SAF_TERMINAL_ID), communication);

                                    ConfirmOperationData confirmOperationData = null;
                                    // With confirmation on, the last pending confirmation for this
                                    // terminal is sent in the two void-count fields. When there is
                                    // none, both fields are sent as "0".
                                    if (deviceParameters.isConfirm() && !inSAParam.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                                        confirmOperationData = ConfirmOperationData.getLast(confirmOperationsData, inSAParam.getString(SAParam.ID.SAF_TERMINAL_ID));
                                        if (confirmOperationData != null) {
                                            inSAParam.putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, confirmOperationData.slipNumber);
                                            inSAParam.putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, confirmOperationData.termResponseStatus);
                                        } else {
                                            inSAParam.putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, "0");
                                            inSAParam.putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, "0");
                                        }
                                    }
                                    // The exchange runs only on a device that exists and reports
                                    // itself initialised. Otherwise the reply is a DEVICE_ERROR
                                    // describing the connection.
                                    if (communication != null && communication.isInit()) {
                                        // The raw request stream is passed along as well, so that
                                        // PosExchange can re-read the original fields.
                                        decodeStates = exchange(communication, deviceParameters, inSAParam, outSAParam, httpSession.getInputStream());
                                        // After a non-empty terminal reply, the previous
                                        // confirmation is removed. A new one is stored with the
                                        // returned terminal id, the returned credit void count and
                                        // status "1".
                                        if (deviceParameters.isConfirm() && !outSAParam.isEmpty()) {
                                            // удалил прежнее подтверждаемое
                                            ConfirmOperationData.deleteLast(confirmOperationsData, confirmOperationData);
                                            //добавил новое подтверждаемое при наличии нового подтверждаемого
                                            String tid = outSAParam.getString(SAParam.ID.SAF_TERMINAL_ID), amount = outSAParam.getString(SAParam.ID.SAF_SETT_CRED_VOID_CNT);
                                            confirmOperationData = new ConfirmOperationData(tid, amount, "1");
                                            ConfirmOperationData.addLast(confirmOperationsData, confirmOperationData);
                                        }
                                        // The device's error text is appended only for states
                                        // other than OK and FIELD_ERROR, because those two carry
                                        // their own meaning in the reply.
                                        if (decodeStates != DecodeStates.OK && decodeStates != DecodeStates.FIELD_ERROR) {
                                            body.append(communication.getErrorDescription());
                                        }
                                        // Without an explicit status, generateResponse maps OK to
                                        // 200, FIELD_ERROR to 400 and every other state to 404. A
                                        // non-empty outSAParam is always sent as XML.
                                        response = generateResponse(outSAParam, decodeStates, body);
                                    } else {
                                        // Example: "Can't open device " followed by the COM port
                                        // or the IP address, depending on the connection type,
                                        // then the device's own error text if a device object
                                        // exists. DEVICE_ERROR is sent as 404.
                                        StringBuilder message = new StringBuilder("Can't open device ");
                                        switch (deviceParameters.getConnection()) {
                                            case COM:
                                                message.append(deviceParameters.getComPort());
                                                break;
                                            case IP:
                                                message.append(deviceParameters.getIpAddress());
                                                break;
                                        }
                                        if (communication != null) {
                                            message.append(communication.getErrorDescription());
                                        }
                                        response = generateResponse(null, DecodeStates.DEVICE_ERROR, message);
                                    }
                                } else {
                                    // Nothing usable was decoded from the body. FIELD_ERROR is
                                    // sent as 400.
                                    StringBuilder message = new StringBuilder("ERROR. SA data is empty.");
                                    logger.e(message.toString());
                                    response = generateResponse(null, DecodeStates.FIELD_ERROR, message);
                                }
                            } else {
                                StringBuilder message = new StringBuilder("ERROR  prarameters.");
                                logger.e(message.toString());
                                response = generateResponse(null, DecodeStates.ERROR, message);
                            }
                        } catch (CommunicationException e) {
                            // Device failures become DEVICE_ERROR (404), but the method's return
                            // value stays at its earlier state.
                            StringBuilder message = new StringBuilder("ERROR. ").append(e);
                            logger.e(message.toString());
                            response = generateResponse(null, DecodeStates.DEVICE_ERROR, message);
                        } catch (Exception e) {
                            // Any other failure while decoding or exchanging becomes FIELD_ERROR.
                            // It is used both for the 400 reply and as the return value of call().
                            StringBuilder message = new StringBuilder("ERROR. Request Error");
                            logger.e(message.toString(), e);
                            decodeStates = DecodeStates.FIELD_ERROR;
                            response = generateResponse(null, decodeStates, message);
                        }
                        break;
                    default:
                        // GET, POST, PUT and OPTIONS are handled above. Every other method gets an
                        // ERROR reply with status 404.
                        StringBuilder message = new StringBuilder("ERROR. Request Error");
                        logger.e(message.toString());
                        response = generateResponse(null, DecodeStates.ERROR, message);
                        break;
                }
            } else {
                // прямой запрос на терминал
                decodeStates = terminalSession(decodeStates);
            }
        } catch (IOException e) {
            logger.e("ERROR ", e);
            // The returned state comes from the exchange when one was started, and is ERROR
            // otherwise. The reply itself always says ERROR.
            decodeStates = getExchangeState();
            StringBuilder message = new StringBuilder("ERROR. Unknown Error");
            response = generateResponse(null, DecodeStates.ERROR, message);
        } catch (NanoHTTPD.ResponseException re) {
            logger.e("ERROR ", re);
            // ResponseException carries its own HTTP status, for example 400 for a missing
            // TerminalId or a missing body, and that status is used unchanged.
            decodeStates = getExchangeState();
            StringBuilder message = new StringBuilder("ERROR. " + re.getMessage());
            response = generateResponse(null, re.getStatus(), DecodeStates.ERROR, message);
        }

        // response
        if (response != null) {
            if (getPosExchange() != null) {
                String sessionID = getPosExchange().getSessionID();
                if (!(Sessions.isWait(sessionID) || Sessions.isEnd(sessionID)) || getPosExchange().getConfirmTimeout() <= 0) {
                    response.setPosExchange(getPosExchange());
                }
            }
            response = addCORSHeaders(httpSession, response, "*");
            // Each reply asks for the connection to be closed, so every request uses a new
            // connection.
            response.closeConnection(true);
        }
        return decodeStates;
    }

    /**
     * Access-Control-Allow-Origin is added only when the request has an Origin header. The allowed
     * headers and methods are added only to OPTIONS preflight replies.
     */
    protected CustomResponse addCORSHeaders(IHTTPSession session, CustomResponse response, String allowOrigin) {
        if (session.getHeaders().containsKey("origin")) {
            response.addHeader("Access-Control-Allow-Origin", allowOrigin);
        }
        if (Method.OPTIONS == session.getMethod()) {
            response.addHeader("Access-Control-Allow-Headers", calculateAllowHeaders(session.getHeaders()));
            response.addHeader("Access-Control-Allow-Methods", ALLOWED_METHODS);
        }
        return response;
    }

    private String calculateAllowHeaders(Map<String, String> headers) {
        // the requested headers are ignored, the configured or default list is returned
        return System.getProperty(ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME, DEFAULT_ALLOWED_HEADERS);
    }

    /**
     * Same as CustomResponse.newFixedLengthResponse, with the Accept-Ranges header added so that
     * clients may send range requests.
     */
    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, String message) {
        CustomResponse response = CustomResponse.newFixedLengthResponse(status, mimeType, message);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Plain-text 403 reply. serveFile uses it when reading the file fails.
     */
    protected CustomResponse getForbiddenResponse(String s) {
        return CustomResponse.newFixedLengthResponse(Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    /**
     * Streams the whole file. The length is cast to int, which sets the fixed Content-Length of
     * the reply.
     */
    private CustomResponse newFixedFileResponse(File file, String mime) throws FileNotFoundException {
        CustomResponse res = CustomResponse.newFixedLengthResponse(Status.OK, mime, new FileInputStream(file), (int) file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Reads favicon.ico from the working directory, whatever the uri argument holds. The ETag is
     * the hex hash of the absolute path, modification time and length, so it changes whenever the
     * file does. A missing file has length 0.
     */
    private CustomResponse serveFile(String uri, Map<String, String> header, String mime) {
        CustomResponse res;
        try {
            // Calculate etag
            File file = new File("favicon.ico");
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Example: "bytes=100-199" gives startFrom 100 and endAt 199. With "bytes=100-",
            // parsing the empty end throws after startFrom is already 100, so endAt stays -1. With
            // "bytes=-500" the dash is at index 0, so both values keep their defaults of 0 and -1.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // get if-range header. If present, it must match etag or else we
            // should ignore the range request
            String ifRange = header.get("if-range");
            // A range may be honoured only when there is no If-Range header or it equals the
            // current ETag.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

            String ifNoneMatch = header.get("if-none-match");
            // A "*" value or an exact ETag match means the client already holds this version.
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = file.length();

            // This is a satisfiable range against the current version. A matching If-None-Match
            // turns it into 304; otherwise a 206 partial reply is built.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                // range request that matches current etag
                // and the startFrom of the range is satisfiable
                if (headerIfNoneMatchPresentAndMatching) {
                    // range request that matches current etag
                    // and the startFrom of the range is satisfiable
                    // would return range from file
                    // respond with not-modified
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // Example: fileLen 1000 and "bytes=100-" give endAt 999 and newLen 900.
                    // Content-Range then reads "bytes 100-999/1000".
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // A reversed range such as "bytes=500-100" would give -399, which is clamped
                    // to an empty body.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(file);
                    // The stream is moved to the first requested byte before being handed to the
                    // reply with the computed length.
                    fis.skip(startFrom);

                    res = CustomResponse.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    // would return entire file
                    // respond with not-modified
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    // would return entire (different) file
                    // respond with not-modified

                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // supply the file
                    res = newFixedFileResponse(file, mime);
                    // Plain full-file reply. If the file is missing, opening it throws
                    // FileNotFoundException, which the IOException handler turns into 403.
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            res = getForbiddenResponse("Reading file failed.");
        }
        return res;
    }

    /**
     * Прямой запрос на терминал.
     * @param decodeStates Статус обработки запроса.
     * @return Статус обработки запроса.
     */
    private DecodeStates terminalSession(DecodeStates decodeStates) {
        // For a local session the worker thread is renamed, a private copy of the parameters gets
        // timeout 0 so there is no deadline, and the exchange runs with no SA input. With
        // parameters of any other type, the given state is returned unchanged.
        SAParam outSAParam = new SAParam();
        if (name != null) {
            Thread.currentThread().setName(name + "-" + Thread.currentThread().getId());
        }
        if (parameters instanceof DeviceParameters) {
            DeviceParameters parameters = new DeviceParameters((DeviceParameters) this.parameters);
            try {
                logger.v("local connection ");
                parameters.setTimeout(0);//нет таймаута
                decodeStates = exchange(iDevice, parameters, null, outSAParam);
                logger.i("local connection " + decodeStates);
            } catch (Exception e) {
                logger.e(getClass().getName(), e);
                decodeStates = getExchangeState();
            } finally {
                // The exchange is always stopped here, and the second argument is true only when
                // its final state is OK.
                if (getPosExchange() != null) getPosExchange().stop(true, getExchangeState() == DecodeStates.OK);
            }
        }
        return decodeStates;
    }

    /**
     * Установка параметров для IDevice, в случае если в запросе пришли новые параметры.
     *
     * @param request Распаршенный запрос.
     * @param parameters Параметры обработки.
     */
    private void setParameters(Request request, DeviceParameters parameters) {
        // Request values override the configuration only when present and valid. Example: on
        // Windows, port "3" sets COM port number 3, while a name such as "/dev/ttyS0" is stored as
        // a name. Baud rate and timeout must parse as positive numbers. The IP is handled after
        // the port, so a request carrying both ends with an IP connection. A bad IP is only
        // logged.
        String port = request.getPort();
        if (port != null) {
            if (Utils.getOSType() == Utils.OSType.WINDOWS && Utils.tryParseInt(port) >= 0) {
                parameters.setComPortNumber(Utils.tryParseInt(port));
            } else {
                parameters.setComPort(port);
            }
            parameters.setConnection(DeviceParameters.Connection.COM);
        }
        String baudrate = request.getBaudrate();
        if (baudrate != null && Utils.tryParseInt(baudrate) > 0) {
            parameters.setBaudrate(Utils.tryParseInt(baudrate));
        }
        String timeout = request.getTimeout();
        if (timeout != null && Utils.tryParseInt(timeout) > 0) {
            parameters.setTimeout(Utils.tryParseInt(timeout));
        }
        String ip = request.getIpAddr();
        if (ip != null && Utils.isInetAddress(ip, ":")) {
            try {
                parameters.setIpAddress(Utils.parseInetSocketAddress(ip, ":"));
                parameters.setConnection(DeviceParameters.Connection.IP);
            } catch (RuntimeException | ParseException e) {
                logger.e("Parsing error", e);
            }
        }
        String sessionID = request.getSessionID();
        // A session id sent in the request is stored on the parameters. It is added to Sessions
        // unless it is already in use, so later requests can see its wait and end states.
        if (sessionID != null) {
            logger.v("SessionID = " + sessionID);
            parameters.setSessionID(sessionID);
            if (!Sessions.isUsing(sessionID)) {
                Sessions.add(sessionID);
            }
        }
    }


    /**
     * Обработка Method.GET
     *
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse MethodGET(StringBuilder body) {
        // Status page. It replies 200 with the ACTIVE text when any exchange is active, and 404
        // with the WORK text otherwise, always as HTML.
        Status status = Status.NOT_FOUND;
        if (factoryExchange.getStateExchange(PosExchange.Status.ACTIVE)) {
            body.append(PosExchange.Status.ACTIVE);
            status = Status.OK;
        } else {
            body.append(PosExchange.Status.WORK);
        }
        return generateResponse(MIMEType.ContentType.HTML, null, status, DecodeStates.OK, body);
    }

    /**
     * Обработка Method.OPTIONS
     *
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse MethodOPTIONS(StringBuilder body) {
        Status status = Status.OK;
        return generateResponse(MIMEType.ContentType.HTML, null, status, DecodeStates.OK, body);
    }

    /**
     * Обработка Method.PUT
     *
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse MethodPUT(StringBuilder body) {
        // 200 when the scheduler reloads, 410 GONE when it throws. The body stays empty apart from
        // the state header.
        Status status = Status.OK;
        try {
            ServiceMain.updateScheduler();
        } catch (Exception e) {
            status = Status.GONE;
            logger.e(e.getMessage());
        }
        return generateResponse(MIMEType.ContentType.HTML, null, status, DecodeStates.OK, body);
    }

    /**
     * Формирует ответ в зависимости от статуса обмена.
     *
     * @param SAFields  Распаршенное сообщение от терминала.
     * @param responseCode Статус обмена.
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponse(SAParam SAFields, DecodeStates responseCode, StringBuilder body) {
        // OK maps to 200 and FIELD_ERROR to 400. Every other state, including DEVICE_ERROR and
        // DEVICE_BUSY, falls through to 404.
        Status status = Status.NOT_FOUND;
        switch (responseCode) {
            case OK:
                status = Status.OK;
                break;
            case FIELD_ERROR:
                status = Status.BAD_REQUEST;
                break;
        }
        return generateResponse(SAFields, status, responseCode, body);
    }

    /**
     * Формирует ответ в зависимости от статуса обмена и принятого сообщения.
     *
     * @param SAFields Распаршенное сообщение от терминала.
     * @param status  Статус ответа для XML.
     * @param decodeStates Статус объработки запроса.
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponse(SAParam SAFields, Status status, DecodeStates decodeStates, StringBuilder body) {
        MIMEType.ContentType contentType = MIMEType.ContentType.HTML;
        if (accept.getContentType().equalsIgnoreCase("text/xml")) {
            contentType = MIMEType.ContentType.XML;
        }
        return generateResponse(contentType, SAFields, status, decodeStates, body);
    }

    /**
     * Формирует ответ в зависимости от заголовка обновления страницы (хочется ли XML или HTML).
     *
     * @param contentType Тип возвращаемых данных XML или HTML
     * @param SAFields      Распаршенное сообщение от терминала.
     * @param responseCode     Статус ответа для XML.
     * @param decodeStates     Статус обмена.
     * @param body     Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponse(MIMEType.ContentType contentType, SAParam SAFields, Status responseCode, DecodeStates decodeStates, StringBuilder body) {

        // The note is appended in place, after a space when the body already has text.
        if (decodeStates == DecodeStates.EXCHANGE_END_WITH_TERMINAL)
            body.append((body.length() > 0 ? " " : "").concat("Session ID ended."));

        // Order of choice: non-empty SA fields always go out as the XML terminal reply, whatever
        // Accept says. Otherwise XML is used only when the client asked for it, and HTML in every
        // other case.
        if (SAFields != null && !SAFields.isEmpty()) {
            return generateResponseXML(SAFields, responseCode, body);
        } else if (contentType == MIMEType.ContentType.XML) {
            return generateResponseXML(responseCode, decodeStates, body);
        }

        return generateResponseHtml(responseCode, decodeStates, body);
    }

    /**
     * Формирует ответ возвращает HTML
     *
     * @param status Статус ответа для HTML.
     * @param decodeStates    Статус обработки запроса.
     * @param body    Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponseHtml(Status status, DecodeStates decodeStates, StringBuilder body) {
        // The body text is HTML-escaped and wrapped, then the state is put in front. Example: body
        // "a<b" with state S becomes "<h1>S</h1><h>a&lt;b</h>". An empty body gets the header
        // only. The caller's builder is rewritten in place.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        String mimeType = "text/html; charset=" + charset;

        if (body == null) {
            body = new StringBuilder();
        } else if (body.length() > 0) {
            String text = escapeHtml(body.toString());
            body.setLength(0);
            body.append("<h>").append(text).append("</h>");
        }
        body.insert(0, "</h1>").insert(0, decodeStates.toString()).insert(0, "<h1>");
        byte[] temp = body.toString().getBytes(charset);

        logger.i("HTTP response " + body.toString());

        // The length is taken from the encoded bytes, so multibyte characters in the chosen
        // charset are counted correctly.
        return CustomResponse.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(temp), temp.length);
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes with their entity
     * forms, so body text cannot alter the page markup.
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Формирует ответ возвращает XML
     *
     * @param saParam Распаршенное сообщение от терминала.
     * @param status     Статус ответа для XML.
     * @param body    {@link StringBuilder} Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponseXML(SAParam saParam, Status status, StringBuilder body) {
        // SA fields reach this method only from the POST branch, where parameters has already been
        // checked to be DeviceParameters, so the casts hold there. If the XML comes out empty, a
        // 404 RESPONSE_ERROR HTML page is sent instead.
        String mimeType = "text/xml; charset=" + charset;
        Response response = new Response();
        response.setHexFields(((DeviceParameters) parameters).isHexFormat());
        response.setHexFieldsList(((DeviceParameters) parameters).getResponseHexFields());
        response.setSaParam(saParam);
        response.setCharset(charset);

        ByteArrayOutputStream byteArrayOutputStream = response.getXML();
        if (byteArrayOutputStream.size() > 0) {
            byte[] temp = byteArrayOutputStream.toByteArray();
            String responseBody = new String(temp, Utils.defaultCharset());
            logger.i("XML response " + responseBody);
            return CustomResponse.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(temp), temp.length);
        }
        return generateResponseHtml(Status.NOT_FOUND, DecodeStates.RESPONSE_ERROR, body);
    }

    /**
     * Формирует ответ возвращает XML
     *
     * @param status Статус ответа для XML.
     * @param decodeStates    Статус обработки запроса.
     * @param body Текст запроса.
     * @return Сформированный ответ.
     */
    private CustomResponse generateResponseXML(Status status, DecodeStates decodeStates, StringBuilder body) {
        // A 400 is reported inside the XML as FIELD_ERROR. The HTTP status of the XML reply itself
        // is always 200, so the error state travels only in the XML document.
        decodeStates = status == Status.BAD_REQUEST ? DecodeStates.FIELD_ERROR : decodeStates;
        Response response = new Response(decodeStates, body, charset);
        String mimeType = "text/xml; charset=" + charset;

        ByteArrayOutputStream byteArrayOutputStream = response.getResponse();
        if (byteArrayOutputStream.size() > 0) {
            byte[] temp = byteArrayOutputStream.toByteArray();
            String responseBody = new String(temp, charset);
            logger.i("XML response ".concat(responseBody));
            return CustomResponse.newFixedLengthResponse(Status.OK, mimeType, new ByteArrayInputStream(temp), temp.length);
        }
        return generateResponseHtml(Status.NOT_FOUND, DecodeStates.RESPONSE_ERROR, body);
    }

    /**
     * Используется для обмена данными с терминалом через {@link #exchange(IDevice, DeviceParameters, SAParam, SAParam, InputStream)}
     *
     * @param device     IDevice.
     * @param parameters Параметры обработки обмена.
     * @param SAFields Данные посылаемые на терминал.
     * @param respSAFields Полученные данные от терминала.
     * @return Статус обмена.
     * @throws Exception {@link InterruptedException} {@link ExecutionException}
     * @throws IOException {@link IOException}
     */
    private DecodeStates exchange(IDevice device, DeviceParameters parameters, SAParam SAFields,
                                  SAParam respSAFields) throws Exception, IOException {
        // Used by local sessions, which have no request stream to pass on.
        return exchange(device, parameters, SAFields, respSAFields, null);
    }

    @Deprecated
    private org.nanohttpd.protocols.http.response.Response requestError(StringBuilder body,
                             String message) throws IOException {
        // Wraps the message in an h1 and returns a plain NanoHTTPD 404 HTML reply, bypassing
        // CustomResponse and the charset handling.
        body.append("<h1>");
        body.append(message);
        body.append("</h1>");
        return org.nanohttpd.protocols.http.response.Response.newFixedLengthResponse(Status.NOT_FOUND, "text/html", body.toString());
    }

    /**
     * Обмен данными с терминалом.
     * Результат в respSAFields. Сам обмен выполняет {@link PosExchange}, запущенный в пуле потоков.
     *
     * @param device     IDevice
     * @param parameters Параметры обработки обмена.
     * @param SAFields Данные посылаемые на терминал.
     * @param respSAFields Полученные данные от терминала.
     * @param inputStream {@link InputStream} Исходный поток из запроса, в случае если хочется использовать выбор полей.
     *                    Например для DRIVER.
     * @return Статус обмена.
     * @throws Exception {@link InterruptedException} {@link ExecutionException}
     * @throws IOException {@link IOException}
     */
    private DecodeStates exchange(IDevice device, DeviceParameters parameters, SAParam SAFields,
                                  SAParam respSAFields, InputStream inputStream)
            throws Exception, IOException {
        // Outcomes before any exchange runs: no device gives DEVICE_ERROR. A session that has
        // already ended while send control is on gives EXCHANGE_END_WITH_TERMINAL. A factory that
        // cannot give an exchange gives DEVICE_BUSY. Local sessions pass null SA fields, which
        // sets both factory flags to true.
        Future<SAParam> future;
        PosExchange exchange;
        if (device != null) {
            SADecoder saDecoder = new SADecoder(device, parameters, Thread.currentThread().getName());
            if (!parameters.isControlSendData() || !Sessions.isEnd(parameters.getSessionID())) {
                exchange = factoryExchange.getExchange(device, SAFields == null,
                        SAFields == null, parameters.getSessionID());
            } else {
                exchange = null;
            }
            if (exchange != null) {
                exchange.setSAData(SAFields);
                exchange.setParameters(parameters);
                exchange.setCashierRequest(cashierRequest);
                exchange.setSADecoder(saDecoder);
                exchange.setInputStream(inputStream);
                exchange.setNotification(new PosExchangeNotification());
                // The exchange is published before it starts, so getPosExchange() and
                // getExchangeState() see it even if starting fails.
                setPosExchange(exchange);
                boolean cancel = false;
                try {
                    getPosExchange().start();
                    future = executorService.submit(getPosExchange());
                    // The timeout is given in seconds. Example: 30 gives a deadline 30000 ms from
                    // now, while 0, as used for local sessions, means no deadline.
                    long endTime = parameters.getTimeout() > 0 ? System.currentTimeMillis() + parameters.getTimeout() * 1000 : Long.MAX_VALUE;
                    // спрашиваем о результате операции.
                    while (true) {
                        // Each round forwards a close() cancel, cancels on deadline, then waits up
                        // to 500 ms for the result. The loop ends only when the future yields a
                        // result or throws, so after a cancel it still waits for the exchange task
                        // to finish.
                        if (!getPosExchange().isStop()) {
                            if (isCancelled()) {
                                getPosExchange().cancel();
                            }
                            if (endTime < System.currentTimeMillis()) {
                                //timeout
                                getPosExchange().setCancelable(true);
                                getPosExchange().cancel();
                                cancel = true;
                            }
                        } else {
                            logger.v("exchange is stop");
                        }
                        try {
                            SAParam respSA = future.get(500, TimeUnit.MILLISECONDS);
                            //wait
                            logger.v("future.isDone() = " + future.isDone());
                            if (respSA != null && !respSA.isEmpty()) {
                                // A non-empty result is copied into the caller's object. An empty
                                // result leaves it untouched.
                                respSA.copy(respSAFields);
                            }
                            break;
                        } catch (TimeoutException e) {
                        }
                    }
                } catch (CommunicationException | InterruptedException | ExecutionException e) {
                    // These failures are only logged. The caller learns the outcome from the
                    // exchange's error state returned below.
                    logger.e(getClass().getName(), e);
                } finally {
                    // exchange.stop()
                    logger.v("posExchange.stop() " + saDecoder.name);
                    // The exchange is stopped on every path. One ending in DEVICE_BUSY or
                    // DEVICE_ERROR is removed from the factory. This check uses the state as it
                    // was before a timeout overwrites it with EXCHANGE_TIMEOUT.
                    getPosExchange().stop(false, false);
                    if (getPosExchange().getError() == DecodeStates.DEVICE_BUSY
                            || getPosExchange().getError() == DecodeStates.DEVICE_ERROR) {
                        factoryExchange.delete(getPosExchange());
                    }
                    if (cancel) { //exchange canceled by timeout
                        getPosExchange().setError(DecodeStates.EXCHANGE_TIMEOUT);
                    }
                }
            } else if (parameters.isControlSendData() && Sessions.isEnd(parameters.getSessionID())) {
                return DecodeStates.EXCHANGE_END_WITH_TERMINAL;
            } else {
                return DecodeStates.DEVICE_BUSY;
            }
        } else {
            return DecodeStates.DEVICE_ERROR;
        }
        // The result is the exchange's own error state, so OK here means PosExchange reported OK.
        return getPosExchange().getError();
    }

    /**
     * Reads under syncObj, because other threads may ask for the exchange while call() is still
     * running.
     */
    public PosExchange getPosExchange() {
        synchronized (syncObj) {
            return posExchange;
        }
    }

    private void setPosExchange(PosExchange posExchange) {
        synchronized (syncObj) {
            this.posExchange = posExchange;
        }
    }

    /**
     * Returns the exchange's state, or ERROR when the failure happened before any exchange was
     * started.
     */
    private DecodeStates getExchangeState() {
        PosExchange posExchange;
        if ((posExchange = getPosExchange()) != null) {
            return posExchange.getError();
        }
        return DecodeStates.ERROR;
    }

    /**
     * Отмена сеанса.
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // Only raises the flag. It has an effect only while exchange() is polling, at the next 500
        // ms check.
        mCancelled.set(true);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Получение параметров из http запроса.
     * @param queryString Тело параметра.
     * @return Параметры запроса.
     */
    private static Map<String, String> getQueryParams(String queryString) {
        // Example: "TerminalId=12&x&a=b=c" gives {TerminalId=12, a=b=c}. Pairs without '=' are
        // dropped, values are not URL-decoded, and a repeated key keeps its last value. A null or
        // empty string gives an empty map.
        Map<String, String> params = new HashMap<>();
        if (queryString != null && !queryString.isEmpty()) {
            for (String param : queryString.split("&")) {
                int pos = param.indexOf("=");
                if (pos != -1) {
                    String key = param.substring(0, pos);
                    String value = param.substring(pos+1);
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    /**
     * Получение ответа.
     * @return Ответ
     */
    public org.nanohttpd.protocols.http.response.Response getResponse() {
        // Null until call() finishes, and it stays null for local terminal sessions.
        return response;
    }
}
