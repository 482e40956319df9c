package panelistapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableByteArrayInput;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the panel's back end, the panelist API: the real server can't be had here. It
 * signs panelists in, registers their devices, answers their status and the about data, and keeps
 * what devices upload. Its panelists ship in the resource panelistapi/panelists.json (anna@example.com
 * / anna-pass-1, panelist 1001; ben@example.com / ben-pass-2, panelist 1002), copied at start into
 * the data folder as panelists.json, unless one is already there; registrations are written back to
 * it, so a later start with the same folder knows them.
 *
 * Start: {@code new PanelistApiServer(port, dataDir)} (port 0 takes any free port, see getPort();
 * dataDir null takes a new temporary folder), stop(); from the command line
 * {@code java panelistapi.PanelistApiServer PORT [DATA_DIR]}. It listens on 127.0.0.1 only.
 *
 * The API, under http://127.0.0.1:PORT/v1. Bodies are JSON (UTF-8) unless said otherwise. Every
 * error answers a non-2xx status with the body {"error_code": N, "error": "name", "error_message":
 * "text"}, with N one of: 5 device not recognised, 6 device invalid, 8 not authorized, 10 invalid
 * request, 13 invalid password, 16 device already registered. An unknown path or method: 404, 10.
 *
 * POST /v1/panelists/sign-in
 *   Header X-Recaptcha-Token: the reCAPTCHA token (any non-empty token is accepted).
 *   Body: a VAPanelist, of which username, password and panelist_devices (a list of exactly one
 *   device, with unique_device_id) are read; the device's other fields are kept as sent.
 *   Answer 200: the registered VAPanelistDevice: the fields sent, plus device_id, panelist_id,
 *   panelist_portal_url (and "status": "active"). Signing in again from the same unique_device_id
 *   for the same panelist answers the same device_id (and takes the newly sent fields).
 *   Errors: 400/10 body not JSON, username, password, panelist_devices or token missing;
 *   400/6 the device is not an object with a unique_device_id; 401/8 unknown username;
 *   401/13 wrong password; 409/16 the unique_device_id is registered to another panelist.
 *
 * The calls below name the panelist and the device that sign-in answered; for each:
 *   Errors: 401/8 unknown panelist id; 400/6 device id not a number; 404/5 unknown device id;
 *   403/6 the device belongs to another panelist.
 *
 * GET /v1/panelists/{panelist_id}/devices/{device_id}/status
 *   Answer 200: a VAPanelistStatus: {"active": true, "panelist_id": "1001", "created_timestamp":
 *   "...", "devices": [{"device_id": 501, "status": "active" or "inactive", "current_device":
 *   true for the asking device, "type", "brand", "model", "os_family"}, ...]}: type and brand are
 *   the device_type and device_brand sent at sign-in, model and os_family its properties'
 *   device.model and operating_system.os_name (null when not sent).
 *
 * POST /v1/panelists/{panelist_id}/devices/{device_id}/meter-data
 *   Body (Content-Type avro/binary): an Avro data file (object container file) of
 *   VADataUsageMeasurement records. It is read back with Avro's generic reader and kept as
 *   DATA_DIR/devices/{device_id}/meter-data-{n}.avro (n = 1, 2, ... for each upload).
 *   Answer 200: {"device_id": 501, "records": number of records read}.
 *   Errors: 400/10 not a readable Avro data file, or its records are not VADataUsageMeasurement.
 *
 * PUT /v1/panelists/{panelist_id}/devices/{device_id}/push-token
 *   Body (text/plain): the device's push token, kept as DATA_DIR/devices/{device_id}/push-token.txt.
 *   Answer 200: {"device_id": 501}. Errors: 400/10 empty body.
 *
 * POST /v1/panelists/{panelist_id}/devices/{device_id}/logs
 *   Body (text/plain): the device's logs, appended to DATA_DIR/devices/{device_id}/logs.txt.
 *   Answer 200: {"device_id": 501}. Errors: 400/10 empty body.
 *
 * GET /v1/about
 *   Answer 200: {"description", "privacy_policy_url", "terms_of_service_url",
 *   "panel_homepage_url", "company_url"}.
 *
 * In the same JVM the last upload of each kind per device can be read with getLastMeterData,
 * getLastPushToken and getLastLogs.
 */
public class PanelistApiServer implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;
	private final File dataDir;
	private final File panelistsFile;
	private final JsonNode data;
	private final Map<Integer, List<GenericRecord>> meterData = new HashMap<>();
	private final Map<Integer, String> pushTokens = new HashMap<>();
	private final Map<Integer, String> logs = new HashMap<>();

	public PanelistApiServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir != null ? dataDir : Files.createTempDirectory("panelistapi").toFile();
		this.dataDir.mkdirs();
		panelistsFile = new File(this.dataDir, "panelists.json");
		if (!panelistsFile.exists()) {
			try (InputStream in = PanelistApiServer.class.getResourceAsStream("panelists.json")) {
				Files.copy(in, panelistsFile.toPath());
			}
		}
		data = MAPPER.readTree(panelistsFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		PanelistApiServer server = new PanelistApiServer(Integer.parseInt(args[0]),
				args.length > 1 ? new File(args[1]) : null);
		System.out.println("Panelist API stand-in on http://127.0.0.1:" + server.getPort()
				+ "/v1, data in " + server.getDataDir());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	public void stop() {
		server.stop(0);
	}

	/** The records of the device's last meter data upload, or null when it has sent none. */
	public synchronized List<GenericRecord> getLastMeterData(int deviceId) {
		return meterData.get(deviceId);
	}

	public synchronized String getLastPushToken(int deviceId) {
		return pushTokens.get(deviceId);
	}

	public synchronized String getLastLogs(int deviceId) {
		return logs.get(deviceId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode answer;
		try {
			answer = route(exchange);
		} catch (ApiError e) {
			status = e.status;
			answer = e.body;
		}
		byte[] bytes = MAPPER.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonNode route(HttpExchange exchange) throws IOException, ApiError {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (request.equals("GET /v1/about")) {
			return data.get("about");
		}
		if (request.equals("POST /v1/panelists/sign-in")) {
			return signIn(body, exchange.getRequestHeaders().getFirst("X-Recaptcha-Token"));
		}
		// "METHOD ", "v1", "panelists", panelist id, "devices", device id, action
		String[] parts = request.split("/");
		if (parts.length == 7 && parts[1].equals("v1") && parts[2].equals("panelists") && parts[4].equals("devices")) {
			JsonNode panelist = panelist(parts[3]);
			int deviceId = device(panelist, parts[5]).get("device_id").getIntValue();
			String text = new String(body, StandardCharsets.UTF_8);
			switch (parts[0] + parts[6]) {
			case "GET status":
				return status(panelist, deviceId);
			case "POST meter-data":
				return meterData(deviceId, body);
			case "PUT push-token":
				pushTokens.put(deviceId, keep(deviceId, "push-token.txt", text.trim(), false));
				return deviceAnswer(deviceId);
			case "POST logs":
				logs.put(deviceId, keep(deviceId, "logs.txt", text, true));
				return deviceAnswer(deviceId);
			}
		}
		throw new ApiError(404, 10, "invalid_request", "No such call: " + request);
	}

	private JsonNode signIn(byte[] body, String token) throws IOException, ApiError {
		JsonNode request;
		try {
			request = MAPPER.readTree(body);
		} catch (IOException e) {
			throw new ApiError(400, 10, "invalid_request", "The body is not JSON");
		}
		String username = request == null ? null : request.path("username").getTextValue();
		String password = request == null ? null : request.path("password").getTextValue();
		JsonNode devices = request == null ? null : request.path("panelist_devices");
		if (username == null || password == null || token == null || token.isEmpty()
				|| !devices.isArray() || devices.size() != 1) {
			throw new ApiError(400, 10, "invalid_request",
					"username, password, one device in panelist_devices and the X-Recaptcha-Token header are needed");
		}
		JsonNode device = devices.get(0);
		String uniqueDeviceId = device.path("unique_device_id").getTextValue();
		if (!device.isObject() || uniqueDeviceId == null || uniqueDeviceId.isEmpty()) {
			throw new ApiError(400, 6, "device_invalid", "The device has no unique_device_id");
		}
		JsonNode panelist = null;
		for (JsonNode candidate : data.get("panelists")) {
			if (username.equals(candidate.get("username").getTextValue())) {
				panelist = candidate;
			}
		}
		if (panelist == null) {
			throw new ApiError(401, 8, "not_authorized", "Unknown user " + username);
		}
		if (!password.equals(panelist.get("password").getTextValue())) {
			throw new ApiError(401, 13, "invalid_password", "Wrong password for " + username);
		}
		ObjectNode stored = null;
		int deviceId = 0;
		for (JsonNode owner : data.get("panelists")) {
			for (JsonNode known : owner.get("devices")) {
				deviceId = Math.max(deviceId, known.get("device_id").getIntValue());
				if (uniqueDeviceId.equals(known.path("unique_device_id").getTextValue())) {
					if (owner != panelist) {
						throw new ApiError(409, 16, "device_already_registered",
								"Device " + uniqueDeviceId + " belongs to another panelist");
					}
					stored = (ObjectNode) known;
				}
			}
		}
		if (stored != null) {
			deviceId = stored.get("device_id").getIntValue();
		} else {
			stored = ((ArrayNode) panelist.get("devices")).addObject();
			deviceId++;
		}
		stored.putAll((ObjectNode) device);
		stored.put("device_id", deviceId);
		stored.put("panelist_id", panelist.get("panelist_id").getIntValue());
		stored.put("panelist_portal_url", panelist.get("panelist_portal_url").getTextValue());
		stored.put("status", "active");
		MAPPER.writerWithDefaultPrettyPrinter().writeValue(panelistsFile, data);
		return stored;
	}

	private JsonNode panelist(String id) throws ApiError {
		for (JsonNode panelist : data.get("panelists")) {
			if (panelist.get("panelist_id").asText().equals(id)) {
				return panelist;
			}
		}
		throw new ApiError(401, 8, "not_authorized", "Unknown panelist " + id);
	}

	private JsonNode device(JsonNode panelist, String id) throws ApiError {
		if (!id.matches("[0-9]{1,9}")) {
			throw new ApiError(400, 6, "device_invalid", "Device id " + id + " is not a number");
		}
		for (JsonNode owner : data.get("panelists")) {
			for (JsonNode device : owner.get("devices")) {
				if (device.get("device_id").getIntValue() == Integer.parseInt(id)) {
					if (owner != panelist) {
						throw new ApiError(403, 6, "device_invalid", "Device " + id + " belongs to another panelist");
					}
					return device;
				}
			}
		}
		throw new ApiError(404, 5, "device_not_recognized", "Unknown device " + id);
	}

	private JsonNode status(JsonNode panelist, int deviceId) {
		ObjectNode answer = MAPPER.createObjectNode();
		answer.put("active", panelist.get("active").getBooleanValue());
		answer.put("panelist_id", panelist.get("panelist_id").asText());
		answer.put("created_timestamp", panelist.path("created_timestamp").getTextValue());
		ArrayNode rows = answer.putArray("devices");
		for (JsonNode device : panelist.get("devices")) {
			ObjectNode row = rows.addObject();
			row.put("device_id", device.get("device_id").getIntValue());
			row.put("status", device.get("status").getTextValue());
			row.put("current_device", device.get("device_id").getIntValue() == deviceId);
			row.put("type", device.path("device_type").getTextValue());
			row.put("brand", device.path("device_brand").getTextValue());
			row.put("model", device.path("properties").path("device").path("model").getTextValue());
			row.put("os_family", device.path("properties").path("operating_system").path("os_name").getTextValue());
		}
		return answer;
	}

	private JsonNode meterData(int deviceId, byte[] body) throws IOException, ApiError {
		List<GenericRecord> records = new ArrayList<>();
		String schemaName;
		try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new SeekableByteArrayInput(body),
				new GenericDatumReader<GenericRecord>())) {
			schemaName = reader.getSchema().getName();
			for (GenericRecord record : reader) {
				records.add(record);
			}
		} catch (IOException | RuntimeException e) {
			throw new ApiError(400, 10, "invalid_request", "Not a readable Avro data file: " + e.getMessage());
		}
		if (!schemaName.equals("VADataUsageMeasurement")) {
			throw new ApiError(400, 10, "invalid_request", "The records are " + schemaName + ", not VADataUsageMeasurement");
		}
		File dir = deviceDir(deviceId);
		int number = dir.list((parent, name) -> name.startsWith("meter-data-")).length + 1;
		Files.write(new File(dir, "meter-data-" + number + ".avro").toPath(), body);
		meterData.put(deviceId, records);
		ObjectNode answer = deviceAnswer(deviceId);
		answer.put("records", records.size());
		return answer;
	}

	/** Writes (or appends) a text upload to the device's folder and hands it back. */
	private String keep(int deviceId, String name, String text, boolean append) throws IOException, ApiError {
		if (text.isEmpty()) {
			throw new ApiError(400, 10, "invalid_request", "The body is empty");
		}
		Files.write(new File(deviceDir(deviceId), name).toPath(), text.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		return text;
	}

	private File deviceDir(int deviceId) {
		File dir = new File(dataDir, "devices/" + deviceId);
		dir.mkdirs();
		return dir;
	}

	private ObjectNode deviceAnswer(int deviceId) {
		ObjectNode answer = MAPPER.createObjectNode();
		answer.put("device_id", deviceId);
		return answer;
	}

	private static class ApiError extends Exception {

		private static final long serialVersionUID = 1L;

		private final int status;
		private final ObjectNode body = MAPPER.createObjectNode();

		ApiError(int status, int errorCode, String error, String message) {
			super(message);
			this.status = status;
			body.put("error_code", errorCode);
			body.put("error", error);
			body.put("error_message", message);
		}
	}
}
