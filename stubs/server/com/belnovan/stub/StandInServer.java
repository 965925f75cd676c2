/*
 * A stand-in for the token vending machine and the AWS services (DynamoDB, SQS, SNS, S3) that the
 * app calls, all on one port, with the data kept in memory. It serves only what the app uses:
 *  - TVM: GET /registeruser?username&password (409 for a taken name),
 *    GET /login?uid&username&timestamp&signature and GET /gettoken?uid&timestamp&signature.
 *    Login checks the signature of the timestamp under hex HMAC-SHA256(username + appName +
 *    endpoint, password), appName and endpoint (host:port) being those of
 *    com/belnovan/service/aws/AwsCredentials.properties on the classpath, and answers
 *    {"key":<device key>}; gettoken checks the signature of the timestamp under that device key
 *    and answers {"accessKey","secretKey","securityToken","expirationDate" (ms since the epoch)}.
 *    Both answers are hex(iv + AES/CBC/PKCS5Padding ciphertext), the AES-128 key being the first
 *    32 hex characters of the login key, or the device key.
 *  - DynamoDB, JSON API 2011-12-05 (X-Amz-Target DynamoDB_20111205.<Op>): CreateTable, ListTables,
 *    PutItem, GetItem, UpdateItem, Query (range condition GT), BatchGetItem, BatchWriteItem (puts).
 *  - SQS and SNS, query API (form POST with Action): CreateQueue, GetQueueAttributes,
 *    SetQueueAttributes, ListQueues, SendMessage, ReceiveMessage, DeleteMessageBatch; CreateTopic,
 *    Subscribe (sqs), Unsubscribe, Publish (delivers the SNS JSON envelope to subscribed queues).
 *  - S3, path style /bucket/key: PUT, GET, HEAD.
 * Signatures of the AWS requests are not checked. It runs on HttpCore 4.1 (a dependency of the
 * SDK) rather than com.sun.net.httpserver, which writes header names as "Etag", "Content-length",
 * "Last-modified" and "X-amz-crc32", while the SDK looks up "ETag" etc. case-sensitively.
 */
package com.belnovan.stub;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	private static final ObjectMapper M = new ObjectMapper();
	private static final HexFormat HEX = HexFormat.of();
	private static final String REGION_ACCOUNT = ":us-east-1:000000000000:";

	private final ServerSocket serverSocket = new ServerSocket();
	private final Set<HttpServerConnection> connections = new HashSet<>();
	private final String appName;
	private final String tvmEndpoint;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> deviceKeys = new HashMap<>();
	private final Map<String, Table> tables = new LinkedHashMap<>();
	private final Map<String, Queue> queues = new LinkedHashMap<>();
	/** topic ARN -> (subscription ARN -> queue ARN) */
	private final Map<String, Map<String, String>> topics = new HashMap<>();
	/** "/bucket/key" -> body */
	private final Map<String, byte[]> objects = new HashMap<>();
	private final Map<String, Date> modified = new HashMap<>();

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		Thread.currentThread().join();
	}

	private StandInServer(int port) throws IOException {
		Properties properties = new Properties();
		InputStream in = StandInServer.class.getResourceAsStream(
				"/com/belnovan/service/aws/AwsCredentials.properties");
		if (in != null) {
			properties.load(in);
		}
		appName = properties.getProperty("appName", "belnovan").trim();
		tvmEndpoint = properties.getProperty("tokenVendingMachineURL", "127.0.0.1:" + port).trim();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		HttpService service = new HttpService(new ImmutableHttpProcessor(new HttpResponseInterceptor[] {
				new ResponseDate(), new ResponseConnControl() }),
				new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory(), uri -> this::handle,
				new BasicHttpParams());
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					serve(service, serverSocket.accept());
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "StandInServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** one thread per connection, kept alive between requests */
	private void serve(HttpService service, Socket socket) throws IOException {
		DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
		connection.bind(socket, new BasicHttpParams());
		synchronized (connections) {
			connections.add(connection);
		}
		Thread thread = new Thread(() -> {
			try {
				while (connection.isOpen()) {
					service.handleRequest(connection, new BasicHttpContext());
				}
			} catch (Exception e) {
				// the client closed the connection
			} finally {
				synchronized (connections) {
					connections.remove(connection);
				}
				try {
					connection.shutdown();
				} catch (IOException e) {
					// already closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			serverSocket.close();
			synchronized (connections) {
				for (HttpServerConnection connection : connections) {
					connection.shutdown();
				}
			}
		} catch (IOException e) {
			// closed anyway
		}
	}

	/** a request and the response being built */
	private static class Exchange {
		final HttpRequest request;
		final HttpResponse response;
		final String method;
		final URI uri;

		Exchange(HttpRequest request, HttpResponse response) {
			this.request = request;
			this.response = response;
			this.method = request.getRequestLine().getMethod();
			this.uri = URI.create(request.getRequestLine().getUri());
		}

		String header(String name) {
			return request.containsHeader(name) ? request.getFirstHeader(name).getValue() : null;
		}
	}

	private synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) {
		Exchange ex = new Exchange(request, response);
		try {
			byte[] body = request instanceof HttpEntityEnclosingRequest
					? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
			String path = ex.uri.getPath();
			String target = ex.header("X-Amz-Target");
			Map<String, String> form = "POST".equals(ex.method)
					? parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.emptyMap();
			if (target != null) {
				dynamo(ex, target.substring(target.indexOf('.') + 1), body);
			} else if (form.containsKey("Action")) {
				query(ex, form);
			} else if (path.equals("/registeruser") || path.equals("/login") || path.equals("/gettoken")) {
				tvm(ex, path, parseForm(ex.uri.getRawQuery()));
			} else {
				s3(ex, path, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	// ----------------------------------------------------------------- TVM

	private void tvm(Exchange ex, String path, Map<String, String> p) throws Exception {
		if (path.equals("/registeruser")) {
			if (passwords.containsKey(p.get("username"))) {
				send(ex, 409, "text/plain", "username taken");
				return;
			}
			passwords.put(p.get("username"), p.get("password"));
			send(ex, 200, "text/plain", "ok");
		} else if (path.equals("/login")) {
			String password = passwords.get(p.get("username"));
			String key = password == null ? null : hmac(p.get("username") + appName + tvmEndpoint, password);
			if (key == null || !hmac(p.get("timestamp"), key).equals(p.get("signature"))) {
				send(ex, 401, "text/plain", "wrong username or password");
				return;
			}
			String deviceKey = HEX.formatHex(randomBytes(16));
			deviceKeys.put(p.get("uid"), deviceKey);
			ObjectNode answer = M.createObjectNode();
			answer.put("key", deviceKey);
			send(ex, 200, "text/plain", encrypt(answer.toString(), key.substring(0, 32)));
		} else {
			String deviceKey = deviceKeys.get(p.get("uid"));
			if (deviceKey == null || !hmac(p.get("timestamp"), deviceKey).equals(p.get("signature"))) {
				send(ex, 401, "text/plain", "unknown device or bad signature");
				return;
			}
			ObjectNode answer = M.createObjectNode();
			answer.put("accessKey", "ASIA" + HEX.formatHex(randomBytes(8)).toUpperCase());
			answer.put("secretKey", HEX.formatHex(randomBytes(20)));
			answer.put("securityToken", HEX.formatHex(randomBytes(32)));
			answer.put("expirationDate", String.valueOf(System.currentTimeMillis() + 12 * 3600 * 1000L));
			send(ex, 200, "text/plain", encrypt(answer.toString(), deviceKey));
		}
	}

	private static String hmac(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return HEX.formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private String encrypt(String data, String hexKey) throws Exception {
		byte[] iv = randomBytes(16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(hexKey), "AES"), new IvParameterSpec(iv));
		return HEX.formatHex(iv) + HEX.formatHex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	// ----------------------------------------------------------------- DynamoDB

	private static class DynamoException extends RuntimeException {
		final String type;

		DynamoException(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	private static DynamoException invalid(String message) {
		return new DynamoException("ValidationException", message);
	}

	private static class Table {
		final String hash, hashType, range, rangeType;
		final Map<String, ObjectNode> items = new HashMap<>();

		Table(JsonNode keySchema) {
			JsonNode h = keySchema.path("HashKeyElement"), r = keySchema.get("RangeKeyElement");
			hash = h.path("AttributeName").getTextValue();
			hashType = h.path("AttributeType").getTextValue();
			range = r == null ? null : r.path("AttributeName").getTextValue();
			rangeType = r == null ? null : r.path("AttributeType").getTextValue();
		}

		/** the map key of a Key {HashKeyElement, RangeKeyElement} */
		String id(JsonNode key) {
			if (range == null && key.has("RangeKeyElement")) {
				throw invalid("The provided key does not match the table's key schema");
			}
			return value(key.get("HashKeyElement"), hashType)
					+ (range == null ? "" : "\u0000" + value(key.get("RangeKeyElement"), rangeType));
		}

		ObjectNode keyOf(JsonNode item) {
			ObjectNode key = M.createObjectNode();
			key.put("HashKeyElement", item.get(hash));
			if (range != null) {
				key.put("RangeKeyElement", item.get(range));
			}
			return key;
		}
	}

	/** the value of a scalar attribute of the given type, numbers normalized */
	private static String value(JsonNode av, String type) {
		if (av == null || !av.has(type) || av.size() != 1) {
			throw invalid("One or more parameter values were invalid: Type mismatch for key");
		}
		String s = av.get(type).getTextValue();
		return type.equals("N") ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s;
	}

	private static int compare(JsonNode a, JsonNode b, String type) {
		return type.equals("N") ? new BigDecimal(value(a, type)).compareTo(new BigDecimal(value(b, type)))
				: value(a, type).compareTo(value(b, type));
	}

	private Table table(String name) {
		Table t = name == null ? null : tables.get(name);
		if (t == null) {
			throw new DynamoException("ResourceNotFoundException", "Requested resource not found: Table: "
					+ name + " not found");
		}
		return t;
	}

	/** an attribute value {type: value} */
	private static ObjectNode av(String type, JsonNode value) {
		ObjectNode av = M.createObjectNode();
		av.put(type, value);
		return av;
	}

	private static Iterable<Map.Entry<String, JsonNode>> fields(JsonNode node) {
		return node::getFields;
	}

	private static JsonNode project(ObjectNode item, JsonNode attributesToGet) {
		if (attributesToGet == null) {
			return item;
		}
		ObjectNode projected = M.createObjectNode();
		for (JsonNode name : attributesToGet) {
			if (item.has(name.getTextValue())) {
				projected.put(name.getTextValue(), item.get(name.getTextValue()));
			}
		}
		return projected;
	}

	/** every N and NS value of the request must be a number; they are kept normalized, "012" as "12" */
	private static void checkNumbers(JsonNode node) {
		for (Map.Entry<String, JsonNode> e : fields(node)) {
			JsonNode v = e.getValue();
			if (e.getKey().equals("N") && v.isTextual()) {
				((ObjectNode) node).put("N", value(node, "N"));
			} else if (e.getKey().equals("NS") && v.isArray()) {
				for (int i = 0; i < v.size(); i++) {
					((ArrayNode) v).set(i, M.getNodeFactory().textNode(value(av("N", v.get(i)), "N")));
				}
			}
			checkNumbers(v);
		}
		if (node.isArray()) {
			for (JsonNode n : node) {
				checkNumbers(n);
			}
		}
	}

	private void dynamo(Exchange ex, String op, byte[] body) throws IOException {
		ObjectNode res = M.createObjectNode();
		int code = 200;
		try {
			JsonNode req = M.readTree(new String(body, StandardCharsets.UTF_8));
			try {
				checkNumbers(req);
			} catch (NumberFormatException e) {
				throw invalid("The parameter cannot be converted to a numeric value");
			}
			if (op.equals("CreateTable")) {
				String name = req.path("TableName").getTextValue();
				if (tables.containsKey(name)) {
					throw new DynamoException("ResourceInUseException", "Table already exists: " + name);
				}
				tables.put(name, new Table(req.path("KeySchema")));
				ObjectNode d = res.putObject("TableDescription");
				d.put("TableName", name);
				d.put("KeySchema", req.get("KeySchema"));
				d.put("ProvisionedThroughput", req.get("ProvisionedThroughput"));
				d.put("TableStatus", "ACTIVE");
				d.put("CreationDateTime", System.currentTimeMillis() / 1000.0);
			} else if (op.equals("ListTables")) {
				ArrayNode names = res.putArray("TableNames");
				for (String name : tables.keySet()) {
					names.add(name);
				}
			} else if (op.equals("PutItem")) {
				Table t = table(req.path("TableName").getTextValue());
				ObjectNode item = (ObjectNode) req.get("Item");
				t.items.put(t.id(t.keyOf(item)), item);
			} else if (op.equals("GetItem")) {
				Table t = table(req.path("TableName").getTextValue());
				ObjectNode item = t.items.get(t.id(req.path("Key")));
				if (item != null) {
					res.put("Item", project(item, req.get("AttributesToGet")));
				}
			} else if (op.equals("UpdateItem")) {
				res = updateItem(table(req.path("TableName").getTextValue()), req);
			} else if (op.equals("Query")) {
				res = query(table(req.path("TableName").getTextValue()), req);
			} else if (op.equals("BatchGetItem")) {
				ObjectNode responses = res.putObject("Responses");
				for (Map.Entry<String, JsonNode> e : fields(req.path("RequestItems"))) {
					Table t = table(e.getKey());
					ArrayNode items = responses.putObject(e.getKey()).putArray("Items");
					for (JsonNode key : e.getValue().path("Keys")) {
						ObjectNode item = t.items.get(t.id(key));
						if (item != null) {
							items.add(project(item, e.getValue().get("AttributesToGet")));
						}
					}
					((ObjectNode) responses.get(e.getKey())).put("ConsumedCapacityUnits", 1.0);
				}
				res.putObject("UnprocessedKeys");
			} else if (op.equals("BatchWriteItem")) {
				ObjectNode responses = res.putObject("Responses");
				for (Map.Entry<String, JsonNode> e : fields(req.path("RequestItems"))) {
					Table t = table(e.getKey());
					for (JsonNode write : e.getValue()) {
						ObjectNode item = (ObjectNode) write.path("PutRequest").get("Item");
						t.items.put(t.id(t.keyOf(item)), item);
					}
					responses.putObject(e.getKey()).put("ConsumedCapacityUnits", 1.0);
				}
				res.putObject("UnprocessedItems");
			} else {
				throw new DynamoException("UnknownOperationException", op);
			}
			if (!op.startsWith("Batch") && !op.equals("CreateTable") && !op.equals("ListTables")) {
				res.put("ConsumedCapacityUnits", 1.0);
			}
		} catch (DynamoException e) {
			code = 400;
			res = M.createObjectNode();
			res.put("__type", "com.amazonaws.dynamodb.v20111205#" + e.type);
			res.put("message", e.getMessage());
		}
		byte[] bytes = M.writeValueAsBytes(res);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		ex.response.setHeader("x-amz-crc32", String.valueOf(crc.getValue()));
		ex.response.setHeader("x-amzn-RequestId", UUID.randomUUID().toString());
		send(ex, code, "application/x-amz-json-1.0", bytes);
	}

	/** PUT, ADD (number or set) and DELETE (attribute or set elements); a missing item is created */
	private ObjectNode updateItem(Table t, JsonNode req) {
		JsonNode key = req.path("Key");
		String id = t.id(key);
		ObjectNode item = t.items.get(id);
		if (item == null) {
			item = M.createObjectNode();
			item.put(t.hash, key.get("HashKeyElement"));
			if (t.range != null) {
				item.put(t.range, key.get("RangeKeyElement"));
			}
		}
		ObjectNode updated = M.createObjectNode();
		for (Map.Entry<String, JsonNode> e : fields(req.path("AttributeUpdates"))) {
			String name = e.getKey();
			String action = e.getValue().has("Action") ? e.getValue().get("Action").getTextValue() : "PUT";
			JsonNode v = e.getValue().get("Value"), old = item.get(name);
			if (name.equals(t.hash) || name.equals(t.range)) {
				throw invalid("Cannot update attribute " + name + ". This attribute is part of the key");
			}
			String type = v == null ? null : v.getFieldNames().next();
			if (old != null && v != null && !old.has(type) && !action.equals("PUT")) {
				throw invalid("Type mismatch for attribute to update");
			}
			if (action.equals("PUT") || (action.equals("ADD") && old == null)) {
				item.put(name, v);
			} else if (action.equals("ADD") && type.equals("N")) {
				String sum = new BigDecimal(old.get("N").getTextValue()).add(new BigDecimal(v.get("N")
						.getTextValue())).stripTrailingZeros().toPlainString();
				item.put(name, av("N", M.getNodeFactory().textNode(sum)));
			} else if (action.equals("DELETE") && v == null) {
				item.remove(name);
			} else if (type.equals("SS") || type.equals("NS")) {
				Map<String, JsonNode> set = new LinkedHashMap<>();
				for (JsonNode n : old == null ? M.createArrayNode() : old.get(type)) {
					set.put(value(av(type.substring(0, 1), n), type.substring(0, 1)), n);
				}
				for (JsonNode n : v.get(type)) {
					String k = value(av(type.substring(0, 1), n), type.substring(0, 1));
					if (action.equals("ADD")) {
						set.put(k, n);
					} else {
						set.remove(k);
					}
				}
				ObjectNode av = M.createObjectNode();
				av.putArray(type).addAll(set.values());
				if (set.isEmpty()) {
					item.remove(name);
				} else {
					item.put(name, av);
				}
			} else {
				throw invalid("One or more parameter values were invalid: Action " + action + " is not"
						+ " supported for the type " + type);
			}
			if (item.has(name)) {
				updated.put(name, item.get(name));
			}
		}
		t.items.put(id, item);
		ObjectNode res = M.createObjectNode();
		String returnValues = req.path("ReturnValues").getTextValue();
		if ("ALL_NEW".equals(returnValues)) {
			res.put("Attributes", item);
		} else if ("UPDATED_NEW".equals(returnValues)) {
			res.put("Attributes", updated);
		}
		return res;
	}

	/** HashKeyValue, RangeKeyCondition GT, ScanIndexForward, ExclusiveStartKey and Limit */
	private ObjectNode query(Table t, JsonNode req) {
		String hash = value(req.get("HashKeyValue"), t.hashType);
		JsonNode condition = req.get("RangeKeyCondition");
		if (condition != null && !"GT".equals(condition.path("ComparisonOperator").getTextValue())) {
			throw invalid("Unsupported comparison operator " + condition.get("ComparisonOperator"));
		}
		boolean forward = !req.has("ScanIndexForward") || req.get("ScanIndexForward").getBooleanValue();
		JsonNode start = req.get("ExclusiveStartKey");
		List<ObjectNode> found = new ArrayList<>();
		for (ObjectNode item : t.items.values()) {
			if (value(item.get(t.hash), t.hashType).equals(hash)
					&& (condition == null || compare(item.get(t.range),
							condition.path("AttributeValueList").get(0), t.rangeType) > 0)
					&& (start == null || (forward ? 1 : -1) * compare(item.get(t.range),
							start.get("RangeKeyElement"), t.rangeType) > 0)) {
				found.add(item);
			}
		}
		if (t.range != null) {
			found.sort((a, b) -> (forward ? 1 : -1) * compare(a.get(t.range), b.get(t.range), t.rangeType));
		}
		ObjectNode res = M.createObjectNode();
		int limit = req.has("Limit") ? req.get("Limit").getIntValue() : Integer.MAX_VALUE;
		if (found.size() > limit) {
			found = found.subList(0, limit);
			res.put("LastEvaluatedKey", t.keyOf(found.get(limit - 1)));
		}
		ArrayNode items = res.putArray("Items");
		for (ObjectNode item : found) {
			items.add(project(item, req.get("AttributesToGet")));
		}
		res.put("Count", found.size());
		return res;
	}

	// ----------------------------------------------------------------- SQS and SNS

	private static class Queue {
		final Map<String, String> attributes = new HashMap<>();
		final List<Message> messages = new ArrayList<>();

		Queue(String name) {
			attributes.put("QueueArn", "arn:aws:sqs" + REGION_ACCOUNT + name);
		}
	}

	private static class Message {
		final String id = UUID.randomUUID().toString(), body;
		String receiptHandle;
		long visibleAt;

		Message(String body) {
			this.body = body;
		}
	}

	private Queue queue(Exchange ex, Map<String, String> p) {
		String url = p.getOrDefault("QueueUrl", ex.uri.getPath());
		return queues.get(url.substring(url.lastIndexOf('/') + 1));
	}

	private static String queueUrl(Exchange ex, String name) {
		return "http://" + ex.header("Host") + "/queue/" + name;
	}

	private void query(Exchange ex, Map<String, String> p) throws Exception {
		String action = p.get("Action");
		StringBuilder r = new StringBuilder();
		Queue q = queue(ex, p);
		Map<String, String> subscriptions = topics.get(p.get("TopicArn"));
		if (q == null && action.matches("GetQueueAttributes|SetQueueAttributes|SendMessage|ReceiveMessage"
				+ "|DeleteMessageBatch")) {
			error(ex, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
			return;
		}
		if (subscriptions == null && action.matches("Subscribe|Publish")) {
			error(ex, "NotFound", "Topic does not exist");
			return;
		}
		switch (action) {
		case "CreateQueue":
			queues.computeIfAbsent(p.get("QueueName"), Queue::new);
			r.append(tag("QueueUrl", queueUrl(ex, p.get("QueueName"))));
			break;
		case "GetQueueAttributes":
			for (int i = 1; p.containsKey("AttributeName." + i); i++) {
				for (Map.Entry<String, String> e : q.attributes.entrySet()) {
					if (e.getKey().equals(p.get("AttributeName." + i)) || p.get("AttributeName." + i).equals("All")) {
						r.append("<Attribute>").append(tag("Name", e.getKey())).append(tag("Value", e.getValue()))
								.append("</Attribute>");
					}
				}
			}
			break;
		case "SetQueueAttributes":
			for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
				q.attributes.put(p.get("Attribute." + i + ".Name"), p.get("Attribute." + i + ".Value"));
			}
			break;
		case "ListQueues":
			for (String name : queues.keySet()) {
				if (name.startsWith(p.getOrDefault("QueueNamePrefix", ""))) {
					r.append(tag("QueueUrl", queueUrl(ex, name)));
				}
			}
			break;
		case "SendMessage":
			Message sent = new Message(p.get("MessageBody"));
			q.messages.add(sent);
			r.append(tag("MD5OfMessageBody", md5(sent.body))).append(tag("MessageId", sent.id));
			break;
		case "ReceiveMessage":
			int max = Integer.parseInt(p.getOrDefault("MaxNumberOfMessages", "1"));
			long now = System.currentTimeMillis();
			for (Message m : q.messages) {
				if (max > 0 && m.visibleAt <= now) {
					max--;
					m.receiptHandle = UUID.randomUUID().toString();
					m.visibleAt = now + 1000L * Integer.parseInt(p.getOrDefault("VisibilityTimeout", "30"));
					r.append("<Message>").append(tag("MessageId", m.id)).append(tag("ReceiptHandle", m.receiptHandle))
							.append(tag("MD5OfBody", md5(m.body))).append(tag("Body", m.body)).append("</Message>");
				}
			}
			break;
		case "DeleteMessageBatch":
			for (int i = 1; p.containsKey("DeleteMessageBatchRequestEntry." + i + ".Id"); i++) {
				String handle = p.get("DeleteMessageBatchRequestEntry." + i + ".ReceiptHandle");
				q.messages.removeIf(m -> handle.equals(m.receiptHandle));
				r.append("<DeleteMessageBatchResultEntry>")
						.append(tag("Id", p.get("DeleteMessageBatchRequestEntry." + i + ".Id")))
						.append("</DeleteMessageBatchResultEntry>");
			}
			break;
		case "CreateTopic":
			String topicArn = "arn:aws:sns" + REGION_ACCOUNT + p.get("Name");
			topics.putIfAbsent(topicArn, new LinkedHashMap<>());
			r.append(tag("TopicArn", topicArn));
			break;
		case "Subscribe":
			String subscriptionArn = p.get("TopicArn") + ":" + UUID.randomUUID();
			subscriptions.put(subscriptionArn, p.get("Endpoint"));
			r.append(tag("SubscriptionArn", subscriptionArn));
			break;
		case "Unsubscribe":
			for (Map<String, String> s : topics.values()) {
				s.remove(p.get("SubscriptionArn"));
			}
			break;
		case "Publish":
			String messageId = UUID.randomUUID().toString();
			ObjectNode envelope = M.createObjectNode();
			envelope.put("Type", "Notification");
			envelope.put("MessageId", messageId);
			envelope.put("TopicArn", p.get("TopicArn"));
			envelope.put("Message", p.get("Message"));
			envelope.put("Timestamp", iso(new Date()));
			for (String queueArn : subscriptions.values()) {
				Queue target = queues.get(queueArn.substring(queueArn.lastIndexOf(':') + 1));
				if (target != null) {
					target.messages.add(new Message(M.writeValueAsString(envelope)));
				}
			}
			r.append(tag("MessageId", messageId));
			break;
		default:
			error(ex, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
			return;
		}
		String result = r.length() == 0 ? "" : "<" + action + "Result>" + r + "</" + action + "Result>";
		send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><" + action + "Response>" + result
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
				+ action + "Response>");
	}

	private void error(Exchange ex, String code, String message) {
		send(ex, 400, "text/xml", "<?xml version=\"1.0\"?><ErrorResponse><Error><Type>Sender</Type>"
				+ tag("Code", code) + tag("Message", message) + "</Error><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ErrorResponse>");
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">";
	}

	private static String iso(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	// ----------------------------------------------------------------- S3

	private void s3(Exchange ex, String path, byte[] body) throws Exception {
		if (ex.method.equals("PUT")) {
			objects.put(path, body);
			modified.put(path, new Date());
			ex.response.setHeader("ETag", "\"" + md5(body) + "\"");
			send(ex, 200, null, new byte[0]);
			return;
		}
		byte[] object = objects.get(path);
		if (object == null) {
			send(ex, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message>"
					+ tag("Key", path.substring(path.indexOf('/', 1) + 1)) + "</Error>");
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.response.setHeader("ETag", "\"" + md5(object) + "\"");
		ex.response.setHeader("Last-Modified", format.format(modified.get(path)));
		send(ex, 200, "application/octet-stream", object);
	}

	// ----------------------------------------------------------------- helpers

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String md5(String s) throws Exception {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] bytes) throws Exception {
		return HEX.formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	private static void send(Exchange ex, int code, String contentType, String body) {
		send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** a HEAD answer has the Content-Length of the body, without the body */
	private static void send(Exchange ex, int code, String contentType, byte[] body) {
		ex.response.setStatusCode(code);
		ex.response.setHeader("Content-Length", String.valueOf(body.length));
		if (contentType != null) {
			ex.response.setHeader("Content-Type", contentType);
		}
		if (!ex.method.equals("HEAD")) {
			ex.response.setEntity(new ByteArrayEntity(body));
		}
	}
}
